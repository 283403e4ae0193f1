package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private static final Map<UUID, WallAssault> WALL_ASSAULTS = new HashMap<>();

    private record FlowDestination(Vec3 position, double speedMultiplier, double directionX, double directionZ, double correctionWeight) {
    }

    private record HorizontalDirection(double x, double z) {
        private double lengthSqr() {
            return x * x + z * z;
        }
    }

    private record ClimbTarget(BlockPos surface, double heightGain, double distance) {
    }

    private record WallAssault(double surfaceX, double surfaceY, double surfaceZ, double approachX, double approachY, double approachZ, double directionX, double directionZ, double virtualCeiling, int supportCount, long expiresAt) {
    }

    private static Optional<WallAssault> activeWallAssault(SimulatedHorde horde, long gameTime) {
        if (horde == null) {
            return Optional.empty();
        }
        WallAssault assault = WALL_ASSAULTS.get(horde.id());
        if (assault == null) {
            return Optional.empty();
        }
        if (assault.expiresAt() < gameTime) {
            WALL_ASSAULTS.remove(horde.id());
            return Optional.empty();
        }
        return Optional.of(assault);
    }

    private static Optional<FlowDestination> wallAssaultDestination(
        ServerLevel level,
        Zombie zombie,
        WallAssault assault,
        boolean distantSimplified
    ) {
        Vec3 target;
        if (zombie.m_20186_() >= assault.surfaceY() - 0.45) {
            target = wallAssaultBreachPoint(level, assault);
        } else {
            target = new Vec3(assault.surfaceX(), assault.approachY(), assault.surfaceZ());
        }
        double dx = target.f_82479_ - zombie.m_20185_();
        double dz = target.f_82481_ - zombie.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        double directionX = length > 0.0001 ? dx / length : assault.directionX();
        double directionZ = length > 0.0001 ? dz / length : assault.directionZ();
        return Optional.of(
            new FlowDestination(
                target,
                distantSimplified ? 1.00 : 1.08,
                directionX,
                directionZ,
                distantSimplified ? 0.50 : 0.78
            )
        );
    }

    private static Vec3 wallAssaultBreachPoint(ServerLevel level, WallAssault assault) {
        double[] distances = new double[]{3.25, 2.20, 1.35};
        for (double distance : distances) {
            double x = assault.surfaceX() + assault.directionX() * distance;
            double z = assault.surfaceZ() + assault.directionZ() * distance;
            BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
            if (surface == null || !HordeTerrain.isDrySurface(level, surface)) {
                continue;
            }
            if (Math.abs(surface.m_123342_() - assault.surfaceY()) > 2.25) {
                continue;
            }
            return new Vec3(surface.m_123341_() + 0.5, surface.m_123342_(), surface.m_123343_() + 0.5);
        }
        return new Vec3(assault.surfaceX(), assault.surfaceY(), assault.surfaceZ());
    }

    private static boolean hasWallAssaultVirtualSupport(SimulatedHorde horde, AABB targetBox, long gameTime) {
        Optional<WallAssault> maybeAssault = activeWallAssault(horde, gameTime);
        if (maybeAssault.isEmpty()) {
            return false;
        }
        WallAssault assault = maybeAssault.get();
        double centerX = (targetBox.f_82288_ + targetBox.f_82291_) * 0.5;
        double centerZ = (targetBox.f_82290_ + targetBox.f_82293_) * 0.5;
        double dx = centerX - assault.surfaceX();
        double dz = centerZ - assault.surfaceZ();
        // Project onto the assault direction (forward) and its perpendicular (lateral).
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        double lateral = dx * -assault.directionZ() + dz * assault.directionX();
        return forward >= -2.4
            && forward <= 1.85
            && Math.abs(lateral) <= 2.65
            && targetBox.f_82289_ >= assault.approachY() + 0.85
            && targetBox.f_82289_ <= assault.virtualCeiling();
    }

    private static boolean isNearWallAssault(Zombie zombie, WallAssault assault, double radius) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        return dx * dx + dz * dz <= radius * radius;
    }

    private static boolean isInWallAssaultCorridor(Zombie zombie, WallAssault assault, double lateralAllowance, double approachDepth, double overWallDepth) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        double lateral = dx * -assault.directionZ() + dz * assault.directionX();
        return forward >= -approachDepth
            && forward <= overWallDepth
            && Math.abs(lateral) <= lateralAllowance;
    }

    private static boolean isPastWallAssault(Zombie zombie, WallAssault assault) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        return forward > 2.35
            && zombie.m_20186_() >= assault.surfaceY() - 1.15;
    }

    private static double massClimbLateralSway(Zombie zombie, SimulatedHorde horde, HorizontalDirection direction, long gameTime) {
        double sway = stableSignedUnit(zombie, horde, 97) * 0.012;
        Optional<WallAssault> maybeAssault = activeWallAssault(horde, gameTime);
        if (maybeAssault.isEmpty()) {
            return sway;
        }
        WallAssault assault = maybeAssault.get();
        if (!isNearWallAssault(zombie, assault, 10.0)) {
            return sway;
        }
        double sideX = -direction.z();
        double sideZ = direction.x();
        double lateral = (zombie.m_20185_() - assault.surfaceX()) * sideX
            + (zombie.m_20189_() - assault.surfaceZ()) * sideZ;
        double centerPull = Mth.m_14008_(-lateral * 0.055, -0.055, 0.055);
        return centerPull + sway;
    }

    private static boolean isWallAssaultTarget(ClimbTarget target) {
        return target.heightGain() >= 1.75;
    }

    private static boolean isWallCrestTarget(ClimbTarget target, WallAssault assault) {
        if (target.heightGain() < 0.18 || target.heightGain() >= 1.75) {
            return false;
        }
        double surfaceX = target.surface().m_123341_() + 0.5;
        double surfaceZ = target.surface().m_123343_() + 0.5;
        double dx = surfaceX - assault.surfaceX();
        double dz = surfaceZ - assault.surfaceZ();
        return dx * dx + dz * dz <= 2.25
            && Math.abs(target.surface().m_123342_() - assault.surfaceY()) <= 1.0;
    }

    private static void rememberVirtualMassSupport(Zombie zombie, double supportY, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128356_("they_are_legion.mass_climb_virtual_support_until", gameTime + 60L);
        data.m_128347_("they_are_legion.mass_climb_virtual_support_y", supportY);
    }

    private static boolean hasVirtualMassSupport(Zombie zombie, long gameTime) {
        return zombie.getPersistentData().m_128454_("they_are_legion.mass_climb_virtual_support_until") >= gameTime;
    }

    private static boolean hasVirtualMassSupport(Zombie zombie, AABB targetBox, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128454_("they_are_legion.mass_climb_virtual_support_until") >= gameTime
            && data.m_128441_("they_are_legion.mass_climb_virtual_support_y")) {
            double supportY = data.m_128459_("they_are_legion.mass_climb_virtual_support_y");
            return targetBox.f_82289_ >= supportY - 0.85 && targetBox.f_82289_ <= supportY + 1.35;
        }
        return false;
    }

    private static void rememberWallBreachTarget(
        ServerLevel level,
        Zombie zombie,
        SimulatedHorde horde,
        HorizontalDirection direction,
        ClimbTarget target,
        long gameTime
    ) {
        double directionX = direction.x();
        double directionZ = direction.z();
        if (directionX * directionX + directionZ * directionZ < 0.0001 && horde != null) {
            directionX = horde.directionX();
            directionZ = horde.directionZ();
        }
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (length < 0.0001) {
            return;
        }
        directionX /= length;
        directionZ /= length;
        double originX = target.surface().m_123341_() + 0.5;
        double originZ = target.surface().m_123343_() + 0.5;
        double[] distances = new double[]{3.25, 2.20, 1.35};
        Vec3 chosen = null;
        for (double distance : distances) {
            double x = originX + directionX * distance;
            double z = originZ + directionZ * distance;
            BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
            if (surface == null || !HordeTerrain.isDrySurface(level, surface)) {
                continue;
            }
            if (Math.abs(surface.m_123342_() - target.surface().m_123342_()) > 2.25) {
                continue;
            }
            chosen = new Vec3(surface.m_123341_() + 0.5, surface.m_123342_(), surface.m_123343_() + 0.5);
            break;
        }
        if (chosen == null) {
            chosen = new Vec3(originX, target.surface().m_123342_(), originZ);
        }
        CompoundTag data = zombie.getPersistentData();
        data.m_128347_("they_are_legion.wall_breach_x", chosen.f_82479_);
        data.m_128347_("they_are_legion.wall_breach_y", chosen.f_82480_);
        data.m_128347_("they_are_legion.wall_breach_z", chosen.f_82481_);
        data.m_128356_("they_are_legion.wall_breach_until", gameTime + 80L);
        HordeFlowStats.increment(HordeFlowStats.Counter.WALL_BREACH_TARGETS_SET);
    }

    private static Optional<Vec3> activeWallBreachTarget(Zombie zombie, long gameTime) {
        if (!hasPendingWallBreachTarget(zombie, gameTime)) {
            return Optional.empty();
        }
        CompoundTag data = zombie.getPersistentData();
        return Optional.of(new Vec3(
            data.m_128459_("they_are_legion.wall_breach_x"),
            data.m_128459_("they_are_legion.wall_breach_y"),
            data.m_128459_("they_are_legion.wall_breach_z")
        ));
    }

    private static boolean hasPendingWallBreachTarget(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128454_("they_are_legion.wall_breach_until") < gameTime
            || !data.m_128441_("they_are_legion.wall_breach_x")
            || !data.m_128441_("they_are_legion.wall_breach_y")
            || !data.m_128441_("they_are_legion.wall_breach_z")) {
            clearWallBreachTarget(zombie);
            return false;
        }
        double dx = data.m_128459_("they_are_legion.wall_breach_x") - zombie.m_20185_();
        double dy = data.m_128459_("they_are_legion.wall_breach_y") - zombie.m_20186_();
        double dz = data.m_128459_("they_are_legion.wall_breach_z") - zombie.m_20189_();
        double completeDistance = 1.25;
        if (dx * dx + dz * dz <= completeDistance * completeDistance && Math.abs(dy) <= 1.45) {
            HordeFlowStats.increment(HordeFlowStats.Counter.WALL_BREACH_TARGETS_COMPLETED);
            clearWallBreachTarget(zombie);
            rememberWallDeckSwitch(zombie, gameTime);
            return false;
        }
        return true;
    }

    private static void clearWallBreachTarget(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_("they_are_legion.wall_breach_x");
        data.m_128473_("they_are_legion.wall_breach_y");
        data.m_128473_("they_are_legion.wall_breach_z");
        data.m_128473_("they_are_legion.wall_breach_until");
        data.m_128473_("they_are_legion.mass_climb_virtual_support_until");
        data.m_128473_("they_are_legion.mass_climb_virtual_support_y");
    }

    private static int massClimbTopEntryContactRequirement(double heightGain) {
        if (heightGain >= 7.0) {
            return 3;
        }
        if (heightGain >= 4.5) {
            return 2;
        }
        return 2;
    }

    private static boolean hasHorizontalOverlap(AABB first, AABB second, double minimumOverlap) {
        double overlapX = Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_);
        double overlapZ = Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_);
        return overlapX >= minimumOverlap && overlapZ >= minimumOverlap;
    }

    private static boolean isInMassClimbLane(Zombie zombie, HorizontalDirection direction, Entity entity, double radius) {
        double dx = entity.m_20185_() - zombie.m_20185_();
        double dz = entity.m_20189_() - zombie.m_20189_();
        double forward = dx * direction.x() + dz * direction.z();
        double lateral = dx * -direction.z() + dz * direction.x();
        double laneRadius = Mth.m_14008_(radius, 2.0, 16.0);
        return forward >= -laneRadius * 0.80
            && forward <= laneRadius * 0.75
            && Math.abs(lateral) <= Math.min(2.5, laneRadius * 0.6);
    }

    private static boolean canMassClimbThroughLegion(ServerLevel level, Zombie zombie, SimulatedHorde horde, AABB targetBox) {
        if (!isBlockSafePlacement(level, zombie, targetBox)) {
            return false;
        }

        for (Entity entity : level.m_45933_(zombie, targetBox.m_82400_(0.02))) {
            if (entity.m_213877_() || isSameHordeZombie(entity, horde)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean isSameHordeZombie(Entity entity, SimulatedHorde horde) {
        return entity instanceof Zombie
            && horde != null
            && HordeSpawner.hordeId(entity).filter(id -> id.equals(horde.id())).isPresent();
    }

    private static void rescueFromBlock(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (!zombie.m_5830_()) {
            return;
        }

        boolean massClimbing = isMassClimbing(zombie, gameTime);
        if (tryVerticalBlockRescue(level, zombie, horde, massClimbing)) {
            return;
        }
        if (massClimbing) {
            return;
        }

        boolean playerPursuit = horde != null && horde.hasPlayerPursuitMemory(gameTime);
        int rescueRadius = playerPursuit ? 2 : 4;
        double maxHorizontalDistance = playerPursuit ? 1.45 : 2.25;
        Optional<BlockPos> surface = HordeTerrain.findDrySurfaceNear(level, zombie.m_20185_(), zombie.m_20189_(), rescueRadius, 1);
        if (surface.isEmpty()) {
            return;
        }

        BlockPos pos = surface.get();
        double safeX = pos.m_123341_() + 0.5;
        double safeY = pos.m_123342_();
        double safeZ = pos.m_123343_() + 0.5;
        double dx = safeX - zombie.m_20185_();
        double dz = safeZ - zombie.m_20189_();
        double dy = safeY - zombie.m_20186_();
        if (dx * dx + dz * dz > maxHorizontalDistance * maxHorizontalDistance || dy > 1.1 || dy < -2.25) {
            return;
        }

        AABB safeBox = zombie.m_20191_().m_82386_(safeX - zombie.m_20185_(), safeY - zombie.m_20186_(), safeZ - zombie.m_20189_());
        if (!canRescueToBox(level, zombie, horde, safeBox, false)) {
            return;
        }

        applyBlockRescue(zombie, safeX, safeY, safeZ, true);
    }

    private static boolean tryVerticalBlockRescue(ServerLevel level, Zombie zombie, SimulatedHorde horde, boolean massClimbing) {
        double[] verticalOffsets = massClimbing
            ? new double[]{0.18, 0.38, 0.66, 0.96}
            : new double[]{0.22, 0.50, 0.85, 1.20};

        for (double offset : verticalOffsets) {
            AABB safeBox = zombie.m_20191_().m_82386_(0.0, offset, 0.0);
            if (canRescueToBox(level, zombie, horde, safeBox, massClimbing)) {
                applyBlockRescue(zombie, zombie.m_20185_(), zombie.m_20186_() + offset, zombie.m_20189_(), !massClimbing);
                return true;
            }
        }
        return false;
    }

    private static boolean canRescueToBox(ServerLevel level, Zombie zombie, SimulatedHorde horde, AABB safeBox, boolean allowDenseHorde) {
        if (!isBlockSafePlacement(level, zombie, safeBox)) {
            return false;
        }
        if (level.m_45756_(zombie, safeBox)) {
            return true;
        }
        if (allowDenseHorde && horde != null) {
            return canMassClimbThroughLegion(level, zombie, horde, safeBox);
        }
        return canCrowdSlideThroughLegion(level, zombie, safeBox);
    }

    private static void applyBlockRescue(Zombie zombie, double safeX, double safeY, double safeZ, boolean clearMassClimb) {
        zombie.m_21573_().m_26573_();
        zombie.m_6034_(safeX, safeY, safeZ);
        zombie.m_20256_(Vec3.f_82478_);
        zombie.f_19789_ = 0.0F;
        if (clearMassClimb) {
            endMassClimbState(zombie);
        }
        HordeFlowStats.increment(HordeFlowStats.Counter.BLOCK_RESCUES);
    }

    private static boolean isBlockSafePlacement(ServerLevel level, Zombie zombie, AABB targetBox) {
        if (!level.m_6857_().m_61935_(targetBox)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.BLOCK_COLLISION_REJECTED);
            return false;
        }
        AABB collisionBox = targetBox.m_165897_(0.03, 0.0, 0.03);
        if (level.m_186434_(zombie, collisionBox).iterator().hasNext()) {
            HordeFlowStats.increment(HordeFlowStats.Counter.BLOCK_COLLISION_REJECTED);
            return false;
        }
        AABB suffocationBox = targetBox.m_165897_(0.08, 0.04, 0.08);
        if (level.m_186437_(zombie, suffocationBox)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.SUFFOCATION_REJECTED);
            return false;
        }
        return true;
    }

    private static boolean hasFreshDirectFlowTarget(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        return data.m_128454_("they_are_legion.flow_target_until") >= gameTime
            && data.m_128441_("they_are_legion.flow_target_x")
            && data.m_128441_("they_are_legion.flow_target_z");
    }

    private static boolean hasFreshDirectFlowTargetForCurrentMode(Zombie zombie, SimulatedHorde horde, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        return hasFreshDirectFlowTarget(zombie, gameTime)
            && data.m_128471_("they_are_legion.flow_target_pursuit") == data.m_128471_("they_are_legion.player_pursuit_active")
            && !isDirectFlowTargetStaleForHorde(horde, data, gameTime);
    }

    private static boolean isDirectFlowTargetStaleForHorde(SimulatedHorde horde, CompoundTag data, long gameTime) {
        if (horde == null || !data.m_128441_("they_are_legion.flow_target_x")) {
            return false;
        }
        if (!data.m_128441_("they_are_legion.flow_target_route_version")) {
            return horde.hasPlayerPursuitMemory(gameTime);
        }
        return data.m_128454_("they_are_legion.flow_target_route_version") < horde.asyncVersion();
    }

    private static boolean shouldUseSmoothMovement(ServerLevel level, Zombie zombie) {
        int smoothDistance = Math.max(0, LegionConfig.physicalGroupFlowSmoothMovementDistanceBlocks);
        return smoothDistance > 0 && nearestPlayerDistanceSqr(level, zombie) <= (double) smoothDistance * smoothDistance;
    }

    private static boolean canCrowdSlideThroughLegion(ServerLevel level, Zombie zombie, AABB targetBox) {
        if (!isBlockSafePlacement(level, zombie, targetBox)) {
            return false;
        }

        double centerX = (targetBox.f_82288_ + targetBox.f_82291_) * 0.5;
        double centerZ = (targetBox.f_82290_ + targetBox.f_82293_) * 0.5;
        BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(centerX), Mth.m_14107_(centerZ));
        if (surface == null || !HordeTerrain.isDrySurface(level, surface) || Math.abs(surface.m_123342_() - targetBox.f_82289_) > 0.75) {
            return false;
        }

        // At most one legion zombie may touch the target box directly, and no other entity.
        AABB entityBox = targetBox.m_82400_(0.02);
        int directContacts = 0;
        for (Entity entity : level.m_45933_(zombie, entityBox)) {
            if (entity.m_213877_()) {
                continue;
            }
            if (entity instanceof Zombie && HordeSpawner.isLegionZombie(entity)) {
                directContacts++;
                if (directContacts > 1) {
                    return false;
                }
                continue;
            }
            return false;
        }

        int localContacts = 0;
        AABB localBox = targetBox.m_82377_(0.85, 0.15, 0.85);
        for (Entity entity : level.m_45933_(zombie, localBox)) {
            if (entity.m_213877_()) {
                continue;
            }
            if (entity instanceof Zombie && HordeSpawner.isLegionZombie(entity)) {
                localContacts++;
                if (localContacts > 3) {
                    return false;
                }
                continue;
            }
            if (entity.m_20191_().m_82381_(targetBox.m_82400_(0.02))) {
                return false;
            }
        }
        return true;
    }

}
