package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private static final Map<UUID, FlowField> FLOW_FIELDS = new HashMap<>();
    private static final Map<UUID, ThreatTarget> THREAT_TARGETS = new HashMap<>();
    private static final Map<UUID, WallAssault> WALL_ASSAULTS = new HashMap<>();
    private static final Map<UUID, Long> LAST_PLAYER_PURSUIT_REFRESH = new HashMap<>();

    private static void dampenCrowdImpulse(Zombie zombie) {
        if (!zombie.m_6084_() || zombie.m_5448_() != null) {
            return;
        }

        Vec3 movement = zombie.m_20184_();
        double horizontalSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        if (horizontalSqr <= 0.17639999999999997 && Math.abs(movement.f_82480_) <= 0.35) {
            return;
        }

        double horizontalScale = horizontalSqr <= 0.17639999999999997 ? 1.0 : Math.sqrt(0.17639999999999997 / horizontalSqr);
        zombie.m_20334_(
            movement.f_82479_ * horizontalScale,
            Mth.m_14008_(movement.f_82480_, -0.35, 0.35),
            movement.f_82481_ * horizontalScale
        );
        zombie.f_19812_ = false;
    }

    private static void stabilizeActiveMassClimber(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (!isMassClimbing(zombie, gameTime)) {
            return;
        }

        Vec3 movement = zombie.m_20184_();
        Optional<WallAssault> assault = activeWallAssault(horde, gameTime);
        if (assault.isPresent() && !hasRecentWallDeckSwitch(zombie, gameTime) && zombie.m_20186_() >= assault.get().approachY() + 0.75
            && isInWallAssaultCorridor(zombie, assault.get(), 3.4, 5.5, 2.5) && !isPastWallAssault(zombie, assault.get())) {
            WallAssault wall = assault.get();
            double sideX = -wall.directionZ();
            double sideZ = wall.directionX();
            double forward = movement.f_82479_ * wall.directionX() + movement.f_82481_ * wall.directionZ();
            double lateral = movement.f_82479_ * sideX + movement.f_82481_ * sideZ;
            forward = Mth.m_14008_(forward, -0.035, 0.16);
            lateral = Mth.m_14008_(lateral, -0.03, 0.03);
            double x = wall.directionX() * forward + sideX * lateral;
            double z = wall.directionZ() * forward + sideZ * lateral;
            if (wouldImpulseEnterBlock(level, zombie, x, z)) {
                x = wall.directionX() * Math.max(0.0, forward);
                z = wall.directionZ() * Math.max(0.0, forward);
            }
            if (wouldImpulseEnterBlock(level, zombie, x, z)) {
                x = 0.0;
                z = 0.0;
            }
            zombie.m_20334_(x, movement.f_82480_, z);
            zombie.f_19812_ = false;
            return;
        }

        double horizontalSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        if (horizontalSqr <= 0.0324
            && !wouldImpulseEnterBlock(level, zombie, movement.f_82479_, movement.f_82481_)) {
            return;
        }

        double scale = horizontalSqr <= 0.0324
            ? 1.0
            : Math.sqrt(0.0324 / horizontalSqr);
        double x = movement.f_82479_ * scale;
        double z = movement.f_82481_ * scale;
        if (wouldImpulseEnterBlock(level, zombie, x, z)) {
            x = 0.0;
            z = 0.0;
        }
        zombie.m_20334_(x, movement.f_82480_, z);
        zombie.f_19812_ = false;
    }

    private static boolean wouldImpulseEnterBlock(ServerLevel level, Zombie zombie, double x, double z) {
        if (x * x + z * z < 1.0E-7) {
            return false;
        }
        AABB box = zombie.m_20191_().m_82386_(x, 0.0, z).m_165897_(0.02, 0.0, 0.02);
        return level.m_186434_(zombie, box).iterator().hasNext()
            || level.m_186437_(zombie, box.m_165897_(0.05, 0.02, 0.05));
    }

    private static void alignWithMovement(Zombie zombie, double dx, double dz) {
        if (dx * dx + dz * dz < 0.000001) {
            return;
        }

        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        zombie.m_146922_(yaw);
        zombie.f_20883_ = yaw;
        zombie.f_20885_ = yaw;
    }

    private static boolean shouldRunStaggered(Zombie zombie, long gameTime, int intervalTicks) {
        int interval = Math.max(1, intervalTicks);
        return Math.floorMod(gameTime + zombie.m_19879_(), interval) == 0;
    }

    private static double nearestPlayerDistanceSqr(ServerLevel level, Zombie zombie) {
        double nearest = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_()) {
                nearest = Math.min(nearest, zombie.m_20280_(player));
            }
        }
        return nearest;
    }

    private static boolean isPathfinderCohortAgent(SimulatedHorde horde, Zombie zombie) {
        if (!LegionConfig.physicalGroupFlowEnablePathfinderCohorts) {
            return true;
        }

        CohortSlot slot = cohortSlot(horde, zombie);
        if (slot.cohortCount() >= slot.physicalScale()) {
            return true;
        }

        return slot.memberIndex() == 0;
    }

    private static CohortSlot cohortSlot(SimulatedHorde horde, Zombie zombie) {
        int physicalScale = Math.max(1, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        CohortLayout layout = cohortLayout(physicalScale);
        int slot = crowdSlotIndex(zombie, physicalScale);
        int cohortCount = layout.cohortCount();
        int cohortSize = layout.cohortSize();
        int cohortIndex = Math.min(cohortCount - 1, slot / cohortSize);
        int memberIndex = slot % cohortSize;

        CompoundTag data = zombie.getPersistentData();
        data.m_128405_("they_are_legion.crowd_slot_index", slot);
        data.m_128405_("they_are_legion.crowd_slot_cohort", cohortIndex);
        data.m_128405_("they_are_legion.crowd_slot_member", memberIndex);
        return new CohortSlot(physicalScale, cohortCount, cohortSize, cohortIndex, memberIndex);
    }

    private static int crowdSlotIndex(Zombie zombie, int physicalScale) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128441_("they_are_legion.crowd_slot_index")) {
            return Math.floorMod(data.m_128451_("they_are_legion.crowd_slot_index"), Math.max(1, physicalScale));
        }
        return Math.floorMod(zombie.m_20148_().hashCode(), Math.max(1, physicalScale));
    }

    private static CohortLayout cohortLayout(int physicalScale) {
        int cohortCount = pathfinderBudget(physicalScale);
        int cohortSize = Math.max(1, (int) Math.ceil(physicalScale / (double) cohortCount));
        return new CohortLayout(cohortCount, cohortSize);
    }

    private static int pathfinderBudget(int physicalScale) {
        int divisor = Math.max(1, LegionConfig.physicalGroupFlowPathfinderDivisor);
        int fromDivisor = (int) Math.ceil(physicalScale / (double) divisor);
        int minAgents = Math.max(1, LegionConfig.physicalGroupFlowPathfinderMinAgents);
        int maxAgents = Math.max(1, LegionConfig.physicalGroupFlowPathfinderMaxAgents);
        return Math.min(physicalScale, Math.min(maxAgents, Math.max(minAgents, fromDivisor)));
    }

    private static int adaptiveRepathInterval(SimulatedHorde horde) {
        int configured = Math.max(1, LegionConfig.physicalGroupFlowRepathIntervalTicks);
        int physicalScale = HordeSpawner.desiredPhysicalZombiesForHorde(horde);
        if (physicalScale >= 4000) {
            return Math.max(configured, 80);
        }
        if (physicalScale >= 2000) {
            return Math.max(configured, 60);
        }
        if (physicalScale >= 1000) {
            return Math.max(configured, 45);
        }
        if (physicalScale >= 500) {
            return Math.max(configured, 32);
        }
        return configured;
    }

    private static int followerFlowInterval(SimulatedHorde horde) {
        return Math.max(8, adaptiveRepathInterval(horde) / 3);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double directTargetRange() {
        return Math.min(
            Math.max(1.0, LegionConfig.physicalGroupFlowTargetRangeBlocks),
            Math.max(1.0, LegionConfig.physicalGroupFlowDirectTargetRangeBlocks)
        );
    }

    public static double aggressiveTargetRange(SimulatedHorde horde, long gameTime) {
        return horde != null && horde.hasPlayerPursuitMemory(gameTime) ? directPlayerEngageRange() : directTargetRange();
    }

    private static double playerPursuitTargetRange() {
        double configuredRange = Math.max(1.0, LegionConfig.physicalGroupFlowTargetRangeBlocks);
        double gunfireRange = Math.max(1, LegionConfig.taczGunfireAlertRadiusChunks) * 16.0;
        double pursuitLoseRange = Math.max(16.0, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        return Math.min(pursuitLoseRange, Math.max(configuredRange, gunfireRange));
    }

    private static double playerAlertSpeedMultiplier() {
        return Mth.m_14008_(LegionConfig.playerAlertSpeedMultiplier, 0.5, 3.0);
    }

    private static double directPlayerEngageRange() {
        return Math.max(directTargetRange(), Math.min(42.0, Math.max(1.0, LegionConfig.physicalPlayerNoticeRangeBlocks)));
    }

    private static boolean shouldUseDirectCombatTarget(Zombie zombie, ServerPlayer player, SimulatedHorde horde, long gameTime) {
        Optional<WallAssault> assault = activeWallAssault(horde, gameTime);
        if (horde != null && horde.hasPlayerPursuitMemory(gameTime) && hasPendingWallBreachTarget(zombie, gameTime)) {
            if (assault.isPresent() && (canSwitchToDeckTarget(zombie, player, assault.get())
                || canAttackFromWallCrest(zombie, player, assault.get()))) {
                return true;
            }
            return false;
        }
        if (assault.isPresent() && isInWallAssaultCorridor(zombie, assault.get(), 3.9, 7.5, 3.0) && !isPastWallAssault(zombie, assault.get())) {
            if (!canSwitchToDeckTarget(zombie, player, assault.get())
                && !canAttackFromWallCrest(zombie, player, assault.get())) {
                return false;
            }
            return true;
        }

        double range = horde != null && horde.hasPlayerPursuitMemory(gameTime) ? directPlayerEngageRange() : directTargetRange();
        return zombie.m_20280_(player) <= range * range;
    }

    private static boolean canAttackFromWallCrest(Zombie zombie, LivingEntity target, WallAssault assault) {
        return zombie.m_20186_() >= assault.surfaceY() - 0.35
            && Math.abs(target.m_20186_() - zombie.m_20186_()) <= 1.85
            && zombie.m_20280_(target) <= attackReachSqr(zombie, target) * 1.35;
    }

    private static void releaseWallBreachForDeckTarget(Zombie zombie, SimulatedHorde horde, LivingEntity target, long gameTime) {
        if (!hasPendingWallBreachTarget(zombie, gameTime)) {
            return;
        }

        Optional<WallAssault> assault = activeWallAssault(horde, gameTime);
        if (assault.isEmpty() || !canSwitchToDeckTarget(zombie, target, assault.get())) {
            return;
        }

        clearWallBreachTarget(zombie);
        rememberWallDeckSwitch(zombie, gameTime);
        HordeFlowStats.increment(HordeFlowStats.Counter.WALL_DECK_TARGET_SWITCHES);
    }

    private static boolean canSwitchToDeckTarget(Zombie zombie, LivingEntity target, WallAssault assault) {
        if (!isOnWallDeck(zombie, assault) || Math.abs(target.m_20186_() - zombie.m_20186_()) > 2.25) {
            return false;
        }

        double range = target instanceof ServerPlayer
            ? Math.max(8.0, Math.min(24.0, directPlayerEngageRange()))
            : Math.max(8.0, Math.min(18.0, externalThreatTargetRange()));
        return zombie.m_20280_(target) <= range * range;
    }

    private static boolean isOnWallDeck(Zombie zombie, WallAssault assault) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        double lateral = dx * -assault.directionZ() + dz * assault.directionX();
        double deckDepth = Math.max(4.0, 3.25);
        return zombie.m_20186_() >= assault.surfaceY() - 0.35
            && forward >= 2.35
            && forward <= deckDepth
            && Math.abs(lateral) <= 4.4;
    }

    private static void rememberWallDeckSwitch(Zombie zombie, long gameTime) {
        zombie.getPersistentData().m_128356_("they_are_legion.wall_deck_switch_until", gameTime + 60L);
    }

    private static boolean hasRecentWallDeckSwitch(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        long until = data.m_128454_("they_are_legion.wall_deck_switch_until");
        if (until < gameTime) {
            data.m_128473_("they_are_legion.wall_deck_switch_until");
            return false;
        }
        return until > 0L;
    }

    private static Optional<ServerPlayer> playerPursuitTarget(ServerLevel level, SimulatedHorde horde, long gameTime) {
        if (horde == null) {
            return Optional.empty();
        }

        Optional<HordePursuitCoordinator.PursuitTarget> pursuit = HordePursuitCoordinator.activeTarget(level, horde, gameTime);
        if (pursuit.isPresent() && pursuit.get().player() != null) {
            return Optional.of(pursuit.get().player());
        }

        if (!horde.hasPlayerPursuitMemory(gameTime)) {
            return Optional.empty();
        }

        ThreatTarget threat = THREAT_TARGETS.get(horde.id());
        if (threat != null) {
            if (threat.expiresAt() < gameTime) {
                THREAT_TARGETS.remove(horde.id());
            } else {
                if (level.m_46003_(threat.entityId()) instanceof ServerPlayer player && isValidExternalThreat(player)) {
                    return Optional.of(player);
                }
                Entity entity = level.m_8791_(threat.entityId());
                if (entity instanceof ServerPlayer loadedPlayer && isValidExternalThreat(loadedPlayer)) {
                    return Optional.of(loadedPlayer);
                }
            }
        }

        double range = Math.max(16.0, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        double rangeSqr = range * range;
        ServerPlayer nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (!isValidExternalThreat(player)) {
                continue;
            }
            double distance = horde.distanceToSqr(player.m_20185_(), player.m_20189_());
            if (distance <= rangeSqr && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return Optional.ofNullable(nearest);
    }

    private static boolean refreshPlayerPursuit(SimulatedHorde horde, ServerPlayer player, long gameTime) {
        Long lastRefresh = LAST_PLAYER_PURSUIT_REFRESH.get(horde.id());
        if (lastRefresh != null && lastRefresh == gameTime) {
            return false;
        }
        LAST_PLAYER_PURSUIT_REFRESH.put(horde.id(), gameTime);
        rememberThreat(horde, player, gameTime);

        int escalationCohorts = Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        boolean degraded = horde.maintainPlayerPursuit(
            player.m_20185_(),
            player.m_20189_(),
            escalationCohorts,
            gameTime,
            HordePursuitCoordinator.shouldForceRoute(horde, gameTime)
        );
        return degraded;
    }

    private static void facePursuitTarget(Zombie zombie, ServerPlayer player, SimulatedHorde horde) {
        double yawJitter = stableSignedUnit(zombie, horde, 67) * 1.2;
        zombie.m_21563_().m_24950_(
            player.m_20185_(),
            player.m_20188_() + yawJitter * 0.04,
            player.m_20189_(),
            22.0F,
            24.0F
        );
        zombie.m_21561_(true);
    }

    private static double individualPursuitSpeedMultiplier(Zombie zombie, SimulatedHorde horde) {
        return 1.0 + stableUnit(zombie, horde, 83) * 0.20;
    }

    private static double stableSignedUnit(Zombie zombie, SimulatedHorde horde, int salt) {
        return stableUnit(zombie, horde, salt) * 2.0 - 1.0;
    }

    // Deterministic value in [0, 1] mixed from the zombie id, the horde id and the salt.
    private static double stableUnit(Zombie zombie, SimulatedHorde horde, int salt) {
        long value = zombie.m_20148_().getMostSignificantBits()
            ^ Long.rotateLeft(zombie.m_20148_().getLeastSignificantBits(), 17)
            ^ Long.rotateLeft(horde.id().getMostSignificantBits(), 31)
            ^ Long.rotateLeft(horde.id().getLeastSignificantBits(), 7)
            ^ ((long) salt * -7046029254386353131L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (value & ((1L << 21) - 1L)) / (double) ((1L << 21) - 1L);
    }

    private static double externalThreatTargetRange() {
        return Math.max(directTargetRange(), Math.max(1.0, LegionConfig.externalThreatTargetRangeBlocks));
    }

    private static void pruneFlowFields(long gameTime) {
        Iterator<Map.Entry<UUID, FlowField>> iterator = FLOW_FIELDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, FlowField> entry = iterator.next();
            if (gameTime - entry.getValue().updatedGameTime() > 600L) {
                iterator.remove();
            }
        }
    }

    private static void pruneWallAssaults(long gameTime) {
        Iterator<Map.Entry<UUID, WallAssault>> iterator = WALL_ASSAULTS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAt() < gameTime) {
                iterator.remove();
            }
        }
    }

    private static void pruneThreatTargets(long gameTime) {
        Iterator<Map.Entry<UUID, ThreatTarget>> iterator = THREAT_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAt() < gameTime) {
                iterator.remove();
            }
        }
        LAST_PLAYER_PURSUIT_REFRESH.entrySet().removeIf(entry -> gameTime - entry.getValue() > 600L);
    }

    private record CohortSlot(int physicalScale, int cohortCount, int cohortSize, int cohortIndex, int memberIndex) {
    }

    private record CohortLayout(int cohortCount, int cohortSize) {
    }

    private record DetachedCohort(int cohortIndex, UUID playerId, double targetX, double targetZ, long expiresAt) {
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

    private record FlowField(long updatedGameTime, Vec3 waypoint, Vec3 rally, double directionX, double directionZ, double tangentX, double tangentZ) {
    }

    private record FlowDestination(Vec3 position, double speedMultiplier, double directionX, double directionZ, double correctionWeight) {
    }

    private record DirectStep(double x, double y, double z, double moveX, double moveZ, boolean crowdSlide) {
    }

    private record StoredDirectFlowTarget(Vec3 position, double speed, boolean snapToSurface, double forwardX, double forwardZ, double correctionWeight) {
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
            int baseRequirement = HordeGroupFlow.massClimbBaseRequirement();
            return totalCount >= required
                && baseCount >= baseRequirement
                && laneCount >= baseRequirement
                && wallBraceCount >= wallBraceRequirement
                && supportedCeiling > supportFloorY + 0.35;
        }
    }

    private record ThreatTarget(UUID entityId, double lastKnownX, double lastKnownZ, long expiresAt) {
    }
}
