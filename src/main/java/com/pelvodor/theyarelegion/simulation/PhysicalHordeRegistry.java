/*
 * Keeps, per dimension, an index from entity id to horde id and from horde id to its set of entity
 * ids, so a horde's physical zombie count can be read without scanning the world. Each dimension
 * has its own DimensionRegistry, created lazily by register or markScanned and held in a
 * concurrent map. A count is trusted only after markScanned has stamped the horde with a game
 * time, and only while that stamp is recent; otherwise countIfKnown returns empty so the caller
 * must scan. resetHorde and clearHorde drop one horde, and clearDimension and clearAll drop whole
 * registries.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public final class PhysicalHordeRegistry {
	/**
	 * One registry per dimension key; entries appear on the first register or markScanned and go
	 * away only through clearDimension or clearAll.
	 */
	private static final Map<ResourceKey<Level>, DimensionRegistry> DIMENSIONS = new ConcurrentHashMap<>();

	private PhysicalHordeRegistry() {
	}

	public static void register(ServerLevel level, Zombie zombie, UUID hordeId) {
		// A null horde id, or a zombie for which m_213877_() is true, is ignored and creates no
		// dimension registry.
		if (hordeId == null || zombie.m_213877_()) {
			return;
		}
		registry(level).register(zombie.m_19879_(), hordeId);
	}

	public static void unregister(Entity entity) {
		if (!(entity.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		// Uses get rather than computeIfAbsent, so unregistering never creates an empty registry.
		DimensionRegistry registry = DIMENSIONS.get(level.m_46472_());
		if (registry != null) {
			registry.unregister(entity.m_19879_());
		}
	}

	public static OptionalInt countIfKnown(ServerLevel level, UUID hordeId) {
		DimensionRegistry registry = DIMENSIONS.get(level.m_46472_());
		if (registry == null) {
			return OptionalInt.empty();
		}
		return registry.countIfKnown(hordeId, level.m_46467_());
	}

	public static void markScanned(ServerLevel level, UUID hordeId) {
		registry(level).markKnown(hordeId, level.m_46467_());
	}

	/**
	 * Clears the horde in this level's dimension only; clearHorde below clears it in every
	 * dimension.
	 */
	public static void resetHorde(ServerLevel level, UUID hordeId) {
		DimensionRegistry registry = DIMENSIONS.get(level.m_46472_());
		if (registry != null) {
			registry.clearHorde(hordeId);
		}
	}

	public static void clearHorde(UUID hordeId) {
		for (DimensionRegistry registry : DIMENSIONS.values()) {
			registry.clearHorde(hordeId);
		}
	}

	public static void clearAll() {
		DIMENSIONS.clear();
	}

	public static void clearDimension(ServerLevel level) {
		DIMENSIONS.remove(level.m_46472_());
	}

	public static String statsLine(ServerLevel level) {
		DimensionRegistry registry = DIMENSIONS.get(level.m_46472_());
		if (registry == null) {
			return "physicalRegistry hordes=0, zombies=0, known=0";
		}
		return registry.statsLine();
	}

	private static DimensionRegistry registry(ServerLevel level) {
		return DIMENSIONS.computeIfAbsent(level.m_46472_(), ignored -> new DimensionRegistry());
	}

	private static final class DimensionRegistry {
		private final Map<UUID, IntSet> entityIdsByHorde = new HashMap<>();
		private final Map<UUID, Long> lastScannedByHorde = new HashMap<>();
		private final Int2ObjectOpenHashMap<UUID> hordeIdByEntityId = new Int2ObjectOpenHashMap<>();
		private final Set<UUID> knownHordes = new HashSet<>();

		/**
		 * If the entity was under another horde, it is first removed from that horde's set, so an
		 * id sits in at most one set. Example: entity 7 in horde A, then register(7, B) removes 7
		 * from A, dropping A's set if it empties, and adds 7 to B.
		 */
		private synchronized void register(int entityId, UUID hordeId) {
			UUID previous = hordeIdByEntityId.put(entityId, hordeId);
			if (previous != null && !previous.equals(hordeId)) {
				removeFromHorde(previous, entityId);
			}
			this.entityIdsByHorde.computeIfAbsent(hordeId, ignored -> new IntOpenHashSet()).add(entityId);
			this.knownHordes.add(hordeId);
		}

		private synchronized void unregister(int entityId) {
			UUID hordeId = hordeIdByEntityId.remove(entityId);
			if (hordeId != null) {
				removeFromHorde(hordeId, entityId);
				// The horde stays known after losing a zombie, so with a fresh scan stamp
				// countIfKnown still reports a number, possibly 0, instead of empty.
				this.knownHordes.add(hordeId);
			}
		}

		private synchronized OptionalInt countIfKnown(UUID hordeId, long gameTime) {
			if (!this.knownHordes.contains(hordeId)) {
				return OptionalInt.empty();
			}
			Long lastScanned = this.lastScannedByHorde.get(hordeId);
			// Freshness window of at least 40 ticks. Example: interval 20 gives maxAge 40, and a
			// scan at tick 1000 is trusted up to tick 1040 and not at 1041. A horde known only
			// through register has no stamp and yields empty.
			long maxAge = Math.max(40L, LegionConfig.physicalCleanupIntervalTicks);
			if (lastScanned != null && lastScanned >= 0L && lastScanned + maxAge >= gameTime) {
				IntSet entityIds = this.entityIdsByHorde.get(hordeId);
				return OptionalInt.of(entityIds == null ? 0 : entityIds.size());
			}
			return OptionalInt.empty();
		}

		private synchronized void markKnown(UUID hordeId, long gameTime) {
			this.knownHordes.add(hordeId);
			this.lastScannedByHorde.put(hordeId, gameTime);
		}

		private synchronized void clearHorde(UUID hordeId) {
			IntSet entityIds = this.entityIdsByHorde.remove(hordeId);
			if (entityIds != null) {
				// The entity ids are also removed from the reverse map, so no entity keeps
				// pointing at a horde that has no set.
				for (int entityId : entityIds) {
					this.hordeIdByEntityId.remove(entityId);
				}
			}
			this.lastScannedByHorde.remove(hordeId);
			this.knownHordes.remove(hordeId);
		}

		private synchronized String statsLine() {
			int zombies = 0;
			for (IntSet ids : this.entityIdsByHorde.values()) {
				zombies += ids.size();
			}
			// hordes counts only hordes with a non-empty set, while known also includes scanned or
			// emptied hordes.
			return String.format(Locale.ROOT, "physicalRegistry hordes=%d, zombies=%d, known=%d",
					this.entityIdsByHorde.size(), zombies, this.knownHordes.size());
		}

		/**
		 * Not synchronized itself; it is called only from the synchronized register and
		 * unregister, which already hold the lock.
		 */
		private void removeFromHorde(UUID hordeId, int entityId) {
			IntSet entityIds = this.entityIdsByHorde.get(hordeId);
			if (entityIds == null) {
				return;
			}
			entityIds.remove(entityId);
			// Empty sets are removed so that entityIdsByHorde holds only populated hordes.
			if (entityIds.isEmpty()) {
				this.entityIdsByHorde.remove(hordeId);
			}
		}
	}
}
