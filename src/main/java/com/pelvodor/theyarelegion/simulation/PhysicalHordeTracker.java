/*
 * Reconciles loaded legion zombies with the simulated hordes, discarding any whose horde is
 * missing or depleted, that stray too far or may no longer be physical, or that go over the
 * per-horde or global caps. cleanupLoadedZombies searches columns around each player for which
 * m_6084_() is true and around each horde, sharing one set of seen ids so that a zombie caught by
 * several boxes is judged once. rebuildLoadedZombieRegistry clears the dimension's registry, walks
 * every entity, re-registers valid legion zombies and stamps every horde as scanned. Both return
 * CleanupStats tallies.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

public final class PhysicalHordeTracker {
	private PhysicalHordeTracker() {
	}

	public static CleanupStats cleanupLoadedZombies(ServerLevel level, Map<UUID, SimulatedHorde> hordes, long gameTime) {
		CleanupStats stats = new CleanupStats();
		Set<Integer> seenEntityIds = new HashSet<>();
		// The half-width is at least 16 blocks; each box runs from level.m_141937_() to
		// level.m_151558_() in y, so only horizontal distance limits it.
		double playerRadius = Math.max(16.0, LegionConfig.physicalCleanupSearchRadiusBlocks);
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_()) {
				continue;
			}
			AABB searchBox = new AABB(
					player.m_20185_() - playerRadius,
					level.m_141937_(),
					player.m_20189_() - playerRadius,
					player.m_20185_() + playerRadius,
					level.m_151558_(),
					player.m_20189_() + playerRadius);
			processZombies(level, hordes, stats, seenEntityIds, searchBox, gameTime);
		}

		// Horde boxes reach 32 blocks past the allowed distance, so zombies just beyond the limit
		// are found and reabsorbed. Example: an allowed distance of 96 gives a half-width of 128.
		double hordeRadius = maxAllowedDistanceFromHordeBlocks(level) + 32.0;
		for (SimulatedHorde horde : hordes.values()) {
			AABB searchBox = new AABB(
					horde.x() - hordeRadius,
					level.m_141937_(),
					horde.z() - hordeRadius,
					horde.x() + hordeRadius,
					level.m_151558_(),
					horde.z() + hordeRadius);
			processZombies(level, hordes, stats, seenEntityIds, searchBox, gameTime);
		}
		return stats;
	}

	public static CleanupStats rebuildLoadedZombieRegistry(ServerLevel level, Map<UUID, SimulatedHorde> hordes) {
		CleanupStats stats = new CleanupStats();
		// Clearing first drops registry entries for zombies that are no longer present.
		PhysicalHordeRegistry.clearDimension(level);
		// A copy: a discarded entity leaves the level's entity list at once.
		for (Entity entity : StreamSupport.stream(level.m_8583_().spliterator(), false).toList()) {
			if (entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie) && !zombie.m_213877_()) {
				stats.tracked++;
				UUID hordeId = HordeSpawner.hordeId(zombie).orElse(null);
				SimulatedHorde horde = hordeId == null ? null : hordes.get(hordeId);
				if (horde == null || horde.isDepleted()) {
					discard(zombie);
					stats.orphaned++;
					continue;
				}
				PhysicalHordeRegistry.register(level, zombie, horde.id());
				stats.accepted++;
			}
		}
		// Every horde is stamped, even one with no zombies found, so countIfKnown reports 0 for it
		// until the stamp ages.
		for (SimulatedHorde horde : hordes.values()) {
			PhysicalHordeRegistry.markScanned(level, horde.id());
		}
		return stats;
	}

	private static void processZombies(
			ServerLevel level,
			Map<UUID, SimulatedHorde> hordes,
			CleanupStats stats,
			Set<Integer> seenEntityIds,
			AABB searchBox,
			long gameTime) {
		for (Zombie zombie : level.m_6443_(Zombie.class, searchBox, HordeSpawner::isLegionZombie)) {
			// Set.add returns false for an id already handled by an earlier box.
			if (!seenEntityIds.add(zombie.m_19879_()) || zombie.m_213877_()) {
				continue;
			}
			processZombie(level, zombie, hordes, stats, gameTime);
		}
	}

	private static void processZombie(
			ServerLevel level,
			Zombie zombie,
			Map<UUID, SimulatedHorde> hordes,
			CleanupStats stats,
			long gameTime) {
		stats.tracked++;
		UUID hordeId = HordeSpawner.hordeId(zombie).orElse(null);
		SimulatedHorde horde = hordeId == null ? null : hordes.get(hordeId);
		if (horde == null || horde.isDepleted()) {
			discard(zombie);
			stats.orphaned++;
			return;
		}
		// Registered before the reabsorb and cap checks; discard unregisters it again if it is
		// removed.
		PhysicalHordeRegistry.register(level, zombie, horde.id());

		// Protection skips both reabsorption checks below but not the caps.
		boolean protectedFromReabsorption = isProtectedFromReabsorption(level, zombie, gameTime);
		if (protectedFromReabsorption) {
			stats.protectedFromReabsorption++;
		}

		if (!protectedFromReabsorption && LegionConfig.physicalReabsorbWhenInactive && !HordeSpawner.canHavePhysicalZombies(level, horde)) {
			discard(zombie);
			stats.reabsorbed++;
			return;
		}

		if (!protectedFromReabsorption && distanceToHordeSqr(zombie, horde) > maxDistanceFromHordeSqr(level)) {
			discard(zombie);
			stats.reabsorbed++;
			return;
		}

		// merge counts this zombie toward its horde before the check. Example: with desired 5, the
		// sixth and later zombies of that horde found in this pass are discarded, so boxes
		// searched earlier (players first) decide which ones survive.
		int acceptedForHorde = stats.acceptedByHorde.merge(horde.id(), 1, Integer::sum);
		int desiredForHorde = HordeSpawner.desiredPhysicalZombiesForHorde(horde);
		if (acceptedForHorde > desiredForHorde) {
			discard(zombie);
			stats.overCap++;
			return;
		}

		stats.accepted++;
		// Global cap across all hordes in this pass; the increment is undone so accepted counts
		// only kept zombies.
		if (stats.accepted > LegionConfig.maxPhysicalZombies) {
			discard(zombie);
			stats.overCap++;
			stats.accepted--;
		}
	}

	private static boolean isProtectedFromReabsorption(ServerLevel level, Zombie zombie, long gameTime) {
		long spawnedAt = zombie.getPersistentData().m_128454_(HordeSpawner.PHYSICAL_SPAWNED_AT_TAG);
		int graceTicks = Math.max(0, LegionConfig.physicalReabsorbGraceTicks);
		// Example: grace 100 and spawnedAt 500 protect the zombie through tick 600; at 601 only
		// player distance can protect it. A stored spawn time of 0 or less skips the grace test.
		if (graceTicks > 0 && spawnedAt > 0L && gameTime - spawnedAt <= graceTicks) {
			return true;
		}
		// The safe distance is never below the view-edge spawn distance plus 64 blocks.
		double safeDistance = Math.max(
				LegionConfig.physicalReabsorbPlayerSafeDistanceBlocks,
				HordeSpawner.viewEdgeSpawnDistanceBlocks(level) + 64.0);
		return nearAnyPlayer(level, zombie, safeDistance);
	}

	private static boolean nearAnyPlayer(ServerLevel level, Zombie zombie, double distanceBlocks) {
		// The radius is clamped to at least 1 block and squared once, then compared against
		// player.m_20280_(zombie).
		double distance = Math.max(1.0, distanceBlocks);
		double distanceSqr = distance * distance;
		for (ServerPlayer player : level.m_6907_()) {
			if (player.m_6084_() && player.m_20280_(zombie) <= distanceSqr) {
				return true;
			}
		}
		return false;
	}

	private static double distanceToHordeSqr(Zombie zombie, SimulatedHorde horde) {
		double dx = zombie.m_20185_() - horde.x();
		double dz = zombie.m_20189_() - horde.z();
		// Horizontal distance only; height is ignored.
		return dx * dx + dz * dz;
	}

	private static double maxDistanceFromHordeSqr(ServerLevel level) {
		double distance = maxAllowedDistanceFromHordeBlocks(level);
		return distance * distance;
	}

	private static double maxAllowedDistanceFromHordeBlocks(ServerLevel level) {
		// At least 16 blocks or the configured limit, whichever is larger; with view-edge spawning
		// it can widen. Example: view edge 128 and cluster radius 16 give 176.
		return Math.max(
				Math.max(16.0, LegionConfig.physicalMaxDistanceFromHordeBlocks),
				LegionConfig.physicalSpawnAtViewEdge
						? HordeSpawner.viewEdgeSpawnDistanceBlocks(level) + LegionConfig.physicalSpawnClusterRadiusBlocks + 32.0
						: 0.0);
	}

	private static void discard(Zombie zombie) {
		// Unregistering before m_146870_() removes the id from the registry; a zombie already
		// marked by m_213877_() is left alone, so repeated calls do nothing.
		if (!zombie.m_213877_()) {
			PhysicalHordeRegistry.unregister(zombie);
			zombie.m_146870_();
		}
	}

	/**
	 * protectedFromReabsorption is not an outcome, since protected zombies are also counted as
	 * accepted or overCap. acceptedByHorde also counts zombies discarded for the per-horde cap.
	 */
	public static final class CleanupStats {
		private final Map<UUID, Integer> acceptedByHorde = new HashMap<>();
		private int tracked;
		private int accepted;
		private int orphaned;
		private int reabsorbed;
		private int overCap;
		private int protectedFromReabsorption;

		public int tracked() {
			return this.tracked;
		}

		public int accepted() {
			return this.accepted;
		}

		public int removed() {
			return this.orphaned + this.reabsorbed + this.overCap;
		}

		public int orphaned() {
			return this.orphaned;
		}

		public int reabsorbed() {
			return this.reabsorbed;
		}

		public int overCap() {
			return this.overCap;
		}

		public int protectedFromReabsorption() {
			return this.protectedFromReabsorption;
		}
	}
}
