/*
 * Awareness and combat result for one horde. hordeId is required, null transitions or a null
 * Optional become empty, transitions are copied into an immutable list, and urgency is floored at
 * zero with no upper cap.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public record AwarenessCombatResult(
        UUID hordeId,
        long inputVersion,
        long computedAtGameTime,
        List<LodTransition> transitions,
        Optional<AsyncVec3> lastKnownPlayerPosition,
        double urgency
) {
    public AwarenessCombatResult {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        transitions = List.copyOf(transitions == null ? List.of() : transitions);
        lastKnownPlayerPosition = lastKnownPlayerPosition == null ? Optional.empty() : lastKnownPlayerPosition;
        urgency = Math.max(0.0, urgency);
    }
}
