/*
 * One captured grid cell with coordinates, surface height, type and walk cost; a null type becomes
 * UNKNOWN and a negative cost becomes 0.
 */
package com.pelvodor.theyarelegion.async;

public record TerrainCellSnapshot(
        int cellX,
        int cellZ,
        int surfaceY,
        TerrainCellType type,
        float walkCost
) {
    public TerrainCellSnapshot {
        if (type == null) {
            type = TerrainCellType.UNKNOWN;
        }
        walkCost = Math.max(0.0F, walkCost);
    }
}
