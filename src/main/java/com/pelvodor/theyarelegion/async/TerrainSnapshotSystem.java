/*
 * Samples a square grid of terrain cells centred on a horde's position and packages them into a
 * TerrainSnapshot. captureRouteSnapshot takes the cell size and radius from LegionConfig and
 * enforces minimums. It then probes one surface column at each cell's centre through HordeTerrain
 * and tags the cell as dry, water, blocked or unknown, each with a fixed float weight. The package
 * helpers convert between block and cell coordinates.
 */
package com.pelvodor.theyarelegion.async;

import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.simulation.HordeTerrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

public final class TerrainSnapshotSystem {
    private TerrainSnapshotSystem() {
    }

    public static TerrainSnapshot captureRouteSnapshot(ServerLevel level, HordeSnapshot horde) {
        int cellSize = Math.max(4, LegionConfig.asyncPathCellSizeBlocks);
        int radiusBlocks = Math.max(cellSize * 2, LegionConfig.asyncPathSnapshotRadiusBlocks);
        // Example: cell size 8 with a 48-block radius gives 6 cells, so the grid is 13 by 13, or
        // 169 cells; the floor of 2 cells already follows from the radius being at least two cells
        // wide.
        int radiusCells = Math.max(2, Mth.m_14165_((double) radiusBlocks / cellSize));
        int centerCellX = cellCoordinate(horde.x(), cellSize);
        int centerCellZ = cellCoordinate(horde.z(), cellSize);
        // Presized to the exact cell count the two loops add.
        List<TerrainCellSnapshot> cells = new ArrayList<>((radiusCells * 2 + 1) * (radiusCells * 2 + 1));

        for (int dx = -radiusCells; dx <= radiusCells; dx++) {
            for (int dz = -radiusCells; dz <= radiusCells; dz++) {
                int cellX = centerCellX + dx;
                int cellZ = centerCellZ + dz;
                cells.add(captureCell(level, cellX, cellZ, cellSize));
            }
        }

        return new TerrainSnapshot(level.m_46472_(), horde.gameTime(), cellSize, cells);
    }

    private static TerrainCellSnapshot captureCell(ServerLevel level, int cellX, int cellZ, int cellSize) {
        // The cell's centre block is probed. Example: cell -3 with size 8 gives -24 + 4 = -20.
        int blockX = cellX * cellSize + cellSize / 2;
        int blockZ = cellZ * cellSize + cellSize / 2;
        BlockPos surface = HordeTerrain.surfacePosition(level, blockX, blockZ);
        // With no surface position found, the cell falls back to the level height from m_5736_ and
        // is marked UNKNOWN.
        if (surface == null) {
            return new TerrainCellSnapshot(cellX, cellZ, level.m_5736_(), TerrainCellType.UNKNOWN, 9.0F);
        }
        // Dry is tested before water, so a dry surface counts as DRY even when water is nearby.
        if (HordeTerrain.isDrySurface(level, surface)) {
            return new TerrainCellSnapshot(cellX, cellZ, surface.m_123342_(), TerrainCellType.DRY, 1.0F);
        }
        if (hasWaterNearSurface(level, surface)) {
            return new TerrainCellSnapshot(cellX, cellZ, surface.m_123342_(), TerrainCellType.WATER, 32.0F);
        }
        return new TerrainCellSnapshot(cellX, cellZ, surface.m_123342_(), TerrainCellType.BLOCKED, 64.0F);
    }

    /**
     * Floor division keeps negative coordinates in the lower cell: -1.5 / 8 floors to -1, whereas
     * truncation would give 0.
     */
    static int cellCoordinate(double blockCoordinate, int cellSize) {
        return Mth.m_14107_(blockCoordinate / cellSize);
    }

    static double cellCenter(int cellCoordinate, int cellSize) {
        return (double) cellCoordinate * cellSize + cellSize * 0.5D;
    }

    /**
     * Water-tagged fluid is checked at the surface block, one above, one below and two below.
     */
    private static boolean hasWaterNearSurface(ServerLevel level, BlockPos surface) {
        return level.m_6425_(surface).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_7494_()).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_7495_()).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_6625_(2)).m_205070_(FluidTags.f_13131_);
    }
}
