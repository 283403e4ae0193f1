/*
 * Keeps the number of real zombie entities for each simulated horde near a configured target and
 * places new ones near players when the horde is close enough to materialize. A burst begins in
 * spawnBurst with the count from countHordeZombies and first tries the horde's prepared
 * materialization slots. It falls back to a stored or newly searched spawn anchor, spreads entry
 * points across a front at right angles to the horde's heading, and samples clustered positions
 * around each entry point. Every candidate must pass terrain, fluid, footing, crowding and
 * player-visibility checks. Anchor and spawn-interval state live on the horde, spawned zombies go
 * into PhysicalHordeRegistry, and debug logging is throttled per horde.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.async.HordeMaterializationSystem;
import com.pelvodor.theyarelegion.async.MaterializationSlot;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.network.PlayerRenderDistanceTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HordeSpawner {
    /**
     * Persistent-data key holding the game tick at which a zombie was spawned;
     * isFreshPhysicalSpawn treats a missing or zero value as not fresh.
     */
    static final String PHYSICAL_SPAWNED_AT_TAG = "they_are_legion.physical_spawned_at";
    /**
     * Collision box used by hasEntityClearance: 0.62 blocks wide and 1.95 tall, centred on the
     * block. The height is also the top of both crowding boxes in hasLocalSpawnClearance.
     */
    private static final double ZOMBIE_HALF_WIDTH = 0.31D;
    private static final double ZOMBIE_HEIGHT = 1.95D;
    /**
     * Any legion zombie inside this 2.3-block-wide box around a spot blocks a spawn there
     * outright.
     */
    private static final double LOCAL_SPAWN_CLEARANCE_RADIUS = 1.15D;
    /**
     * The wider 4.7-block density box may hold at most LOCAL_SPAWN_DENSITY_LIMIT - 1 legion
     * zombies, so with a limit of 5 a fifth one blocks the spot.
     */
    private static final double LOCAL_SPAWN_DENSITY_RADIUS = 2.35D;
    private static final int LOCAL_SPAWN_DENSITY_LIMIT = 5;
    /**
     * Last logged game tick per horde id, shared by every caller of debugSpawn; it throttles
     * output to one line per horde per DEBUG_LOG_INTERVAL_TICKS.
     */
    private static final Map<UUID, Long> LAST_DEBUG_LOG = new HashMap<>();
    private static final long DEBUG_LOG_INTERVAL_TICKS = 40L;

    private HordeSpawner() {
    }

    /**
     * Takes the smallest of horde size, hard cap and soft target, clamping each config value and
     * the result at zero. For example, size 30, hard cap 24 and soft target 16 give 16, while a
     * horde of size 10 gives 10.
     */
    public static int desiredPhysicalZombiesForHorde(SimulatedHorde horde) {
        int hardCap = Math.max(0, LegionConfig.maxPhysicalZombiesPerHorde);
        int softTarget = Math.max(0, LegionConfig.desiredPhysicalZombiesPerHorde);
        return Math.max(0, Math.min(horde.size(), Math.min(hardCap, softTarget)));
    }

    /**
     * Returns the registry's count when it already knows the horde. Otherwise it scans the world,
     * rebuilds the registry entries for this horde and marks it scanned, so later calls take the
     * fast path. The scan radius covers the active distance plus 96 blocks, or the view edge plus
     * cluster radius plus 96 blocks, whichever is larger. With 8 active chunks (224) and a
     * 192-block view edge with a 12-block cluster (300), it scans 300 blocks each way over the
     * full build height.
     */
    public static int countHordeZombies(ServerLevel level, SimulatedHorde horde) {
        OptionalInt registeredCount = PhysicalHordeRegistry.countIfKnown(level, horde.id());
        if (registeredCount.isPresent()) {
            return registeredCount.getAsInt();
        }

        long perfStart = LegionPerf.begin();
        double radius = Math.max(Math.max(64.0D, LegionConfig.activeDistanceChunks * 16.0D + 96.0D), viewEdgeSpawnDistanceBlocks(level) + LegionConfig.physicalSpawnClusterRadiusBlocks + 96.0D);
        AABB searchBox = new AABB(horde.x() - radius, level.m_141937_(), horde.z() - radius, horde.x() + radius, level.m_151558_(), horde.z() + radius);
        List<Zombie> zombies = level.m_6443_(Zombie.class, searchBox, candidate -> belongsToHorde(candidate, horde.id()));
        // Clearing the horde's entries first makes the registry match the scan exactly, dropping
        // zombies that left the box or no longer exist.
        PhysicalHordeRegistry.resetHorde(level, horde.id());

        for (Zombie zombie : zombies) {
            PhysicalHordeRegistry.register(level, zombie, horde.id());
        }

        PhysicalHordeRegistry.markScanned(level, horde.id());
        LegionPerf.record(LegionPerf.PHYSICAL_COUNT_SCAN, perfStart);
        return zombies.size();
    }

    /**
     * Wraps the real burst so its time is recorded in the finally block even when spawning throws.
     */
    public static int spawnBurst(ServerLevel level, SimulatedHorde horde, int currentHordeZombies, int remainingGlobalBudget, long gameTime) {
        long perfStart = LegionPerf.begin();
        try {
            return spawnBurstMeasured(level, horde, currentHordeZombies, remainingGlobalBudget, gameTime);
        } finally {
            LegionPerf.record(LegionPerf.SPAWN_BURST, perfStart);
        }
    }

    /**
     * Returns how many zombies this call spawned. The cheap gates run first: global budget,
     * materialization range, then the horde's own spawn interval. Prepared slots are used before
     * any fallback anchor search, and the horde's spawn time is stamped only when at least one
     * zombie appears, so a failed burst does not delay the next try.
     */
    private static int spawnBurstMeasured(ServerLevel level, SimulatedHorde horde, int currentHordeZombies, int remainingGlobalBudget, long gameTime) {
        if (remainingGlobalBudget <= 0) {
            debugSpawn(level, horde, gameTime, "blocked: global physical budget exhausted");
            return 0;
        }

        if (!canHavePhysicalZombies(level, horde)) {
            debugSpawn(level, horde, gameTime, "blocked: not in materialization range");
            return 0;
        }

        if (!horde.canSpawnPhysical(gameTime)) {
            debugSpawn(level, horde, gameTime, "blocked: waiting spawn interval, lastPhysicalSpawn=" + horde.lastPhysicalSpawn());
            return 0;
        }

        // The budget is the smallest of what the horde lacks, the per-step burst cap and the
        // global remainder. The burst cap is raised to fill the initial burst target. With desired
        // 40, current 3, spawnsPerHordeStep 4 and initialSpawnBurstCount 12: initialTarget is 12,
        // burstCap is max(4, 9) = 9, missing is 37, and with 20 left globally the budget is 9.
        int desiredForHorde = desiredPhysicalZombiesForHorde(horde);
        int missingForHorde = desiredForHorde - currentHordeZombies;
        int burstCap = Math.max(0, LegionConfig.spawnsPerHordeStep);
        int initialTarget = Math.min(desiredForHorde, Math.max(0, LegionConfig.initialSpawnBurstCount));
        if (currentHordeZombies < initialTarget) {
            burstCap = Math.max(burstCap, initialTarget - currentHordeZombies);
        }
        int spawnBudget = Math.min(Math.min(missingForHorde, burstCap), remainingGlobalBudget);

        if (spawnBudget <= 0) {
            debugSpawn(level, horde, gameTime, "blocked: horde physical budget <= 0"
                    + " current=" + currentHordeZombies
                    + " desired=" + desiredForHorde
                    + " missing=" + missingForHorde
                    + " burstCap=" + burstCap
                    + " globalRemaining=" + remainingGlobalBudget);
            return 0;
        }

        // Prepared-slot conversions per call are capped separately by config. A cap of 0 keeps the
        // prepared block below from running and sends the burst straight to the fallback anchor.
        int preparedConversionBudget = Math.min(spawnBudget, Math.max(0, LegionConfig.materializationMaxSlotsConvertedPerTick));
        PreparedSpawnResult prepared = spawnPreparedSlots(level, horde, preparedConversionBudget, desiredForHorde, gameTime);
        int totalSpawned = prepared.spawned();
        if (prepared.attemptedSlots() > 0) {
            debugSpawn(level, horde, gameTime, "prepared slots attempted=" + prepared.attemptedSlots()
                    + " spawned=" + prepared.spawned()
                    + " skippedNoPosition=" + prepared.skippedNoPosition()
                    + " failedEntity=" + prepared.failedEntitySpawns());
        }
        // The prepared path decides the outcome when slots were tried or the materialization
        // system says to prefer its plan. Because any spawn returns at once, reaching the inner
        // checks means nothing spawned. In that case every attempted slot counted as skipped or
        // failed, so the fallback runs only when slots existed. With no ready slots yet, the burst
        // waits and returns 0 instead of searching.
        if (preparedConversionBudget > 0 && (prepared.attemptedSlots() > 0 || HordeMaterializationSystem.shouldPreferPreparedPlan(horde))) {
            if (totalSpawned > 0) {
                horde.markPhysicalSpawn(gameTime);
                return totalSpawned;
            }
            if (prepared.attemptedSlots() > 0 && prepared.failedEntitySpawns() + prepared.skippedNoPosition() >= prepared.attemptedSlots()) {
                // Fall through to the immediate anchor path; the prepared plan was ready
                // but every slot was rejected at materialization time.
                debugSpawn(level, horde, gameTime, "prepared materialization slots blocked; trying fallback anchor");
            } else {
                debugSpawn(level, horde, gameTime, "waiting for prepared materialization slots before using fallback");
                return totalSpawned;
            }
        }

        // Whatever the prepared path did not use goes to the fallback search around a single
        // anchor.
        int remainingSpawnBudget = spawnBudget - totalSpawned;
        Optional<BlockPos> anchor = resolveSpawnAnchor(level, horde, gameTime);
        if (anchor.isEmpty()) {
            if (totalSpawned > 0) {
                horde.markPhysicalSpawn(gameTime);
                return totalSpawned;
            }
            debugSpawn(level, horde, gameTime, "blocked: no usable prepared slot or fallback anchor found");
            return 0;
        }

        // The plan fixes entry-point count, front spread, cluster radius and per-slot search
        // attempts. Occupancy starts with the legion zombies already standing near the anchor, so
        // new ones avoid their columns.
        SpawnPlan spawnPlan = SpawnPlan.create(level, horde, anchor.get(), remainingSpawnBudget, desiredForHorde);
        SpawnOccupancy occupancy = SpawnOccupancy.seed(level, anchor.get(), spawnPlan);

        // At least one spawn request and one search attempt are always allowed. Requests beyond
        // the request cap are counted as skipped up front. For example, with a remaining budget of
        // 9 and a cap of 4, four requests run and 5 are reported skipped.
        int fallbackRequestBudget = Math.min(remainingSpawnBudget, Math.max(1, LegionConfig.physicalFallbackMaxSpawnRequestsPerBurst));
        int fallbackSearchBudget = Math.max(1, LegionConfig.physicalFallbackMaxSearchAttemptsPerBurst);
        int spawned = 0;
        int skippedNoPosition = 0;
        int failedEntitySpawns = 0;
        int skippedByFallbackBudget = Math.max(0, remainingSpawnBudget - fallbackRequestBudget);
        int searchAttemptsUsed = 0;
        // The search-attempt budget is shared by all requests in the burst. When it runs out, the
        // loop stops and adds the unserved requests to the skipped count.
        for (int i = 0; i < fallbackRequestBudget; i++) {
            int remainingSearchBudget = fallbackSearchBudget - searchAttemptsUsed;
            if (remainingSearchBudget <= 0) {
                skippedByFallbackBudget += (fallbackRequestBudget - i);
                break;
            }
            // Slot indices continue after the zombies already present, so successive bursts cycle
            // through entry points and crowd slots. With 5 current, 0 prepared and i = 2 the index
            // is 7; with 4 entry points that maps to entry 3.
            int slotIndex = currentHordeZombies + totalSpawned + i;
            BlockPos entryPoint = entryPointAnchor(level, horde, anchor.get(), slotIndex, spawnPlan);
            SpawnSearchResult searchResult = findDistributedSpawnPosition(level, horde, entryPoint, slotIndex, spawnPlan, occupancy, remainingSearchBudget);
            searchAttemptsUsed += searchResult.attemptsUsed();
            if (searchResult.position().isEmpty()) {
                skippedNoPosition++;
                continue;
            }

            Optional<Zombie> zombie = trySpawnZombie(level, horde, searchResult.position().get(), slotIndex, desiredForHorde);
            if (zombie.isPresent()) {
                // Reserving the column right away makes later requests in the same burst see this
                // zombie when they check crowding and spacing.
                occupancy.reserve(searchResult.position().get());
                spawned++;
            } else {
                failedEntitySpawns++;
            }
        }

        totalSpawned += spawned;
        // Only a burst that spawned something resets the horde's interval timer; an all-failure
        // burst leaves it untouched so the next step can retry.
        if (totalSpawned > 0) {
            horde.markPhysicalSpawn(gameTime);
            debugSpawn(level, horde, gameTime, "spawned " + totalSpawned + "/" + spawnBudget
                    + " fallback=" + spawned
                    + " at anchor=" + shortPos(anchor.get())
                    + " current=" + currentHordeZombies
                    + " desired=" + desiredForHorde
                    + " frontEntries=" + spawnPlan.entryPoints()
                    + " frontSpread=" + spawnPlan.spreadBlocks()
                    + " clusterRadius=" + spawnPlan.clusterRadiusBlocks()
                    + " skippedNoPosition=" + skippedNoPosition
                    + " failedEntity=" + failedEntitySpawns
                    + " fallbackSearch=" + searchAttemptsUsed + "/" + fallbackSearchBudget
                    + " fallbackBudgetSkipped=" + skippedByFallbackBudget);
        } else {
            debugSpawn(level, horde, gameTime, "blocked: anchor " + shortPos(anchor.get())
                    + " found but fallback spawn attempts failed"
                    + " collision/position filters"
                    + " frontEntries=" + spawnPlan.entryPoints()
                    + " frontSpread=" + spawnPlan.spreadBlocks()
                    + " clusterRadius=" + spawnPlan.clusterRadiusBlocks()
                    + " skippedNoPosition=" + skippedNoPosition
                    + " failedEntity=" + failedEntitySpawns
                    + " fallbackSearch=" + searchAttemptsUsed + "/" + fallbackSearchBudget
                    + " fallbackBudgetSkipped=" + skippedByFallbackBudget
                    + " requested=" + fallbackRequestBudget + "/" + remainingSpawnBudget);
        }
        return totalSpawned;
    }

    /**
     * A zombie counts as a legion zombie when its persistent data holds the horde-id tag,
     * whichever horde that id names.
     */
    public static boolean isLegionZombie(Entity entity) {
        return entity.getPersistentData().m_128403_(TheyAreLegion.HORDE_ID_TAG);
    }

    /**
     * Returns true only for legion zombies stamped with a positive spawn tick and still inside the
     * grace window, end included. With grace 100 and a stamp at tick 1000, tick 1100 is fresh and
     * tick 1101 is not; a grace of 0 or less always gives false.
     */
    public static boolean isFreshPhysicalSpawn(Zombie zombie, long gameTime, int graceTicks) {
        if (graceTicks <= 0 || !isLegionZombie(zombie)) {
            return false;
        }

        long spawnedAt = zombie.getPersistentData().m_128454_(PHYSICAL_SPAWNED_AT_TAG);
        return spawnedAt > 0L && gameTime - spawnedAt <= graceTicks;
    }

    /**
     * Removes every loaded legion zombie in the level and returns how many it discarded. Each
     * zombie is dropped from the registry before it is discarded, so counts never include an
     * entity already gone. Entities the check at the start of the loop flags are skipped and not
     * counted.
     */
    public static int discardLoadedLegionZombies(ServerLevel level) {
        int discarded = 0;
        // A copy: a discarded entity leaves the level's entity list at once.
        for (Entity entity : StreamSupport.stream(level.m_8583_().spliterator(), false).toList()) {
            if (!(entity instanceof Zombie) || !isLegionZombie(entity) || entity.m_213877_()) {
                continue;
            }

            PhysicalHordeRegistry.unregister(entity);
            entity.m_146870_();
            discarded++;
        }
        return discarded;
    }

    /**
     * Returns the stored horde id, or empty when the entity carries no horde-id tag.
     */
    public static Optional<UUID> hordeId(Entity entity) {
        if (!entity.getPersistentData().m_128403_(TheyAreLegion.HORDE_ID_TAG)) {
            return Optional.empty();
        }
        return Optional.of(entity.getPersistentData().m_128342_(TheyAreLegion.HORDE_ID_TAG));
    }

    /**
     * Archived hordes never materialize. A negative last-known player distance is rejected, so a
     * horde with no known distance stays virtual.
     */
    public static boolean canHavePhysicalZombies(ServerLevel level, SimulatedHorde horde) {
        if (horde.state() == HordeState.ARCHIVED) {
            return false;
        }

        return horde.lastKnownPlayerDistanceChunks() >= 0.0D
                && horde.lastKnownPlayerDistanceChunks() <= effectiveMaterializationDistanceChunks(level, horde);
    }

    /**
     * Checks terrain and player distance only; unlike the prepared-slot checks below, it ignores
     * the hidden-spawn rule.
     */
    public static boolean isValidMaterializationSlot(ServerLevel level, BlockPos surface) {
        return isValidSpawnPosition(level, surface);
    }

    /**
     * With a horde given, a visible slot may still pass when it lies close enough to the horde
     * centre to read as part of a group already on screen.
     */
    public static boolean canUsePreparedMaterializationSlot(ServerLevel level, SimulatedHorde horde, BlockPos surface) {
        return canUseSpawnSurface(level, horde, surface, null, true);
    }

    /**
     * Without a horde, a slot must be hidden or at the view or simulation edge whenever hidden
     * spawning is required.
     */
    public static boolean canUsePreparedMaterializationSlot(ServerLevel level, BlockPos surface) {
        return canUseSpawnSurface(level, null, surface, null, false);
    }

    /**
     * The position must be valid first. With hidden spawning off, that alone suffices. Otherwise
     * the spot must be concealed or at an edge, or, when allowed, continue a visible group. anchor
     * may be null, in which case the horde centre is the reference.
     */
    private static boolean canUseSpawnSurface(ServerLevel level, SimulatedHorde horde, BlockPos surface, BlockPos anchor, boolean allowVisibleContinuation) {
        if (!isValidSpawnPosition(level, surface)) {
            return false;
        }

        if (!LegionConfig.physicalRequireHiddenSpawn) {
            return true;
        }

        if (isConcealedOrEdgeSpawn(level, surface)) {
            return true;
        }

        return allowVisibleContinuation && isVisibleContinuationSpawn(level, horde, surface, anchor);
    }

    private static boolean isConcealedOrEdgeSpawn(ServerLevel level, BlockPos surface) {
        return isHiddenFromPlayers(level, surface) || canUseVisibleViewEdgeSpawn(level, surface) || isNearSimulationEdge(level, surface);
    }

    /**
     * With no players in the level every spot passes. The reference is the anchor, or else the
     * horde centre at the surface's height. A spot beyond max(24, cluster radius + 0.55 × entry
     * spread + 10) blocks of it in the horizontal plane fails. With cluster 12 and spread 48 the
     * limit is 48.4 blocks. With neither reference available the spot passes.
     */
    private static boolean isVisibleContinuationSpawn(ServerLevel level, SimulatedHorde horde, BlockPos surface, BlockPos anchor) {
        if (level.m_6907_().isEmpty()) {
            return true;
        }

        BlockPos reference = anchor;
        if (reference == null && horde != null) {
            reference = BlockPos.m_274561_(horde.x(), surface.m_123342_(), horde.z());
        }
        if (reference != null) {
            double dx = surface.m_123341_() - reference.m_123341_();
            double dz = surface.m_123343_() - reference.m_123343_();
            double maxDistance = Math.max(24.0D, LegionConfig.physicalSpawnClusterRadiusBlocks + LegionConfig.physicalSpawnEntryPointSpreadBlocks * 0.55D + 10.0D);
            if (dx * dx + dz * dz > maxDistance * maxDistance) {
                return false;
            }
        }

        return true;
    }

    /**
     * Crowding check run just before an entity is created: it counts only legion zombies, so
     * ordinary zombies never block a spawn here.
     */
    private static boolean hasLocalSpawnClearance(ServerLevel level, BlockPos surface) {
        double x = surface.m_123341_() + 0.5D;
        double y = surface.m_123342_();
        double z = surface.m_123343_() + 0.5D;
        AABB clearanceBox = new AABB(
                x - LOCAL_SPAWN_CLEARANCE_RADIUS, y - 0.25D, z - LOCAL_SPAWN_CLEARANCE_RADIUS,
                x + LOCAL_SPAWN_CLEARANCE_RADIUS, y + ZOMBIE_HEIGHT, z + LOCAL_SPAWN_CLEARANCE_RADIUS
        );
        // The tight box reaches 0.25 below the feet and the density box 0.75 below, so zombies
        // standing a little lower on a slope still count.
        if (!level.m_6443_(Zombie.class, clearanceBox, HordeSpawner::isLegionZombie).isEmpty()) {
            return false;
        }

        AABB densityBox = new AABB(
                x - LOCAL_SPAWN_DENSITY_RADIUS, y - 0.75D, z - LOCAL_SPAWN_DENSITY_RADIUS,
                x + LOCAL_SPAWN_DENSITY_RADIUS, y + ZOMBIE_HEIGHT, z + LOCAL_SPAWN_DENSITY_RADIUS
        );
        return level.m_6443_(Zombie.class, densityBox, HordeSpawner::isLegionZombie).size() < LOCAL_SPAWN_DENSITY_LIMIT;
    }

    /**
     * True only when the entity carries a horde id equal to the given one.
     */
    private static boolean belongsToHorde(Entity entity, UUID hordeId) {
        return hordeId(entity).filter(id -> id.equals(hordeId)).isPresent();
    }

    /**
     * A stored anchor that is still usable but fails the visibility test returns empty without
     * being cleared, so the next burst retries the same anchor instead of searching anew. An
     * anchor that drifted or became invalid is cleared, and a fresh search result is remembered
     * with the current tick.
     */
    private static Optional<BlockPos> resolveSpawnAnchor(ServerLevel level, SimulatedHorde horde, long gameTime) {
        Optional<BlockPos> storedAnchor = horde.physicalSpawnAnchor(gameTime);
        if (storedAnchor.isPresent()) {
            BlockPos anchor = storedAnchor.get();
            if (isSpawnAnchorStillUsable(level, horde, anchor)) {
                if (canUseSpawnSurface(level, horde, anchor, anchor, true)) {
                    return storedAnchor;
                }
                debugSpawn(level, horde, gameTime, "stored anchor blocked: visible and not far enough " + shortPos(anchor));
                return Optional.empty();
            }

            debugSpawn(level, horde, gameTime, "stored anchor discarded: unusable " + shortPos(anchor));
            horde.clearPhysicalSpawnAnchor();
        } else {
            horde.clearPhysicalSpawnAnchor();
        }

        Optional<BlockPos> newAnchor = findSpawnAnchor(level, horde);
        newAnchor.ifPresent(foundAnchor -> horde.rememberPhysicalSpawnAnchor(foundAnchor, gameTime));
        return newAnchor;
    }

    /**
     * The anchor may lie up to maxDrift from the horde centre. That limit is the largest of the
     * configured drift, the max spawn distance plus cluster radius, and, in view-edge mode, the
     * view edge plus cluster radius plus 32. With drift 64, max spawn 48, cluster 12 and a
     * 192-block view edge, the limit is 236 blocks.
     */
    private static boolean isSpawnAnchorStillUsable(ServerLevel level, SimulatedHorde horde, BlockPos anchor) {
        double maxDrift = Math.max(
                Math.max(
                        LegionConfig.physicalSpawnAnchorMaxDriftBlocks,
                        LegionConfig.physicalMaxSpawnDistanceBlocks + LegionConfig.physicalSpawnClusterRadiusBlocks
                ),
                LegionConfig.physicalSpawnAtViewEdge
                        ? viewEdgeSpawnDistanceBlocks(level) + LegionConfig.physicalSpawnClusterRadiusBlocks + 32.0D
                        : 0.0D
        );
        if (horde.distanceToSqr(anchor.m_123341_() + 0.5D, anchor.m_123343_() + 0.5D) > maxDrift * maxDrift) {
            return false;
        }

        // In view-edge mode an anchor that players have walked too close to is dropped, so spawns
        // keep happening near the edge of view.
        if (LegionConfig.physicalSpawnAtViewEdge && !isStillNearPlayerViewEdge(level, anchor)) {
            return false;
        }

        return isValidSpawnPosition(level, anchor);
    }

    /**
     * Times prepared-slot spawning under its own perf bucket, recorded in finally even on failure.
     */
    private static PreparedSpawnResult spawnPreparedSlots(ServerLevel level, SimulatedHorde horde, int spawnBudget, int desiredForHorde, long gameTime) {
        long perfStart = LegionPerf.begin();
        try {
            return spawnPreparedSlotsMeasured(level, horde, spawnBudget, desiredForHorde, gameTime);
        } finally {
            LegionPerf.record(LegionPerf.PREPARED_SLOT_SPAWN, perfStart);
        }
    }

    /**
     * Takes ready slots from the materialization system and stops once spawnBudget zombies exist.
     * Successful slots map slot id to the new entity's id and are handed back as occupied; this
     * runs even when the map is empty. attemptedSlots is the number of ready slots returned,
     * including any left unvisited after the budget was met.
     */
    private static PreparedSpawnResult spawnPreparedSlotsMeasured(ServerLevel level, SimulatedHorde horde, int spawnBudget, int desiredForHorde, long gameTime) {
        List<MaterializationSlot> slots = HordeMaterializationSystem.readySlots(level, horde, spawnBudget, gameTime);
        if (slots.isEmpty()) {
            return new PreparedSpawnResult(0, 0, 0, 0);
        }

        int spawned = 0;
        int skippedNoPosition = 0;
        int failedEntitySpawns = 0;
        Map<Integer, Integer> occupiedSlots = new HashMap<>();
        for (MaterializationSlot slot : slots) {
            if (spawned >= spawnBudget) {
                break;
            }

            // Slot coordinates are converted to a block position by the BlockPos factory before
            // validation.
            BlockPos pos = BlockPos.m_274561_(slot.position().x(), slot.position().y(), slot.position().z());
            if (!canUsePreparedMaterializationSlot(level, horde, pos)) {
                skippedNoPosition++;
                continue;
            }

            // The slot id doubles as the crowd-slot index, so a prepared zombie takes the
            // formation place its slot was planned for.
            Optional<Zombie> zombie = trySpawnZombie(level, horde, pos, slot.slotId(), desiredForHorde);
            if (zombie.isPresent()) {
                occupiedSlots.put(slot.slotId(), zombie.get().m_19879_());
                spawned++;
            } else {
                failedEntitySpawns++;
            }
        }

        HordeMaterializationSystem.markSlotsOccupied(horde.id(), occupiedSlots, gameTime);
        return new PreparedSpawnResult(spawned, skippedNoPosition, failedEntitySpawns, slots.size());
    }

    /**
     * Returns the added zombie or empty. The cheap crowding test runs before an entity is created.
     * The zombie is centred on the block with a random yaw in [0, 360) and tagged with horde id
     * and spawn tick before any group setup reads those tags. The level's placement check runs
     * before the add call, and registry registration happens only when the add call returns true.
     */
    private static Optional<Zombie> trySpawnZombie(ServerLevel level, SimulatedHorde horde, BlockPos pos, int slotIndex, int physicalScale) {
        if (!hasLocalSpawnClearance(level, pos)) {
            debugSpawn(level, horde, level.m_46467_(), "entity local crowding failed at " + shortPos(pos));
            return Optional.empty();
        }

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            debugSpawn(level, horde, level.m_46467_(), "entity create returned null at " + shortPos(pos));
            return Optional.empty();
        }

        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        zombie.getPersistentData().m_128362_(TheyAreLegion.HORDE_ID_TAG, horde.id());
        zombie.getPersistentData().m_128356_(PHYSICAL_SPAWNED_AT_TAG, level.m_46467_());
        zombie.m_21553_(false);
        zombie.m_21530_();
        HordeGroupFlow.prepareZombie(zombie);
        HordeGroupFlow.assignCrowdSlot(zombie, slotIndex, physicalScale);

        // Aggressive hordes get a target at spawn: the nearest player found within the horde's
        // current aggressive range from the new position, if any.
        if (HordeGroupFlow.isAggressive(horde)) {
            double targetRange = HordeGroupFlow.aggressiveTargetRange(horde, level.m_46467_());
            Player target = level.m_45924_(zombie.m_20185_(), zombie.m_20186_(), zombie.m_20189_(), targetRange, false);
            if (target != null) {
                zombie.m_6710_(target);
            }
        }

        if (!level.m_45786_(zombie)) {
            debugSpawn(level, horde, level.m_46467_(), "entity collision failed at " + shortPos(pos));
            return Optional.empty();
        }

        if (level.m_7967_(zombie)) {
            PhysicalHordeRegistry.register(level, zombie, horde.id());
            return Optional.of(zombie);
        }

        return Optional.empty();
    }

    /**
     * Ring search around the horde centre, used when view-edge spawning is off. Radius runs from
     * max(8, half the min spawn distance) to at least one block more; a min of 24 and max of 48
     * give 12 to 48. The first hidden valid spot wins. The first visible one is kept and returned
     * only when hidden spawning is not required. The checks here are a lighter set than
     * isValidSpawnPosition.
     */
    private static Optional<BlockPos> findSpawnAnchor(ServerLevel level, SimulatedHorde horde) {
        if (LegionConfig.physicalSpawnAtViewEdge) {
            return findViewEdgeSpawnAnchor(level, horde);
        }

        RandomSource random = level.f_46441_;
        BlockPos fallback = null;
        double minRadius = Math.max(8.0D, LegionConfig.physicalMinSpawnDistanceBlocks * 0.5D);
        double maxRadius = Math.max(minRadius + 1.0D, LegionConfig.physicalMaxSpawnDistanceBlocks);

        for (int attempt = 0; attempt < Math.max(1, LegionConfig.physicalSpawnAttempts); attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double radius = minRadius + random.m_188500_() * (maxRadius - minRadius);
            int x = Mth.m_14107_(horde.x() + Math.cos(angle) * radius);
            int z = Mth.m_14107_(horde.z() + Math.sin(angle) * radius);
            BlockPos column = new BlockPos(x, level.m_5736_(), z);
            if (!level.m_46805_(column)) {
                continue;
            }

            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Surfaces at the bottom of the world or within two blocks of the top are rejected,
            // leaving room for a two-block-tall body.
            if (surface.m_123342_() <= level.m_141937_() || surface.m_123342_() >= level.m_151558_() - 2) {
                continue;
            }

            if (tooCloseToPlayer(level, surface)
                    || !level.m_8055_(surface).m_60795_()
                    || !level.m_8055_(surface.m_7494_()).m_60795_()
                    || !level.m_8055_(surface.m_7495_()).m_60783_(level, surface.m_7495_(), Direction.UP)) {
                continue;
            }

            if (isHiddenFromPlayers(level, surface)) {
                return Optional.of(surface);
            }

            if (fallback == null) {
                fallback = surface;
            }
        }

        if (LegionConfig.physicalRequireHiddenSpawn) {
            return Optional.empty();
        }

        return Optional.ofNullable(fallback);
    }

    /**
     * Samples around the nearest live player, aiming toward the horde. If the horde sits on the
     * player, it aims at the horde's target, and if that is also degenerate it picks a random
     * angle. Hidden candidates win by score; otherwise the best-scoring visible one is returned,
     * and canUseSpawnSurface may still reject it later.
     */
    private static Optional<BlockPos> findViewEdgeSpawnAnchor(ServerLevel level, SimulatedHorde horde) {
        Optional<ServerPlayer> nearestPlayer = nearestPlayer(level, horde);
        if (nearestPlayer.isEmpty()) {
            debugSpawn(level, horde, level.m_46467_(), "view-edge anchor failed: no nearest player");
            return Optional.empty();
        }

        ServerPlayer player = nearestPlayer.get();
        RandomSource random = level.f_46441_;
        double dx = horde.x() - player.m_20185_();
        double dz = horde.z() - player.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001D) {
            dx = horde.targetX() - player.m_20185_();
            dz = horde.targetZ() - player.m_20189_();
            length = Math.sqrt(dx * dx + dz * dz);
        }

        double baseAngle = length < 0.0001D ? random.m_188500_() * Math.PI * 2.0D : Math.atan2(dz, dx);
        double preferredDistance = viewEdgeSpawnDistanceBlocks(level, player);
        // Jitter is capped at 15% of the preferred distance. With a 160-block view edge and 20
        // configured, jitter is 20, so samples fall 140 to 160 blocks out unless the min spawn
        // distance or max view-edge distance narrows that. maxDistance never drops below
        // minDistance.
        double distanceJitter = Math.min(Math.max(0.0D, LegionConfig.physicalViewEdgeDistanceJitterBlocks), preferredDistance * 0.15D);
        double minDistance = Math.max(effectiveMinSpawnDistanceBlocks(level, player), preferredDistance - distanceJitter);
        double maxDistance = Math.max(minDistance, Math.min(preferredDistance, LegionConfig.physicalViewEdgeMaxDistanceBlocks));
        // At least 16 samples are taken even when fewer attempts are configured.
        int attempts = Math.max(16, LegionConfig.physicalSpawnAttempts);
        BlockPos fallback = null;
        double fallbackScore = Double.NEGATIVE_INFINITY;
        BlockPos hiddenCandidate = null;
        double hiddenScore = Double.NEGATIVE_INFINITY;
        int noChunk = 0;
        int invalid = 0;
        int visible = 0;

        for (int attempt = 0; attempt < attempts; attempt++) {
            // Sample angles spread ±0.425 radians around the base direction, keeping the anchor
            // roughly between player and horde.
            double angle = baseAngle + (random.m_188500_() - 0.5D) * 0.85D;
            double distance = minDistance + random.m_188500_() * Math.max(0.0D, maxDistance - minDistance);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            BlockPos surface = surfacePosition(level, x, z);
            if (surface == null) {
                noChunk++;
                continue;
            }

            if (!isValidSpawnPosition(level, surface)) {
                invalid++;
                continue;
            }

            double score = spawnAnchorScore(level, surface, player, preferredDistance);
            if (isHiddenFromPlayers(level, surface)) {
                if (score > hiddenScore) {
                    hiddenCandidate = surface;
                    hiddenScore = score;
                }
            } else {
                visible++;
                if (score > fallbackScore) {
                    fallback = surface;
                    fallbackScore = score;
                }
            }
        }

        if (hiddenCandidate != null) {
            debugSpawn(level, horde, level.m_46467_(), "view-edge anchor accepted hidden " + shortPos(hiddenCandidate)
                    + " attempts=" + attempts
                    + " noChunk=" + noChunk
                    + " invalid=" + invalid
                    + " visible=" + visible
                    + " preferredDistance=" + format(preferredDistance)
                    + " dryScore=" + HordeTerrain.drySupportScore(level, hiddenCandidate, 5, 2)
                    + " playerDistanceToAnchor=" + format(Math.sqrt(player.m_20275_(hiddenCandidate.m_123341_(), hiddenCandidate.m_123342_(), hiddenCandidate.m_123343_()))));
            return Optional.of(hiddenCandidate);
        }

        if (fallback != null) {
            debugSpawn(level, horde, level.m_46467_(), "view-edge anchor using visible fallback " + shortPos(fallback)
                    + " attempts=" + attempts
                    + " noChunk=" + noChunk
                    + " invalid=" + invalid
                    + " visible=" + visible
                    + " preferredDistance=" + format(preferredDistance));
        } else {
            debugSpawn(level, horde, level.m_46467_(), "view-edge anchor failed: attempts=" + attempts
                    + " noChunk=" + noChunk
                    + " invalid=" + invalid
                    + " visible=" + visible
                    + " preferredDistance=" + format(preferredDistance)
                    + " minDistance=" + format(minDistance)
                    + " maxDistance=" + format(maxDistance));
        }
        return Optional.ofNullable(fallback);
    }

    /**
     * Higher is better. Dry support counts fivefold, distance from the preferred ring costs 0.08
     * per block, and exposure costs up to 12. A dry score of 20 at 150 blocks against 160
     * preferred with exposure 0.5 scores 100 − 0.8 − 6 = 93.2.
     */
    private static double spawnAnchorScore(ServerLevel level, BlockPos surface, ServerPlayer player, double preferredDistance) {
        double distance = Math.sqrt(player.m_20275_(surface.m_123341_(), surface.m_123342_(), surface.m_123343_()));
        double distancePenalty = Math.abs(distance - preferredDistance) * 0.08D;
        double visibilityPenalty = visibilityExposureScore(level, surface) * 12.0D;
        return HordeTerrain.drySupportScore(level, surface, 5, 2) * 5.0D - distancePenalty - visibilityPenalty;
    }

    /**
     * Moves the anchor sideways, at right angles to the horde's heading, so entry points form an
     * evenly spaced front centred on the anchor. With 5 entries and spread 40, the step is 10 and
     * entry 0 sits 20 blocks to one side while entry 4 sits 20 blocks to the other. It falls back
     * to the anchor when the spot is unloaded, invalid, or not walkable from the anchor.
     */
    private static BlockPos entryPointAnchor(ServerLevel level, SimulatedHorde horde, BlockPos anchor, int spawnIndex, SpawnPlan spawnPlan) {
        int entryPoints = spawnPlan.entryPoints();
        int spread = spawnPlan.spreadBlocks();
        if (entryPoints <= 1 || spread <= 0) {
            return anchor;
        }

        Heading forward = spawnForward(horde, anchor);
        if (forward.lengthSqr() < 0.0001D) {
            return anchor;
        }

        double tangentX = -forward.z();
        double tangentZ = forward.x();
        // floorMod keeps the entry index in range even for negative slot indices.
        int entryIndex = Math.floorMod(spawnIndex, entryPoints);
        double step = entryPoints == 1 ? 0.0D : (double) spread / (double) (entryPoints - 1);
        double centeredIndex = entryIndex - (entryPoints - 1) * 0.5D;
        int x = Mth.m_14107_(anchor.m_123341_() + tangentX * centeredIndex * step);
        int z = Mth.m_14107_(anchor.m_123343_() + tangentZ * centeredIndex * step);
        BlockPos surface = surfacePosition(level, x, z);
        if (surface == null || !isValidSpawnPosition(level, surface) || !isEntryConnected(level, anchor, surface)) {
            return anchor;
        }

        return surface;
    }

    /**
     * Samples a spiral around the entry point. Attempt 0 is the point itself, and later radii grow
     * as the square root of attempt/attempts, spreading samples evenly over the disc's area. The
     * first spot that clears the spacing rule returns at once with attempts used = attempt + 1.
     * Otherwise it returns the least crowded reservable spot, then the least exposed visible spot,
     * charging the full attempt count.
     */
    private static SpawnSearchResult findDistributedSpawnPosition(ServerLevel level, SimulatedHorde horde, BlockPos anchor, int spawnIndex, SpawnPlan spawnPlan, SpawnOccupancy occupancy, int maxAttempts) {
        int clusterRadius = Math.max(1, spawnPlan.clusterRadiusBlocks());
        int attempts = Math.max(1, Math.min(spawnPlan.attempts(), maxAttempts));
        int separationRadius = spawnSeparationRadius(spawnPlan);
        BlockPos bestRelaxedCandidate = null;
        double bestRelaxedScore = Double.POSITIVE_INFINITY;
        BlockPos bestVisibleCandidate = null;
        double bestVisibleScore = Double.POSITIVE_INFINITY;
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = (spawnIndex * 0.6180339887498948D + attempt) * 2.399963229728653D;
            // With 24 attempts and cluster radius 12, attempt 5 lands at sqrt(5.5 / 24) × 12 ≈ 5.7
            // blocks out.
            double radius = attempt == 0 ? 0.0D : Math.sqrt((attempt + 0.5D) / attempts) * clusterRadius;
            int x = Mth.m_14107_(anchor.m_123341_() + Math.cos(angle) * radius);
            int z = Mth.m_14107_(anchor.m_123343_() + Math.sin(angle) * radius);
            BlockPos candidate = surfacePosition(level, x, z);
            if (candidate != null
                    && isValidSpawnPosition(level, candidate)
                    && isEntryConnected(level, anchor, candidate)) {
                // Visible spots are considered only when hidden spawning is required and the spot
                // is neither concealed nor at an edge. They never return early and are ranked
                // apart from hidden ones.
                if (LegionConfig.physicalRequireHiddenSpawn && !isConcealedOrEdgeSpawn(level, candidate)) {
                    if (!isVisibleContinuationSpawn(level, horde, candidate, anchor) || !occupancy.canReserve(candidate)) {
                        continue;
                    }
                    // Exposure is weighted by 100 so it outranks crowding; the attempt × 0.01 term
                    // breaks ties in favour of earlier, more central samples.
                    double score = visibilityExposureScore(level, candidate) * 100.0D + occupancy.crowdingScore(candidate) + attempt * 0.01D;
                    if (score < bestVisibleScore) {
                        bestVisibleCandidate = candidate;
                        bestVisibleScore = score;
                    }
                    continue;
                }
                // The strict spacing rule wants an empty neighbourhood; failing that, a spot that
                // merely fits column limits is kept as a relaxed choice.
                if (occupancy.canReserveWithSpacing(candidate, separationRadius)) {
                    return new SpawnSearchResult(Optional.of(candidate), attempt + 1);
                }
                if (occupancy.canReserve(candidate)) {
                    double score = occupancy.crowdingScore(candidate) + attempt * 0.01D;
                    if (score < bestRelaxedScore) {
                        bestRelaxedCandidate = candidate;
                        bestRelaxedScore = score;
                    }
                }
            }
        }

        // A relaxed hidden candidate beats any visible one; the result is empty only when neither
        // kind was found.
        if (bestRelaxedCandidate != null) {
            return new SpawnSearchResult(Optional.of(bestRelaxedCandidate), attempts);
        }

        return new SpawnSearchResult(Optional.ofNullable(bestVisibleCandidate), attempts);
    }

    /**
     * Returns the highest exposure over live players, from 0 to 1. Players facing away (dot below
     * −0.15) add nothing. Angle maps dot −0.15..1 to 0..1, distance falls linearly to a 0.15 floor
     * at 136 blocks, and a blocked ray scales the result by 0.22. At dot 0.85, 80 blocks and a
     * clear line, exposure is about 0.87 × 0.5 = 0.43.
     */
    private static double visibilityExposureScore(ServerLevel level, BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos).m_82520_(0.0D, 0.6D, 0.0D);
        double exposure = 0.0D;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            Vec3 eye = player.m_146892_();
            Vec3 toTarget = target.m_82546_(eye);
            double distance = Math.sqrt(toTarget.m_82556_());
            // A player whose eyes are at the point itself counts as fully exposed.
            if (distance < 0.0001D) {
                exposure = Math.max(exposure, 1.0D);
                continue;
            }

            double dot = player.m_20154_().m_82541_().m_82526_(toTarget.m_82541_());
            if (dot < -0.15D) {
                continue;
            }

            HitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            double lineOfSight = hit.m_6662_() == HitResult.Type.MISS ? 1.0D : 0.22D;
            double angleScore = Mth.m_14008_((dot + 0.15D) / 1.15D, 0.0D, 1.0D);
            double distanceScore = Mth.m_14008_(1.0D - distance / 160.0D, 0.15D, 1.0D);
            exposure = Math.max(exposure, angleScore * distanceScore * lineOfSight);
        }
        return exposure;
    }

    /**
     * Always 1 or 2. Cluster 12 gives 2, and 12 / 5 floors to 2; cluster 8 with spacing 8 gives
     * max(1, 1) = 1.
     */
    private static int spawnSeparationRadius(SpawnPlan spawnPlan) {
        int radiusFromCluster = Math.max(1, spawnPlan.clusterRadiusBlocks() / 5);
        int radiusFromFront = Math.max(1, LegionConfig.physicalSpawnFrontSpacingBlocks / 6);
        return Math.min(2, Math.max(radiusFromCluster, radiusFromFront));
    }

    /**
     * Every live player must be at least max(32, view edge − retreat margin) blocks away in the
     * horizontal plane. With no live players it returns false, so a stored view-edge anchor is
     * dropped when nobody is around.
     */
    private static boolean isStillNearPlayerViewEdge(ServerLevel level, BlockPos anchor) {
        boolean hasPlayer = false;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            hasPlayer = true;
            double viewEdge = viewEdgeSpawnDistanceBlocks(level, player);
            double retreatMargin = Math.max(0.0D, LegionConfig.physicalSpawnAnchorRetreatMarginBlocks);
            double minimumDistance = Math.max(32.0D, viewEdge - retreatMargin);
            double dx = anchor.m_123341_() + 0.5D - player.m_20185_();
            double dz = anchor.m_123343_() + 0.5D - player.m_20189_();
            if (dx * dx + dz * dz < minimumDistance * minimumDistance) {
                return false;
            }
        }

        return hasPlayer;
    }

    /**
     * Returns null when the level check on the column fails; otherwise it returns the heightmap
     * surface, which ignores leaves.
     */
    private static BlockPos surfacePosition(ServerLevel level, int x, int z) {
        BlockPos column = new BlockPos(x, level.m_5736_(), z);
        if (!level.m_46805_(column)) {
            return null;
        }

        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
    }

    /**
     * Checks run from cheap to costly. The position must be within height bounds and not too close
     * to a player. It needs three air blocks upward, no nearby block of the hazard type, no fluid
     * at feet, head or below, and a sturdy upward face beneath. Only then are the 3×3 footing and
     * entity-box checks run.
     */
    private static boolean isValidSpawnPosition(ServerLevel level, BlockPos surface) {
        if (surface.m_123342_() <= level.m_141937_() || surface.m_123342_() >= level.m_151558_() - 2) {
            return false;
        }

        if (tooCloseToPlayer(level, surface)
                || !level.m_8055_(surface).m_60795_()
                || !level.m_8055_(surface.m_7494_()).m_60795_()
                || !level.m_8055_(surface.m_6630_(2)).m_60795_()) {
            return false;
        }

        if (hasPowderSnowHazard(level, surface)) {
            return false;
        }

        if (!level.m_6425_(surface).m_76178_() || !level.m_6425_(surface.m_7494_()).m_76178_() || !level.m_6425_(surface.m_7495_()).m_76178_()) {
            return false;
        }

        if (!level.m_8055_(surface.m_7495_()).m_60783_(level, surface.m_7495_(), Direction.UP)) {
            return false;
        }

        return hasDryFooting(level, surface) && hasEntityClearance(level, surface);
    }

    /**
     * Looks at the 3×3 surface columns around and including the centre. A column more than 2
     * blocks above or below the centre is skipped, and at least 5 of the 9 must pass the same air,
     * fluid, hazard and support checks as the centre.
     */
    private static boolean hasDryFooting(ServerLevel level, BlockPos center) {
        int dryGround = 0;
        int maxHeightDelta = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos sample = surfacePosition(level, center.m_123341_() + dx, center.m_123343_() + dz);
                if (sample == null || Math.abs(sample.m_123342_() - center.m_123342_()) > 2) {
                    continue;
                }

                maxHeightDelta = Math.max(maxHeightDelta, Math.abs(sample.m_123342_() - center.m_123342_()));
                if (level.m_8055_(sample).m_60795_()
                        && level.m_8055_(sample.m_7494_()).m_60795_()
                        && level.m_8055_(sample.m_6630_(2)).m_60795_()
                        && !hasPowderSnowHazard(level, sample)
                        && level.m_6425_(sample).m_76178_()
                        && level.m_6425_(sample.m_7494_()).m_76178_()
                        && level.m_6425_(sample.m_7495_()).m_76178_()
                        && level.m_8055_(sample.m_7495_()).m_60783_(level, sample.m_7495_(), Direction.UP)) {
                    dryGround++;
                }
            }
        }
        return dryGround >= 5 && maxHeightDelta <= 2;
    }

    /**
     * Scans a 3×3 footprint from one block below to two above, 36 blocks in all, and stops at the
     * first block of the checked type.
     */
    private static boolean hasPowderSnowHazard(ServerLevel level, BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    if (level.m_8055_(center.m_7918_(dx, dy, dz)).m_60713_(Blocks.f_152499_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the zombie-sized box from the constants above; the level's box check decides whether it
     * is free.
     */
    private static boolean hasEntityClearance(ServerLevel level, BlockPos feet) {
        double x = feet.m_123341_() + 0.5D;
        double y = feet.m_123342_();
        double z = feet.m_123343_() + 0.5D;
        AABB box = new AABB(
                x - ZOMBIE_HALF_WIDTH, y, z - ZOMBIE_HALF_WIDTH,
                x + ZOMBIE_HALF_WIDTH, y + ZOMBIE_HEIGHT, z + ZOMBIE_HALF_WIDTH
        );
        return level.m_45772_(box);
    }

    /**
     * Only live players count, compared by squared horizontal distance to the horde centre; on
     * equal distance the first player in the list is kept.
     */
    private static Optional<ServerPlayer> nearestPlayer(ServerLevel level, SimulatedHorde horde) {
        ServerPlayer nearestPlayer = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            double distance = horde.distanceToSqr(player.m_20185_(), player.m_20189_());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestPlayer = player;
            }
        }

        return Optional.ofNullable(nearestPlayer);
    }

    public static double viewEdgeSpawnDistanceBlocks(ServerLevel level) {
        return PlayerRenderDistanceTracker.maxViewEdgeDistanceBlocks(level);
    }

    public static double viewEdgeSpawnDistanceBlocks(ServerLevel level, ServerPlayer player) {
        return PlayerRenderDistanceTracker.viewEdgeDistanceBlocks(level, player);
    }

    /**
     * The larger of the two configured chunk distances, raised in view-edge mode to the nearest
     * player's view edge in chunks, or to the level-wide maximum when no live player exists.
     * Config values 8 and 10 with a 192-block view edge give max(10, 12) = 12 chunks.
     */
    public static double effectiveMaterializationDistanceChunks(ServerLevel level, SimulatedHorde horde) {
        double configuredChunks = Math.max(LegionConfig.activeDistanceChunks, LegionConfig.physicalMaterializationDistanceChunks);
        if (!LegionConfig.physicalSpawnAtViewEdge) {
            return configuredChunks;
        }

        return nearestPlayer(level, horde)
                .map(player -> Math.max(configuredChunks, viewEdgeSpawnDistanceBlocks(level, player) / 16.0D))
                .orElseGet(() -> Math.max(configuredChunks, viewEdgeSpawnDistanceBlocks(level) / 16.0D));
    }

    /**
     * Summarises a horde's materialization inputs for debug lines; it recomputes the effective
     * distance on every call.
     */
    public static String materializationDebug(ServerLevel level, SimulatedHorde horde) {
        return "state=" + horde.state()
                + " lastPlayerDistanceChunks=" + format(horde.lastKnownPlayerDistanceChunks())
                + " effectiveMaterializationChunks=" + format(effectiveMaterializationDistanceChunks(level, horde))
                + " viewEdgeBlocks=" + format(viewEdgeSpawnDistanceBlocks(level))
                + " desiredPhysicalPerHorde=" + desiredPhysicalZombiesForHorde(horde)
                + " maxPhysicalPerHorde=" + LegionConfig.maxPhysicalZombiesPerHorde
                + " maxPhysicalDimension=" + LegionConfig.maxPhysicalZombies;
    }

    /**
     * Only in view-edge mode. Every live player must be at least max(effective min spawn distance,
     * view edge − 48) away. With no live players the loop finds no one too close and it returns
     * true.
     */
    private static boolean canUseVisibleViewEdgeSpawn(ServerLevel level, BlockPos pos) {
        if (!LegionConfig.physicalSpawnAtViewEdge) {
            return false;
        }

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            double minimumDistance = Math.max(effectiveMinSpawnDistanceBlocks(level, player), viewEdgeSpawnDistanceBlocks(level, player) - 48.0D);
            double minimumDistanceSqr = minimumDistance * minimumDistance;
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D) < minimumDistanceSqr) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every live player must be at least max(32, simulation edge − 48) blocks away in the
     * horizontal plane; a 160-block edge gives 112. With no live players it returns false.
     */
    private static boolean isNearSimulationEdge(ServerLevel level, BlockPos pos) {
        boolean hasPlayer = false;
        double simulationEdge = PlayerRenderDistanceTracker.simulationEdgeDistanceBlocks(level);
        double minimumDistance = Math.max(32.0D, simulationEdge - 48.0D);
        double minimumDistanceSqr = minimumDistance * minimumDistance;

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            hasPlayer = true;
            double dx = pos.m_123341_() + 0.5D - player.m_20185_();
            double dz = pos.m_123343_() + 0.5D - player.m_20189_();
            if (dx * dx + dz * dz < minimumDistanceSqr) {
                return false;
            }
        }

        return hasPlayer;
    }

    /**
     * Uses the full 3D distance to the block's centre column at foot height, with each player's
     * own effective minimum.
     */
    private static boolean tooCloseToPlayer(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }

            double minDistance = effectiveMinSpawnDistanceBlocks(level, player);
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D) < minDistance * minDistance) {
                return true;
            }
        }

        return false;
    }

    /**
     * In view-edge mode the minimum shrinks to the view edge minus the retreat margin (at least 8)
     * when that is smaller, never going below 1. With 48 configured, a 40-block view edge and
     * margin 16, the minimum is 24, so short view distances still leave room to spawn.
     */
    private static double effectiveMinSpawnDistanceBlocks(ServerLevel level, ServerPlayer player) {
        double configured = Math.max(1.0D, LegionConfig.physicalMinSpawnDistanceBlocks);
        if (!LegionConfig.physicalSpawnAtViewEdge) {
            return configured;
        }

        double viewEdge = viewEdgeSpawnDistanceBlocks(level, player);
        double retreatMargin = Math.max(8.0D, LegionConfig.physicalSpawnAnchorRetreatMarginBlocks);
        return Math.max(1.0D, Math.min(configured, Math.max(1.0D, viewEdge - retreatMargin)));
    }

    /**
     * A spot is hidden when no live player can see it, which includes a level with no players.
     */
    private static boolean isHiddenFromPlayers(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && isVisibleToPlayer(level, player, pos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Aims at 0.6 blocks above the block's centre. Points beyond max(64, active distance, view
     * edge + cluster radius) count as unseen without a raycast. An eye at the point itself counts
     * as seeing it. The ray stops at collision shapes and passes through fluids, so water does not
     * hide a spot.
     */
    private static boolean isVisibleToPlayer(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos).m_82520_(0.0D, 0.6D, 0.0D);
        Vec3 eye = player.m_146892_();
        Vec3 toTarget = target.m_82546_(eye);
        double distanceSqr = toTarget.m_82556_();

        double maxVisibilityDistance = Math.max(Math.max(64.0D, LegionConfig.activeDistanceChunks * 16.0D), viewEdgeSpawnDistanceBlocks(level, player) + LegionConfig.physicalSpawnClusterRadiusBlocks);
        if (distanceSqr > maxVisibilityDistance * maxVisibilityDistance) {
            return false;
        }

        if (distanceSqr < 0.0001D) {
            return true;
        }

        double forwardDot = player.m_20154_().m_82541_().m_82526_(toTarget.m_82541_());
        // Points clearly off-screen or behind the player count as hidden.
        if (forwardDot < 0.25D) {
            return false;
        }

        HitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Rejects candidates more than 8 blocks above or below the anchor, then requires the corridor
     * scorer to call the straight path between block centres usable.
     */
    private static boolean isEntryConnected(ServerLevel level, BlockPos anchor, BlockPos candidate) {
        int heightDelta = Math.abs(candidate.m_123342_() - anchor.m_123342_());
        if (heightDelta > 8) {
            return false;
        }

        HordeTerrain.CorridorScore corridor = HordeTerrain.scoreWalkableCorridor(
                level,
                anchor.m_123341_() + 0.5D,
                anchor.m_123343_() + 0.5D,
                candidate.m_123341_() + 0.5D,
                candidate.m_123343_() + 0.5D,
                4,
                2
        );
        return corridor.isUsable();
    }

    /**
     * Returns a unit heading from the horde's direction, else toward its target, else from the
     * anchor toward the horde. A zero heading means no direction, and callers then keep the plain
     * anchor.
     */
    private static Heading spawnForward(SimulatedHorde horde, BlockPos anchor) {
        double dx = horde.directionX();
        double dz = horde.directionZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001D) {
            dx = horde.targetX() - horde.x();
            dz = horde.targetZ() - horde.z();
            length = Math.sqrt(dx * dx + dz * dz);
        }

        if (length < 0.0001D) {
            dx = horde.x() - (anchor.m_123341_() + 0.5D);
            dz = horde.z() - (anchor.m_123343_() + 0.5D);
            length = Math.sqrt(dx * dx + dz * dz);
        }

        if (length < 0.0001D) {
            return new Heading(0.0D, 0.0D);
        }

        return new Heading(dx / length, dz / length);
    }

    /**
     * Per-burst count of zombies per x/z column, ignoring height; it lives only for one fallback
     * burst.
     */
    private static final class SpawnOccupancy {
        private final Map<Long, Integer> columnCounts = new HashMap<>();

        /**
         * Seeds from legion zombies inside the plan's search radius. The extra block on the max
         * side covers the anchor block itself, and the box spans the full build height.
         */
        private static SpawnOccupancy seed(ServerLevel level, BlockPos anchor, SpawnPlan spawnPlan) {
            SpawnOccupancy occupancy = new SpawnOccupancy();
            double radius = spawnPlan.searchRadiusBlocks();
            AABB searchBox = new AABB(
                    anchor.m_123341_() - radius, level.m_141937_(), anchor.m_123343_() - radius,
                    anchor.m_123341_() + radius + 1.0D, level.m_151558_(), anchor.m_123343_() + radius + 1.0D
            );
            for (Zombie zombie : level.m_6443_(Zombie.class, searchBox, HordeSpawner::isLegionZombie)) {
                occupancy.reserve(zombie.m_20183_());
            }
            return occupancy;
        }

        /**
         * A column may hold up to the configured per-column limit, and the 3×3 block of columns
         * around it must stay under max(2, 3 × limit). With a limit of 1, the neighbourhood may
         * already hold at most 2.
         */
        private boolean canReserve(BlockPos pos) {
            int maxPerColumn = Math.max(1, LegionConfig.physicalSpawnMaxZombiesPerColumn);
            if (countAt(pos) >= maxPerColumn) {
                return false;
            }

            int localLimit = Math.max(2, maxPerColumn * 3);
            return nearbyColumnCount(pos, 1) < localLimit;
        }

        /**
         * Stricter than canReserve: the column must be under its limit and no zombie may stand
         * anywhere within the square radius. A radius of 0 or less falls back to canReserve.
         */
        private boolean canReserveWithSpacing(BlockPos pos, int radius) {
            if (radius <= 0) {
                return canReserve(pos);
            }

            int maxPerColumn = Math.max(1, LegionConfig.physicalSpawnMaxZombiesPerColumn);
            return countAt(pos) < maxPerColumn && nearbyColumnCount(pos, radius) == 0;
        }

        /**
         * The radius-2 count includes the inner ring and centre, so a zombie in the same column
         * weighs 16 + 5 + 1 = 22, one in the ring next to it 5 + 1 = 6, and one two columns away
         * 1.
         */
        private int crowdingScore(BlockPos pos) {
            return countAt(pos) * 16 + nearbyColumnCount(pos, 1) * 5 + nearbyColumnCount(pos, 2);
        }

        private void reserve(BlockPos pos) {
            columnCounts.merge(columnKey(pos.m_123341_(), pos.m_123343_()), 1, Integer::sum);
        }

        private int countAt(BlockPos pos) {
            return columnCounts.getOrDefault(columnKey(pos.m_123341_(), pos.m_123343_()), 0);
        }

        private int nearbyColumnCount(BlockPos pos, int radius) {
            int count = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    count += columnCounts.getOrDefault(columnKey(pos.m_123341_() + dx, pos.m_123343_() + dz), 0);
                }
            }
            return count;
        }

        /**
         * x fills the high 32 bits and z the masked low 32 bits, so a negative z cannot flip x's
         * bits and each x/z pair gets its own key.
         */
        private static long columnKey(int x, int z) {
            return ((long) x << 32) ^ ((long) z & 0xffffffffL);
        }
    }

    /**
     * Sizes the fallback front from config, horde size and burst size, then may shrink it to fit
     * the terrain. Example: configured entries 3, desired 100 gives ceil(10 × 0.55) = 6; budget 9
     * gives 3; with a cap of 8 that is 6 entries. Spacing 6 gives spread max(configured, 30). Each
     * entry serves ceil(9 / 6) = 2, so the density radius is about 2.6 and the cluster radius
     * stays at the configured 12. Attempts become max(configured, 144).
     */
    private record SpawnPlan(int entryPoints, int spreadBlocks, int clusterRadiusBlocks, int attempts) {
        private static SpawnPlan create(ServerLevel level, SimulatedHorde horde, BlockPos anchor, int spawnBudget, int desiredForHorde) {
            int configuredEntryPoints = Math.max(1, LegionConfig.physicalSpawnEntryPointCount);
            int dynamicByHordeSize = (int) Math.ceil(Math.sqrt(Math.max(1, desiredForHorde)) * 0.55D);
            int dynamicByBurst = (int) Math.ceil(Math.sqrt(Math.max(1, spawnBudget)));
            int cap = Math.max(configuredEntryPoints, LegionConfig.physicalSpawnDynamicEntryPointCap);
            int entryPoints = Math.max(configuredEntryPoints, Math.min(cap, Math.max(dynamicByHordeSize, dynamicByBurst)));
            int spacing = Math.max(2, LegionConfig.physicalSpawnFrontSpacingBlocks);
            int spread = Math.max(Math.max(0, LegionConfig.physicalSpawnEntryPointSpreadBlocks), Math.max(0, entryPoints - 1) * spacing);
            int perEntry = (int) Math.ceil((double) Math.max(1, spawnBudget) / (double) entryPoints);
            double radiusFromDensity = Math.sqrt(perEntry / Math.PI) * Math.max(2.2D, spacing * 0.55D);
            int clusterCap = Math.max(LegionConfig.physicalSpawnClusterRadiusBlocks, Math.max(16, spacing * 5));
            int clusterRadius = Math.min(clusterCap, Math.max(LegionConfig.physicalSpawnClusterRadiusBlocks, (int) Math.ceil(radiusFromDensity)));
            int attempts = Math.max(LegionConfig.physicalSpawnClusterAttempts, Math.min(512, Math.max(24, clusterRadius * 12)));
            return new SpawnPlan(entryPoints, spread, clusterRadius, attempts).adaptToTerrain(level, horde, anchor);
        }

        /**
         * Only fronts wider than three entries are tested. Each entry point is checked for
         * validity, height change and a walkable corridor from the anchor, and roughness adds 1
         * per invalid point. Poor results shrink the front to between 3 and 5 entries with a
         * bigger cluster; middling results cap it at 9. Good terrain keeps the plan unchanged.
         */
        private SpawnPlan adaptToTerrain(ServerLevel level, SimulatedHorde horde, BlockPos anchor) {
            if (entryPoints <= 3 || spreadBlocks <= 0) {
                return this;
            }

            Heading forward = spawnForward(horde, anchor);
            if (forward.lengthSqr() < 0.0001D) {
                return this;
            }

            double tangentX = -forward.z();
            double tangentZ = forward.x();
            double step = entryPoints == 1 ? 0.0D : (double) spreadBlocks / (double) (entryPoints - 1);
            int connected = 0;
            int invalid = 0;
            int maxHeightDelta = 0;
            double roughness = 0.0D;

            for (int entry = 0; entry < entryPoints; entry++) {
                double centeredIndex = entry - (entryPoints - 1) * 0.5D;
                int x = Mth.m_14107_(anchor.m_123341_() + tangentX * centeredIndex * step);
                int z = Mth.m_14107_(anchor.m_123343_() + tangentZ * centeredIndex * step);
                BlockPos surface = surfacePosition(level, x, z);
                if (surface == null || !isValidSpawnPosition(level, surface)) {
                    invalid++;
                    roughness += 1.0D;
                    continue;
                }

                int heightDelta = Math.abs(surface.m_123342_() - anchor.m_123342_());
                maxHeightDelta = Math.max(maxHeightDelta, heightDelta);
                HordeTerrain.CorridorScore corridor = HordeTerrain.scoreWalkableCorridor(level, anchor.m_123341_() + 0.5D, anchor.m_123343_() + 0.5D, surface.m_123341_() + 0.5D, surface.m_123343_() + 0.5D, 4, 2);
                roughness += corridor.roughness() + Math.max(0, heightDelta - 4) * 0.08D;
                if (heightDelta <= 8 && corridor.isUsable()) {
                    connected++;
                }
            }

            double connectedRatio = (double) connected / (double) Math.max(1, entryPoints);
            double roughnessRatio = roughness / Math.max(1.0D, entryPoints);
            int spacing = Math.max(6, LegionConfig.physicalSpawnFrontSpacingBlocks);
            if (connectedRatio < 0.35D || roughnessRatio > 0.55D || maxHeightDelta > 16 || invalid > entryPoints / 2) {
                // Compact fronts keep at least 3 entries. With 1 of 6 entries connected the result
                // is 3, and a front of 8 with 7 connected is capped at 5.
                int compactEntries = Mth.m_14045_(Math.max(3, connected), 3, Math.min(5, entryPoints));
                int compactSpread = Math.min(spreadBlocks, Math.max(18, (compactEntries - 1) * spacing));
                int compactCluster = Math.max(clusterRadiusBlocks, 12);
                int compactAttempts = Math.max(attempts, Math.min(512, compactCluster * 18));
                return new SpawnPlan(compactEntries, compactSpread, compactCluster, compactAttempts);
            }

            if (connectedRatio < 0.65D || roughnessRatio > 0.32D || maxHeightDelta > 10) {
                int compactEntries = Math.min(entryPoints, 9);
                int compactSpread = Math.min(spreadBlocks, Math.max(32, (compactEntries - 1) * spacing));
                int compactCluster = Math.max(clusterRadiusBlocks, 10);
                int compactAttempts = Math.max(attempts, Math.min(512, compactCluster * 16));
                return new SpawnPlan(compactEntries, compactSpread, compactCluster, compactAttempts);
            }

            return this;
        }

        /**
         * Reach of the occupancy seed around the anchor: half the spread plus cluster radius plus
         * a 24-block margin, at least 16. Spread 30 and cluster 12 give 51.
         */
        private double searchRadiusBlocks() {
            return Math.max(16.0D, spreadBlocks * 0.5D + clusterRadiusBlocks + 24.0D);
        }
    }

    /**
     * attemptedSlots is the number of ready slots handed out, which spawnBurst compares against
     * the skipped and failed counts.
     */
    private record PreparedSpawnResult(int spawned, int skippedNoPosition, int failedEntitySpawns, int attemptedSlots) {
    }

    /**
     * attemptsUsed is charged against the burst's shared search budget even when no position is
     * found.
     */
    private record SpawnSearchResult(Optional<BlockPos> position, int attemptsUsed) {
    }

    /**
     * Throttled per horde rather than per message: after one line is written, every other message
     * for that horde within 40 ticks is dropped, whatever it says.
     */
    private static void debugSpawn(ServerLevel level, SimulatedHorde horde, long gameTime, String message) {
        if (!LegionConfig.debugSpawnLogging) {
            return;
        }

        Long lastLog = LAST_DEBUG_LOG.get(horde.id());
        if (lastLog != null && gameTime - lastLog < DEBUG_LOG_INTERVAL_TICKS) {
            return;
        }

        LAST_DEBUG_LOG.put(horde.id(), gameTime);
        TheyAreLegion.LOGGER.info("[HordeSpawnDebug] {} {} pos=({}, {}) {}",
                horde.id(),
                message,
                format(horde.x()),
                format(horde.z()),
                materializationDebug(level, horde));
    }

    private static String shortPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Locale.ROOT fixes the decimal point to a dot, so log lines look the same on every system
     * locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Not normalised by construction; spawnForward returns unit length or zero, and callers treat
     * near-zero as no heading.
     */
    private record Heading(double x, double z) {
        private double lengthSqr() {
            return x * x + z * z;
        }
    }
}
