/*
 * One flow-field cell: a negative speed multiplier or density is raised to zero, while the
 * direction components are kept as given.
 */
package com.pelvodor.theyarelegion.async;

public record CrowdFlowCell(
        int cellX,
        int cellZ,
        double directionX,
        double directionZ,
        double speedMultiplier,
        double density
) {
    public CrowdFlowCell {
        speedMultiplier = Math.max(0.0, speedMultiplier);
        density = Math.max(0.0, density);
    }
}
