package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.config.LegionConfig;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {

    private static void clearDirectBlockBackoff(CompoundTag data) {
        data.m_128473_("they_are_legion.flow_blocked_until");
        data.m_128473_("they_are_legion.flow_blocked_count");
    }

    private static void clearNavigationMemory(CompoundTag data) {
        data.m_128473_("they_are_legion.last_nav_x");
        data.m_128473_("they_are_legion.last_nav_y");
        data.m_128473_("they_are_legion.last_nav_z");
        data.m_128473_("they_are_legion.last_nav_tick");
    }

    private static int directMovementInterval(int recommendedRefresh, boolean simulatedHorde) {
        int base = Math.max(1, recommendedRefresh);
        int divisor = simulatedHorde ? 4 : 7;
        int fastest = simulatedHorde ? 2 : 3;
        return Mth.m_14045_((int) Math.ceil(base / (double) divisor), 1, fastest);
    }

    private static boolean moveDirectlyOnSurface(
        ServerLevel level, Zombie zombie, Vec3 target, double speed, int interval, boolean pursuit,
        double preferredDx, double preferredDz, double preferredDirectionWeight) {
        double dx = target.f_82479_ - zombie.m_20185_();
        double dz = target.f_82481_ - zombie.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.2) {
            return true;
        }

        HordeFlowStats.increment(HordeFlowStats.Counter.DIRECT_MOVE_ATTEMPTS);
        double dirX = dx / distance;
        double dirZ = dz / distance;
        double preferredLength = Math.sqrt(preferredDx * preferredDx + preferredDz * preferredDz);
        double preferredWeight = Mth.m_14008_(preferredDirectionWeight, 0.0, 1.0);
        if (preferredLength > 0.0001 && preferredWeight < 0.999 && distance > 2.0) {
            double preferredX = preferredDx / preferredLength;
            double preferredZ = preferredDz / preferredLength;
            double opposition = dirX * preferredX + dirZ * preferredZ;
            if (opposition < -0.1 && preferredWeight < 0.75) {
                // Target lies behind the preferred course: keep heading forward and drift sideways toward it.
                double sideX = dirX - preferredX * opposition;
                double sideZ = dirZ - preferredZ * opposition;
                double sideLength = Math.sqrt(sideX * sideX + sideZ * sideZ);
                double preferredPull = Math.max(0.38, 1.0 - preferredWeight * 0.75);
                double sidePull = Math.min(0.55, preferredWeight * 0.85);
                double mixedX = preferredX * preferredPull;
                double mixedZ = preferredZ * preferredPull;
                if (sideLength > 0.0001) {
                    mixedX += (sideX / sideLength) * sidePull;
                    mixedZ += (sideZ / sideLength) * sidePull;
                }
                double mixedLength = Math.sqrt(mixedX * mixedX + mixedZ * mixedZ);
                if (mixedLength > 0.0001) {
                    dirX = mixedX / mixedLength;
                    dirZ = mixedZ / mixedLength;
                }
            } else if (opposition > -0.1) {
                double mixedX = preferredX * (1.0 - preferredWeight) + dirX * preferredWeight;
                double mixedZ = preferredZ * (1.0 - preferredWeight) + dirZ * preferredWeight;
                double mixedLength = Math.sqrt(mixedX * mixedX + mixedZ * mixedZ);
                if (mixedLength > 0.0001) {
                    dirX = mixedX / mixedLength;
                    dirZ = mixedZ / mixedLength;
                }
            }
        }
        int speedInterval = Math.max(1, interval);
        double stepScale = Mth.m_14008_(
            LegionConfig.physicalGroupFlowDirectMovementStepScale, 0.05, 0.5);
        double stepLimit = Math.max(0.025, speed * stepScale) * speedInterval;
        double maxStep = pursuit ? 1.8 : (speedInterval > 20 ? 2.25 : 1.35);
        double step = Math.min(distance, Math.min(stepLimit, maxStep));
        DirectStep direct = findDirectStep(level, zombie, dirX, dirZ, step, pursuit);
        if (direct == null) {
            return directMoveBlocked();
        }
        if (direct.crowdSlide()) {
            HordeFlowStats.increment(HordeFlowStats.Counter.DIRECT_MOVE_CROWD_SLIDES);
        }
        alignWithMovement(zombie, direct.moveX(), direct.moveZ());
        zombie.m_21573_().m_26573_();
        zombie.f_19789_ = 0.0F;
        if (direct.crowdSlide() || pursuit || zombie.m_21525_()) {
            zombie.m_6034_(direct.x(), direct.y(), direct.z());
        } else {
            double beforeX = zombie.m_20185_();
            double beforeZ = zombie.m_20189_();
            zombie.m_6478_(MoverType.SELF,
                new Vec3(
                    direct.x() - zombie.m_20185_(),
                    Mth.m_14008_(direct.y() - zombie.m_20186_(), -1.15, 1.15),
                    direct.z() - zombie.m_20189_()
                ));
            double movedX = zombie.m_20185_() - beforeX;
            double movedZ = zombie.m_20189_() - beforeZ;
            if (movedX * movedX + movedZ * movedZ >= 0.00001) {
                alignWithMovement(zombie, movedX, movedZ);
            }
            // Stuck with no player nearby: teleport onto the step instead.
            if (movedX * movedX + movedZ * movedZ < 0.00001
                    && nearestPlayerDistanceSqr(level, zombie) > 32.0 * 32.0) {
                zombie.m_6034_(direct.x(), direct.y(), direct.z());
            }
        }
        zombie.m_20256_(Vec3.f_82478_);
        HordeFlowStats.increment(HordeFlowStats.Counter.DIRECT_MOVE_SUCCESS);
        return true;
    }

    private static DirectStep findDirectStep(ServerLevel level, Zombie zombie, double dirX, double dirZ,
                                             double step, boolean pursuit) {
        // Forward first, then angled side steps, a shorter step and finally rugged-terrain fallbacks.
        DirectStep direct = directStepCandidate(level, zombie, dirX, dirZ, step, pursuit);
        if (direct != null) {
            return direct;
        }

        double sideX = -dirZ;
        double sideZ = dirX;
        double shortStep = step * 0.82;
        direct = directStepCandidate(level, zombie, dirX * 0.82 + sideX * 0.42, dirZ * 0.82 + sideZ * 0.42, shortStep, pursuit);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.82 - sideX * 0.42, dirZ * 0.82 - sideZ * 0.42, shortStep, pursuit);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX, dirZ, step * 0.45, pursuit);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX, dirZ, step * 0.58, pursuit, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.70 + sideX * 0.62, dirZ * 0.70 + sideZ * 0.62, step * 0.52, pursuit, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.70 - sideX * 0.62, dirZ * 0.70 - sideZ * 0.62, step * 0.52, pursuit, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        return null;
    }

    private static DirectStep directStepCandidate(ServerLevel level, Zombie zombie, double rawDx,
                                                  double rawDz, double step, boolean pursuit) {
        return directStepCandidate(level, zombie, rawDx, rawDz, step, pursuit, false);
    }

    private static DirectStep directStepCandidate(ServerLevel level, Zombie zombie, double rawDx,
                                                  double rawDz, double step, boolean pursuit,
                                                  boolean ruggedSurfaceFallback) {
        double length = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        if (length < 0.0001 || step <= 0.01) {
            return null;
        }
        double dx = rawDx / length;
        double dz = rawDz / length;
        double x = zombie.m_20185_() + dx * step;
        double z = zombie.m_20189_() + dz * step;
        BlockPos support = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
        if (support == null || !HordeTerrain.isDrySurface(level, support)) {
            return null;
        }

        double y = support.m_123342_();
        double dy = y - zombie.m_20186_();
        double maxUp = pursuit ? 1.25 : 2.25;
        double maxDown = pursuit ? 3.0 : 2.25;
        if (ruggedSurfaceFallback) {
            maxUp += pursuit ? 0.45 : 0.65;
            maxDown += pursuit ? 0.85 : 1.15;
        }
        if (dy > maxUp || dy < -maxDown) {
            return null;
        }
        AABB candidate = zombie.m_20191_()
            .m_82386_(x - zombie.m_20185_(), y - zombie.m_20186_(), z - zombie.m_20189_());
        if (!isBlockSafePlacement(level, zombie, candidate)) {
            return null;
        }
        if (!level.m_45756_(zombie, candidate)) {
            if (!canCrowdSlideThroughLegion(level, zombie, candidate)) {
                return null;
            }
            return new DirectStep(x, y, z, dx, dz, true);
        }
        return new DirectStep(x, y, z, dx, dz, false);
    }

    private static boolean directMoveBlocked() {
        HordeFlowStats.increment(HordeFlowStats.Counter.DIRECT_MOVE_BLOCKED);
        return false;
    }

    private static boolean tryMassClimb(ServerLevel level, Zombie zombie, SimulatedHorde horde,
                                        Vec3 inflowIntent, long gameTime) {
        if (!LegionConfig.physicalEnableMassClimbing || horde == null || !zombie.m_6084_()) {
            return false;
        }
        if (LegionConfig.physicalMassClimbOnlyAggressive && !isAggressive(horde)
                && !horde.hasPlayerPursuitMemory(gameTime)) {
            return false;
        }
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128454_("they_are_legion.mass_climb_next_tick") > gameTime) {
            return false;
        }
        Optional<WallAssault> activeAssault = activeWallAssault(horde, gameTime);
        HorizontalDirection direction = climbDirection(zombie, horde, inflowIntent);
        if (direction.lengthSqr() < 0.0001) {
            return false;
        }
        if (zombie.m_5448_() == null && horde.hasPlayerPursuitMemory(gameTime)) {
            double nearestPlayer = nearestPlayerDistanceSqr(level, zombie);
            if (Double.isInfinite(nearestPlayer)) {
                scheduleMassClimbRetry(zombie, gameTime, 20, 17);
                return false;
            }
        }

        int maxHeight = Math.max(1, LegionConfig.physicalMassClimbMaxHeightBlocks);
        Optional<ClimbTarget> target = findMassClimbTarget(level, zombie, direction, maxHeight);
        if (target.isEmpty() && activeAssault.isPresent()
                && !hasRecentWallDeckSwitch(zombie, gameTime)
                && isInWallAssaultCorridor(zombie, activeAssault.get(), 3.5, 5.5, 2.8)
                && !isPastWallAssault(zombie, activeAssault.get())) {
            HorizontalDirection assaultDirection = new HorizontalDirection(
                activeAssault.get().directionX(), activeAssault.get().directionZ());
            Optional<ClimbTarget> assaultTarget = findMassClimbTarget(level, zombie, assaultDirection, maxHeight);
            if (assaultTarget.isPresent() && isWallAssaultTarget(assaultTarget.get())) {
                direction = assaultDirection;
                target = assaultTarget;
            }
            if (target.isEmpty()) {
                Optional<ClimbTarget> crestTarget =
                    findWallCrestTarget(level, zombie, activeAssault.get());
                if (crestTarget.isPresent()) {
                    direction = assaultDirection;
                    target = crestTarget;
                }
            }
        }
        if (target.isEmpty() && shouldTryMassClimbCrestFinish(zombie, horde, activeAssault, gameTime)) {
            Optional<ClimbTarget> crestFinishTarget =
                findMassClimbCrestFinishTarget(level, zombie, direction);
            if (crestFinishTarget.isPresent()) {
                target = crestFinishTarget;
                HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_CREST_FINISH_TARGETS);
            }
        }
        if (target.isEmpty()) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_NO_TARGET);
            scheduleMassClimbRetry(zombie, gameTime, 8, 7);
            return false;
        }

        ClimbTarget climbTarget = target.get();
        MassClimbSupport support = analyzeMassClimbSupport(
            level, zombie, horde, direction, climbTarget, maxHeight, gameTime);
        if (support.hasBaseMass() && isWallAssaultTarget(climbTarget)) {
            rememberWallAssault(horde, direction, climbTarget, support, gameTime);
        }
        boolean hasBaseMass = support.hasBaseMass();
        boolean wallBrace = hasBaseMass && isFrontWallBraceZombie(zombie, climbTarget, support);
        if (hasBaseMass && !wallBrace) {
            int cooldown = massClimbStepCooldownTicks();
            scheduleNextMassClimbStep(zombie, gameTime, cooldown, 2);
            return applyMassClimbStep(level, zombie, horde, direction, climbTarget, support, gameTime);
        }

        if (!hasBaseMass) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_NO_BASE_MASS);
        } else {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_FRONT_BRACE);
        }
        if (wallBrace) {
            applyWallBraceShuffle(level, zombie, horde, direction, gameTime);
        }
        scheduleMassClimbRetry(zombie, gameTime, 12, 11);
        return false;
    }

    private static int massClimbStepCooldownTicks() {
        return Mth.m_14045_(
            Math.max(1, LegionConfig.physicalMassClimbCooldownTicks),
            2,
            3
        );
    }

    private static void scheduleMassClimbRetry(Zombie zombie, long gameTime, int minDelay, int variance) {
        int baseDelay = Math.max(1, minDelay);
        int spread = Math.max(1, variance);
        CompoundTag data = zombie.getPersistentData();
        long nextTick = gameTime + baseDelay + Math.floorMod(zombie.m_19879_(), spread);
        data.m_128356_("they_are_legion.mass_climb_next_tick",
            Math.max(data.m_128454_("they_are_legion.mass_climb_next_tick"), nextTick));
    }

    private static void scheduleNextMassClimbStep(Zombie zombie, long gameTime, int baseDelay, int stagger) {
        int base = Math.max(1, baseDelay);
        int spread = Math.max(1, stagger);
        zombie.getPersistentData().m_128356_(
            "they_are_legion.mass_climb_next_tick",
            gameTime + base + Math.floorMod(zombie.m_19879_(), spread)
        );
    }

    private static void updateMassClimbState(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        boolean active = data.m_128471_("they_are_legion.mass_climb_active")
            && data.m_128454_("they_are_legion.mass_climb_until") >= gameTime;
        boolean virtualSupport = hasVirtualMassSupport(zombie, gameTime)
            && hasPendingWallBreachTarget(zombie, gameTime);
        if (!active && !virtualSupport) {
            if (data.m_128471_("they_are_legion.mass_climb_active")) {
                endMassClimbState(zombie);
            } else if (zombie.m_20068_()) {
                zombie.m_20242_(false);
            }
            return;
        }

        zombie.m_20242_(true);
        zombie.f_19789_ = 0.0F;
        Vec3 motion = zombie.m_20184_();
        if (motion.f_82480_ < 0.0) {
            double preservedFall = virtualSupport ? Math.max(motion.f_82480_, -0.025) : 0.0;
            zombie.m_20334_(motion.f_82479_ * 0.65, preservedFall, motion.f_82481_ * 0.65);
            zombie.f_19812_ = false;
        }
    }

    private static void beginMassClimbState(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        long hangTicks = Math.max(4L, massClimbStepCooldownTicks() + 4L);
        data.m_128379_("they_are_legion.mass_climb_active", true);
        data.m_128356_("they_are_legion.mass_climb_until", gameTime + hangTicks);
        zombie.m_20242_(true);
        zombie.f_19789_ = 0.0F;
    }

    private static void endMassClimbState(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_("they_are_legion.mass_climb_active");
        data.m_128473_("they_are_legion.mass_climb_until");
        if (data.m_128454_("they_are_legion.mass_climb_virtual_support_until") <= 0L) {
            data.m_128473_("they_are_legion.mass_climb_virtual_support_y");
        }
        if (zombie.m_20068_()) {
            zombie.m_20242_(false);
        }
    }

    private static HorizontalDirection climbDirection(Zombie zombie, SimulatedHorde horde, Vec3 inflowIntent) {
        double dx = 0.0;
        double dz = 0.0;
        if (inflowIntent != null) {
            dx = inflowIntent.f_82479_ - zombie.m_20185_();
            dz = inflowIntent.f_82481_ - zombie.m_20189_();
        }
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001 && horde != null) {
            dx = horde.directionX();
            dz = horde.directionZ();
            length = Math.sqrt(dx * dx + dz * dz);
        }
        if (length < 0.0001) {
            return new HorizontalDirection(0.0, 0.0);
        }
        return new HorizontalDirection(dx / length, dz / length);
    }

    private static Optional<ClimbTarget> findMassClimbTarget(
        ServerLevel level, Zombie zombie, HorizontalDirection direction, int maxHeight) {
        double[] distances = {0.75, 1.10, 1.55, 2.10, 2.80};
        for (double distance : distances) {
            int x = Mth.m_14107_(zombie.m_20185_() + direction.x() * distance);
            int z = Mth.m_14107_(zombie.m_20189_() + direction.z() * distance);
            BlockPos surface = HordeTerrain.surfacePosition(level, x, z);
            if (surface == null || !HordeTerrain.isDrySurface(level, surface)) {
                continue;
            }
            double heightGain = surface.m_123342_() - zombie.m_20186_();
            if (heightGain < 1.05 || heightGain > maxHeight + 0.75) {
                continue;
            }
            if (!hasClimbObstacle(level, zombie, x, z, surface.m_123342_())) {
                continue;
            }
            if (!isConstructedClimbTarget(level, surface, heightGain)) {
                HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_NATURAL_TERRAIN_REJECTED);
                continue;
            }
            return Optional.of(new ClimbTarget(surface, heightGain, distance));
        }
        return Optional.empty();
    }

    private static boolean shouldTryMassClimbCrestFinish(
        Zombie zombie, SimulatedHorde horde, Optional<WallAssault> activeAssault, long gameTime) {
        if (isMassClimbing(zombie, gameTime) || hasVirtualMassSupport(zombie, gameTime)) {
            return true;
        }
        return activeAssault.isPresent()
            && zombie.m_20186_() >= activeAssault.get().approachY() + 0.95
            && isInWallAssaultCorridor(zombie, activeAssault.get(), 3.9, 5.75, 2.8)
            && !isPastWallAssault(zombie, activeAssault.get());
    }

    private static Optional<ClimbTarget> findMassClimbCrestFinishTarget(
        ServerLevel level, Zombie zombie, HorizontalDirection direction) {
        double[] distances = {0.55, 0.85, 1.15, 1.55, 2.05};
        for (double distance : distances) {
            int x = Mth.m_14107_(zombie.m_20185_() + direction.x() * distance);
            int z = Mth.m_14107_(zombie.m_20189_() + direction.z() * distance);
            BlockPos surface = HordeTerrain.surfacePosition(level, x, z);
            if (surface == null || !HordeTerrain.isDrySurface(level, surface)) {
                continue;
            }
            double heightGain = surface.m_123342_() - zombie.m_20186_();
            if (heightGain < 0.18 || heightGain > 1.15) {
                continue;
            }
            return Optional.of(new ClimbTarget(surface, heightGain, distance));
        }
        return Optional.empty();
    }

    private record DirectStep(double x, double y, double z,
                              double moveX, double moveZ,
                              boolean crowdSlide) {
    }

    private record HorizontalDirection(double x, double z) {
        private double lengthSqr() {
            return x * x + z * z;
        }
    }

    private record ClimbTarget(BlockPos surface, double heightGain, double distance) {
    }

    private record MassClimbSupport(
        int totalCount,
        int baseCount,
        int laneCount,
        int wallBraceCount,
        int wallBraceRequirement,
        double supportFloorY,
        double supportedCeiling
    ) {
        private boolean hasBaseMass() {
            int required = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies);
            int baseRequired = massClimbBaseRequirement();
            return totalCount >= required
                && baseCount >= baseRequired
                && laneCount >= baseRequired
                && wallBraceCount >= wallBraceRequirement
                && supportedCeiling > supportFloorY + 0.35;
        }
    }

    private record WallAssault(
        double surfaceX,
        double surfaceY,
        double surfaceZ,
        double approachX,
        double approachY,
        double approachZ,
        double directionX,
        double directionZ,
        double virtualCeiling,
        int supportCount,
        long expiresAt
    ) {
    }

}
