/*
 * Names six horde behaviour states; declaration order sets each constant's ordinal.
 */
package com.pelvodor.theyarelegion.simulation;

public enum HordeBehavior {
    PASSING,
    CURIOUS,
    ALERTED,
    PRESSURE,
    SIEGE,
    DEVASTATION
}
