/*
 * Holds decaying heat and noise for one square region cell of the horde heat map, addressed by
 * cell coordinates measured in LegionConfig.regionCellChunks chunks. Decay is lazy: the heat map
 * calls decay with the current game time before using a cell, and each value halves per configured
 * half-life since lastUpdate. signal mixes heat with weighted noise for target selection. save and
 * load round-trip every field through NBT.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class HeatCell {
    private final int cellX;
    private final int cellZ;

    private double heat;
    private double noise;
    /**
     * Game tick of the last decay; it only moves forward.
     */
    private long lastUpdate;

    public HeatCell(int cellX, int cellZ, long gameTime) {
        this.cellX = cellX;
        this.cellZ = cellZ;
        this.lastUpdate = gameTime;
    }

    private HeatCell(int cellX, int cellZ, double heat, double noise, long lastUpdate) {
        this.cellX = cellX;
        this.cellZ = cellZ;
        this.heat = heat;
        this.noise = noise;
        this.lastUpdate = lastUpdate;
    }

    public int cellX() {
        return cellX;
    }

    public int cellZ() {
        return cellZ;
    }

    public double heat() {
        return heat;
    }

    public double noise() {
        return noise;
    }

    public double signal() {
        return heat + noise * LegionConfig.noiseAttractionWeight;
    }

    public void add(double heatAmount, double noiseAmount, long gameTime) {
        // Decaying first means new amounts start at full value and are not shrunk for time that
        // passed before they arrived. Negative amounts are ignored.
        decay(gameTime);
        heat += Math.max(0.0, heatAmount);
        noise += Math.max(0.0, noiseAmount);
    }

    public void decay(long gameTime) {
        // Earlier or equal times leave the values and lastUpdate untouched, so an out-of-order
        // call cannot reverse decay.
        if (gameTime <= lastUpdate) {
            return;
        }

        // There are 1200 ticks per minute. Example: 2400 ticks elapsed with a 2 minute heat
        // half-life gives factor 0.5, so heat 8 becomes 4. Half-lives are floored at 0.25 and 0.1
        // minutes to keep the divisor positive.
        double elapsedMinutes = (gameTime - lastUpdate) / 1200.0;
        double heatFactor = Math.pow(0.5, elapsedMinutes / Math.max(0.25, LegionConfig.heatHalflifeMinutes));
        double noiseFactor = Math.pow(0.5, elapsedMinutes / Math.max(0.1, LegionConfig.noiseHalflifeMinutes));
        heat *= heatFactor;
        noise *= noiseFactor;
        lastUpdate = gameTime;
    }

    public boolean isExpired() {
        // Both values must fall below 0.05 for HeatMap.decayAll to drop the cell.
        return heat < 0.05 && noise < 0.05;
    }

    public double centerBlockX() {
        // Example: cellX 3 with 4-chunk cells gives (12 + 2) * 16 = 224, the middle block of
        // chunks 12 to 15.
        return (cellX * LegionConfig.regionCellChunks + LegionConfig.regionCellChunks / 2.0) * 16.0;
    }

    public double centerBlockZ() {
        return (cellZ * LegionConfig.regionCellChunks + LegionConfig.regionCellChunks / 2.0) * 16.0;
    }

    public double distanceTo(double blockX, double blockZ) {
        double dx = centerBlockX() - blockX;
        double dz = centerBlockZ() - blockZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public String shortDescription(double referenceX, double referenceZ) {
        return String.format(
                Locale.ROOT,
                "cell=(%d,%d) heat=%.2f noise=%.2f signal=%.2f distance=%.1f",
                cellX,
                cellZ,
                heat,
                noise,
                signal(),
                distanceTo(referenceX, referenceZ)
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("cell_x", cellX);
        tag.m_128405_("cell_z", cellZ);
        tag.m_128347_("heat", heat);
        tag.m_128347_("noise", noise);
        tag.m_128356_("last_update", lastUpdate);
        return tag;
    }

    /**
     * Reads the same keys that save writes; a missing key yields the NBT default of zero.
     */
    public static HeatCell load(CompoundTag tag) {
        return new HeatCell(
                tag.m_128451_("cell_x"),
                tag.m_128451_("cell_z"),
                tag.m_128459_("heat"),
                tag.m_128459_("noise"),
                tag.m_128454_("last_update")
        );
    }
}
