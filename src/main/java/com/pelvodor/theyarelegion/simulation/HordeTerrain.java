/*
 * Samples the world surface to judge whether hordes can stand on or travel across ground. Every
 * query starts from surfacePosition, which yields null for columns it cannot read, and then
 * classifies the block found there with isDrySurface and hasWaterNearSurface. drySupportScore and
 * findDrySurfaceNear use those checks to find solid footing near a point. scoreRoute and
 * scoreWalkableCorridor sample a straight line between two points and return tallies, which the
 * RouteScore and CorridorScore records turn into verdicts. No state is kept between calls; every
 * method reads the level directly.
 */
package com.pelvodor.theyarelegion.simulation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HordeTerrain {
    /**
     * Tallies from scoreRoute, where wet and dry split the known samples and unknown samples are
     * columns surfacePosition could not read.
     */
    public record RouteScore(
            int knownSamples,
            int unknownSamples,
            int drySamples,
            int wetSamples,
            int riverSamples,
            int oceanSamples,
            int longestWetRun,
            double score) {
        public boolean hasMajorWaterBarrier() {
            // Any ocean sample, a wet run of four or more, or a wet count reaching the larger of 5
            // and a third of the known samples counts as a barrier; 30 known samples need 10 wet
            // samples, and 9 known samples still need 5.
            return oceanSamples > 0 || longestWetRun > 3 || wetSamples >= Math.max(5, knownSamples / 3);
        }
    }

    /**
     * Tallies from scoreWalkableCorridor; when built there, wet samples are a subset of invalid
     * samples, because wetness is only checked on samples that failed isDrySurface.
     */
    public record CorridorScore(
            int knownSamples,
            int invalidSamples,
            int wetSamples,
            int steepSamples,
            int maxHeightDelta,
            int totalSamples) {
        /**
         * Strict check: with 40 samples it allows 5 invalid samples, 4 steep samples, no wet
         * sample and a largest height change of 4.
         */
        public boolean isUsable() {
            if (totalSamples <= 0) {
                return false;
            }
            // Integer division means corridors with fewer than 8 samples tolerate no invalid
            // sample at all.
            int allowedInvalid = Math.max(0, totalSamples / 8);
            return invalidSamples <= allowedInvalid
                    && wetSamples == 0
                    && steepSamples <= Math.max(0, totalSamples / 10)
                    && maxHeightDelta <= 4;
        }

        /**
         * Looser variant: the floors of 1 let even a two-sample corridor tolerate one invalid and
         * one steep sample; with 40 samples it allows 6 invalid, 10 steep and a delta up to 6, but
         * any wet sample still fails.
         */
        public boolean isRuggedUsable() {
            if (totalSamples <= 0) {
                return false;
            }
            int allowedInvalid = Math.max(1, totalSamples / 6);
            int allowedSteep = Math.max(1, totalSamples / 4);
            return invalidSamples <= allowedInvalid
                    && wetSamples == 0
                    && steepSamples <= allowedSteep
                    && maxHeightDelta <= 6;
        }

        /**
         * Higher means rougher; an empty score counts as fully rough. Example: 20 samples, 2
         * invalid of which 1 is wet, 1 steep, max delta 3 gives (2 + 2 + 1.5) / 20 + 0.24 = 0.515.
         */
        public double roughness() {
            if (totalSamples <= 0) {
                return 1.0;
            }
            return (invalidSamples + wetSamples * 2.0 + steepSamples * 1.5) / totalSamples
                    + maxHeightDelta * 0.08;
        }
    }

    private HordeTerrain() {
    }

    /**
     * Returns the column at the point itself if it is dry; otherwise it scores every dry column on
     * rings spaced step apart out to radius. The result is empty when nothing dry is found or when
     * radius is smaller than step, because then no ring is sampled.
     */
    public static Optional<BlockPos> findDrySurfaceNear(ServerLevel level, double x, double z, int radiusBlocks, int stepBlocks) {
        BlockPos direct = surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
        if (direct != null && isDrySurface(level, direct)) {
            return Optional.of(direct);
        }

        int radius = Math.max(0, radiusBlocks);
        int step = Math.max(1, stepBlocks);
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int ring = step; ring <= radius; ring += step) {
            // The sample count scales with ring circumference over step, with at least 8 points
            // per ring, so outer rings stay about step blocks apart.
            int samples = Math.max(8, Mth.m_14165_((Math.PI * 2.0 * ring) / step));
            for (int index = 0; index < samples; index++) {
                double angle = Math.PI * 2.0 * index / samples;
                int sampleX = Mth.m_14107_(x + Math.cos(angle) * ring);
                int sampleZ = Mth.m_14107_(z + Math.sin(angle) * ring);
                BlockPos surface = surfacePosition(level, sampleX, sampleZ);
                if (surface == null || !isDrySurface(level, surface)) {
                    continue;
                }

                // Dividing by radius squared keeps this penalty near 1 or below for points inside
                // the radius, far less than the 8 points one extra dry neighbour adds, so distance
                // mostly just breaks ties.
                double distancePenalty = surface.m_203198_(x, surface.m_123342_(), z) / Math.max(1.0, radius * radius);
                double score = drySupportScore(level, surface, 5, 2) * 8.0 - distancePenalty;
                // A strict comparison keeps the first candidate on a tie, which favours inner
                // rings.
                if (score > bestScore) {
                    bestScore = score;
                    best = surface;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /**
     * Counts dry columns on a square grid around center whose surface lies within 3 blocks of
     * center's height. Radius 5 with step 2 visits offsets -5, -3, -1, 1, 3, 5 on each axis, 36
     * columns, and never the center column itself; radius 0 checks only the center.
     */
    public static int drySupportScore(ServerLevel level, BlockPos center, int radiusBlocks, int stepBlocks) {
        int radius = Math.max(0, radiusBlocks);
        int step = Math.max(1, stepBlocks);
        int score = 0;

        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                BlockPos surface = surfacePosition(level, center.m_123341_() + dx, center.m_123343_() + dz);
                if (surface != null && Math.abs(surface.m_123342_() - center.m_123342_()) <= 3 && isDrySurface(level, surface)) {
                    score++;
                }
            }
        }
        return score;
    }

    /**
     * Samples run from sample 1 to the end point inclusive, so the start column is never scored.
     * Routes shorter than one block return an all-zero score.
     */
    public static RouteScore scoreRoute(ServerLevel level, double fromX, double fromZ, double toX, double toZ, int sampleSpacingBlocks) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0) {
            return new RouteScore(0, 0, 0, 0, 0, 0, 0, 0.0);
        }

        int spacing = Math.max(4, sampleSpacingBlocks);
        int samples = Mth.m_14045_(Mth.m_14165_(length / spacing), 1, 96);
        int known = 0;
        int unknown = 0;
        int dry = 0;
        int wet = 0;
        int river = 0;
        int ocean = 0;
        int currentWetRun = 0;
        int longestWetRun = 0;

        for (int sample = 1; sample <= samples; sample++) {
            double factor = sample / (double) samples;
            int x = Mth.m_14107_(fromX + dx * factor);
            int z = Mth.m_14107_(fromZ + dz * factor);
            BlockPos surface = surfacePosition(level, x, z);
            // An unreadable column ends the current wet run, so a gap splits what could otherwise
            // be one long run.
            if (surface == null) {
                unknown++;
                currentWetRun = 0;
                continue;
            }

            known++;
            boolean oceanBiome = level.m_204166_(surface).m_203656_(BiomeTags.f_207603_)
                    || level.m_204166_(surface).m_203656_(BiomeTags.f_207602_);
            boolean riverBiome = level.m_204166_(surface).m_203656_(BiomeTags.f_207605_);
            // An ocean biome counts as wet even when no water is found near its surface.
            boolean wetSurface = hasWaterNearSurface(level, surface) || oceanBiome;
            if (wetSurface) {
                wet++;
                currentWetRun++;
                longestWetRun = Math.max(longestWetRun, currentWetRun);
            } else {
                dry++;
                currentWetRun = 0;
            }

            if (riverBiome) {
                river++;
            }
            if (oceanBiome) {
                ocean++;
            }
        }

        // Example: 10 samples, 8 dry and 2 consecutive wet, no river or ocean, gives 32 - 36 = -4;
        // a run of 2 adds nothing, but a run of 4 would subtract another 56.
        double score = dry * 4.0
                - wet * 18.0
                - river * 6.0
                - ocean * 30.0
                - Math.max(0, longestWetRun - 2) * 28.0
                - unknown * 0.5;
        return new RouteScore(known, unknown, dry, wet, river, ocean, longestWetRun, score);
    }

    /**
     * Samples run from 0 to samples inclusive, so both endpoints are scored and totalSamples is
     * samples + 1.
     */
    public static CorridorScore scoreWalkableCorridor(
            ServerLevel level,
            double fromX,
            double fromZ,
            double toX,
            double toZ,
            int sampleSpacingBlocks,
            int maxStepHeight) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0) {
            // For a near-zero length only the destination is scored; a failing spot yields zero
            // total samples, so isUsable is false and roughness is 1.0.
            BlockPos surface = surfacePosition(level, Mth.m_14107_(toX), Mth.m_14107_(toZ));
            boolean passable = surface != null && isDrySurface(level, surface);
            return new CorridorScore(passable ? 1 : 0, passable ? 0 : 1, 0, 0, passable ? 0 : 1, passable ? 1 : 0);
        }

        int spacing = Math.max(2, sampleSpacingBlocks);
        int samples = Mth.m_14045_(Mth.m_14165_(length / spacing), 1, 96);
        int known = 0;
        int invalid = 0;
        int wet = 0;
        int steep = 0;
        int maxDelta = 0;
        BlockPos previous = null;

        for (int sample = 0; sample <= samples; sample++) {
            double factor = sample / (double) samples;
            int x = Mth.m_14107_(fromX + dx * factor);
            int z = Mth.m_14107_(fromZ + dz * factor);
            BlockPos surface = surfacePosition(level, x, z);
            if (surface == null) {
                invalid++;
                // Clearing previous keeps the height delta from being measured across an
                // unreadable gap.
                previous = null;
                continue;
            }
            known++;
            if (!isDrySurface(level, surface)) {
                invalid++;
                if (hasWaterNearSurface(level, surface)) {
                    wet++;
                }
            }
            if (previous != null) {
                int delta = Math.abs(surface.m_123342_() - previous.m_123342_());
                maxDelta = Math.max(maxDelta, delta);
                // Step heights below 1 are raised to 1, so a one-block rise is never steep.
                if (delta > Math.max(1, maxStepHeight)) {
                    steep++;
                }
            }
            previous = surface;
        }

        return new CorridorScore(known, invalid, wet, steep, maxDelta, samples + 1);
    }

    public static boolean hasWalkableSurfaceCorridor(
            ServerLevel level,
            double fromX,
            double fromZ,
            double toX,
            double toZ,
            int sampleSpacingBlocks,
            int maxStepHeight) {
        return scoreWalkableCorridor(level, fromX, fromZ, toX, toZ, sampleSpacingBlocks, maxStepHeight).isUsable();
    }

    /**
     * Null marks terrain that cannot be read, and every caller treats it as unknown or invalid.
     * The MOTION_BLOCKING_NO_LEAVES heightmap skips leaves, so tree canopies are not taken as
     * ground.
     */
    public static BlockPos surfacePosition(ServerLevel level, int x, int z) {
        BlockPos column = new BlockPos(x, level.m_5736_(), z);
        if (!level.m_46805_(column)) {
            return null;
        }
        return level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column);
    }

    /**
     * Checks run from cheapest to costliest: level bounds, the two-block space at and above
     * surface, the powder snow scan, fluids at three heights, and finally whether the block below
     * passes m_60783_ facing up. Any failing check returns false.
     */
    public static boolean isDrySurface(ServerLevel level, BlockPos surface) {
        if (surface.m_123342_() <= level.m_141937_() || surface.m_123342_() >= level.m_151558_() - 2) {
            return false;
        }

        if (!level.m_8055_(surface).m_60795_() || !level.m_8055_(surface.m_7494_()).m_60795_()) {
            return false;
        }

        if (hasPowderSnowHazard(level, surface)) {
            return false;
        }

        if (!level.m_6425_(surface).m_76178_()
                || !level.m_6425_(surface.m_7494_()).m_76178_()
                || !level.m_6425_(surface.m_7495_()).m_76178_()) {
            return false;
        }

        return level.m_8055_(surface.m_7495_()).m_60783_(level, surface.m_7495_(), Direction.UP);
    }

    /**
     * Scans 36 positions: a 3×3 area around center at four heights, from one below to two above.
     */
    private static boolean hasPowderSnowHazard(ServerLevel level, BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    if (level.m_8055_(center.m_7918_(dx, dy, dz)).m_60713_(Blocks.f_152499_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks at four heights: the surface, one above, one below and two below.
     */
    private static boolean hasWaterNearSurface(ServerLevel level, BlockPos surface) {
        return level.m_6425_(surface).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_7494_()).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_7495_()).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(surface.m_6625_(2)).m_205070_(FluidTags.f_13131_);
    }
}
