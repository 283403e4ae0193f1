package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {

    private record FlowDestination(Vec3 position, double speedMultiplier, double directionX, double directionZ,
            double correctionWeight) {
    }

    private record StoredDirectFlowTarget(Vec3 position, double speed, boolean snapToSurface, double forwardX,
            double forwardZ, double correctionWeight) {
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

    /**
     * Spreads distant wake-ups over a configurable window keyed on the entity id. The wake-up
     * tick is stored once in persistent data; returns true while that tick has not been reached.
     */
    private static boolean shouldDelayDistantWakeup(Zombie zombie, long gameTime) {
        int window = Math.max(0, LegionConfig.physicalDistantSimplifiedAiWakeupTicks);
        if (window <= 0) return false;
        long until = zombie.getPersistentData().m_128454_("they_are_legion.distant_wake_until");
        if (until <= 0L) {
            until = gameTime + 5L + Math.floorMod(zombie.m_19879_(), window);
            zombie.getPersistentData().m_128356_("they_are_legion.distant_wake_until", until);
        }
        return gameTime < until;
    }

    private static double formationRadius(SimulatedHorde horde, boolean distantSimplified) {
        double configured = Math.max(2.0, LegionConfig.physicalGroupFlowFormationRadiusBlocks);
        int members = Math.max(1, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        if (!distantSimplified) {
            double crowdRadius = Math.sqrt((double) members / Math.PI) * Math.max(1.2, LegionConfig.physicalDistantSimplifiedAiSpacingBlocks * 1.1D);
            double maxLocal = Math.max(80.0, configured);
            return Math.min(maxLocal, Math.max(configured, crowdRadius));
        }
        double crowdRadius = Math.sqrt((double) members / Math.PI)
                * Math.max(0.5, LegionConfig.physicalDistantSimplifiedAiSpacingBlocks);
        return Math.min(Math.max(16.0, LegionConfig.physicalDistantSimplifiedAiMaxRadiusBlocks), Math.max(configured, crowdRadius));
    }

    private static Vec3 formationDestination(
            Zombie zombie,
            SimulatedHorde horde,
            FlowField flow,
            double formationRadius,
            double formationCompactness,
            boolean distantSimplified
    ) {
        if (formationRadius <= 0.0) {
            return flow.waypoint();
        }

        CohortSlot slot = cohortSlot(horde, zombie);
        int columns = clampInt((int) Math.ceil(Math.sqrt(slot.cohortCount() * 1.35)), 3, 28);
        int rows = Math.max(1, (int) Math.ceil((double) slot.cohortCount() / (double) columns));
        int column = slot.cohortIndex() % columns;
        int row = slot.cohortIndex() / columns;
        double normalizedColumn = columns <= 1 ? 0.0 : ((double) column / (double) (columns - 1) * 2.0) - 1.0;
        double normalizedRow = rows <= 1 ? 0.0 : (double) row / Math.max(1, rows - 1);
        int slotHash = slot.cohortIndex() * 73_428_767 + horde.id().hashCode();
        double jitter = ((Math.floorMod(slotHash, 1001) / 1000.0D) - 0.5D) * formationRadius * 0.08D;
        double lateral = ((normalizedColumn * formationRadius) + jitter) * formationCompactness;
        double backward = formationRadius * (0.16D + normalizedRow * 1.18D) * formationCompactness;
        double flowSignedDistance = (flow.waypoint().f_82479_ - horde.x()) * flow.directionX()
                + (flow.waypoint().f_82481_ - horde.z()) * flow.directionZ();
        double rearGap = distantSimplified ? -4.0 : 4.0;
        double safeBackward = Math.max(0.0, flowSignedDistance - rearGap);
        backward = Math.min(backward, safeBackward);
        double spacing = Math.max(0.7, LegionConfig.physicalDistantSimplifiedAiSpacingBlocks * (distantSimplified ? 0.80 : 0.90));
        double maxInnerRadius = Math.min(
                formationRadius * 0.18D,
                Math.sqrt(Math.max(1, slot.cohortSize()) / Math.PI) * spacing
        );
        double goldenAngle = 2.399963229728653D;
        double angle = slot.memberIndex() * goldenAngle + (slotHash & 255) * 0.0245436926D;
        double innerProgress = slot.memberIndex() == 0 ? 0.0 : Math.sqrt((double) slot.memberIndex() / Math.max(1, slot.cohortSize() - 1));
        double inner = maxInnerRadius * innerProgress;
        lateral += Math.cos(angle) * inner;
        backward += Math.sin(angle) * inner;
        backward = Math.min(backward, safeBackward);
        return flow.waypoint()
                .m_82520_(flow.tangentX() * lateral, 0.0, flow.tangentZ() * lateral)
                .m_82520_(-flow.directionX() * backward, 0.0, -flow.directionZ() * backward);
    }

    private static Vec3 forwardBiasedDestination(Zombie zombie, Vec3 rawDestination, FlowField flow, double formationRadius) {
        double dx = rawDestination.f_82479_ - zombie.m_20185_();
        double dz = rawDestination.f_82481_ - zombie.m_20189_();
        double lateral = dx * flow.tangentX() + dz * flow.tangentZ();
        double lateralLimit = Math.max(3.0, formationRadius * 0.45);
        double softenedLateral = Mth.m_14008_(lateral, -lateralLimit, lateralLimit) * 0.55;
        double forward = Mth.m_14008_(formationRadius * 0.18D, 3.0, 8.0);
        return new Vec3(
                zombie.m_20185_() + flow.directionX() * forward + flow.tangentX() * softenedLateral,
                rawDestination.f_82480_,
                zombie.m_20189_() + flow.directionZ() * forward + flow.tangentZ() * softenedLateral
        );
    }

    private static Optional<FlowDestination> cheapSurfaceDestination(
            ServerLevel level,
            Vec3 rawDestination,
            Vec3 fallback,
            double speed,
            boolean distantSimplified,
            double flowDirectionX,
            double flowDirectionZ,
            double correctionWeight
    ) {
        BlockPos direct = HordeTerrain.surfacePosition(level, (int) Math.floor(rawDestination.f_82479_), (int) Math.floor(rawDestination.f_82481_));
        if (direct != null && HordeTerrain.isDrySurface(level, direct)) {
            return Optional.of(new FlowDestination(
                    new Vec3(direct.m_123341_() + 0.5, direct.m_123342_(), direct.m_123343_() + 0.5),
                    speed,
                    flowDirectionX,
                    flowDirectionZ,
                    correctionWeight
            ));
        }

        int radius = distantSimplified ? 10 : 8;
        Optional<BlockPos> nearbyDry = HordeTerrain.findDrySurfaceNear(level, rawDestination.f_82479_, rawDestination.f_82481_, radius, 2);
        if (nearbyDry.isPresent()) {
            BlockPos pos = nearbyDry.get();
            return Optional.of(new FlowDestination(
                    new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5),
                    distantSimplified ? speed * 0.90 : speed * 0.96,
                    flowDirectionX,
                    flowDirectionZ,
                    distantSimplified ? Math.min(0.75, correctionWeight + 0.20) : Math.min(0.82, correctionWeight + 0.16)
            ));
        }
        return distantSimplified
                ? Optional.empty()
                : Optional.of(new FlowDestination(fallback, speed * 0.92, flowDirectionX, flowDirectionZ, Math.min(0.85, correctionWeight + 0.25)));
    }

    private static void tickLightweightTarget(Zombie zombie, LivingEntity target, boolean aggressive, SimulatedHorde horde, long gameTime) {
        zombie.m_21563_().m_24960_(target, 30.0F, 30.0F);
        zombie.m_21561_(aggressive || zombie.m_20280_(target) <= 36.0);

        int repathInterval = Math.max(4, adaptiveRepathInterval(horde) / 2);
        if (shouldRunStaggered(zombie, gameTime, repathInterval)) {
            if (zombie.m_20280_(target) > attackReachSqr(zombie, target)) {
                double speed = aggressive
                        ? LegionConfig.physicalGroupFlowAggressiveSpeed
                        : LegionConfig.physicalGroupFlowPassiveSpeed;
                if (aggressive && horde.hasPlayerPursuitMemory(gameTime)) {
                    speed *= playerAlertSpeedMultiplier();
                    speed *= individualPursuitSpeedMultiplier(zombie, horde);
                }
                moveToIfUseful(zombie, target.m_20182_(), speed, gameTime, repathInterval);
            }
        }

        if (zombie.m_20280_(target) <= attackReachSqr(zombie, target) && gameTime >= zombie.getPersistentData().m_128454_("they_are_legion.next_lightweight_attack")) {
            zombie.getPersistentData().m_128356_("they_are_legion.next_lightweight_attack", gameTime + 20L);
            zombie.m_6674_(InteractionHand.MAIN_HAND);
            zombie.m_7327_(target);
        }
    }

    private static void applyWallBreachPressureDamage(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (horde == null || !horde.hasPlayerPursuitMemory(gameTime) || !hasPendingWallBreachTarget(zombie, gameTime)) {
            return;
        }

        CompoundTag data = zombie.getPersistentData();
        long nextPressureDamage = data.m_128454_("they_are_legion.wall_breach_pressure_damage_tick");
        if (nextPressureDamage > gameTime) {
            return;
        }

        double radius = 1.85D;
        double radiusSqr = radius * radius;
        ServerPlayer nearestPlayer = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (!isValidExternalThreat(player)) {
                continue;
            }
            if (Math.abs(player.m_20186_() - zombie.m_20186_()) > 1.85D) {
                continue;
            }
            double distance = zombie.m_20280_(player);
            if (distance <= radiusSqr && distance < nearestDistance) {
                nearestPlayer = player;
                nearestDistance = distance;
            }
        }
        if (nearestPlayer == null) {
            return;
        }

        zombie.m_21563_().m_24960_(nearestPlayer, 30.0F, 30.0F);
        zombie.m_6674_(InteractionHand.MAIN_HAND);
        zombie.m_7327_(nearestPlayer);
        data.m_128356_("they_are_legion.wall_breach_pressure_damage_tick", gameTime + 18L);
    }

    private static double attackReachSqr(Zombie zombie, LivingEntity target) {
        double reach = Math.max(2.2D, zombie.m_20205_() * 2.0D + target.m_20205_());
        return reach * reach;
    }

    private static Vec3 pathfinderLookAheadTarget(
            ServerLevel level,
            Zombie zombie,
            FlowDestination destination,
            double speed,
            int repathInterval
    ) {
        Vec3 current = destination.position();
        double directionLength = Math.sqrt(
                destination.directionX() * destination.directionX()
                        + destination.directionZ() * destination.directionZ()
        );
        if (directionLength < 0.0001) {
            return current;
        }

        double dx = destination.directionX() / directionLength;
        double dz = destination.directionZ() / directionLength;
        double tickWindow = Math.max(1, repathInterval);
        double lookAhead = speed * tickWindow * 2.50;
        lookAhead = Mth.m_14008_(lookAhead, 4.0, 14.0);
        double[] trialDistances = new double[]{lookAhead, lookAhead * 0.65, lookAhead * 0.35};
        for (double distance : trialDistances) {
            double targetX = current.f_82479_ + dx * distance;
            double targetZ = current.f_82481_ + dz * distance;
            BlockPos trial = HordeTerrain.surfacePosition(
                    level,
                    Mth.m_14107_(targetX),
                    Mth.m_14107_(targetZ)
            );
            if (trial == null || !HordeTerrain.isDrySurface(level, trial)) {
                continue;
            }

            if (Math.abs(trial.m_123342_() - current.f_82480_) > 4.0D) {
                continue;
            }

            return new Vec3(
                    trial.m_123341_() + 0.5,
                    trial.m_123342_(),
                    trial.m_123343_() + 0.5
            );
        }
        return current;
    }

    private static boolean moveToIfUseful(Zombie zombie, Vec3 target, double speed, long gameTime, int repathInterval) {
        double lastX = zombie.getPersistentData().m_128459_("they_are_legion.last_nav_x");
        double lastY = zombie.getPersistentData().m_128459_("they_are_legion.last_nav_y");
        double lastZ = zombie.getPersistentData().m_128459_("they_are_legion.last_nav_z");
        long lastTick = zombie.getPersistentData().m_128454_("they_are_legion.last_nav_tick");
        double dx = target.f_82479_ - lastX;
        double dy = target.f_82480_ - lastY;
        double dz = target.f_82481_ - lastZ;
        int repathTicks = Math.max(1, repathInterval);
        double arrivalWindow = Mth.m_14008_(speed * repathTicks * 1.6D + 1.25D, 2.25D, 7.5D);
        boolean atExpectedNavEnd = zombie.m_20275_(lastX, lastY, lastZ) <= arrivalWindow * arrivalWindow;
        // Keep the current path when it is still running and the new target barely moved.
        if (!zombie.m_21573_().m_26571_()
                && !atExpectedNavEnd
                && gameTime - lastTick < Math.max(4, repathTicks)
                && dx * dx + dy * dy + dz * dz < 9.0) {
            return true;
        }

        if (zombie.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed)) {
            zombie.getPersistentData().m_128347_("they_are_legion.last_nav_x", target.f_82479_);
            zombie.getPersistentData().m_128347_("they_are_legion.last_nav_y", target.f_82480_);
            zombie.getPersistentData().m_128347_("they_are_legion.last_nav_z", target.f_82481_);
            zombie.getPersistentData().m_128356_("they_are_legion.last_nav_tick", gameTime);
            return true;
        }
        return false;
    }

    private static boolean shouldUsePathNavigation(Zombie zombie, Vec3 target, FlowDestination destination) {
        double toTargetX = target.f_82479_ - zombie.m_20185_();
        double toTargetZ = target.f_82481_ - zombie.m_20189_();
        double distance = Math.sqrt(toTargetX * toTargetX + toTargetZ * toTargetZ);
        if (distance < 0.0001) return false;
        double forwardLength = Math.sqrt(
                destination.directionX() * destination.directionX() + destination.directionZ() * destination.directionZ()
        );
        if (forwardLength < 0.0001) return true;

        double targetForwardDot = (toTargetX / distance) * (destination.directionX() / forwardLength)
                + (toTargetZ / distance) * (destination.directionZ() / forwardLength);
        if (destination.correctionWeight() >= 0.75) {
            return targetForwardDot >= -0.35;
        }
        return targetForwardDot >= -0.10;
    }

    private static void moveWithCohortControl(
            ServerLevel level,
            Zombie zombie,
            FlowDestination destination,
            double speed,
            SimulatedHorde horde,
            long gameTime
    ) {
        Vec3 target = destination.position();
        double distSqr = zombie.m_20275_(target.f_82479_, target.f_82480_, target.f_82481_);

        if (distSqr > 144.0
                && shouldUsePathNavigation(zombie, target, destination)
                && shouldRunStaggered(zombie, gameTime, Math.max(60, adaptiveRepathInterval(horde) * 2))
                && moveToIfUseful(
                zombie,
                target,
                speed * 0.85,
                gameTime,
                Math.max(60, adaptiveRepathInterval(horde) * 2)
        )) {
            clearDirectFlowTarget(zombie);
            return;
        }

        int interval = followerFlowInterval(horde);
        rememberDirectFlowTarget(
                zombie,
                horde,
                target,
                speed * 0.92,
                interval,
                false,
                destination.directionX(),
                destination.directionZ(),
                destination.correctionWeight(),
                gameTime
        );
    }

    private static void rememberDirectFlowTarget(
            Zombie zombie,
            SimulatedHorde horde,
            Vec3 target,
            double speed,
            int refreshInterval,
            boolean snapToSurface,
            double forwardX,
            double forwardZ,
            double correctionWeight,
            long gameTime
    ) {
        if (speed <= 0.0) {
            clearDirectFlowTarget(zombie);
            return;
        }

        CompoundTag data = zombie.getPersistentData();
        boolean movedTarget = targetMovedEnoughToResetBlockedState(data, target);
        data.m_128347_("they_are_legion.flow_target_x", target.f_82479_);
        data.m_128347_("they_are_legion.flow_target_y", target.f_82480_);
        data.m_128347_("they_are_legion.flow_target_z", target.f_82481_);
        data.m_128347_("they_are_legion.flow_target_speed", speed);
        data.m_128356_("they_are_legion.flow_target_until", gameTime + Math.max(20L, Math.max(1, refreshInterval) * 5L));
        data.m_128379_("they_are_legion.flow_target_snap", snapToSurface);
        data.m_128379_("they_are_legion.flow_target_pursuit", data.m_128471_("they_are_legion.player_pursuit_active"));
        data.m_128356_("they_are_legion.flow_target_route_version", horde == null ? 0L : horde.asyncVersion());
        data.m_128347_("they_are_legion.flow_forward_x", forwardX);
        data.m_128347_("they_are_legion.flow_forward_z", forwardZ);
        data.m_128347_("they_are_legion.flow_correction", Mth.m_14008_(correctionWeight, 0.0, 1.0));
        if (movedTarget) {
            clearDirectBlockBackoff(data);
        }
    }

    private static void clearDirectFlowTarget(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_("they_are_legion.flow_target_x");
        data.m_128473_("they_are_legion.flow_target_y");
        data.m_128473_("they_are_legion.flow_target_z");
        data.m_128473_("they_are_legion.flow_target_speed");
        data.m_128473_("they_are_legion.flow_target_until");
        data.m_128473_("they_are_legion.flow_target_snap");
        data.m_128473_("they_are_legion.flow_target_pursuit");
        data.m_128473_("they_are_legion.flow_target_route_version");
        data.m_128473_("they_are_legion.flow_forward_x");
        data.m_128473_("they_are_legion.flow_forward_z");
        data.m_128473_("they_are_legion.flow_correction");
        clearDirectBlockBackoff(data);
    }

    private static void tickStoredDirectMovement(
            ServerLevel level,
            Zombie zombie,
            SimulatedHorde horde,
            long gameTime,
            int interval,
            boolean defaultSnapToSurface
    ) {
        int movementInterval = interval;
        if (shouldUseSmoothMovement(level, zombie)) movementInterval = 1;
        if (!shouldRunStaggered(zombie, gameTime, movementInterval)) return;
        CompoundTag data = zombie.getPersistentData();
        long until = data.m_128454_("they_are_legion.flow_target_until");
        if (until < gameTime || !data.m_128441_("they_are_legion.flow_target_x") || !data.m_128441_("they_are_legion.flow_target_z")) {
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_EXPIRED);
            return;
        }
        if (data.m_128471_("they_are_legion.flow_target_pursuit") != data.m_128471_("they_are_legion.player_pursuit_active")) {
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_MODE_CLEARED);
            return;
        }
        if (isDirectFlowTargetStaleForHorde(horde, data, gameTime)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.STALE_PURSUIT_FLOW_TARGETS);
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_STALE_CLEARED);
            return;
        }
        if (data.m_128454_("they_are_legion.flow_blocked_until") > gameTime) return;
        StoredDirectFlowTarget storedTarget = readStoredDirectFlowTarget(data, defaultSnapToSurface);
        boolean moved = moveDirectlyOnSurface(
                level,
                zombie,
                storedTarget.position(),
                storedTarget.speed(),
                movementInterval,
                storedTarget.snapToSurface(),
                storedTarget.forwardX(),
                storedTarget.forwardZ(),
                storedTarget.correctionWeight()
        );
        if (!moved) {
            scheduleDirectBlockBackoff(zombie, gameTime);
            tryMassClimb(level, zombie, horde, storedTarget.position(), gameTime);
        } else {
            clearDirectBlockBackoff(data);
        }
    }

    private static StoredDirectFlowTarget readStoredDirectFlowTarget(CompoundTag data, boolean defaultSnapToSurface) {
        Vec3 target = new Vec3(
                data.m_128459_("they_are_legion.flow_target_x"),
                data.m_128459_("they_are_legion.flow_target_y"),
                data.m_128459_("they_are_legion.flow_target_z")
        );
        boolean snapToSurface = data.m_128441_("they_are_legion.flow_target_snap")
                ? data.m_128471_("they_are_legion.flow_target_snap")
                : defaultSnapToSurface;
        return new StoredDirectFlowTarget(
                target,
                data.m_128459_("they_are_legion.flow_target_speed"),
                snapToSurface,
                data.m_128459_("they_are_legion.flow_forward_x"),
                data.m_128459_("they_are_legion.flow_forward_z"),
                data.m_128459_("they_are_legion.flow_correction")
        );
    }

    private static boolean targetMovedEnoughToResetBlockedState(CompoundTag data, Vec3 target) {
        if (!data.m_128441_("they_are_legion.flow_target_x") || !data.m_128441_("they_are_legion.flow_target_z")) {
            return true;
        }

        double dx = target.f_82479_ - data.m_128459_("they_are_legion.flow_target_x");
        double dz = target.f_82481_ - data.m_128459_("they_are_legion.flow_target_z");
        return dx * dx + dz * dz > 36.0;
    }

    private static void clearInvalidDirectFlowTarget(Zombie zombie, HordeFlowStats.Counter reason) {
        HordeFlowStats.increment(reason);
        clearDirectFlowTarget(zombie);
    }

    private static void scheduleDirectBlockBackoff(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        int fails = Mth.m_14045_(data.m_128451_("they_are_legion.flow_blocked_count") + 1, 1, 8);
        int base = fails <= 2 ? 2 : fails <= 5 ? 4 : 7;
        int jitter = 2 + Math.floorMod(zombie.m_19879_() + fails, 5);
        data.m_128405_("they_are_legion.flow_blocked_count", fails);
        data.m_128356_("they_are_legion.flow_blocked_until", gameTime + base + jitter);
        HordeFlowStats.increment(HordeFlowStats.Counter.STORED_FLOW_BACKOFFS);
    }

}
