/*
 * Slot states; a slot built with a null state starts as PENDING, and only VALID unoccupied slots
 * report ready for conversion.
 */
package com.pelvodor.theyarelegion.async;

public enum MaterializationSlotState {
    PENDING,
    VALID,
    SOFT_BLOCKED,
    HARD_BLOCKED
}
