/*
 * Immutable x, y, z position used by the async horde result records.
 */
package com.pelvodor.theyarelegion.async;

public record AsyncVec3(double x, double y, double z) {
}
