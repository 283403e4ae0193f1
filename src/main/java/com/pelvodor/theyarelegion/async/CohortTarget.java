/*
 * Target for one cohort: position is required, radius is raised to at least 0.1, and a null lod
 * defaults to CROWD.
 */
package com.pelvodor.theyarelegion.async;

public record CohortTarget(
        int cohortId,
        AsyncVec3 position,
        double radius,
        HordeLodMode lod
) {
    public CohortTarget {
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        radius = Math.max(0.1, radius);
        if (lod == null) {
            lod = HordeLodMode.CROWD;
        }
    }
}
