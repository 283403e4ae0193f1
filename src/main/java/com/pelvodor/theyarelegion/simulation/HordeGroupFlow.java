package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private record FlowDestination(Vec3 position, double speedMultiplier, double directionX, double directionZ,
            double correctionWeight) {
    }

    private record WallAssault(double surfaceX, double surfaceY, double surfaceZ, double approachX, double approachY,
            double approachZ, double directionX, double directionZ, double virtualCeiling, int supportCount,
            long expiresAt) {
    }

    private record FlowField(long updatedGameTime, Vec3 waypoint, Vec3 rally, double directionX, double directionZ,
            double tangentX, double tangentZ) {
    }

    private record CohortLayout(int cohortCount, int cohortSize) {
    }

    private record DetachedCohort(int cohortIndex, UUID playerId, double targetX, double targetZ, long expiresAt) {
    }

    private record ThreatTarget(UUID entityId, double lastKnownX, double lastKnownZ, long expiresAt) {
    }
    private static final double MAX_PASSIVE_IMPULSE_SQR = 0.17639999999999997D;
    private static final double MAX_PASSIVE_VERTICAL_IMPULSE = 0.35D;
    private static final double MAX_ACTIVE_CLIMB_IMPULSE_SQR = 0.0324D;
    private static final int CROWD_SLIDE_MAX_DIRECT_CONTACTS = 1;
    private static final int CROWD_SLIDE_MAX_LOCAL_CONTACTS = 3;
    private static final double MASS_CLIMB_LOW_STEP_GRACE_BLOCKS = 0.85D;
    private static final double MASS_CLIMB_ENTITY_SUPPORT_DEPTH_BLOCKS = 0.95D;
    private static final double MASS_CLIMB_ENTITY_SUPPORT_OVERLAP_BLOCKS = 0.20D;
    private static final double MASS_CLIMB_MAX_VERTICAL_STEP_BLOCKS = 0.34D;
    private static final double MASS_CLIMB_FRONT_BRACE_DISTANCE_BLOCKS = 0.72D;
    private static final double MASS_CLIMB_WALL_BRACE_DEPTH_BLOCKS = 0.95D;
    private static final double MASS_CLIMB_WALL_BRACE_LATERAL_BLOCKS = 2.25D;
    private static final double MASS_CLIMB_TOP_HORIZONTAL_STEP_BLOCKS = 0.16D;
    private static final double MASS_CLIMB_CREST_FINISH_MAX_GAIN_BLOCKS = 1.15D;
    private static final double MASS_CLIMB_FORWARD_STEP_BLOCKS = 0.055D;
    private static final double MASS_CLIMB_LATERAL_SWAY_BLOCKS = 0.035D;
    private static final int MASS_CLIMB_STEP_COOLDOWN_CAP_TICKS = 3;
    private static final int MASS_CLIMB_STEP_JITTER_TICKS = 2;
    private static final int MASS_CLIMB_ACTIVE_GRACE_TICKS = 4;
    private static final double WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS = 1.75D;
    private static final double WALL_CREST_MIN_HEIGHT_GAIN_BLOCKS = 0.18D;
    private static final double WALL_BREACH_DISTANCE_BLOCKS = 3.25D;
    private static final double WALL_BREACH_COMPLETE_DISTANCE_BLOCKS = 1.25D;
    private static final double WALL_DECK_SWITCH_FORWARD_BLOCKS = 2.35D;
    private static final int WALL_BREACH_MEMORY_TICKS = 80;
    private static final int WALL_DECK_SWITCH_MEMORY_TICKS = 60;
    private static final double WALL_BREACH_PRESSURE_DAMAGE_RANGE_BLOCKS = 1.85D;
    private static final int WALL_BREACH_PRESSURE_DAMAGE_COOLDOWN_TICKS = 18;
    private static final int VIRTUAL_MASS_SUPPORT_TICKS = 60;
    private static final int WALL_ASSAULT_MEMORY_TICKS = 160;
    private static final double WALL_ASSAULT_LANE_HALF_WIDTH_BLOCKS = 2.65D;
    private static final double WALL_ASSAULT_FRONT_DEPTH_BLOCKS = 2.4D;
    private static final double WALL_ASSAULT_BACK_DEPTH_BLOCKS = 1.85D;
    private static final double WALL_ASSAULT_CENTER_PULL_BLOCKS = 0.055D;
    private static final double WALL_ASSAULT_SWAY_BLOCKS = 0.012D;
    private static final double WALL_ASSAULT_MAX_FORWARD_IMPULSE = 0.160D;
    private static final double WALL_ASSAULT_MAX_BACKWARD_IMPULSE = 0.035D;
    private static final double WALL_ASSAULT_MAX_LATERAL_IMPULSE = 0.030D;
    private static final double DIRECT_SURFACE_MAX_STEP_UP_BLOCKS = 1.25D;
    private static final double DIRECT_SURFACE_MAX_STEP_DOWN_BLOCKS = 3.0D;
    private static final double RESCUE_MAX_SURFACE_STEP_UP_BLOCKS = 1.1D;
    private static final double RESCUE_MAX_SURFACE_STEP_DOWN_BLOCKS = 2.25D;
    private static final double PATH_PREFETCH_MIN_DISTANCE_BLOCKS = 2.25D;
    private static final double PATH_PREFETCH_MAX_DISTANCE_BLOCKS = 7.5D;
    private static final String PASSIVE_NOTICE_UNTIL_TAG = "they_are_legion.passive_notice_until";
    private static final String LIGHTWEIGHT_AI_TAG = "they_are_legion.lightweight_ai";
    private static final String NEXT_LIGHTWEIGHT_ATTACK_TAG = "they_are_legion.next_lightweight_attack";
    private static final String LAST_NAV_X_TAG = "they_are_legion.last_nav_x";
    private static final String LAST_NAV_Y_TAG = "they_are_legion.last_nav_y";
    private static final String LAST_NAV_Z_TAG = "they_are_legion.last_nav_z";
    private static final String LAST_NAV_TICK_TAG = "they_are_legion.last_nav_tick";
    private static final String DISTANT_SIMPLIFIED_AI_TAG = "they_are_legion.distant_simplified_ai";
    private static final String DISTANT_WAKE_UNTIL_TAG = "they_are_legion.distant_wake_until";
    private static final String FLOW_TARGET_X_TAG = "they_are_legion.flow_target_x";
    private static final String FLOW_TARGET_Y_TAG = "they_are_legion.flow_target_y";
    private static final String FLOW_TARGET_Z_TAG = "they_are_legion.flow_target_z";
    private static final String FLOW_TARGET_SPEED_TAG = "they_are_legion.flow_target_speed";
    private static final String FLOW_TARGET_UNTIL_TAG = "they_are_legion.flow_target_until";
    private static final String FLOW_TARGET_SNAP_TAG = "they_are_legion.flow_target_snap";
    private static final String FLOW_TARGET_PURSUIT_TAG = "they_are_legion.flow_target_pursuit";
    private static final String FLOW_TARGET_ROUTE_VERSION_TAG = "they_are_legion.flow_target_route_version";
    private static final String FLOW_FORWARD_X_TAG = "they_are_legion.flow_forward_x";
    private static final String FLOW_FORWARD_Z_TAG = "they_are_legion.flow_forward_z";
    private static final String FLOW_CORRECTION_TAG = "they_are_legion.flow_correction";
    private static final String FLOW_BLOCKED_UNTIL_TAG = "they_are_legion.flow_blocked_until";
    private static final String FLOW_BLOCKED_COUNT_TAG = "they_are_legion.flow_blocked_count";
    private static final String PLAYER_PURSUIT_ACTIVE_TAG = "they_are_legion.player_pursuit_active";
    private static final String MASS_CLIMB_NEXT_TICK_TAG = "they_are_legion.mass_climb_next_tick";
    private static final String MASS_CLIMB_ACTIVE_TAG = "they_are_legion.mass_climb_active";
    private static final String MASS_CLIMB_UNTIL_TAG = "they_are_legion.mass_climb_until";
    private static final String MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG = "they_are_legion.mass_climb_virtual_support_until";
    private static final String MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG = "they_are_legion.mass_climb_virtual_support_y";
    private static final String WALL_BREACH_X_TAG = "they_are_legion.wall_breach_x";
    private static final String WALL_BREACH_Y_TAG = "they_are_legion.wall_breach_y";
    private static final String WALL_BREACH_Z_TAG = "they_are_legion.wall_breach_z";
    private static final String WALL_BREACH_UNTIL_TAG = "they_are_legion.wall_breach_until";
    private static final String WALL_DECK_SWITCH_UNTIL_TAG = "they_are_legion.wall_deck_switch_until";
    private static final String WALL_BREACH_PRESSURE_DAMAGE_TICK_TAG = "they_are_legion.wall_breach_pressure_damage_tick";
    private static final String CROWD_SLOT_INDEX_TAG = "they_are_legion.crowd_slot_index";
    private static final String CROWD_SLOT_COHORT_TAG = "they_are_legion.crowd_slot_cohort";
    private static final String CROWD_SLOT_MEMBER_TAG = "they_are_legion.crowd_slot_member";
    private static final String ENGAGEMENT_COHORT_TAG = "they_are_legion.engagement_cohort";
    private static final Map<UUID, FlowField> FLOW_FIELDS = new HashMap<>();
    private static final Map<UUID, Map<Integer, DetachedCohort>> DETACHED_COHORTS = new HashMap<>();
    private static final Map<UUID, ThreatTarget> THREAT_TARGETS = new HashMap<>();
    private static final Map<UUID, WallAssault> WALL_ASSAULTS = new HashMap<>();
    private static final Map<UUID, Long> LAST_PLAYER_PURSUIT_REFRESH = new HashMap<>();

    private HordeGroupFlow() {
    }

    public static boolean tickZombie(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (!zombie.m_6084_()) {
            return false;
        }
        updateMassClimbState(zombie, gameTime);
        if (!LegionConfig.physicalEnableGroupFlow) {
            return false;
        }
        prepareZombie(zombie);
        dampenCrowdImpulse(zombie);
        stabilizeActiveMassClimber(level, zombie, horde, gameTime);
        rescueFromBlock(level, zombie, horde, gameTime);
        // Periodically drop expired shared records.
        if (gameTime % 200L == 0L) {
            pruneDetachedCohorts(gameTime);
            pruneThreatTargets(gameTime);
            pruneWallAssaults(gameTime);
        }
        boolean pathfinderAgent = isPathfinderCohortAgent(horde, zombie);
        boolean hasPlayerPursuitMemory = horde.hasPlayerPursuitMemory(gameTime)
                || HordePursuitCoordinator.hasActivePlayerPursuit(level, horde, gameTime);
        if (!hasPlayerPursuitMemory && shouldUseDistantSimplifiedAi(level, zombie, horde)) {
            enterDistantSimplifiedAi(zombie);
            tickDistantSimplifiedMovement(level, zombie, horde, gameTime);
            return false;
        }
        if (zombie.getPersistentData().m_128471_(DISTANT_SIMPLIFIED_AI_TAG) && !hasPlayerPursuitMemory
                && shouldDelayDistantWakeup(zombie, gameTime)) {
            tickDistantSimplifiedMovement(level, zombie, horde, gameTime, true);
            return false;
        }
        leaveDistantSimplifiedAi(zombie);
        if (zombie.m_21525_()) {
            return false;
        }
        boolean changedHorde = false;
        boolean aggressive = isAggressive(horde);
        Optional<ServerPlayer> pursuitPlayer = playerPursuitTarget(level, horde, gameTime);
        boolean playerPursuit = pursuitPlayer.isPresent();
        if (playerPursuit) {
            ServerPlayer player = pursuitPlayer.get();
            enterPlayerPursuitMode(zombie);
            changedHorde |= refreshPlayerPursuit(horde, player, gameTime);
            aggressive = isAggressive(horde);
            facePursuitTarget(zombie, player, horde);
        } else {
            leavePlayerPursuitMode(zombie);
        }
        boolean detachedCohort = false;
        if (!aggressive) {
            Optional<ServerPlayer> detachedTarget = detachedCohortTarget(level, zombie, horde, gameTime);
            if (detachedTarget.isPresent()) {
                detachedCohort = true;
                zombie.m_6710_(detachedTarget.get());
            } else {
                changedHorde |= updatePassiveAwareness(level, zombie, horde, gameTime);
            }
        } else {
            clearDetachedCohorts(horde.id());
            changedHorde |= updateAggressiveTarget(level, zombie, horde, gameTime);
        }
        LivingEntity target = zombie.m_5448_();
        if (target != null && !isValidExternalThreat(target)) {
            clearZombieTarget(zombie);
            target = null;
        }
        if (target != null) {
            releaseWallBreachForDeckTarget(zombie, horde, target, gameTime);
        }
        if (target instanceof ServerPlayer player
                && (playerPursuit && !shouldUseDirectCombatTarget(zombie, player, horde, gameTime))) {
            zombie.m_6710_(null);
            zombie.m_21561_(true);
            target = null;
        }
        applyWallBreachPressureDamage(level, zombie, horde, gameTime);
        if (target != null) {
            if (LegionConfig.physicalLightweightHordeAi
                    || zombie.getPersistentData().m_128471_(LIGHTWEIGHT_AI_TAG)) {
                tickLightweightTarget(zombie, target, aggressive || detachedCohort, horde, gameTime);
            }
            tryMassClimb(level, zombie, horde, target.m_20182_(), gameTime);
            stabilizeActiveMassClimber(level, zombie, horde, gameTime);
            return changedHorde;
        }
        zombie.m_21561_(playerPursuit);
        int interval = pathfinderAgent ? adaptiveRepathInterval(horde) : followerFlowInterval(horde);
        boolean needsVisibleFlowTarget = shouldUseSmoothMovement(level, zombie)
                && !hasFreshDirectFlowTargetForCurrentMode(zombie, horde, gameTime);
        boolean flowAggressive = aggressive;
        if (needsVisibleFlowTarget || shouldRunStaggered(zombie, gameTime, interval)) {
            flowDestination(level, zombie, horde, gameTime, false).ifPresent(destination -> {
                FlowDestination movementDestination = flowAggressive ? destination
                        : passiveCruiseDestination(level, zombie, destination);
                double speed = flowAggressive ? LegionConfig.physicalGroupFlowAggressiveSpeed
                        : LegionConfig.physicalGroupFlowPassiveSpeed;
                if (flowAggressive && horde.hasPlayerPursuitMemory(gameTime)) {
                    speed *= playerAlertSpeedMultiplier();
                    speed *= individualPursuitSpeedMultiplier(zombie, horde);
                }
                speed *= movementDestination.speedMultiplier();
                Vec3 flowTarget = pathfinderAgent
                        ? pathfinderLookAheadTarget(level, zombie, movementDestination, speed, interval)
                        : movementDestination.position();
                if (speed <= 0.0D
                        || zombie.m_20275_(flowTarget.f_82479_, flowTarget.f_82480_, flowTarget.f_82481_) <= 1.15D) {
                    clearDirectFlowTarget(zombie);
                    return;
                }
                if (pathfinderAgent && shouldUsePathNavigation(zombie, flowTarget, movementDestination)
                        && moveToIfUseful(zombie, flowTarget, speed, gameTime, interval)) {
                    clearDirectFlowTarget(zombie);
                    return;
                }
                if (pathfinderAgent) {
                    rememberDirectFlowTarget(zombie, horde, flowTarget, speed, interval, false,
                            movementDestination.directionX(), movementDestination.directionZ(),
                            movementDestination.correctionWeight(), gameTime);
                } else {
                    moveWithCohortControl(level, zombie, movementDestination, speed, horde, gameTime);
                }
            });
        }
        tickStoredDirectMovement(level, zombie, horde, gameTime, directMovementInterval(interval, false), false);
        pursuitPlayer.ifPresent(pursuedPlayer -> facePursuitTarget(zombie, pursuedPlayer, horde));
        dampenCrowdImpulse(zombie);
        stabilizeActiveMassClimber(level, zombie, horde, gameTime);
        return changedHorde;
    }

    public static void prepareZombie(Zombie zombie) {
        if (LegionConfig.physicalLightweightHordeAi
                && !zombie.getPersistentData().m_128471_(LIGHTWEIGHT_AI_TAG)) {
            zombie.f_21346_.m_262460_(goal -> true);
            zombie.f_21345_.m_262460_(goal -> true);
            zombie.m_34336_(false);
            zombie.m_21553_(false);
            zombie.getPersistentData().m_128379_(LIGHTWEIGHT_AI_TAG, true);
            return;
        }
    }

    public static boolean isAggressive(SimulatedHorde horde) {
        return switch (horde.behavior()) {
            case ALERTED, PRESSURE, SIEGE, DEVASTATION -> true;
            case PASSING, CURIOUS -> false;
        };
    }

    public static void assignCrowdSlot(Zombie zombie, int slotIndex, int physicalScale) {
        int scale = Math.max(1, physicalScale);
        int normalizedSlot = Math.floorMod(slotIndex, scale);
        CohortLayout layout = cohortLayout(scale);
        int cohortIndex = Math.min(layout.cohortCount() - 1, normalizedSlot / layout.cohortSize());
        int memberIndex = normalizedSlot % layout.cohortSize();
        CompoundTag data = zombie.getPersistentData();
        data.m_128405_(CROWD_SLOT_INDEX_TAG, normalizedSlot);
        data.m_128405_(CROWD_SLOT_COHORT_TAG, cohortIndex);
        data.m_128405_(CROWD_SLOT_MEMBER_TAG, memberIndex);
    }

    public static String movementStatsLine() {
        return HordeFlowStats.statsLine(activeDetachedCohortRecords(), THREAT_TARGETS.size());
    }

    public static void rememberThreat(SimulatedHorde horde, LivingEntity threat, long gameTime) {
        if (horde == null || !isValidExternalThreat(threat)) {
            return;
        }
        int memoryTicks = threat instanceof ServerPlayer
                ? Math.max(LegionConfig.externalThreatMemoryTicks, LegionConfig.physicalPlayerPursuitMemoryTicks)
                : LegionConfig.externalThreatMemoryTicks;
        long expiresAt = gameTime + Math.max(1, memoryTicks);
        if (threat instanceof ServerPlayer player) {
            HordePursuitCoordinator.rememberPlayer(horde, player,
                    Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts), gameTime);
        }
        THREAT_TARGETS.put(horde.id(),
                new ThreatTarget(threat.m_20148_(), threat.m_20185_(), threat.m_20189_(), expiresAt));
    }

    public static void forcePlayerPursuitTarget(SimulatedHorde horde, Zombie zombie, ServerPlayer player, long gameTime) {
        if (horde == null || zombie == null || player == null || !isValidExternalThreat(player)) {
            return;
        }
        enterPlayerPursuitMode(zombie);
        HordePursuitCoordinator.rememberPlayer(horde, player,
                Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts), gameTime);
        rememberThreat(horde, player, gameTime);
        zombie.m_6710_(player);
        zombie.m_21561_(true);
        zombie.getPersistentData()
                .m_128356_(PASSIVE_NOTICE_UNTIL_TAG,
                gameTime + Math.max(1, LegionConfig.physicalPlayerPursuitMemoryTicks));
        clearDirectFlowTarget(zombie);
        endMassClimbState(zombie);
    }

    public static void forceHordePursuitFlowRefresh(SimulatedHorde horde) {
        if (horde == null) {
            return;
        }
        FLOW_FIELDS.remove(horde.id());
        clearDetachedCohorts(horde.id());
        LAST_PLAYER_PURSUIT_REFRESH.remove(horde.id());
        HordeFlowStats.increment(HordeFlowStats.Counter.PURSUIT_FLOW_REFRESHES);
    }

    private static void enterPlayerPursuitMode(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128471_(PLAYER_PURSUIT_ACTIVE_TAG)) {
            return;
        }
        clearDirectFlowTarget(zombie);
        clearNavigationMemory(data);
        zombie.m_21573_().m_26573_();
        zombie.m_21557_(false);
        zombie.f_19789_ = 0.0F;
        data.m_128473_(DISTANT_SIMPLIFIED_AI_TAG);
        data.m_128473_(DISTANT_WAKE_UNTIL_TAG);
        data.m_128379_(PLAYER_PURSUIT_ACTIVE_TAG, true);
    }

    private static void leavePlayerPursuitMode(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        if (!data.m_128471_(PLAYER_PURSUIT_ACTIVE_TAG)) {
            clearWallBreachTarget(zombie);
            return;
        }
        if (data.m_128471_(FLOW_TARGET_PURSUIT_TAG)) {
            clearDirectFlowTarget(zombie);
        }
        data.m_128473_(PLAYER_PURSUIT_ACTIVE_TAG);
        clearWallBreachTarget(zombie);
        clearNavigationMemory(data);
    }

    public static void clearRuntimeState() {
        FLOW_FIELDS.clear();
        DETACHED_COHORTS.clear();
        THREAT_TARGETS.clear();
        WALL_ASSAULTS.clear();
        LAST_PLAYER_PURSUIT_REFRESH.clear();
        HordePursuitCoordinator.clearRuntimeState();
    }

    public static void resetMovementStats() {
        HordeFlowStats.reset();
    }
}
