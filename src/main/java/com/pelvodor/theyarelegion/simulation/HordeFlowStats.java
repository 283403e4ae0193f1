/*
 * Keeps process-wide event tallies, one per Counter constant, and renders them as a single
 * comma-separated diagnostic line. Callers bump a counter with increment as events happen, read
 * everything back through statsLine and zero it with reset. Each constant owns one LongAdder
 * created once in the static initializer, so the map's key set is fixed after class loading and
 * concurrent increments do not contend on one shared value.
 */
package com.pelvodor.theyarelegion.simulation;

import java.util.EnumMap;
import java.util.concurrent.atomic.LongAdder;

public final class HordeFlowStats {
    /**
     * Filled only in the static block; after that its entries are only read, and all mutation
     * happens inside the LongAdder values.
     */
    private static final EnumMap<Counter, LongAdder> COUNTERS = new EnumMap<>(Counter.class);

    static {
        // Pre-filling each constant means increment and sum never meet a missing key; a constant
        // skipped here would make get return null and throw NullPointerException.
        for (var counter : Counter.values()) {
            COUNTERS.put(counter, new LongAdder());
        }
    }

    private HordeFlowStats() {
    }

    public static void increment(Counter counter) {
        // A null counter throws NullPointerException because EnumMap.get(null) returns null.
        // LongAdder.increment lets many threads add without locking.
        COUNTERS.get(counter).increment();
    }

    /**
     * Zeroes counters one at a time, not as one atomic step, so a statsLine built while reset
     * runs, or an increment racing it, can mix cleared and uncleared values.
     */
    public static void reset() {
        for (var counter : COUNTERS.values()) {
            counter.reset();
        }
    }

    /**
     * The two int arguments are printed as given, between villagerLures and detachedRefreshes, and
     * are never stored. Labels are written by hand apart from the enum, so a new Counter constant
     * needs its own term here or it is tallied but never shown. For example, after three
     * increments of DIRECT_MOVE_ATTEMPTS and one of DIRECT_MOVE_SUCCESS the line starts with
     * "flowMove attempts=3, success=1".
     */
    public static String statsLine(int activeDetachedCohorts, int threatTargets) {
        return "flowMove attempts=" + sum(Counter.DIRECT_MOVE_ATTEMPTS)
                + ", success=" + sum(Counter.DIRECT_MOVE_SUCCESS)
                + ", crowdSlides=" + sum(Counter.DIRECT_MOVE_CROWD_SLIDES)
                + ", blocked=" + sum(Counter.DIRECT_MOVE_BLOCKED)
                + ", reverseSoftened=" + sum(Counter.REVERSE_PULL_SOFTENED)
                + ", globalRoute=" + sum(Counter.GLOBAL_ROUTE_FLOW_USED)
                + ", localRoute=" + sum(Counter.LOCAL_ROUTE_FLOW_USED)
                + ", ruggedRoute=" + sum(Counter.RUGGED_ROUTE_FLOW_USED)
                + ", ruggedSteps=" + sum(Counter.RUGGED_TERRAIN_STEPS)
                + ", blockRejects=" + sum(Counter.BLOCK_COLLISION_REJECTED)
                + ", suffocationRejects=" + sum(Counter.SUFFOCATION_REJECTED)
                + ", blockRescues=" + sum(Counter.BLOCK_RESCUES)
                + ", massClimbs=" + sum(Counter.MASS_CLIMBS)
                + ", climbNoTarget=" + sum(Counter.MASS_CLIMB_NO_TARGET)
                + ", climbNoMass=" + sum(Counter.MASS_CLIMB_NO_BASE_MASS)
                + ", climbFrontBrace=" + sum(Counter.MASS_CLIMB_FRONT_BRACE)
                + ", climbNaturalRejects=" + sum(Counter.MASS_CLIMB_NATURAL_TERRAIN_REJECTED)
                + ", climbCeilingRejects=" + sum(Counter.MASS_CLIMB_CEILING_REJECTED)
                + ", climbPlacementRejects=" + sum(Counter.MASS_CLIMB_PLACEMENT_REJECTED)
                + ", climbSupportRejects=" + sum(Counter.MASS_CLIMB_SUPPORT_REJECTED)
                + ", climbEntityRejects=" + sum(Counter.MASS_CLIMB_ENTITY_COLLISION_REJECTED)
                + ", climbNoVerticalProgress=" + sum(Counter.MASS_CLIMB_NO_VERTICAL_PROGRESS)
                + ", climbVirtualSupport=" + sum(Counter.MASS_CLIMB_VIRTUAL_SUPPORT_USED)
                + ", climbWallSupport=" + sum(Counter.MASS_CLIMB_WALL_ASSAULT_SUPPORT_USED)
                + ", climbWallVerticalRetry=" + sum(Counter.MASS_CLIMB_WALL_VERTICAL_RETRY_USED)
                + ", climbCrestTargets=" + sum(Counter.MASS_CLIMB_CREST_TARGETS)
                + ", climbCrestFinishTargets=" + sum(Counter.MASS_CLIMB_CREST_FINISH_TARGETS)
                + ", climbTopSteps=" + sum(Counter.MASS_CLIMB_TOP_STEPS)
                + ", wallAssaults=" + sum(Counter.WALL_ASSAULTS_REMEMBERED)
                + ", wallBreachTargets=" + sum(Counter.WALL_BREACH_TARGETS_SET)
                + ", wallBreachCompleted=" + sum(Counter.WALL_BREACH_TARGETS_COMPLETED)
                + ", wallDeckTargetSwitches=" + sum(Counter.WALL_DECK_TARGET_SWITCHES)
                + ", villagerLures=" + sum(Counter.VILLAGER_LURES)
                + ", detachedCohorts=" + activeDetachedCohorts
                + ", threatTargets=" + threatTargets
                + ", detachedRefreshes=" + sum(Counter.DETACHED_COHORT_REFRESHES)
                + ", cohortEscalations=" + sum(Counter.DETACHED_COHORT_ESCALATIONS)
                + ", pursuitFlowRefreshes=" + sum(Counter.PURSUIT_FLOW_REFRESHES)
                + ", storedFlowExpired=" + sum(Counter.STORED_FLOW_EXPIRED)
                + ", storedFlowModeClears=" + sum(Counter.STORED_FLOW_MODE_CLEARED)
                + ", storedFlowStaleClears=" + sum(Counter.STORED_FLOW_STALE_CLEARED)
                + ", storedFlowBackoffs=" + sum(Counter.STORED_FLOW_BACKOFFS)
                + ", stalePursuitTargets=" + sum(Counter.STALE_PURSUIT_FLOW_TARGETS);
    }

    /**
     * LongAdder.sum adds up the cells without a lock, so under concurrent increments it gives a
     * snapshot, not an exact figure.
     */
    private static long sum(Counter counter) {
        return COUNTERS.get(counter).sum();
    }

    /**
     * Keys of COUNTERS; declaration order is the EnumMap order that reset walks, while statsLine
     * follows its own hand-written order.
     */
    public enum Counter {
        DIRECT_MOVE_ATTEMPTS,
        DIRECT_MOVE_SUCCESS,
        DIRECT_MOVE_CROWD_SLIDES,
        DIRECT_MOVE_BLOCKED,
        REVERSE_PULL_SOFTENED,
        GLOBAL_ROUTE_FLOW_USED,
        LOCAL_ROUTE_FLOW_USED,
        RUGGED_ROUTE_FLOW_USED,
        RUGGED_TERRAIN_STEPS,
        BLOCK_COLLISION_REJECTED,
        SUFFOCATION_REJECTED,
        BLOCK_RESCUES,
        MASS_CLIMBS,
        MASS_CLIMB_NO_TARGET,
        MASS_CLIMB_NO_BASE_MASS,
        MASS_CLIMB_FRONT_BRACE,
        MASS_CLIMB_NATURAL_TERRAIN_REJECTED,
        MASS_CLIMB_CEILING_REJECTED,
        MASS_CLIMB_PLACEMENT_REJECTED,
        MASS_CLIMB_SUPPORT_REJECTED,
        MASS_CLIMB_ENTITY_COLLISION_REJECTED,
        MASS_CLIMB_NO_VERTICAL_PROGRESS,
        MASS_CLIMB_VIRTUAL_SUPPORT_USED,
        MASS_CLIMB_WALL_ASSAULT_SUPPORT_USED,
        MASS_CLIMB_WALL_VERTICAL_RETRY_USED,
        MASS_CLIMB_CREST_TARGETS,
        MASS_CLIMB_CREST_FINISH_TARGETS,
        MASS_CLIMB_TOP_STEPS,
        WALL_ASSAULTS_REMEMBERED,
        WALL_BREACH_TARGETS_SET,
        WALL_BREACH_TARGETS_COMPLETED,
        WALL_DECK_TARGET_SWITCHES,
        VILLAGER_LURES,
        DETACHED_COHORT_REFRESHES,
        DETACHED_COHORT_ESCALATIONS,
        PURSUIT_FLOW_REFRESHES,
        STORED_FLOW_EXPIRED,
        STORED_FLOW_MODE_CLEARED,
        STORED_FLOW_STALE_CLEARED,
        STORED_FLOW_BACKOFFS,
        STALE_PURSUIT_FLOW_TARGETS
    }
}
