/*
 * Turns crowds of horde zombies near players into damage that builds up on the blocks they push
 * against, and breaks a block once its pressure reaches a threshold set by its material. On each
 * scan, tick does four steps in order. collectPressureSamples groups zombies by target block.
 * applyPressure adds weighted pressure and may destroy blocks. decayUntouched drains or drops
 * states that were not sampled. pruneOverflow caps how many blocks are tracked. Block pressure is
 * kept in one static map keyed by dimension and position and shared across levels and calls, while
 * static LongAdder counters feed statsLine until resetStats clears them.
 */
package com.pelvodor.theyarelegion.simulation;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HordeEnvironmentPressureTracker {
    /**
     * An unsampled state whose lastTouched is more than this many game ticks old is dropped in
     * decayUntouched, whatever pressure it still holds.
     */
    private static final int PRESSURE_MEMORY_TICKS = 6_000;
    /**
     * Upper bound on the crowd multiplier; with the 0.6 square-root factor it is reached only when
     * crowdRatio is at least about 11.1.
     */
    private static final double MAX_CROWD_PRESSURE_MULTIPLIER = 3.0;
    /**
     * States are created in applyPressure and removed on a break, on age, on decay to zero, when
     * the block stops being damageable, on overflow eviction or by a reset.
     */
    private static final Map<PressureKey, BlockPressureState> BLOCK_PRESSURE = new HashMap<>();
    /**
     * These counters only grow between calls to resetStats and are reported by statsLine.
     */
    private static final LongAdder SCANS = new LongAdder();
    private static final LongAdder PRESSURE_SAMPLES = new LongAdder();
    private static final LongAdder CANDIDATES = new LongAdder();
    private static final LongAdder PRESSURE_TICKS = new LongAdder();
    private static final LongAdder BLOCKS_BROKEN = new LongAdder();
    private static final DamageRejectionStats DAMAGE_REJECTS = new DamageRejectionStats();
    private static final LongAdder PRUNED_STATES = new LongAdder();
    /**
     * Holds the material and coordinates of the most recent successful break as built in
     * destroyBlock; only resetStats sets it back to none.
     */
    private static String lastBreak = "none";

    private HordeEnvironmentPressureTracker() {
    }

    /**
     * Returns true only when at least one block was destroyed in this call. Turning the feature
     * off clears all tracked pressure at once instead of letting it decay, so turning it back on
     * starts from zero. The scan interval is also the elapsed time credited to pressure and decay:
     * interval 20 adds 20 ticks times the crowd multiplier per scan.
     */
    public static boolean tick(ServerLevel level, Map<UUID, SimulatedHorde> hordes, long gameTime) {
        if (!LegionConfig.environmentBlockDamageEnabled) {
            if (!BLOCK_PRESSURE.isEmpty()) {
                BLOCK_PRESSURE.clear();
            }
            return false;
        }

        // A configured interval of zero or less becomes 1, so the modulo never divides by zero and
        // the scan runs every tick.
        int interval = Math.max(1, LegionConfig.environmentBlockDamageScanIntervalTicks);
        if (gameTime % interval != 0L) {
            return false;
        }

        SCANS.increment();
        Map<PressureKey, PressureSample> samples = collectPressureSamples(level, hordes);
        // Every sampled block is spared from decay this scan, even one that gets no pressure
        // because its crowd is below the material minimum.
        Set<PressureKey> touched = new HashSet<>(samples.keySet());
        boolean changed = applyPressure(level, samples, interval, gameTime);
        decayUntouched(level, touched, interval, gameTime);
        // Overflow pruning runs after decay, so entries decay has already removed do not count
        // against the cap.
        pruneOverflow();
        return changed;
    }

    /**
     * The reject counts cover every classifier rejection seen by materialProfile, including the
     * many probes made while searching for targets, not only blocks that received pressure.
     */
    public static String statsLine() {
        return "envDamage scans=" + SCANS.sum()
                + ", samples=" + PRESSURE_SAMPLES.sum()
                + ", candidates=" + CANDIDATES.sum()
                + ", pressureTicks=" + PRESSURE_TICKS.sum()
                + ", blocksBroken=" + BLOCKS_BROKEN.sum()
                + ", activeBlocks=" + BLOCK_PRESSURE.size()
                + ", maxBlockPressure=" + maxPressureLine()
                + ", protectedRejects=" + DAMAGE_REJECTS.count(HordeBlockClassifier.BlockDamageRejectReason.PROTECTED)
                + ", naturalTerrainRejects=" + DAMAGE_REJECTS.count(HordeBlockClassifier.BlockDamageRejectReason.NATURAL_TERRAIN)
                + ", otherRejects=" + DAMAGE_REJECTS.otherCount()
                + ", lastReject=" + DAMAGE_REJECTS.lastReject()
                + ", pruned=" + PRUNED_STATES.sum()
                + ", lastBreak=" + lastBreak;
    }

    /**
     * Also clears all block pressure, so calling it mid-siege resets progress on every tracked
     * block.
     */
    public static void resetStats() {
        SCANS.reset();
        PRESSURE_SAMPLES.reset();
        CANDIDATES.reset();
        PRESSURE_TICKS.reset();
        BLOCKS_BROKEN.reset();
        DAMAGE_REJECTS.reset();
        PRUNED_STATES.reset();
        BLOCK_PRESSURE.clear();
        lastBreak = "none";
    }

    /**
     * Groups zombies by the block each would push, so a sample holds the head count and summed
     * behavior weight for that block. A zombie adds nothing when it has no horde id, when its
     * horde is absent from the map or depleted, or when no damageable block is found around it.
     */
    private static Map<PressureKey, PressureSample> collectPressureSamples(ServerLevel level, Map<UUID, SimulatedHorde> hordes) {
        Map<PressureKey, PressureSample> samples = new HashMap<>();
        // The set of m_19879_ values is shared by all players in one scan and is thrown away
        // afterwards.
        Set<Integer> seenZombies = new HashSet<>();
        // Horizontal half-width is at least 16 blocks, whatever the configuration; the vertical
        // extent of the box comes from the level, not from the radius.
        int radius = Math.max(16, LegionConfig.environmentBlockDamageScanRadiusBlocks);

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }

            AABB searchBox = new AABB(
                    player.m_20185_() - radius,
                    level.m_141937_(),
                    player.m_20189_() - radius,
                    player.m_20185_() + radius,
                    level.m_151558_(),
                    player.m_20189_() + radius);
            for (Zombie zombie : level.m_6443_(Zombie.class, searchBox, HordeSpawner::isLegionZombie)) {
                // Players with overlapping search boxes must not count the same zombie twice.
                if (!seenZombies.add(zombie.m_19879_()) || !zombie.m_6084_()) {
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

                Optional<BlockPos> target = pressureTarget(level, zombie, horde);
                if (target.isEmpty()) {
                    continue;
                }

                PRESSURE_SAMPLES.increment();
                // The key carries the level's dimension, so equal coordinates in different
                // dimensions build separate pressure.
                PressureKey key = new PressureKey(level.m_46472_(), target.get().m_7949_());
                PressureSample sample = samples.computeIfAbsent(key, ignored -> new PressureSample());
                sample.zombies++;
                // Weight can differ from the head count: two DEVASTATION zombies weigh 2.9, while
                // two zombies in a horde that is not aggressive weigh 1.5.
                sample.weight += pressureWeight(horde);
            }
        }
        return samples;
    }

    /**
     * Adds elapsedTicks times a crowd multiplier to each qualifying block, then destroys the block
     * once its stored pressure reaches the material requirement. A sample is skipped when its key
     * is in another dimension, when the break cap is zero or used up, when m_46749_ is false for
     * the position, when the block is no longer damageable, or when the head count is below the
     * material minimum.
     */
    private static boolean applyPressure(ServerLevel level,
                                         Map<PressureKey, PressureSample> samples,
                                         int elapsedTicks,
                                         long gameTime) {
        int configuredMinZombies = Math.max(1, LegionConfig.environmentBlockDamageMinZombies);
        // A cap of zero turns breaking off. Because the cap check comes before the pressure is
        // added, once the cap is hit the remaining samples get no pressure this scan, and which
        // samples those are follows HashMap order.
        int maxBreaks = Math.max(0, LegionConfig.environmentBlockDamageMaxBreaksPerScan);
        int breaks = 0;
        boolean changed = false;

        for (Map.Entry<PressureKey, PressureSample> entry : samples.entrySet()) {
            PressureKey key = entry.getKey();
            PressureSample sample = entry.getValue();
            if (!key.dimension.equals(level.m_46472_()) || maxBreaks <= 0 || breaks >= maxBreaks || !level.m_46749_(key.pos)) {
                continue;
            }

            BlockState blockState = level.m_8055_(key.pos);
            Optional<MaterialProfile> profile = materialProfile(level, key.pos, blockState);
            if (profile.isEmpty()) {
                continue;
            }

            int minZombies = minZombiesFor(profile.get(), configuredMinZombies);
            if (sample.zombies < minZombies) {
                continue;
            }

            // State is created only after a block passes the minimum; material and required
            // pressure are rewritten each time in case a different block now sits at the position.
            BlockPressureState pressureState = BLOCK_PRESSURE.computeIfAbsent(key, ignored -> new BlockPressureState());
            pressureState.lastTouched = gameTime;
            pressureState.material = profile.get().name();
            pressureState.requiredPressure = profile.get().requiredPressureTicks();

            // Extra weight beyond the minimum crowd speeds up damage with diminishing returns, capped.
            double crowdRatio = Math.max(0.0, sample.weight - minZombies) / minZombies;
            double multiplier = Math.min(MAX_CROWD_PRESSURE_MULTIPLIER, 1.0 + Math.sqrt(crowdRatio) * 0.6);
            double pressure = elapsedTicks * multiplier;
            pressureState.pressure += pressure;
            // The counter adds the rounded pressure, so PRESSURE_TICKS can drift from the exact
            // fractional total.
            PRESSURE_TICKS.add(Math.round(pressure));
            CANDIDATES.add(sample.zombies);

            // If destroyBlock returns false, the state stays at or above the threshold and the
            // break is tried again on the next scan that samples this block.
            if (pressureState.pressure >= pressureState.requiredPressure && destroyBlock(level, key.pos, blockState, profile.get())) {
                BLOCK_PRESSURE.remove(key);
                BLOCKS_BROKEN.increment();
                breaks++;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Looks only at states in this level's dimension that were not sampled this scan; such a state
     * is removed when it is too old, when m_46805_ holds and the block is no longer damageable, or
     * once decay empties it.
     */
    private static void decayUntouched(ServerLevel level, Set<PressureKey> touched, int elapsedTicks, long gameTime) {
        Iterator<Map.Entry<PressureKey, BlockPressureState>> iterator = BLOCK_PRESSURE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PressureKey, BlockPressureState> entry = iterator.next();
            PressureKey key = entry.getKey();
            BlockPressureState state = entry.getValue();
            if (!key.dimension.equals(level.m_46472_()) || touched.contains(key)) {
                continue;
            }

            if (gameTime - state.lastTouched > PRESSURE_MEMORY_TICKS) {
                iterator.remove();
                PRUNED_STATES.increment();
                continue;
            }

            // Drop states for loaded blocks that are no longer damageable (e.g. replaced or removed).
            if (level.m_46805_(key.pos) && materialProfile(level, key.pos, level.m_8055_(key.pos)).isEmpty()) {
                iterator.remove();
                PRUNED_STATES.increment();
                continue;
            }

            // Decay is 0.35 per elapsed tick, so with a 20-tick interval an idle block loses 7 per
            // scan, and 100 pressure is gone after 15 scans.
            state.pressure = Math.max(0.0, state.pressure - elapsedTicks * 0.35);
            // The small epsilon catches floating-point remainders that would otherwise keep a
            // near-empty entry alive.
            if (state.pressure <= 0.001) {
                iterator.remove();
                PRUNED_STATES.increment();
            }
        }
    }

    /**
     * The cap is at least 128 whatever the configuration. Eviction follows HashMap order and skips
     * states at or above half the raw configured base requirement, so the map can stay over the
     * cap when most entries hold high pressure.
     */
    private static void pruneOverflow() {
        int maxTracked = Math.max(128, LegionConfig.environmentBlockDamageMaxTrackedBlocks);
        if (BLOCK_PRESSURE.size() <= maxTracked) {
            return;
        }

        // Only low-pressure entries are evicted; blocks close to breaking are kept.
        Iterator<Map.Entry<PressureKey, BlockPressureState>> iterator = BLOCK_PRESSURE.entrySet().iterator();
        while (BLOCK_PRESSURE.size() > maxTracked && iterator.hasNext()) {
            if (iterator.next().getValue().pressure < LegionConfig.environmentBlockDamageBaseRequiredTicks * 0.5) {
                iterator.remove();
                PRUNED_STATES.increment();
            }
        }
    }

    /**
     * Tries each direction in priority order and returns the first damageable block found. Along a
     * direction it probes four distances from 0.45 to 1.35 blocks, nearest first, each at three
     * heights from low to high. It then falls back to the neighbour search before moving on to the
     * next direction.
     */
    private static Optional<BlockPos> pressureTarget(ServerLevel level, Zombie zombie, SimulatedHorde horde) {
        for (Vec3 direction : pressureDirections(zombie, horde)) {
            // Only the horizontal components count; a direction with near-zero horizontal length
            // is skipped because it cannot be normalised.
            double length = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
            if (length < 0.0001) {
                continue;
            }

            double dx = direction.f_82479_ / length;
            double dz = direction.f_82481_ / length;
            double[] distances = new double[]{0.45, 0.75, 1.05, 1.35};
            double[] yOffsets = new double[]{0.35, 1.05, 1.75};

            for (double distance : distances) {
                for (double yOffset : yOffsets) {
                    BlockPos pos = BlockPos.m_274561_(
                            zombie.m_20185_() + dx * distance,
                            zombie.m_20186_() + yOffset,
                            zombie.m_20189_() + dz * distance);
                    if (materialProfile(level, pos, level.m_8055_(pos)).isPresent()) {
                        return Optional.of(pos);
                    }
                }
            }

            Optional<BlockPos> nearby = nearbyPressureBlock(level, zombie, dx, dz);
            if (nearby.isPresent()) {
                return nearby;
            }
        }
        return Optional.empty();
    }

    // Candidate push directions in priority order: toward the horde target, facing, movement, horde heading.
    private static Set<Vec3> pressureDirections(Zombie zombie, SimulatedHorde horde) {
        // Insertion order here is the priority order that pressureTarget walks.
        Set<Vec3> directions = new LinkedHashSet<>();
        if (horde != null) {
            double targetDx = horde.targetX() - zombie.m_20185_();
            double targetDz = horde.targetZ() - zombie.m_20189_();
            // The target direction is used only when the target is more than one block away
            // horizontally, that is when the squared distance is above 1.
            if (targetDx * targetDx + targetDz * targetDz > 1.0) {
                directions.add(new Vec3(targetDx, 0.0, targetDz));
            }
        }

        double yaw = Math.toRadians(zombie.m_146908_());
        // The facing vector is always added, so the set is never empty even when the horde is
        // null.
        directions.add(new Vec3(-Mth.m_14031_((float) yaw), 0.0, Mth.m_14089_((float) yaw)));

        Vec3 movement = zombie.m_20184_();
        double horizontalSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        if (horizontalSqr > 0.0001) {
            directions.add(new Vec3(movement.f_82479_, 0.0, movement.f_82481_));
        }

        if (horde != null) {
            double hordeDirectionSqr = horde.directionX() * horde.directionX() + horde.directionZ() * horde.directionZ();
            if (hordeDirectionSqr > 0.0001) {
                directions.add(new Vec3(horde.directionX(), 0.0, horde.directionZ()));
            }
        }
        return directions;
    }

    /**
     * Looks at the eight horizontal neighbours of the zombie's block at three heights and picks
     * the damageable one that best matches the preferred direction. A neighbour whose dot product
     * with the unit direction is below -0.2, meaning it lies behind the zombie, is skipped.
     */
    private static Optional<BlockPos> nearbyPressureBlock(ServerLevel level, Zombie zombie, double preferredX, double preferredZ) {
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int baseX = Mth.m_14107_(zombie.m_20185_());
        int baseY = Mth.m_14107_(zombie.m_20186_());
        int baseZ = Mth.m_14107_(zombie.m_20189_());

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                double sideDot = dx * preferredX + dz * preferredZ;
                if (sideDot < -0.2) {
                    continue;
                }
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos pos = new BlockPos(baseX + dx, baseY + dy, baseZ + dz);
                    if (materialProfile(level, pos, level.m_8055_(pos)).isEmpty()) {
                        continue;
                    }
                    // With preferred direction (1, 0): straight ahead at foot level scores 1 -
                    // 0.25 = 0.75, the diagonal ahead scores 1 - 0.354 = 0.646, and straight ahead
                    // two blocks up scores 1 - 0.25 - 0.16 = 0.59.
                    double distancePenalty = Math.sqrt(dx * dx + dz * dz) * 0.25 + dy * 0.08;
                    double score = sideDot - distancePenalty;
                    // Strict greater-than keeps the first position found when scores tie, in dx,
                    // dz, dy loop order.
                    if (score > bestScore) {
                        bestScore = score;
                        best = pos;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * This is each zombie's share of a sample's weight. DEVASTATION ranks above SIEGE and
     * PRESSURE, those rank above any horde that HordeGroupFlow counts as aggressive, and every
     * other horde counts 0.75.
     */
    private static double pressureWeight(SimulatedHorde horde) {
        if (horde.behavior() == HordeBehavior.DEVASTATION) {
            return 1.45;
        }
        if (horde.behavior() == HordeBehavior.SIEGE || horde.behavior() == HordeBehavior.PRESSURE) {
            return 1.25;
        }
        if (HordeGroupFlow.isAggressive(horde)) {
            return 1.1;
        }
        return 0.75;
    }

    /**
     * Asks the classifier whether the block may be damaged and turns its multiplier into required
     * pressure ticks, with a floor of 20; base 200 and multiplier 1.5 give 300. Every rejection is
     * recorded, including those from target probes.
     */
    private static Optional<MaterialProfile> materialProfile(ServerLevel level, BlockPos pos, BlockState state) {
        int base = Math.max(20, LegionConfig.environmentBlockDamageBaseRequiredTicks);
        HordeBlockClassifier.BlockDamageDecision decision =
                HordeBlockClassifier.environmentDamageDecision(level, pos, state);
        if (!decision.accepted()) {
            DAMAGE_REJECTS.record(decision.rejection());
            return Optional.empty();
        }

        HordeBlockClassifier.BlockDamageProfile profile = decision.acceptedProfile();
        return Optional.of(new MaterialProfile(profile.name(), Math.max(20.0, base * profile.multiplier())));
    }

    /**
     * Adjusts the configured minimum by material name. Fragile caps it at 2, wood and earth keep
     * it between 2 and 3, stone raises it to at least 3, metal raises it to at least 4, and any
     * other name leaves it unchanged. With a configured 5, fragile needs 2, wood needs 3 and metal
     * needs 5; with a configured 1, they need 1, 2 and 4.
     */
    private static int minZombiesFor(MaterialProfile profile, int configuredMinZombies) {
        return switch (profile.name()) {
            case "fragile" -> Math.max(1, Math.min(configuredMinZombies, 2));
            case "wood", "earth" -> Math.max(2, Math.min(configuredMinZombies, 3));
            case "stone" -> Math.max(3, configuredMinZombies);
            case "metal" -> Math.max(4, configuredMinZombies);
            default -> configuredMinZombies;
        };
    }

    private static boolean destroyBlock(ServerLevel level, BlockPos pos, BlockState state, MaterialProfile profile) {
        // Rechecks the position against the state read earlier in the same scan before breaking;
        // returning false leaves the pressure state in place for a later attempt.
        if (!level.m_46749_(pos) || !level.m_8055_(pos).m_60713_(state.m_60734_())) {
            return false;
        }

        boolean destroyed = level.m_46961_(pos, LegionConfig.environmentBlockDamageDropItems);
        if (destroyed) {
            // Once the block is gone, the saved data is told to forget the position as a
            // player-placed block.
            HordeSavedData.get(level).forgetPlayerPlacedBlock(pos);
            lastBreak = profile.name() + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        }
        return destroyed;
    }

    /**
     * Reports the highest tracked pressure over that state's own requirement, rounded; with
     * nothing tracked it shows 0 over the clamped base requirement.
     */
    private static String maxPressureLine() {
        double maxPressure = 0.0;
        double required = Math.max(20, LegionConfig.environmentBlockDamageBaseRequiredTicks);
        for (BlockPressureState state : BLOCK_PRESSURE.values()) {
            if (state.pressure > maxPressure) {
                maxPressure = state.pressure;
                required = state.requiredPressure;
            }
        }
        return Math.round(maxPressure) + "/" + Math.round(required);
    }

    private record PressureKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    private record MaterialProfile(String name, double requiredPressureTicks) {
    }

    /**
     * Accumulator for one scan, built in collectPressureSamples and dropped when tick returns; the
     * head count is checked against the minimum, and the weight drives the multiplier.
     */
    private static final class PressureSample {
        private int zombies;
        private double weight;
    }

    /**
     * Lasts across scans; requiredPressure comes from the latest material profile, and lastTouched
     * is the game time of the latest scan that added pressure.
     */
    private static final class BlockPressureState {
        private double pressure;
        private double requiredPressure;
        private long lastTouched;
        private String material = "unknown";
    }

    /**
     * Counts classifier rejections per reason and keeps the most recent one; a null reason changes
     * neither the counts nor lastReject.
     */
    private static final class DamageRejectionStats {
        private final EnumMap<HordeBlockClassifier.BlockDamageRejectReason, LongAdder> counts =
                new EnumMap<>(HordeBlockClassifier.BlockDamageRejectReason.class);
        private HordeBlockClassifier.BlockDamageRejectReason lastReject;

        private void record(HordeBlockClassifier.BlockDamageRejectReason reason) {
            if (reason == null) {
                return;
            }
            counts.computeIfAbsent(reason, ignored -> new LongAdder()).increment();
            lastReject = reason;
        }

        private long count(HordeBlockClassifier.BlockDamageRejectReason reason) {
            LongAdder counter = counts.get(reason);
            return counter == null ? 0L : counter.sum();
        }

        /**
         * Adds up every reason except PROTECTED and NATURAL_TERRAIN, which statsLine reports on
         * their own.
         */
        private long otherCount() {
            long total = 0L;
            for (Map.Entry<HordeBlockClassifier.BlockDamageRejectReason, LongAdder> entry : counts.entrySet()) {
                HordeBlockClassifier.BlockDamageRejectReason reason = entry.getKey();
                if (reason != HordeBlockClassifier.BlockDamageRejectReason.PROTECTED
                        && reason != HordeBlockClassifier.BlockDamageRejectReason.NATURAL_TERRAIN) {
                    total += entry.getValue().sum();
                }
            }
            return total;
        }

        private String lastReject() {
            return lastReject == null ? "none" : lastReject.label();
        }

        private void reset() {
            counts.clear();
            lastReject = null;
        }
    }
}
