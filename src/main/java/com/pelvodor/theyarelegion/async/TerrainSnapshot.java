/*
 * Immutable snapshot of terrain cells for one dimension at one game time; its compact constructor
 * validates and normalises the fields.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record TerrainSnapshot(
        ResourceKey<Level> dimension,
        long gameTime,
        int cellSizeBlocks,
        List<TerrainCellSnapshot> cells) {

    public TerrainSnapshot {
        if (dimension == null) {
            throw new IllegalArgumentException("dimension");
        }
        // A cell size of at least 1 keeps later divisions by it safe; a null cell list becomes an
        // unmodifiable empty list.
        cellSizeBlocks = Math.max(1, cellSizeBlocks);
        cells = List.copyOf(cells == null ? List.of() : cells);
    }
}
