/*
 * Path result for one horde. hordeId is required, waypoints become an immutable copy with null
 * treated as empty, and confidence is clamped to 0..1, while blockedScore and waterRisk are kept
 * as given.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;
import java.util.UUID;

public record HordePathResult(
        UUID hordeId,
        long inputVersion,
        long computedAtGameTime,
        List<HordeWaypoint> waypoints,
        double blockedScore,
        double waterRisk,
        double confidence
) {
    public HordePathResult {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        waypoints = List.copyOf(waypoints == null ? List.of() : waypoints);
        confidence = Math.max(0.0, Math.min(1.0, confidence));
    }
}
