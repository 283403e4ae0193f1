/*
 * Crowd flow output for one horde, stamped with the input version and game time it was computed
 * from. hordeId and rallyPoint are required. Each list becomes an immutable copy, with null
 * treated as empty, so later changes to the caller's lists do not show through.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;
import java.util.UUID;

public record CrowdFlowResult(
        UUID hordeId,
        long inputVersion,
        long computedAtGameTime,
        AsyncVec3 rallyPoint,
        List<CrowdFlowCell> flowCells,
        List<CohortTarget> cohortTargets,
        List<CrowdSlot> slotAssignments
) {
    public CrowdFlowResult {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        if (rallyPoint == null) {
            throw new IllegalArgumentException("rallyPoint");
        }
        flowCells = List.copyOf(flowCells == null ? List.of() : flowCells);
        cohortTargets = List.copyOf(cohortTargets == null ? List.of() : cohortTargets);
        slotAssignments = List.copyOf(slotAssignments == null ? List.of() : slotAssignments);
    }
}
