/*
 * Periodically adds heat to the horde heat map for each player that passes its state checks,
 * scoring how base-like the area around them looks. On a scan tick, a player's heat center is the
 * respawn block of an underground bed target when PlayerBaseTargets finds one, and the player's
 * own position otherwise. Heat is a flat presence amount plus a weighted score from nearby blocks
 * and living animals. It is raised to a siege floor for bed targets, capped per scan, and recorded
 * through HordeSavedData.addActivity with zero noise. tick returns true only when some player
 * added positive heat.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class BaseHeatTracker {
    private BaseHeatTracker() {
    }

    public static boolean tick(ServerLevel level, HordeSavedData data, long gameTime) {
        // Scans only on game times divisible by the interval, which is never shorter than 20
        // ticks; with an interval of 100, times 0, 100 and 200 scan.
        if (!LegionConfig.enableBaseHeat || gameTime % Math.max(20, LegionConfig.baseHeatIntervalTicks) != 0L) {
            return false;
        }

        boolean changed = false;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }

            Optional<PlayerBaseTargets.BaseTarget> baseTarget = PlayerBaseTargets.undergroundRespawnBedTarget(level, player);
            BlockPos heatCenter = baseTarget.map(PlayerBaseTargets.BaseTarget::respawnBlock).orElse(player.m_20183_());
            // Example: presence 1.0, score 10 and 0.2 per score give 3.0 heat, and with a per-scan
            // cap of 2.0 the recorded amount is 2.0.
            double heat = LegionConfig.playerPresenceHeatPerScan + baseScore(level, heatCenter) * LegionConfig.baseBlockHeatPerScore;
            if (baseTarget.isPresent()) {
                heat = Math.max(heat, LegionConfig.siegeUndergroundBedHeatPerScan);
                PlayerBaseTargets.recordUndergroundBedHeatTarget();
            }
            // Only an upper bound is applied here. A negative configured cap becomes 0, so nothing
            // is recorded, and heat at or below zero is skipped below.
            heat = Math.min(Math.max(0.0, LegionConfig.maxBaseHeatPerScan), heat);

            if (heat > 0.0) {
                data.addActivity(heatCenter, heat, 0.0, gameTime);
                changed = true;
            }
        }

        return changed;
    }

    private static double baseScore(ServerLevel level, BlockPos center) {
        // Radius is at least 2, and the vertical half-height stays between 3 and 8. Radius 6 scans
        // 13 by 13 by 13 = 2197 positions, and radius 12 scans 25 by 17 by 25.
        int radius = Math.max(2, LegionConfig.baseHeatScanRadiusBlocks);
        int vertical = Math.max(3, Math.min(8, radius));
        double score = 0.0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x++) {
            for (int y = center.m_123342_() - vertical; y <= center.m_123342_() + vertical; y++) {
                for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z++) {
                    cursor.m_122178_(x, y, z);
                    // Positions failing level.m_46749_ add nothing and their state is not read.
                    if (!level.m_46749_(cursor)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(cursor);
                    score += blockHeatScore(level, cursor, state);
                }
            }
        }

        double animalRadius = Math.max(4.0, radius);
        AABB animalBox = new AABB(
                center.m_123341_() - animalRadius,
                center.m_123342_() - 4.0,
                center.m_123343_() - animalRadius,
                center.m_123341_() + animalRadius,
                center.m_123342_() + 4.0,
                center.m_123343_() + animalRadius
        );
        // Counts only Animal entities passing m_6084_ inside a box with the same horizontal radius
        // (at least 4) and 4 blocks up and down.
        int animals = level.m_6443_(Animal.class, animalBox, LivingEntity::m_6084_).size();
        // At most 24 animals count, so animals add no more than 4.32 to the score.
        score += Math.min(animals, 24) * 0.18;

        return score;
    }

    /**
     * The first matching group decides the score, so a block adds only one value, and later checks
     * only see blocks outside every listed group.
     */
    private static double blockHeatScore(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.m_60734_();
        if (block instanceof BedBlock) {
            return 2.5;
        }

        if (block == Blocks.f_50087_ || block == Blocks.f_50325_ || block == Blocks.f_50618_
                || block == Blocks.f_50265_) {
            return 1.8;
        }

        if (block == Blocks.f_50091_ || block == Blocks.f_50255_ || block == Blocks.f_50322_
                || block == Blocks.f_50323_ || block == Blocks.f_50324_ || block == Blocks.f_50623_) {
            return 1.1;
        }

        if (block == Blocks.f_50094_ || block == Blocks.f_50619_ || block == Blocks.f_50620_) {
            // This group scores 3.0 only when the state has AbstractFurnaceBlock.f_48684_ and it
            // is true, and 1.4 otherwise.
            if (state.m_61138_(AbstractFurnaceBlock.f_48684_) && state.m_61143_(AbstractFurnaceBlock.f_48684_)) {
                return 3.0;
            }
            return 1.4;
        }

        if (block == Blocks.f_50683_ || block == Blocks.f_50684_) {
            return 2.0;
        }

        if (block == Blocks.f_50081_ || block == Blocks.f_50082_ || block == Blocks.f_50139_
                || block == Blocks.f_50140_ || block == Blocks.f_50681_ || block == Blocks.f_50682_
                || block == Blocks.f_50144_ || block == Blocks.f_50386_ || block == Blocks.f_50174_
                || block == Blocks.f_50123_) {
            return 0.45;
        }

        // Unlisted blocks with light emission 10 or more score 0.3 before the level.m_7702_ check,
        // so they score 0.3 even when that call would be non-null.
        if (state.getLightEmission(level, pos) >= 10) {
            return 0.3;
        }

        if (level.m_7702_(pos) != null) {
            return 0.6;
        }

        return 0.0;
    }
}
