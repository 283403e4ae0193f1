/*
 * Modes used by cohort targets and crowd slots, which default to CROWD.
 */
package com.pelvodor.theyarelegion.async;

public enum HordeLodMode {
    ABSTRACT,
    CROWD,
    VANGUARD,
    COMBAT,
    RECOVERY
}
