/*
 * Steers a SimulatedHorde's physical zombies: each tickZombie call picks distant simplified
 * movement, direct combat or group flow, then steps the zombie toward a stored target. Per-horde
 * state sits in five static HashMaps keyed by horde id, per-zombie state under tag keys in
 * persistent data. flowDestination prefers a wall breach, then a wall assault, then player pursuit
 * or a formation slot around a cached flow-field waypoint, snapped to dry ground. Blocked movement
 * falls back to tryMassClimb, where same-horde zombies massed in a lane let one climb over a wall.
 * Records expire by game tick and are pruned lazily.
 */
package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.async.HordeWaypoint;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * No instances are created: every method is static, and all shared state is in the static maps
 * below. They are plain HashMaps without locking, so every caller reads and writes them directly.
 */
public final class HordeGroupFlow {
    /**
     * Where one zombie should head. position comes from cheapSurfaceDestination or a wall point,
     * and speedMultiplier scales the base flow speed. directionX/Z is the preferred heading.
     * correctionWeight, clamped to [0,1] when stored, sets how far moveDirectlyOnSurface turns
     * from that heading toward the position: 0 follows the heading and 1 goes straight at the
     * position.
     */
    private record FlowDestination(Vec3 position, double speedMultiplier, double directionX, double directionZ,
            double correctionWeight) {
    }

    /**
     * One remembered wall per horde in WALL_ASSAULTS. surface* is the centre of the wall-top block
     * and approach* a point back along the climb direction at the support floor height. direction
     * is the unit climb heading, virtualCeiling the highest box bottom still counted as supported,
     * supportCount the supporters seen, and expiresAt the tick after which activeWallAssault drops
     * the record.
     */
    private record WallAssault(double surfaceX, double surfaceY, double surfaceZ, double approachX, double approachY,
            double approachZ, double directionX, double directionZ, double virtualCeiling, int supportCount,
            long expiresAt) {
    }

    /**
     * Cached route for one horde in FLOW_FIELDS. waypoint is the smoothed target ahead and rally a
     * dry fallback near the horde centre. direction is the unit heading and tangent its
     * perpendicular (-directionZ, directionX). updatedGameTime decides when flowField rebuilds it.
     */
    private record FlowField(long updatedGameTime, Vec3 waypoint, Vec3 rally, double directionX, double directionZ,
            double tangentX, double tangentZ) {
    }

    /**
     * How a horde's physical slots split into cohorts. cohortSize is rounded up, so cohortCount ×
     * cohortSize is at least the physical scale.
     */
    private record CohortLayout(int cohortCount, int cohortSize) {
    }

    /**
     * A passive-horde cohort that noticed a player, keyed by cohortIndex under the horde id.
     * targetX/Z is the player's last position, and expiresAt is the tick after which the record is
     * pruned.
     */
    private record DetachedCohort(int cohortIndex, UUID playerId, double targetX, double targetZ, long expiresAt) {
    }

    /**
     * The single remembered threat of a horde. A new rememberThreat call replaces it, and
     * expiresAt is checked on every read.
     */
    private record ThreatTarget(UUID entityId, double lastKnownX, double lastKnownZ, long expiresAt) {
    }
    /**
     * Caps that dampenCrowdImpulse applies to zombies without a target: a horizontal magnitude of
     * 0.42, kept squared to avoid a square root, and a vertical magnitude of 0.35.
     */
    private static final double MAX_PASSIVE_IMPULSE_SQR = 0.42D * 0.42D;
    private static final double MAX_PASSIVE_VERTICAL_IMPULSE = 0.35D;
    /**
     * 0.0324 is 0.18 squared, the horizontal cap stabilizeActiveMassClimber applies to an active
     * climber outside a wall corridor.
     */
    private static final double MAX_ACTIVE_CLIMB_IMPULSE_SQR = 0.0324D;
    /**
     * Limits used by canCrowdSlideThroughLegion: at most one legion zombie may touch the target
     * box, and at most three may stand in the wider box around it.
     */
    private static final int CROWD_SLIDE_MAX_DIRECT_CONTACTS = 1;
    private static final int CROWD_SLIDE_MAX_LOCAL_CONTACTS = 3;
    /**
     * Mass-climb geometry in blocks: support search depths and overlaps, the largest rise per step
     * (0.34), the horizontal steps while climbing and at the top, and the tick spacing between
     * steps.
     */
    private static final double MASS_CLIMB_LOW_STEP_GRACE_BLOCKS = 0.85D;
    private static final double MASS_CLIMB_ENTITY_SUPPORT_DEPTH_BLOCKS = 0.95D;
    private static final double MASS_CLIMB_ENTITY_SUPPORT_OVERLAP_BLOCKS = 0.20D;
    private static final double MASS_CLIMB_MAX_VERTICAL_STEP_BLOCKS = 0.34D;
    private static final double MASS_CLIMB_WALL_BRACE_DEPTH_BLOCKS = 0.95D;
    private static final double MASS_CLIMB_WALL_BRACE_LATERAL_BLOCKS = 2.25D;
    private static final double MASS_CLIMB_TOP_HORIZONTAL_STEP_BLOCKS = 0.16D;
    private static final double MASS_CLIMB_CREST_FINISH_MAX_GAIN_BLOCKS = 1.15D;
    private static final double MASS_CLIMB_FORWARD_STEP_BLOCKS = 0.055D;
    private static final double MASS_CLIMB_LATERAL_SWAY_BLOCKS = 0.035D;
    private static final int MASS_CLIMB_STEP_COOLDOWN_CAP_TICKS = 3;
    private static final int MASS_CLIMB_STEP_JITTER_TICKS = 2;
    private static final int MASS_CLIMB_ACTIVE_GRACE_TICKS = 4;
    /**
     * A climb target at least 1.75 blocks up counts as a wall assault. A rise from 0.18 to below
     * 1.75 near a remembered wall counts as its crest. Breach and deck distances are measured past
     * the wall top along the assault direction.
     */
    private static final double WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS = 1.75D;
    private static final double WALL_CREST_MIN_HEIGHT_GAIN_BLOCKS = 0.18D;
    private static final double WALL_BREACH_DISTANCE_BLOCKS = 3.25D;
    private static final double WALL_BREACH_COMPLETE_DISTANCE_BLOCKS = 1.25D;
    private static final double WALL_DECK_SWITCH_FORWARD_BLOCKS = 2.35D;
    private static final int WALL_BREACH_MEMORY_TICKS = 80;
    private static final int WALL_DECK_SWITCH_MEMORY_TICKS = 60;
    /**
     * Wall-breach pressure hits reach players within 1.85 blocks, both horizontally and in height
     * difference, at most once every 18 ticks per zombie.
     */
    private static final double WALL_BREACH_PRESSURE_DAMAGE_RANGE_BLOCKS = 1.85D;
    private static final int WALL_BREACH_PRESSURE_DAMAGE_COOLDOWN_TICKS = 18;
    private static final int VIRTUAL_MASS_SUPPORT_TICKS = 60;
    private static final int WALL_ASSAULT_MEMORY_TICKS = 160;
    /**
     * The wall-assault lane reaches 2.65 blocks to each side of the wall top, from 2.4 blocks
     * before it to 1.85 past it. The impulse caps clamp a climber's horizontal motion along and
     * across that lane.
     */
    private static final double WALL_ASSAULT_LANE_HALF_WIDTH_BLOCKS = 2.65D;
    private static final double WALL_ASSAULT_FRONT_DEPTH_BLOCKS = 2.4D;
    private static final double WALL_ASSAULT_BACK_DEPTH_BLOCKS = 1.85D;
    private static final double WALL_ASSAULT_CENTER_PULL_BLOCKS = 0.055D;
    private static final double WALL_ASSAULT_SWAY_BLOCKS = 0.012D;
    private static final double WALL_ASSAULT_MAX_FORWARD_IMPULSE = 0.160D;
    private static final double WALL_ASSAULT_MAX_BACKWARD_IMPULSE = 0.035D;
    private static final double WALL_ASSAULT_MAX_LATERAL_IMPULSE = 0.030D;
    /**
     * Height limits for direct steps with snapToSurface set and for block rescue.
     * directStepCandidate uses ±2.25 when snapping is off.
     */
    private static final double DIRECT_SURFACE_MAX_STEP_UP_BLOCKS = 1.25D;
    private static final double DIRECT_SURFACE_MAX_STEP_DOWN_BLOCKS = 3.0D;
    private static final double RESCUE_MAX_SURFACE_STEP_UP_BLOCKS = 1.1D;
    private static final double RESCUE_MAX_SURFACE_STEP_DOWN_BLOCKS = 2.25D;
    /**
     * Clamp range for the arrival window in moveToIfUseful.
     */
    private static final double PATH_PREFETCH_MIN_DISTANCE_BLOCKS = 2.25D;
    private static final double PATH_PREFETCH_MAX_DISTANCE_BLOCKS = 7.5D;
    /**
     * Keys into each zombie's persistent CompoundTag. Renaming one makes the code stop seeing
     * values already written under the old key.
     */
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
    /**
     * Per-horde records keyed by horde id. FLOW_FIELDS caches routes, and DETACHED_COHORTS maps
     * each cohort index to its noticed player. THREAT_TARGETS and WALL_ASSAULTS hold at most one
     * record per horde. LAST_PLAYER_PURSUIT_REFRESH holds the tick of the last
     * refreshPlayerPursuit, so that refresh runs once per horde per tick. clearRuntimeState
     * empties all five.
     */
    private static final Map<UUID, FlowField> FLOW_FIELDS = new HashMap<>();
    private static final Map<UUID, Map<Integer, DetachedCohort>> DETACHED_COHORTS = new HashMap<>();
    private static final Map<UUID, ThreatTarget> THREAT_TARGETS = new HashMap<>();
    private static final Map<UUID, WallAssault> WALL_ASSAULTS = new HashMap<>();
    private static final Map<UUID, Long> LAST_PLAYER_PURSUIT_REFRESH = new HashMap<>();

    private HordeGroupFlow() {
    }

    /**
     * Runs one zombie's movement and targeting for this tick. Returns true when a notice, villager
     * lure or pursuit refresh reported that the horde itself changed. Every early exit before
     * targeting returns false. Expiries, staggering and the once-per-tick pursuit refresh all
     * compare against gameTime.
     */
    public static boolean tickZombie(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (!zombie.m_6084_()) {
            return false;
        }
        // Placed before the config gate, so a climb or virtual-support state still lapses through
        // updateMassClimbState, and m_20242_ is reset even when group flow is turned off.
        updateMassClimbState(zombie, gameTime);
        if (!LegionConfig.physicalEnableGroupFlow) {
            return false;
        }
        // The order matters: preparation, impulse damping, climber stabilization and block rescue
        // all run before any target or flow decision, so later steps start from a settled
        // position.
        prepareZombie(zombie);
        dampenCrowdImpulse(zombie);
        stabilizeActiveMassClimber(level, zombie, horde, gameTime);
        rescueFromBlock(level, zombie, horde, gameTime);
        // Periodically drop expired shared records.
        if (gameTime % 200L == 0L) {
            // Every zombie ticked on a tick that is a multiple of 200 runs these sweeps again.
            // Reads also drop expired records one at a time.
            pruneDetachedCohorts(gameTime);
            pruneThreatTargets(gameTime);
            pruneWallAssaults(gameTime);
        }
        // Pathfinder agents compute look-ahead targets and may use the navigation path. Followers
        // are steered by moveWithCohortControl on a shorter interval.
        boolean pathfinderAgent = isPathfinderCohortAgent(horde, zombie);
        // Either the horde's own pursuit memory or the coordinator keeps full AI on. Without both,
        // distant zombies can drop to simplified movement.
        boolean hasPlayerPursuitMemory = horde.hasPlayerPursuitMemory(gameTime)
                || HordePursuitCoordinator.hasActivePlayerPursuit(level, horde, gameTime);
        // Distant zombies with no target and no pursuit get only stored-target stepping on the
        // distant interval, and skip all combat logic.
        if (!hasPlayerPursuitMemory && shouldUseDistantSimplifiedAi(level, zombie, horde)) {
            enterDistantSimplifiedAi(zombie);
            tickDistantSimplifiedMovement(level, zombie, horde, gameTime);
            return false;
        }
        // A zombie still tagged as simplified keeps distant movement until its
        // shouldDelayDistantWakeup tick. This spreads a whole horde's wake-ups over several ticks.
        if (zombie.getPersistentData().m_128471_(DISTANT_SIMPLIFIED_AI_TAG) && !hasPlayerPursuitMemory
                && shouldDelayDistantWakeup(zombie, gameTime)) {
            tickDistantSimplifiedMovement(level, zombie, horde, gameTime, true);
            return false;
        }
        // Runs for every zombie that reaches full AI, but only acts when the simplified tag is
        // set.
        leaveDistantSimplifiedAi(zombie);
        // When m_21525_ reports true, the zombie keeps its mode changes but gets no targeting or
        // movement this tick.
        if (zombie.m_21525_()) {
            return false;
        }
        boolean changedHorde = false;
        boolean aggressive = isAggressive(horde);
        Optional<ServerPlayer> pursuitPlayer = playerPursuitTarget(level, horde, gameTime);
        boolean playerPursuit = pursuitPlayer.isPresent();
        // Pursuit mode is entered before refreshPlayerPursuit, so stored passive targets and
        // navigation memory are cleared first. aggressive is read again because
        // maintainPlayerPursuit may have changed the horde's behavior.
        if (playerPursuit) {
            ServerPlayer player = pursuitPlayer.get();
            enterPlayerPursuitMode(zombie);
            changedHorde |= refreshPlayerPursuit(horde, player, gameTime);
            aggressive = isAggressive(horde);
            // Called again at the end of the tick, after movement has run.
            facePursuitTarget(zombie, player, horde);
        } else {
            leavePlayerPursuitMode(zombie);
        }
        boolean detachedCohort = false;
        // Passive hordes first serve a detached cohort's player, and otherwise scan for players
        // and villagers. Aggressive hordes drop all detached cohorts, since that bookkeeping only
        // escalates passive hordes.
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
        // A target that fails isValidExternalThreat is dropped through clearZombieTarget, which
        // also clears the stored flow target and ends any climb.
        if (target != null && !isValidExternalThreat(target)) {
            clearZombieTarget(zombie);
            target = null;
        }
        if (target != null) {
            // A zombie on a wall deck near its target gives up its pending breach point, so it can
            // fight there instead of walking on.
            releaseWallBreachForDeckTarget(zombie, horde, target, gameTime);
        }
        // During pursuit, a player target is kept only while shouldUseDirectCombatTarget allows
        // it. Otherwise the zombie is released and follows the pursuit flow destination, with
        // m_21561_ still set true.
        if (target instanceof ServerPlayer player
                && (playerPursuit && !shouldUseDirectCombatTarget(zombie, player, horde, gameTime))) {
            zombie.m_6710_(null);
            zombie.m_21561_(true);
            target = null;
        }
        // Runs whether or not the zombie has a target, but only acts while it holds a pending
        // breach target during pursuit.
        applyWallBreachPressureDamage(level, zombie, horde, gameTime);
        // A zombie with a target skips flow movement this tick. It attacks through
        // tickLightweightTarget when lightweight AI applies, tries to climb toward the target's
        // position, and returns.
        if (target != null) {
            if (LegionConfig.physicalLightweightHordeAi
                    || zombie.getPersistentData().m_128471_(LIGHTWEIGHT_AI_TAG)) {
                tickLightweightTarget(zombie, target, aggressive || detachedCohort, horde, gameTime);
            }
            tryMassClimb(level, zombie, horde, target.m_20182_(), gameTime);
            stabilizeActiveMassClimber(level, zombie, horde, gameTime);
            return changedHorde;
        }
        // From here the zombie has no target, and m_21561_ mirrors whether the horde is chasing a
        // player.
        zombie.m_21561_(playerPursuit);
        // Example: with a repath interval of 60, agents recompute every 60 ticks and followers
        // every max(8, 60 / 3) = 20 ticks, each on its own staggered tick.
        int interval = pathfinderAgent ? adaptiveRepathInterval(horde) : followerFlowInterval(horde);
        // A zombie near a player that lacks a usable stored target gets a destination at once,
        // instead of standing still until its staggered slot comes round.
        boolean needsVisibleFlowTarget = shouldUseSmoothMovement(level, zombie)
                && !hasFreshDirectFlowTargetForCurrentMode(zombie, horde, gameTime);
        // Copied into an effectively final local so the lambda below can read it.
        boolean flowAggressive = aggressive;
        if (needsVisibleFlowTarget || shouldRunStaggered(zombie, gameTime, interval)) {
            flowDestination(level, zombie, horde, gameTime, false).ifPresent(destination -> {
                FlowDestination movementDestination = flowAggressive ? destination
                        : passiveCruiseDestination(level, zombie, destination);
                double speed = flowAggressive ? LegionConfig.physicalGroupFlowAggressiveSpeed
                        : LegionConfig.physicalGroupFlowPassiveSpeed;
                // Pursuit speed stacks the configured alert multiplier (clamped to 0.5..3) with a
                // per-zombie factor of 1.0 to 1.2. Passive cruising keeps the base speed.
                if (flowAggressive && horde.hasPlayerPursuitMemory(gameTime)) {
                    speed *= playerAlertSpeedMultiplier();
                    speed *= individualPursuitSpeedMultiplier(zombie, horde);
                }
                speed *= movementDestination.speedMultiplier();
                // Agents look ahead past the destination along the heading, so their navigation
                // target stays ahead of a moving formation. Followers aim at the slot itself.
                Vec3 flowTarget = pathfinderAgent
                        ? pathfinderLookAheadTarget(level, zombie, movementDestination, speed, interval)
                        : movementDestination.position();
                // The zombie counts as arrived when the squared distance is at most 1.15 (about
                // 1.07 blocks). Its stored target is then dropped so it stops stepping.
                if (speed <= 0.0D
                        || zombie.m_20275_(flowTarget.f_82479_, flowTarget.f_82480_, flowTarget.f_82481_) <= 1.15D) {
                    clearDirectFlowTarget(zombie);
                    return;
                }
                // Agents first try the navigation path when the target is not behind their
                // heading. On success the stored target is cleared, so the two systems do not
                // steer at once.
                if (pathfinderAgent && shouldUsePathNavigation(zombie, flowTarget, movementDestination)
                        && moveToIfUseful(zombie, flowTarget, speed, gameTime, interval)) {
                    clearDirectFlowTarget(zombie);
                    return;
                }
                // Agents that did not navigate fall back to direct stepping at full speed.
                // Followers go through moveWithCohortControl, which may navigate toward far
                // targets or store a slightly slower direct target.
                if (pathfinderAgent) {
                    rememberDirectFlowTarget(zombie, horde, flowTarget, speed, interval, false,
                            movementDestination.directionX(), movementDestination.directionZ(),
                            movementDestination.correctionWeight(), gameTime);
                } else {
                    moveWithCohortControl(level, zombie, movementDestination, speed, horde, gameTime);
                }
            });
        }
        // Runs on every call, not only when a new destination was chosen, so the zombie keeps
        // stepping toward the last stored target between recomputations.
        tickStoredDirectMovement(level, zombie, horde, gameTime, directMovementInterval(interval, false), false);
        pursuitPlayer.ifPresent(pursuedPlayer -> facePursuitTarget(zombie, pursuedPlayer, horde));
        // Repeated after movement to cap any impulse that the step or climb just produced.
        dampenCrowdImpulse(zombie);
        stabilizeActiveMassClimber(level, zombie, horde, gameTime);
        return changedHorde;
    }

    /**
     * Applied once per zombie: LIGHTWEIGHT_AI_TAG marks it, so later calls skip the changes below.
     * tickLightweightTarget then handles approach and attacks for zombies carrying that tag.
     */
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

    /**
     * The switch expression has no default. Adding a behavior constant to the enum stops
     * compilation until the constant is sorted into aggressive or passive here.
     */
    public static boolean isAggressive(SimulatedHorde horde) {
        return switch (horde.behavior()) {
            case ALERTED, PRESSURE, SIEGE, DEVASTATION -> true;
            case PASSING, CURIOUS -> false;
        };
    }

    /**
     * Stores a fixed crowd slot, so cohort membership no longer depends on the UUID hash. Example:
     * scale 100 with a layout of 8 cohorts of 13. Slot 103 becomes 3 (cohort 0, member 3), and
     * slot -1 becomes 99 (cohort 7, member 8); floorMod keeps negative slots in range.
     */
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

    /**
     * Records the threat as the horde's only remembered one, replacing any earlier record. A
     * player is kept for the longer of the threat and pursuit memory settings, and is also handed
     * to HordePursuitCoordinator with at least three escalation cohorts. Invalid threats and a
     * null horde are ignored.
     */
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

    /**
     * Switches this zombie straight into pursuit of the player. The coordinator and threat memory
     * are updated, the player becomes the target, and the passive notice is extended by the
     * pursuit memory. Any stored flow target and climb state are dropped, so stale movement cannot
     * override the chase.
     */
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

    /**
     * Drops the horde's cached flow field, detached cohorts and last refresh tick. The next
     * flowField call then rebuilds the route, and refreshPlayerPursuit can run again even within
     * the same tick.
     */
    public static void forceHordePursuitFlowRefresh(SimulatedHorde horde) {
        if (horde == null) {
            return;
        }
        FLOW_FIELDS.remove(horde.id());
        clearDetachedCohorts(horde.id());
        LAST_PLAYER_PURSUIT_REFRESH.remove(horde.id());
        HordeFlowStats.increment(HordeFlowStats.Counter.PURSUIT_FLOW_REFRESHES);
    }

    /**
     * Idempotent through PLAYER_PURSUIT_ACTIVE_TAG. On first entry it discards the stored target,
     * navigation memory and distant-mode tags, so nothing computed before the chase carries into
     * it.
     */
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

    /**
     * The wall breach target is cleared on both paths, so a breach point persists only while the
     * zombie is in pursuit mode. A stored target is discarded only if it was recorded during
     * pursuit; passive targets survive.
     */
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

    /**
     * Keeps a noticed player as target while the notice window lasts, counting the zombie's cohort
     * toward escalation on each call. Otherwise the target is cleared. On the zombie's staggered
     * scan tick, the nearest visible player is then noticed, or failing that a visible villager
     * lures the horde. Returns whether the horde changed.
     */
    private static boolean updatePassiveAwareness(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        LivingEntity target = zombie.m_5448_();
        long noticeUntil = zombie.getPersistentData().m_128454_(PASSIVE_NOTICE_UNTIL_TAG);
        if (target instanceof ServerPlayer player
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && noticeUntil >= gameTime) {
            int activeCohorts = rememberDetachedCohort(horde, zombie, player, gameTime);
            return noticePlayerIfEscalated(horde, player, activeCohorts, gameTime);
        }

        // Clearing here drops any non-player target, or a player past the notice window, before
        // the rescan.
        zombie.m_6710_(null);

        if (!shouldRunStaggered(zombie, gameTime, LegionConfig.physicalPlayerNoticeScanIntervalTicks)) {
            return false;
        }

        Optional<ServerPlayer> visiblePlayer = nearestVisiblePlayer(level, zombie);
        if (visiblePlayer.isPresent()) {
            ServerPlayer noticedPlayer = visiblePlayer.get();
            zombie.m_6710_(noticedPlayer);
            zombie.getPersistentData().m_128356_(
                    PASSIVE_NOTICE_UNTIL_TAG,
                    gameTime + Math.max(1, LegionConfig.physicalPlayerNoticeMemoryTicks)
            );
            int activeCohorts = rememberDetachedCohort(horde, zombie, noticedPlayer, gameTime);
            return noticePlayerIfEscalated(horde, noticedPlayer, activeCohorts, gameTime);
        }

        Optional<Villager> visibleVillager = nearestVisibleVillager(level, zombie);
        if (visibleVillager.isPresent()) {
            Villager villager = visibleVillager.get();
            zombie.m_6710_(villager);
            zombie.m_21561_(true);
            return noticeVillagerLure(horde, zombie, villager, gameTime);
        }

        return false;
    }

    /**
     * Treats a villager like a threat. It is remembered, pursuit escalates toward its position
     * with at least three cohorts, and the horde's spawn anchor is cleared. Returns what
     * escalatePlayerPursuit reports.
     */
    private static boolean noticeVillagerLure(SimulatedHorde horde, Zombie zombie, Villager villager, long gameTime) {
        if (horde == null || zombie == null || villager == null || !villager.m_6084_()) {
            return false;
        }
        rememberThreat(horde, villager, gameTime);
        int escalationCohorts = Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        boolean changed = horde.escalatePlayerPursuit(villager.m_20185_(), villager.m_20189_(), escalationCohorts, gameTime);
        horde.clearPhysicalSpawnAnchor();
        HordeFlowStats.increment(HordeFlowStats.Counter.VILLAGER_LURES);
        return changed;
    }

    /**
     * Escalates only when enough distinct cohorts hold a live notice. Example: with the threshold
     * at 3, a second cohort noticing returns false, and the third triggers escalatePlayerPursuit
     * with 3 cohorts.
     */
    private static boolean noticePlayerIfEscalated(SimulatedHorde horde, ServerPlayer player, int activeCohorts, long gameTime) {
        int threshold = Math.max(1, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        if (activeCohorts < threshold) {
            return false;
        }

        HordeFlowStats.increment(HordeFlowStats.Counter.DETACHED_COHORT_ESCALATIONS);
        return horde.escalatePlayerPursuit(player.m_20185_(), player.m_20189_(), activeCohorts, gameTime);
    }

    /**
     * Returns how many cohorts of this horde currently hold a notice. Expired records are pruned
     * first so they do not count. One record is kept per cohort index, so repeated notices from
     * the same cohort refresh its expiry instead of raising the count.
     */
    private static int rememberDetachedCohort(SimulatedHorde horde, Zombie zombie, ServerPlayer player, long gameTime) {
        int cohortIndex = engagementCohortIndex(horde, zombie);
        long expiresAt = gameTime + Math.max(1, LegionConfig.physicalPlayerNoticeDetachedCohortMemoryTicks);
        Map<Integer, DetachedCohort> cohorts = DETACHED_COHORTS.computeIfAbsent(horde.id(), ignored -> new HashMap<>());
        pruneDetachedCohorts(cohorts, gameTime);
        cohorts.put(cohortIndex, new DetachedCohort(
                cohortIndex,
                player.m_20148_(),
                player.m_20185_(),
                player.m_20189_(),
                expiresAt
        ));
        HordeFlowStats.increment(HordeFlowStats.Counter.DETACHED_COHORT_REFRESHES);
        return cohorts.size();
    }

    /**
     * Lets gunfire handling count a cohort the same way a sighting does. Null arguments count as
     * zero.
     */
    public static int rememberGunfireCohort(SimulatedHorde horde, Zombie zombie, ServerPlayer player, long gameTime) {
        if (horde == null || zombie == null || player == null) {
            return 0;
        }
        return rememberDetachedCohort(horde, zombie, player, gameTime);
    }

    /**
     * Returns the player this zombie's cohort noticed while the record is still valid. The record
     * is removed, together with the horde's map when it empties, if it expired, if the player is
     * not in this level or fails the m_6084_, m_5833_ or m_7500_ checks, or if the player is
     * beyond the lose distance. A valid record is renewed, so the cohort keeps chasing while the
     * player stays in range.
     */
    private static Optional<ServerPlayer> detachedCohortTarget(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        Map<Integer, DetachedCohort> cohorts = DETACHED_COHORTS.get(horde.id());
        if (cohorts == null || cohorts.isEmpty()) {
            return Optional.empty();
        }

        int cohortIndex = engagementCohortIndex(horde, zombie);
        DetachedCohort cohort = cohorts.get(cohortIndex);
        if (cohort == null) {
            return Optional.empty();
        }
        if (cohort.expiresAt() < gameTime) {
            cohorts.remove(cohortIndex);
            removeDetachedMapIfEmpty(horde.id(), cohorts);
            return Optional.empty();
        }

        Optional<ServerPlayer> maybePlayer = playerInLevel(level, cohort.playerId());
        if (maybePlayer.isEmpty()) {
            cohorts.remove(cohortIndex);
            removeDetachedMapIfEmpty(horde.id(), cohorts);
            return Optional.empty();
        }

        ServerPlayer player = maybePlayer.get();
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            cohorts.remove(cohortIndex);
            removeDetachedMapIfEmpty(horde.id(), cohorts);
            return Optional.empty();
        }

        // The lose distance is at least 16 blocks. A configured value of 10 therefore gives a
        // squared limit of 256.
        double loseDistance = Math.max(16.0, LegionConfig.physicalPlayerNoticeDetachedCohortLoseDistanceBlocks);
        double loseDistanceSqr = loseDistance * loseDistance;
        double hordeDx = player.m_20185_() - horde.x();
        double hordeDz = player.m_20189_() - horde.z();
        // The record is dropped only when the player is far from both the horde centre and this
        // zombie. A zombie that strayed close to the player keeps its cohort's chase.
        if (hordeDx * hordeDx + hordeDz * hordeDz > loseDistanceSqr
                && zombie.m_20280_(player) > loseDistanceSqr) {
            cohorts.remove(cohortIndex);
            removeDetachedMapIfEmpty(horde.id(), cohorts);
            return Optional.empty();
        }

        long refreshedExpiresAt = gameTime + Math.max(1, LegionConfig.physicalPlayerNoticeDetachedCohortMemoryTicks);
        cohorts.put(cohortIndex, new DetachedCohort(
                cohortIndex,
                player.m_20148_(),
                player.m_20185_(),
                player.m_20189_(),
                refreshedExpiresAt
        ));
        return Optional.of(player);
    }

    /**
     * Linear scan of the level's player list by UUID.
     */
    private static Optional<ServerPlayer> playerInLevel(ServerLevel level, UUID playerId) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20148_().equals(playerId)) {
                return Optional.of(player);
            }
        }
        return Optional.empty();
    }

    /**
     * Groups zombies for notice escalation by the configured detached cohort size, which is
     * independent of the pathfinder cohortLayout. Example: slot 37 with a cohort size of 8 gives
     * cohort 4. The index is also written to ENGAGEMENT_COHORT_TAG.
     */
    public static int engagementCohortIndex(SimulatedHorde horde, Zombie zombie) {
        int physicalScale = Math.max(1, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        int slot = crowdSlotIndex(zombie, physicalScale);
        int cohortSize = Math.max(1, LegionConfig.physicalPlayerNoticeDetachedCohortSize);
        int cohortIndex = slot / cohortSize;
        zombie.getPersistentData().m_128405_(ENGAGEMENT_COHORT_TAG, cohortIndex);
        return cohortIndex;
    }

    /**
     * Sweeps every horde's cohort map and removes maps left empty.
     */
    private static void pruneDetachedCohorts(long gameTime) {
        Iterator<Map.Entry<UUID, Map<Integer, DetachedCohort>>> hordeIterator = DETACHED_COHORTS.entrySet().iterator();
        while (hordeIterator.hasNext()) {
            Map<Integer, DetachedCohort> cohorts = hordeIterator.next().getValue();
            pruneDetachedCohorts(cohorts, gameTime);
            if (cohorts.isEmpty()) {
                hordeIterator.remove();
            }
        }
    }

    /**
     * Removes records whose expiry lies before gameTime; a record expiring on gameTime itself
     * stays.
     */
    private static void pruneDetachedCohorts(Map<Integer, DetachedCohort> cohorts, long gameTime) {
        Iterator<Map.Entry<Integer, DetachedCohort>> iterator = cohorts.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAt() < gameTime) {
                iterator.remove();
            }
        }
    }

    private static void clearDetachedCohorts(UUID hordeId) {
        DETACHED_COHORTS.remove(hordeId);
    }

    private static void removeDetachedMapIfEmpty(UUID hordeId, Map<Integer, DetachedCohort> cohorts) {
        if (cohorts.isEmpty()) {
            DETACHED_COHORTS.remove(hordeId);
        }
    }

    /**
     * Total cohort records across all hordes, used for the stats line.
     */
    private static int activeDetachedCohortRecords() {
        int total = 0;
        for (Map<Integer, DetachedCohort> cohorts : DETACHED_COHORTS.values()) {
            total += cohorts.size();
        }
        return total;
    }

    /**
     * Picks the closest player within the configured notice range, which is at least 1 block. The
     * sight check m_142582_ runs last, only for players that would become the new nearest.
     */
    private static Optional<ServerPlayer> nearestVisiblePlayer(ServerLevel level, Zombie zombie) {
        double range = Math.max(1.0, LegionConfig.physicalPlayerNoticeRangeBlocks);
        double rangeSqr = range * range;
        ServerPlayer nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }

            double distance = zombie.m_20280_(player);
            if (distance <= rangeSqr && distance < nearestDistance && zombie.m_142582_(player)) {
                nearest = player;
                nearestDistance = distance;
            }
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * Searches a box extended by the notice range horizontally and by max(8, 0.35 × range)
     * vertically. Example: range 24 gives a squared limit of 576 and a close limit of 576 × 0.55²
     * ≈ 174 (about 13.2 blocks), with a vertical reach of 8.4.
     */
    private static Optional<Villager> nearestVisibleVillager(ServerLevel level, Zombie zombie) {
        double range = Math.max(1.0, LegionConfig.physicalPlayerNoticeRangeBlocks);
        double rangeSqr = range * range;
        double closeRangeSqr = (range * range) * 0.55 * 0.55;
        AABB searchBox = zombie.m_20191_().m_82377_(range, Math.max(8.0, range * 0.35), range);
        Villager nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (Villager villager : level.m_6443_(Villager.class, searchBox, LivingEntity::m_6084_)) {
            double distance = zombie.m_20280_(villager);
            if (distance > rangeSqr || distance >= nearestDistance) {
                continue;
            }
            // Villagers close by are noticed even without line of sight.
            if (distance > closeRangeSqr && !zombie.m_142582_(villager)) {
                continue;
            }
            nearest = villager;
            nearestDistance = distance;
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * Keeps a current target while it stays in range, plus an 8-block margin so edge targets are
     * not dropped and re-picked every scan. Example: a direct range of 24 keeps a player target up
     * to 32 blocks. Other targets stay only as the horde's remembered threat. On the scan tick the
     * zombie then tries the remembered threat, a visible villager, and the nearest player in
     * range, in that order. Only the villager case can report a horde change.
     */
    private static boolean updateAggressiveTarget(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        LivingEntity current = zombie.m_5448_();
        if (current != null && (!current.m_6084_() || current.m_5833_())) {
            clearZombieTarget(zombie);
            current = null;
        }

        double directRange = aggressiveTargetRange(horde, gameTime);
        if (current instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_() && !player.m_7500_()) {
            double keepRange = directRange + 8.0;
            if (horde.hasPlayerPursuitMemory(gameTime)) {
                keepRange = Math.max(keepRange, directPlayerEngageRange() + 8.0);
            }
            // During pursuit the keep range grows to at least the direct engage range plus 8.
            if (zombie.m_20280_(player) <= keepRange * keepRange) {
                return false;
            }
            clearZombieTarget(zombie);
            current = null;
        } else if (current != null && isRememberedThreatTarget(horde, current, gameTime)) {
            double keepRange = externalThreatTargetRange() + 8.0;
            if (zombie.m_20280_(current) <= keepRange * keepRange) {
                return false;
            }
            clearZombieTarget(zombie);
            current = null;
        } else if (current != null) {
            clearZombieTarget(zombie);
            current = null;
        }

        if (!shouldRunStaggered(zombie, gameTime, LegionConfig.physicalGroupFlowTargetScanIntervalTicks)) {
            return false;
        }

        Optional<LivingEntity> rememberedThreat = rememberedThreatTarget(level, horde, zombie, gameTime);
        if (rememberedThreat.isPresent()) {
            zombie.m_6710_(rememberedThreat.get());
            return false;
        }

        Optional<Villager> nearestVillager = nearestVisibleVillager(level, zombie);
        if (nearestVillager.isPresent()) {
            Villager villager = nearestVillager.get();
            zombie.m_6710_(villager);
            zombie.m_21561_(true);
            return noticeVillagerLure(horde, zombie, villager, gameTime);
        }

        // Unlike passive noticing, this picks the nearest player in range without a sight check.
        Optional<ServerPlayer> nearest = nearestTarget(level, zombie, directRange);
        if (nearest.isPresent()) {
            zombie.m_6710_(nearest.get());
        } else {
            // With no player in range, m_21561_ is set false.
            zombie.m_21561_(false);
        }
        return false;
    }

    /**
     * Returns the horde's remembered threat when it is still valid and within range of this
     * zombie. Expired or invalid records are removed. A valid threat that is only out of range is
     * kept for other zombies.
     */
    private static Optional<LivingEntity> rememberedThreatTarget(ServerLevel level, SimulatedHorde horde, Zombie zombie, long gameTime) {
        ThreatTarget threat = THREAT_TARGETS.get(horde.id());
        if (threat == null) {
            return Optional.empty();
        }
        if (threat.expiresAt() < gameTime) {
            THREAT_TARGETS.remove(horde.id());
            return Optional.empty();
        }

        Entity entity = level.m_8791_(threat.entityId());
        if (!(entity instanceof LivingEntity living) || !isValidExternalThreat(living)) {
            THREAT_TARGETS.remove(horde.id());
            return Optional.empty();
        }

        // Players use the direct engage range during pursuit; everything else uses the external
        // threat range.
        double range = living instanceof ServerPlayer && horde.hasPlayerPursuitMemory(gameTime)
                ? directPlayerEngageRange()
                : externalThreatTargetRange();
        if (zombie.m_20280_(living) > range * range) {
            return Optional.empty();
        }
        return Optional.of(living);
    }

    /**
     * True only when the target is the horde's remembered, unexpired and still valid threat.
     */
    private static boolean isRememberedThreatTarget(SimulatedHorde horde, LivingEntity target, long gameTime) {
        ThreatTarget threat = THREAT_TARGETS.get(horde.id());
        if (threat == null) {
            return false;
        }
        if (threat.expiresAt() < gameTime) {
            THREAT_TARGETS.remove(horde.id());
            return false;
        }
        return threat.entityId().equals(target.m_20148_()) && isValidExternalThreat(target);
    }

    /**
     * Players are valid unless m_7500_ reports true. Any other living entity is valid unless it is
     * a legion zombie, so legion zombies are not treated as threats. Null and entities failing the
     * m_6084_ or m_5833_ checks are rejected.
     */
    private static boolean isValidExternalThreat(LivingEntity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return !player.m_7500_();
        }
        return !(entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie));
    }

    /**
     * Besides the target, the stored flow target and climb state are dropped, so the zombie does
     * not keep moving or climbing toward the old target.
     */
    private static void clearZombieTarget(Zombie zombie) {
        zombie.m_6710_(null);
        zombie.m_21561_(false);
        zombie.m_21573_().m_26573_();
        clearDirectFlowTarget(zombie);
        endMassClimbState(zombie);
    }

    /**
     * Nearest player within rangeBlocks (at least 1), skipping players that fail the m_6084_,
     * m_5833_ or m_7500_ checks. There is no sight check.
     */
    private static Optional<ServerPlayer> nearestTarget(ServerLevel level, Zombie zombie, double rangeBlocks) {
        double range = Math.max(1.0, rangeBlocks);
        double rangeSqr = range * range;
        ServerPlayer nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }

            double distance = zombie.m_20280_(player);
            if (distance <= rangeSqr && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * Convenience overload for the full-AI case.
     */
    private static Optional<FlowDestination> flowDestination(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        return flowDestination(level, zombie, horde, gameTime, false);
    }

    /**
     * Resolves where one zombie should go. During pursuit, a pending wall breach point wins first.
     * Next comes an active wall assault, unless the zombie already switched to the deck or is past
     * the wall. Otherwise a pursued player gives a spread point behind the player; without pursuit
     * the zombie takes a formation slot around the flow waypoint, adjusted for cohesion.
     * distantSimplified loosens the corrections and lets cheapSurfaceDestination give up instead
     * of using a fallback.
     */
    private static Optional<FlowDestination> flowDestination(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime,
            boolean distantSimplified) {
        if (horde != null && horde.hasPlayerPursuitMemory(gameTime)) {
            Optional<Vec3> breachTarget = activeWallBreachTarget(zombie, gameTime);
            if (breachTarget.isPresent()) {
                Vec3 target = breachTarget.get();
                double dx = target.f_82479_ - zombie.m_20185_();
                double dz = target.f_82481_ - zombie.m_20189_();
                double length = Math.sqrt(dx * dx + dz * dz);
                // When the zombie stands on the breach point, the horde heading stands in for the
                // undefined direction.
                double directionX = length > 0.0001 ? dx / length : horde.directionX();
                double directionZ = length > 0.0001 ? dz / length : horde.directionZ();
                return Optional.of(new FlowDestination(
                        target,
                        1.05,
                        directionX,
                        directionZ,
                        distantSimplified ? 0.46 : 0.72
                ));
            }

            Optional<WallAssault> assault = activeWallAssault(horde, gameTime);
            if (assault.isPresent()
                    && !hasRecentWallDeckSwitch(zombie, gameTime)
                    && !isPastWallAssault(zombie, assault.get())) {
                return wallAssaultDestination(level, zombie, assault.get(), distantSimplified);
            }
        }

        // The flow field is fetched before the pursuit check, so it stays refreshed even while the
        // pursuit branch ignores its waypoint.
        Optional<FlowField> field = flowField(level, horde, gameTime);
        if (field.isEmpty()) {
            return Optional.empty();
        }
        FlowField flow = field.get();

        Optional<ServerPlayer> pursuitPlayer = playerPursuitTarget(level, horde, gameTime);
        if (pursuitPlayer.isPresent()) {
            return playerPursuitDestination(level, zombie, horde, pursuitPlayer.get(), formationRadius(horde, distantSimplified),
                    distantSimplified, gameTime);
        }

        // Example with a formation radius of 30: the rejoin distance is max(50, 63) = 63 blocks
        // from the horde centre, and the hard rejoin distance is max(88, 108) = 108.
        double dx = zombie.m_20185_() - horde.x();
        double dz = zombie.m_20189_() - horde.z();
        double distanceToHorde = Math.sqrt(dx * dx + dz * dz);
        double formationRadius = formationRadius(horde, distantSimplified);
        double rejoinDistance = Math.max(50.0, formationRadius * 2.1);
        double hardRejoinDistance = Math.max(88.0, formationRadius * 3.6);
        double speedMultiplier = 1.0;
        Vec3 wanted;
        double correctionWeight;
        // Stragglers far from the horde head straight for the rally point instead of holding formation.
        if (distanceToHorde > hardRejoinDistance) {
            wanted = flow.rally();
            speedMultiplier = 1.22;
            correctionWeight = 0.92;
        } else {
            // Between the two rejoin distances the formation shrinks to 35%, so a returning zombie
            // aims nearer the waypoint line.
            double compactness = distanceToHorde > rejoinDistance ? 0.35 : 1.0;
            wanted = formationDestination(zombie, horde, flow, formationRadius, compactness, distantSimplified);
            if (distanceToHorde > rejoinDistance) {
                speedMultiplier = 1.12;
                correctionWeight = 0.68;
            } else if (distantSimplified) {
                correctionWeight = 0.28;
            } else {
                correctionWeight = 0.36;
            }
        }

        // Signed distance of the zombie ahead of (positive) or behind (negative) the horde centre
        // along the flow direction.
        double forwardOffset = dx * flow.directionX() + dz * flow.directionZ();
        if (!distantSimplified) {
            // Slow down zombies running ahead of the horde, speed up those lagging behind.
            double freeCohesionDistance = Math.max(28.0, formationRadius * 1.35);
            double hardCohesionDistance = Math.max(54.0, formationRadius * 2.25);
            if (forwardOffset > hardCohesionDistance) {
                speedMultiplier *= 0.78;
                correctionWeight = Math.min(0.58, correctionWeight + 0.06);
            } else if (forwardOffset < -hardCohesionDistance) {
                speedMultiplier *= 1.18;
                correctionWeight = Math.min(0.7, correctionWeight + 0.05);
            } else if (forwardOffset < -freeCohesionDistance) {
                speedMultiplier *= 1.08;
                correctionWeight = Math.min(0.6, correctionWeight + 0.03);
            }

            // Avoid pulling a zombie backwards against the flow direction.
            double targetForward = (wanted.f_82479_ - zombie.m_20185_()) * flow.directionX()
                    + (wanted.f_82481_ - zombie.m_20189_()) * flow.directionZ();
            // A slot less than 1.5 blocks ahead of the zombie is replaced by a point just ahead of
            // it that keeps only part of the sideways offset. Correction is capped at 0.45, so the
            // flow heading dominates.
            if (targetForward < 1.5) {
                wanted = forwardBiasedDestination(zombie, wanted, flow, formationRadius);
                if (forwardOffset > hardCohesionDistance) {
                    speedMultiplier *= 0.9;
                }
                correctionWeight = Math.min(0.45, correctionWeight);
                HordeFlowStats.increment(HordeFlowStats.Counter.REVERSE_PULL_SOFTENED);
            }
        }

        // The formation slot is snapped to dry ground, falling back to the rally point when none
        // is near.
        return cheapSurfaceDestination(level, wanted, flow.rally(), speedMultiplier, distantSimplified,
                flow.directionX(), flow.directionZ(), correctionWeight);
    }

    /**
     * The zombie's slot within cohortLayout, together with the horde's physical scale, as computed
     * by cohortSlot.
     */
    private record CohortSlot(int physicalScale, int cohortCount, int cohortSize, int cohortIndex, int memberIndex) {
    }

    /**
     * Places each pursuer on a spread band around a point short of the player, seen from the
     * zombie. The sideways spread mixes a stable per-zombie value (70%) with a cohort value (30%),
     * and both spread and depth shrink as the zombie closes in. Returns empty when the zombie
     * stands horizontally on the player. Speed gets the per-zombie pursuit factor, reduced by 8%
     * inside 1.5 × the engage range.
     */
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
        // cohortIndex % 7 gives 0..6, mapped to -1..1 in thirds; cohort 5 gives 0.667.
        double cohortRandom = ((slot.cohortIndex() % 7) - 3) / 3.0;
        // Example with an engage range of 24: at 120 blocks, (120 - 24) / 96 = 1.0 gives full
        // spread. At 30 blocks the value is 0.0625, raised to the 0.16 floor.
        double spreadAmount = Mth.m_14008_((length - directPlayerEngageRange()) / 96.0, 0.16, 1.0);
        // Example with radius 30, member value 0.5 and cohort 5: maxSpread is 21 and the mix is
        // 0.35 + 0.2 = 0.55, so the spread is 11.55 × spreadAmount.
        double maxSpread = Math.max(2.0, formationRadius * (distantSimplified ? 0.45 : 0.70));
        double spread = Mth.m_14008_((memberRandom * 0.70 + cohortRandom * 0.30) * maxSpread, -maxSpread, maxSpread)
                * spreadAmount;
        // The depth starts at 5 blocks plus up to 0.85 of the radius and is clamped to 4..1.2 ×
        // radius. It is then scaled by spreadAmount, so at close range every pursuer's point
        // collapses toward the player.
        double depthOffset = 5.0 + stableUnit(zombie, horde, 53) * formationRadius * 0.85;
        depthOffset = Mth.m_14008_(depthOffset, 4.0, formationRadius * 1.20) * spreadAmount;
        double desiredX = target.m_20185_() - forwardX * depthOffset + rightX * spread;
        double desiredZ = target.m_20189_() - forwardZ * depthOffset + rightZ * spread;

        Vec3 desired = new Vec3(desiredX, target.m_20186_(), desiredZ);
        double correctionDirectionX = desiredX - zombie.m_20185_();
        double correctionDirectionZ = desiredZ - zombie.m_20189_();
        double correctionLength = Math.sqrt(correctionDirectionX * correctionDirectionX
                + correctionDirectionZ * correctionDirectionZ);
        // When the zombie already stands on its point, the heading falls back to straight at the
        // player.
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

        // cheapSurfaceDestination uses the player's own position when no dry surface is near the
        // spread point.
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

    /**
     * Used for passive hordes. When the flow target is within 6 blocks, or less than 4 blocks
     * ahead along the heading, the zombie cruises to a point lead blocks ahead instead. That point
     * is bent partly toward the target's sideways offset, so passive zombies keep walking rather
     * than bunching on the target. If no surface is found, the original destination is returned.
     */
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
            // Example: a 5-block sideways offset with correction 0.36 gives 0.5 × clamp(0.198,
            // 0.10, 0.38) = 0.099, turning the heading about a tenth toward the side.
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

        // Example: a configured lead of 40 gives 13.6, inside the 8..18 clamp.
        double lead = Mth.m_14008_(LegionConfig.physicalGroupFlowLeadDistanceBlocks * 0.34, 8.0, 18.0);
        Vec3 cruisePos = new Vec3(
                zombie.m_20185_() + exitDirX * lead,
                flowTarget.f_82480_,
                zombie.m_20189_() + exitDirZ * lead
        );

        // distantSimplified is passed as true, so a point that cannot be snapped yields empty, and
        // orElse keeps the original destination.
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

    /**
     * Returns the horde's cached field while it is at most the repath interval old. Example: a
     * field built at tick 100 with interval 20 is reused through tick 120 and rebuilt at 121. A
     * rebuild passes the old field in, so the new waypoint is smoothed against it.
     */
    private static Optional<FlowField> flowField(ServerLevel level, SimulatedHorde horde, long gameTime) {
        int refreshInterval = Math.max(1, LegionConfig.physicalGroupFlowRepathIntervalTicks);
        FlowField current = FLOW_FIELDS.get(horde.id());
        if (current != null && gameTime - current.updatedGameTime() <= refreshInterval) {
            return Optional.of(current);
        }

        // Old fields of all hordes are swept on ticks that are multiples of 200.
        if (gameTime % 200L == 0L) {
            pruneFlowFields(gameTime);
        }

        FlowField fresh = computeFlowField(level, horde, gameTime, current);
        FLOW_FIELDS.put(horde.id(), fresh);
        return Optional.of(fresh);
    }

    /**
     * Builds the route. During pursuit the waypoint leads toward the horde target; otherwise the
     * async macro path is requested and its next waypoint used. Without a macro waypoint it tries
     * the straight lead point, then the best local sample, then the rally point. The heading comes
     * from the macro waypoint or the horde direction, then the horde target, then +X when both are
     * zero length.
     */
    private static FlowField computeFlowField(ServerLevel level, SimulatedHorde horde, long gameTime, FlowField previous) {
        boolean activePlayerPursuit = horde.hasPlayerPursuitMemory(gameTime);
        // The async request is skipped during pursuit, where the waypoint comes from the horde
        // target instead.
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

        // The rally point is a dry surface within formation radius + 16 (at least 16) of the horde
        // centre. With none found, it is the horde centre at m_5736_ height.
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

    /**
     * Leads toward the horde target by a clamped distance. Example: a snapshot radius of 128 gives
     * 89.6, inside 48..192, so a target 30 blocks away is used at 30. When the lead point is not
     * dry, it falls back to a dry surface within 24 blocks. Returns empty when the target is
     * within 1 block.
     */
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

    /**
     * Leads toward the macro path's next waypoint by at most 0.85 × snapshot radius, clamped to
     * 96..256. A waypoint within 16 blocks returns empty, so local routing takes over for the last
     * stretch. The dry-surface search around the lead point reaches 32 blocks.
     */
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

    /**
     * Tries a single lead point straight ahead. It needs a dry surface within max(8, radius + 10),
     * a corridor that is usable or at least rugged-usable, and no major water barrier on the
     * route.
     */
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
        // A corridor that fails the normal test but passes the rugged one is still accepted, and
        // counted in the stats.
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

    /**
     * Damps waypoint jumps between rebuilds. The old waypoint is ignored if it is under 10 blocks
     * ahead of the horde or no longer on dry surface. A jump beyond max(24, 2 × radius) keeps the
     * old waypoint only for local routing with a walkable corridor; otherwise the new one is taken
     * outright. Smaller jumps blend horizontally; for example, an old x of 100 and a new 120 give
     * 107 with the macro blend of 0.35, or 103.6 with the local 0.18. The new waypoint's height is
     * always used.
     */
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

    /**
     * Applies the same forward and dry-surface tests as smoothWaypoint, plus a walkable corridor
     * from the horde centre to the old waypoint.
     */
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

    /**
     * Scores 21 samples: three forward distances (1.0, 1.45 and 0.65 × lead) times seven sideways
     * offsets of up to ±2 formation radii. Each sample needs a dry surface and a usable or rugged
     * corridor. It gains for route score, dry support and forward distance, and loses for water,
     * roughness and sideways offset. Example with lead 40: the sample at 1.45 forward and +1.25
     * sideways gains 11.6 for distance and loses 8.75 for offset. The best sample wins; with none
     * qualifying, empty.
     */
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
                // The rugged counter ticks each time a rugged sample becomes the best so far, so
                // one call can add more than once.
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

    /**
     * Simplified AI needs the feature enabled, no current target, and no player within the distant
     * distance (at least 16). Aggressive hordes also stay in full AI while a player is within
     * twice the direct target range, for example 32 blocks with a range of 16.
     */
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

    /**
     * Entered once per stay, tracked by DISTANT_SIMPLIFIED_AI_TAG. The target is cleared and
     * m_21557_ is set true; leaveDistantSimplifiedAi undoes this.
     */
    private static void enterDistantSimplifiedAi(Zombie zombie) {
        if (zombie.getPersistentData().m_128471_(DISTANT_SIMPLIFIED_AI_TAG)) {
            return;
        }
        zombie.m_21573_().m_26573_();
        zombie.m_6710_(null);
        zombie.m_21561_(false);
        zombie.f_19789_ = 0.0F;
        zombie.m_21557_(true);
        zombie.getPersistentData().m_128379_(DISTANT_SIMPLIFIED_AI_TAG, true);
    }

    /**
     * Reverses the entry and also clears the wake-up tick and navigation memory, so the next
     * distant stay gets a fresh wake-up delay and no stale path check.
     */
    private static void leaveDistantSimplifiedAi(Zombie zombie) {
        if (!zombie.getPersistentData().m_128471_(DISTANT_SIMPLIFIED_AI_TAG)) {
            return;
        }
        zombie.m_21557_(false);
        zombie.f_19789_ = 0.0F;
        zombie.getPersistentData().m_128473_(DISTANT_SIMPLIFIED_AI_TAG);
        zombie.getPersistentData().m_128473_(DISTANT_WAKE_UNTIL_TAG);
        clearNavigationMemory(zombie.getPersistentData());
    }

    private static void tickDistantSimplifiedMovement(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        tickDistantSimplifiedMovement(level, zombie, horde, gameTime, true);
    }

    /**
     * Recomputes a destination on the distant interval and stores it with snapToSurface set, then
     * steps toward whatever target is stored. distantFormation is passed to flowDestination as its
     * distantSimplified flag.
     */
    private static void tickDistantSimplifiedMovement(
            ServerLevel level,
            Zombie zombie,
            SimulatedHorde horde,
            long gameTime,
            boolean distantFormation
    ) {
        int interval = Math.max(1, LegionConfig.physicalDistantSimplifiedAiIntervalTicks);
        if (shouldRunStaggered(zombie, gameTime, interval)) {
            // flowDestination may return empty here, because distant mode gives up without a dry
            // surface. The previous stored target then keeps being used until it expires.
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

    /**
     * A stored flow target read back from persistent data.
     */
    private record StoredDirectFlowTarget(Vec3 position, double speed, boolean snapToSurface, double forwardX,
            double forwardZ, double correctionWeight) {
    }

    /**
     * Spreads distant wake-ups over a configurable window keyed on the entity id. The wake-up
     * tick is stored once in persistent data; returns true while that tick has not been reached.
     */
    private static boolean shouldDelayDistantWakeup(Zombie zombie, long gameTime) {
        int window = Math.max(0, LegionConfig.physicalDistantSimplifiedAiWakeupTicks);
        if (window <= 0) return false;
        long until = zombie.getPersistentData().m_128454_(DISTANT_WAKE_UNTIL_TAG);
        // Example: window 40 and entity id 123 give a wake-up at gameTime + 5 + 3. The stored
        // value is reused until leaveDistantSimplifiedAi or enterPlayerPursuitMode removes it.
        if (until <= 0L) {
            until = gameTime + 5L + Math.floorMod(zombie.m_19879_(), window);
            zombie.getPersistentData().m_128356_(DISTANT_WAKE_UNTIL_TAG, until);
        }
        return gameTime < until;
    }

    /**
     * The radius grows with horde size, as the radius of a disc holding the members at the given
     * spacing. Example: 400 members at spacing 1.5 give sqrt(400 / π) ≈ 11.3. Full AI multiplies
     * this by max(1.2, 1.65) to about 18.6, capped at max(80, configured). Distant mode multiplies
     * by 1.5 to about 16.9, capped at the distant maximum (at least 16). The configured radius, at
     * least 2, is the floor in both cases.
     */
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

    /**
     * Lays cohorts out in a grid behind the waypoint: columns span the full width, and rows step
     * back up to 1.34 radii. Members of a cohort then sit on a golden-angle spiral around the
     * cohort point. Everything is scaled by compactness and clipped along the heading: in full AI
     * a slot stays at least 4 blocks ahead of the horde centre, and in distant mode no more than 4
     * blocks behind it.
     */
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
        // Example: 20 cohorts give ceil(sqrt(27)) = 6 columns and ceil(20 / 6) = 4 rows. Cohort 13
        // sits in column 1, row 2, so normalizedColumn is 1 / 5 × 2 - 1 = -0.6 and normalizedRow
        // is 2 / 3.
        int columns = clampInt((int) Math.ceil(Math.sqrt(slot.cohortCount() * 1.35)), 3, 28);
        int rows = Math.max(1, (int) Math.ceil((double) slot.cohortCount() / (double) columns));
        int column = slot.cohortIndex() % columns;
        int row = slot.cohortIndex() / columns;
        double normalizedColumn = columns <= 1 ? 0.0 : ((double) column / (double) (columns - 1) * 2.0) - 1.0;
        double normalizedRow = rows <= 1 ? 0.0 : (double) row / Math.max(1, rows - 1);
        int slotHash = slot.cohortIndex() * 73_428_767 + horde.id().hashCode();
        // The hash gives each cohort a stable sideways jitter of up to ±4% of the radius.
        double jitter = ((Math.floorMod(slotHash, 1001) / 1000.0D) - 0.5D) * formationRadius * 0.08D;
        double lateral = ((normalizedColumn * formationRadius) + jitter) * formationCompactness;
        // With normalizedRow at 2/3, the cohort sits 0.16 + 0.787 ≈ 0.95 radii back before
        // clipping.
        double backward = formationRadius * (0.16D + normalizedRow * 1.18D) * formationCompactness;
        double flowSignedDistance = (flow.waypoint().f_82479_ - horde.x()) * flow.directionX()
                + (flow.waypoint().f_82481_ - horde.z()) * flow.directionZ();
        double rearGap = distantSimplified ? -4.0 : 4.0;
        double safeBackward = Math.max(0.0, flowSignedDistance - rearGap);
        backward = Math.min(backward, safeBackward);
        double spacing = Math.max(0.7, LegionConfig.physicalDistantSimplifiedAiSpacingBlocks * (distantSimplified ? 0.80 : 0.90));
        // The inner spiral is at most 18% of the formation radius, and smaller for small cohorts.
        double maxInnerRadius = Math.min(
                formationRadius * 0.18D,
                Math.sqrt(Math.max(1, slot.cohortSize()) / Math.PI) * spacing
        );
        double goldenAngle = 2.399963229728653D;
        // Each cohort's spiral is rotated by (slotHash & 255) steps of 2π / 256, so neighbouring
        // cohorts do not line up.
        double angle = slot.memberIndex() * goldenAngle + (slotHash & 255) * 0.0245436926D;
        // Member 0 sits at the cohort point, and member k of n sits at sqrt(k / (n - 1)) of the
        // maximum radius, which spreads members evenly over the disc.
        double innerProgress = slot.memberIndex() == 0 ? 0.0 : Math.sqrt((double) slot.memberIndex() / Math.max(1, slot.cohortSize() - 1));
        double inner = maxInnerRadius * innerProgress;
        lateral += Math.cos(angle) * inner;
        backward += Math.sin(angle) * inner;
        // Clipped again because the spiral offset can push a member back past the safe line.
        backward = Math.min(backward, safeBackward);
        return flow.waypoint()
                .m_82520_(flow.tangentX() * lateral, 0.0, flow.tangentZ() * lateral)
                .m_82520_(-flow.directionX() * backward, 0.0, -flow.directionZ() * backward);
    }

    /**
     * Replaces a target that lies behind with a point just ahead of the zombie. Example with
     * radius 30: the point is 5.4 blocks forward (clamped to 3..8). The sideways offset is clamped
     * to ±13.5, then scaled by 0.55.
     */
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

    /**
     * Snaps a destination to dry ground in three tiers. First, the surface right under it, at full
     * values. Next, a dry surface within 8 blocks (10 in distant mode), with slightly less speed
     * and more correction. Last, the fallback at 92% speed with correction up to 0.85; distant
     * mode returns empty instead.
     */
    private static Optional<FlowDestination> cheapSurfaceDestination(
            ServerLevel level,
            Vec3 rawDestination,
            Vec3 fallback,
            double speedMultiplier,
            boolean distantSimplified,
            double flowDirectionX,
            double flowDirectionZ,
            double correctionWeight
    ) {
        BlockPos direct = HordeTerrain.surfacePosition(level, (int) Math.floor(rawDestination.f_82479_), (int) Math.floor(rawDestination.f_82481_));
        if (direct != null && HordeTerrain.isDrySurface(level, direct)) {
            return Optional.of(new FlowDestination(
                    new Vec3(direct.m_123341_() + 0.5, direct.m_123342_(), direct.m_123343_() + 0.5),
                    speedMultiplier,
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
                    distantSimplified ? speedMultiplier * 0.90 : speedMultiplier * 0.96,
                    flowDirectionX,
                    flowDirectionZ,
                    distantSimplified ? Math.min(0.75, correctionWeight + 0.20) : Math.min(0.82, correctionWeight + 0.16)
            ));
        }
        return distantSimplified
                ? Optional.empty()
                : Optional.of(new FlowDestination(fallback, speedMultiplier * 0.92, flowDirectionX, flowDirectionZ, Math.min(0.85, correctionWeight + 0.25)));
    }

    /**
     * Lightweight chase and melee. While out of reach, the zombie moves toward the target on a
     * staggered repath of half the adaptive interval (at least 4 ticks), and attacks at most once
     * every 20 ticks. m_21561_ is set when aggressive or within 6 blocks.
     */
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

        // The cooldown tick is stored per zombie in persistent data, so the 20-tick gap holds
        // across calls.
        if (zombie.m_20280_(target) <= attackReachSqr(zombie, target) && gameTime >= zombie.getPersistentData().m_128454_(NEXT_LIGHTWEIGHT_ATTACK_TAG)) {
            zombie.getPersistentData().m_128356_(NEXT_LIGHTWEIGHT_ATTACK_TAG, gameTime + 20L);
            zombie.m_6674_(InteractionHand.MAIN_HAND);
            zombie.m_7327_(target);
        }
    }

    /**
     * While a climber holds a pending breach point during pursuit, it hits the nearest valid
     * player within 1.85 blocks, horizontally and in height, at most every 18 ticks, even without
     * having that player as its target.
     */
    private static void applyWallBreachPressureDamage(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        if (horde == null || !horde.hasPlayerPursuitMemory(gameTime) || !hasPendingWallBreachTarget(zombie, gameTime)) {
            return;
        }

        CompoundTag data = zombie.getPersistentData();
        long nextPressureDamage = data.m_128454_(WALL_BREACH_PRESSURE_DAMAGE_TICK_TAG);
        if (nextPressureDamage > gameTime) {
            return;
        }

        double radius = WALL_BREACH_PRESSURE_DAMAGE_RANGE_BLOCKS;
        double radiusSqr = radius * radius;
        ServerPlayer nearestPlayer = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (!isValidExternalThreat(player)) {
                continue;
            }
            if (Math.abs(player.m_20186_() - zombie.m_20186_()) > WALL_BREACH_PRESSURE_DAMAGE_RANGE_BLOCKS) {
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
        data.m_128356_(WALL_BREACH_PRESSURE_DAMAGE_TICK_TAG, gameTime + WALL_BREACH_PRESSURE_DAMAGE_COOLDOWN_TICKS);
    }

    /**
     * Reach is twice the zombie's m_20205_ plus the target's, and at least 2.2 blocks. Example:
     * both at 0.6 give 1.8, so 2.2 is used and the squared reach is 4.84.
     */
    private static double attackReachSqr(Zombie zombie, LivingEntity target) {
        double reach = Math.max(2.2D, zombie.m_20205_() * 2.0D + target.m_20205_());
        return reach * reach;
    }

    /**
     * Pushes the destination further along the heading, so the navigation target leads the
     * formation. Example: speed 0.25 over 20 ticks gives 12.5 blocks, clamped to 4..14. The
     * distances 12.5, 8.125 and 4.375 are tried in turn, and the first dry surface within 4 blocks
     * of the destination's height wins. With no heading or no valid trial, the destination itself
     * is used.
     */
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

    /**
     * Returns true when a path is kept or started. A new path is skipped while all of these hold:
     * the current one still runs, the zombie is not near the last nav target, fewer than max(4,
     * interval) ticks have passed, and the target moved less than 3 blocks. The arrival window is
     * speed × interval × 1.6 + 1.25, clamped to 2.25..7.5; for example, 0.25 × 20 gives 9.25,
     * clamped to 7.5. The target is recorded only when m_26519_ accepts it.
     */
    private static boolean moveToIfUseful(Zombie zombie, Vec3 target, double speed, long gameTime, int repathInterval) {
        double lastX = zombie.getPersistentData().m_128459_(LAST_NAV_X_TAG);
        double lastY = zombie.getPersistentData().m_128459_(LAST_NAV_Y_TAG);
        double lastZ = zombie.getPersistentData().m_128459_(LAST_NAV_Z_TAG);
        long lastTick = zombie.getPersistentData().m_128454_(LAST_NAV_TICK_TAG);
        double dx = target.f_82479_ - lastX;
        double dy = target.f_82480_ - lastY;
        double dz = target.f_82481_ - lastZ;
        int repathTicks = Math.max(1, repathInterval);
        double arrivalWindow = Mth.m_14008_(speed * repathTicks * 1.6D + 1.25D, PATH_PREFETCH_MIN_DISTANCE_BLOCKS, PATH_PREFETCH_MAX_DISTANCE_BLOCKS);
        boolean atExpectedNavEnd = zombie.m_20275_(lastX, lastY, lastZ) <= arrivalWindow * arrivalWindow;
        // Keep the current path when it is still running and the new target barely moved.
        if (!zombie.m_21573_().m_26571_()
                && !atExpectedNavEnd
                && gameTime - lastTick < Math.max(4, repathTicks)
                && dx * dx + dy * dy + dz * dz < 9.0) {
            return true;
        }

        if (zombie.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed)) {
            zombie.getPersistentData().m_128347_(LAST_NAV_X_TAG, target.f_82479_);
            zombie.getPersistentData().m_128347_(LAST_NAV_Y_TAG, target.f_82480_);
            zombie.getPersistentData().m_128347_(LAST_NAV_Z_TAG, target.f_82481_);
            zombie.getPersistentData().m_128356_(LAST_NAV_TICK_TAG, gameTime);
            return true;
        }
        return false;
    }

    /**
     * Navigation is used only for targets roughly ahead of the heading. The cosine to the heading
     * must be at least -0.10 (about 96°), or -0.35 (about 110°) when correction is 0.75 or more.
     * It is allowed when there is no heading, and refused for a target at the zombie's feet.
     */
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

    /**
     * Followers navigate only toward targets more than 12 blocks away (squared 144), on a slow
     * stagger of at least 60 ticks, at 85% speed. Otherwise they store a direct target at 92%
     * speed with the follower interval.
     */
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

        // The stagger check comes before moveToIfUseful, so most ticks skip navigation and fall
        // through to storing the direct target.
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

    /**
     * Stores a direct target that expires after max(20, 5 × interval) ticks; interval 8 gives 40.
     * The pursuit mode and route version at store time are kept, so tickStoredDirectMovement can
     * discard targets from another mode or an older route. A non-positive speed clears the target
     * instead. The backoff resets only when the target moved over 6 blocks, so small refreshes do
     * not let a stuck zombie retry every tick.
     */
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
        data.m_128347_(FLOW_TARGET_X_TAG, target.f_82479_);
        data.m_128347_(FLOW_TARGET_Y_TAG, target.f_82480_);
        data.m_128347_(FLOW_TARGET_Z_TAG, target.f_82481_);
        data.m_128347_(FLOW_TARGET_SPEED_TAG, speed);
        data.m_128356_(FLOW_TARGET_UNTIL_TAG, gameTime + Math.max(20L, Math.max(1, refreshInterval) * 5L));
        data.m_128379_(FLOW_TARGET_SNAP_TAG, snapToSurface);
        data.m_128379_(FLOW_TARGET_PURSUIT_TAG, data.m_128471_(PLAYER_PURSUIT_ACTIVE_TAG));
        data.m_128356_(FLOW_TARGET_ROUTE_VERSION_TAG, horde == null ? 0L : horde.asyncVersion());
        data.m_128347_(FLOW_FORWARD_X_TAG, forwardX);
        data.m_128347_(FLOW_FORWARD_Z_TAG, forwardZ);
        data.m_128347_(FLOW_CORRECTION_TAG, Mth.m_14008_(correctionWeight, 0.0, 1.0));
        if (movedTarget) {
            clearDirectBlockBackoff(data);
        }
    }

    /**
     * Removes every stored-target key and the backoff, leaving navigation memory untouched.
     */
    private static void clearDirectFlowTarget(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_(FLOW_TARGET_X_TAG);
        data.m_128473_(FLOW_TARGET_Y_TAG);
        data.m_128473_(FLOW_TARGET_Z_TAG);
        data.m_128473_(FLOW_TARGET_SPEED_TAG);
        data.m_128473_(FLOW_TARGET_UNTIL_TAG);
        data.m_128473_(FLOW_TARGET_SNAP_TAG);
        data.m_128473_(FLOW_TARGET_PURSUIT_TAG);
        data.m_128473_(FLOW_TARGET_ROUTE_VERSION_TAG);
        data.m_128473_(FLOW_FORWARD_X_TAG);
        data.m_128473_(FLOW_FORWARD_Z_TAG);
        data.m_128473_(FLOW_CORRECTION_TAG);
        clearDirectBlockBackoff(data);
    }

    /**
     * Steps toward the stored target on its interval, or on every call near a player. A target is
     * discarded if it expired, lacks coordinates, was stored in the other pursuit mode, or
     * predates the horde's route version. Nothing happens while backing off. A failed step
     * schedules a longer backoff and tries a mass climb toward the target; a successful step
     * clears the backoff.
     */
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
        long until = data.m_128454_(FLOW_TARGET_UNTIL_TAG);
        if (until < gameTime || !data.m_128441_(FLOW_TARGET_X_TAG) || !data.m_128441_(FLOW_TARGET_Z_TAG)) {
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_EXPIRED);
            return;
        }
        if (data.m_128471_(FLOW_TARGET_PURSUIT_TAG) != data.m_128471_(PLAYER_PURSUIT_ACTIVE_TAG)) {
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_MODE_CLEARED);
            return;
        }
        if (isDirectFlowTargetStaleForHorde(horde, data, gameTime)) {
            HordeFlowStats.increment(HordeFlowStats.Counter.STALE_PURSUIT_FLOW_TARGETS);
            clearInvalidDirectFlowTarget(zombie, HordeFlowStats.Counter.STORED_FLOW_STALE_CLEARED);
            return;
        }
        if (data.m_128454_(FLOW_BLOCKED_UNTIL_TAG) > gameTime) return;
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

    /**
     * snapToSurface falls back to the caller's default when its tag is absent.
     */
    private static StoredDirectFlowTarget readStoredDirectFlowTarget(CompoundTag data, boolean defaultSnapToSurface) {
        Vec3 target = new Vec3(
                data.m_128459_(FLOW_TARGET_X_TAG),
                data.m_128459_(FLOW_TARGET_Y_TAG),
                data.m_128459_(FLOW_TARGET_Z_TAG)
        );
        boolean snapToSurface = data.m_128441_(FLOW_TARGET_SNAP_TAG)
                ? data.m_128471_(FLOW_TARGET_SNAP_TAG)
                : defaultSnapToSurface;
        return new StoredDirectFlowTarget(
                target,
                data.m_128459_(FLOW_TARGET_SPEED_TAG),
                snapToSurface,
                data.m_128459_(FLOW_FORWARD_X_TAG),
                data.m_128459_(FLOW_FORWARD_Z_TAG),
                data.m_128459_(FLOW_CORRECTION_TAG)
        );
    }

    /**
     * Also true when no target has been stored yet.
     */
    private static boolean targetMovedEnoughToResetBlockedState(CompoundTag data, Vec3 target) {
        if (!data.m_128441_(FLOW_TARGET_X_TAG) || !data.m_128441_(FLOW_TARGET_Z_TAG)) {
            return true;
        }

        double dx = target.f_82479_ - data.m_128459_(FLOW_TARGET_X_TAG);
        double dz = target.f_82481_ - data.m_128459_(FLOW_TARGET_Z_TAG);
        return dx * dx + dz * dz > 36.0;
    }

    private static void clearInvalidDirectFlowTarget(Zombie zombie, HordeFlowStats.Counter reason) {
        HordeFlowStats.increment(reason);
        clearDirectFlowTarget(zombie);
    }

    /**
     * The backoff grows with consecutive failures, capped at 8: base 2 ticks for the first two, 4
     * up to five, then 7, plus a per-zombie jitter of 2..6. Example: the first failure of entity
     * id 10 gives 2 + (2 + (11 mod 5)) = 5 ticks.
     */
    private static void scheduleDirectBlockBackoff(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        int fails = Mth.m_14045_(data.m_128451_(FLOW_BLOCKED_COUNT_TAG) + 1, 1, 8);
        int base = fails <= 2 ? 2 : fails <= 5 ? 4 : 7;
        int jitter = 2 + Math.floorMod(zombie.m_19879_() + fails, 5);
        data.m_128405_(FLOW_BLOCKED_COUNT_TAG, fails);
        data.m_128356_(FLOW_BLOCKED_UNTIL_TAG, gameTime + base + jitter);
        HordeFlowStats.increment(HordeFlowStats.Counter.STORED_FLOW_BACKOFFS);
    }

    private static void clearDirectBlockBackoff(CompoundTag data) {
        data.m_128473_(FLOW_BLOCKED_UNTIL_TAG);
        data.m_128473_(FLOW_BLOCKED_COUNT_TAG);
    }

    private static void clearNavigationMemory(CompoundTag data) {
        data.m_128473_(LAST_NAV_X_TAG);
        data.m_128473_(LAST_NAV_Y_TAG);
        data.m_128473_(LAST_NAV_Z_TAG);
        data.m_128473_(LAST_NAV_TICK_TAG);
    }

    /**
     * Maps a refresh interval to a stepping interval. Example: 20 ticks gives ceil(20 / 7) = 3 in
     * full AI (capped at 3), and 40 in distant mode gives ceil(40 / 4) = 10, capped at 2.
     */
    private static int directMovementInterval(int recommendedRefresh, boolean distantSimplified) {
        int base = Math.max(1, recommendedRefresh);
        int divisor = distantSimplified ? 4 : 7;
        int fastest = distantSimplified ? 2 : 3;
        return Mth.m_14045_((int) Math.ceil(base / (double) divisor), 1, fastest);
    }

    /**
     * Moves one step toward the target, along a heading blended with the preferred direction.
     * Returns false when no candidate step is found. Within 0.2 blocks of the target it counts as
     * arrived.
     */
    private static boolean moveDirectlyOnSurface(
        ServerLevel level, Zombie zombie, Vec3 target, double speed, int interval, boolean snapToSurface,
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
        // Blending applies only with a preferred direction, a weight below 0.999, and the target
        // more than 2 blocks away.
        if (preferredLength > 0.0001 && preferredWeight < 0.999 && distance > 2.0) {
            double preferredX = preferredDx / preferredLength;
            double preferredZ = preferredDz / preferredLength;
            double opposition = dirX * preferredX + dirZ * preferredZ;
            // Example: weight 0.36 and opposition -0.5 give a forward pull of max(0.38, 0.73) =
            // 0.73 and a sideways pull of min(0.55, 0.306) = 0.306. When opposition is below -0.1
            // with weight 0.75 or more, or is exactly -0.1, the heading stays straight at the
            // target.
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
                // Weight 0 follows the preferred heading only and weight 1 the straight line; 0.36
                // takes 64% of the preferred heading.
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
        // Example: speed 0.25 with step scale 0.2 over 3 ticks gives 0.15 blocks. Steps are also
        // capped at 1.35 (2.25 for intervals over 20, 1.8 when snapping) and at the remaining
        // distance.
        double stepLimit = Math.max(0.025, speed * stepScale) * speedInterval;
        double maxStep = snapToSurface ? 1.8 : (speedInterval > 20 ? 2.25 : 1.35);
        double step = Math.min(distance, Math.min(stepLimit, maxStep));
        DirectStep direct = findDirectStep(level, zombie, dirX, dirZ, step, snapToSurface);
        if (direct == null) {
            return directMoveBlocked();
        }
        if (direct.crowdSlide()) {
            HordeFlowStats.increment(HordeFlowStats.Counter.DIRECT_MOVE_CROWD_SLIDES);
        }
        alignWithMovement(zombie, direct.moveX(), direct.moveZ());
        zombie.m_21573_().m_26573_();
        zombie.f_19789_ = 0.0F;
        // Crowd slides, snapped steps and zombies for which m_21525_ reports true go through
        // m_6034_ to the step. Others go through m_6478_ with the rise clamped to ±1.15.
        if (direct.crowdSlide() || snapToSurface || zombie.m_21525_()) {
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
            // The yaw follows the movement actually made, which can differ from the planned step.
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
                                             double step, boolean snapToSurface) {
        // Forward first, then angled side steps, a shorter step and finally rugged-terrain fallbacks.
        DirectStep direct = directStepCandidate(level, zombie, dirX, dirZ, step, snapToSurface);
        if (direct != null) {
            return direct;
        }

        // The side steps use 0.82 forward and 0.42 sideways (about 27° off) at 82% length. The
        // rugged side steps use 0.70 and 0.62 (about 41.5°) at 52%. directStepCandidate normalizes
        // these vectors.
        double sideX = -dirZ;
        double sideZ = dirX;
        double shortStep = step * 0.82;
        direct = directStepCandidate(level, zombie, dirX * 0.82 + sideX * 0.42, dirZ * 0.82 + sideZ * 0.42, shortStep, snapToSurface);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.82 - sideX * 0.42, dirZ * 0.82 - sideZ * 0.42, shortStep, snapToSurface);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX, dirZ, step * 0.45, snapToSurface);
        if (direct != null) {
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX, dirZ, step * 0.58, snapToSurface, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.70 + sideX * 0.62, dirZ * 0.70 + sideZ * 0.62, step * 0.52, snapToSurface, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        direct = directStepCandidate(level, zombie, dirX * 0.70 - sideX * 0.62, dirZ * 0.70 - sideZ * 0.62, step * 0.52, snapToSurface, true);
        if (direct != null) {
            HordeFlowStats.increment(HordeFlowStats.Counter.RUGGED_TERRAIN_STEPS);
            return direct;
        }
        return null;
    }

    private static DirectStep directStepCandidate(ServerLevel level, Zombie zombie, double rawDx,
                                                  double rawDz, double step, boolean snapToSurface) {
        return directStepCandidate(level, zombie, rawDx, rawDz, step, snapToSurface, false);
    }

    /**
     * Accepts a step when the destination column has a dry surface within the height limits and
     * the moved box passes isBlockSafePlacement. With snapping, the limits are 1.25 up and 3.0
     * down (rugged 1.70 and 3.85); without snapping, 2.25 both ways (rugged 2.90 up, 3.40 down). A
     * box that m_45756_ rejects is still taken as a crowd slide when only a few legion zombies are
     * in the way.
     */
    private static DirectStep directStepCandidate(ServerLevel level, Zombie zombie, double rawDx,
                                                  double rawDz, double step, boolean snapToSurface,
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
        double maxUp = snapToSurface ? DIRECT_SURFACE_MAX_STEP_UP_BLOCKS : 2.25;
        double maxDown = snapToSurface ? DIRECT_SURFACE_MAX_STEP_DOWN_BLOCKS : 2.25;
        if (ruggedSurfaceFallback) {
            maxUp += snapToSurface ? 0.45 : 0.65;
            maxDown += snapToSurface ? 0.85 : 1.15;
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

    /**
     * Tries one climb step. It needs mass climbing enabled, a horde, a lapsed retry timer and a
     * heading. Targets come from the normal probe, then along the wall assault direction or onto
     * the crest inside its corridor, then from a crest finish. With enough mass behind it, a
     * non-brace zombie steps. A front brace zombie shuffles instead; both it and a zombie lacking
     * mass schedule a retry.
     */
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
        if (data.m_128454_(MASS_CLIMB_NEXT_TICK_TAG) > gameTime) {
            return false;
        }
        Optional<WallAssault> activeAssault = activeWallAssault(horde, gameTime);
        HorizontalDirection direction = climbDirection(zombie, horde, inflowIntent);
        if (direction.lengthSqr() < 0.0001) {
            return false;
        }
        // During pursuit without a target, a level with no valid player pauses climbing for 20..36
        // ticks.
        if (zombie.m_5448_() == null && horde.hasPlayerPursuitMemory(gameTime)) {
            if (Double.isInfinite(nearestPlayerDistanceSqr(level, zombie))) {
                scheduleMassClimbRetry(zombie, gameTime, 20, 17);
                return false;
            }
        }

        int maxHeight = Math.max(1, LegionConfig.physicalMassClimbMaxHeightBlocks);
        Optional<ClimbTarget> target = findMassClimbTarget(level, zombie, direction, maxHeight);
        // When the normal probe fails inside an active assault corridor, the probe is repeated
        // along the wall's direction. Only a wall-height result is taken; failing that, the
        // remembered crest.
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
        // A zombie already climbing, on virtual support, or high in the corridor may also finish
        // onto a small rise.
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
            // With no target, the retry comes after 8..14 ticks.
            scheduleMassClimbRetry(zombie, gameTime, 8, 7);
            return false;
        }

        ClimbTarget climbTarget = target.get();
        MassClimbSupport support = analyzeMassClimbSupport(
            level, zombie, horde, direction, climbTarget, maxHeight, gameTime);
        // Enough mass at a wall-height target refreshes the horde's shared wall assault, whose
        // virtual support later climbers can use.
        if (support.hasBaseMass() && isWallAssaultTarget(climbTarget)) {
            rememberWallAssault(horde, direction, climbTarget, support, gameTime);
        }
        boolean hasBaseMass = support.hasBaseMass();
        boolean wallBrace = hasBaseMass && isFrontWallBraceZombie(zombie, climbTarget, support);
        if (hasBaseMass && !wallBrace) {
            // The cooldown of 2..3 ticks plus 0..1 jitter is set before the step, so even a
            // rejected step waits.
            scheduleNextMassClimbStep(zombie, gameTime, massClimbStepCooldownTicks(), MASS_CLIMB_STEP_JITTER_TICKS);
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
        // A brace, or a zombie without enough mass, retries after 12..22 ticks.
        scheduleMassClimbRetry(zombie, gameTime, 12, 11);
        return false;
    }

    /**
     * Clamps the configured cooldown to 2..3 ticks.
     */
    private static int massClimbStepCooldownTicks() {
        return Mth.m_14045_(
            Math.max(1, LegionConfig.physicalMassClimbCooldownTicks),
            2,
            MASS_CLIMB_STEP_COOLDOWN_CAP_TICKS
        );
    }

    /**
     * Pushes the next climb tick to gameTime + minDelay + (id mod variance). It never moves it
     * earlier than a later tick already stored, so a short retry cannot cut a longer pause.
     */
    private static void scheduleMassClimbRetry(Zombie zombie, long gameTime, int minDelay, int variance) {
        int baseDelay = Math.max(1, minDelay);
        int spread = Math.max(1, variance);
        CompoundTag data = zombie.getPersistentData();
        long nextTick = gameTime + baseDelay + Math.floorMod(zombie.m_19879_(), spread);
        data.m_128356_(MASS_CLIMB_NEXT_TICK_TAG,
            Math.max(data.m_128454_(MASS_CLIMB_NEXT_TICK_TAG), nextTick));
    }

    /**
     * Unlike scheduleMassClimbRetry, this overwrites the stored tick.
     */
    private static void scheduleNextMassClimbStep(Zombie zombie, long gameTime, int baseDelay, int stagger) {
        int base = Math.max(1, baseDelay);
        int spread = Math.max(1, stagger);
        zombie.getPersistentData().m_128356_(
            MASS_CLIMB_NEXT_TICK_TAG,
            gameTime + base + Math.floorMod(zombie.m_19879_(), spread)
        );
    }

    /**
     * Holds climbing zombies while the active window lasts, or while virtual support comes with a
     * pending breach. m_20242_ is set true, horizontal motion is scaled to 65%, and falling is
     * cut: to at most 0.025 per tick with virtual support, to zero otherwise. When neither holds,
     * the climb state ends or m_20242_ is reset.
     */
    private static void updateMassClimbState(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        boolean active = data.m_128471_(MASS_CLIMB_ACTIVE_TAG)
            && data.m_128454_(MASS_CLIMB_UNTIL_TAG) >= gameTime;
        boolean virtualSupport = hasVirtualMassSupport(zombie, gameTime)
            && hasPendingWallBreachTarget(zombie, gameTime);
        if (!active && !virtualSupport) {
            if (data.m_128471_(MASS_CLIMB_ACTIVE_TAG)) {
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

    /**
     * The active window is the cooldown plus 4 ticks (6 or 7), so a climber that does not step
     * again within it drops out in updateMassClimbState.
     */
    private static void beginMassClimbState(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        long hangTicks = Math.max(MASS_CLIMB_ACTIVE_GRACE_TICKS, massClimbStepCooldownTicks() + MASS_CLIMB_ACTIVE_GRACE_TICKS);
        data.m_128379_(MASS_CLIMB_ACTIVE_TAG, true);
        data.m_128356_(MASS_CLIMB_UNTIL_TAG, gameTime + hangTicks);
        zombie.m_20242_(true);
        zombie.f_19789_ = 0.0F;
    }

    /**
     * The virtual support height is kept while its expiry tag is set, so a top step's support
     * outlasts the active window.
     */
    private static void endMassClimbState(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_(MASS_CLIMB_ACTIVE_TAG);
        data.m_128473_(MASS_CLIMB_UNTIL_TAG);
        if (data.m_128454_(MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG) <= 0L) {
            data.m_128473_(MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG);
        }
        if (zombie.m_20068_()) {
            zombie.m_20242_(false);
        }
    }

    /**
     * Unit heading toward inflowIntent, or the horde direction when inflowIntent is null or at the
     * zombie's position. Zero when both fail.
     */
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

    /**
     * Probes 0.75 to 2.8 blocks ahead and returns the first dry surface rising 1.05 to maxHeight +
     * 0.75 blocks (6.75 for a maximum of 6). The column must hold an obstacle, and from 1.75 up
     * the surface must pass the constructed-wall check.
     */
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

    /**
     * True for zombies already climbing or on virtual support. Also true for zombies at least 0.95
     * above the wall's approach height, inside its corridor and not yet past it.
     */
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

    /**
     * Looks closer in (0.55..2.05 blocks) for a small final rise of 0.18..1.15 blocks, with no
     * obstacle or construction check, so a climber near the top can step onto it.
     */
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
            if (heightGain < WALL_CREST_MIN_HEIGHT_GAIN_BLOCKS || heightGain > MASS_CLIMB_CREST_FINISH_MAX_GAIN_BLOCKS) {
                continue;
            }
            return Optional.of(new ClimbTarget(surface, heightGain, distance));
        }
        return Optional.empty();
    }

    /**
     * A chosen step: its destination, the unit heading used, and whether it passes through other
     * legion zombies.
     */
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

    /**
     * Support counted around a climb: all same-horde zombies in range, those at floor level, those
     * in the central lane, and those bracing the wall. Also records the floor height and the
     * highest point the mass supports.
     */
    private record MassClimbSupport(
        int totalCount,
        int baseCount,
        int laneCount,
        int wallBraceCount,
        int wallBraceRequirement,
        double supportFloorY,
        double supportedCeiling
    ) {
        /**
         * Example: with 6 required nearby zombies the base requirement is 3. Mass then needs 6 in
         * total, 3 at floor level, 3 in the lane, the brace count, and a ceiling more than 0.35
         * above the floor.
         */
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

    /**
     * Crest targets must lie within 3.35 blocks. A zombie within 0.72 blocks of a target over 1.35
     * high acts as a brace, and targets 5.25 or more up need two braces.
     */
    private static final double WALL_CREST_REACH_DISTANCE = 3.35;
    private static final double MASS_CLIMB_BRACE_FRONT_DISTANCE = 0.72;
    private static final double MASS_CLIMB_BRACE_FRONT_MIN_GAIN = 1.35;
    private static final double MASS_CLIMB_WALL_BRACE_TALL_GAIN = 5.25;

    /**
     * Returns the remembered wall top as a target for a zombie inside the corridor, when it rises
     * 0.18 to under 1.75 blocks above the zombie and lies within 3.35 blocks.
     */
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
        if (heightGain < WALL_CREST_MIN_HEIGHT_GAIN_BLOCKS || heightGain >= WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS) {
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

    /**
     * Scans the target column from feet level up to one block below the surface, at most five
     * positions. True if m_83281_ reports false for any position's m_60812_ shape; otherwise true
     * only for rises over 1.5 blocks.
     */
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

    /**
     * Rises below 1.75 pass. Higher ones must be classified as a constructed wall surface, with a
     * depth of ceil(gain) + 1 clamped to 2..8; a 3.2-block rise gives 5.
     */
    private static boolean isConstructedClimbTarget(ServerLevel level, BlockPos surface, double heightGain) {
        if (heightGain < WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS) {
            return true;
        }
        int verticalDepth = Mth.m_14045_(Mth.m_14165_(heightGain) + 1, 2, 8);
        return HordeBlockClassifier.isConstructedWallSurface(level, surface, verticalDepth);
    }

    /**
     * Counts same-horde zombies in a box around the path and within the support radius (2..16).
     * Kept zombies stand from 0.8 radii behind to 1.35 past the target, within 0.85 radii
     * sideways, and no higher than 0.9 above the target surface. Lane zombies mark the layers they
     * cover. The scan stops once counts suffice for the maximum height. The supported ceiling is
     * the lower of the count limit and the first gap in layer coverage.
     */
    private static MassClimbSupport analyzeMassClimbSupport(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            ClimbTarget target, int maxHeight, long gameTime) {
        double radius = Mth.m_14045_(LegionConfig.physicalMassClimbSupportRadiusBlocks, 2, 16);
        double radiusSqr = radius * radius;
        // Example: 6 required, 3 per extra block and a maximum height of 8 give 6 + 3 × 6 = 24 for
        // an early stop.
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

    /**
     * A brace stands at floor level, from 0.95 before to 0.85 past the target distance, within
     * 2.25 blocks sideways.
     */
    private static boolean isWallBraceSupport(Zombie support, double supportFloorY, double forward, double lateral,
            ClimbTarget target) {
        return support.m_20186_() <= supportFloorY + 1.05
                && forward >= target.distance() - MASS_CLIMB_WALL_BRACE_DEPTH_BLOCKS
                && forward <= target.distance() + 0.85
                && Math.abs(lateral) <= MASS_CLIMB_WALL_BRACE_LATERAL_BLOCKS;
    }

    private static int massClimbWallBraceRequirement(double heightGain) {
        return heightGain >= MASS_CLIMB_WALL_BRACE_TALL_GAIN ? 2 : 1;
    }

    /**
     * A zombie pressed against a tall wall (within 0.72 blocks, rise over 1.35) at floor level
     * stays down as a brace instead of climbing.
     */
    private static boolean isFrontWallBraceZombie(Zombie zombie, ClimbTarget target, MassClimbSupport support) {
        return target.distance() <= MASS_CLIMB_BRACE_FRONT_DISTANCE
                && target.heightGain() > MASS_CLIMB_BRACE_FRONT_MIN_GAIN
                && zombie.m_20186_() <= support.supportFloorY() + 0.75;
    }

    /**
     * Covers the zombie and the target grown by the radius, with extra width along the
     * perpendicular axis. Vertically it runs from 1 below the floor to the higher of 2 above the
     * target and maxHeight + 3 above the floor.
     */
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
            // Only surfaces at most one block above the feet count. The search starts at the
            // zombie's own height, so the result is never above it.
            if (surface != null && HordeTerrain.isDrySurface(level, surface) && surface.m_123342_() <= zombie.m_20186_() + 1.0) {
                best = Math.min(best, surface.m_123342_());
            }
        }
        return best;
    }

    /**
     * Example: floor 64, a target surface at 70, and a non-climbing supporter spanning 64 to
     * 65.95. The supported top is 66.6, covering layers max(0, floor(-0.15)) = 0 to floor(2.6) =
     * 2. A climbing supporter adds 0.95 instead of 0.65.
     */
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

    /**
     * Starts 0.85 above the floor and rises to floor + layer + 1.35 for each covered layer,
     * stopping at the first gap. Example: layers 0..2 covered and 3 not gives floor + 3.35.
     */
    private static double contiguousMassClimbSupportCeiling(double supportFloorY, int[] layerCoverage) {
        double ceiling = supportFloorY + MASS_CLIMB_LOW_STEP_GRACE_BLOCKS;
        for (int layer = 0; layer < layerCoverage.length; layer++) {
            if (layerCoverage[layer] < massClimbLayerRequirement(layer)) {
                break;
            }
            ceiling = supportFloorY + layer + 1.35;
        }
        return ceiling;
    }

    /**
     * Example: 6 required gives ceil(2.7) = 3, while 12 gives 5.4 rounded up to 6, then clamped to
     * 4. A requirement of 0 or 1 is returned as is.
     */
    private static int massClimbBaseRequirement() {
        int required = Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies);
        if (required <= 1) {
            return required;
        }
        return Mth.m_14045_((int) Math.ceil(required * 0.45), 2, 4);
    }

    /**
     * Layers 0..6 need one zombie, 7..10 need two, and 11 and up need three.
     */
    private static int massClimbLayerRequirement(int layer) {
        if (layer <= 3) {
            return 1;
        }
        return Math.min(3, 1 + (layer - 3) / 4);
    }

    private static boolean isMassClimbing(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        return data.m_128471_(MASS_CLIMB_ACTIVE_TAG)
                && data.m_128454_(MASS_CLIMB_UNTIL_TAG) >= gameTime;
    }

    /**
     * Example: 6 required, 3 per extra block and 15 supporters give surplus 9, extra height 3 and
     * density bonus floor(3 × 0.45) = 1. The total is 2 + 3 + 1 = 6 blocks, capped at the
     * configured maximum.
     */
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

    /**
     * Applies one climb step. The rise per step grows with surplus support. The next height is
     * limited by the target surface and the supported ceiling, raised to the wall's virtual
     * ceiling on an assault climb. The step edges forward with a sway, or near the top heads for
     * the block centre. It is rejected for too little rise, unsafe placement, missing support or
     * blocking entities, and also when the actual rise falls under 0.05 after moving.
     */
    private static boolean applyMassClimbStep(ServerLevel level, Zombie zombie, SimulatedHorde horde, HorizontalDirection direction,
            ClimbTarget target, MassClimbSupport support, long gameTime) {
        double stability = (double) Math.max(0, support.totalCount() - Math.max(0, LegionConfig.physicalMassClimbRequiredNearbyZombies))
                / Math.max(1, LegionConfig.physicalMassClimbZombiesPerExtraBlock);
        // Example: 15 supporters, 6 required and 3 per block give stability 3 and a step of 0.18 +
        // 0.054 = 0.234, within 0.20..0.34.
        double verticalStep = Mth.m_14008_(0.18 + stability * 0.018, 0.20, MASS_CLIMB_MAX_VERTICAL_STEP_BLOCKS);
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
        // Steps rising 0.08 or less are rejected, so a climber held at its ceiling does not count
        // as progressing.
        if (nextY <= zombie.m_20186_() + 0.08) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_CEILING_REJECTED);
            return false;
        }

        boolean nearTop = nextY >= target.surface().m_123342_() - 0.35;
        double sideX = -direction.z();
        double sideZ = direction.x();
        double sway = massClimbLateralSway(zombie, horde, direction, gameTime);
        double nextX = zombie.m_20185_() + direction.x() * MASS_CLIMB_FORWARD_STEP_BLOCKS + sideX * sway;
        double nextZ = zombie.m_20189_() + direction.z() * MASS_CLIMB_FORWARD_STEP_BLOCKS + sideZ * sway;
        // Within 0.35 of the top, the zombie moves up to 0.16 blocks toward the top block's centre
        // instead of taking the forward-and-sway step.
        if (nearTop) {
            double topX = target.surface().m_123341_() + 0.5;
            double topZ = target.surface().m_123343_() + 0.5;
            double topDx = topX - zombie.m_20185_();
            double topDz = topZ - zombie.m_20189_();
            double topDistance = Math.sqrt(topDx * topDx + topDz * topDz);
            if (topDistance > 0.0001) {
                double topStep = Math.min(topDistance, MASS_CLIMB_TOP_HORIZONTAL_STEP_BLOCKS);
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
        // Overlap with other entities is allowed only through same-horde zombies.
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
        // The actual rise is checked after the move. Less than 0.05 counts as no progress and
        // skips the top-step bookkeeping.
        if (zombie.m_20186_() < beforeY + 0.05) {
            HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMB_NO_VERTICAL_PROGRESS);
            return false;
        }

        // Reaching the top grants 60 ticks of virtual support at that height and sets a breach
        // point beyond the wall.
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
        // Leaves 35% of the horizontal move as residual motion and none vertically, then begins or
        // extends the active window.
        zombie.m_20334_(climbMove.f_82479_ * 0.35, 0.0, climbMove.f_82481_ * 0.35);
        zombie.f_19812_ = false;
        beginMassClimbState(zombie, gameTime);
        HordeFlowStats.increment(HordeFlowStats.Counter.MASS_CLIMBS);
        return true;
    }

    /**
     * On every fourth tick of its stagger, a brace shifts 0.018 forward and up to 0.026 sideways.
     * The side comes from a stable per-zombie value, so braces spread along the wall instead of
     * stacking.
     */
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

    /**
     * Checks support sources in order. First the wall's virtual support on an assault climb, then
     * the zombie's own virtual support near the top, then block footing under the new box when not
     * near the top. Next, a low step with enough base mass. Finally, same-horde zombies under the
     * box: one contact up to 2.25 above the floor, two above that, and near the top at least the
     * top-entry requirement.
     */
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
        if (targetBox.f_82289_ <= support.supportFloorY() + MASS_CLIMB_LOW_STEP_GRACE_BLOCKS && support.baseCount() >= massClimbBaseRequirement()) {
            return true;
        }
        AABB footSupportBox = new AABB(
                targetBox.f_82288_ - 0.25,
                targetBox.f_82289_ - MASS_CLIMB_ENTITY_SUPPORT_DEPTH_BLOCKS,
                targetBox.f_82290_ - 0.25,
                targetBox.f_82291_ + 0.25,
                targetBox.f_82289_ + MASS_CLIMB_ENTITY_SUPPORT_OVERLAP_BLOCKS,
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
            // A supporter counts when its top is within 0.8 below the box bottom and its bottom is
            // not more than 0.2 above it. It must also overlap the box by 0.08 on both horizontal
            // axes and stand in the climb lane.
            if (box.f_82292_ < targetBox.f_82289_ - 0.80 || box.f_82289_ > targetBox.f_82289_ + MASS_CLIMB_ENTITY_SUPPORT_OVERLAP_BLOCKS) {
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

    /**
     * Checks a 0.12-tall slab just under the box bottom, inset 0.08 on each side, for any
     * m_186434_ result.
     */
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

    /**
     * Records the wall under the horde id for 160 ticks, replacing any earlier one. Example: a
     * target 1.55 blocks away gives an approach point 2.5 blocks back from the wall-top centre.
     * The virtual ceiling is the higher of the supported ceiling + 0.85 and the count ceiling, and
     * at most the wall top + 1.35.
     */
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

    /**
     * Expired records are removed when read.
     */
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

    /**
     * Below 0.45 under the wall top, the zombie heads for the wall base at approach height; above
     * it, for the breach point beyond the wall.
     */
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

    /**
     * Tries 3.25, 2.2 and 1.35 blocks past the wall top along the assault direction, taking the
     * first dry surface within 2.25 blocks of the top height; otherwise the top itself.
     */
    private static Vec3 wallAssaultBreachPoint(ServerLevel level, WallAssault assault) {
        double[] distances = new double[]{WALL_BREACH_DISTANCE_BLOCKS, 2.20, 1.35};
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

    /**
     * The box centre must lie between 2.4 blocks before and 1.85 past the wall top, within 2.65
     * sideways. Its bottom must be between approach height + 0.85 and the virtual ceiling.
     */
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
        return forward >= -WALL_ASSAULT_FRONT_DEPTH_BLOCKS
            && forward <= WALL_ASSAULT_BACK_DEPTH_BLOCKS
            && Math.abs(lateral) <= WALL_ASSAULT_LANE_HALF_WIDTH_BLOCKS
            && targetBox.f_82289_ >= assault.approachY() + 0.85
            && targetBox.f_82289_ <= assault.virtualCeiling();
    }

    /**
     * Compares squared distances from the wall-top centre.
     */
    private static boolean isNearWallAssault(Zombie zombie, WallAssault assault, double radius) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * A corridor around the wall top: approachDepth blocks before it, overWallDepth past it, and
     * lateralAllowance to each side.
     */
    private static boolean isInWallAssaultCorridor(Zombie zombie, WallAssault assault, double lateralAllowance, double approachDepth, double overWallDepth) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        double lateral = dx * -assault.directionZ() + dz * assault.directionX();
        return forward >= -approachDepth
            && forward <= overWallDepth
            && Math.abs(lateral) <= lateralAllowance;
    }

    /**
     * Past means more than 2.35 blocks beyond the wall top and no lower than 1.15 under its
     * height.
     */
    private static boolean isPastWallAssault(Zombie zombie, WallAssault assault) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        return forward > WALL_DECK_SWITCH_FORWARD_BLOCKS
            && zombie.m_20186_() >= assault.surfaceY() - 1.15;
    }

    /**
     * A stable per-zombie sway of up to ±0.012, plus a pull toward the wall's centre line within
     * 10 blocks of it. Example: 2 blocks off centre gives -0.11, clamped to -0.055.
     */
    private static double massClimbLateralSway(Zombie zombie, SimulatedHorde horde, HorizontalDirection direction, long gameTime) {
        double sway = stableSignedUnit(zombie, horde, 97) * WALL_ASSAULT_SWAY_BLOCKS;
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
        double centerPull = Mth.m_14008_(-lateral * 0.055, -WALL_ASSAULT_CENTER_PULL_BLOCKS, WALL_ASSAULT_CENTER_PULL_BLOCKS);
        return centerPull + sway;
    }

    private static boolean isWallAssaultTarget(ClimbTarget target) {
        return target.heightGain() >= WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS;
    }

    /**
     * A low rise within 1.5 blocks (squared 2.25) of the remembered wall top and within 1 block of
     * its height.
     */
    private static boolean isWallCrestTarget(ClimbTarget target, WallAssault assault) {
        if (target.heightGain() < WALL_CREST_MIN_HEIGHT_GAIN_BLOCKS || target.heightGain() >= WALL_ASSAULT_MIN_HEIGHT_GAIN_BLOCKS) {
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
        data.m_128356_(MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG, gameTime + VIRTUAL_MASS_SUPPORT_TICKS);
        data.m_128347_(MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG, supportY);
    }

    private static boolean hasVirtualMassSupport(Zombie zombie, long gameTime) {
        return zombie.getPersistentData().m_128454_(MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG) >= gameTime;
    }

    /**
     * Virtual support covers box bottoms from 0.85 below to 1.35 above the remembered height.
     */
    private static boolean hasVirtualMassSupport(Zombie zombie, AABB targetBox, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128454_(MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG) >= gameTime
            && data.m_128441_(MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG)) {
            double supportY = data.m_128459_(MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG);
            return targetBox.f_82289_ >= supportY - 0.85 && targetBox.f_82289_ <= supportY + 1.35;
        }
        return false;
    }

    /**
     * Stores a breach point beyond the climbed surface for 80 ticks. It is the first dry surface
     * at 3.25, 2.2 or 1.35 blocks within 2.25 of the surface height, or else the surface itself.
     * The horde direction is used when the climb heading is zero.
     */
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
        double[] distances = new double[]{WALL_BREACH_DISTANCE_BLOCKS, 2.20, 1.35};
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
        data.m_128347_(WALL_BREACH_X_TAG, chosen.f_82479_);
        data.m_128347_(WALL_BREACH_Y_TAG, chosen.f_82480_);
        data.m_128347_(WALL_BREACH_Z_TAG, chosen.f_82481_);
        data.m_128356_(WALL_BREACH_UNTIL_TAG, gameTime + WALL_BREACH_MEMORY_TICKS);
        HordeFlowStats.increment(HordeFlowStats.Counter.WALL_BREACH_TARGETS_SET);
    }

    private static Optional<Vec3> activeWallBreachTarget(Zombie zombie, long gameTime) {
        if (!hasPendingWallBreachTarget(zombie, gameTime)) {
            return Optional.empty();
        }
        CompoundTag data = zombie.getPersistentData();
        return Optional.of(new Vec3(
            data.m_128459_(WALL_BREACH_X_TAG),
            data.m_128459_(WALL_BREACH_Y_TAG),
            data.m_128459_(WALL_BREACH_Z_TAG)
        ));
    }

    /**
     * Has side effects. An expired or incomplete record is cleared. A reached one (within 1.25
     * horizontally and 1.45 vertically) is cleared, counted, and starts a 60-tick deck switch.
     * Callers therefore see false from the first call after arrival.
     */
    private static boolean hasPendingWallBreachTarget(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128454_(WALL_BREACH_UNTIL_TAG) < gameTime
            || !data.m_128441_(WALL_BREACH_X_TAG)
            || !data.m_128441_(WALL_BREACH_Y_TAG)
            || !data.m_128441_(WALL_BREACH_Z_TAG)) {
            clearWallBreachTarget(zombie);
            return false;
        }
        double dx = data.m_128459_(WALL_BREACH_X_TAG) - zombie.m_20185_();
        double dy = data.m_128459_(WALL_BREACH_Y_TAG) - zombie.m_20186_();
        double dz = data.m_128459_(WALL_BREACH_Z_TAG) - zombie.m_20189_();
        double completeDistance = WALL_BREACH_COMPLETE_DISTANCE_BLOCKS;
        if (dx * dx + dz * dz <= completeDistance * completeDistance && Math.abs(dy) <= 1.45) {
            HordeFlowStats.increment(HordeFlowStats.Counter.WALL_BREACH_TARGETS_COMPLETED);
            clearWallBreachTarget(zombie);
            rememberWallDeckSwitch(zombie, gameTime);
            return false;
        }
        return true;
    }

    /**
     * Also drops virtual support, so a zombie leaving its breach loses the hold that
     * updateMassClimbState grants.
     */
    private static void clearWallBreachTarget(Zombie zombie) {
        CompoundTag data = zombie.getPersistentData();
        data.m_128473_(WALL_BREACH_X_TAG);
        data.m_128473_(WALL_BREACH_Y_TAG);
        data.m_128473_(WALL_BREACH_Z_TAG);
        data.m_128473_(WALL_BREACH_UNTIL_TAG);
        data.m_128473_(MASS_CLIMB_VIRTUAL_SUPPORT_UNTIL_TAG);
        data.m_128473_(MASS_CLIMB_VIRTUAL_SUPPORT_Y_TAG);
    }

    /**
     * Rises of 7 blocks or more need three contacts; lower ones need two.
     */
    private static int massClimbTopEntryContactRequirement(double heightGain) {
        if (heightGain >= 7.0) {
            return 3;
        }
        if (heightGain >= 4.5) {
            return 2;
        }
        return 2;
    }

    /**
     * The overlap must reach minimumOverlap on both horizontal axes.
     */
    private static boolean hasHorizontalOverlap(AABB first, AABB second, double minimumOverlap) {
        double overlapX = Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_);
        double overlapZ = Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_);
        return overlapX >= minimumOverlap && overlapZ >= minimumOverlap;
    }

    /**
     * Example: radius 6 keeps supporters from 4.8 behind to 4.5 ahead and within min(2.5, 3.6) =
     * 2.5 sideways.
     */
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

    /**
     * Allows overlap only with same-horde zombies and with entities for which m_213877_ reports
     * true.
     */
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

    /**
     * Matches by the horde id HordeSpawner reports for the entity.
     */
    private static boolean isSameHordeZombie(Entity entity, SimulatedHorde horde) {
        return entity instanceof Zombie
            && horde != null
            && HordeSpawner.hordeId(entity).filter(id -> id.equals(horde.id())).isPresent();
    }

    /**
     * Acts only when m_5830_ reports true. It first tries lifting the zombie in place; an active
     * climber stops there and keeps its climb. Others look for a dry surface within 2 blocks in
     * pursuit (4 otherwise). It is accepted within 1.45 blocks horizontally (2.25 otherwise), at
     * most 1.1 up and 2.25 down.
     */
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
        if (dx * dx + dz * dz > maxHorizontalDistance * maxHorizontalDistance || dy > RESCUE_MAX_SURFACE_STEP_UP_BLOCKS || dy < -RESCUE_MAX_SURFACE_STEP_DOWN_BLOCKS) {
            return;
        }

        AABB safeBox = zombie.m_20191_().m_82386_(safeX - zombie.m_20185_(), safeY - zombie.m_20186_(), safeZ - zombie.m_20189_());
        if (!canRescueToBox(level, zombie, horde, safeBox, false)) {
            return;
        }

        applyBlockRescue(zombie, safeX, safeY, safeZ, true);
    }

    /**
     * Climbers try smaller lifts (0.18..0.96) and may overlap their own horde. Others lift
     * 0.22..1.2 and end any climb.
     */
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

    /**
     * A box passes when the block checks pass and m_45756_ accepts it. Otherwise, dense same-horde
     * overlap is allowed for climbers, and a limited crowd slide for everyone else.
     */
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

    /**
     * When clearMassClimb is set the climb state ends too. Vertical rescues of active climbers
     * pass false, so their climb continues.
     */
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

    /**
     * Runs three checks, each counting its own rejection: m_61935_ on the m_6857_ result, any
     * m_186434_ hit on the box adjusted by (0.03, 0, 0.03), and m_186437_ on the box adjusted by
     * (0.08, 0.04, 0.08).
     */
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
        return data.m_128454_(FLOW_TARGET_UNTIL_TAG) >= gameTime
            && data.m_128441_(FLOW_TARGET_X_TAG)
            && data.m_128441_(FLOW_TARGET_Z_TAG);
    }

    /**
     * The stored target must be fresh, recorded in the current pursuit mode, and not older than
     * the horde's route version.
     */
    private static boolean hasFreshDirectFlowTargetForCurrentMode(Zombie zombie, SimulatedHorde horde, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        return hasFreshDirectFlowTarget(zombie, gameTime)
            && data.m_128471_(FLOW_TARGET_PURSUIT_TAG) == data.m_128471_(PLAYER_PURSUIT_ACTIVE_TAG)
            && !isDirectFlowTargetStaleForHorde(horde, data, gameTime);
    }

    /**
     * A target without a stored version is stale only while the horde pursues a player. Others go
     * stale once the horde's async version moves past the stored one.
     */
    private static boolean isDirectFlowTargetStaleForHorde(SimulatedHorde horde, CompoundTag data, long gameTime) {
        if (horde == null || !data.m_128441_(FLOW_TARGET_X_TAG)) {
            return false;
        }
        if (!data.m_128441_(FLOW_TARGET_ROUTE_VERSION_TAG)) {
            return horde.hasPlayerPursuitMemory(gameTime);
        }
        return data.m_128454_(FLOW_TARGET_ROUTE_VERSION_TAG) < horde.asyncVersion();
    }

    /**
     * A distance of 0 disables smooth movement.
     */
    private static boolean shouldUseSmoothMovement(ServerLevel level, Zombie zombie) {
        int smoothDistance = Math.max(0, LegionConfig.physicalGroupFlowSmoothMovementDistanceBlocks);
        return smoothDistance > 0 && nearestPlayerDistanceSqr(level, zombie) <= (double) smoothDistance * smoothDistance;
    }

    /**
     * The slide target needs a dry surface within 0.75 of the box bottom. The direct box may then
     * touch at most one legion zombie and nothing else. The wider local box may hold at most three
     * legion zombies, the direct one included. Other entities there block only when they intersect
     * the target box.
     */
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
                if (directContacts > CROWD_SLIDE_MAX_DIRECT_CONTACTS) {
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
                if (localContacts > CROWD_SLIDE_MAX_LOCAL_CONTACTS) {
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

    /**
     * Zombies with a target are left alone. Example: a horizontal magnitude of 0.84 is scaled by
     * 0.42 / 0.84 = 0.5, and the vertical part is clamped to ±0.35.
     */
    private static void dampenCrowdImpulse(Zombie zombie) {
        if (!zombie.m_6084_() || zombie.m_5448_() != null) {
            return;
        }

        Vec3 movement = zombie.m_20184_();
        double horizontalSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        if (horizontalSqr <= MAX_PASSIVE_IMPULSE_SQR && Math.abs(movement.f_82480_) <= MAX_PASSIVE_VERTICAL_IMPULSE) {
            return;
        }

        double horizontalScale = horizontalSqr <= MAX_PASSIVE_IMPULSE_SQR ? 1.0 : Math.sqrt(MAX_PASSIVE_IMPULSE_SQR / horizontalSqr);
        zombie.m_20334_(
            movement.f_82479_ * horizontalScale,
            Mth.m_14008_(movement.f_82480_, -MAX_PASSIVE_VERTICAL_IMPULSE, MAX_PASSIVE_VERTICAL_IMPULSE),
            movement.f_82481_ * horizontalScale
        );
        zombie.f_19812_ = false;
    }

    /**
     * A climber inside the wall corridor, not past the wall and at least 0.75 above its approach
     * has its motion split along and across the wall direction. Forward is clamped to -0.035..0.16
     * and sideways to ±0.03. If that would enter a block, the backward and sideways parts are
     * dropped, then all horizontal motion. Elsewhere, horizontal motion is capped at 0.18 and
     * zeroed if it would enter a block.
     */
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
            forward = Mth.m_14008_(forward, -WALL_ASSAULT_MAX_BACKWARD_IMPULSE, WALL_ASSAULT_MAX_FORWARD_IMPULSE);
            lateral = Mth.m_14008_(lateral, -WALL_ASSAULT_MAX_LATERAL_IMPULSE, WALL_ASSAULT_MAX_LATERAL_IMPULSE);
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
        if (horizontalSqr <= MAX_ACTIVE_CLIMB_IMPULSE_SQR
            && !wouldImpulseEnterBlock(level, zombie, movement.f_82479_, movement.f_82481_)) {
            return;
        }

        double scale = horizontalSqr <= MAX_ACTIVE_CLIMB_IMPULSE_SQR
            ? 1.0
            : Math.sqrt(MAX_ACTIVE_CLIMB_IMPULSE_SQR / horizontalSqr);
        double x = movement.f_82479_ * scale;
        double z = movement.f_82481_ * scale;
        if (wouldImpulseEnterBlock(level, zombie, x, z)) {
            x = 0.0;
            z = 0.0;
        }
        zombie.m_20334_(x, movement.f_82480_, z);
        zombie.f_19812_ = false;
    }

    /**
     * Moves with a squared length under 1e-7 never count.
     */
    private static boolean wouldImpulseEnterBlock(ServerLevel level, Zombie zombie, double x, double z) {
        if (x * x + z * z < 1.0E-7) {
            return false;
        }
        AABB box = zombie.m_20191_().m_82386_(x, 0.0, z).m_165897_(0.02, 0.0, 0.02);
        return level.m_186434_(zombie, box).iterator().hasNext()
            || level.m_186437_(zombie, box.m_165897_(0.05, 0.02, 0.05));
    }

    /**
     * yaw = atan2(dz, dx) in degrees minus 90. Example: dx 0, dz 1 gives 0, and dx 1, dz 0 gives
     * -90. The same yaw is written to f_20883_ and f_20885_.
     */
    private static void alignWithMovement(Zombie zombie, double dx, double dz) {
        if (dx * dx + dz * dz < 0.000001) {
            return;
        }

        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        zombie.m_146922_(yaw);
        zombie.f_20883_ = yaw;
        zombie.f_20885_ = yaw;
    }

    /**
     * Spreads work by entity id. Example: with interval 20 and id 7, the zombie runs on ticks
     * where gameTime mod 20 is 13. floorMod keeps the result non-negative.
     */
    private static boolean shouldRunStaggered(Zombie zombie, long gameTime, int intervalTicks) {
        int interval = Math.max(1, intervalTicks);
        return Math.floorMod(gameTime + zombie.m_19879_(), interval) == 0;
    }

    /**
     * Infinity when no player passes the m_6084_ and m_5833_ checks. Unlike the target scans,
     * m_7500_ is not checked here.
     */
    private static double nearestPlayerDistanceSqr(ServerLevel level, Zombie zombie) {
        double nearest = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_()) {
                nearest = Math.min(nearest, zombie.m_20280_(player));
            }
        }
        return nearest;
    }

    /**
     * Every zombie is an agent when pathfinder cohorts are disabled or there are as many cohorts
     * as slots; otherwise only member 0 of each cohort is.
     */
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

    /**
     * Recomputed from the current physical scale on each call and written back, so the stored slot
     * tags follow changes in the horde's size.
     */
    private static CohortSlot cohortSlot(SimulatedHorde horde, Zombie zombie) {
        int physicalScale = Math.max(1, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        CohortLayout layout = cohortLayout(physicalScale);
        int slot = crowdSlotIndex(zombie, physicalScale);
        int cohortCount = layout.cohortCount();
        int cohortSize = layout.cohortSize();
        int cohortIndex = Math.min(cohortCount - 1, slot / cohortSize);
        int memberIndex = slot % cohortSize;

        CompoundTag data = zombie.getPersistentData();
        data.m_128405_(CROWD_SLOT_INDEX_TAG, slot);
        data.m_128405_(CROWD_SLOT_COHORT_TAG, cohortIndex);
        data.m_128405_(CROWD_SLOT_MEMBER_TAG, memberIndex);
        return new CohortSlot(physicalScale, cohortCount, cohortSize, cohortIndex, memberIndex);
    }

    /**
     * A stored slot is reduced modulo the current scale; otherwise the UUID hash gives a stable
     * slot.
     */
    private static int crowdSlotIndex(Zombie zombie, int physicalScale) {
        CompoundTag data = zombie.getPersistentData();
        if (data.m_128441_(CROWD_SLOT_INDEX_TAG)) {
            return Math.floorMod(data.m_128451_(CROWD_SLOT_INDEX_TAG), Math.max(1, physicalScale));
        }
        return Math.floorMod(zombie.m_20148_().hashCode(), Math.max(1, physicalScale));
    }

    /**
     * Example: scale 100 with a budget of 8 gives cohorts of ceil(12.5) = 13.
     */
    private static CohortLayout cohortLayout(int physicalScale) {
        int cohortCount = pathfinderBudget(physicalScale);
        int cohortSize = Math.max(1, (int) Math.ceil(physicalScale / (double) cohortCount));
        return new CohortLayout(cohortCount, cohortSize);
    }

    /**
     * Example: scale 100, divisor 12, minimum 4 and maximum 32 give ceil(8.33) = 9 agents. The
     * result never exceeds the scale.
     */
    private static int pathfinderBudget(int physicalScale) {
        int divisor = Math.max(1, LegionConfig.physicalGroupFlowPathfinderDivisor);
        int fromDivisor = (int) Math.ceil(physicalScale / (double) divisor);
        int minAgents = Math.max(1, LegionConfig.physicalGroupFlowPathfinderMinAgents);
        int maxAgents = Math.max(1, LegionConfig.physicalGroupFlowPathfinderMaxAgents);
        return Math.min(physicalScale, Math.min(maxAgents, Math.max(minAgents, fromDivisor)));
    }

    /**
     * Larger hordes repath less often: at least 32 ticks from 500 zombies, 45 from 1000, 60 from
     * 2000 and 80 from 4000.
     */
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

    /**
     * Example: 60 gives 20, while a configured 20 gives 6, raised to 8.
     */
    private static int followerFlowInterval(SimulatedHorde horde) {
        return Math.max(8, adaptiveRepathInterval(horde) / 3);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The smaller of the two configured ranges, each at least 1.
     */
    private static double directTargetRange() {
        return Math.min(
            Math.max(1.0, LegionConfig.physicalGroupFlowTargetRangeBlocks),
            Math.max(1.0, LegionConfig.physicalGroupFlowDirectTargetRangeBlocks)
        );
    }

    public static double aggressiveTargetRange(SimulatedHorde horde, long gameTime) {
        return horde != null && horde.hasPlayerPursuitMemory(gameTime) ? directPlayerEngageRange() : directTargetRange();
    }

    /**
     * Example: 4 chunks of gunfire alert give 64 blocks. That is compared with the configured
     * range and capped by the lose distance, which is at least 16.
     */
    private static double playerPursuitTargetRange() {
        double configuredRange = Math.max(1.0, LegionConfig.physicalGroupFlowTargetRangeBlocks);
        double gunfireRange = Math.max(1, LegionConfig.taczGunfireAlertRadiusChunks) * 16.0;
        double pursuitLoseRange = Math.max(16.0, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        return Math.min(pursuitLoseRange, Math.max(configuredRange, gunfireRange));
    }

    private static double playerAlertSpeedMultiplier() {
        return Mth.m_14008_(LegionConfig.playerAlertSpeedMultiplier, 0.5, 3.0);
    }

    /**
     * Example: a direct range of 16 and a notice range of 64 give max(16, min(42, 64)) = 42.
     */
    private static double directPlayerEngageRange() {
        return Math.max(directTargetRange(), Math.min(42.0, Math.max(1.0, LegionConfig.physicalPlayerNoticeRangeBlocks)));
    }

    /**
     * With a pending breach during pursuit, combat is allowed only from the wall deck or the
     * crest, and the same rule applies inside the wider assault corridor. Elsewhere, the player
     * must be within the engage range during pursuit, or the direct range otherwise.
     */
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

    /**
     * On the crest: no lower than 0.35 under the wall top, within 1.85 blocks of the target's
     * height, and within 1.35 times the squared reach.
     */
    private static boolean canAttackFromWallCrest(Zombie zombie, LivingEntity target, WallAssault assault) {
        return zombie.m_20186_() >= assault.surfaceY() - 0.35
            && Math.abs(target.m_20186_() - zombie.m_20186_()) <= 1.85
            && zombie.m_20280_(target) <= attackReachSqr(zombie, target) * 1.35;
    }

    /**
     * Clearing the breach and starting a deck switch stops flowDestination from sending the zombie
     * over the wall for 60 ticks.
     */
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

    /**
     * The range is 8..24 blocks for players and 8..18 for other targets, with a height difference
     * of at most 2.25.
     */
    private static boolean canSwitchToDeckTarget(Zombie zombie, LivingEntity target, WallAssault assault) {
        if (!isOnWallDeck(zombie, assault) || Math.abs(target.m_20186_() - zombie.m_20186_()) > 2.25) {
            return false;
        }

        double range = target instanceof ServerPlayer
            ? Math.max(8.0, Math.min(24.0, directPlayerEngageRange()))
            : Math.max(8.0, Math.min(18.0, externalThreatTargetRange()));
        return zombie.m_20280_(target) <= range * range;
    }

    /**
     * The deck is the strip 2.35 to 4 blocks past the wall top and 4.4 to each side, with the
     * zombie no lower than 0.35 under the top.
     */
    private static boolean isOnWallDeck(Zombie zombie, WallAssault assault) {
        double dx = zombie.m_20185_() - assault.surfaceX();
        double dz = zombie.m_20189_() - assault.surfaceZ();
        double forward = dx * assault.directionX() + dz * assault.directionZ();
        double lateral = dx * -assault.directionZ() + dz * assault.directionX();
        double deckDepth = Math.max(4.0, WALL_BREACH_DISTANCE_BLOCKS);
        return zombie.m_20186_() >= assault.surfaceY() - 0.35
            && forward >= WALL_DECK_SWITCH_FORWARD_BLOCKS
            && forward <= deckDepth
            && Math.abs(lateral) <= 4.4;
    }

    private static void rememberWallDeckSwitch(Zombie zombie, long gameTime) {
        zombie.getPersistentData().m_128356_(WALL_DECK_SWITCH_UNTIL_TAG, gameTime + WALL_DECK_SWITCH_MEMORY_TICKS);
    }

    /**
     * An expired value is removed when read.
     */
    private static boolean hasRecentWallDeckSwitch(Zombie zombie, long gameTime) {
        CompoundTag data = zombie.getPersistentData();
        long until = data.m_128454_(WALL_DECK_SWITCH_UNTIL_TAG);
        if (until < gameTime) {
            data.m_128473_(WALL_DECK_SWITCH_UNTIL_TAG);
            return false;
        }
        return until > 0L;
    }

    /**
     * Checks in order: the coordinator's active target; then, during pursuit memory, the
     * remembered threat looked up through m_46003_ and then m_8791_; then the nearest valid player
     * within the lose distance of the horde centre.
     */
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

    /**
     * Many zombies of one horde call this each tick. The stored tick lets only the first call
     * refresh threat memory and maintainPlayerPursuit.
     */
    private static boolean refreshPlayerPursuit(SimulatedHorde horde, ServerPlayer player, long gameTime) {
        Long lastRefresh = LAST_PLAYER_PURSUIT_REFRESH.get(horde.id());
        if (lastRefresh != null && lastRefresh == gameTime) {
            return false;
        }
        LAST_PLAYER_PURSUIT_REFRESH.put(horde.id(), gameTime);
        rememberThreat(horde, player, gameTime);

        int escalationCohorts = Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        return horde.maintainPlayerPursuit(
            player.m_20185_(),
            player.m_20189_(),
            escalationCohorts,
            gameTime,
            HordePursuitCoordinator.shouldForceRoute(horde, gameTime)
        );
    }

    /**
     * Adds a stable per-zombie jitter of up to ±0.048 to the player's m_20188_ height, so pursuers
     * do not all aim identically.
     */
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

    /**
     * Between 1.0 and 1.2, fixed per zombie and horde.
     */
    private static double individualPursuitSpeedMultiplier(Zombie zombie, SimulatedHorde horde) {
        return 1.0 + stableUnit(zombie, horde, 83) * 0.20;
    }

    /**
     * Maps the stable value into -1..1.
     */
    private static double stableSignedUnit(Zombie zombie, SimulatedHorde horde, int salt) {
        return stableUnit(zombie, horde, salt) * 2.0 - 1.0;
    }

    // Deterministic value in [0, 1] mixed from the zombie id, the horde id and the salt.
    private static double stableUnit(Zombie zombie, SimulatedHorde horde, int salt) {
        long value = zombie.m_20148_().getMostSignificantBits()
            ^ Long.rotateLeft(zombie.m_20148_().getLeastSignificantBits(), 17)
            ^ Long.rotateLeft(horde.id().getMostSignificantBits(), 31)
            ^ Long.rotateLeft(horde.id().getLeastSignificantBits(), 7)
            ^ (salt * -7046029254386353131L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        // The low 21 bits divided by 2^21 - 1 give 2,097,151 steps from 0 to 1 inclusive. A
        // different salt gives an independent value for the same zombie.
        return (value & ((1L << 21) - 1L)) / (double) ((1L << 21) - 1L);
    }

    /**
     * At least the direct target range.
     */
    private static double externalThreatTargetRange() {
        return Math.max(directTargetRange(), Math.max(1.0, LegionConfig.externalThreatTargetRangeBlocks));
    }

    /**
     * Fields not rebuilt for more than 600 ticks are dropped.
     */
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

    /**
     * Also drops pursuit refresh ticks older than 600.
     */
    private static void pruneThreatTargets(long gameTime) {
        Iterator<Map.Entry<UUID, ThreatTarget>> iterator = THREAT_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAt() < gameTime) {
                iterator.remove();
            }
        }
        LAST_PLAYER_PURSUIT_REFRESH.entrySet().removeIf(entry -> gameTime - entry.getValue() > 600L);
    }
}
