/*
 * Keeps the horde's heat cells keyed by packed cell coordinates, creating a cell the first time
 * activity lands in it. Block positions map to chunk coordinates and then, by floor division, to
 * cells of LegionConfig.regionCellChunks chunks. Query methods decay each cell they touch to the
 * given game time before reading it. decayAll also removes cells that have faded out. The cell
 * list round-trips through NBT via save and load.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

public final class HeatMap {
    /**
     * Insertion-ordered, so iteration, saving and tie-breaking follow the order in which cells
     * were first created or loaded.
     */
    private final Map<Long, HeatCell> cells = new LinkedHashMap<>();

    public void addActivity(BlockPos pos, double heatAmount, double noiseAmount, long gameTime) {
        int cellX = toCellCoordinate(pos.m_123341_());
        int cellZ = toCellCoordinate(pos.m_123343_());
        // A new cell starts with lastUpdate equal to gameTime, so the add that follows applies no
        // decay.
        HeatCell cell = cells.computeIfAbsent(key(cellX, cellZ), unused -> new HeatCell(cellX, cellZ, gameTime));
        cell.add(heatAmount, noiseAmount, gameTime);
    }

    public Optional<HeatCell> findBestSignal(double blockX, double blockZ, int maxDistanceChunks, long gameTime) {
        // The distance limit is at least one chunk, or 16 blocks.
        double maxDistanceBlocks = Math.max(1, maxDistanceChunks) * 16.0;
        HeatCell bestCell = null;
        double bestScore = 0.0;

        for (HeatCell cell : cells.values()) {
            cell.decay(gameTime);
            double distance = cell.distanceTo(blockX, blockZ);
            if (distance > maxDistanceBlocks) {
                continue;
            }

            // Signal is divided down only beyond 64 blocks and is never boosted closer in: signal
            // 10 at 128 blocks scores 5, while signal 6 at 40 blocks scores 6 and wins. bestScore
            // starts at 0 and the comparison is strict, so cells without a positive score are
            // never returned, and the first of equal scores is kept.
            double score = cell.signal() / Math.max(1.0, distance / 64.0);
            if (score > bestScore) {
                bestScore = score;
                bestCell = cell;
            }
        }

        return Optional.ofNullable(bestCell);
    }

    public Optional<HeatCell> cellAt(BlockPos pos, long gameTime) {
        int cellX = toCellCoordinate(pos.m_123341_());
        int cellZ = toCellCoordinate(pos.m_123343_());
        HeatCell cell = cells.get(key(cellX, cellZ));
        if (cell == null) {
            return Optional.empty();
        }

        cell.decay(gameTime);
        return Optional.of(cell);
    }

    public List<HeatCell> strongestCells(double blockX, double blockZ, int maxDistanceChunks, int limit, long gameTime) {
        double maxDistanceBlocks = Math.max(1, maxDistanceChunks) * 16.0;
        // Stream sorting is stable on this ordered source, so equal signals keep insertion order.
        // A negative limit makes Stream.limit throw.
        return cells.values().stream()
                .peek(cell -> cell.decay(gameTime))
                .filter(cell -> cell.signal() > 0.05)
                .filter(cell -> cell.distanceTo(blockX, blockZ) <= maxDistanceBlocks)
                .sorted(Comparator.comparingDouble(HeatCell::signal).reversed())
                .limit(limit)
                .toList();
    }

    public void decayAll(long gameTime) {
        Iterator<HeatCell> iterator = cells.values().iterator();
        while (iterator.hasNext()) {
            HeatCell cell = iterator.next();
            cell.decay(gameTime);
            if (cell.isExpired()) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // map.
                iterator.remove();
            }
        }
    }

    public int size() {
        return cells.size();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (HeatCell cell : cells.values()) {
            list.add(cell.save());
        }
        return list;
    }

    public static HeatMap load(ListTag list) {
        HeatMap heatMap = new HeatMap();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            HeatCell cell = HeatCell.load(tag);
            // Entries with the same coordinates overwrite earlier ones, so the last one is kept.
            heatMap.cells.put(key(cell.cellX(), cell.cellZ()), cell);
        }
        return heatMap;
    }

    public static HeatMap load(CompoundTag tag) {
        // Reads the heat_cells list of compound tags (NBT type 10). The list from save must be
        // stored under that key for this overload to find it.
        return load(tag.m_128437_("heat_cells", 10));
    }

    private static int toCellCoordinate(int blockCoordinate) {
        int chunkCoordinate = SectionPos.m_123171_(blockCoordinate);
        // floorDiv rounds toward negative infinity, so chunk -1 with 4-chunk cells falls in cell
        // -1 rather than 0. The divisor is at least 1.
        return Math.floorDiv(chunkCoordinate, Math.max(1, LegionConfig.regionCellChunks));
    }

    private static long key(int cellX, int cellZ) {
        return ChunkPos.m_45589_(cellX, cellZ);
    }
}
