/*
 * Decides whether a player's respawn bed counts as an underground base target and pairs it with a
 * dry surface spot near the bed for hordes to aim at. undergroundRespawnBedTarget applies the
 * player, dimension, depth and bed checks. nearestUndergroundRespawnBedTarget uses it to pick the
 * closest qualifying player within range of a point. Two static counters, bumped through the
 * record methods, feed statsLine.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;

public final class PlayerBaseTargets {
    /**
     * Counts only; raised by the record methods and cleared by resetStats.
     */
    private static final LongAdder UNDERGROUND_BED_HEAT_TARGETS = new LongAdder();
    private static final LongAdder UNDERGROUND_BED_SIEGE_REDIRECTS = new LongAdder();

    private PlayerBaseTargets() {
    }

    /**
     * Empty when targeting is disabled, the player is null, fails the m_6084_ check, passes the
     * m_7500_ or m_5833_ check, respawns in another dimension, or is not underground.
     */
    public static Optional<BaseTarget> undergroundRespawnBedTarget(ServerLevel level, ServerPlayer player) {
        if (!LegionConfig.siegeTargetUndergroundPlayerBeds
                || player == null
                || !player.m_6084_()
                || player.m_7500_()
                || player.m_5833_()
                || !level.m_46472_().equals(player.m_8963_())
                || !isUnderground(level, player)) {
            return Optional.empty();
        }

        BlockPos respawnPos = player.m_8961_();
        if (respawnPos == null || !isUsableRespawnBed(level, respawnPos)) {
            return Optional.empty();
        }

        // Searches near the bed's block centre with arguments 24 and 3. If nothing is found, the
        // bed position itself becomes the surface target.
        BlockPos surfaceTarget = HordeTerrain.findDrySurfaceNear(level, respawnPos.m_123341_() + 0.5D, respawnPos.m_123343_() + 0.5D, 24, 3)
                .orElse(respawnPos);
        return Optional.of(new BaseTarget(respawnPos, surfaceTarget));
    }

    /**
     * Distance is horizontal and measured from the player, not the bed; range is floored at 1
     * block. Players no closer than the current best are skipped before the costlier target check,
     * so on a tie the first player found wins.
     */
    public static Optional<BaseTarget> nearestUndergroundRespawnBedTarget(ServerLevel level,
                                                                          double referenceX,
                                                                          double referenceZ,
                                                                          double rangeBlocks) {
        double range = Math.max(1.0D, rangeBlocks);
        double rangeSqr = range * range;
        BaseTarget best = null;
        double bestDistance = Double.POSITIVE_INFINITY;

        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - referenceX;
            double dz = player.m_20189_() - referenceZ;
            double distance = dx * dx + dz * dz;
            if (distance > rangeSqr || distance >= bestDistance) {
                continue;
            }

            Optional<BaseTarget> target = undergroundRespawnBedTarget(level, player);
            if (target.isEmpty()) {
                continue;
            }
            best = target.get();
            bestDistance = distance;
        }

        return Optional.ofNullable(best);
    }

    public static void recordUndergroundBedHeatTarget() {
        UNDERGROUND_BED_HEAT_TARGETS.increment();
    }

    public static void recordUndergroundBedSiegeRedirect() {
        UNDERGROUND_BED_SIEGE_REDIRECTS.increment();
    }

    public static String statsLine() {
        return "baseTargets undergroundBedHeat=" + UNDERGROUND_BED_HEAT_TARGETS.sum()
                + ", undergroundBedSiegeRedirects=" + UNDERGROUND_BED_SIEGE_REDIRECTS.sum();
    }

    public static void resetStats() {
        UNDERGROUND_BED_HEAT_TARGETS.reset();
        UNDERGROUND_BED_SIEGE_REDIRECTS.reset();
    }

    /**
     * Returns false when no surface is found for the column. Example: surface y 64 and player y
     * 58.0 give depth 6, which counts as underground when the configured depth (floored at 2) is
     * at most 6 and m_45527_ is false at the player's position.
     */
    private static boolean isUnderground(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        BlockPos surface = HordeTerrain.surfacePosition(level, playerPos.m_123341_(), playerPos.m_123343_());
        if (surface == null) {
            return false;
        }

        double depth = surface.m_123342_() - player.m_20186_();
        return depth >= Math.max(2, LegionConfig.siegeUndergroundPlayerDepthBlocks)
                && !level.m_45527_(playerPos);
    }

    private static boolean isUsableRespawnBed(ServerLevel level, BlockPos respawnPos) {
        // An unloaded chunk is assumed to still hold the bed.
        if (!level.m_46805_(respawnPos)) {
            return true;
        }
        return level.m_8055_(respawnPos).m_60734_() instanceof BedBlock;
    }

    /**
     * respawnBlock is the bed, and surfaceTarget is where hordes aim; targetX and targetZ give the
     * centre of that block (+0.5).
     */
    public record BaseTarget(BlockPos respawnBlock, BlockPos surfaceTarget) {
        public double targetX() {
            return surfaceTarget.m_123341_() + 0.5D;
        }

        public double targetZ() {
            return surfaceTarget.m_123343_() + 0.5D;
        }
    }
}
