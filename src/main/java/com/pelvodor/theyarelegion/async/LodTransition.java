/*
 * Immutable record of an entity moving between two HordeLodMode values, with a reason and a
 * priority. A UUID is required; null modes become CROWD, a null reason becomes an empty string and
 * a negative priority becomes 0.
 */
package com.pelvodor.theyarelegion.async;

import java.util.UUID;

public record LodTransition(
        int entityId,
        UUID entityUuid,
        HordeLodMode from,
        HordeLodMode to,
        String reason,
        int priority
) {
    public LodTransition {
        if (entityUuid == null) {
            throw new IllegalArgumentException("entityUuid");
        }
        if (from == null) {
            from = HordeLodMode.CROWD;
        }
        if (to == null) {
            to = HordeLodMode.CROWD;
        }
        reason = reason == null ? "" : reason;
        priority = Math.max(0, priority);
    }
}
