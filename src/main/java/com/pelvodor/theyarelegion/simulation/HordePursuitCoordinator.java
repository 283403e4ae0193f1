/*
 * Remembers, per horde id, which player the horde chases, where that player was last seen, when
 * the memory lapses and until when route following is forced. forcePlayerPursuit and
 * rememberPlayer write entries. activeTarget reads them, drops expired ones and, when a horde with
 * pursuit memory has no entry, picks and records the nearest eligible player.
 * maintainPlayerPursuit chains these on each call, and prune sweeps expired entries. The state is
 * static, so it spans every level.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class HordePursuitCoordinator {
    /**
     * Floor for a forced route window, applied before the cap at memoryTicks, so it never
     * lengthens the window past the memory span.
     */
    private static final int MIN_FORCED_PURSUIT_TICKS = 160;
    /**
     * At most one pursuit per horde id; a new entry replaces the old one outright.
     */
    private static final Map<UUID, PlayerPursuit> PLAYER_PURSUITS = new HashMap<>();
    private static final LongAdder PLAYER_PURSUITS_STARTED = new LongAdder();
    private static final LongAdder PLAYER_PURSUITS_REFRESHED = new LongAdder();
    private static final LongAdder PLAYER_PURSUITS_EXPIRED = new LongAdder();
    private static final LongAdder PLAYER_PURSUITS_RESOLVED = new LongAdder();

    private HordePursuitCoordinator() {
    }

    public static boolean forcePlayerPursuit(
            ServerLevel level,
            SimulatedHorde horde,
            ServerPlayer player,
            int activeCohorts,
            long gameTime
    ) {
        if (level == null || horde == null || player == null || !isValidPlayer(player)) {
            return false;
        }

        PlayerPursuit previous = PLAYER_PURSUITS.get(horde.id());
        PlayerPursuit pursuit = PlayerPursuit.create(player, activeCohorts, gameTime, true);
        PLAYER_PURSUITS.put(horde.id(), pursuit);
        PLAYER_PURSUITS_STARTED.increment();

        boolean changed = horde.forcePlayerPursuit(player.m_20185_(), player.m_20189_(), activeCohorts, gameTime);
        // Reports a change when the horde itself changed, when there was no earlier entry, or when
        // it named another player; re-forcing the same player with no horde-side change returns
        // false.
        return changed || previous == null || !previous.playerId().equals(player.m_20148_());
    }

    public static void rememberPlayer(
            SimulatedHorde horde,
            ServerPlayer player,
            int activeCohorts,
            long gameTime
    ) {
        if (horde == null || player == null || !isValidPlayer(player)) {
            return;
        }

        PlayerPursuit previous = PLAYER_PURSUITS.get(horde.id());
        PlayerPursuit pursuit = PlayerPursuit.create(player, activeCohorts, gameTime, false);
        // A refresh builds an entry with forceRouteUntil 0, so a later forced deadline from the
        // previous entry is carried over; otherwise any routine refresh would end a forced pursuit
        // early.
        if (previous != null && previous.forceRouteUntil() > pursuit.forceRouteUntil()) {
            pursuit = pursuit.withForceRouteUntil(previous.forceRouteUntil());
        }
        PLAYER_PURSUITS.put(horde.id(), pursuit);
        PLAYER_PURSUITS_REFRESHED.increment();
    }

    public static Optional<PursuitTarget> activeTarget(ServerLevel level, SimulatedHorde horde, long gameTime) {
        if (level == null || horde == null) {
            return Optional.empty();
        }

        PlayerPursuit pursuit = PLAYER_PURSUITS.get(horde.id());
        if (pursuit != null) {
            // Strict comparison, so an entry is still served on the tick equal to expiresAt.
            if (pursuit.expiresAt() < gameTime) {
                PLAYER_PURSUITS.remove(horde.id());
                PLAYER_PURSUITS_EXPIRED.increment();
                return Optional.empty();
            }

            Player resolved = level.m_46003_(pursuit.playerId());
            // A player found by UUID in this level who still passes isValidPlayer supplies live
            // coordinates. Otherwise the stored last-seen position comes back with a null player,
            // and since nothing refreshes that entry it runs out at expiresAt.
            if (resolved instanceof ServerPlayer player && isValidPlayer(player)) {
                PLAYER_PURSUITS_RESOLVED.increment();
                return Optional.of(new PursuitTarget(player, player.m_20185_(), player.m_20189_(), pursuit.forceRouteUntil() >= gameTime));
            }

            return Optional.of(new PursuitTarget(null, pursuit.x(), pursuit.z(), pursuit.forceRouteUntil() >= gameTime));
        }

        if (!horde.hasPlayerPursuitMemory(gameTime)) {
            return Optional.empty();
        }

        // The search radius around the horde's target point is at least 16 blocks whatever the
        // config says; distances are compared squared, so a range of 48 gives 2304.
        double range = Math.max(16.0, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        double rangeSqr = range * range;
        ServerPlayer nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (!isValidPlayer(player)) {
                continue;
            }

            double dx = player.m_20185_() - horde.targetX();
            double dz = player.m_20189_() - horde.targetZ();
            double distance = dx * dx + dz * dz;
            if (distance <= rangeSqr && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }

        if (nearest == null) {
            return Optional.empty();
        }

        // Recording the chosen player sends later calls down the stored-entry path above instead
        // of a new scan; a target found this way never forces a route.
        rememberPlayer(horde, nearest, Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts), gameTime);
        return Optional.of(new PursuitTarget(nearest, nearest.m_20185_(), nearest.m_20189_(), false));
    }

    public static boolean maintainPlayerPursuit(ServerLevel level, SimulatedHorde horde, long gameTime) {
        Optional<PursuitTarget> target = activeTarget(level, horde, gameTime);
        if (target.isEmpty()) {
            return false;
        }

        PursuitTarget pursuit = target.get();
        int activeCohorts = Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        // Only a live player is re-remembered, which pushes expiresAt forward. When activeTarget
        // has just picked a nearest player it already called rememberPlayer, so the refresh tally
        // rises twice in that call.
        if (pursuit.player() != null) {
            rememberPlayer(horde, pursuit.player(), activeCohorts, gameTime);
        }
        horde.maintainPlayerPursuit(pursuit.x(), pursuit.z(), activeCohorts, gameTime, pursuit.forceRoute());
        return true;
    }

    /**
     * Not a pure query: activeTarget can remove an expired entry or create one for a nearby
     * player.
     */
    public static boolean hasActivePlayerPursuit(ServerLevel level, SimulatedHorde horde, long gameTime) {
        return activeTarget(level, horde, gameTime).isPresent();
    }

    public static boolean shouldForceRoute(SimulatedHorde horde, long gameTime) {
        if (horde == null) {
            return false;
        }

        PlayerPursuit pursuit = PLAYER_PURSUITS.get(horde.id());
        // Reads the map without expiring anything; a fresh forced window never outlasts expiresAt
        // because forcedTicks is capped at memoryTicks.
        return pursuit != null && pursuit.forceRouteUntil() >= gameTime;
    }

    public static void clear(SimulatedHorde horde) {
        if (horde != null) {
            PLAYER_PURSUITS.remove(horde.id());
        }
    }

    public static void clearRuntimeState() {
        PLAYER_PURSUITS.clear();
    }

    public static void resetStats() {
        PLAYER_PURSUITS_STARTED.reset();
        PLAYER_PURSUITS_REFRESHED.reset();
        PLAYER_PURSUITS_EXPIRED.reset();
        PLAYER_PURSUITS_RESOLVED.reset();
    }

    public static void prune(long gameTime) {
        var iterator = PLAYER_PURSUITS.entrySet().iterator();
        while (iterator.hasNext()) {
            // Uses the same strict comparison as activeTarget and counts removals in the same
            // expired tally.
            if (iterator.next().getValue().expiresAt() < gameTime) {
                iterator.remove();
                PLAYER_PURSUITS_EXPIRED.increment();
            }
        }
    }

    public static String statsLine() {
        return "pursuits active=" + PLAYER_PURSUITS.size()
                + ", starts=" + PLAYER_PURSUITS_STARTED.sum()
                + ", refreshes=" + PLAYER_PURSUITS_REFRESHED.sum()
                + ", resolved=" + PLAYER_PURSUITS_RESOLVED.sum()
                + ", expired=" + PLAYER_PURSUITS_EXPIRED.sum();
    }

    /**
     * Every player chosen, stored or resolved here passes through this check first.
     */
    private static boolean isValidPlayer(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_7500_();
    }

    private record PlayerPursuit(UUID playerId, double x, double z, long expiresAt, long forceRouteUntil) {
        private static PlayerPursuit create(ServerPlayer player, int activeCohorts, long gameTime, boolean forced) {
            // With memoryTicks 600, externalThreatMemoryTicks 200 and activeCohorts 3 at gameTime
            // 1000, forcedTicks = min(600, max(160, 200)) = 200 and extraMemory = min(600, 60) =
            // 60. That gives expiresAt 1660, and forceRouteUntil 1200 for a forced entry. Cohorts
            // add 20 ticks each, computed in long, and can at most double the memory span.
            int memoryTicks = Math.max(1, LegionConfig.physicalPlayerPursuitMemoryTicks);
            int forcedTicks = forced
                    ? Math.min(memoryTicks, Math.max(MIN_FORCED_PURSUIT_TICKS, LegionConfig.externalThreatMemoryTicks))
                    : 0;
            int cohortPressure = Math.max(1, activeCohorts);
            long extraMemory = Math.min(memoryTicks, cohortPressure * 20L);
            return new PlayerPursuit(
                    player.m_20148_(),
                    player.m_20185_(),
                    player.m_20189_(),
                    gameTime + memoryTicks + extraMemory,
                    forced ? gameTime + forcedTicks : 0L);
        }

        private PlayerPursuit withForceRouteUntil(long forceRouteUntil) {
            return new PlayerPursuit(playerId, x, z, expiresAt, forceRouteUntil);
        }
    }

    public record PursuitTarget(ServerPlayer player, double x, double z, boolean forceRoute) {
    }
}
