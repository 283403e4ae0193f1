/*
 * Keeps the abstract state of one horde: a horizontal position and unit heading, a population, a
 * behavior and a movement target, all advanced by tick against the players of its level. For a
 * level in the horde's own dimension, each tick first applies daily natural growth. It then ranks
 * the horde ACTIVE, SEMI_ACTIVE, DORMANT or ARCHIVED by the distance to the nearest player, and
 * that rank picks both the update interval and the speed multiplier. When an update is due,
 * HordeBrain.updateIntent runs and move advances the horde along its heading for the elapsed
 * ticks. Physical-spawn code reports back through noticePlayer, the pursuit methods, provoke,
 * forceSiege and the steering helpers, which bump asyncVersion when the route target changes type
 * or moves far enough. save and load round-trip position, population, timers and target through a
 * CompoundTag, while the notice accumulator and asyncVersion live only in memory.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Final, with a private constructor, so instances come only from create or load.
 */
public final class SimulatedHorde {
    private final UUID id;
    private final ResourceKey<Level> dimension;

    /**
     * Block coordinates of the horde centre on the x/z plane; no height is tracked.
     */
    private double x;
    private double z;
    /**
     * Unit heading. normalizeDirection restores length 1 after every change and replaces a
     * near-zero vector with (1, 0).
     */
    private double directionX;
    private double directionZ;
    /**
     * Base speed in blocks per tick, before the state and behavior multipliers are applied; create
     * scales LegionConfig.baseHordeSpeed by 0.75 plus half of a random draw.
     */
    private double speed;
    private int size;
    /**
     * The methods shown here only raise this, through Math.max floors, except forceSiege, which
     * sets it to exactly 1.0.
     */
    private double aggression;
    private double noiseInterest;

    private HordeState state;
    private HordeBehavior behavior;
    /**
     * Where the horde is heading and why; targetSignal is kept at or above 0 by every setter in
     * this class.
     */
    private HordeTargetType targetType;
    private double targetX;
    private double targetZ;
    private double targetSignal;
    /**
     * Game time of the last target write; hasPlayerPursuitMemory measures pursuit age from it.
     */
    private long targetUpdated;
    /**
     * Game time of the last abstract movement step; tick waits until updateIntervalTicks have
     * passed since it.
     */
    private long lastUpdate;
    /**
     * Refreshed only while the horde is within the active range of a player.
     */
    private long lastPlayerContact;
    private long lastPhysicalSpawn;
    /**
     * The anchor coordinates only count while physicalSpawnAnchorUpdated is positive; clearing
     * resets just the timestamp.
     */
    private int physicalSpawnAnchorX;
    private int physicalSpawnAnchorY;
    private int physicalSpawnAnchorZ;
    private long physicalSpawnAnchorUpdated;
    /**
     * Game time the current archive began, or 0 while the horde is not archived.
     */
    private long archivedAt;
    /**
     * Advanced only in whole 24,000-tick days, so a partial day carries over to the next growth
     * check.
     */
    private long lastPopulationUpdate;
    /**
     * -1 means no player was found on the last state update, and isInsideNormalSimulationRange
     * then reports false.
     */
    private double lastKnownPlayerDistanceChunks;
    /**
     * Rolling accumulator of recent player notices; the average of the sums becomes the pursuit
     * target once enough notices arrive.
     */
    private long playerNoticeTick;
    private int playerNoticeCount;
    private double playerNoticeXSum;
    private double playerNoticeZSum;
    /**
     * Starts at 1 and is bumped by markAsyncDirty whenever the route changes, so a reader can
     * compare versions to see that the route moved.
     */
    private long asyncVersion = 1L;

    private SimulatedHorde(UUID id,
                           ResourceKey<Level> dimension,
                           double x,
                           double z,
                           double directionX,
                           double directionZ,
                           double speed,
                           int size,
                           double aggression,
                           double noiseInterest,
                           HordeState state,
                           HordeBehavior behavior,
                           HordeTargetType targetType,
                           double targetX,
                           double targetZ,
                           double targetSignal,
                           long targetUpdated,
                           long lastUpdate,
                           long lastPlayerContact,
                           long lastPhysicalSpawn,
                           int physicalSpawnAnchorX,
                           int physicalSpawnAnchorY,
                           int physicalSpawnAnchorZ,
                           long physicalSpawnAnchorUpdated,
                           long archivedAt,
                           long lastPopulationUpdate,
                           double lastKnownPlayerDistanceChunks) {
        this.id = id;
        this.dimension = dimension;
        this.x = x;
        this.z = z;
        this.directionX = directionX;
        this.directionZ = directionZ;
        this.speed = speed;
        this.size = size;
        this.aggression = aggression;
        this.noiseInterest = noiseInterest;
        this.state = state;
        this.behavior = behavior;
        this.targetType = targetType;
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.targetSignal = targetSignal;
        this.targetUpdated = targetUpdated;
        this.lastUpdate = lastUpdate;
        this.lastPlayerContact = lastPlayerContact;
        this.lastPhysicalSpawn = lastPhysicalSpawn;
        this.physicalSpawnAnchorX = physicalSpawnAnchorX;
        this.physicalSpawnAnchorY = physicalSpawnAnchorY;
        this.physicalSpawnAnchorZ = physicalSpawnAnchorZ;
        this.physicalSpawnAnchorUpdated = physicalSpawnAnchorUpdated;
        this.archivedAt = archivedAt;
        this.lastPopulationUpdate = lastPopulationUpdate;
        this.lastKnownPlayerDistanceChunks = lastKnownPlayerDistanceChunks;
        // The direction may come from a stored tag with any length, so it is normalized here, and
        // a near-zero vector becomes (1, 0).
        normalizeDirection();
    }

    /**
     * Starts a DORMANT, PASSING horde on a random heading, with a WANDER target 96 blocks plus a
     * random multiple of 128 blocks along that same heading. Size is passed through m_14045_ with
     * bounds 1 and maxHordeSize. The population clock starts at gameTime. No player distance is
     * known (-1) until the first updateState. The spawn timer and anchor are 0, which means unset.
     */
    public static SimulatedHorde create(ServerLevel level, double x, double z, int size, RandomSource random, long gameTime) {
        double angle = random.m_188500_() * Math.PI * 2.0;
        double speed = LegionConfig.baseHordeSpeed * (0.75 + random.m_188500_() * 0.5);
        double targetDistance = 96.0 + random.m_188500_() * 128.0;
        return new SimulatedHorde(
                UUID.randomUUID(),
                level.m_46472_(),
                x,
                z,
                Math.cos(angle),
                Math.sin(angle),
                speed,
                Mth.m_14045_(size, 1, LegionConfig.maxHordeSize),
                0.2 + random.m_188500_() * 0.25,
                0.0,
                HordeState.DORMANT,
                HordeBehavior.PASSING,
                HordeTargetType.WANDER,
                x + Math.cos(angle) * targetDistance,
                z + Math.sin(angle) * targetDistance,
                0.0,
                gameTime,
                gameTime,
                0L,
                0L,
                0,
                0,
                0,
                0L,
                0L,
                gameTime,
                -1.0
        );
    }

    /**
     * Returns whether anything a caller would persist has changed. A level from another dimension
     * returns false before any field is touched.
     */
    public boolean tick(ServerLevel level, HeatMap heatMap, long gameTime) {
        if (!level.m_46472_().equals(dimension)) {
            return false;
        }

        // Snapshot before any mutation, so the final comparison sees changes from growth, state,
        // brain and movement together.
        double oldX = x;
        double oldZ = z;
        HordeState oldState = state;
        HordeBehavior oldBehavior = behavior;
        HordeTargetType oldTargetType = targetType;
        double oldTargetX = targetX;
        double oldTargetZ = targetZ;
        double oldTargetSignal = targetSignal;
        int oldSize = size;
        // Runs before the archive check, so archived hordes still grow by whole days.
        boolean populationChanged = updateNaturalPopulation(gameTime);

        updateState(level, gameTime);
        // An ARCHIVED result freezes the horde: nothing moves, and enterArchive stamps the start
        // time only on entry.
        if (state == HordeState.ARCHIVED) {
            enterArchive(gameTime, oldState);
            return markIfChanged(oldState != state || populationChanged || oldSize != size);
        }

        // Leaving the archive: catch-up moves the horde for the frozen time, and then state is
        // recomputed at the new position. This can put it straight back into ARCHIVED. Both
        // branches report a change so the catch-up is saved.
        if (oldState == HordeState.ARCHIVED) {
            applyArchivedCatchup(level, heatMap, gameTime);
            updateState(level, gameTime);
            if (state == HordeState.ARCHIVED) {
                // Restarting the archive clock here means the next catch-up covers only the time
                // from now, not the same span twice.
                archivedAt = gameTime;
                lastUpdate = gameTime;
                return markIfChanged(true);
            }
            archivedAt = 0L;
            lastUpdate = gameTime;
            return markIfChanged(true);
        }

        // Not due yet: state or population changes from this call are still reported so they get
        // saved.
        int interval = updateIntervalTicks();
        if (gameTime - lastUpdate < interval) {
            return markIfChanged(oldState != state || populationChanged || oldSize != size);
        }

        // At least 1 tick, and capped by state: a SEMI_ACTIVE horde last moved 5,000 ticks ago
        // advances only 2,400 ticks' worth, so a long gap never moves it the full distance at
        // once.
        long elapsed = Math.max(1L, Math.min(gameTime - lastUpdate, maxCatchupTicks()));
        // The brain runs before move, so movement uses whatever heading and behavior it leaves
        // behind.
        HordeBrain.updateIntent(this, heatMap, level, gameTime);
        move(elapsed);
        lastUpdate = gameTime;

        // The 0.01 tolerances keep floating-point noise in targets and positions from counting as
        // a change.
        boolean changed = oldState != state
                || oldBehavior != behavior
                || oldTargetType != targetType
                || Math.abs(oldTargetX - targetX) > 0.01
                || Math.abs(oldTargetZ - targetZ) > 0.01
                || Math.abs(oldTargetSignal - targetSignal) > 0.01
                || oldSize != size
                || Math.abs(oldX - x) > 0.01
                || Math.abs(oldZ - z) > 0.01;
        return markIfChanged(changed);
    }

    /**
     * Stamps archivedAt and lastUpdate on a fresh entry, or when an archived horde has no start
     * time (for example one loaded with archived_at 0). Repeated archived ticks therefore keep the
     * original start.
     */
    private void enterArchive(long gameTime, HordeState oldState) {
        if (oldState != HordeState.ARCHIVED || archivedAt <= 0L) {
            archivedAt = gameTime;
            lastUpdate = gameTime;
        }
    }

    /**
     * The whole catch-up travels in a straight line along the single heading left by one brain
     * update. Example: with archivedCatchupMaxDays 2, the cap is 48,000 ticks, so a horde frozen
     * for 100,000 ticks moves for only 48,000.
     */
    private void applyArchivedCatchup(ServerLevel level, HeatMap heatMap, long gameTime) {
        long archiveStart = archivedAt > 0L ? archivedAt : lastUpdate;
        long elapsed = Math.max(0L, gameTime - archiveStart);
        // A day limit of zero or below gives a cap of 0, which disables catch-up entirely, as does
        // a non-positive speed multiplier.
        long maxCatchup = Math.max(0L, LegionConfig.archivedCatchupMaxDays) * 24_000L;
        long catchupTicks = maxCatchup <= 0L ? 0L : Math.min(elapsed, maxCatchup);
        if (catchupTicks <= 0L || LegionConfig.archivedCatchupSpeedMultiplier <= 0.0) {
            return;
        }

        HordeBrain.updateIntent(this, heatMap, level, gameTime);
        moveArchivedCatchup(catchupTicks);
    }

    /**
     * Returns true whenever the population clock moves, even if size stays the same, so the new
     * timestamp is saved. A horde with size 0 or less never grows, and the first call with no
     * clock only starts it.
     */
    private boolean updateNaturalPopulation(long gameTime) {
        if (!LegionConfig.enableNaturalPopulationGrowth || size <= 0) {
            return false;
        }

        if (lastPopulationUpdate <= 0L) {
            lastPopulationUpdate = gameTime;
            return true;
        }

        // Integer division counts whole days only: 50,000 elapsed ticks give 2 days, and the clock
        // advances 48,000, leaving 2,000 ticks for later.
        long elapsedDays = Math.max(0L, (gameTime - lastPopulationUpdate) / 24_000L);
        if (elapsedDays <= 0L) {
            return false;
        }

        int dayCap = naturalPopulationCapForGameTime(gameTime);
        if (size < dayCap) {
            // Growth is linear from the starting size, not compounded. Example: size 40 with a
            // per-day fraction of 0.05 gives 2, which is raised to a minimum of 3. Over 2 days
            // that adds 6, limited by dayCap and maxHordeSize.
            int growthPerDay = Math.max(
                    LegionConfig.naturalGrowthMinPerDay,
                    Mth.m_14107_(size * LegionConfig.naturalGrowthPercentPerDay)
            );
            // The int-by-long product is computed as a long, so a large day count cannot overflow
            // int here.
            long totalGrowth = growthPerDay * elapsedDays;
            // Hordes already at or above dayCap are skipped by the guard, so this never shrinks
            // them.
            size = (int) Math.min(dayCap, Math.min(LegionConfig.maxHordeSize, size + totalGrowth));
        }
        lastPopulationUpdate += elapsedDays * 24_000L;
        return true;
    }

    /**
     * Sorts the horde into a state by nearest-player distance. Each threshold is at least 1 chunk,
     * and the outer ones are pushed past the inner ones. Example: active 4 chunks gives 64 blocks;
     * a semi-active setting of 3 is raised to 5, giving 80 blocks. The archive edge is at least
     * simulatedDistanceChunks + 1.
     */
    private void updateState(ServerLevel level, long gameTime) {
        double nearestDistanceSqr = nearestPlayerDistanceSqr(level);
        // No eligible player in the level gives infinity, and the horde archives with an unknown
        // distance.
        if (Double.isInfinite(nearestDistanceSqr)) {
            lastKnownPlayerDistanceChunks = -1.0;
            state = HordeState.ARCHIVED;
            return;
        }

        double nearestDistanceBlocks = Math.sqrt(nearestDistanceSqr);
        lastKnownPlayerDistanceChunks = nearestDistanceBlocks / 16.0;

        double active = blocksFromChunks(LegionConfig.activeDistanceChunks);
        double semiActive = blocksFromChunks(Math.max(LegionConfig.semiActiveDistanceChunks, LegionConfig.activeDistanceChunks + 1));
        double archived = blocksFromChunks(Math.max(LegionConfig.archivedDistanceChunks, LegionConfig.simulatedDistanceChunks + 1));
        if (nearestDistanceSqr <= active * active) {
            state = HordeState.ACTIVE;
            // Contact time is refreshed only inside the active range.
            lastPlayerContact = gameTime;
        } else if (nearestDistanceSqr <= semiActive * semiActive) {
            state = HordeState.SEMI_ACTIVE;
        } else if (nearestDistanceSqr <= archived * archived) {
            state = HordeState.DORMANT;
        } else {
            state = HordeState.ARCHIVED;
        }
    }

    /**
     * Squared horizontal distance to the closest player that passes m_6084_, comparing each
     * player's m_20185_ and m_20189_ with x and z. An empty list yields positive infinity.
     */
    private double nearestPlayerDistanceSqr(ServerLevel level) {
        double nearest = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            nearest = Math.min(nearest, dx * dx + dz * dz);
        }
        return nearest;
    }

    /**
     * Configured intervals of zero or below are raised to 1 tick. ARCHIVED returns
     * Integer.MAX_VALUE, so the due check can never pass for it.
     */
    private int updateIntervalTicks() {
        return switch (state) {
            case ACTIVE -> Math.max(1, LegionConfig.activeUpdateIntervalTicks);
            case SEMI_ACTIVE -> Math.max(1, LegionConfig.semiActiveUpdateIntervalTicks);
            // DORMANT hordes still within simulatedDistanceChunks use the simulated interval;
            // farther ones use the dormant interval.
            case DORMANT -> isInsideNormalSimulationRange()
                    ? Math.max(1, LegionConfig.simulatedUpdateIntervalTicks)
                    : Math.max(1, LegionConfig.dormantUpdateIntervalTicks);
            case ARCHIVED -> Integer.MAX_VALUE;
        };
    }

    /**
     * An unknown distance (-1) is treated as outside the range; the range itself is at least 1
     * chunk.
     */
    private boolean isInsideNormalSimulationRange() {
        return lastKnownPlayerDistanceChunks >= 0.0
                && lastKnownPlayerDistanceChunks <= Math.max(1, LegionConfig.simulatedDistanceChunks);
    }

    /**
     * Upper bound on ticks of movement per update, so a long gap between updates cannot move the
     * horde arbitrarily far.
     */
    private long maxCatchupTicks() {
        return switch (state) {
            case ACTIVE -> 600L;
            case SEMI_ACTIVE -> 2_400L;
            case DORMANT -> isInsideNormalSimulationRange() ? 12_000L : 36_000L;
            case ARCHIVED -> 0L;
        };
    }

    /**
     * Straight-line dead reckoning with no terrain check. Example: speed 0.05 × SEMI_ACTIVE 0.65 ×
     * ALERTED 1.3 gives 0.04225 blocks per tick, so 2,400 ticks move it about 101 blocks.
     */
    private void move(long elapsed) {
        double effectiveSpeed = effectiveMacroSpeedBlocksPerTick();
        x += directionX * effectiveSpeed * elapsed;
        z += directionZ * effectiveSpeed * elapsed;
    }

    /**
     * Uses archivedCatchupSpeedMultiplier in place of stateSpeedMultiplier, which returns 0 for
     * the ARCHIVED state still held during catch-up.
     */
    private void moveArchivedCatchup(long elapsed) {
        double effectiveSpeed = speed
                * behaviorSpeedMultiplier()
                * LegionConfig.archivedCatchupSpeedMultiplier;
        x += directionX * effectiveSpeed * elapsed;
        z += directionZ * effectiveSpeed * elapsed;
    }

    private double effectiveMacroSpeedBlocksPerTick() {
        return speed
                * stateSpeedMultiplier()
                * behaviorSpeedMultiplier();
    }

    private double stateSpeedMultiplier() {
        return switch (state) {
            case ACTIVE -> 1.0;
            case SEMI_ACTIVE -> 0.65;
            case DORMANT -> isInsideNormalSimulationRange()
                    ? LegionConfig.simulatedHordeSpeedMultiplier
                    : LegionConfig.dormantHordeSpeedMultiplier;
            case ARCHIVED -> 0.0;
        };
    }

    private double behaviorSpeedMultiplier() {
        return switch (behavior) {
            case PASSING -> 1.0;
            case CURIOUS -> 1.1;
            case ALERTED -> 1.3;
            case PRESSURE -> 1.15;
            case SIEGE -> 0.7;
            case DEVASTATION -> 1.35;
        };
    }

    /**
     * Linear blend of the current heading with the unit vector to the target, then renormalized. A
     * weight of 1 points straight at the target and 0 keeps the heading. Example: heading (1, 0)
     * with a target along +z at weight 0.5 gives (0.5, 0.5), which normalizes to about (0.707,
     * 0.707). A target closer than 0.0001 blocks leaves the heading as it is.
     */
    void blendDirection(double targetX, double targetZ, double weight) {
        double dx = targetX - x;
        double dz = targetZ - z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001) {
            return;
        }

        directionX = directionX * (1.0 - weight) + (dx / length) * weight;
        directionZ = directionZ * (1.0 - weight) + (dz / length) * weight;
        normalizeDirection();
    }

    /**
     * Standard 2D rotation; a positive angle turns the heading from +x toward +z.
     */
    void rotateDirection(double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double newX = directionX * cos - directionZ * sin;
        double newZ = directionX * sin + directionZ * cos;
        directionX = newX;
        directionZ = newZ;
        normalizeDirection();
    }

    /**
     * The route check must run before the fields are overwritten, because it compares against the
     * old target. Behavior is left untouched.
     */
    void setMovementTarget(HordeTargetType targetType, double targetX, double targetZ, double targetSignal, long gameTime) {
        boolean routeChanged = routeTargetChanged(targetType, targetX, targetZ);
        this.targetType = targetType;
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.targetSignal = Math.max(0.0, targetSignal);
        this.targetUpdated = gameTime;
        if (routeChanged) {
            markAsyncDirty();
        }
    }

    /**
     * Physical materialisation can detect local obstacles before the abstract
     * map knows about them.  Store a wander waypoint so the next brain
     * tick/movement segment leaves the blocked bearing instead of grinding against
     * the same obstacle.
     */
    public void guideToward(double targetX, double targetZ, long gameTime) {
        // The target is set first so a route change bumps asyncVersion; the 0.95 weight then turns
        // the heading almost fully onto the waypoint at once.
        setMovementTarget(HordeTargetType.WANDER, targetX, targetZ, 0.0, gameTime);
        blendDirection(targetX, targetZ, 0.95);
    }

    /**
     * Keep the exact position while correcting future movement away from
     * obstacles that only detailed/materialised chunks can reveal.
     */
    public void steerAroundBlockedMaterialization(double waypointX, double waypointZ) {
        // Only the heading changes here; the target and asyncVersion are untouched.
        blendDirection(waypointX, waypointZ, 0.85);
    }

    /**
     * Assigns SIEGE directly, bypassing setBehavior's lock. The signal only grows, and aggression
     * is raised to at least 0.85.
     */
    void refreshSiegeTarget(double targetX, double targetZ, double targetSignal, long gameTime) {
        boolean routeChanged = routeTargetChanged(HordeTargetType.SIEGE, targetX, targetZ);
        targetType = HordeTargetType.SIEGE;
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.targetSignal = Math.max(this.targetSignal, Math.max(0.0, targetSignal));
        targetUpdated = gameTime;
        behavior = HordeBehavior.SIEGE;
        aggression = Math.max(aggression, 0.85);
        if (routeChanged) {
            markAsyncDirty();
        }
    }

    /**
     * setBehavior cannot leave SIEGE or DEVASTATION. forcePlayerPursuit, and direct calls to
     * maintainPlayerPursuit that reach the alert branch, can.
     */
    void setBehavior(HordeBehavior behavior) {
        if (this.behavior == HordeBehavior.SIEGE || this.behavior == HordeBehavior.DEVASTATION) {
            return;
        }
        this.behavior = behavior;
    }

    void adjustNoiseInterest(double amount) {
        noiseInterest = Mth.m_14008_(noiseInterest + amount, 0.0, 1.0);
    }

    /**
     * Floors at 0, with no upper bound needed because it only subtracts.
     */
    void decayNoiseInterest(double amount) {
        noiseInterest = Math.max(0.0, noiseInterest - amount);
    }

    /**
     * A near-zero vector falls back to (1, 0) rather than dividing by almost zero.
     */
    private void normalizeDirection() {
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        if (length < 0.0001) {
            directionX = 1.0;
            directionZ = 0.0;
            return;
        }
        directionX /= length;
        directionZ /= length;
    }

    /**
     * Returns its argument as is; every result of tick and of the notice methods passes through
     * it.
     */
    private boolean markIfChanged(boolean changed) {
        return changed;
    }

    /**
     * 144 is 12 squared, so the route counts as changed on a new target type or when the target
     * moves more than 12 blocks.
     */
    private boolean routeTargetChanged(HordeTargetType targetType, double targetX, double targetZ) {
        return this.targetType != targetType || distanceSqr(this.targetX, this.targetZ, targetX, targetZ) > 144.0;
    }

    private static double distanceSqr(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * If the counter wraps, it restarts at 1, so the version always stays positive.
     */
    private void markAsyncDirty() {
        asyncVersion++;
        if (asyncVersion <= 0L) {
            asyncVersion = 1L;
        }
    }

    /**
     * Values below 1 chunk count as 1, at 16 blocks per chunk.
     */
    private static double blocksFromChunks(int chunks) {
        return Math.max(1, chunks) * 16.0;
    }

    /**
     * Example: earlyWorldHordeSizeCap 20 with 5 per day at gameTime 72,000 (day 3) gives 35, then
     * it is limited to maxHordeSize and floored at 1. The min with an int makes the cast safe.
     */
    public static int naturalPopulationCapForGameTime(long gameTime) {
        long day = Math.max(0L, gameTime / 24_000L);
        long dayCap = LegionConfig.earlyWorldHordeSizeCap
                + day * LegionConfig.hordeSizeCapIncreasePerDay;
        return (int) Math.max(1, Math.min(LegionConfig.maxHordeSize, dayCap));
    }

    /**
     * Writes each field under a snake_case key; enums are stored by name.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        tag.m_128347_("x", x);
        tag.m_128347_("z", z);
        tag.m_128347_("direction_x", directionX);
        tag.m_128347_("direction_z", directionZ);
        tag.m_128347_("speed", speed);
        tag.m_128405_("size", size);
        tag.m_128347_("aggression", aggression);
        tag.m_128347_("noise_interest", noiseInterest);
        tag.m_128359_("state", state.name());
        tag.m_128359_("behavior", behavior.name());
        tag.m_128359_("target_type", targetType.name());
        tag.m_128347_("target_x", targetX);
        tag.m_128347_("target_z", targetZ);
        tag.m_128347_("target_signal", targetSignal);
        tag.m_128356_("target_updated", targetUpdated);
        tag.m_128356_("last_update", lastUpdate);
        tag.m_128356_("last_player_contact", lastPlayerContact);
        tag.m_128356_("last_physical_spawn", lastPhysicalSpawn);
        // Anchor keys are written only when an anchor is set, since physicalSpawnAnchor ignores
        // the coordinates while the timestamp is not positive.
        if (physicalSpawnAnchorUpdated > 0L) {
            tag.m_128405_("physical_spawn_anchor_x", physicalSpawnAnchorX);
            tag.m_128405_("physical_spawn_anchor_y", physicalSpawnAnchorY);
            tag.m_128405_("physical_spawn_anchor_z", physicalSpawnAnchorZ);
            tag.m_128356_("physical_spawn_anchor_updated", physicalSpawnAnchorUpdated);
        }
        tag.m_128356_("archived_at", archivedAt);
        tag.m_128356_("last_population_update", lastPopulationUpdate);
        tag.m_128347_("last_known_player_distance_chunks", lastKnownPlayerDistanceChunks);
        return tag;
    }

    /**
     * target_type, target_x, target_z, last_population_update and
     * last_known_player_distance_chunks are guarded by m_128441_. Their fallbacks are WANDER, the
     * horde position, last_update and -1.0 respectively. The constructor renormalizes the stored
     * direction.
     */
    public static SimulatedHorde load(CompoundTag tag) {
        ResourceKey<Level> dimension = ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation(tag.m_128461_("dimension"))
        );
        double x = tag.m_128459_("x");
        double z = tag.m_128459_("z");
        return new SimulatedHorde(
                tag.m_128342_("id"),
                dimension,
                x,
                z,
                tag.m_128459_("direction_x"),
                tag.m_128459_("direction_z"),
                tag.m_128459_("speed"),
                tag.m_128451_("size"),
                tag.m_128459_("aggression"),
                tag.m_128459_("noise_interest"),
                parseState(tag.m_128461_("state")),
                parseBehavior(tag.m_128461_("behavior")),
                tag.m_128441_("target_type") ? parseTargetType(tag.m_128461_("target_type")) : HordeTargetType.WANDER,
                tag.m_128441_("target_x") ? tag.m_128459_("target_x") : x,
                tag.m_128441_("target_z") ? tag.m_128459_("target_z") : z,
                tag.m_128459_("target_signal"),
                tag.m_128454_("target_updated"),
                tag.m_128454_("last_update"),
                tag.m_128454_("last_player_contact"),
                tag.m_128454_("last_physical_spawn"),
                tag.m_128451_("physical_spawn_anchor_x"),
                tag.m_128451_("physical_spawn_anchor_y"),
                tag.m_128451_("physical_spawn_anchor_z"),
                tag.m_128454_("physical_spawn_anchor_updated"),
                tag.m_128454_("archived_at"),
                tag.m_128441_("last_population_update") ? tag.m_128454_("last_population_update") : tag.m_128454_("last_update"),
                tag.m_128441_("last_known_player_distance_chunks") ? tag.m_128459_("last_known_player_distance_chunks") : -1.0
        );
    }

    /**
     * An unrecognized state name becomes DORMANT instead of failing the whole load.
     */
    private static HordeState parseState(String name) {
        try {
            return HordeState.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return HordeState.DORMANT;
        }
    }

    private static HordeBehavior parseBehavior(String name) {
        try {
            return HordeBehavior.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return HordeBehavior.PASSING;
        }
    }

    /**
     * An unrecognized target name becomes NONE, while a missing key becomes WANDER in load.
     */
    private static HordeTargetType parseTargetType(String name) {
        try {
            return HordeTargetType.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return HordeTargetType.NONE;
        }
    }

    public UUID id() {
        return id;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long asyncVersion() {
        return asyncVersion;
    }

    public double x() {
        return x;
    }

    public double z() {
        return z;
    }

    public double directionX() {
        return directionX;
    }

    public double directionZ() {
        return directionZ;
    }

    public double speed() {
        return speed;
    }

    public int size() {
        return size;
    }

    /**
     * Negative amounts count as 0. Example: size 5 with amount 8 removes 5, leaves 0 so isDepleted
     * is true, and returns 5.
     */
    public int removePopulation(int amount) {
        int removed = Math.min(size, Math.max(0, amount));
        size -= removed;
        return removed;
    }

    /**
     * Negative amounts count as 0; returns the net change in size as stored after the call.
     */
    public int addPopulation(int amount) {
        int oldSize = size;
        size = Mth.m_14045_(size + Math.max(0, amount), 0, LegionConfig.maxHordeSize);
        return size - oldSize;
    }

    public boolean isDepleted() {
        return size <= 0;
    }

    public HordeState state() {
        return state;
    }

    public HordeBehavior behavior() {
        return behavior;
    }

    public HordeTargetType targetType() {
        return targetType;
    }

    public double targetX() {
        return targetX;
    }

    public double targetZ() {
        return targetZ;
    }

    public double targetSignal() {
        return targetSignal;
    }

    public long lastPhysicalSpawn() {
        return lastPhysicalSpawn;
    }

    /**
     * The anchor is valid for physicalSpawnAnchorReuseTicks (at least 1) after it was stored.
     * Example: stored at tick 1,000 with a reuse of 200, it is returned through tick 1,200 and
     * empty from tick 1,201.
     */
    public Optional<BlockPos> physicalSpawnAnchor(long gameTime) {
        if (physicalSpawnAnchorUpdated <= 0L) {
            return Optional.empty();
        }
        long maxAge = Math.max(1L, LegionConfig.physicalSpawnAnchorReuseTicks);
        if (gameTime - physicalSpawnAnchorUpdated > maxAge) {
            return Optional.empty();
        }
        return Optional.of(new BlockPos(physicalSpawnAnchorX, physicalSpawnAnchorY, physicalSpawnAnchorZ));
    }

    public void rememberPhysicalSpawnAnchor(BlockPos anchor, long gameTime) {
        physicalSpawnAnchorX = anchor.m_123341_();
        physicalSpawnAnchorY = anchor.m_123342_();
        physicalSpawnAnchorZ = anchor.m_123343_();
        // A gameTime of 0 here leaves the anchor reading as unset, since only positive timestamps
        // count.
        physicalSpawnAnchorUpdated = gameTime;
    }

    public void clearPhysicalSpawnAnchor() {
        if (physicalSpawnAnchorUpdated != 0L) {
            physicalSpawnAnchorUpdated = 0L;
        }
    }

    public long archivedAt() {
        return archivedAt;
    }

    public double noiseInterest() {
        return noiseInterest;
    }

    public double lastKnownPlayerDistanceChunks() {
        return lastKnownPlayerDistanceChunks;
    }

    /**
     * Returns -1 for ARCHIVED and 0 when an update is due or overdue.
     */
    public long ticksUntilNextAbstractUpdate(long gameTime) {
        if (state == HordeState.ARCHIVED) {
            return -1L;
        }
        return Math.max(0L, updateIntervalTicks() - (gameTime - lastUpdate));
    }

    public double distanceToSqr(double blockX, double blockZ) {
        double dx = blockX - x;
        double dz = blockZ - z;
        return dx * dx + dz * dz;
    }

    public double distanceToTarget() {
        double dx = targetX - x;
        double dz = targetZ - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public void markPhysicalSpawn(long gameTime) {
        lastPhysicalSpawn = gameTime;
    }

    /**
     * lastPhysicalSpawn starts at 0, so a new horde may spawn once gameTime reaches
     * spawnIntervalTicks.
     */
    public boolean canSpawnPhysical(long gameTime) {
        return gameTime - lastPhysicalSpawn >= LegionConfig.spawnIntervalTicks;
    }

    /**
     * Unlike refreshSiegeTarget, this sets the signal to exactly 1.0, which can lower a larger
     * signal, and sets aggression to 1.0.
     */
    public void forceSiege(double targetX, double targetZ, long gameTime) {
        boolean routeChanged = routeTargetChanged(HordeTargetType.SIEGE, targetX, targetZ);
        behavior = HordeBehavior.SIEGE;
        targetType = HordeTargetType.SIEGE;
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.targetSignal = 1.0;
        this.targetUpdated = gameTime;
        this.aggression = 1.0;
        if (routeChanged) {
            markAsyncDirty();
        }
    }

    /**
     * A sieging or devastating horde keeps its target position; only its signal, aggression and
     * interest rise. Any other horde is redirected to the noise and becomes ALERTED.
     */
    public void provoke(double targetX, double targetZ, double signal, long gameTime) {
        if (behavior == HordeBehavior.SIEGE || behavior == HordeBehavior.DEVASTATION) {
            targetSignal = Math.max(targetSignal, Math.max(0.0, signal));
            targetUpdated = gameTime;
            aggression = Math.max(aggression, 0.9);
            adjustNoiseInterest(0.2);
            return;
        }

        boolean routeChanged = routeTargetChanged(HordeTargetType.NOISE, targetX, targetZ);
        behavior = HordeBehavior.ALERTED;
        targetType = HordeTargetType.NOISE;
        this.targetX = targetX;
        this.targetZ = targetZ;
        this.targetSignal = Math.max(this.targetSignal, Math.max(0.0, signal));
        this.targetUpdated = gameTime;
        this.aggression = Math.max(aggression, 0.75);
        adjustNoiseInterest(0.35);
        if (routeChanged) {
            markAsyncDirty();
        }
    }

    /**
     * Physical sensing: individual zombies only notice actual players.
     * The synthetic horde turns those local contacts into the pursuit signal that
     * the next physical spawning wave will use.
     */
    public boolean noticePlayer(double playerX, double playerZ, long gameTime) {
        if (behavior == HordeBehavior.SIEGE || behavior == HordeBehavior.DEVASTATION) {
            return false;
        }

        int noticeWindowTicks = Math.max(1, LegionConfig.physicalPlayerNoticeScanIntervalTicks * 2);
        if (playerNoticeTick <= 0L || gameTime - playerNoticeTick > noticeWindowTicks) {
            playerNoticeTick = gameTime;
            playerNoticeCount = 0;
            playerNoticeXSum = 0.0;
            playerNoticeZSum = 0.0;
        }

        // Refreshed on every notice, so the window slides from the most recent notice rather than
        // the first.
        playerNoticeTick = gameTime;
        playerNoticeCount++;
        playerNoticeXSum += playerX;
        playerNoticeZSum += playerZ;
        adjustNoiseInterest(0.01);

        int groupThreshold = Math.max(1, LegionConfig.physicalPlayerNoticeGroupThreshold);
        if (playerNoticeCount < groupThreshold) {
            return false;
        }

        double averageX = playerNoticeXSum / playerNoticeCount;
        double averageZ = playerNoticeZSum / playerNoticeCount;
        int alertThreshold = Math.max(groupThreshold, LegionConfig.physicalPlayerNoticeAlertThreshold);
        double oldTargetX = targetX;
        double oldTargetZ = targetZ;
        HordeBehavior oldBehavior = behavior;
        HordeTargetType oldTargetType = targetType;

        targetType = HordeTargetType.PLAYER;
        targetX = averageX;
        targetZ = averageZ;
        // The signal is raised to the number of notices in the window.
        targetSignal = Math.max(targetSignal, playerNoticeCount);
        targetUpdated = gameTime;

        double pressure = Mth.m_14008_((double) playerNoticeCount / alertThreshold, 0.0, 1.0);
        blendDirection(averageX, averageZ, LegionConfig.physicalPlayerNoticeRouteWeight * pressure);
        if (playerNoticeCount >= alertThreshold) {
            behavior = HordeBehavior.ALERTED;
            aggression = Math.max(aggression, 0.65);
            adjustNoiseInterest(0.12);
        } else if (behavior == HordeBehavior.PASSING) {
            behavior = HordeBehavior.CURIOUS;
            adjustNoiseInterest(0.04);
        }

        boolean routeChanged = oldTargetType != targetType
                || distanceSqr(oldTargetX, oldTargetZ, targetX, targetZ) > 144.0;
        if (routeChanged) {
            // A route change drops the stored spawn anchor so one chosen for the old route is not
            // reused.
            clearPhysicalSpawnAnchor();
            markAsyncDirty();
        }
        // Changes in signal or heading alone do not count toward the result.
        return markIfChanged(oldBehavior != behavior
                || oldTargetType != targetType
                || Math.abs(oldTargetX - targetX) > 0.01
                || Math.abs(oldTargetZ - targetZ) > 0.01);
    }

    /**
     * Re-anchor an existing physical pursuit on a player.
     *
     * <p>The return value reflects whether behaviour or the route target changed.
     * Pursuit timers are refreshed on every call.</p>
     */
    public boolean escalatePlayerPursuit(double playerX, double playerZ, int activeCohorts, long gameTime) {
        if (behavior == HordeBehavior.SIEGE || behavior == HordeBehavior.DEVASTATION) {
            return false;
        }
        return maintainPlayerPursuit(playerX, playerZ, activeCohorts, gameTime, false);
    }

    /**
     * Immediately redirect this horde toward a player.
     */
    public boolean forcePlayerPursuit(double playerX, double playerZ, int activeCohorts, long gameTime) {
        // Has no SIEGE or DEVASTATION guard, so it can pull a sieging horde into pursuit.
        return maintainPlayerPursuit(playerX, playerZ, activeCohorts, gameTime, true);
    }

    /**
     * Replaces the notice accumulator with a synthetic count. Example: group threshold 3, cohort
     * size 4 and 2 active cohorts give 8 noticed zombies, and the sums make the average exactly
     * the player position. A cohort count of zero or below counts as 1.
     */
    public boolean maintainPlayerPursuit(double playerX,
                                         double playerZ,
                                         int activeCohorts,
                                         long gameTime,
                                         boolean forceRoute) {
        int groupThreshold = Math.max(1, LegionConfig.physicalPlayerNoticeGroupThreshold);
        int cohortSize = Math.max(1, LegionConfig.physicalPlayerNoticeDetachedCohortSize);
        int noticedZombies = Math.max(groupThreshold, Math.max(1, activeCohorts) * cohortSize);

        playerNoticeTick = gameTime;
        playerNoticeCount = noticedZombies;
        playerNoticeXSum = playerX * noticedZombies;
        playerNoticeZSum = playerZ * noticedZombies;
        adjustNoiseInterest(forceRoute ? 0.18 : 0.04);

        int alertThreshold = Math.max(groupThreshold, LegionConfig.physicalPlayerNoticeAlertThreshold);
        double oldTargetX = targetX;
        double oldTargetZ = targetZ;
        HordeBehavior oldBehavior = behavior;
        HordeTargetType oldTargetType = targetType;
        double oldDirectionX = directionX;
        double oldDirectionZ = directionZ;

        targetType = HordeTargetType.PLAYER;
        targetX = playerX;
        targetZ = playerZ;
        targetSignal = Math.max(targetSignal, noticedZombies);
        targetUpdated = gameTime;

        double pressure = Mth.m_14008_((double) noticedZombies / alertThreshold, 0.0, 1.0);
        // A forced route points the heading straight at the player; otherwise the turn scales with
        // pressure.
        double directionWeight = forceRoute
                ? 1.0
                : LegionConfig.physicalPlayerNoticeRouteWeight * pressure;
        blendDirection(playerX, playerZ, directionWeight);

        if (!forceRoute && noticedZombies < alertThreshold) {
            if (behavior == HordeBehavior.PASSING) {
                behavior = HordeBehavior.CURIOUS;
                adjustNoiseInterest(0.04);
            }
        } else {
            behavior = HordeBehavior.ALERTED;
            aggression = Math.max(aggression, forceRoute ? 0.92 : 0.65);
            adjustNoiseInterest(forceRoute ? 0.18 : 0.12);
        }

        // Forced calls treat a 2-block target shift, or a summed heading change above 0.18, as a
        // new route; unforced calls need the usual 12 blocks.
        double routeChangeDistance = forceRoute ? 2.0 : 12.0;
        double directionDelta = Math.abs(oldDirectionX - directionX)
                + Math.abs(oldDirectionZ - directionZ);
        boolean routeChanged = oldTargetType != targetType
                || distanceSqr(oldTargetX, oldTargetZ, targetX, targetZ)
                    > routeChangeDistance * routeChangeDistance
                || (forceRoute && directionDelta > 0.18);
        if (routeChanged) {
            clearPhysicalSpawnAnchor();
            markAsyncDirty();
        }
        return markIfChanged(oldBehavior != behavior
                || oldTargetType != targetType
                || Math.abs(oldTargetX - targetX) > 0.01
                || Math.abs(oldTargetZ - targetZ) > 0.01);
    }

    /**
     * The pursuit is remembered for physicalPlayerPursuitMemoryTicks (at least 1) after the last
     * target write.
     */
    boolean hasPlayerPursuitMemory(long gameTime) {
        return targetType == HordeTargetType.PLAYER
                && gameTime - targetUpdated <= Math.max(1, LegionConfig.physicalPlayerPursuitMemoryTicks);
    }

    /**
     * Keeps the chase while any player passing m_6084_, and not passing m_5833_ or m_7500_, is
     * within the lose distance (at least 16 blocks) of the horde.
     */
    boolean shouldKeepPlayerPursuit(ServerLevel level, long gameTime) {
        if (!hasPlayerPursuitMemory(gameTime)) {
            return false;
        }

        double loseDistance = Math.max(16.0, LegionConfig.physicalPlayerPursuitLoseDistanceBlocks);
        double loseDistanceSqr = loseDistance * loseDistance;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }
            if (distanceToSqr(player.m_20185_(), player.m_20189_()) <= loseDistanceSqr) {
                return true;
            }

            // Also keep the chase while a player is still near the last pursuit
            // target, even if the horde itself has drifted away from them.
            double dx = player.m_20185_() - targetX;
            double dz = player.m_20189_() - targetZ;
            if (dx * dx + dz * dz <= loseDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the target past the last known player point along the horde-to-target line, then
     * drops back to wandering. Example: horde at (0, 0), target (30, 40), continue distance 50:
     * the unit vector is (0.6, 0.8), so the target becomes (60, 80). If the horde sits on the
     * target, the heading is used instead.
     */
    void continueAfterLostPlayer(long gameTime) {
        if (targetType != HordeTargetType.PLAYER) {
            return;
        }

        double dx = targetX - x;
        double dz = targetZ - z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001) {
            dx = directionX;
            dz = directionZ;
            length = Math.sqrt(dx * dx + dz * dz);
        }

        double continueDistance = Math.max(0.0, LegionConfig.physicalPlayerPursuitContinueDistanceBlocks);
        // A continue distance of 0 leaves the target at the last known point.
        if (length >= 0.0001 && continueDistance > 0.0) {
            targetX += (dx / length) * continueDistance;
            targetZ += (dz / length) * continueDistance;
            blendDirection(targetX, targetZ, 0.25);
        }

        targetType = HordeTargetType.WANDER;
        targetSignal = 0.0;
        targetUpdated = gameTime;
        if (behavior == HordeBehavior.ALERTED || behavior == HordeBehavior.PRESSURE) {
            behavior = HordeBehavior.CURIOUS;
        }
        // Always bumps the version, since the target type has changed to WANDER.
        markAsyncDirty();
    }

    /**
     * Locale.ROOT keeps the decimal point fixed whatever the server's default locale is.
     */
    public String shortDescription(double referenceX, double referenceZ) {
        double distance = Math.sqrt(distanceToSqr(referenceX, referenceZ));
        return String.format(
                Locale.ROOT,
                "%s size=%d state=%s behavior=%s target=%s distance=%.1f",
                id,
                size,
                state,
                behavior,
                targetType,
                distance
        );
    }

    /**
     * Multi-line status for debugging. effectiveSpeed includes the state multiplier, so it shows 0
     * for ARCHIVED, while nextUpdate shows "frozen". archivedFor is 0 when the horde is not
     * archived.
     */
    public String debugDescription(double referenceX, double referenceZ, long gameTime) {
        double distance = Math.sqrt(distanceToSqr(referenceX, referenceZ));
        String nextUpdate = state == HordeState.ARCHIVED ? "frozen" : ticksUntilNextAbstractUpdate(gameTime) + "t";
        long archivedTicks = archivedAt > 0L ? Math.max(0L, gameTime - archivedAt) : 0L;
        return String.format(
                Locale.ROOT,
                "%s%nsize=%d state=%s behavior=%s distance=%.1f blocks nearestPlayer=%.1f chunks%npos=(%.1f, %.1f) dir=(%.2f, %.2f) speed=%.4f effectiveSpeed=%.4f noiseInterest=%.2f%ntarget=%s at (%.1f, %.1f), signal=%.2f, targetDistance=%.1f, nextUpdate=%s archivedFor=%dt",
                id,
                size,
                state,
                behavior,
                distance,
                lastKnownPlayerDistanceChunks,
                x,
                z,
                directionX,
                directionZ,
                speed,
                effectiveMacroSpeedBlocksPerTick(),
                noiseInterest,
                targetType,
                targetX,
                targetZ,
                targetSignal,
                distanceToTarget(),
                nextUpdate,
                archivedTicks
        );
    }
}
