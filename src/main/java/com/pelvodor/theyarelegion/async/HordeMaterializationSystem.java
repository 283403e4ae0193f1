/*
 * Keeps a per-horde plan of candidate positions ("slots") where physical entities could appear for
 * simulated hordes near players, and builds these plans up a little on each server tick. On each
 * `tick`, every horde of the level is checked. A horde in range gets an empty plan anchored on its
 * surface position when it has none, or when its plan has drifted or grown oversized. Slots are
 * then added from a per-call budget that all hordes share. Each slot starts as a formation draft,
 * either lanes and rows when moving or a spiral disc when nearly stationary, and is snapped to a
 * free valid surface column. When a plan is largely blocked, the horde is steered toward a better
 * sampled area and its plan restarts. Plans live in static concurrent maps that `latest`,
 * `readySlots` and `markSlotsOccupied` read or update. Plans of this level's hordes that are no
 * longer passed in are pruned.
 */
package com.pelvodor.theyarelegion.async;

import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.network.PlayerRenderDistanceTracker;
import com.pelvodor.theyarelegion.simulation.HordeSpawner;
import com.pelvodor.theyarelegion.simulation.HordeState;
import com.pelvodor.theyarelegion.simulation.HordeTerrain;
import com.pelvodor.theyarelegion.simulation.SimulatedHorde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Prepares lightweight materialization plans for simulated hordes that are close to players.
 *
 * <p>Slot positions are derived from the horde heading and size, then snapped to usable surface
 * columns nearby. Preparation is spread over ticks by a per-tick slot budget, and hordes whose
 * plan is mostly blocked by terrain are steered towards a better area.</p>
 */
public final class HordeMaterializationSystem {
    /**
     * Horde id to its most recent plan. Plans are replaced as a whole through put, never edited in
     * place here.
     */
    private static final Map<UUID, HordeMaterializationPlan> LATEST_PLANS = new ConcurrentHashMap<>();
    /**
     * Dimension each horde was last ticked in, so pruning during one level's tick leaves plans of
     * other dimensions alone.
     */
    private static final Map<UUID, ResourceKey<Level>> PLAN_DIMENSIONS = new ConcurrentHashMap<>();
    /**
     * Game tick of each horde's last terrain redirect. An absent entry means the horde has never
     * been redirected.
     */
    private static final Map<UUID, Long> LAST_TERRAIN_REDIRECT_TICK = new ConcurrentHashMap<>();
    /**
     * 2400 ticks. The plan of a horde that stops being tracked survives until it is older than
     * this.
     */
    private static final long PLAN_RETENTION_TICKS = 20L * 120L;
    /**
     * 160 ticks must pass between two terrain redirects of the same horde.
     */
    private static final long TERRAIN_REDIRECT_COOLDOWN_TICKS = 8L * 20L;
    /**
     * Compared squared in isAnchorTooFar. A plan whose anchor is more than 96 blocks from the
     * horde is rebuilt and counts as unusable.
     */
    private static final double REBUILD_DRIFT_BLOCKS = 96.0D;
    /**
     * Base distance between neighbouring slots. Lane and row offsets, jitter and slot radius are
     * all scaled from it.
     */
    private static final double DEFAULT_SLOT_SPACING_BLOCKS = 1.7D;
    /**
     * Largest distance from the wanted point at which resolveSlot looks for a replacement column.
     */
    private static final int LOCAL_RELOCATION_RADIUS_BLOCKS = 8;

    // Debug/performance counters.
    private static volatile long plansUpdated;
    /**
     * Written with ++ and only reported through statsLine.
     */
    private static volatile long stalePlansRejected;
    private static volatile long terrainRedirects;

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private HordeMaterializationSystem() {
    }

    /**
     * Ensures active hordes have a lightweight materialization plan.
     *
     * @return true when simulation direction was changed because terrain vetoed the current front.
     */
    public static boolean tick(ServerLevel level, Collection<SimulatedHorde> hordes, long gameTime) {
        // Ids seen in this call. pruneMissingHordes drops plans of hordes recorded for this
        // dimension that are missing from this set.
        Set<UUID> liveHordes = new HashSet<>();
        // One budget is shared by all hordes in this call, so early hordes in the collection are
        // filled first. A negative config value clamps to 0: empty plans are still created, but no
        // slots are prepared.
        int remainingPreparationBudget = Math.max(0, LegionConfig.materializationMaxSlotsPreparedPerTick);
        boolean redirectedAny = false;

        for (SimulatedHorde horde : hordes) {
            liveHordes.add(horde.id());
            // Recorded before the tracking check, so untracked hordes still count as belonging to
            // this dimension.
            PLAN_DIMENSIONS.put(horde.id(), level.m_46472_());
            // Untracked hordes are skipped, but their plan is kept until it is older than
            // PLAN_RETENTION_TICKS.
            if (!shouldTrack(level, horde)) {
                dropOldPlan(horde.id(), gameTime);
                continue;
            }

            int targetSlots = targetSlotCount(horde);
            HordeMaterializationPlan latest = LATEST_PLANS.get(horde.id());
            if (shouldRebuildPlan(latest, horde, targetSlots)) {
                // A rebuild counts as a stale rejection only when the horde's async version has
                // moved past the version the old plan was built from. Drift and oversizing alone
                // do not count.
                if (latest != null && latest.inputVersion() != horde.asyncVersion()) {
                    stalePlansRejected++;
                }
                latest = createEmptyPlan(level, horde, gameTime);
                rememberPlan(latest);
            }

            // The redirect check runs before preparation. A redirected horde already holds a new
            // empty plan, so it skips preparation and spends no budget this tick.
            if (latest != null && maybeRedirectBlockedHorde(level, horde, latest, targetSlots, gameTime)) {
                redirectedAny = true;
                continue;
            }

            if (latest != null && remainingPreparationBudget > 0 && latest.slots().size() < targetSlots) {
                // Example: budget 64, target 200, 180 prepared gives 20 new slots and leaves 44 in
                // the budget.
                int prepareCount = Math.min(remainingPreparationBudget, targetSlots - latest.slots().size());
                HordeMaterializationPlan updated = prepareSlots(level, horde, latest, targetSlots, prepareCount, gameTime);
                // The budget is reduced by the real growth of the slot list, not by the requested
                // count.
                remainingPreparationBudget -= updated.slots().size() - latest.slots().size();
                rememberPlan(updated);
                latest = updated;

                // Checked again because the new slots may push terrain risk or the blocked ratio
                // over the veto thresholds.
                if (maybeRedirectBlockedHorde(level, horde, latest, targetSlots, gameTime)) {
                    redirectedAny = true;
                }
            }
        }

        // Runs once after the loop, so a horde counts as missing only when it was absent from this
        // whole call.
        pruneMissingHordes(level, liveHordes);
        return redirectedAny;
    }

    /**
     * Returns the plan only when isPlanUsable accepts it. A plan built from an older horde version
     * is still returned.
     */
    public static Optional<HordeMaterializationPlan> latest(SimulatedHorde horde) {
        int targetSlots = targetSlotCount(horde);
        return Optional.ofNullable(LATEST_PLANS.get(horde.id()))
                .filter(plan -> isPlanUsable(plan, horde, targetSlots));
    }

    public static List<MaterializationSlot> readySlots(ServerLevel level, SimulatedHorde horde, int limit, long gameTime) {
        // A non-positive limit returns an empty list before the plan is read.
        if (limit <= 0) {
            return List.of();
        }

        HordeMaterializationPlan plan = LATEST_PLANS.get(horde.id());
        int targetSlots = targetSlotCount(horde);
        if (!isPlanUsable(plan, horde, targetSlots)) {
            return List.of();
        }

        // Callers get more than limit candidates. Example: limit 4 with 300 slots gives max(4,
        // min(300, 48)) = 48. Limit 10 with 30 slots gives 30. The count is never below limit, but
        // the list is cut after filtering, so it may hold fewer.
        int candidateLimit = Math.max(limit, Math.min(plan.slots().size(), Math.max(48, limit * 12)));
        // Only ready slots are kept. They are sorted by highest priority first, with ties broken
        // by ascending slot id, so the order is deterministic.
        return plan.slots().stream()
                .filter(MaterializationSlot::isReadyForConversion)
                .sorted(Comparator
                        .comparingDouble(MaterializationSlot::priority).reversed()
                        .thenComparingInt(MaterializationSlot::slotId))
                .limit(candidateLimit)
                .toList();
    }

    /**
     * Cheap guard telling whether the prepared plan should be used for physical-pool maintenance.
     * A fresh plan with nothing ready or occupied only counts once enough slots are prepared with
     * some confidence, so players do not see a mass conversion at the moment the horde wakes up.
     */
    public static boolean shouldPreferPreparedPlan(SimulatedHorde horde) {
        HordeMaterializationPlan plan = LATEST_PLANS.get(horde.id());
        int targetSlots = targetSlotCount(horde);
        if (!isPlanUsable(plan, horde, targetSlots)) {
            return false;
        }
        // A zero target or a plan without slots is never preferred.
        if (targetSlots <= 0 || plan.slots().isEmpty()) {
            return false;
        }
        // Example: target 10 needs all 10 slots prepared, while target 200 needs 16. Confidence
        // must also reach 0.12.
        if (plan.occupiedSlotCount() <= 0 && plan.readySlotCount() <= 0) {
            int minimumPrepared = Math.min(16, targetSlots);
            return plan.slots().size() >= minimumPrepared && plan.confidence() >= 0.12D;
        }
        // Once any slot is ready or occupied, a usable plan is always preferred.
        return true;
    }

    /**
     * Marks slots as occupied by real entities, given as slot id to entity id.
     */
    public static void markSlotsOccupied(UUID hordeId, Map<Integer, Integer> occupiedSlots, long gameTime) {
        // Null or empty input changes nothing and does not replace the plan.
        if (occupiedSlots == null || occupiedSlots.isEmpty()) {
            return;
        }

        HordeMaterializationPlan plan = LATEST_PLANS.get(hordeId);
        if (plan == null || plan.slots().isEmpty()) {
            return;
        }

        // Works on a copy. The change becomes visible only when the rebuilt plan replaces the
        // stored one.
        List<MaterializationSlot> slots = new ArrayList<>(plan.slots());
        boolean changed = false;
        for (Map.Entry<Integer, Integer> entry : occupiedSlots.entrySet()) {
            int slotId = entry.getKey();
            int entityId = entry.getValue();
            // Fast path for when the id equals the list index, as prepareSlots assigns them. Ids
            // that match no slot are ignored.
            if (slotId >= 0 && slotId < slots.size() && slots.get(slotId).slotId() == slotId) {
                slots.set(slotId, slots.get(slotId).withOccupiedEntity(entityId));
                changed = true;
            } else {
                // Slot ids are currently dense at creation time; keep a defensive linear fallback.
                for (int index = 0; index < slots.size(); index++) {
                    if (slots.get(index).slotId() == slotId) {
                        slots.set(index, slots.get(index).withOccupiedEntity(entityId));
                        changed = true;
                        break;
                    }
                }
            }
        }

        if (changed) {
            // Terrain risk and confidence are carried over unchanged. Only the slot list and the
            // tick are new.
            rememberPlan(plan.withSlots(slots, plan.terrainRisk(), plan.confidence(), gameTime));
        }
    }

    /**
     * Overwrites any earlier plan for the same horde and counts the update.
     */
    public static void rememberPlan(HordeMaterializationPlan plan) {
        LATEST_PLANS.put(plan.hordeId(), plan);
        plansUpdated++;
    }

    /**
     * Removes the horde from all three maps, so its next tracked tick starts from an empty plan
     * with no redirect cooldown.
     */
    public static void clear(UUID hordeId) {
        LATEST_PLANS.remove(hordeId);
        PLAN_DIMENSIONS.remove(hordeId);
        LAST_TERRAIN_REDIRECT_TICK.remove(hordeId);
    }

    public static void clear() {
        LATEST_PLANS.clear();
        PLAN_DIMENSIONS.clear();
        LAST_TERRAIN_REDIRECT_TICK.clear();
    }

    public static String debugLine(ServerLevel level, SimulatedHorde horde, long gameTime) {
        HordeMaterializationPlan plan = LATEST_PLANS.get(horde.id());
        double simulationEdge = PlayerRenderDistanceTracker.simulationEdgeDistanceBlocks(level);
        double renderEdge = HordeSpawner.viewEdgeSpawnDistanceBlocks(level);
        // With no plan, reports the player distance, both edges, whether the horde would be
        // tracked and its slot target.
        if (plan == null) {
            return String.format(
                    Locale.ROOT,
                    "virtualMaterialization=none distance=%.1f chunks simulationEdge=%.0f renderEdge=%.0f tracking=%s targetSlots=%d",
                    horde.lastKnownPlayerDistanceChunks(),
                    simulationEdge,
                    renderEdge,
                    shouldTrack(level, horde),
                    targetSlotCount(horde)
            );
        }

        int targetSlots = targetSlotCount(horde);
        // "stale" means isPlanUsable rejects the plan. "usable-version-lag" means it passes but
        // was built from an older horde async version.
        String usable = isPlanUsable(plan, horde, targetSlots)
                ? plan.inputVersion() == horde.asyncVersion() ? "usable" : "usable-version-lag"
                : "stale";

        return String.format(
                Locale.ROOT,
                "virtualMaterialization=%s age=%dt slots=%d/%d ready=%d pending=%d softBlocked=%d hardBlocked=%d occupied=%d confidence=%.2f terrainRisk=%.2f simulationEdge=%.0f renderEdge=%.0f",
                usable,
                plan.age(gameTime),
                plan.slots().size(),
                targetSlots,
                plan.readySlotCount(),
                plan.pendingSlotCount(),
                plan.softBlockedSlotCount(),
                plan.hardBlockedSlotCount(),
                plan.occupiedSlotCount(),
                plan.confidence(),
                plan.terrainRisk(),
                plan.simulationDistanceBlocks(),
                plan.renderDistanceBlocks()
        );
    }

    public static String statsLine() {
        int slots = 0;
        int ready = 0;
        int pending = 0;
        int softBlocked = 0;
        int hardBlocked = 0;
        int occupied = 0;
        // Sums plans of every dimension, including plans of untracked hordes still inside the
        // retention window.
        for (HordeMaterializationPlan plan : LATEST_PLANS.values()) {
            slots += plan.slots().size();
            ready += plan.readySlotCount();
            pending += plan.pendingSlotCount();
            softBlocked += plan.softBlockedSlotCount();
            hardBlocked += plan.hardBlockedSlotCount();
            occupied += plan.occupiedSlotCount();
        }
        return "virtualMaterialization plans=" + LATEST_PLANS.size()
                + ", slots=" + slots
                + ", ready=" + ready
                + ", pending=" + pending
                + ", softBlocked=" + softBlocked
                + ", hardBlocked=" + hardBlocked
                + ", occupied=" + occupied
                + ", updated=" + plansUpdated
                + ", staleRejected=" + stalePlansRejected
                + ", terrainRedirects=" + terrainRedirects;
    }

    private static boolean shouldTrack(ServerLevel level, SimulatedHorde horde) {
        // Depleted and archived hordes are never tracked, and neither is a horde with a negative
        // player distance.
        if (horde.isDepleted()
                || horde.state() == HordeState.ARCHIVED
                || horde.lastKnownPlayerDistanceChunks() < 0.0D) {
            return false;
        }

        // Block distances are divided by 16 to compare in chunks.
        double renderEdgeChunks = HordeSpawner.viewEdgeSpawnDistanceBlocks(level) / 16.0D;
        double physicalEdgeChunks = HordeSpawner.effectiveMaterializationDistanceChunks(level, horde);
        double simulationEdgeChunks = PlayerRenderDistanceTracker.simulationEdgeDistanceBlocks(level) / 16.0D;
        // Example: a render edge of 160 blocks (10 chunks), a physical edge of 8 chunks and a
        // simulation edge of 128 blocks (8 + 2 chunks) give a window of 10. Hordes up to 11 chunks
        // away are tracked.
        double preparationWindow = Math.max(
                Math.max(renderEdgeChunks, physicalEdgeChunks),
                simulationEdgeChunks + 2.0D
        );
        return horde.lastKnownPlayerDistanceChunks() <= preparationWindow + 1.0D;
    }

    private static int targetSlotCount(SimulatedHorde horde) {
        int configuredCap = Math.max(0, LegionConfig.materializationMaxVirtualSlotsPerHorde);
        // A negative physical target clamps to 0, which makes the whole target 0.
        int physicalTarget = Math.max(0, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        // For a positive physical target this gives four times that target.
        int usefulSlots = physicalTarget <= 0 ? 0 : Math.max(physicalTarget, physicalTarget * 4);
        // Example: physical target 30, cap 96, horde size 500 gives min(500, min(96, 120)) = 96.
        // With horde size 50 the result is 50.
        return Math.max(0, Math.min(horde.size(), Math.min(configuredCap, usefulSlots)));
    }

    private static boolean shouldRebuildPlan(HordeMaterializationPlan plan, SimulatedHorde horde, int targetSlots) {
        // With a zero target, a rebuild happens only to replace a plan that still holds slots with
        // an empty one.
        if (targetSlots <= 0) {
            return plan != null && !plan.slots().isEmpty();
        }
        if (plan == null) {
            return true;
        }
        // Rebuild once the plan holds far more slots than currently needed.
        if (targetSlots < plan.slots().size()
                && plan.slots().size() - targetSlots > Math.max(16, targetSlots / 4)) {
            // The excess over the target is too large to keep preparing on this plan.
            return true;
        }
        // Otherwise the plan is rebuilt only when its anchor has drifted beyond
        // REBUILD_DRIFT_BLOCKS.
        return isAnchorTooFar(plan, horde);
    }

    private static boolean isPlanUsable(HordeMaterializationPlan plan, SimulatedHorde horde, int targetSlots) {
        if (plan == null || targetSlots <= 0) {
            return false;
        }
        // Same oversize rule as shouldRebuildPlan. Example: target 40 with 60 slots has an excess
        // of 20, above max(16, 10), so it is rejected. Target 200 with 240 slots has an excess of
        // 40, which is not above 50, so it is kept.
        if (targetSlots < plan.slots().size()
                && plan.slots().size() - targetSlots > Math.max(16, targetSlots / 4)) {
            return false;
        }
        return !isAnchorTooFar(plan, horde);
    }

    private static boolean isAnchorTooFar(HordeMaterializationPlan plan, SimulatedHorde horde) {
        // Horizontal distance only. A height change never triggers a rebuild.
        double dx = plan.anchor().x() - horde.x();
        double dz = plan.anchor().z() - horde.z();
        return dx * dx + dz * dz > REBUILD_DRIFT_BLOCKS * REBUILD_DRIFT_BLOCKS;
    }

    private static void pruneMissingHordes(ServerLevel level, Set<UUID> liveHordes) {
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<UUID, ResourceKey<Level>> entry : PLAN_DIMENSIONS.entrySet()) {
            UUID hordeId = entry.getKey();
            // Only entries of this level's dimension are considered, because the horde collection
            // belongs to this level alone.
            if (!entry.getValue().equals(dimension) || liveHordes.contains(hordeId)) {
                continue;
            }
            // The two-argument remove deletes the entry only while it still maps to this
            // dimension. Iterating a ConcurrentHashMap while removing does not throw.
            PLAN_DIMENSIONS.remove(hordeId, dimension);
            LATEST_PLANS.remove(hordeId);
            LAST_TERRAIN_REDIRECT_TICK.remove(hordeId);
        }
    }

    private static HordeMaterializationPlan createEmptyPlan(ServerLevel level, SimulatedHorde horde, long gameTime) {
        HordeSnapshot snapshot = HordeSnapshot.capture(level, horde, gameTime);
        double y = level.m_5736_();
        // The heightmap surface is read only when the preceding level check passes. Otherwise the
        // level-provided fallback y from above stays.
        BlockPos surface = level.m_46805_(BlockPos.m_274561_(horde.x(), y, horde.z()))
                ? level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(horde.x(), y, horde.z()))
                : null;
        if (surface != null) {
            y = surface.m_123342_();
        }

        double simulationEdge = PlayerRenderDistanceTracker.simulationEdgeDistanceBlocks(level);
        // The render edge stored in the plan is never below the simulation edge.
        double renderEdge = Math.max(simulationEdge, HordeSpawner.viewEdgeSpawnDistanceBlocks(level));
        // This anchor is what isAnchorTooFar measures drift from and where redirect corridors
        // start.
        return HordeMaterializationPlan.empty(snapshot, new AsyncVec3(horde.x(), y, horde.z()), simulationEdge, renderEdge, gameTime);
    }

    private static HordeMaterializationPlan prepareSlots(
            ServerLevel level,
            SimulatedHorde horde,
            HordeMaterializationPlan plan,
            int targetSlots,
            int prepareCount,
            long gameTime
    ) {
        List<MaterializationSlot> slots = new ArrayList<>(plan.slots());
        // Columns already held by valid or occupied slots, so new slots never share an x/z column
        // with them.
        Set<Long> reservedColumns = reservedColumns(slots);
        // New ids continue from the current count, so ids stay equal to list indices. The fast
        // path in markSlotsOccupied depends on this.
        int startSlot = slots.size();

        for (int offset = 0; offset < prepareCount; offset++) {
            int slotId = startSlot + offset;
            SlotDraft draft = createSlotDraft(horde, slotId, targetSlots);
            MaterializationSlot slot = resolveSlot(level, horde, draft, gameTime, reservedColumns);
            slots.add(slot);
            if (slot.state() == MaterializationSlotState.VALID) {
                // Only valid slots reserve their column. Blocked and pending slots keep their
                // wanted point and hold nothing.
                reserveColumn(reservedColumns, blockPos(slot));
            }
        }

        int valid = 0;
        int softBlocked = 0;
        int hardBlocked = 0;
        // The counts cover every slot in the plan, not just the ones added in this call.
        for (MaterializationSlot slot : slots) {
            if (slot.state() == MaterializationSlotState.VALID) {
                valid++;
            } else if (slot.state() == MaterializationSlotState.SOFT_BLOCKED) {
                softBlocked++;
            } else if (slot.state() == MaterializationSlotState.HARD_BLOCKED) {
                hardBlocked++;
            }
        }

        // The floor of 1 prevents a division by zero when the list is empty.
        double prepared = Math.max(1.0D, slots.size());
        // Example: 100 slots with 60 valid, 20 soft-blocked and 20 hard-blocked give risk (13 +
        // 20) / 100 = 0.33 and confidence 0.60 - 0.0825 = 0.5175. Pending slots lower both ratios
        // without adding risk.
        double terrainRisk = Mth.m_14008_((softBlocked * 0.65D + hardBlocked) / prepared, 0.0D, 1.0D);
        double confidence = Mth.m_14008_((valid / prepared) - terrainRisk * 0.25D, 0.0D, 1.0D);
        return plan.withSlots(slots, terrainRisk, confidence, gameTime);
    }

    private static boolean maybeRedirectBlockedHorde(
            ServerLevel level,
            SimulatedHorde horde,
            HordeMaterializationPlan plan,
            int targetSlots,
            long gameTime
    ) {
        // Cheap threshold test first, so the area sampling below runs only for plans that qualify.
        if (!shouldVetoCurrentPlan(plan, targetSlots)) {
            return false;
        }

        long lastRedirect = LAST_TERRAIN_REDIRECT_TICK.getOrDefault(horde.id(), Long.MIN_VALUE);
        // Long.MIN_VALUE means no redirect yet; subtracting it would overflow.
        if (lastRedirect != Long.MIN_VALUE && gameTime - lastRedirect < TERRAIN_REDIRECT_COOLDOWN_TICKS) {
            return false;
        }

        Optional<BlockPos> betterTarget = findBetterMaterializationTarget(level, horde, plan);
        if (betterTarget.isEmpty()) {
            return false;
        }

        BlockPos target = betterTarget.get();
        // Steers toward the centre of the chosen block.
        horde.steerAroundBlockedMaterialization(target.m_123341_() + 0.5D, target.m_123343_() + 0.5D);
        horde.clearPhysicalSpawnAnchor();
        // The cooldown starts only on an actual redirect. A failed search can be retried on the
        // next tick.
        LAST_TERRAIN_REDIRECT_TICK.put(horde.id(), gameTime);
        terrainRedirects++;
        // Replaces the plan with an empty one anchored at the horde's current position, dropping
        // all prepared slots.
        rememberPlan(createEmptyPlan(level, horde, gameTime));
        return true;
    }

    private static boolean shouldVetoCurrentPlan(HordeMaterializationPlan plan, int targetSlots) {
        int prepared = plan.slots().size();
        // Example: target 60 needs 60 prepared slots before a veto. Target 10 still needs 24.
        // Target 500 needs 128.
        int minimumPrepared = Math.min(targetSlots, 128);
        if (prepared < Math.max(24, minimumPrepared)) {
            return false;
        }

        int blocked = plan.softBlockedSlotCount() + plan.hardBlockedSlotCount();
        double blockedRatio = blocked / (double) Math.max(1, prepared);
        double readyRatio = plan.readySlotCount() / (double) Math.max(1, prepared);
        // A veto happens when risk is at least 0.58 and under 32% of slots are ready, or when
        // confidence is below 0.20 and over 55% of slots are blocked.
        return (plan.terrainRisk() >= 0.58D && readyRatio < 0.32D)
                || (plan.confidence() < 0.20D && blockedRatio > 0.55D);
    }

    private static Optional<BlockPos> findBetterMaterializationTarget(
            ServerLevel level,
            SimulatedHorde horde,
            HordeMaterializationPlan plan
    ) {
        Direction2 direction = materializationDirection(horde);
        AreaQuality currentQuality = sampleAreaQuality(level, horde.x(), horde.z(), 20, 4);
        BlockPos best = null;
        // A candidate must beat the current area by 0.18 and score at least 0.22.
        double bestScore = Math.max(0.22D, currentQuality.score() + 0.18D);

        // 6 distances times 9 angles gives 54 candidates. The loop goes nearest first, and within
        // each distance the straight-ahead heading comes first, then headings up to ±1.40 radians
        // on alternating sides.
        double[] distances = {32.0D, 48.0D, 72.0D, 96.0D, 128.0D, 160.0D};
        double[] angles = {0.0D, 0.35D, -0.35D, 0.70D, -0.70D, 1.05D, -1.05D, 1.40D, -1.40D};
        for (double distance : distances) {
            for (double angle : angles) {
                Direction2 candidateDirection = direction.rotate(angle);
                double candidateX = horde.x() + candidateDirection.x() * distance;
                double candidateZ = horde.z() + candidateDirection.z() * distance;
                AreaQuality quality = sampleAreaQuality(level, candidateX, candidateZ, 24, 4);
                // Candidates without a surface at the centre, or with under 34% valid samples, are
                // skipped before the costlier corridor scoring.
                if (quality.center() == null || quality.validRatio() < 0.34D) {
                    continue;
                }

                // The corridor is scored from the plan anchor, not the current horde position, to
                // the candidate centre.
                HordeTerrain.CorridorScore corridor = HordeTerrain.scoreWalkableCorridor(
                        level,
                        plan.anchor().x(),
                        plan.anchor().z(),
                        quality.center().m_123341_() + 0.5D,
                        quality.center().m_123343_() + 0.5D,
                        6,
                        3
                );
                // An unusable corridor adds a flat 0.35 on top of a larger roughness weight.
                double corridorPenalty = corridor.isUsable()
                        ? corridor.roughness() * 0.20D
                        : 0.35D + corridor.roughness() * 0.30D;
                double anglePenalty = Math.abs(angle) * 0.07D;
                double distancePenalty = Math.max(0.0D, distance - 96.0D) * 0.0015D;
                // Example: quality 0.8, usable corridor roughness 0.5 (0.10), angle 0.70 (0.049)
                // and distance 128 (0.048) give a score of 0.603.
                double score = quality.score() - corridorPenalty - anglePenalty - distancePenalty;
                // Strict comparison, so on a tie the earlier, nearer and straighter candidate
                // wins.
                if (score > bestScore) {
                    best = quality.center();
                    bestScore = score;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    private static AreaQuality sampleAreaQuality(
            ServerLevel level,
            double centerX,
            double centerZ,
            int radiusBlocks,
            int stepBlocks
    ) {
        // Radius and step are clamped to at least 1 so the loops always advance.
        int radius = Math.max(1, radiusBlocks);
        int step = Math.max(1, stepBlocks);
        int samples = 0;
        int valid = 0;
        int unknown = 0;
        int steep = 0;
        BlockPos center = HordeTerrain.surfacePosition(level, Mth.m_14107_(centerX), Mth.m_14107_(centerZ));
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                // Only grid points inside the circle are sampled. Offsets are taken from the
                // floored centre.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                samples++;
                BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(centerX) + dx, Mth.m_14107_(centerZ) + dz);
                // Columns with no surface count as unknown and skip the height and validity
                // checks.
                if (surface == null) {
                    unknown++;
                    continue;
                }
                // A sample counts as steep when it sits more than 4 blocks above or below the
                // centre. This is checked only when the centre surface exists.
                if (center != null && Math.abs(surface.m_123342_() - center.m_123342_()) > 4) {
                    steep++;
                }
                if (HordeSpawner.isValidMaterializationSlot(level, surface)) {
                    valid++;
                }
            }
        }

        double validRatio = valid / (double) Math.max(1, samples);
        double unknownRatio = unknown / (double) Math.max(1, samples);
        double steepRatio = steep / (double) Math.max(1, samples);
        // Example: valid 0.7, unknown 0.1 and steep 0.2 give 0.7 - 0.025 - 0.036 = 0.639.
        double score = Mth.m_14008_(validRatio - unknownRatio * 0.25D - steepRatio * 0.18D, 0.0D, 1.0D);
        return new AreaQuality(center, samples, valid, unknown, score);
    }

    private static Direction2 materializationDirection(SimulatedHorde horde) {
        // Points toward the target when it is at least 16 blocks away. Otherwise the horde's own
        // direction is used, and if that is zero, +X.
        double dx = horde.targetX() - horde.x();
        double dz = horde.targetZ() - horde.z();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 16.0D) {
            dx = horde.directionX();
            dz = horde.directionZ();
            length = Math.sqrt(dx * dx + dz * dz);
        }
        if (length < 0.0001D) {
            return new Direction2(1.0D, 0.0D);
        }
        return new Direction2(dx / length, dz / length);
    }

    private static MaterializationSlot resolveSlot(
            ServerLevel level,
            SimulatedHorde horde,
            SlotDraft draft,
            long gameTime,
            Set<Long> reservedColumns
    ) {
        // The surface at the floored wanted point.
        BlockPos directSurface = HordeTerrain.surfacePosition(level, Mth.m_14107_(draft.wantedX()), Mth.m_14107_(draft.wantedZ()));
        Optional<BlockPos> usable = usableSurface(level, directSurface, reservedColumns);
        // The nearby search runs only when the direct column has a surface. A null surface goes
        // straight to PENDING.
        if (usable.isEmpty() && directSurface != null) {
            usable = findUnreservedSurfaceNear(level, draft.wantedX(), draft.wantedZ(), reservedColumns);
        }

        if (usable.isPresent()) {
            BlockPos surface = usable.get();
            return new MaterializationSlot(
                    horde.id(),
                    draft.slotId(),
                    draft.cohortId(),
                    draft.role(),
                    new AsyncVec3(surface.m_123341_() + 0.5D, surface.m_123342_(), surface.m_123343_() + 0.5D),
                    draft.directionX(),
                    draft.directionZ(),
                    draft.radius(),
                    draft.priority(),
                    draft.lod(),
                    MaterializationSlotState.VALID,
                    gameTime,
                    MaterializationSlot.NO_OCCUPANT
            );
        }

        // An unresolved slot keeps its wanted x/z with the level-provided y and 35% of the drafted
        // priority. It is PENDING when the column had no surface and HARD_BLOCKED otherwise.
        MaterializationSlotState state = directSurface == null
                ? MaterializationSlotState.PENDING
                : MaterializationSlotState.HARD_BLOCKED;
        return new MaterializationSlot(
                horde.id(),
                draft.slotId(),
                draft.cohortId(),
                draft.role(),
                new AsyncVec3(draft.wantedX(), level.m_5736_(), draft.wantedZ()),
                draft.directionX(),
                draft.directionZ(),
                draft.radius(),
                draft.priority() * 0.35D,
                draft.lod(),
                state,
                gameTime,
                MaterializationSlot.NO_OCCUPANT
        );
    }

    private static Optional<BlockPos> usableSurface(ServerLevel level, BlockPos surface, Set<Long> reservedColumns) {
        // Reservation is checked before the costlier validity test.
        if (surface == null || isColumnReserved(reservedColumns, surface)) {
            return Optional.empty();
        }
        if (!HordeSpawner.isValidMaterializationSlot(level, surface)) {
            return Optional.empty();
        }
        return Optional.of(surface);
    }

    private static Optional<BlockPos> findUnreservedSurfaceNear(
            ServerLevel level,
            double wantedX,
            double wantedZ,
            Set<Long> reservedColumns
    ) {
        // The terrain helper's nearby dry surface is taken only if it is also unreserved and
        // valid.
        Optional<BlockPos> nearby = HordeTerrain.findDrySurfaceNear(level, wantedX, wantedZ, LOCAL_RELOCATION_RADIUS_BLOCKS, 2);
        if (nearby.isPresent() && usableSurface(level, nearby.get(), reservedColumns).isPresent()) {
            return nearby;
        }

        // Rings at radii 2, 4, 6 and 8 with 12, 24, 36 and 48 samples. The first usable column is
        // returned, so nearer rings win.
        for (int radius = 2; radius <= LOCAL_RELOCATION_RADIUS_BLOCKS; radius += 2) {
            int samples = Math.max(8, radius * 6);
            for (int sample = 0; sample < samples; sample++) {
                double angle = Math.PI * 2.0D * sample / samples;
                int x = Mth.m_14107_(wantedX + Math.cos(angle) * radius);
                int z = Mth.m_14107_(wantedZ + Math.sin(angle) * radius);
                Optional<BlockPos> surface = usableSurface(level, HordeTerrain.surfacePosition(level, x, z), reservedColumns);
                if (surface.isPresent()) {
                    return surface;
                }
            }
        }

        return Optional.empty();
    }

    private static SlotDraft createSlotDraft(SimulatedHorde horde, int slotId, int targetSlots) {
        double targetDistance = horde.distanceToTarget();
        // The disc formation is used only when the horde is within 24 blocks of its target and
        // moving slower than 0.02.
        if (targetDistance < 24.0D && horde.speed() < 0.02D) {
            return createCircleSlotDraft(horde, slotId, targetSlots);
        }
        return createMovingSlotDraft(horde, slotId, targetSlots);
    }

    private static SlotDraft createMovingSlotDraft(SimulatedHorde horde, int slotId, int targetSlots) {
        double spacing = DEFAULT_SLOT_SPACING_BLOCKS;
        // Example: target 200 gives ceil(14.14 × 0.66) = 10 lanes and ceil(200 / 10) = 20 rows.
        // Slot 37 then sits in lane 7, row 3, with progress 3/19 ≈ 0.158.
        int laneCount = Mth.m_14045_((int) Math.ceil(Math.sqrt(Math.max(1, targetSlots)) * 0.66D), 5, 56);
        int rowCount = Math.max(1, (int) Math.ceil(targetSlots / (double) laneCount));
        int lane = Math.floorMod(slotId, laneCount);
        int row = slotId / laneCount;
        double rowProgress = rowCount <= 1 ? 0.0D : row / (double) (rowCount - 1);

        double directionX = horde.directionX();
        double directionZ = horde.directionZ();
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // With a zero heading, the direction toward the target is used, then +X.
        if (length < 0.0001D) {
            directionX = horde.targetX() - horde.x();
            directionZ = horde.targetZ() - horde.z();
            length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        }
        if (length < 0.0001D) {
            directionX = 1.0D;
            directionZ = 0.0D;
        } else {
            directionX /= length;
            directionZ /= length;
        }

        // The tangent is the heading turned 90 degrees, giving the sideways axis for lanes.
        double tangentX = -directionZ;
        double tangentZ = directionX;
        // Lanes are centred on the horde. In the example, lane 7 of 10 sits (7 - 4.5) × 1.904 =
        // 4.76 blocks to the side.
        double lateral = (lane - (laneCount - 1) * 0.5D) * spacing * 1.12D;
        // Row 0 is the front. In the example, row 3 sits (9.5 - 3) × 2.176 = 14.14 blocks ahead of
        // the horde centre, and the last rows fall behind it.
        double longitudinal = ((rowCount - 1) * 0.5D - row) * spacing * 1.28D;
        // Deterministic per horde and slot. The offsets are at most ±0.47 blocks sideways and
        // ±0.64 along the heading.
        double jitterX = (unitNoise(horde.id(), slotId, 1) - 0.5D) * spacing * 0.55D;
        double jitterZ = (unitNoise(horde.id(), slotId, 2) - 0.5D) * spacing * 0.75D;
        lateral += jitterX;
        longitudinal += jitterZ;

        double wantedX = horde.x() + directionX * longitudinal + tangentX * lateral;
        double wantedZ = horde.z() + directionZ * longitudinal + tangentZ * lateral;
        // The sideways offset as a fraction of half the formation width. In the example, 4.76 /
        // 8.5 ≈ 0.56.
        double edge = Math.abs(lateral) / Math.max(1.0D, laneCount * spacing * 0.5D);
        MaterializationRole role = movingRole(rowProgress, edge, unitNoise(horde.id(), slotId, 3));
        double priority = movingPriority(rowProgress, role);
        // Each cohort groups three consecutive rows.
        int cohortId = Math.max(0, row / 3);
        // Only HEAD slots get VANGUARD detail.
        HordeLodMode lod = role == MaterializationRole.HEAD ? HordeLodMode.VANGUARD : HordeLodMode.CROWD;
        return new SlotDraft(slotId, cohortId, role, wantedX, wantedZ, directionX, directionZ, spacing * 0.52D, priority, lod);
    }

    private static SlotDraft createCircleSlotDraft(SimulatedHorde horde, int slotId, int targetSlots) {
        double spacing = DEFAULT_SLOT_SPACING_BLOCKS;
        // Example: target 100 gives a disc radius of 10 × 1.7 × 0.58 = 9.86 blocks.
        double radius = Math.sqrt(Math.max(1, targetSlots)) * spacing * 0.58D;
        double indexRatio = (slotId + 0.5D) / Math.max(1.0D, targetSlots);
        // The square root keeps slot density even across the disc area rather than crowding the
        // centre.
        double localRadius = Math.sqrt(indexRatio) * radius;
        // Golden-angle spiral spreads slots evenly over the disc.
        double angle = slotId * 2.399963229728653D + unitNoise(horde.id(), slotId, 4) * 0.45D;
        double wantedX = horde.x() + Math.cos(angle) * localRadius;
        double wantedZ = horde.z() + Math.sin(angle) * localRadius;
        // With a disc radius of at most 1, every slot gets radial 0 and so the CORE role.
        double radial = radius <= 1.0D ? 0.0D : localRadius / radius;
        MaterializationRole role = radial < 0.28D
                ? MaterializationRole.CORE
                : radial > 0.82D ? MaterializationRole.EDGE : MaterializationRole.RING;
        // About 6% of slots beyond 74% of the radius become stragglers.
        if (radial > 0.74D && unitNoise(horde.id(), slotId, 5) < 0.06D) {
            role = MaterializationRole.STRAGGLER;
        }
        // Priority falls from 1 at the centre to about 0.45 at the rim.
        double priority = Mth.m_14008_(1.0D - radial * 0.55D, 0.15D, 1.0D);
        // The angle is never negative, since the slot id is not negative and the noise lies in [0,
        // 1). This gives twelve 30-degree sector cohorts.
        int cohortId = Math.max(0, (int) Math.floor((angle % (Math.PI * 2.0D)) / (Math.PI / 6.0D)));
        return new SlotDraft(
                slotId,
                cohortId,
                role,
                wantedX,
                wantedZ,
                horde.directionX(),
                horde.directionZ(),
                spacing * 0.55D,
                priority,
                HordeLodMode.CROWD
        );
    }

    private static MaterializationRole movingRole(double rowProgress, double edge, double noise) {
        // Order matters: the rare straggler pick (noise below 0.035, past 35% of the rows) takes
        // precedence over head, tail and flank.
        if (noise < 0.035D && rowProgress > 0.35D) {
            return MaterializationRole.STRAGGLER;
        }
        if (rowProgress < 0.13D) {
            return MaterializationRole.HEAD;
        }
        if (rowProgress > 0.82D) {
            return MaterializationRole.TAIL;
        }
        if (edge > 0.76D) {
            return MaterializationRole.FLANK;
        }
        return MaterializationRole.BODY;
    }

    private static double movingPriority(double rowProgress, MaterializationRole role) {
        // Example: progress 0.158 as BODY gives 1 - 0.114 = 0.886. HEAD at row 0 gives 1.12,
        // clamped to 1.
        double priority = 1.0D - rowProgress * 0.72D;
        if (role == MaterializationRole.HEAD) {
            priority += 0.12D;
        } else if (role == MaterializationRole.FLANK) {
            priority -= 0.05D;
        } else if (role == MaterializationRole.TAIL) {
            priority -= 0.12D;
        } else if (role == MaterializationRole.STRAGGLER) {
            priority -= 0.28D;
        }
        return Mth.m_14008_(priority, 0.05D, 1.0D);
    }

    private static Set<Long> reservedColumns(List<MaterializationSlot> slots) {
        Set<Long> reserved = new HashSet<>();
        for (MaterializationSlot slot : slots) {
            // Occupied slots hold their column even when they are not VALID.
            if (slot.state() != MaterializationSlotState.VALID && !slot.isOccupied()) {
                continue;
            }
            reserveColumn(reserved, blockPos(slot));
        }
        return reserved;
    }

    private static BlockPos blockPos(MaterializationSlot slot) {
        return BlockPos.m_274561_(slot.position().x(), slot.position().y(), slot.position().z());
    }

    private static void reserveColumn(Set<Long> reservedColumns, BlockPos pos) {
        reservedColumns.add(columnKey(pos.m_123341_(), pos.m_123343_()));
    }

    private static boolean isColumnReserved(Set<Long> reservedColumns, BlockPos pos) {
        return reservedColumns.contains(columnKey(pos.m_123341_(), pos.m_123343_()));
    }

    private static long columnKey(int x, int z) {
        // x fills the high 32 bits and z the low 32 bits. The mask keeps a negative z from
        // sign-extending into x's half, so distinct columns get distinct keys.
        return ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL);
    }

    private static double unitNoise(UUID hordeId, int slotId, int salt) {
        // Mixes the horde id, slot and salt. Each salt gives a separate stable value for the same
        // slot, and the value repeats across ticks.
        long value = hordeId.getMostSignificantBits()
                ^ Long.rotateLeft(hordeId.getLeastSignificantBits(), 21)
                ^ (slotId * 0x9E3779B97F4A7C95L)
                ^ (salt * 0xBF58476D1CE4E5B9L);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The top 53 bits are scaled by 2^-53, giving a value in [0, 1).
        return (value >>> 11) * 0x1.0p-53D;
    }

    private static void dropOldPlan(UUID hordeId, long gameTime) {
        HordeMaterializationPlan plan = LATEST_PLANS.get(hordeId);
        if (plan == null || plan.age(gameTime) <= PLAN_RETENTION_TICKS) {
            return;
        }
        // The two-argument remove deletes the plan only if it was not replaced after it was read.
        LATEST_PLANS.remove(hordeId, plan);
        PLAN_DIMENSIONS.remove(hordeId);
        LAST_TERRAIN_REDIRECT_TICK.remove(hordeId);
    }

    /**
     * A formation position and role before terrain snapping. The radius is the slot footprint
     * derived from spacing.
     */
    private record SlotDraft(
            int slotId,
            int cohortId,
            MaterializationRole role,
            double wantedX,
            double wantedZ,
            double directionX,
            double directionZ,
            double radius,
            double priority,
            HordeLodMode lod
    ) {
    }

    private record Direction2(double x, double z) {
        /**
         * Turns counterclockwise in x/z by the given angle, keeping the length.
         */
        private Direction2 rotate(double radians) {
            double sin = Math.sin(radians);
            double cos = Math.cos(radians);
            return new Direction2(x * cos - z * sin, x * sin + z * cos);
        }
    }

    private record AreaQuality(BlockPos center, int samples, int valid, int unknown, double score) {
        /**
         * Recomputed from the counts, with a floor of 1 sample to avoid dividing by zero.
         */
        private double validRatio() {
            return valid / (double) Math.max(1, samples);
        }
    }
}
