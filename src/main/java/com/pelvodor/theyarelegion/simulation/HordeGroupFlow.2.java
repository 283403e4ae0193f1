package com.pelvodor.theyarelegion.simulation;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeGroupFlow {
    private static final Map<UUID, Map<Integer, DetachedCohort>> DETACHED_COHORTS = new HashMap<>();
    private static final Map<UUID, ThreatTarget> THREAT_TARGETS = new HashMap<>();

    private record FlowDestination(
            Vec3 position,
            double speedMultiplier,
            double directionX,
            double directionZ,
            double correctionWeight
    ) {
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

    private record FlowField(
            long updatedGameTime,
            Vec3 waypoint,
            Vec3 rally,
            double directionX,
            double directionZ,
            double tangentX,
            double tangentZ
    ) {
    }

    private record DetachedCohort(
            int cohortIndex,
            UUID playerId,
            double targetX,
            double targetZ,
            long expiresAt
    ) {
    }

    private record ThreatTarget(
            UUID entityId,
            double lastKnownX,
            double lastKnownZ,
            long expiresAt
    ) {
    }

    private static boolean updatePassiveAwareness(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        LivingEntity target = zombie.m_5448_();
        long noticeUntil = zombie.getPersistentData().m_128454_("they_are_legion.passive_notice_until");
        if (target instanceof ServerPlayer player
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && noticeUntil >= gameTime) {
            int activeCohorts = rememberDetachedCohort(horde, zombie, player, gameTime);
            return noticePlayerIfEscalated(horde, player, activeCohorts, gameTime);
        }

        zombie.m_6710_(null);

        if (!shouldRunStaggered(zombie, gameTime, LegionConfig.physicalPlayerNoticeScanIntervalTicks)) {
            return false;
        }

        Optional<ServerPlayer> visiblePlayer = nearestVisiblePlayer(level, zombie);
        if (visiblePlayer.isPresent()) {
            ServerPlayer noticedPlayer = visiblePlayer.get();
            zombie.m_6710_(noticedPlayer);
            zombie.getPersistentData().m_128356_(
                    "they_are_legion.passive_notice_until",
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

    private static boolean noticePlayerIfEscalated(SimulatedHorde horde, ServerPlayer player, int activeCohorts, long gameTime) {
        int threshold = Math.max(1, LegionConfig.physicalPlayerNoticeEscalationCohorts);
        if (activeCohorts < threshold) {
            return false;
        }

        HordeFlowStats.increment(HordeFlowStats.Counter.DETACHED_COHORT_ESCALATIONS);
        return horde.escalatePlayerPursuit(player.m_20185_(), player.m_20189_(), activeCohorts, gameTime);
    }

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

    public static int rememberGunfireCohort(SimulatedHorde horde, Zombie zombie, ServerPlayer player, long gameTime) {
        if (horde == null || zombie == null || player == null) {
            return 0;
        }
        return rememberDetachedCohort(horde, zombie, player, gameTime);
    }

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

        double loseDistance = Math.max(16.0, LegionConfig.physicalPlayerNoticeDetachedCohortLoseDistanceBlocks);
        double loseDistanceSqr = loseDistance * loseDistance;
        double hordeDx = player.m_20185_() - horde.x();
        double hordeDz = player.m_20189_() - horde.z();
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

    private static Optional<ServerPlayer> playerInLevel(ServerLevel level, UUID playerId) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20148_().equals(playerId)) {
                return Optional.of(player);
            }
        }
        return Optional.empty();
    }

    public static int engagementCohortIndex(SimulatedHorde horde, Zombie zombie) {
        int physicalScale = Math.max(1, HordeSpawner.desiredPhysicalZombiesForHorde(horde));
        int slot = crowdSlotIndex(zombie, physicalScale);
        int cohortSize = Math.max(1, LegionConfig.physicalPlayerNoticeDetachedCohortSize);
        int cohortIndex = slot / cohortSize;
        zombie.getPersistentData().m_128405_("they_are_legion.engagement_cohort", cohortIndex);
        return cohortIndex;
    }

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

    private static int activeDetachedCohortRecords() {
        int total = 0;
        for (Map<Integer, DetachedCohort> cohorts : DETACHED_COHORTS.values()) {
            total += cohorts.size();
        }
        return total;
    }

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

        Optional<ServerPlayer> nearest = nearestTarget(level, zombie, directRange);
        if (nearest.isPresent()) {
            zombie.m_6710_(nearest.get());
        } else {
            zombie.m_21561_(false);
        }
        return false;
    }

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

        double range = living instanceof ServerPlayer && horde.hasPlayerPursuitMemory(gameTime)
                ? directPlayerEngageRange()
                : externalThreatTargetRange();
        if (zombie.m_20280_(living) > range * range) {
            return Optional.empty();
        }
        return Optional.of(living);
    }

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

    private static boolean isValidExternalThreat(LivingEntity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return !player.m_7500_();
        }
        return !(entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie));
    }

    private static void clearZombieTarget(Zombie zombie) {
        zombie.m_6710_(null);
        zombie.m_21561_(false);
        zombie.m_21573_().m_26573_();
        clearDirectFlowTarget(zombie);
        endMassClimbState(zombie);
    }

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

    private static Optional<FlowDestination> flowDestination(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime) {
        return flowDestination(level, zombie, horde, gameTime, false);
    }

    private static Optional<FlowDestination> flowDestination(ServerLevel level, Zombie zombie, SimulatedHorde horde, long gameTime,
            boolean distantSimplified) {
        if (horde != null && horde.hasPlayerPursuitMemory(gameTime)) {
            Optional<Vec3> breachTarget = activeWallBreachTarget(zombie, gameTime);
            if (breachTarget.isPresent()) {
                Vec3 target = breachTarget.get();
                double dx = target.f_82479_ - zombie.m_20185_();
                double dz = target.f_82481_ - zombie.m_20189_();
                double length = Math.sqrt(dx * dx + dz * dz);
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

        Optional<FlowField> field = flowField(level, horde, gameTime);
        if (field.isEmpty()) {
            return Optional.empty();
        }
        FlowField flow = field.get();

        Optional<ServerPlayer> pursuitPlayer = playerPursuitTarget(level, horde, gameTime);
        if (pursuitPlayer.isPresent()) {
            double formationRadius = formationRadius(horde, distantSimplified);
            return playerPursuitDestination(level, zombie, horde, pursuitPlayer.get(), formationRadius,
                    distantSimplified, gameTime);
        }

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
            if (targetForward < 1.5) {
                wanted = forwardBiasedDestination(zombie, wanted, flow, formationRadius);
                if (forwardOffset > hardCohesionDistance) {
                    speedMultiplier *= 0.9;
                }
                correctionWeight = Math.min(0.45, correctionWeight);
                HordeFlowStats.increment(HordeFlowStats.Counter.REVERSE_PULL_SOFTENED);
            }
        }

        return cheapSurfaceDestination(level, wanted, flow.rally(), speedMultiplier, distantSimplified,
                flow.directionX(), flow.directionZ(), correctionWeight);
    }

}
