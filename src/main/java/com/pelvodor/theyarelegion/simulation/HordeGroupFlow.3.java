package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.async.HordeWaypoint;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private static final Map<UUID, FlowField> FLOW_FIELDS = new HashMap<>();

    private record FlowDestination(
        Vec3 position,
        double speedMultiplier,
        double directionX,
        double directionZ,
        double correctionWeight
    ) {
    }

    private record FlowField(
        long updatedGameTime,
        Vec3 waypoint,
        Vec3 rally,
        double directionX,
        double directionZ,
        double tangentX,
        double tangentZ
    ) {
    }

    private record CohortSlot(int physicalScale, int cohortCount, int cohortSize, int cohortIndex, int memberIndex) {
    }

    private static Optional<FlowDestination> playerPursuitDestination(
            ServerLevel level,
            Zombie zombie,
            SimulatedHorde horde,
            ServerPlayer target,
            double formationRadius,
            boolean distantSimplified,
            long gameTime
    ) {
        double dx = target.m_20185_() - zombie.m_20185_();
        double dz = target.m_20189_() - zombie.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001) {
            return Optional.empty();
        }

        double forwardX = dx / length;
        double forwardZ = dz / length;
        double rightX = -forwardZ;
        double rightZ = forwardX;

        CohortSlot slot = cohortSlot(horde, zombie);
        double memberRandom = stableSignedUnit(zombie, horde, 41);
        double cohortRandom = ((slot.cohortIndex() % 7) - 3) / 3.0;
        double spreadAmount = Mth.m_14008_((length - directPlayerEngageRange()) / 96.0, 0.16, 1.0);
        double maxSpread = Math.max(2.0, formationRadius * (distantSimplified ? 0.45 : 0.70));
        double spread = Mth.m_14008_((memberRandom * 0.70 + cohortRandom * 0.30) * maxSpread, -maxSpread, maxSpread)
                * spreadAmount;
        double depthOffset = 5.0 + stableUnit(zombie, horde, 53) * formationRadius * 0.85;
        depthOffset = Mth.m_14008_(depthOffset, 4.0, formationRadius * 1.20) * spreadAmount;
        double desiredX = target.m_20185_() - forwardX * depthOffset + rightX * spread;
        double desiredZ = target.m_20189_() - forwardZ * depthOffset + rightZ * spread;

        Vec3 desired = new Vec3(desiredX, target.m_20186_(), desiredZ);
        double correctionDirectionX = desiredX - zombie.m_20185_();
        double correctionDirectionZ = desiredZ - zombie.m_20189_();
        double correctionLength = Math.sqrt(correctionDirectionX * correctionDirectionX
                + correctionDirectionZ * correctionDirectionZ);
        if (correctionLength < 0.0001) {
            correctionDirectionX = forwardX;
            correctionDirectionZ = forwardZ;
        } else {
            correctionDirectionX /= correctionLength;
            correctionDirectionZ /= correctionLength;
        }

        double speedMultiplier = individualPursuitSpeedMultiplier(zombie, horde);
        if (length <= directPlayerEngageRange() * 1.5) {
            speedMultiplier *= 0.92;
        }

        Vec3 fallback = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
        double correctionWeight = distantSimplified ? 0.34 : 0.46;
        return cheapSurfaceDestination(
                level,
                desired,
                fallback,
                speedMultiplier,
                distantSimplified,
                correctionDirectionX,
                correctionDirectionZ,
                correctionWeight
        );
    }

    private static FlowDestination passiveCruiseDestination(
            ServerLevel level,
            Zombie zombie,
            FlowDestination flowDestination
    ) {
        Vec3 flowTarget = flowDestination.position();
        double targetDx = flowTarget.f_82479_ - zombie.m_20185_();
        double targetDz = flowTarget.f_82481_ - zombie.m_20189_();
        double targetDistanceSqr = targetDx * targetDx + targetDz * targetDz;

        double dirLength = Math.sqrt(flowDestination.directionX() * flowDestination.directionX()
                + flowDestination.directionZ() * flowDestination.directionZ());
        if (dirLength < 0.0001) {
            return flowDestination;
        }

        double dirX = flowDestination.directionX() / dirLength;
        double dirZ = flowDestination.directionZ() / dirLength;
        double forwardDistance = targetDx * dirX + targetDz * dirZ;
        // Targets still well ahead need no cruise adjustment
        if (targetDistanceSqr > 36.0 && forwardDistance > 4.0) {
            return flowDestination;
        }

        double lateralX = targetDx - dirX * forwardDistance;
        double lateralZ = targetDz - dirZ * forwardDistance;
        double lateralDistance = Math.sqrt(lateralX * lateralX + lateralZ * lateralZ);
        double lateralBlend = 0.0;
        if (lateralDistance > 0.0001) {
            lateralBlend = Mth.m_14008_(lateralDistance / 10.0, 0.0, 1.0)
                    * Mth.m_14008_(flowDestination.correctionWeight() * 0.55, 0.10, 0.38);
        }

        double exitDirX = dirX * (1.0 - lateralBlend);
        double exitDirZ = dirZ * (1.0 - lateralBlend);
        if (lateralBlend > 0.0) {
            exitDirX += lateralX / lateralDistance * lateralBlend;
            exitDirZ += lateralZ / lateralDistance * lateralBlend;
        }

        double exitDirLength = Math.sqrt(exitDirX * exitDirX + exitDirZ * exitDirZ);
        if (exitDirLength < 0.0001) {
            exitDirX = dirX;
            exitDirZ = dirZ;
        } else {
            exitDirX /= exitDirLength;
            exitDirZ /= exitDirLength;
        }

        double lead = Mth.m_14008_(LegionConfig.physicalGroupFlowLeadDistanceBlocks * 0.34, 8.0, 18.0);
        Vec3 cruisePos = new Vec3(
                zombie.m_20185_() + exitDirX * lead,
                flowTarget.f_82480_,
                zombie.m_20189_() + exitDirZ * lead
        );

        return cheapSurfaceDestination(
                level,
                cruisePos,
                flowTarget,
                Math.max(0.96, flowDestination.speedMultiplier()),
                true,
                dirX,
                dirZ,
                Math.min(0.32, flowDestination.correctionWeight() * 0.70)
        ).orElse(flowDestination);
    }

    private static Optional<FlowField> flowField(ServerLevel level, SimulatedHorde horde, long gameTime) {
        int refreshInterval = Math.max(1, LegionConfig.physicalGroupFlowRepathIntervalTicks);
        FlowField current = FLOW_FIELDS.get(horde.id());
        if (current != null && gameTime - current.updatedGameTime() <= refreshInterval) {
            return Optional.of(current);
        }

        if (gameTime % 200L == 0L) {
            pruneFlowFields(gameTime);
        }

        FlowField fresh = computeFlowField(level, horde, gameTime, current);
        FLOW_FIELDS.put(horde.id(), fresh);
        return Optional.of(fresh);
    }

    private static FlowField computeFlowField(ServerLevel level, SimulatedHorde horde, long gameTime, FlowField previous) {
        boolean activePlayerPursuit = horde.hasPlayerPursuitMemory(gameTime);
        if (!activePlayerPursuit) {
            HordePathSystem.requestPath(level, horde, gameTime);
        }
        Optional<Vec3> macroWaypoint = activePlayerPursuit
                ? choosePlayerPursuitWaypoint(level, horde)
                : chooseMacroRouteWaypoint(level, horde, gameTime);
        boolean macroRouteUsed = macroWaypoint.isPresent();
        double forwardX;
        double forwardZ;
        if (macroRouteUsed) {
            Vec3 macro = macroWaypoint.get();
            forwardX = macro.f_82479_ - horde.x();
            forwardZ = macro.f_82481_ - horde.z();
        } else {
            forwardX = horde.directionX();
            forwardZ = horde.directionZ();
        }

        double forwardLength = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        if (forwardLength < 0.0001) {
            forwardX = horde.targetX() - horde.x();
            forwardZ = horde.targetZ() - horde.z();
            forwardLength = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        }
        if (forwardLength < 0.0001) {
            forwardX = 1.0;
            forwardZ = 0.0;
            forwardLength = 1.0;
        }

        double directionX = forwardX / forwardLength;
        double directionZ = forwardZ / forwardLength;
        double rightX = -directionZ;
        double rightZ = directionX;

        Vec3 rallyFallback = dryVecNear(
                level,
                horde.x(),
                horde.z(),
                Math.max(16, LegionConfig.physicalGroupFlowFormationRadiusBlocks + 16)
        ).orElseGet(() -> new Vec3(horde.x(), level.m_5736_(), horde.z()));

        Vec3 selected;
        if (macroRouteUsed) {
            selected = macroWaypoint.get();
            HordeFlowStats.increment(HordeFlowStats.Counter.GLOBAL_ROUTE_FLOW_USED);
        } else {
            selected = chooseStraightWaypoint(level, horde, directionX, directionZ)
                    .or(() -> chooseLocalWaypoint(level, horde, directionX, directionZ, rightX, rightZ))
                    .orElse(rallyFallback);
            HordeFlowStats.increment(HordeFlowStats.Counter.LOCAL_ROUTE_FLOW_USED);
        }
        selected = smoothWaypoint(level, horde, previous, selected, directionX, directionZ, macroRouteUsed);
        return new FlowField(
                gameTime,
                selected,
                rallyFallback,
                directionX,
                directionZ,
                rightX,
                rightZ
        );
    }

    private static Optional<Vec3> choosePlayerPursuitWaypoint(ServerLevel level, SimulatedHorde horde) {
        double dx = horde.targetX() - horde.x();
        double dz = horde.targetZ() - horde.z();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0) {
            return Optional.empty();
        }

        double maxLead = Mth.m_14008_(LegionConfig.asyncPathSnapshotRadiusBlocks * 0.70, 48.0, 192.0);
        double lead = Math.min(length, maxLead);
        double x = horde.x() + dx / length * lead;
        double z = horde.z() + dz / length * lead;
        BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
        if (surface != null && HordeTerrain.isDrySurface(level, surface)) {
            return Optional.of(new Vec3(surface.m_123341_() + 0.5, surface.m_123342_(), surface.m_123343_() + 0.5));
        }
        return HordeTerrain.findDrySurfaceNear(level, x, z, 24, 4)
                .map(pos -> new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
    }

    private static Optional<Vec3> chooseMacroRouteWaypoint(ServerLevel level, SimulatedHorde horde, long gameTime) {
        Optional<HordeWaypoint> macroWaypoint = HordePathSystem.nextWaypoint(horde, gameTime);
        if (macroWaypoint.isEmpty()) {
            return Optional.empty();
        }

        HordeWaypoint waypoint = macroWaypoint.get();
        double dx = waypoint.x() - horde.x();
        double dz = waypoint.z() - horde.z();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 16.0) {
            return Optional.empty();
        }

        double maxLead = Mth.m_14008_(LegionConfig.asyncPathSnapshotRadiusBlocks * 0.85, 96.0, 256.0);
        double lead = Math.min(length, maxLead);
        double x = horde.x() + dx / length * lead;
        double z = horde.z() + dz / length * lead;
        BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
        if (surface != null && HordeTerrain.isDrySurface(level, surface)) {
            return Optional.of(new Vec3(surface.m_123341_() + 0.5, surface.m_123342_(), surface.m_123343_() + 0.5));
        }

        return HordeTerrain.findDrySurfaceNear(level, x, z, 32, 4)
                .map(pos -> new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
    }

    private static Optional<Vec3> chooseStraightWaypoint(
            ServerLevel level,
            SimulatedHorde horde,
            double forwardX,
            double forwardZ
    ) {
        double lead = Math.max(10.0, LegionConfig.physicalGroupFlowLeadDistanceBlocks);
        int radius = Math.max(8, LegionConfig.physicalGroupFlowFormationRadiusBlocks + 10);
        double centerX = horde.x() + forwardX * lead;
        double centerZ = horde.z() + forwardZ * lead;
        Optional<BlockPos> surface = HordeTerrain.findDrySurfaceNear(level, centerX, centerZ, radius, 4);
        if (surface.isEmpty()) {
            return Optional.empty();
        }

        BlockPos pos = surface.get();
        HordeTerrain.CorridorScore straight = HordeTerrain.scoreWalkableCorridor(
            level,
            horde.x(),
            horde.z(),
            pos.m_123341_() + 0.5,
            pos.m_123343_() + 0.5,
            4,
            2
        );
        boolean ruggedRoute = !straight.isUsable() && straight.isRuggedUsable();
        if (!straight.isUsable() && !ruggedRoute) {
            return Optional.empty();
        }

        HordeTerrain.RouteScore route = HordeTerrain.scoreRoute(
                level,
                horde.x(),
            horde.z(),
            pos.m_123341_() + 0.5,
            pos.m_123343_() + 0.5,
            8
        );
        if (route.hasMajorWaterBarrier()) {
            return Optional.empty();
        }
        if (ruggedRoute) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_ROUTE_FLOW_USED);
        }

        return Optional.of(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
    }

    private static Vec3 smoothWaypoint(
            ServerLevel level,
            SimulatedHorde horde,
            FlowField previous,
            Vec3 candidate,
            double forwardX,
            double forwardZ,
            boolean macroRouteUsed
    ) {
        if (previous == null) {
            return candidate;
        }

        Vec3 oldTarget = previous.waypoint();
        double oldForward = (oldTarget.f_82479_ - horde.x()) * forwardX + (oldTarget.f_82481_ - horde.z()) * forwardZ;
        if (oldForward < 10.0) {
            return candidate;
        }

        BlockPos oldSurface = HordeTerrain.surfacePosition(
                level,
                Mth.m_14107_(oldTarget.f_82479_),
                Mth.m_14107_(oldTarget.f_82481_)
        );
        if (oldSurface == null || !HordeTerrain.isDrySurface(level, oldSurface)) {
            return candidate;
        }

        double maxJump = Math.max(24.0, LegionConfig.physicalGroupFlowFormationRadiusBlocks * 2.0);
        double jumpX = candidate.f_82479_ - oldTarget.f_82479_;
        double jumpZ = candidate.f_82481_ - oldTarget.f_82481_;
        if (jumpX * jumpX + jumpZ * jumpZ > maxJump * maxJump) {
            if (!macroRouteUsed && canKeepPreviousWaypoint(level, horde, oldTarget, forwardX, forwardZ)) {
                return oldTarget;
            }
            return candidate;
        }

        double blend = macroRouteUsed ? 0.35 : 0.18;
        return new Vec3(
                oldTarget.f_82479_ + (candidate.f_82479_ - oldTarget.f_82479_) * blend,
                candidate.f_82480_,
                oldTarget.f_82481_ + (candidate.f_82481_ - oldTarget.f_82481_) * blend
        );
    }

    private static boolean canKeepPreviousWaypoint(
            ServerLevel level,
            SimulatedHorde horde,
            Vec3 oldTarget,
            double forwardX,
            double forwardZ
    ) {
        double oldForward = (oldTarget.f_82479_ - horde.x()) * forwardX + (oldTarget.f_82481_ - horde.z()) * forwardZ;
        if (oldForward < 10.0) {
            return false;
        }

        BlockPos oldSurface = HordeTerrain.surfacePosition(
                level,
                Mth.m_14107_(oldTarget.f_82479_),
                Mth.m_14107_(oldTarget.f_82481_)
        );
        if (oldSurface == null || !HordeTerrain.isDrySurface(level, oldSurface)) {
            return false;
        }

        HordeTerrain.CorridorScore corridor = HordeTerrain.scoreWalkableCorridor(
            level,
            horde.x(),
            horde.z(),
            oldTarget.f_82479_,
            oldTarget.f_82481_,
            4,
            2
        );
        return corridor.isUsable() || corridor.isRuggedUsable();
    }

    private static Optional<Vec3> chooseLocalWaypoint(
            ServerLevel level,
            SimulatedHorde horde,
            double forwardX,
            double forwardZ,
            double rightX,
            double rightZ
    ) {
        double lead = Math.max(10.0, LegionConfig.physicalGroupFlowLeadDistanceBlocks);
        double[] lateralFactors = new double[]{0.0, -0.65, 0.65, -1.25, 1.25, -2.0, 2.0};
        double[] forwardFactors = new double[]{1.0, 1.45, 0.65};
        int radius = Math.max(6, LegionConfig.physicalGroupFlowFormationRadiusBlocks);

        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3 best = null;
        for (double forwardFactor : forwardFactors) {
            for (double lateralFactor : lateralFactors) {
                double sampleLead = lead * forwardFactor;
                double lateral = radius * lateralFactor;
                double x = horde.x() + forwardX * sampleLead + rightX * lateral;
                double z = horde.z() + forwardZ * sampleLead + rightZ * lateral;
                Optional<BlockPos> surface = HordeTerrain.findDrySurfaceNear(level, x, z, radius + 18, 4);
                if (surface.isEmpty()) {
                    continue;
                }

                BlockPos pos = surface.get();
                double sampleX = pos.m_123341_() + 0.5;
                double sampleZ = pos.m_123343_() + 0.5;
                HordeTerrain.RouteScore route = HordeTerrain.scoreRoute(
                        level,
                        horde.x(),
                        horde.z(),
                        sampleX,
                        sampleZ,
                        8
                );
                HordeTerrain.CorridorScore corridor = HordeTerrain.scoreWalkableCorridor(
                        level,
                        horde.x(),
                        horde.z(),
                        sampleX,
                        sampleZ,
                        4,
                        2
                );
                boolean ruggedCandidate = !corridor.isUsable() && corridor.isRuggedUsable();
                if (!corridor.isUsable() && !ruggedCandidate) {
                    continue;
                }

                double supportScore = HordeTerrain.drySupportScore(level, pos, 7, 2);
                double waterPenalty = route.hasMajorWaterBarrier() ? 80.0 : 0.0;
                double corridorPenalty = corridor.roughness() * (ruggedCandidate ? 32.0 : 45.0);
                double lateralPenalty = Math.abs(lateralFactor) * 7.0;
                double forwardBonus = sampleLead * 0.20;
                double ruggedRouteBonus = ruggedCandidate ? 12.0 : 0.0;
                double score = route.score()
                        + supportScore * 5.0
                        - waterPenalty
                        - corridorPenalty
                        - lateralPenalty
                        + forwardBonus
                        + ruggedRouteBonus;
                if (score > bestScore) {
                    if (ruggedCandidate) {
                        HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_ROUTE_FLOW_USED);
                    }
                    bestScore = score;
                    best = new Vec3(sampleX, pos.m_123342_(), sampleZ);
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static Optional<Vec3> dryVecNear(ServerLevel level, double x, double z, int radius) {
        return HordeTerrain.findDrySurfaceNear(level, x, z, radius, 4)
                .map(pos -> new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
    }

    private static boolean shouldUseDistantSimplifiedAi(ServerLevel level, Zombie zombie, SimulatedHorde horde) {
        if (!LegionConfig.physicalEnableDistantSimplifiedAi) {
            return false;
        }
        if (zombie.m_5448_() != null) {
            return false;
        }
        if (isAggressive(horde)
                && nearestPlayerDistanceSqr(level, zombie) <= directTargetRange() * directTargetRange() * 4.0) {
            return false;
        }

        double aiDistance = Math.max(16.0, LegionConfig.physicalDistantSimplifiedAiDistanceBlocks);
        return nearestPlayerDistanceSqr(level, zombie) >= aiDistance * aiDistance;
    }

    private static void enterDistantSimplifiedAi(Zombie zombie) {
        if (zombie.getPersistentData().m_128471_("they_are_legion.distant_simplified_ai")) {
            return;
        }
        zombie.m_21573_().m_26573_();
        zombie.m_6710_(null);
        zombie.m_21561_(false);
        zombie.f_19789_ = 0.0F;
        zombie.m_21557_(true);
        zombie.getPersistentData().m_128379_("they_are_legion.distant_simplified_ai", true);
    }

    private static void leaveDistantSimplifiedAi(Zombie zombie) {
        if (!zombie.getPersistentData().m_128471_("they_are_legion.distant_simplified_ai")) {
            return;
        }
        zombie.m_21557_(false);
        zombie.f_19789_ = 0.0F;
        zombie.getPersistentData().m_128473_("they_are_legion.distant_simplified_ai");
        zombie.getPersistentData().m_128473_("they_are_legion.distant_wake_until");
        clearNavigationMemory(zombie.getPersistentData());
    }

    private static void tickDistantSimplifiedMovement(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        tickDistantSimplifiedMovement(level, zombie, horde, gameTime, true);
    }

    private static void tickDistantSimplifiedMovement(
            ServerLevel level,
            Zombie zombie,
            SimulatedHorde horde,
            long gameTime,
            boolean distantFormation
    ) {
        int interval = Math.max(1, LegionConfig.physicalDistantSimplifiedAiIntervalTicks);
        if (shouldRunStaggered(zombie, gameTime, interval)) {
            Optional<FlowDestination> desired = flowDestination(level, zombie, horde, gameTime, distantFormation);
            if (desired.isPresent()) {
                Vec3 destination = desired.get().position();
                double baseSpeed = isAggressive(horde)
                        ? LegionConfig.physicalGroupFlowAggressiveSpeed
                        : LegionConfig.physicalGroupFlowPassiveSpeed;
                double speed = baseSpeed * desired.get().speedMultiplier();
                rememberDirectFlowTarget(
                    zombie,
                    horde,
                    destination,
                    speed,
                    interval,
                    true,
                    desired.get().directionX(),
                    desired.get().directionZ(),
                    desired.get().correctionWeight(),
                    gameTime
                );
            }
        }
        tickStoredDirectMovement(level, zombie, horde, gameTime, directMovementInterval(interval, true), true);
    }
}
