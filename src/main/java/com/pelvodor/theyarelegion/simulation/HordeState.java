/*
 * Lists four state constants, ordered from ACTIVE through ARCHIVED.
 */
package com.pelvodor.theyarelegion.simulation;

public enum HordeState {
	ACTIVE,
	SEMI_ACTIVE,
	DORMANT,
	ARCHIVED
}
