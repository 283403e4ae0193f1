/*
 * Decides when and where natural hordes appear around players. shouldAttempt gates on config and
 * elapsed ticks, and lastAttempt is only read here. trySpawn then checks the horde limit and the
 * chance roll, and tries players in rotating order from a random start. For each player it skips
 * crowded areas and searches for a spawn point away from every player and existing horde. It asks
 * HordeSavedData to create the horde and aims it at a point beyond that player so it passes
 * through their area.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class NaturalHordeSpawner {
    private record SpawnPlan(double x, double z, int size) {
    }

    private NaturalHordeSpawner() {
    }

    public static boolean shouldAttempt(ServerLevel level, long gameTime, long lastAttempt) {
        if (!LegionConfig.enableNaturalHordeSpawning || LegionConfig.naturalSpawnChance <= 0.0) {
            return false;
        }
        if (LegionConfig.naturalSpawningOnlyInOverworld && !level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        // The interval is floored at 20 ticks, so a configured interval of 5 still waits 20.
        return gameTime - lastAttempt >= Math.max(20, LegionConfig.naturalSpawnIntervalTicks);
    }

    public static boolean trySpawn(ServerLevel level, HordeSavedData data, long gameTime) {
        if (data.hordeCount() >= LegionConfig.maxHordes || level.f_46441_.m_188500_() > LegionConfig.naturalSpawnChance) {
            return false;
        }

        // The same living, non-m_5833_ filter is used in tooCloseToAnyPlayer.
        List<ServerPlayer> candidates = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_()).toList();
        if (candidates.isEmpty()) {
            return false;
        }

        // A random starting index, wrapped with the modulo below, keeps one player from always
        // being tried first.
        int start = level.f_46441_.m_188503_(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            ServerPlayer player = candidates.get((start + i) % candidates.size());
            if (tooManyHordesNearPlayer(data, player)) {
                continue;
            }

            Optional<SpawnPlan> plan = findSpawnPlan(level, player, data, gameTime);
            if (plan.isEmpty()) {
                continue;
            }

            SpawnPlan spawnPlan = plan.get();
            Optional<SimulatedHorde> created = data.createNaturalHorde(level, spawnPlan.x(), spawnPlan.z(), spawnPlan.size());
            created.ifPresent(horde -> guideHordeThroughPlayerArea(level, level.f_46441_, horde, player, gameTime));
            // Only the first player with a spawn plan is used; if creation fails, no other player
            // is tried.
            return created.isPresent();
        }

        return false;
    }

    private static boolean tooManyHordesNearPlayer(HordeSavedData data, ServerPlayer player) {
        // Converts chunks to blocks with a floor of one chunk, so the check covers at least 16
        // blocks.
        double radius = Math.max(1, LegionConfig.naturalSpawnNearPlayerRadiusChunks) * 16.0;
        return data.countHordesNear(player.m_20185_(), player.m_20189_(), radius) >= LegionConfig.naturalSpawnMaxHordesNearPlayer;
    }

    /**
     * Makes up to 16 tries at a random angle and distance between the configured chunk bounds. A
     * try is rejected if any player is closer than the minimum distance, or if a horde lies within
     * half of it. A minimum of 8 chunks means 128 blocks from players and 64 blocks from hordes.
     */
    private static Optional<SpawnPlan> findSpawnPlan(ServerLevel level, ServerPlayer player, HordeSavedData data, long gameTime) {
        RandomSource random = level.f_46441_;
        int minChunks = Math.max(1, LegionConfig.naturalSpawnMinDistanceChunks);
        int maxChunks = Math.max(minChunks, LegionConfig.naturalSpawnMaxDistanceChunks);
        double minDistanceBlocks = minChunks * 16.0;

        for (int attempt = 0; attempt < 16; attempt++) {
            double distanceChunks = minChunks + random.m_188500_() * (maxChunks - minChunks);
            double distanceBlocks = distanceChunks * 16.0;
            double angle = random.m_188500_() * Math.PI * 2.0;
            double x = player.m_20185_() + Math.cos(angle) * distanceBlocks;
            double z = player.m_20189_() + Math.sin(angle) * distanceBlocks;

            if (tooCloseToAnyPlayer(level, x, z, minDistanceBlocks)) {
                continue;
            }
            if (data.countHordesNear(x, z, minDistanceBlocks * 0.5) > 0) {
                continue;
            }
            return Optional.of(new SpawnPlan(x, z, rollPopulation(level.f_46441_, gameTime)));
        }

        return Optional.empty();
    }

    private static boolean tooCloseToAnyPlayer(ServerLevel level, double x, double z, double minDistanceBlocks) {
        double minDistanceSqr = minDistanceBlocks * minDistanceBlocks;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            if (dx * dx + dz * dz < minDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * The minimum size is capped at the time-based population cap, and the cap itself is returned
     * when no range is left. Example: min 10, cap 50 and roll 0.8 give 10 + 32 = 42.
     */
    private static int rollPopulation(RandomSource random, long gameTime) {
        int cap = SimulatedHorde.naturalPopulationCapForGameTime(gameTime);
        int min = Math.min(cap, Math.max(1, LegionConfig.naturalSpawnMinSize));
        if (cap <= min) {
            return cap;
        }

        double roll;
        // The large-horde branch rolls in the top quarter of the range. The other branch
        // multiplies two draws and scales by 0.75, which pulls sizes toward the minimum.
        if (random.m_188500_() < LegionConfig.naturalSpawnLargeHordeChance) {
            roll = 0.75 + random.m_188500_() * 0.25;
        } else {
            roll = random.m_188500_() * random.m_188500_() * 0.75;
        }
        return Mth.m_14045_(min + Mth.m_14107_((cap - min) * roll), 1, cap);
    }

    /**
     * Aims the horde along the line from itself through the player to a point at least 512 blocks
     * past the player. A sideways offset of up to half of max(96, active distance in blocks) is
     * added on either side. A coincident horde and player get a random direction instead.
     */
    private static void guideHordeThroughPlayerArea(
            ServerLevel level,
            RandomSource random,
            SimulatedHorde horde,
            ServerPlayer player,
            long gameTime) {
        double dx = player.m_20185_() - horde.x();
        double dz = player.m_20189_() - horde.z();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            length = 1.0;
        }

        double directionX = dx / length;
        double directionZ = dz / length;
        double tangentX = -directionZ;
        double tangentZ = directionX;
        double passThroughDistance = Math.max(512.0, LegionConfig.semiActiveDistanceChunks * 16.0);
        double lateralJitter = (random.m_188500_() - 0.5) * Math.max(96.0, LegionConfig.activeDistanceChunks * 16.0);
        double targetX = player.m_20185_() + directionX * passThroughDistance + tangentX * lateralJitter;
        double targetZ = player.m_20189_() + directionZ * passThroughDistance + tangentZ * lateralJitter;
        // The target is moved to the best dry surface within 192 blocks, sampled every 8, and
        // centered on that block. If none is found, the raw point is kept.
        Optional<BlockPos> dryTarget = HordeTerrain.findDrySurfaceNear(level, targetX, targetZ, 192, 8);
        if (dryTarget.isPresent()) {
            BlockPos surface = dryTarget.get();
            targetX = surface.m_123341_() + 0.5;
            targetZ = surface.m_123343_() + 0.5;
        }
        horde.setMovementTarget(HordeTargetType.WANDER, targetX, targetZ, 0.0, gameTime);
        horde.blendDirection(targetX, targetZ, 0.85);
    }
}
