/*
 * A path point in block coordinates; a negative cost becomes zero.
 */
package com.pelvodor.theyarelegion.async;

public record HordeWaypoint(
        double x,
        double z,
        double cost
) {
    public HordeWaypoint {
        cost = Math.max(0.0D, cost);
    }
}
