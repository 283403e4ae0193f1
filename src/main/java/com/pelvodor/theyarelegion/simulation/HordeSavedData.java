/*
 * Holds one level's persisted horde state: simulated hordes keyed by UUID in insertion order, a
 * heat map, a capped record of player-placed block positions, and the timestamps that pace
 * periodic work. Only hordes, heat cells, the two spawn and cleanup timestamps and the
 * placed-block positions are written by the save method. The login stabilization fields, debug
 * timestamp, rebuild count and cleanup stats restart at their defaults after a load. Each tick
 * decays heat, runs the simulation systems on step ticks, materializes every tick, and then cleans
 * up or spawns physical zombies unless a login registry rebuild is pending.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.async.HordeMaterializationSystem;
import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

public final class HordeSavedData extends SavedData {
	/**
	 * Key under which the level's data storage keeps this instance; get passes it along with load
	 * as the reader and the no-argument constructor as the factory.
	 */
	private static final String DATA_NAME = "they_are_legion_hordes";
	/**
	 * After a login, the physical registry rebuild waits this many ticks, and all physical cleanup
	 * and spawning wait with it.
	 */
	private static final long PLAYER_LOGIN_REGISTRY_REBUILD_DELAY_TICKS = 20L;
	/**
	 * Interval cleanup stays paused until this many ticks after a login, which is longer than the
	 * rebuild delay, so spawning resumes first.
	 */
	private static final long PLAYER_LOGIN_PHYSICAL_STABILIZATION_TICKS = 160L;
	private static final int MAX_TRACKED_PLAYER_PLACED_BLOCKS = 32_768;
	private final Map<UUID, SimulatedHorde> hordes = new LinkedHashMap<>();
	/**
	 * Packed positions whose iteration order runs oldest to newest, because
	 * recordPlayerPlacedBlock moves a repeated position to the end; trimming evicts from the
	 * front.
	 */
	private final LinkedHashSet<Long> playerPlacedBlocks = new LinkedHashSet<>();
	private HeatMap heatMap = new HeatMap();
	private long lastNaturalSpawnAttempt;
	private long lastPhysicalCleanup;
	private long lastPhysicalSpawnDebug;
	/**
	 * Zero means no rebuild is pending; otherwise this is the game time at which the rebuild runs.
	 */
	private long pendingPhysicalRegistryRebuildAt;
	private long physicalStabilizationUntil;
	private int physicalRegistryRebuilds;
	/**
	 * Runtime-only stats from the last cleanup or rebuild; physicalZombieStats reports them.
	 */
	private PhysicalHordeTracker.CleanupStats lastCleanupStats = new PhysicalHordeTracker.CleanupStats();

	public static HordeSavedData get(ServerLevel level) {
		return level.m_8895_().m_164861_(HordeSavedData::load, HordeSavedData::new, DATA_NAME);
	}

	public static HordeSavedData load(CompoundTag tag) {
		HordeSavedData data = new HordeSavedData();
		// Type id 10 selects compound entries; a later entry with a duplicate horde id replaces
		// the earlier one in the map.
		ListTag hordeList = tag.m_128437_("hordes", 10);
		for (int i = 0; i < hordeList.size(); i++) {
			SimulatedHorde horde = SimulatedHorde.load(hordeList.m_128728_(i));
			data.hordes.put(horde.id(), horde);
		}
		data.heatMap = HeatMap.load(tag);
		data.lastNaturalSpawnAttempt = tag.m_128454_("last_natural_spawn_attempt");
		data.lastPhysicalCleanup = tag.m_128454_("last_physical_cleanup");
		for (long packedPos : tag.m_128467_("player_placed_blocks")) {
			data.playerPlacedBlocks.add(packedPos);
		}
		// A saved array larger than the cap is cut back to the newest positions here.
		data.trimTrackedPlayerPlacedBlocks();
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag hordeList = new ListTag();
		for (SimulatedHorde horde : hordes.values()) {
			hordeList.add(horde.save());
		}
		tag.m_128365_("hordes", hordeList);
		tag.m_128365_("heat_cells", heatMap.save());
		tag.m_128356_("last_natural_spawn_attempt", lastNaturalSpawnAttempt);
		tag.m_128356_("last_physical_cleanup", lastPhysicalCleanup);
		// The array keeps iteration order, so the eviction order survives a save and reload.
		tag.m_128388_("player_placed_blocks", playerPlacedBlocks.stream().mapToLong(Long::longValue).toArray());
		return tag;
	}

	public void tick(ServerLevel level) {
		if (!LegionConfig.enableHordes) {
			return;
		}

		long gameTime = level.m_46467_();
		// Heat decays on every tick, before any step logic reads it.
		heatMap.decayAll(gameTime);
		if (gameTime % 200L == 0L) {
			HordePursuitCoordinator.prune(gameTime);
		}
		boolean dirty = false;
		// The max guards against a zero or negative step setting causing modulo by zero; with a
		// value of 20, steps run at game times 0, 20, 40 and so on.
		boolean simulationStep = gameTime % Math.max(1, LegionConfig.ticksPerSimulationStep) == 0L;
		if (simulationStep) {
			dirty |= BaseHeatTracker.tick(level, this, gameTime);
			long pathPerfStart = LegionPerf.begin();
			HordePathSystem.tick(level, hordes.values(), gameTime);
			LegionPerf.record(LegionPerf.ASYNC_PATH_TICK, pathPerfStart);
			for (SimulatedHorde horde : hordes.values()) {
				dirty |= horde.tick(level, heatMap, gameTime);
			}
			dirty |= PlayerBaseSiegeTracker.tick(level, hordes.values(), gameTime);
			dirty |= HordeEnvironmentPressureTracker.tick(level, hordes, gameTime);
			dirty |= maybeSpawnNaturalHorde(level, gameTime);
		}
		// Materialization runs every tick, not only on simulation steps.
		long materializationPerfStart = LegionPerf.begin();
		dirty |= HordeMaterializationSystem.tick(level, hordes.values(), gameTime);
		LegionPerf.record(LegionPerf.MATERIALIZATION_TICK, materializationPerfStart);
		// Returns true while a login rebuild is still pending, which skips both cleanup and
		// spawning for that tick.
		boolean delayingPhysicalEntityChanges = stabilizePhysicalRegistryIfNeeded(level, gameTime);
		if (!delayingPhysicalEntityChanges) {
			cleanupPhysicalZombies(level, gameTime);
			dirty |= spawnPhysicalZombies(level, gameTime);
		}
		if (dirty) {
			m_77762_();
		}
	}

	public Optional<SimulatedHorde> createHorde(ServerLevel level, double x, double z, int size) {
		// The count cap is checked before size clamping, so a full map rejects any request. Size
		// is clamped into 1 to maxHordeSize, so 0 becomes 1.
		if (hordes.size() >= LegionConfig.maxHordes) {
			return Optional.empty();
		}

		int clampedSize = Mth.m_14045_(size, 1, LegionConfig.maxHordeSize);
		SimulatedHorde horde = SimulatedHorde.create(level, x, z, clampedSize, level.f_46441_, level.m_46467_());
		hordes.put(horde.id(), horde);
		m_77762_();
		return Optional.of(horde);
	}

	public void stabilizePhysicalZombiesAfterPlayerLogin(long gameTime) {
		if (!LegionConfig.enableHordes) {
			return;
		}

		long rebuildAt = gameTime + PLAYER_LOGIN_REGISTRY_REBUILD_DELAY_TICKS;
		// An earlier pending rebuild is kept. For example, with a rebuild pending at 1020, a login
		// at 1010 computes 1030 and leaves 1020 in place.
		if (pendingPhysicalRegistryRebuildAt <= 0L || pendingPhysicalRegistryRebuildAt > rebuildAt) {
			pendingPhysicalRegistryRebuildAt = rebuildAt;
		}
		physicalStabilizationUntil = Math.max(physicalStabilizationUntil, gameTime + PLAYER_LOGIN_PHYSICAL_STABILIZATION_TICKS);
		// Moving the cleanup timestamp forward restarts the cleanup interval from the login tick.
		lastPhysicalCleanup = Math.max(lastPhysicalCleanup, gameTime);
	}

	Optional<SimulatedHorde> createNaturalHorde(ServerLevel level, double x, double z, int size) {
		return createHorde(level, x, z, size);
	}

	public void addActivity(BlockPos pos, double heatAmount, double noiseAmount, long gameTime) {
		heatMap.addActivity(pos, heatAmount, noiseAmount, gameTime);
		// The dirty call runs on every activity report, even when the heat map changes nothing
		// visible.
		m_77762_();
	}

	public Optional<HeatCell> heatCellAt(BlockPos pos, long gameTime) {
		return heatMap.cellAt(pos, gameTime);
	}

	public void recordPlayerPlacedBlock(BlockPos pos) {
		if (pos == null) {
			return;
		}
		long packedPos = pos.m_121878_();
		// Remove-then-add moves an existing position to the newest end, so re-placed blocks are
		// evicted last.
		playerPlacedBlocks.remove(packedPos);
		playerPlacedBlocks.add(packedPos);
		trimTrackedPlayerPlacedBlocks();
		m_77762_();
	}

	public void forgetPlayerPlacedBlock(BlockPos pos) {
		if (pos == null) {
			return;
		}
		// Only marks dirty when the position was actually tracked.
		if (playerPlacedBlocks.remove(pos.m_121878_())) {
			m_77762_();
		}
	}

	public boolean isPlayerPlacedBlock(BlockPos pos) {
		return pos != null && playerPlacedBlocks.contains(pos.m_121878_());
	}

	public boolean hasPlayerPlacedConstructionNear(BlockPos center, int horizontalRadius, int belowBlocks, int aboveBlocks) {
		if (center == null || playerPlacedBlocks.isEmpty()) {
			return false;
		}

		// Negative extents count as zero. The scan checks (2h+1)²·(below+above+1) positions; for
		// example h=2, below=1 and above=3 give 5·5·5 = 125 lookups, stopping at the first hit.
		int horizontal = Math.max(0, horizontalRadius);
		int below = Math.max(0, belowBlocks);
		int above = Math.max(0, aboveBlocks);
		for (int dx = -horizontal; dx <= horizontal; dx++) {
			for (int dz = -horizontal; dz <= horizontal; dz++) {
				for (int dy = -below; dy <= above; dy++) {
					if (playerPlacedBlocks.contains(center.m_7918_(dx, dy, dz).m_121878_())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String constructionStats() {
		return "construction playerPlacedBlocks=" + playerPlacedBlocks.size();
	}

	public List<HeatCell> strongestHeatCells(double x, double z, int maxDistanceChunks, int limit, long gameTime) {
		return heatMap.strongestCells(x, z, maxDistanceChunks, limit, gameTime);
	}

	/**
	 * The count is taken before clearing. The static path, materialization, group-flow and
	 * registry state is dropped too, while the heat map and placed blocks stay.
	 */
	public int clearHordes() {
		int removed = hordes.size();
		hordes.clear();
		HordePathSystem.clear();
		HordeMaterializationSystem.clear();
		HordeGroupFlow.clearRuntimeState();
		PhysicalHordeRegistry.clearAll();
		m_77762_();
		return removed;
	}

	public Optional<Integer> removePopulation(UUID hordeId, int amount) {
		SimulatedHorde horde = hordes.get(hordeId);
		if (horde == null) {
			return Optional.empty();
		}

		// The size read after removal is returned even when the horde is depleted and removed. An
		// unknown id returns empty and marks nothing.
		horde.removePopulation(amount);
		int remaining = horde.size();
		if (horde.isDepleted()) {
			hordes.remove(hordeId);
			HordeMaterializationSystem.clear(hordeId);
			PhysicalHordeRegistry.clearHorde(hordeId);
		}
		m_77762_();
		return Optional.of(remaining);
	}

	public Optional<SimulatedHorde> nearestHorde(double x, double z) {
		// Compares squared horizontal distance; returns empty when no hordes exist.
		return hordes.values().stream().min(Comparator.comparingDouble(horde -> horde.distanceToSqr(x, z)));
	}

	public Optional<SimulatedHorde> horde(UUID id) {
		return Optional.ofNullable(hordes.get(id));
	}

	public List<SimulatedHorde> nearestHordes(double x, double z, int limit) {
		// The sort is stable, so hordes at equal distance keep insertion order.
		return hordes.values().stream()
				.sorted(Comparator.comparingDouble(horde -> horde.distanceToSqr(x, z)))
				.limit(limit)
				.toList();
	}

	public int countHordesNear(double x, double z, double radiusBlocks) {
		double radiusSqr = radiusBlocks * radiusBlocks;
		int count = 0;
		for (SimulatedHorde horde : hordes.values()) {
			// The radius is inclusive; a horde exactly at radiusBlocks counts.
			if (horde.distanceToSqr(x, z) <= radiusSqr) {
				count++;
			}
		}
		return count;
	}

	public int alertHordesNear(BlockPos pos, double radiusBlocks, double signal, long gameTime) {
		return alertHordesNear(pos, radiusBlocks, signal, null, gameTime);
	}

	public int alertHordesNear(BlockPos pos, double radiusBlocks, double signal, LivingEntity threat, long gameTime) {
		// The radius is floored at 1 block. A non-positive signal returns 0 before any horde is
		// touched or marked dirty.
		double radius = Math.max(1.0, radiusBlocks);
		double radiusSqr = radius * radius;
		double alertSignal = Math.max(0.0, signal);
		if (alertSignal <= 0.0) {
			return 0;
		}

		int alerted = 0;
		// Distances are measured from the block's center, not its corner.
		double x = pos.m_123341_() + 0.5;
		double z = pos.m_123343_() + 0.5;
		for (SimulatedHorde horde : hordes.values()) {
			if (horde.isDepleted() || horde.distanceToSqr(x, z) > radiusSqr) {
				continue;
			}

			horde.provoke(x, z, alertSignal, gameTime);
			if (threat != null) {
				HordeGroupFlow.rememberThreat(horde, threat, gameTime);
			}
			alerted++;
		}
		if (alerted > 0) {
			m_77762_();
		}
		return alerted;
	}

	/**
	 * The first pass finds legion zombies of live hordes within a horizontal circle, using a
	 * full-height box, and records their distinct engagement cohorts along with threat and gunfire
	 * memory. The second pass escalates a horde when a player fired and the signal is positive, or
	 * when at least escalationCohorts distinct cohorts were hit. For example, with a threshold of
	 * 3 and no player, 2 cohorts only raise noise interest by 0.03, while 3 provoke the horde.
	 * Returns the number of escalated hordes.
	 */
	public int alertPhysicalCohortsNearGunfire(ServerLevel level, BlockPos pos, double radiusBlocks, int escalationCohorts, double signal, LivingEntity threat, long gameTime) {
		double radius = Math.max(1.0, radiusBlocks);
		double radiusSqr = radius * radius;
		double x = pos.m_123341_() + 0.5;
		double z = pos.m_123343_() + 0.5;
		AABB searchBox = new AABB(x - radius, level.m_141937_(), z - radius, x + radius, level.m_151558_(), z + radius);
		Map<UUID, Set<Integer>> cohortsByHorde = new HashMap<>();
		Map<UUID, SimulatedHorde> touchedHordes = new HashMap<>();
		ServerPlayer shooter = threat instanceof ServerPlayer player ? player : null;

		for (Zombie zombie : level.m_6443_(Zombie.class, searchBox, HordeSpawner::isLegionZombie)) {
			double dx = zombie.m_20185_() - x;
			double dz = zombie.m_20189_() - z;
			// The box is square, so corner zombies outside the circular radius are dropped here.
			if (dx * dx + dz * dz > radiusSqr) {
				continue;
			}

			Optional<UUID> maybeHordeId = HordeSpawner.hordeId(zombie);
			if (maybeHordeId.isEmpty()) {
				continue;
			}

			SimulatedHorde horde = hordes.get(maybeHordeId.get());
			if (horde == null || horde.isDepleted()) {
				continue;
			}
			touchedHordes.put(horde.id(), horde);
			int cohortIndex = HordeGroupFlow.engagementCohortIndex(horde, zombie);
			cohortsByHorde.computeIfAbsent(horde.id(), ignored -> new HashSet<>()).add(cohortIndex);
			if (shooter != null) {
				HordeGroupFlow.rememberGunfireCohort(horde, zombie, shooter, gameTime);
				HordeGroupFlow.rememberThreat(horde, shooter, gameTime);
				HordeGroupFlow.forcePlayerPursuitTarget(horde, zombie, shooter, gameTime);
			} else if (threat != null) {
				HordeGroupFlow.rememberThreat(horde, threat, gameTime);
			}
		}

		int escalated = 0;
		int threshold = Math.max(1, escalationCohorts);
		double alertSignal = Math.max(0.0, signal);
		for (Map.Entry<UUID, Set<Integer>> entry : cohortsByHorde.entrySet()) {
			SimulatedHorde horde = touchedHordes.get(entry.getKey());
			if (horde == null) {
				continue;
			}

			int affectedCohorts = entry.getValue().size();
			boolean playerGunfire = shooter != null && affectedCohorts > 0 && alertSignal > 0.0;
			if ((affectedCohorts >= threshold && alertSignal > 0.0) || playerGunfire) {
				if (shooter != null) {
					// The pursuit strength is at least the threshold, or the affected cohort count
					// if that is larger.
					HordePursuitCoordinator.forcePlayerPursuit(level, horde, shooter, Math.max(threshold, affectedCohorts), gameTime);
					HordeGroupFlow.forceHordePursuitFlowRefresh(horde);
				} else {
					horde.provoke(x, z, alertSignal, gameTime);
				}
				// Escalated hordes lose their physical spawn anchor whether the pursuit is
				// player-driven or position-driven.
				horde.clearPhysicalSpawnAnchor();
				escalated++;
			} else if (affectedCohorts > 0) {
				horde.adjustNoiseInterest(0.03);
			}
		}

		// Marks dirty when any horde was touched, even if none escalated.
		if (!cohortsByHorde.isEmpty()) {
			m_77762_();
		}
		return escalated;
	}

	/**
	 * Only acts for a legion zombie whose horde exists and is not depleted, and returns false
	 * otherwise. Forced pursuit uses at least 3 cohorts and the signal is floored at 3. Activity
	 * at the player splits 35% heat and 65% noise, so a signal of 3 gives 1.05 heat and 1.95
	 * noise.
	 */
	public boolean alertHordeFromDirectPlayerHit(ServerLevel level, Zombie zombie, ServerPlayer player, double signal, long gameTime) {
		if (level == null || zombie == null || player == null || !HordeSpawner.isLegionZombie(zombie)) {
			return false;
		}

		Optional<UUID> maybeHordeId = HordeSpawner.hordeId(zombie);
		if (maybeHordeId.isEmpty()) {
			return false;
		}

		SimulatedHorde horde = hordes.get(maybeHordeId.get());
		if (horde == null || horde.isDepleted()) {
			return false;
		}

		int escalationCohorts = Math.max(3, LegionConfig.physicalPlayerNoticeEscalationCohorts);
		HordePursuitCoordinator.forcePlayerPursuit(level, horde, player, escalationCohorts, gameTime);
		horde.clearPhysicalSpawnAnchor();
		HordeGroupFlow.forceHordePursuitFlowRefresh(horde);
		HordeGroupFlow.forcePlayerPursuitTarget(horde, zombie, player, gameTime);
		double alertSignal = Math.max(3.0, signal);
		addActivity(player.m_20183_(), alertSignal * 0.35, alertSignal * 0.65, gameTime);
		// Converts chunks to blocks with a minimum of one chunk; 8 chunks give 128 blocks, and the
		// local impact radius is then min(128, 96) = 96.
		double radiusBlocks = Math.max(1, LegionConfig.taczGunfireAlertRadiusChunks) * 16.0;
		double localImpactRadius = Math.min(radiusBlocks, 96.0);
		// A threshold of 1 lets a single hit cohort escalate. The zombie's surroundings are
		// alerted first, then the player's, then simulated hordes around the player.
		alertPhysicalCohortsNearGunfire(level, zombie.m_20183_(), localImpactRadius, 1, alertSignal, player, gameTime);
		alertPhysicalCohortsNearGunfire(level, player.m_20183_(), radiusBlocks, 1, alertSignal, player, gameTime);
		alertHordesNear(player.m_20183_(), radiusBlocks, alertSignal, player, gameTime);
		m_77762_();
		return true;
	}

	public int hordeCount() {
		return hordes.size();
	}

	public int totalPopulation() {
		// Sums simulated sizes across all hordes, whether or not they are materialized.
		return hordes.values().stream().mapToInt(SimulatedHorde::size).sum();
	}

	public int heatCellCount() {
		return heatMap.size();
	}

	public String physicalZombieStats() {
		// Reflects whichever ran last, interval cleanup or login rebuild.
		return "physical tracked=" + lastCleanupStats.tracked()
				+ ", kept=" + lastCleanupStats.accepted()
				+ ", removed=" + lastCleanupStats.removed()
				+ " (orphans=" + lastCleanupStats.orphaned()
				+ ", reabsorbed=" + lastCleanupStats.reabsorbed()
				+ ", caps=" + lastCleanupStats.overCap()
				+ ", protected=" + lastCleanupStats.protectedFromReabsorption()
				+ "), registryRebuilds=" + physicalRegistryRebuilds;
	}

	public String asyncPathStats() {
		return HordePathSystem.statsLine();
	}

	public String materializationStats() {
		return HordeMaterializationSystem.statsLine();
	}

	// Evicts the oldest recorded positions first (insertion order).
	private void trimTrackedPlayerPlacedBlocks() {
		Iterator<Long> iterator = playerPlacedBlocks.iterator();
		// For example, 32,770 entries lose the 2 oldest; a set at or under the cap is left
		// unchanged.
		while (playerPlacedBlocks.size() > MAX_TRACKED_PLAYER_PLACED_BLOCKS && iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	private boolean maybeSpawnNaturalHorde(ServerLevel level, long gameTime) {
		if (!NaturalHordeSpawner.shouldAttempt(level, gameTime, lastNaturalSpawnAttempt)) {
			return false;
		}

		// The timestamp is set before trySpawn, and true is returned whatever trySpawn does,
		// because the saved timestamp changed.
		lastNaturalSpawnAttempt = gameTime;
		NaturalHordeSpawner.trySpawn(level, this, gameTime);
		return true;
	}

	private void cleanupPhysicalZombies(ServerLevel level, long gameTime) {
		if (gameTime < physicalStabilizationUntil) {
			return;
		}
		// The interval is floored at 20 ticks, so a setting of 10 still waits 20 ticks between
		// cleanups.
		if (gameTime - lastPhysicalCleanup < Math.max(20, LegionConfig.physicalCleanupIntervalTicks)) {
			return;
		}

		lastPhysicalCleanup = gameTime;
		lastCleanupStats = PhysicalHordeTracker.cleanupLoadedZombies(level, hordes, gameTime);
	}

	private boolean stabilizePhysicalRegistryIfNeeded(ServerLevel level, long gameTime) {
		// Returns true only while waiting for a scheduled rebuild. On the rebuild tick it clears
		// the schedule, rebuilds, and returns false so the tick continues.
		if (pendingPhysicalRegistryRebuildAt <= 0L) {
			return false;
		}
		if (gameTime < pendingPhysicalRegistryRebuildAt) {
			return true;
		}

		pendingPhysicalRegistryRebuildAt = 0L;
		lastCleanupStats = PhysicalHordeTracker.rebuildLoadedZombieRegistry(level, hordes);
		// Resetting the cleanup timestamp stops an interval cleanup from immediately following the
		// rebuild.
		lastPhysicalCleanup = gameTime;
		physicalRegistryRebuilds++;
		return false;
	}

	private boolean spawnPhysicalZombies(ServerLevel level, long gameTime) {
		long perfStart = LegionPerf.begin();
		try {
			return spawnPhysicalZombiesMeasured(level, gameTime);
		} finally {
			LegionPerf.record(LegionPerf.PHYSICAL_SPAWN_TICK, perfStart);
		}
	}

	private boolean spawnPhysicalZombiesMeasured(ServerLevel level, long gameTime) {
		// Any non-positive cap disables spawning entirely, with a rate-limited debug line.
		if (LegionConfig.maxPhysicalZombies <= 0
				|| LegionConfig.maxPhysicalZombiesPerHorde <= 0
				|| LegionConfig.desiredPhysicalZombiesPerHorde <= 0) {
			debugPhysicalSpawn(level, gameTime, "physical spawning disabled by caps: dimension=" + LegionConfig.maxPhysicalZombies
					+ " perHorde=" + LegionConfig.maxPhysicalZombiesPerHorde
					+ " desiredPerHorde=" + LegionConfig.desiredPhysicalZombiesPerHorde);
			return false;
		}

		List<SimulatedHorde> activeHordes = new ArrayList<>();
		SimulatedHorde nearestRejected = null;
		double nearestRejectedDistance = Double.POSITIVE_INFINITY;
		for (SimulatedHorde horde : hordes.values()) {
			if (HordeSpawner.canHavePhysicalZombies(level, horde)) {
				activeHordes.add(horde);
			} else if (horde.lastKnownPlayerDistanceChunks() >= 0.0 && horde.lastKnownPlayerDistanceChunks() < nearestRejectedDistance) {
				nearestRejected = horde;
				nearestRejectedDistance = horde.lastKnownPlayerDistanceChunks();
			}
		}

		if (activeHordes.isEmpty()) {
			if (nearestRejected != null) {
				debugPhysicalSpawn(level, gameTime, "no materializable hordes. nearestRejected=" + nearestRejected.id() + " " + HordeSpawner.materializationDebug(level, nearestRejected));
			} else {
				debugPhysicalSpawn(level, gameTime, "no materializable hordes and no player distance known");
			}
			return false;
		}

		Map<UUID, Integer> physicalCounts = new LinkedHashMap<>();
		int totalPhysical = 0;
		for (SimulatedHorde horde : activeHordes) {
			// Only active hordes are counted toward the global total.
			int count = HordeSpawner.countHordeZombies(level, horde);
			physicalCounts.put(horde.id(), count);
			totalPhysical += count;
		}

		// For example, a cap of 60 with 45 present leaves 15. Hordes are served in map order, so
		// earlier hordes can use up the budget before later ones get a turn.
		int remainingGlobalBudget = Math.max(0, LegionConfig.maxPhysicalZombies - totalPhysical);
		if (remainingGlobalBudget <= 0) {
			debugPhysicalSpawn(level, gameTime, "global physical cap reached: totalPhysical=" + totalPhysical + " cap=" + LegionConfig.maxPhysicalZombies);
		}
		boolean spawnedAny = false;
		for (SimulatedHorde horde : activeHordes) {
			if (remainingGlobalBudget <= 0) {
				break;
			}

			int spawned = HordeSpawner.spawnBurst(level, horde, physicalCounts.getOrDefault(horde.id(), 0), remainingGlobalBudget, gameTime);
			if (spawned > 0) {
				remainingGlobalBudget -= spawned;
				spawnedAny = true;
			}
		}

		return spawnedAny;
	}

	private void debugPhysicalSpawn(ServerLevel level, long gameTime, String message) {
		// Messages arriving within 40 ticks of the last logged one are dropped, not queued.
		if (!LegionConfig.debugSpawnLogging || gameTime - lastPhysicalSpawnDebug < 40L) {
			return;
		}

		lastPhysicalSpawnDebug = gameTime;
		TheyAreLegion.LOGGER.info("[HordeSpawnDebug] dimension={} {}", level.m_46472_().m_135782_(), message);
	}
}
