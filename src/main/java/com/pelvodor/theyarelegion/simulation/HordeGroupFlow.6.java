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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private static final double WALL_CREST_REACH_DISTANCE = 3.35;
    private static final double MASS_CLIMB_BRACE_FRONT_DISTANCE = 0.72;
    private static final double MASS_CLIMB_BRACE_FRONT_MIN_GAIN = 1.35;
    private static final double MASS_CLIMB_WALL_BRACE_TALL_GAIN = 5.25;
    private static final long WALL_ASSAULT_MEMORY_TICKS = 160L;

    private static final Map<UUID, WallAssault> WALL_ASSAULTS = new HashMap<>();

    private static Optional<ClimbTarget> findWallCrestTarget(ServerLevel level, Zombie zombie, WallAssault assault) {
        if (!isInWallAssaultCorridor(zombie, assault, 3.4, 5.75, 2.5)
                || isPastWallAssault(zombie, assault)) {
            return Optional.empty();
        }

        BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(assault.surfaceX()), Mth.m_14107_(assault.surfaceZ()));
        if (surface == null || !HordeTerrain.isDrySurface(level, surface)) {
            return Optional.empty();
        }

        double heightGain = surface.m_123342_() - zombie.m_20186_();
        if (heightGain < 0.18 || heightGain >= 1.75) {
            return Optional.empty();
        }

        double targetX = surface.m_123341_() + 0.5;
        double targetZ = surface.m_123343_() + 0.5;
        double dx = targetX - zombie.m_20185_();
        double dz = targetZ - zombie.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > WALL_CREST_REACH_DISTANCE) {
            return Optional.empty();
        }
        return Optional.of(new ClimbTarget(surface, heightGain, distance));
    }

    private static boolean hasClimbObstacle(ServerLevel level, Zombie zombie, int x, int z, int surfaceY) {
        int feetY = Mth.m_14107_(zombie.m_20186_() + 0.1);
        int topY = Math.min(surfaceY - 1, feetY + 4);
        for (int y = feetY; y <= topY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return true;
            }
        }
        return surfaceY - zombie.m_20186_() > 1.5;
    }

    private static boolean isConstructedClimbTarget(ServerLevel level, BlockPos surface, double heightGain) {
        if (heightGain < 1.75) {
            return true;
        }
        int verticalDepth = Mth.m_14045_(Mth.m_14165_(heightGain) + 1, 2, 8);
        return HordeBlockClassifier.isConstructedWallSurface(level, surface, verticalDepth);
    }

    private static MassClimbSupport analyzeMassClimbSupport(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            ClimbTarget target, int maxHeight, long gameTime) {
        double radius = Mth.m_14045_(LegionConfig.physicalMassClimbSupportRadiusBlocks, 2, 16);
        double radiusSqr = radius * radius;
        int neededForMaxHeight = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies)
                + Math.max(1, LegionConfig.physicalMassClimbZombiesPerExtraBlock) * Math.max(0, Math.max(1, maxHeight) - 2);
        double supportFloorY = massClimbSupportFloor(level, zombie, direction);
        int[] layerCoverage = new int[Math.max(4, maxHeight + 4)];
        AABB supportBox = massClimbSupportBox(zombie, direction, target, radius, maxHeight, supportFloorY);
        int totalCount = 0;
        int baseCount = 0;
        int laneCount = 0;
        int wallBraceCount = 0;

        for (Zombie other : level.m_6443_(Zombie.class, supportBox,
                candidate -> candidate != zombie && candidate.m_6084_() && isSameHordeZombie(candidate, horde))) {
            double dx = other.m_20185_() - zombie.m_20185_();
            double dz = other.m_20189_() - zombie.m_20189_();
            if (dx * dx + dz * dz > radiusSqr) {
                continue;
            }
            double forward = dx * direction.x() + dz * direction.z();
            double lateral = dx * -direction.z() + dz * direction.x();
            if (forward < -radius * 0.80 || forward > target.distance() + 1.35 || Math.abs(lateral) > radius * 0.85) {
                continue;
            }
            if (other.m_20186_() > target.surface().m_123342_() + 0.90) {
                continue;
            }
            totalCount++;
            if (other.m_20186_() <= supportFloorY + 1.05) {
                baseCount++;
            }
            boolean centralLane = Math.abs(lateral) <= Math.min(2.35, radius * 0.55)
                    && forward >= -2.20
                    && forward <= target.distance() + 0.95;
            if (centralLane) {
                laneCount++;
                markMassClimbSupportLayers(layerCoverage, supportFloorY, target.surface().m_123342_(), other, gameTime);
                if (isWallBraceSupport(other, supportFloorY, forward, lateral, target)) {
                    wallBraceCount++;
                }
            }
            if (totalCount >= neededForMaxHeight
                    && baseCount >= massClimbBaseRequirement()
                    && laneCount >= massClimbBaseRequirement()
                    && wallBraceCount >= massClimbWallBraceRequirement(target.heightGain())) {
                break;
            }
        }

        int countLimitedHeight = supportedClimbHeight(totalCount);
        double countLimitedCeiling = supportFloorY + countLimitedHeight + 0.75;
        double contiguousCeiling = contiguousMassClimbSupportCeiling(supportFloorY, layerCoverage);
        double supportedCeiling = Math.min(countLimitedCeiling, contiguousCeiling);
        return new MassClimbSupport(totalCount, baseCount, laneCount, wallBraceCount, massClimbWallBraceRequirement(target.heightGain()), supportFloorY, supportedCeiling);
    }

    private static boolean isWallBraceSupport(Zombie support, double supportFloorY, double forward, double lateral,
            ClimbTarget target) {
        return support.m_20186_() <= supportFloorY + 1.05
                && forward >= target.distance() - 0.95
                && forward <= target.distance() + 0.85
                && Math.abs(lateral) <= 2.25;
    }

    private static int massClimbWallBraceRequirement(double heightGain) {
        return heightGain >= MASS_CLIMB_WALL_BRACE_TALL_GAIN ? 2 : 1;
    }

    private static boolean isFrontWallBraceZombie(Zombie zombie, ClimbTarget target, MassClimbSupport support) {
        return target.distance() <= MASS_CLIMB_BRACE_FRONT_DISTANCE
                && target.heightGain() > MASS_CLIMB_BRACE_FRONT_MIN_GAIN
                && zombie.m_20186_() <= support.supportFloorY() + 0.75;
    }

    private static AABB massClimbSupportBox(Zombie zombie, HorizontalDirection direction, ClimbTarget target, double radius,
            int maxHeight, double supportFloorY) {
        double targetX = target.surface().m_123341_() + 0.5;
        double targetZ = target.surface().m_123343_() + 0.5;
        double minX = Math.min(zombie.m_20185_(), targetX) - radius;
        double maxX = Math.max(zombie.m_20185_(), targetX) + radius;
        double minZ = Math.min(zombie.m_20189_(), targetZ) - radius;
        double maxZ = Math.max(zombie.m_20189_(), targetZ) + radius;
        return new AABB(minX - Math.abs(direction.z()) * radius, supportFloorY - 1.0, minZ - Math.abs(direction.x()) * radius,
                maxX + Math.abs(direction.z()) * radius, Math.max(target.surface().m_123342_() + 2.0, supportFloorY + maxHeight + 3.0),
                maxZ + Math.abs(direction.x()) * radius);
    }

    // Lowest dry surface found behind the zombie along its climb direction.
    private static double massClimbSupportFloor(ServerLevel level, Zombie zombie, HorizontalDirection direction) {
        double best = zombie.m_20186_();
        double[] probes = {0.0, -0.45, -0.90, -1.45, -2.10, -2.90};
        for (double probe : probes) {
            int x = Mth.m_14107_(zombie.m_20185_() + direction.x() * probe);
            int z = Mth.m_14107_(zombie.m_20189_() + direction.z() * probe);
            BlockPos surface = HordeTerrain.surfacePosition(level, x, z);
            if (surface != null && HordeTerrain.isDrySurface(level, surface) && surface.m_123342_() <= zombie.m_20186_() + 1.0) {
                best = Math.min(best, surface.m_123342_());
            }
        }
        return best;
    }

    private static void markMassClimbSupportLayers(int[] layerCoverage, double supportFloorY, int targetSurfaceY, Zombie support, long gameTime) {
        AABB supportBox = support.m_20191_();
        double supportBonus = isMassClimbing(support, gameTime) ? 0.95 : 0.65;
        double supportedTop = Math.min(targetSurfaceY + 0.75, supportBox.f_82292_ + supportBonus);
        int minLayer = Math.max(0, Mth.m_14107_(supportBox.f_82289_ - supportFloorY - 0.15));
        int maxLayer = Math.min(layerCoverage.length - 1, Mth.m_14107_(supportedTop - supportFloorY));
        for (int layer = minLayer; layer <= maxLayer; layer++) {
            layerCoverage[layer]++;
        }
    }

    private static double contiguousMassClimbSupportCeiling(double supportFloorY, int[] layerCoverage) {
        double ceiling = supportFloorY + 0.85;
        for (int layer = 0; layer < layerCoverage.length; layer++) {
            if (layerCoverage[layer] < massClimbLayerRequirement(layer)) {
                break;
            }
            ceiling = supportFloorY + layer + 1.35;
        }
        return ceiling;
    }

    private static int massClimbBaseRequirement() {
        int required = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies);
        if (required <= 1) {
            return required;
        }
        return Mth.m_14045_((int) Math.ceil(required * 0.45), 2, 4);
    }

    private static int massClimbLayerRequirement(int layer) {
        if (layer <= 3) {
            return 1;
        }
        return Math.min(3, 1 + (layer - 3) / 4);
    }

    private static boolean isMassClimbing(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        return data.m_128471_("they_are_legion.mass_climb_active")
                && data.m_128454_("they_are_legion.mass_climb_until") >= gameTime;
    }

    private static int supportedClimbHeight(int supportCount) {
        int required = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies);
        if (supportCount < required) {
            return 0;
        }
        int perExtraBlock = Math.max(1, LegionConfig.physicalMassClimbZombiesPerExtraBlock);
        int surplus = Math.max(0, supportCount - required);
        int extraHeight = surplus / perExtraBlock;
        int densityBonus = Mth.m_14107_(Math.sqrt(surplus) * 0.45);
        return Math.min(Math.max(1, LegionConfig.physicalMassClimbMaxHeightBlocks), 2 + extraHeight + densityBonus);
    }

    private static boolean applyMassClimbStep(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            ClimbTarget target, MassClimbSupport support, long gameTime) {
        double stability = (double) Math.max(0, support.totalCount() - Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies))
                / Math.max(1, LegionConfig.physicalMassClimbZombiesPerExtraBlock);
        double verticalStep = Mth.m_14008_(0.18 + stability * 0.018, 0.20, 0.34);
        Optional<WallAssault> activeAssault = activeWallAssault(horde, gameTime);
        boolean wallCrestTarget = activeAssault.isPresent() && isWallCrestTarget(target, activeAssault.get());
        boolean wallAssaultClimb = activeAssault.isPresent()
                && (isWallAssaultTarget(target) || wallCrestTarget)
                && isInWallAssaultCorridor(zombie, activeAssault.get(), 3.4, 5.75, 2.5)
                && !isPastWallAssault(zombie, activeAssault.get());
        double supportedCeiling = support.supportedCeiling();
        if (wallAssaultClimb) {
            supportedCeiling = Math.max(supportedCeiling, activeAssault.get().virtualCeiling());
        }
        double nextY = Math.min(target.surface().m_123342_(), Math.min(zombie.m_20186_() + verticalStep, supportedCeiling));
        if (nextY <= zombie.m_20186_() + 0.08) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_CEILING_REJECTED);
            return false;
        }

        boolean nearTop = nextY >= target.surface().m_123342_() - 0.35;
        double sideX = -direction.z();
        double sideZ = direction.x();
        double sway = massClimbLateralSway(zombie, horde, direction, gameTime);
        double nextX = zombie.m_20185_() + direction.x() * 0.055 + sideX * sway;
        double nextZ = zombie.m_20189_() + direction.z() * 0.055 + sideZ * sway;
        if (nearTop) {
            double topX = target.surface().m_123341_() + 0.5;
            double topZ = target.surface().m_123343_() + 0.5;
            double topDx = topX - zombie.m_20185_();
            double topDz = topZ - zombie.m_20189_();
            double topDistance = Math.sqrt(topDx * topDx + topDz * topDz);
            if (topDistance > 0.0001) {
                double topStep = Math.min(topDistance, 0.16);
                nextX = zombie.m_20185_() + topDx / topDistance * topStep;
                nextZ = zombie.m_20189_() + topDz / topDistance * topStep;
            }
        }
        AABB targetBox = zombie.m_20191_().m_82386_(nextX - zombie.m_20185_(), nextY - zombie.m_20186_(), nextZ - zombie.m_20189_());
        boolean usedWallVerticalRetry = false;
        boolean safePlacement = isBlockSafePlacement(level, zombie, targetBox);
        if (!safePlacement && (nearTop || wallAssaultClimb)) {
            // Retry as a purely vertical step when the sideways move is blocked.
            nextX = zombie.m_20185_();
            nextZ = zombie.m_20189_();
            targetBox = zombie.m_20191_().m_82386_(0.0, nextY - zombie.m_20186_(), 0.0);
            safePlacement = isBlockSafePlacement(level, zombie, targetBox);
            usedWallVerticalRetry = safePlacement && wallAssaultClimb;
        }
        if (!safePlacement) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_PLACEMENT_REJECTED);
            return false;
        }
        if (!hasMassClimbStepSupport(level, zombie, horde, direction, target, targetBox, support, nearTop, wallAssaultClimb, gameTime)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_SUPPORT_REJECTED);
            return false;
        }
        if (!level.m_45756_(zombie, targetBox) && !canMassClimbThroughLegion(level, zombie, horde, targetBox)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_ENTITY_COLLISION_REJECTED);
            return false;
        }

        alignWithMovement(zombie, direction.x(), direction.z());
        zombie.m_21573_().m_26573_();
        zombie.f_19789_ = 0.0F;
        Vec3 climbMove = new Vec3(nextX - zombie.m_20185_(), nextY - zombie.m_20186_(), nextZ - zombie.m_20189_());
        double beforeY = zombie.m_20186_();
        zombie.m_6478_(MoverType.SELF, climbMove);
        if (zombie.m_20186_() < beforeY + 0.05) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_NO_VERTICAL_PROGRESS);
            return false;
        }

        if (nearTop) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_TOP_STEPS);
            rememberVirtualMassSupport(zombie, target.surface().m_123342_(), gameTime);
            rememberWallBreachTarget(level, zombie, horde, direction, target, gameTime);
        }
        if (wallCrestTarget) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_CREST_TARGETS);
        }
        if (usedWallVerticalRetry) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_WALL_VERTICAL_RETRY_USED);
        }
        zombie.m_20334_(climbMove.f_82479_ * 0.35, 0.0, climbMove.f_82481_ * 0.35);
        zombie.f_19812_ = false;
        beginMassClimbState(zombie, gameTime);
        HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMBS);
        return true;
    }

    private static void applyWallBraceShuffle(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            long gameTime) {
        if (!shouldRunStaggered(zombie, gameTime, 4)) {
            return;
        }
        double sideSign = stableSignedUnit(zombie, horde, 109);
        double sideX = -direction.z();
        double sideZ = direction.x();
        double moveX = direction.x() * 0.018 + sideX * sideSign * 0.026;
        double moveZ = direction.z() * 0.018 + sideZ * sideSign * 0.026;
        AABB targetBox = zombie.m_20191_().m_82386_(moveX, 0.0, moveZ);
        if (!isBlockSafePlacement(level, zombie, targetBox)) {
            return;
        }
        if (!level.m_45756_(zombie, targetBox) && !canMassClimbThroughLegion(level, zombie, horde, targetBox)) {
            return;
        }
        zombie.m_6478_(MoverType.SELF, new Vec3(moveX, 0.0, moveZ));
        alignWithMovement(zombie, moveX, moveZ);
    }

    private static boolean hasMassClimbStepSupport(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            ClimbTarget target, AABB targetBox, MassClimbSupport support, boolean nearTop, boolean wallAssaultClimb, long gameTime) {
        if (wallAssaultClimb && hasWallAssaultVirtualSupport(horde, targetBox, gameTime)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_WALL_ASSAULT_SUPPORT_USED);
            return true;
        }
        if (nearTop && hasVirtualMassSupport(zombie, targetBox, gameTime)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_VIRTUAL_SUPPORT_USED);
            return true;
        }
        if (!nearTop) {
            if (hasBlockFooting(level, zombie, targetBox)) {
                return true;
            }
        }
        if (targetBox.f_82289_ <= support.supportFloorY() + 0.85 && support.baseCount() >= massClimbBaseRequirement()) {
            return true;
        }
        AABB footSupportBox = new AABB(
                targetBox.f_82288_ - 0.25,
                targetBox.f_82289_ - 0.95,
                targetBox.f_82290_ - 0.25,
                targetBox.f_82291_ + 0.25,
                targetBox.f_82289_ + 0.20,
                targetBox.f_82293_ + 0.25
        );
        int contacts = 0;
        int neededContacts = targetBox.f_82289_ <= support.supportFloorY() + 2.25 ? 1 : 2;
        if (nearTop) {
            neededContacts = Math.max(neededContacts, massClimbTopEntryContactRequirement(target.heightGain()));
        }
        for (Entity entity : level.m_45933_(zombie, footSupportBox)) {
            if (!isSameHordeZombie(entity, horde) || entity.m_213877_()) {
                continue;
            }
            AABB box = entity.m_20191_();
            if (box.f_82292_ < targetBox.f_82289_ - 0.80 || box.f_82289_ > targetBox.f_82289_ + 0.20) {
                continue;
            }
            if (!hasHorizontalOverlap(targetBox, box, 0.08)) {
                continue;
            }
            if (!isInMassClimbLane(zombie, direction, entity, LegionConfig.physicalMassClimbSupportRadiusBlocks)) {
                continue;
            }
            contacts++;
            if (contacts >= neededContacts) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasBlockFooting(ServerLevel level, Zombie zombie, AABB targetBox) {
        AABB footBox = new AABB(
                targetBox.f_82288_ + 0.08,
                targetBox.f_82289_ - 0.10,
                targetBox.f_82290_ + 0.08,
                targetBox.f_82291_ - 0.08,
                targetBox.f_82289_ + 0.02,
                targetBox.f_82293_ - 0.08
        );
        return level.m_186434_(zombie, footBox).iterator().hasNext();
    }

    private static void rememberWallAssault(SimulatedHorde horde, HorizontalDirection direction, ClimbTarget target,
            MassClimbSupport support, long gameTime) {
        if (horde == null || direction.lengthSqr() < 0.0001 || !isWallAssaultTarget(target)) {
            return;
        }
        double surfaceX = target.surface().m_123341_() + 0.5;
        double surfaceZ = target.surface().m_123343_() + 0.5;
        double approachDistance = Mth.m_14008_(target.distance() + 0.95, 1.35, 3.60);
        double approachX = surfaceX - direction.x() * approachDistance;
        double approachZ = surfaceZ - direction.z() * approachDistance;
        double countCeiling = support.supportFloorY() + supportedClimbHeight(support.totalCount()) + 0.95;
        double virtualCeiling = Math.min(target.surface().m_123342_() + 1.35, Math.max(support.supportedCeiling() + 0.85, countCeiling));
        WALL_ASSAULTS.put(horde.id(), new WallAssault(surfaceX, target.surface().m_123342_(), surfaceZ,
                approachX, support.supportFloorY(), approachZ,
                direction.x(), direction.z(), virtualCeiling, support.totalCount(), gameTime + WALL_ASSAULT_MEMORY_TICKS));
        HordeFlowStats.increment(HordeFlowStats.Counter.WALL_ASSAULTS_REMEMBERED);
    }

    private record HorizontalDirection(double x, double z) {
        private double lengthSqr() {
            return x * x + z * z;
        }
    }

    private record ClimbTarget(BlockPos surface, double heightGain, double distance) {
    }

    private record MassClimbSupport(int totalCount, int baseCount, int laneCount, int wallBraceCount, int wallBraceRequirement,
            double supportFloorY, double supportedCeiling) {
        private boolean hasBaseMass() {
            int required = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies);
            int baseRequirement = massClimbBaseRequirement();
            return totalCount >= required
                    && baseCount >= baseRequirement
                    && laneCount >= baseRequirement
                    && wallBraceCount >= wallBraceRequirement
                    && supportedCeiling > supportFloorY + 0.35;
        }
    }

    private record WallAssault(double surfaceX, double surfaceY, double surfaceZ, double approachX, double approachY, double approachZ,
            double directionX, double directionZ, double virtualCeiling, int supportCount, long expiresAt) {
    }
}
