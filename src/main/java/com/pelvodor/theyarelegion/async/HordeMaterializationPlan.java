/*
 * Immutable plan of materialization slots around an anchor for one horde. empty builds it from a
 * snapshot, and withSlots then replaces it wholesale as the slots change. The constructor
 * normalizes every instance: slots become an immutable list, distances cannot go negative, render
 * distance cannot fall below simulation distance, and terrain risk and confidence are clamped to
 * 0..1. Each counting method scans the slot list once per call.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;
import java.util.UUID;

public record HordeMaterializationPlan(
        UUID hordeId,
        long inputVersion,
        long createdAtGameTime,
        long updatedAtGameTime,
        AsyncVec3 anchor,
        double simulationDistanceBlocks,
        double renderDistanceBlocks,
        List<MaterializationSlot> slots,
        double terrainRisk,
        double confidence
) {
    public HordeMaterializationPlan {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        if (anchor == null) {
            throw new IllegalArgumentException("anchor");
        }
        slots = List.copyOf(slots == null ? List.of() : slots);
        simulationDistanceBlocks = Math.max(0.0, simulationDistanceBlocks);
        // For example, simulation 64 and render 32 give render 64, and a negative simulation
        // distance becomes 0.
        renderDistanceBlocks = Math.max(simulationDistanceBlocks, renderDistanceBlocks);
        terrainRisk = Math.max(0.0, Math.min(1.0, terrainRisk));
        confidence = Math.max(0.0, Math.min(1.0, confidence));
    }

    /**
     * Starts with no slots, zero risk and zero confidence, and sets both the created and updated
     * times to gameTime; the horde id and input version come from the snapshot.
     */
    public static HordeMaterializationPlan empty(
            HordeSnapshot horde,
            AsyncVec3 anchor,
            double simulationDistanceBlocks,
            double renderDistanceBlocks,
            long gameTime
    ) {
        return new HordeMaterializationPlan(
                horde.hordeId(),
                horde.inputVersion(),
                gameTime,
                gameTime,
                anchor,
                simulationDistanceBlocks,
                renderDistanceBlocks,
                List.of(),
                0.0,
                0.0
        );
    }

    /**
     * Keeps the id, input version, creation time, anchor and distances, so only updatedAtGameTime
     * changes, to gameTime. The new slots and scores pass through the constructor again, so they
     * are copied and clamped.
     */
    public HordeMaterializationPlan withSlots(
            List<MaterializationSlot> newSlots,
            double newTerrainRisk,
            double newConfidence,
            long gameTime
    ) {
        return new HordeMaterializationPlan(
                hordeId,
                inputVersion,
                createdAtGameTime,
                gameTime,
                anchor,
                simulationDistanceBlocks,
                renderDistanceBlocks,
                newSlots,
                newTerrainRisk,
                newConfidence
        );
    }

    /**
     * Clamped at zero, so a gameTime before the last update, such as 90 against 100, reads as age
     * 0 rather than -10.
     */
    public long age(long gameTime) {
        return Math.max(0L, gameTime - updatedAtGameTime);
    }

    public int pendingSlotCount() {
        return count(MaterializationSlotState.PENDING);
    }

    public int validSlotCount() {
        return count(MaterializationSlotState.VALID);
    }

    public int softBlockedSlotCount() {
        return count(MaterializationSlotState.SOFT_BLOCKED);
    }

    public int hardBlockedSlotCount() {
        return count(MaterializationSlotState.HARD_BLOCKED);
    }

    public int occupiedSlotCount() {
        int count = 0;
        for (MaterializationSlot slot : slots) {
            if (slot.isOccupied()) {
                count++;
            }
        }
        return count;
    }

    public int readySlotCount() {
        int count = 0;
        for (MaterializationSlot slot : slots) {
            if (slot.isReadyForConversion()) {
                count++;
            }
        }
        return count;
    }

    private int count(MaterializationSlotState state) {
        int count = 0;
        for (MaterializationSlot slot : slots) {
            if (slot.state() == state) {
                count++;
            }
        }
        return count;
    }
}
