/*
 * Keeps a pressure count for each player's underground respawn bed and breaks the bed once hordes
 * have pressed on it long enough. tick first creates or refreshes one BedPressureState per online
 * player from PlayerBaseTargets. It then walks the static BED_PRESSURE map for entries in this
 * level's dimension, drops stale entries, and raises pressure when legion zombies or qualifying
 * simulated hordes are near the bed's surface target, lowering it otherwise. When pressure reaches
 * the configured threshold, both bed halves are broken, a matching respawn point is cleared and a
 * chat message is sent. The map and counters are static and shared by every tick call; statsLine
 * reads them and resetStats clears them.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

public final class PlayerBaseSiegeTracker {
    /**
     * An entry is dropped after 6000 ticks without its bed target being seen, or after 6000 ticks
     * with its player offline.
     */
    private static final long BED_TARGET_MEMORY_TICKS = 6000L;
    /**
     * Keyed by player UUID, so each player has one entry; entries for other dimensions are kept
     * but skipped by tick on this level.
     */
    private static final Map<UUID, BedPressureState> BED_PRESSURE = new HashMap<>();
    /**
     * Running totals for statsLine: pressure ticks added, calls that raised pressure, and beds
     * broken; only resetStats clears them.
     */
    private static final LongAdder BED_PRESSURE_TICKS = new LongAdder();
    private static final LongAdder BED_PRESSURE_SCANS = new LongAdder();
    private static final LongAdder BEDS_DESTROYED = new LongAdder();

    private PlayerBaseSiegeTracker() {
    }

    /**
     * Returns true only if at least one bed was broken during this call. If either config flag is
     * off, the whole map is cleared, so all pressure built so far is lost.
     */
    public static boolean tick(ServerLevel level, Iterable<SimulatedHorde> hordes, long gameTime) {
        if (!LegionConfig.siegeDestroyUndergroundPlayerBeds || !LegionConfig.siegeTargetUndergroundPlayerBeds) {
            BED_PRESSURE.clear();
            return false;
        }

        boolean changed = false;
        // Used in the second loop to tell online players from offline ones.
        Set<UUID> onlinePlayers = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            UUID playerId = player.m_20148_();
            onlinePlayers.add(playerId);
            // Refreshes the name and seen time for any player who already has an entry, even one
            // with no target this tick, so an online player's entry never expires through the
            // offline timeout.
            BedPressureState existing = BED_PRESSURE.get(playerId);
            if (existing != null) {
                existing.playerName = player.m_36316_().getName();
                existing.lastPlayerSeenTick = gameTime;
            }

            // A player with no qualifying bed gets no new entry, but an existing entry stays until
            // the expiry checks below remove it.
            PlayerBaseTargets.BaseTarget target = PlayerBaseTargets.undergroundRespawnBedTarget(level, player).orElse(null);
            if (target == null) {
                continue;
            }

            // pressureState replaces the entry when the bed position or dimension differs, which
            // restarts pressure at zero.
            BedPressureState state = pressureState(playerId, level.m_46472_(), target, player.m_36316_().getName(), gameTime);
            state.lastTargetSeenTick = gameTime;
            state.lastPlayerSeenTick = gameTime;
        }

        Iterator<Map.Entry<UUID, BedPressureState>> iterator = BED_PRESSURE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BedPressureState> entry = iterator.next();
            UUID playerId = entry.getKey();
            BedPressureState state = entry.getValue();
            // Entries from other dimensions are neither aged nor pressured here; only a tick on
            // their own level touches them.
            if (!state.dimension.equals(level.m_46472_())) {
                continue;
            }

            // Example: target last seen at 10000, so at gameTime 16001 the gap of 6001 exceeds
            // 6000 and the entry is removed. A bed that fails isBedStillUsable is removed at once.
            if (!isBedStillUsable(level, state.bedPos)
                    || gameTime - state.lastTargetSeenTick > BED_TARGET_MEMORY_TICKS
                    || !onlinePlayers.contains(playerId) && gameTime - state.lastPlayerSeenTick > BED_TARGET_MEMORY_TICKS) {
                iterator.remove();
                continue;
            }

            PlayerBaseTargets.BaseTarget target = state.target();
            int nearbyZombies = nearbyHordeZombies(level, target);
            boolean abstractPressure = abstractHordePressure(hordes, target, gameTime);
            // Pressure needs at least the configured number of nearby zombies (floored to 1) or
            // one qualifying abstract horde. Without either, pressure decays by the same step it
            // would have gained and never drops below zero.
            if (nearbyZombies < Math.max(1, LegionConfig.siegeBedDestructionMinNearbyZombies) && !abstractPressure) {
                long elapsed = pressureElapsed(state, gameTime);
                state.pressureTicks = Math.max(0L, state.pressureTicks - elapsed);
                state.lastPressureTick = gameTime;
                continue;
            }

            // Growth is capped at one simulation step per call, so a long pause between calls
            // never jumps pressure straight to the threshold.
            long elapsed = pressureElapsed(state, gameTime);
            state.pressureTicks += elapsed;
            state.lastPressureTick = gameTime;
            BED_PRESSURE_TICKS.add(elapsed);
            BED_PRESSURE_SCANS.increment();

            // The threshold is floored at 20 ticks. Example: with required 200 and a step of 20,
            // the tenth pressured call reaches 200 and breaks the bed.
            if (state.pressureTicks >= Math.max(20, LegionConfig.siegeBedDestructionRequiredPressureTicks)) {
                // If destruction returns false, the entry stays and is retried on the next call
                // with pressure still at or above the threshold.
                if (destroyRespawnBed(level, playerId, state)) {
                    iterator.remove();
                    BEDS_DESTROYED.increment();
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * maxBedPressure covers tracked entries of every dimension and is shown against the floored
     * threshold.
     */
    public static String statsLine() {
        return "baseSiege bedPressureTicks=" + BED_PRESSURE_TICKS.sum()
                + ", bedPressureScans=" + BED_PRESSURE_SCANS.sum()
                + ", bedsDestroyed=" + BEDS_DESTROYED.sum()
                + ", activeBeds=" + BED_PRESSURE.size()
                + ", maxBedPressure=" + maxPressureTicks() + "/" + Math.max(20, LegionConfig.siegeBedDestructionRequiredPressureTicks);
    }

    /**
     * Also clears the tracking map, so accumulated pressure is lost along with the counters.
     */
    public static void resetStats() {
        BED_PRESSURE_TICKS.reset();
        BED_PRESSURE_SCANS.reset();
        BEDS_DESTROYED.reset();
        BED_PRESSURE.clear();
    }

    /**
     * Creates a fresh entry (pressure zero, all times set to gameTime) when none exists or when
     * its dimension or bed position differs from the target. Otherwise it only refreshes the
     * surface target and name, and keeps the existing pressure.
     */
    private static BedPressureState pressureState(UUID playerId,
                                                 ResourceKey<Level> dimension,
                                                 PlayerBaseTargets.BaseTarget target,
                                                 String playerName,
                                                 long gameTime) {
        BedPressureState state = BED_PRESSURE.get(playerId);
        if (state == null || !state.dimension.equals(dimension) || !state.bedPos.equals(target.respawnBlock())) {
            state = new BedPressureState(
                    dimension,
                    target.respawnBlock().m_7949_(),
                    target.surfaceTarget().m_7949_(),
                    playerName,
                    gameTime
            );
            BED_PRESSURE.put(playerId, state);
        } else {
            state.surfaceTarget = target.surfaceTarget().m_7949_();
            state.playerName = playerName;
        }
        return state;
    }

    /**
     * Returns the ticks to credit since the last update, capped at one simulation step (at least
     * 1). A lastPressureTick at or below zero, or a clock that has not advanced, counts as a full
     * step, so a new entry gains a full step on its first scan. Example: step 20 and last 100: at
     * gameTime 105 it returns 5, and at 300 it returns 20.
     */
    private static long pressureElapsed(BedPressureState state, long gameTime) {
        long interval = Math.max(1L, LegionConfig.ticksPerSimulationStep);
        if (state.lastPressureTick <= 0L || gameTime <= state.lastPressureTick) {
            return interval;
        }
        return Math.max(1L, Math.min(gameTime - state.lastPressureTick, interval));
    }

    /**
     * The box is centred on the surface target and extends at least 4 blocks horizontally.
     * Vertically it runs from 4 below the lower of bed and surface to 24 above the higher, clamped
     * by m_141937_ and m_151558_. Example: bed y 20 and surface y 64 give y 16 to 88.
     */
    private static int nearbyHordeZombies(ServerLevel level, PlayerBaseTargets.BaseTarget target) {
        int radius = Math.max(4, LegionConfig.siegeBedDestructionRadiusBlocks);
        BlockPos respawn = target.respawnBlock();
        BlockPos surface = target.surfaceTarget();
        int minY = Math.max(level.m_141937_(), Math.min(respawn.m_123342_(), surface.m_123342_()) - 4);
        int maxY = Math.min(level.m_151558_(), Math.max(respawn.m_123342_(), surface.m_123342_()) + 24);
        AABB searchBox = new AABB(
                surface.m_123341_() + 0.5D - radius,
                minY,
                surface.m_123343_() + 0.5D - radius,
                surface.m_123341_() + 0.5D + radius,
                maxY,
                surface.m_123343_() + 0.5D + radius
        );
        return level.m_6443_(Zombie.class, searchBox, HordeSpawner::isLegionZombie).size();
    }

    /**
     * Horizontal distance only, measured to the surface target's block centre, with a radius
     * floored at 8 blocks rather than the zombie box's 4. Returns true on the first horde that is
     * not depleted and is sieging, pressuring, remembers a player pursuit, or has a target signal
     * at or above siegePressureSignal.
     */
    private static boolean abstractHordePressure(Iterable<SimulatedHorde> hordes,
                                                 PlayerBaseTargets.BaseTarget target,
                                                 long gameTime) {
        double radius = Math.max(8.0D, LegionConfig.siegeBedDestructionRadiusBlocks);
        double radiusSqr = radius * radius;
        for (SimulatedHorde horde : hordes) {
            if (horde == null || horde.isDepleted() || horde.distanceToSqr(target.targetX(), target.targetZ()) > radiusSqr) {
                continue;
            }
            if (horde.targetType() == HordeTargetType.SIEGE
                    || horde.behavior() == HordeBehavior.SIEGE
                    || horde.behavior() == HordeBehavior.PRESSURE
                    || horde.hasPlayerPursuitMemory(gameTime)
                    || horde.targetSignal() >= LegionConfig.siegePressureSignal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false with no change when the m_46749_ check fails or no bed block is at bedPos.
     * Otherwise it breaks both halves, clears the owner's respawn if it points at either half, and
     * broadcasts the message to all players.
     */
    private static boolean destroyRespawnBed(ServerLevel level, UUID playerId, BedPressureState state) {
        if (!level.m_46749_(state.bedPos)) {
            return false;
        }

        BedParts parts = resolveBedParts(level, state.bedPos);
        if (parts == null) {
            return false;
        }

        destroyBedPart(level, parts.first());
        destroyBedPart(level, parts.second());
        clearMatchingRespawn(level, playerId, parts);

        Component message = Component.m_237113_("La horde a detruit le lit de " + state.playerName + ". La base est envahie.");
        level.m_7654_().m_6846_().m_240416_(message, false);
        return true;
    }

    /**
     * Entries whose bed position fails the m_46749_ check also count as unusable, so tick drops
     * them.
     */
    private static boolean isBedStillUsable(ServerLevel level, BlockPos bedPos) {
        return level.m_46749_(bedPos)
                && level.m_8055_(bedPos).m_60734_() instanceof BedBlock;
    }

    /**
     * Acts only for an online player whose respawn dimension is this level and whose respawn
     * position equals either bed half. It then calls m_9158_ with a null position in this
     * dimension.
     */
    private static void clearMatchingRespawn(ServerLevel level, UUID playerId, BedParts parts) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
        if (player == null || !level.m_46472_().equals(player.m_8963_())) {
            return;
        }

        BlockPos respawn = player.m_8961_();
        if (respawn == null || !respawn.equals(parts.first()) && !respawn.equals(parts.second())) {
            return;
        }

        player.m_9158_(level.m_46472_(), null, 0.0F, false, false);
    }

    /**
     * Each half is checked on its own, so a position that no longer holds a bed block is left
     * alone.
     */
    private static void destroyBedPart(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !(level.m_8055_(pos).m_60734_() instanceof BedBlock)) {
            return;
        }
        level.m_46961_(pos, false);
    }

    /**
     * Returns null when pos holds no bed. From the foot half, the head lies one block along the
     * facing; from the head, the foot lies one block opposite.
     */
    private static BedParts resolveBedParts(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof BedBlock)) {
            return null;
        }

        BedPart part = state.m_61143_(BedBlock.f_49440_);
        Direction facing = state.m_61143_(BedBlock.f_54117_);
        BlockPos other = pos.m_121945_(part == BedPart.FOOT ? facing : facing.m_122424_());
        return new BedParts(pos.m_7949_(), other.m_7949_());
    }

    private static long maxPressureTicks() {
        long max = 0L;
        for (BedPressureState state : BED_PRESSURE.values()) {
            max = Math.max(max, state.pressureTicks);
        }
        return max;
    }

    /**
     * first is the tracked bed position, and second is the computed other half.
     */
    private record BedParts(BlockPos first, BlockPos second) {
    }

    /**
     * dimension and bedPos are final, so a moved bed always gets a new instance with fresh
     * pressure.
     */
    private static final class BedPressureState {
        private final ResourceKey<Level> dimension;
        private final BlockPos bedPos;
        private BlockPos surfaceTarget;
        private String playerName;
        /**
         * Accumulated pressure in ticks; the decay branch keeps it at zero or above.
         */
        private long pressureTicks;
        private long lastPressureTick;
        private long lastTargetSeenTick;
        private long lastPlayerSeenTick;

        private BedPressureState(ResourceKey<Level> dimension,
                                 BlockPos bedPos,
                                 BlockPos surfaceTarget,
                                 String playerName,
                                 long gameTime) {
            this.dimension = dimension;
            this.bedPos = bedPos;
            this.surfaceTarget = surfaceTarget;
            this.playerName = playerName;
            this.lastPressureTick = gameTime;
            this.lastTargetSeenTick = gameTime;
            this.lastPlayerSeenTick = gameTime;
        }

        /**
         * Rebuilt on each scan so that the zombie and horde checks use the latest surface target.
         */
        private PlayerBaseTargets.BaseTarget target() {
            return new PlayerBaseTargets.BaseTarget(bedPos, surfaceTarget);
        }
    }
}
