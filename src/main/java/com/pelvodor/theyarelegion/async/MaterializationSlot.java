/*
 * Immutable placement slot for one horde member, holding role, position, heading, radius,
 * priority, LOD mode, state and occupant. The compact constructor normalises each input, and the
 * with-methods return altered copies instead of mutating. isReadyForConversion needs both the
 * VALID state and no occupant.
 */
package com.pelvodor.theyarelegion.async;

import java.util.UUID;

public record MaterializationSlot(
        UUID hordeId,
        int slotId,
        int cohortId,
        MaterializationRole role,
        AsyncVec3 position,
        double directionX,
        double directionZ,
        double radius,
        double priority,
        HordeLodMode lod,
        MaterializationSlotState state,
        long preparedAtGameTime,
        int occupiedEntityId
) {
    public static final int NO_OCCUPANT = -1;

    public MaterializationSlot {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        // Negative ids become 0, radius has a floor of 0.1 and priority is held within 0..1; e.g.
        // priority 1.5 becomes 1.0 and radius 0 becomes 0.1.
        slotId = Math.max(0, slotId);
        cohortId = Math.max(0, cohortId);
        if (role == null) {
            role = MaterializationRole.BODY;
        }
        // The heading is stored as a unit vector: (3, 4) becomes (0.6, 0.8), and a near-zero
        // heading becomes (1, 0).
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (length < 0.0001D) {
            directionX = 1.0D;
            directionZ = 0.0D;
        } else {
            directionX /= length;
            directionZ /= length;
        }
        radius = Math.max(0.1D, radius);
        priority = Math.max(0.0D, Math.min(1.0D, priority));
        if (lod == null) {
            lod = HordeLodMode.CROWD;
        }
        if (state == null) {
            state = MaterializationSlotState.PENDING;
        }
        // Any negative id, not only -1, becomes NO_OCCUPANT, so an occupied slot always has a
        // non-negative entity id.
        occupiedEntityId = occupiedEntityId < 0 ? NO_OCCUPANT : occupiedEntityId;
    }

    public boolean isOccupied() {
        return occupiedEntityId != NO_OCCUPANT;
    }

    public boolean isReadyForConversion() {
        return state == MaterializationSlotState.VALID && !isOccupied();
    }

    /**
     * Also stamps preparedAtGameTime with the given time, whereas withOccupiedEntity keeps the old
     * stamp, and passing it a negative id clears the occupant.
     */
    public MaterializationSlot withState(MaterializationSlotState newState, long gameTime) {
        return new MaterializationSlot(
                hordeId,
                slotId,
                cohortId,
                role,
                position,
                directionX,
                directionZ,
                radius,
                priority,
                lod,
                newState,
                gameTime,
                occupiedEntityId
        );
    }

    public MaterializationSlot withOccupiedEntity(int entityId) {
        return new MaterializationSlot(
                hordeId,
                slotId,
                cohortId,
                role,
                position,
                directionX,
                directionZ,
                radius,
                priority,
                lod,
                state,
                preparedAtGameTime,
                entityId
        );
    }
}
