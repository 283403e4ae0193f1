/*
 * Picks a simulated horde's intent on each call: which target it steers toward and which behavior
 * it shows. updateIntent tries branches in priority order: active player pursuit, siege, player
 * notice, lost player, the strongest heat-map signal, and finally wandering. Each branch returns,
 * so only one runs per call. Steering goes through blendDirection, mostly via
 * blendTowardRouteOrTarget, which prefers the next HordePathSystem waypoint over the raw target.
 * Pursuit of a player near an underground respawn bed can be turned into a siege on that bed's
 * target from PlayerBaseTargets.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.async.HordeWaypoint;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class HordeBrain {
    /**
     * The signal must be strictly greater than this to be chased; at or below it the horde
     * wanders.
     */
    private static final double MIN_SIGNAL_TO_CHASE = 0.15D;

    private HordeBrain() {
    }

    public static void updateIntent(SimulatedHorde horde, HeatMap heatMap, ServerLevel level, long gameTime) {
        if (HordePursuitCoordinator.hasActivePlayerPursuit(level, horde, gameTime)) {
            // After a successful redirect, pursuit coordination is cleared in this branch; the
            // player-notice branch below redirects without clearing anything.
            if (redirectUndergroundPursuitToBase(horde, level, gameTime)) {
                HordePursuitCoordinator.clear(horde);
                return;
            }
            HordePursuitCoordinator.maintainPlayerPursuit(level, horde, gameTime);
            return;
        }

        // Either a SIEGE behavior or a SIEGE target type keeps the horde sieging, and the heat map
        // is not consulted.
        if (horde.behavior() == HordeBehavior.SIEGE || horde.targetType() == HordeTargetType.SIEGE) {
            maintainSiege(horde, level.f_46441_, gameTime);
            return;
        }

        if (horde.shouldKeepPlayerPursuit(level, gameTime)) {
            if (redirectUndergroundPursuitToBase(horde, level, gameTime)) {
                return;
            }
            maintainPlayerNotice(horde, gameTime);
            return;
        }
        if (horde.targetType() == HordeTargetType.PLAYER) {
            horde.continueAfterLostPlayer(gameTime);
            return;
        }

        Optional<HeatCell> signal = heatMap.findBestSignal(
                horde.x(),
                horde.z(),
                LegionConfig.simulatedDistanceChunks,
                gameTime
        );

        if (signal.isPresent() && signal.get().signal() > MIN_SIGNAL_TO_CHASE) {
            followSignal(horde, signal.get(), gameTime);
        } else {
            wander(horde, level, gameTime);
        }
    }

    private static void followSignal(SimulatedHorde horde, HeatCell cell, long gameTime) {
        // At or above siegeAutoStartSignal, the cell becomes a siege target and the behavior
        // ladder below is skipped.
        if (cell.signal() >= LegionConfig.siegeAutoStartSignal) {
            horde.refreshSiegeTarget(cell.centerBlockX(), cell.centerBlockZ(), cell.signal(), gameTime);
            blendTowardRouteOrTarget(horde, cell.centerBlockX(), cell.centerBlockZ(), LegionConfig.siegeApproachWeight, gameTime);
            horde.adjustNoiseInterest(cell.signal() * 0.015D);
            return;
        }

        // Ties between noise and heat go to NOISE.
        HordeTargetType targetType = cell.noise() >= cell.heat() ? HordeTargetType.NOISE : HordeTargetType.HEAT;
        horde.setMovementTarget(targetType, cell.centerBlockX(), cell.centerBlockZ(), cell.signal(), gameTime);
        // The weight is 0.15 + 0.03 × signal, clamped to [0.15, 0.75]; for example, a signal of 5
        // gives 0.30, and any signal of 20 or more gives 0.75.
        blendTowardRouteOrTarget(horde, cell.centerBlockX(), cell.centerBlockZ(), Mth.m_14008_(0.15D + cell.signal() * 0.03D, 0.15D, 0.75D), gameTime);
        horde.adjustNoiseInterest(cell.signal() * 0.01D);

        // PRESSURE is tested first, then ALERTED above 3.0, with CURIOUS as the remaining case.
        if (cell.signal() > LegionConfig.siegePressureSignal) {
            horde.setBehavior(HordeBehavior.PRESSURE);
        } else if (cell.signal() > 3.0D) {
            horde.setBehavior(HordeBehavior.ALERTED);
        } else {
            horde.setBehavior(HordeBehavior.CURIOUS);
        }
    }

    private static void wander(SimulatedHorde horde, ServerLevel level, long gameTime) {
        RandomSource random = level.f_46441_;
        // Interest decays on each wander call, and the horde switches to PASSING only once
        // interest drops to 0.01 or below; otherwise its behavior is left as it was.
        horde.decayNoiseInterest(0.02D);
        if (horde.noiseInterest() <= 0.01D) {
            horde.setBehavior(HordeBehavior.PASSING);
        }

        // A new target is forced when the horde is not wandering or is within 64 blocks of its
        // target; otherwise a random reroll chance applies on each call.
        boolean needsNewTarget = horde.targetType() != HordeTargetType.WANDER
                || horde.distanceToTarget() < 64.0D;
        if (needsNewTarget || random.m_188500_() < LegionConfig.wanderTargetRerollChance) {
            // The minimum is floored at 32 and the maximum is kept at or above it, so a configured
            // range of 10 to 20 becomes exactly 32.
            double minDistance = Math.max(32.0D, LegionConfig.wanderTargetMinDistanceBlocks);
            double maxDistance = Math.max(minDistance, LegionConfig.wanderTargetMaxDistanceBlocks);
            TargetCandidate target = chooseWanderTarget(horde, level, random, minDistance, maxDistance);

            horde.setMovementTarget(HordeTargetType.WANDER, target.x(), target.z(), 0.0D, gameTime);
        }

        // The small 0.08 weight is applied on every call, whether or not the target changed.
        blendTowardRouteOrTarget(horde, horde.targetX(), horde.targetZ(), 0.08D, gameTime);
    }

    // Samples dry surface points ahead of the horde and keeps the best scored one.
    private static TargetCandidate chooseWanderTarget(
            SimulatedHorde horde,
            ServerLevel level,
            RandomSource random,
            double minDistance,
            double maxDistance
    ) {
        // Turns are measured from the current heading; the first attempt stays within ±0.175 rad,
        // and later attempts range within ±0.725 rad.
        double baseAngle = Math.atan2(horde.directionZ(), horde.directionX());
        TargetCandidate best = null;

        for (int attempt = 0; attempt < 12; attempt++) {
            double turn = (random.m_188500_() - 0.5D) * (attempt == 0 ? 0.35D : 1.45D);
            double angle = baseAngle + turn;
            double distance = minDistance + random.m_188500_() * (maxDistance - minDistance);
            double wantedX = horde.x() + Math.cos(angle) * distance;
            double wantedZ = horde.z() + Math.sin(angle) * distance;
            Optional<BlockPos> dryTarget = HordeTerrain.findDrySurfaceNear(level, wantedX, wantedZ, 96, 12);
            if (dryTarget.isEmpty()) {
                continue;
            }

            BlockPos target = dryTarget.get();
            double targetX = target.m_123341_() + 0.5D;
            double targetZ = target.m_123343_() + 0.5D;

            double dx = targetX - horde.x();
            double dz = targetZ - horde.z();
            double length = Math.sqrt(dx * dx + dz * dz);
            // A target on the horde's own position gives no usable direction, so it is skipped.
            if (length < 0.0001D) {
                continue;
            }

            double forward = (dx / length) * horde.directionX() + (dz / length) * horde.directionZ();
            double support = HordeTerrain.drySupportScore(level, target, 7, 2);
            HordeTerrain.RouteScore route = HordeTerrain.scoreRoute(level, horde.x(), horde.z(), targetX, targetZ, 16);
            double waterBarrierPenalty = route.hasMajorWaterBarrier() ? 120.0D : 0.0D;
            // The forward term ranges from −40 to +40. For example, support 3, forward 1, route
            // score 10, no water barrier and a turn of 0.2 give 15 + 40 + 10 − 3.6 = 61.4.
            double score = support * 5.0D + forward * 40.0D + route.score() - waterBarrierPenalty - Math.abs(turn) * 18.0D;
            TargetCandidate candidate = new TargetCandidate(targetX, targetZ, score);
            if (best == null || candidate.score() > best.score()) {
                best = candidate;
            }
        }

        // When no attempt yields a usable dry target, the fallback is an unchecked point within
        // ±0.375 rad of the heading, with a score of 0.
        if (best != null) {
            return best;
        }

        double angle = baseAngle + (random.m_188500_() - 0.5D) * 0.75D;
        double distance = minDistance + random.m_188500_() * (maxDistance - minDistance);
        return new TargetCandidate(
                horde.x() + Math.cos(angle) * distance,
                horde.z() + Math.sin(angle) * distance,
                0.0D
        );
    }

    private static void maintainPlayerNotice(SimulatedHorde horde, long gameTime) {
        // The signal is floored at 1, and the threshold is the larger of the group threshold
        // (itself at least 1) and the alert threshold. For example, a signal of 2 against a
        // threshold of 4 gives a pressure of 0.5, which halves the route weight and sets CURIOUS.
        double signal = Math.max(1.0D, horde.targetSignal());
        int alertThreshold = Math.max(Math.max(1, LegionConfig.physicalPlayerNoticeGroupThreshold), LegionConfig.physicalPlayerNoticeAlertThreshold);
        double pressure = Mth.m_14008_(signal / alertThreshold, 0.0D, 1.0D);
        horde.blendDirection(horde.targetX(), horde.targetZ(), LegionConfig.physicalPlayerNoticeRouteWeight * pressure);
        horde.adjustNoiseInterest(0.01D * pressure);
        if (signal >= alertThreshold) {
            horde.setBehavior(HordeBehavior.ALERTED);
        } else {
            horde.setBehavior(HordeBehavior.CURIOUS);
        }
    }

    /**
     * Searches around the pursuit target, not the horde, within at least 64 blocks. The siege
     * signal is raised to at least siegeAutoStartSignal, and each redirect is recorded through
     * PlayerBaseTargets.
     */
    private static boolean redirectUndergroundPursuitToBase(SimulatedHorde horde, ServerLevel level, long gameTime) {
        double range = Math.max(64.0D, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        Optional<PlayerBaseTargets.BaseTarget> baseTarget = PlayerBaseTargets.nearestUndergroundRespawnBedTarget(
                level,
                horde.targetX(),
                horde.targetZ(),
                range
        );
        if (baseTarget.isEmpty()) {
            return false;
        }

        PlayerBaseTargets.BaseTarget target = baseTarget.get();
        double signal = Math.max(LegionConfig.siegeAutoStartSignal, Math.max(1.0D, horde.targetSignal()));
        horde.refreshSiegeTarget(target.targetX(), target.targetZ(), signal, gameTime);
        blendTowardRouteOrTarget(horde, target.targetX(), target.targetZ(), LegionConfig.siegeApproachWeight, gameTime);
        PlayerBaseTargets.recordUndergroundBedSiegeRedirect();
        return true;
    }

    private static void maintainSiege(SimulatedHorde horde, RandomSource random, long gameTime) {
        // Refreshing on every call, with the signal floored at 1, keeps the current siege target
        // in place.
        horde.refreshSiegeTarget(horde.targetX(), horde.targetZ(), Math.max(1.0D, horde.targetSignal()), gameTime);
        horde.adjustNoiseInterest(0.01D);
        double distance = horde.distanceToTarget();
        double holdRadius = Math.max(8.0D, LegionConfig.siegeHoldRadiusBlocks);
        // The hold radius is at least 8; outside it, the horde approaches along the route or
        // straight at the target.
        if (distance > holdRadius) {
            blendTowardRouteOrTarget(horde, horde.targetX(), horde.targetZ(), LegionConfig.siegeApproachWeight, gameTime);
            return;
        }

        // Within the hold radius: circle the target at a jittered distance.
        double angleFromTarget = Math.atan2(horde.z() - horde.targetZ(), horde.x() - horde.targetX());
        // The orbit side is re-rolled on every call, so it can flip between calls. The heading is
        // perpendicular to the line from the target, plus up to ±0.325 rad of jitter, at 0.75 to
        // 1.3 times the hold radius.
        double orbitDirection = random.m_188499_() ? 1.0D : -1.0D;
        double jitter = (random.m_188500_() - 0.5D) * 0.65D;
        double orbitAngle = angleFromTarget + orbitDirection * (Math.PI / 2.0D) + jitter;
        double desiredRadius = holdRadius * (0.75D + random.m_188500_() * 0.55D);
        double desiredX = horde.targetX() + Math.cos(orbitAngle) * desiredRadius;
        double desiredZ = horde.targetZ() + Math.sin(orbitAngle) * desiredRadius;
        horde.blendDirection(desiredX, desiredZ, LegionConfig.siegeOrbitWeight);
    }

    /**
     * A waypoint is used only when it is more than 4 blocks away (squared distance 16); a closer
     * waypoint, or none at all, falls back to the given target.
     */
    private static void blendTowardRouteOrTarget(SimulatedHorde horde, double targetX, double targetZ, double weight, long gameTime) {
        Optional<HordeWaypoint> waypoint = HordePathSystem.nextWaypoint(horde, gameTime);
        if (waypoint.isPresent()) {
            HordeWaypoint next = waypoint.get();
            if (horde.distanceToSqr(next.x(), next.z()) > 16.0D) {
                horde.blendDirection(next.x(), next.z(), weight);
                return;
            }
        }
        horde.blendDirection(targetX, targetZ, weight);
    }

    /**
     * The score is used only to compare wander candidates against each other.
     */
    private record TargetCandidate(double x, double z, double score) {
    }
}
