/*
 * Immutable copy of one live crowd entity: its horde, entity ids, LOD mode, position, squared
 * distance to the nearest player, cohort and member index. Null horde or entity UUIDs are
 * rejected, a null mode becomes CROWD and a negative distance becomes 0.
 */
package com.pelvodor.theyarelegion.async;

import java.util.UUID;

public record PhysicalCrowdMemberSnapshot(
        UUID hordeId,
        int entityId,
        UUID entityUuid,
        HordeLodMode lod,
        double x,
        double y,
        double z,
        double nearestPlayerDistanceSqr,
        int cohortId,
        int memberIndex
) {
    public PhysicalCrowdMemberSnapshot {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        if (entityUuid == null) {
            throw new IllegalArgumentException("entityUuid");
        }
        if (lod == null) {
            lod = HordeLodMode.CROWD;
        }
        nearestPlayerDistanceSqr = Math.max(0.0D, nearestPlayerDistanceSqr);
    }
}
