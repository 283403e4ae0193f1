/*
 * Wanted position for one member of a cohort, stamped with the tick it was last assigned. hordeId
 * is required, radius is at least 0.1, and a null lod becomes CROWD.
 */
package com.pelvodor.theyarelegion.async;

import java.util.UUID;

public record CrowdSlot(
        UUID hordeId,
        int cohortId,
        int memberIndex,
        double wantedX,
        double wantedY,
        double wantedZ,
        double radius,
        HordeLodMode lod,
        long lastAssignedTick
) {
    public CrowdSlot {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        radius = Math.max(0.1, radius);
        if (lod == null) {
            lod = HordeLodMode.CROWD;
        }
    }
}
