/*
 * The eight roles a MaterializationSlot can hold; a null role in a slot becomes BODY.
 */
package com.pelvodor.theyarelegion.async;

public enum MaterializationRole {
    HEAD,
    BODY,
    FLANK,
    TAIL,
    STRAGGLER,
    CORE,
    RING,
    EDGE
}
