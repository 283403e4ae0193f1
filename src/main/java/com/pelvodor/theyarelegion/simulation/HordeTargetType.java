/*
 * Lists six target kinds, with NONE declared first.
 */
package com.pelvodor.theyarelegion.simulation;

public enum HordeTargetType {
	NONE,
	WANDER,
	HEAT,
	NOISE,
	PLAYER,
	SIEGE
}
