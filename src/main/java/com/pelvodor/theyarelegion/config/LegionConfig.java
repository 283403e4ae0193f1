/*
 * Defines the mod's Forge configuration and keeps a plain static copy of every setting for quick
 * reads. Each private value is registered on one shared builder with a dotted key, a default and,
 * for numbers, an allowed range, and SPEC is built from that builder once all of them exist.
 * refreshCachedValues copies the spec into the public static fields. While copying, it scales some
 * values by the chosen PopulationEvolutionMode and lets COMPATIBILITY AI mode override two
 * switches. It runs on every ModConfigEvent and after each in-game edit. editableValues wraps a
 * subset of the values as EditableValue records that show a value as text and parse, clamp, store
 * and save new text.
 */
package com.pelvodor.theyarelegion.config;

import com.pelvodor.theyarelegion.TheyAreLegion;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Subscribing on the MOD bus matters because ModConfigEvent is posted on the mod event bus.
 * Registered on the game bus, onLoad would never run and the cached fields would keep their
 * initializer values.
 */
@Mod.EventBusSubscriber(modid = TheyAreLegion.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LegionConfig {
    /**
     * Upper bound reused by every population and zombie-count range below, by the matching
     * editable bounds, and by the scaledInt clamps in refreshCachedValues. Changing it moves all
     * of them at once. That includes the fallback search budget, whose ceiling is this value times
     * 128, so 6000 × 128 = 768000.
     */
    public static final int ABSOLUTE_ZOMBIE_CAP = 6000;

    /**
     * Static initializers run in textual order, so each define below is appended to this builder
     * before SPEC is built from it. The builder must be declared above every value that uses it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * A dotted key such as "simulation.enabled" places the value under the "simulation" section of
     * the config file. The same string is repeated in the matching editableValues entry, when
     * there is one.
     */
    private static final ForgeConfigSpec.BooleanValue ENABLE_HORDES = BUILDER
            .comment("Master switch for the horde simulation.")
            .define("simulation.enabled", true);

    /**
     * The lower bound of 1 means a loaded config can never ask for zero hordes per dimension.
     */
    private static final ForgeConfigSpec.IntValue MAX_HORDES = BUILDER
            .comment("Maximum number of simulated hordes per dimension.")
            .defineInRange("simulation.maxHordes", 64, 1, 4096);

    /**
     * The ceiling is ABSOLUTE_ZOMBIE_CAP, so a per-horde abstract population can be at most 6000.
     * The editable entry repeats the bounds 1 and ABSOLUTE_ZOMBIE_CAP, and both places must change
     * together.
     */
    private static final ForgeConfigSpec.IntValue MAX_HORDE_SIZE = BUILDER
            .comment("Maximum abstract population stored by a single horde. This is virtual population; physical entity caps stay separate.")
            .defineInRange("simulation.maxHordeSize", 4000, 1, ABSOLUTE_ZOMBIE_CAP);

    /**
     * Bounded by the same 1 to ABSOLUTE_ZOMBIE_CAP range as the maximum size, but nothing here
     * ties the two values to each other.
     */
    private static final ForgeConfigSpec.IntValue DEFAULT_HORDE_SIZE = BUILDER
            .comment("Default horde population used by debug commands.")
            .defineInRange("simulation.defaultHordeSize", 80, 1, ABSOLUTE_ZOMBIE_CAP);

    /**
     * At the standard 20 server ticks per second, the default of 20 ticks is one macro step per
     * second, and the ceiling of 1200 ticks is one step per minute.
     */
    private static final ForgeConfigSpec.IntValue TICKS_PER_SIMULATION_STEP = BUILDER
            .comment("Server ticks between macro simulation updates.")
            .defineInRange("simulation.ticksPerStep", 20, 1, 1200);

    /**
     * The range 0 to 8 is duplicated in the editable entry, which clamps typed input to the same
     * limits.
     */
    private static final ForgeConfigSpec.IntValue ASYNC_MAX_WORKER_THREADS = BUILDER
            .comment("Maximum worker threads used by the async horde pipeline. 0 means automatic, capped conservatively.")
            .defineInRange("async.maxWorkerThreads", 0, 0, 8);

    /**
     * The default of 100 ticks is five seconds at 20 ticks per second. The floor of 20 keeps
     * requests at least one second apart, and the ceiling of 6000 is five minutes.
     */
    private static final ForgeConfigSpec.IntValue ASYNC_PATH_REFRESH_INTERVAL_TICKS = BUILDER
            .comment("Minimum ticks between async macro path requests for one horde.")
            .defineInRange("async.pathRefreshIntervalTicks", 100, 20, 6000);

    /**
     * With the defaults, a 256-block snapshot radius spans 16 cells of 16 blocks in each
     * direction. At the extremes, 4-block cells make 64 cells per direction and 64-block cells
     * make only 4.
     */
    private static final ForgeConfigSpec.IntValue ASYNC_PATH_CELL_SIZE_BLOCKS = BUILDER
            .comment("Cell size used by the async horde macro path snapshot.")
            .defineInRange("async.pathCellSizeBlocks", 16, 4, 64);

    private static final ForgeConfigSpec.IntValue ASYNC_PATH_SNAPSHOT_RADIUS_BLOCKS = BUILDER
            .comment("Radius around a horde captured for one async macro path snapshot.")
            .defineInRange("async.pathSnapshotRadiusBlocks", 256, 64, 1024);

    /**
     * Zero is allowed, so the value can drop to no jobs queued per step. The editable entry keeps
     * the same 0 to 64 bounds.
     */
    private static final ForgeConfigSpec.IntValue ASYNC_PATH_MAX_JOBS_PER_STEP = BUILDER
            .comment("Maximum async macro path jobs enqueued during one simulation step.")
            .defineInRange("async.pathMaxJobsPerStep", 2, 0, 64);

    /**
     * This budget and the two below accept 0, and their ceilings follow ABSOLUTE_ZOMBIE_CAP like
     * the physical caps.
     */
    private static final ForgeConfigSpec.IntValue MATERIALIZATION_MAX_SLOTS_PREPARED_PER_TICK = BUILDER
            .comment("Maximum virtual materialization slots prepared per server tick across one dimension.")
            .defineInRange("materialization.maxSlotsPreparedPerTick", 32, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue MATERIALIZATION_MAX_SLOTS_CONVERTED_PER_TICK = BUILDER
            .comment("Maximum prepared virtual slots converted into real zombies during one horde spawn tick.")
            .defineInRange("materialization.maxSlotsConvertedPerTick", 8, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue MATERIALIZATION_MAX_VIRTUAL_SLOTS_PER_HORDE = BUILDER
            .comment("Maximum virtual materialization slots kept for one horde. This can be much higher than the physical zombie target because virtual slots are only lightweight formation placeholders.")
            .defineInRange("materialization.maxVirtualSlotsPerHorde", 600, 0, ABSOLUTE_ZOMBIE_CAP);

    /**
     * At 20 ticks per second, 0.045 blocks per tick is 0.9 blocks per second. The range allows 0.0
     * up to a full block per tick.
     */
    private static final ForgeConfigSpec.DoubleValue BASE_HORDE_SPEED = BUILDER
            .comment("Base macro movement speed in blocks per tick.")
            .defineInRange("simulation.baseSpeedBlocksPerTick", 0.045D, 0.0D, 1.0D);

    /**
     * The min and max wander distances are checked by the spec one at a time, each within its own
     * range. The maximum's range reaches 16384 while this one stops at 8192.
     */
    private static final ForgeConfigSpec.IntValue WANDER_TARGET_MIN_DISTANCE_BLOCKS = BUILDER
            .comment("Minimum distance for long-range passing/curious horde wander targets.")
            .defineInRange("behavior.wanderTargetMinDistanceBlocks", 512, 32, 8192);

    private static final ForgeConfigSpec.IntValue WANDER_TARGET_MAX_DISTANCE_BLOCKS = BUILDER
            .comment("Maximum distance for long-range passing/curious horde wander targets.")
            .defineInRange("behavior.wanderTargetMaxDistanceBlocks", 1536, 32, 16384);

    /**
     * The default of 0.010 is a one-in-a-hundred chance per decision.
     */
    private static final ForgeConfigSpec.DoubleValue WANDER_TARGET_REROLL_CHANCE = BUILDER
            .comment("Chance per abstract decision for a passing/curious horde to pick a new long-range route before reaching its target.")
            .defineInRange("behavior.wanderTargetRerollChance", 0.010D, 0.0D, 1.0D);

    /**
     * Chunk distances convert to blocks by multiplying by 16. The defaults of 8, 24, 64 and 160
     * chunks here and below are 128, 384, 1024 and 2560 blocks.
     */
    private static final ForgeConfigSpec.IntValue ACTIVE_DISTANCE_CHUNKS = BUILDER
            .comment("Distance in chunks for active horde logic and physical zombies.")
            .defineInRange("lod.activeDistanceChunks", 8, 1, 128);

    private static final ForgeConfigSpec.IntValue SEMI_ACTIVE_DISTANCE_CHUNKS = BUILDER
            .comment("Distance in chunks for lightweight nearby simulation.")
            .defineInRange("lod.semiActiveDistanceChunks", 24, 1, 256);

    private static final ForgeConfigSpec.IntValue SIMULATED_DISTANCE_CHUNKS = BUILDER
            .comment("Distance in chunks for normal macro-only simulation.")
            .defineInRange("lod.simulatedDistanceChunks", 64, 1, 1024);

    /**
     * The default of 160 chunks is 2560 blocks. Its range reaches 4096 chunks, well past the other
     * distance tiers.
     */
    private static final ForgeConfigSpec.IntValue ARCHIVED_DISTANCE_CHUNKS = BUILDER
            .comment("Beyond this distance from every player, hordes are saved but stop moving.")
            .defineInRange("lod.archivedDistanceChunks", 160, 1, 4096);

    /**
     * At 20 ticks per second, the defaults here and in the next three intervals are 1 second, 5
     * seconds, 30 seconds and 2 minutes.
     */
    private static final ForgeConfigSpec.IntValue ACTIVE_UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Ticks between abstract decisions for active hordes.")
            .defineInRange("lod.activeUpdateIntervalTicks", 20, 1, 1200);

    private static final ForgeConfigSpec.IntValue SEMI_ACTIVE_UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Ticks between abstract decisions for semi-active hordes.")
            .defineInRange("lod.semiActiveUpdateIntervalTicks", 100, 1, 12000);

    private static final ForgeConfigSpec.IntValue SIMULATED_UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Ticks between macro decisions for distant simulated hordes.")
            .defineInRange("lod.simulatedUpdateIntervalTicks", 600, 1, 36000);

    private static final ForgeConfigSpec.IntValue DORMANT_UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Ticks between very cheap dormant updates before a horde is archived.")
            .defineInRange("lod.dormantUpdateIntervalTicks", 2400, 1, 72000);

    /**
     * Both speed multipliers range from 0.0 to 3.0, and the editable entries repeat those bounds.
     */
    private static final ForgeConfigSpec.DoubleValue SIMULATED_HORDE_SPEED_MULTIPLIER = BUILDER
            .comment("Macro movement multiplier for distant non-physical hordes inside the normal simulation radius.")
            .defineInRange("lod.simulatedSpeedMultiplier", 0.45D, 0.0D, 3.0D);

    private static final ForgeConfigSpec.DoubleValue DORMANT_HORDE_SPEED_MULTIPLIER = BUILDER
            .comment("Macro movement multiplier for very distant dormant hordes before they are archived. Higher values make far natural hordes reach the player area during normal sessions.")
            .defineInRange("lod.dormantSpeedMultiplier", 0.75D, 0.0D, 3.0D);

    /**
     * A Minecraft day is 24000 ticks, so the default of 3 days is 72000 ticks. A value of 0 is
     * allowed.
     */
    private static final ForgeConfigSpec.IntValue ARCHIVED_CATCHUP_MAX_DAYS = BUILDER
            .comment("Maximum Minecraft days simulated in one lazy catch-up when an archived horde becomes relevant again.")
            .defineInRange("lod.archivedCatchupMaxDays", 3, 0, 30);

    private static final ForgeConfigSpec.DoubleValue ARCHIVED_CATCHUP_SPEED_MULTIPLIER = BUILDER
            .comment("Movement multiplier used only for lazy catch-up of archived hordes.")
            .defineInRange("lod.archivedCatchupSpeedMultiplier", 0.15D, 0.0D, 1.0D);

    private static final ForgeConfigSpec.BooleanValue ENABLE_NATURAL_POPULATION_GROWTH = BUILDER
            .comment("Whether simulated hordes can slowly gain abstract population as world days pass.")
            .define("population.enableNaturalGrowth", true);

    /**
     * Stored in the file by constant name. refreshCachedValues reads this mode first and uses it
     * to scale the population, spawn, heat and noise values. MOYEN is the default, and all its
     * multipliers are 1.0.
     */
    private static final ForgeConfigSpec.EnumValue<PopulationEvolutionMode> POPULATION_EVOLUTION_MODE = BUILDER
            .comment("Simple difficulty preset. Advanced population, natural spawn, heat, and noise values below are treated as the MOYEN baseline, then scaled by this mode.")
            .defineEnum("population.evolutionMode", PopulationEvolutionMode.MOYEN);

    /**
     * The raw value is scaled by dayZeroCapMultiplier during refresh. 45 becomes round(31.5) = 32
     * under FACILE and round(78.75) = 79 under THEY_ARE_LEGION.
     */
    private static final ForgeConfigSpec.IntValue EARLY_WORLD_HORDE_SIZE_CAP = BUILDER
            .comment("Natural population cap for hordes at day zero.")
            .defineInRange("population.earlyWorldHordeSizeCap", 45, 1, ABSOLUTE_ZOMBIE_CAP);

    /**
     * Scaled by dailyCapMultiplier. 15 per day becomes 21 under DIFFICILE (15 × 1.40) and 33 under
     * THEY_ARE_LEGION (15 × 2.20).
     */
    private static final ForgeConfigSpec.IntValue HORDE_SIZE_CAP_INCREASE_PER_DAY = BUILDER
            .comment("How much the natural horde population cap increases every Minecraft day.")
            .defineInRange("population.hordeSizeCapIncreasePerDay", 15, 0, ABSOLUTE_ZOMBIE_CAP);

    /**
     * Scaled by growthMultiplier and clamped to 0.0–10.0. 0.12 becomes 0.162 under DIFFICILE and
     * 0.222 under THEY_ARE_LEGION.
     */
    private static final ForgeConfigSpec.DoubleValue NATURAL_GROWTH_PERCENT_PER_DAY = BUILDER
            .comment("Fraction of current population a horde can naturally gain per Minecraft day, limited by the day cap.")
            .defineInRange("population.naturalGrowthPercentPerDay", 0.12D, 0.0D, 10.0D);

    /**
     * Scaled by minGrowthMultiplier. 2 becomes 1 under FACILE (2 × 0.50) and 5 under
     * THEY_ARE_LEGION (2 × 2.50).
     */
    private static final ForgeConfigSpec.IntValue NATURAL_GROWTH_MIN_PER_DAY = BUILDER
            .comment("Minimum natural population gained per day when growth is enabled and the horde is below the day cap.")
            .defineInRange("population.naturalGrowthMinPerDay", 2, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.BooleanValue ENABLE_NATURAL_HORDE_SPAWNING = BUILDER
            .comment("Whether the world can create new abstract hordes around players over time.")
            .define("spawning.enableNaturalHordeSpawning", true);

    private static final ForgeConfigSpec.BooleanValue NATURAL_SPAWNING_ONLY_IN_OVERWORLD = BUILDER
            .comment("If true, natural abstract horde spawning only happens in the overworld.")
            .define("spawning.onlyInOverworld", true);

    /**
     * The default of 12000 ticks is half a Minecraft day, or ten minutes at 20 ticks per second.
     * The range runs from one second (20) to three days (72000).
     */
    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between natural abstract horde spawn attempts per dimension.")
            .defineInRange("spawning.intervalTicks", 12_000, 20, 72_000);

    private static final ForgeConfigSpec.DoubleValue NATURAL_SPAWN_CHANCE = BUILDER
            .comment("Chance that a natural spawn attempt actually creates one horde.")
            .defineInRange("spawning.chancePerAttempt", 0.45D, 0.0D, 1.0D);

    /**
     * The default distances of 48 and 96 chunks are 768 and 1536 blocks. Each is range-checked
     * alone.
     */
    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_MIN_DISTANCE_CHUNKS = BUILDER
            .comment("Minimum distance from players for newly generated abstract hordes.")
            .defineInRange("spawning.minDistanceChunks", 48, 1, 4096);

    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_MAX_DISTANCE_CHUNKS = BUILDER
            .comment("Maximum distance from the chosen player for newly generated abstract hordes.")
            .defineInRange("spawning.maxDistanceChunks", 96, 1, 4096);

    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_NEAR_PLAYER_RADIUS_CHUNKS = BUILDER
            .comment("Radius used to limit how many hordes can exist around one player.")
            .defineInRange("spawning.nearPlayerRadiusChunks", 128, 1, 4096);

    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_MAX_HORDES_NEAR_PLAYER = BUILDER
            .comment("Maximum simulated hordes allowed near one player before natural spawning pauses around that player.")
            .defineInRange("spawning.maxHordesNearPlayer", 6, 1, 4096);

    /**
     * Scaled by spawnMinMultiplier with a floor of 1. 16 becomes 12 under FACILE, 24 under
     * DIFFICILE and 36 under THEY_ARE_LEGION.
     */
    private static final ForgeConfigSpec.IntValue NATURAL_SPAWN_MIN_SIZE = BUILDER
            .comment("Minimum population for naturally generated hordes, still clamped by the current day cap.")
            .defineInRange("spawning.minHordeSize", 16, 1, ABSOLUTE_ZOMBIE_CAP);

    /**
     * Scaled by largeHordeChanceMultiplier and clamped to 1.0. 0.20 becomes 0.45 under
     * THEY_ARE_LEGION, while a raw 0.50 would give 1.125 and be clamped to 1.0.
     */
    private static final ForgeConfigSpec.DoubleValue NATURAL_SPAWN_LARGE_HORDE_CHANCE = BUILDER
            .comment("Chance for a natural spawn to roll in the upper part of the current day cap.")
            .defineInRange("spawning.largeHordeChance", 0.20D, 0.0D, 1.0D);

    /**
     * The physical caps here and below allow 0 and are bounded by ABSOLUTE_ZOMBIE_CAP. They are
     * copied into the cache unscaled by the evolution mode.
     */
    private static final ForgeConfigSpec.IntValue MAX_PHYSICAL_ZOMBIES = BUILDER
            .comment("Global cap for physical horde zombies per dimension.")
            .defineInRange("physical.maxZombiesPerDimension", 500, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue MAX_PHYSICAL_ZOMBIES_PER_HORDE = BUILDER
            .comment("Physical zombie cap for a single active horde.")
            .defineInRange("physical.maxZombiesPerHorde", 250, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue DESIRED_PHYSICAL_ZOMBIES_PER_HORDE = BUILDER
            .comment("Soft target for loaded vanilla zombies representing one horde. Keep this below the hard cap; the remaining population can stay virtual.")
            .defineInRange("physical.desiredZombiesPerHorde", 250, 0, ABSOLUTE_ZOMBIE_CAP);

    /**
     * The default of 10 chunks is 160 blocks, two chunks more than the default active distance of
     * 8.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_MATERIALIZATION_DISTANCE_CHUNKS = BUILDER
            .comment("Distance in chunks where nearby hordes may start materializing physical zombies. Values above lod.activeDistanceChunks allow distant visible approaches.")
            .defineInRange("physical.materializationDistanceChunks", 10, 1, 128);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_SPAWN_AT_VIEW_EDGE = BUILDER
            .comment("If true, physical horde zombies first try to enter near the server view-distance edge instead of close to the abstract horde center.")
            .define("physical.spawnAtViewEdge", true);

    private static final ForgeConfigSpec.BooleanValue DEBUG_SPAWN_LOGGING = BUILDER
            .comment("Temporary debug logs explaining why physical horde spawning succeeds or fails.")
            .define("debug.spawnLogging", false);

    private static final ForgeConfigSpec.IntValue PHYSICAL_VIEW_EDGE_MARGIN_CHUNKS = BUILDER
            .comment("Chunks kept inside the server view-distance edge when selecting distant horde entry points.")
            .defineInRange("physical.viewEdgeMarginChunks", 0, 0, 16);

    /**
     * The floor of 32 and the default of 96 blocks are 2 and 6 chunks.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_VIEW_EDGE_MAX_DISTANCE_BLOCKS = BUILDER
            .comment("Maximum distance from the nearest player used by view-edge horde entry points, even when the server view distance is higher.")
            .defineInRange("physical.viewEdgeMaxDistanceBlocks", 96, 32, 4096);

    private static final ForgeConfigSpec.IntValue PHYSICAL_VIEW_EDGE_DISTANCE_JITTER_BLOCKS = BUILDER
            .comment("Small random distance variation around the view-edge entry distance. Keep low for clean horizon spawns.")
            .defineInRange("physical.viewEdgeDistanceJitterBlocks", 8, 0, 128);

    /**
     * The default of 5 ticks is a quarter second at 20 ticks per second, and 1200 is one minute.
     */
    private static final ForgeConfigSpec.IntValue SPAWN_INTERVAL_TICKS = BUILDER
            .comment("Minimum ticks between physical spawn bursts for one horde.")
            .defineInRange("physical.spawnIntervalTicks", 5, 1, 1200);

    private static final ForgeConfigSpec.IntValue SPAWNS_PER_HORDE_STEP = BUILDER
            .comment("Maximum zombies spawned by one horde during one spawn burst.")
            .defineInRange("physical.spawnsPerHordeStep", 24, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue INITIAL_SPAWN_BURST_COUNT = BUILDER
            .comment("Target number of physical zombies a horde tries to materialize very quickly before falling back to normal bursts.")
            .defineInRange("physical.initialSpawnBurstCount", 96, 0, ABSOLUTE_ZOMBIE_CAP);

    /**
     * The default of 80 ticks is four seconds. A value of 0 is allowed.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_DAMAGE_GRACE_TICKS = BUILDER
            .comment("Freshly materialized horde zombies ignore non-player environmental damage for this many ticks.")
            .defineInRange("physical.spawnDamageGraceTicks", 80, 0, 1200);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ATTEMPTS = BUILDER
            .comment("Candidate positions tested for each physical horde zombie spawn.")
            .defineInRange("physical.spawnPositionAttempts", 64, 1, 512);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MIN_SPAWN_DISTANCE_BLOCKS = BUILDER
            .comment("Minimum distance from players for physical horde zombie spawns.")
            .defineInRange("physical.minSpawnDistanceBlocks", 56, 1, 1024);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MAX_SPAWN_DISTANCE_BLOCKS = BUILDER
            .comment("Maximum radius around the abstract horde center used for physical zombie spawn candidates.")
            .defineInRange("physical.maxSpawnDistanceBlocks", 40, 1, 256);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_REQUIRE_HIDDEN_SPAWN = BUILDER
            .comment("If true, physical horde zombies only spawn outside nearby players' forward line of sight or behind terrain.")
            .define("physical.requireHiddenSpawn", true);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_CLUSTER_RADIUS_BLOCKS = BUILDER
            .comment("Radius around a burst anchor used to keep newly materialized horde zombies visually grouped.")
            .defineInRange("physical.spawnClusterRadiusBlocks", 14, 1, 64);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_CLUSTER_ATTEMPTS = BUILDER
            .comment("Candidate positions tested around the burst anchor for each extra zombie in a spawn cluster.")
            .defineInRange("physical.spawnClusterAttempts", 64, 1, 128);

    private static final ForgeConfigSpec.IntValue PHYSICAL_FALLBACK_MAX_SPAWN_REQUESTS_PER_BURST = BUILDER
            .comment("Maximum fallback spawn requests attempted in one burst after prepared slots are unavailable. This protects the server tick on rough terrain.")
            .defineInRange("physical.fallbackMaxSpawnRequestsPerBurst", 24, 1, ABSOLUTE_ZOMBIE_CAP);

    /**
     * The ceiling is computed from ABSOLUTE_ZOMBIE_CAP, giving 768000. The editable entry uses the
     * same expression, so the two stay equal if the cap changes.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_FALLBACK_MAX_SEARCH_ATTEMPTS_PER_BURST = BUILDER
            .comment("Maximum total fallback position-search samples spent in one burst after prepared slots are unavailable.")
            .defineInRange("physical.fallbackMaxSearchAttemptsPerBurst", 768, 1, ABSOLUTE_ZOMBIE_CAP * 128);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ENTRY_POINT_COUNT = BUILDER
            .comment("Number of nearby entry points used by one materializing horde front instead of a single spawn point.")
            .defineInRange("physical.spawnEntryPointCount", 5, 1, 16);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ENTRY_POINT_SPREAD_BLOCKS = BUILDER
            .comment("Approximate width of the materialization front across all entry points.")
            .defineInRange("physical.spawnEntryPointSpreadBlocks", 38, 0, 192);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_DYNAMIC_ENTRY_POINT_CAP = BUILDER
            .comment("Maximum entry points a large horde may dynamically use across its materialization front.")
            .defineInRange("physical.spawnDynamicEntryPointCap", 48, 1, 128);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_FRONT_SPACING_BLOCKS = BUILDER
            .comment("Target spacing in blocks between dynamically generated horde entry points.")
            .defineInRange("physical.spawnFrontSpacingBlocks", 6, 2, 32);

    /**
     * Only 1 to 8 zombies per X/Z column are accepted, and the default is a single one.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_MAX_ZOMBIES_PER_COLUMN = BUILDER
            .comment("Maximum horde zombies newly spawned on the same X/Z column during materialization.")
            .defineInRange("physical.spawnMaxZombiesPerColumn", 1, 1, 8);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ANCHOR_RETREAT_MARGIN_BLOCKS = BUILDER
            .comment("When players get this many blocks from the view-edge entry distance, the horde searches for a farther entry anchor.")
            .defineInRange("physical.spawnAnchorRetreatMarginBlocks", 24, 0, 256);

    /**
     * The default of 1200 ticks is one minute, and the ceiling of 12000 is ten minutes.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ANCHOR_REUSE_TICKS = BUILDER
            .comment("Ticks a horde keeps the same physical spawn anchor before it may search for a new approach point.")
            .defineInRange("physical.spawnAnchorReuseTicks", 1200, 1, 12000);

    private static final ForgeConfigSpec.IntValue PHYSICAL_SPAWN_ANCHOR_MAX_DRIFT_BLOCKS = BUILDER
            .comment("Maximum distance between a stored physical spawn anchor and the abstract horde center before the anchor is discarded.")
            .defineInRange("physical.spawnAnchorMaxDriftBlocks", 56, 8, 512);

    /**
     * The floor of 20 ticks keeps maintenance passes at least a second apart. The default of 100
     * is five seconds.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_CLEANUP_INTERVAL_TICKS = BUILDER
            .comment("Ticks between maintenance passes for loaded physical horde zombies.")
            .defineInRange("physical.cleanupIntervalTicks", 100, 20, 12000);

    private static final ForgeConfigSpec.IntValue PHYSICAL_CLEANUP_SEARCH_RADIUS_BLOCKS = BUILDER
            .comment("Radius around players used to find loaded physical horde zombies for maintenance.")
            .defineInRange("physical.cleanupSearchRadiusBlocks", 192, 16, 2048);

    /**
     * The default of 1200 ticks is one minute. A value of 0 is allowed.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_REABSORB_GRACE_TICKS = BUILDER
            .comment("Minimum ticks a freshly materialized horde zombie is kept before inactive/distance reabsorption can remove it.")
            .defineInRange("physical.reabsorbGraceTicks", 1200, 0, 12000);

    private static final ForgeConfigSpec.IntValue PHYSICAL_REABSORB_PLAYER_SAFE_DISTANCE_BLOCKS = BUILDER
            .comment("Horde zombies within this distance of a player are not reabsorbed just because the abstract horde moved out of materialization range.")
            .defineInRange("physical.reabsorbPlayerSafeDistanceBlocks", 320, 16, 4096);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MAX_DISTANCE_FROM_HORDE_BLOCKS = BUILDER
            .comment("Loaded horde zombies farther than this from their abstract horde center are reabsorbed.")
            .defineInRange("physical.maxDistanceFromHordeBlocks", 192, 16, 4096);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_REABSORB_WHEN_INACTIVE = BUILDER
            .comment("If true, loaded horde zombies are removed without population loss when their horde is no longer active.")
            .define("physical.reabsorbWhenHordeInactive", true);

    private static final ForgeConfigSpec.BooleanValue HORDE_ZOMBIES_BURN_IN_SUNLIGHT = BUILDER
            .comment("Whether physical zombies that belong to hordes burn in sunlight.")
            .define("physical.zombiesBurnInSunlight", false);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_ENABLE_MASS_CLIMBING = BUILDER
            .comment("If true, dense aggressive horde zombies can climb over walls by using nearby horde mass as support.")
            .define("physical.enableMassClimbing", true);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_MASS_CLIMB_ONLY_AGGRESSIVE = BUILDER
            .comment("If true, mass climbing only happens while the horde is alerted, pursuing, sieging, or devastating.")
            .define("physical.massClimbOnlyAggressive", true);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MASS_CLIMB_MAX_HEIGHT_BLOCKS = BUILDER
            .comment("Maximum wall height dense horde zombies may climb with enough local support.")
            .defineInRange("physical.massClimbMaxHeightBlocks", 16, 1, 64);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MASS_CLIMB_REQUIRED_NEARBY_ZOMBIES = BUILDER
            .comment("Nearby same-horde zombies needed before mass climbing starts.")
            .defineInRange("physical.massClimbRequiredNearbyZombies", 4, 0, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MASS_CLIMB_ZOMBIES_PER_EXTRA_BLOCK = BUILDER
            .comment("Additional nearby same-horde zombies needed for each climbable block above the basic two-block scramble.")
            .defineInRange("physical.massClimbZombiesPerExtraBlock", 5, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MASS_CLIMB_SUPPORT_RADIUS_BLOCKS = BUILDER
            .comment("Horizontal radius used to count nearby same-horde zombies supporting a mass climb.")
            .defineInRange("physical.massClimbSupportRadiusBlocks", 6, 2, 16);

    private static final ForgeConfigSpec.IntValue PHYSICAL_MASS_CLIMB_COOLDOWN_TICKS = BUILDER
            .comment("Minimum ticks between mass-climb movement assists for one zombie.")
            .defineInRange("physical.massClimbCooldownTicks", 3, 1, 200);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_ENABLE_GROUP_FLOW = BUILDER
            .comment("Whether physical horde zombies receive periodic shared movement hints from their abstract horde.")
            .define("physical.enableGroupFlow", true);

    /**
     * The cached physicalAiMode decides, in applyPhysicalAiMode, whether the two AI switches below
     * are forced off. Only the names PERFORMANCE and COMPATIBILITY exist.
     */
    private static final ForgeConfigSpec.EnumValue<PhysicalAiMode> PHYSICAL_AI_MODE = BUILDER
            .comment("AI compatibility profile. PERFORMANCE keeps the current lightweight horde AI. COMPATIBILITY preserves more vanilla zombie AI and disables distant no-AI LOD for modded zombie AI/animation packs, at a higher server cost.")
            .defineEnum("physical.aiMode", PhysicalAiMode.PERFORMANCE);

    /**
     * Under COMPATIBILITY, the cached copy is forced to false after reading, while the stored spec
     * value stays as written.
     */
    private static final ForgeConfigSpec.BooleanValue PHYSICAL_LIGHTWEIGHT_HORDE_AI = BUILDER
            .comment("If true, horde zombies drop expensive vanilla target/stroll goals and are mostly driven by the horde flow.")
            .define("physical.lightweightHordeAi", true);

    /**
     * Also forced to false in the cache under COMPATIBILITY, by the same applyPhysicalAiMode call.
     */
    private static final ForgeConfigSpec.BooleanValue PHYSICAL_ENABLE_DISTANT_SIMPLIFIED_AI = BUILDER
            .comment("If true, far horde zombies use a very cheap movement LOD instead of full path navigation.")
            .define("physical.enableDistantSimplifiedAi", true);

    private static final ForgeConfigSpec.IntValue PHYSICAL_DISTANT_SIMPLIFIED_AI_DISTANCE_BLOCKS = BUILDER
            .comment("Horde zombies farther than this from every player use simplified distant movement.")
            .defineInRange("physical.distantSimplifiedAiDistanceBlocks", 256, 16, 512);

    private static final ForgeConfigSpec.IntValue PHYSICAL_DISTANT_SIMPLIFIED_AI_INTERVAL_TICKS = BUILDER
            .comment("Ticks between simplified movement updates for one far horde zombie.")
            .defineInRange("physical.distantSimplifiedAiIntervalTicks", 2, 1, 40);

    /**
     * A double setting bounded from 0.50 to 4.0 blocks. It is copied to the cache unscaled.
     */
    private static final ForgeConfigSpec.DoubleValue PHYSICAL_DISTANT_SIMPLIFIED_AI_SPACING_BLOCKS = BUILDER
            .comment("Approximate spacing used to spread far simplified horde zombies and avoid entity piles.")
            .defineInRange("physical.distantSimplifiedAiSpacingBlocks", 1.90D, 0.50D, 4.0D);

    private static final ForgeConfigSpec.IntValue PHYSICAL_DISTANT_SIMPLIFIED_AI_MAX_RADIUS_BLOCKS = BUILDER
            .comment("Maximum formation radius used by far simplified horde zombies.")
            .defineInRange("physical.distantSimplifiedAiMaxRadiusBlocks", 96, 16, 256);

    private static final ForgeConfigSpec.IntValue PHYSICAL_DISTANT_SIMPLIFIED_AI_WAKEUP_TICKS = BUILDER
            .comment("Maximum staggered wake-up delay when far simplified horde zombies return to normal lightweight AI.")
            .defineInRange("physical.distantSimplifiedAiWakeupTicks", 60, 0, 200);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_REPATH_INTERVAL_TICKS = BUILDER
            .comment("Ticks between group-flow navigation updates for one physical horde zombie.")
            .defineInRange("physical.groupFlowRepathIntervalTicks", 8, 1, 200);

    /**
     * The default equals the ceiling of 256. A value of 0 is allowed.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_SMOOTH_MOVEMENT_DISTANCE_BLOCKS = BUILDER
            .comment("Horde zombies this close to a player apply stored group-flow movement every tick for smoother visible animation. Farther zombies keep staggered movement.")
            .defineInRange("physical.groupFlowSmoothMovementDistanceBlocks", 256, 0, 256);

    private static final ForgeConfigSpec.BooleanValue PHYSICAL_GROUP_FLOW_ENABLE_PATHFINDER_COHORTS = BUILDER
            .comment("If true, only a dynamic subset of horde zombies uses real path navigation; the rest follows cheaper cohort movement.")
            .define("physical.groupFlowEnablePathfinderCohorts", true);

    /**
     * These three pathfinder values are each range-checked alone, with divisor, minimum and
     * maximum bounded by ABSOLUTE_ZOMBIE_CAP.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_PATHFINDER_DIVISOR = BUILDER
            .comment("Approximate population per full pathfinding horde zombie when cohorts are enabled.")
            .defineInRange("physical.groupFlowPathfinderDivisor", 8, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_PATHFINDER_MIN_AGENTS = BUILDER
            .comment("Minimum full pathfinding horde zombies kept per materialized horde.")
            .defineInRange("physical.groupFlowPathfinderMinAgents", 10, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_PATHFINDER_MAX_AGENTS = BUILDER
            .comment("Maximum full pathfinding horde zombies kept per materialized horde.")
            .defineInRange("physical.groupFlowPathfinderMaxAgents", 48, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_LEAD_DISTANCE_BLOCKS = BUILDER
            .comment("Distance ahead of the abstract horde center used as the local flow destination.")
            .defineInRange("physical.groupFlowLeadDistanceBlocks", 48, 0, 256);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_FORMATION_RADIUS_BLOCKS = BUILDER
            .comment("Stable spread radius around the shared flow destination for physical horde zombies.")
            .defineInRange("physical.groupFlowFormationRadiusBlocks", 24, 0, 64);

    private static final ForgeConfigSpec.DoubleValue PHYSICAL_GROUP_FLOW_PASSIVE_SPEED = BUILDER
            .comment("Navigation speed used by passive or curious physical horde zombies following the mass.")
            .defineInRange("physical.groupFlowPassiveSpeed", 0.95D, 0.0D, 4.0D);

    private static final ForgeConfigSpec.DoubleValue PHYSICAL_GROUP_FLOW_AGGRESSIVE_SPEED = BUILDER
            .comment("Navigation speed used by alerted, pressure, siege, or devastation horde zombies.")
            .defineInRange("physical.groupFlowAggressiveSpeed", 1.10D, 0.0D, 4.0D);

    /**
     * At 20 ticks per second, 0.22 blocks per tick is 4.4 blocks per second. The range is 0.05 to
     * 0.50.
     */
    private static final ForgeConfigSpec.DoubleValue PHYSICAL_GROUP_FLOW_DIRECT_MOVEMENT_STEP_SCALE = BUILDER
            .comment("Blocks-per-tick factor used by cheap direct horde movement. Vanilla-like zombies feel natural around 0.20-0.24.")
            .defineInRange("physical.groupFlowDirectMovementStepScale", 0.22D, 0.05D, 0.50D);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_TARGET_RANGE_BLOCKS = BUILDER
            .comment("Range used by aggressive horde zombies when selecting a player target.")
            .defineInRange("physical.groupFlowTargetRangeBlocks", 96, 1, 512);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_DIRECT_TARGET_RANGE_BLOCKS = BUILDER
            .comment("Only horde zombies this close to a player keep a direct combat target; farther zombies follow the group flow instead.")
            .defineInRange("physical.groupFlowDirectTargetRangeBlocks", 28, 1, 256);

    private static final ForgeConfigSpec.IntValue PHYSICAL_GROUP_FLOW_TARGET_SCAN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between direct player target scans for one horde zombie.")
            .defineInRange("physical.groupFlowTargetScanIntervalTicks", 10, 1, 200);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_RANGE_BLOCKS = BUILDER
            .comment("Range where passive horde zombies can visually notice a player.")
            .defineInRange("physical.playerNoticeRangeBlocks", 36, 1, 256);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_SCAN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between line-of-sight notice scans for one passive horde zombie.")
            .defineInRange("physical.playerNoticeScanIntervalTicks", 10, 1, 200);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_MEMORY_TICKS = BUILDER
            .comment("Ticks a passive horde zombie remembers a player after seeing them.")
            .defineInRange("physical.playerNoticeMemoryTicks", 80, 1, 1200);

    /**
     * Both notice thresholds range from 1 to ABSOLUTE_ZOMBIE_CAP, with defaults of 10 and 20.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_GROUP_THRESHOLD = BUILDER
            .comment("Zombies that must notice a player in a short window before a passing/curious horde bends its route.")
            .defineInRange("physical.playerNoticeGroupThreshold", 10, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_ALERT_THRESHOLD = BUILDER
            .comment("Zombies that must notice a player in a short window before a passing/curious horde becomes alerted.")
            .defineInRange("physical.playerNoticeAlertThreshold", 20, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.DoubleValue PHYSICAL_PLAYER_NOTICE_ROUTE_WEIGHT = BUILDER
            .comment("How strongly visual player sightings bend the abstract route of a passive horde.")
            .defineInRange("physical.playerNoticeRouteWeight", 0.35D, 0.0D, 1.0D);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_SIZE = BUILDER
            .comment("Physical zombies grouped into one local player-engagement cohort before the whole horde reacts.")
            .defineInRange("physical.playerNoticeDetachedCohortSize", 8, 1, 64);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_ESCALATION_COHORTS = BUILDER
            .comment("Detached player-engagement cohorts needed before a passive horde turns its whole route toward the player.")
            .defineInRange("physical.playerNoticeEscalationCohorts", 3, 1, 64);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_MEMORY_TICKS = BUILDER
            .comment("Ticks a detached engagement cohort keeps chasing after first noticing a player.")
            .defineInRange("physical.playerNoticeDetachedCohortMemoryTicks", 200, 1, 1200);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_LOSE_DISTANCE_BLOCKS = BUILDER
            .comment("Distance where a detached engagement cohort gives up and rejoins the passing horde flow.")
            .defineInRange("physical.playerNoticeDetachedCohortLoseDistanceBlocks", 96, 16, 512);

    /**
     * The default of 3600 ticks is three minutes, and the ceiling of 36000 is thirty minutes.
     */
    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_PURSUIT_MEMORY_TICKS = BUILDER
            .comment("Ticks a horde keeps pursuing the last known player route after enough zombies noticed the player.")
            .defineInRange("physical.playerPursuitMemoryTicks", 3600, 1, 36000);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_PURSUIT_LOSE_DISTANCE_BLOCKS = BUILDER
            .comment("Distance a player usually needs from the last known route or horde center before a pursuing horde loses them.")
            .defineInRange("physical.playerPursuitLoseDistanceBlocks", 240, 16, 2048);

    private static final ForgeConfigSpec.IntValue PHYSICAL_PLAYER_PURSUIT_CONTINUE_DISTANCE_BLOCKS = BUILDER
            .comment("Distance the horde continues along the player's last known escape direction after losing them.")
            .defineInRange("physical.playerPursuitContinueDistanceBlocks", 192, 0, 4096);

    /**
     * The default cell of 8 chunks is 128 blocks on a side.
     */
    private static final ForgeConfigSpec.IntValue REGION_CELL_CHUNKS = BUILDER
            .comment("Size of one heat/noise cell in chunks.")
            .defineInRange("heat.regionCellChunks", 8, 1, 64);

    private static final ForgeConfigSpec.BooleanValue ENABLE_BASE_HEAT = BUILDER
            .comment("Whether player presence and base-like blocks slowly create persistent heat.")
            .define("heat.enableBaseHeat", true);

    /**
     * The default of 200 ticks is a scan every ten seconds. The floor of 20 keeps scans at least
     * one second apart.
     */
    private static final ForgeConfigSpec.IntValue BASE_HEAT_INTERVAL_TICKS = BUILDER
            .comment("Ticks between passive base heat scans around each player.")
            .defineInRange("heat.baseHeatIntervalTicks", 200, 20, 12000);

    private static final ForgeConfigSpec.IntValue BASE_HEAT_SCAN_RADIUS_BLOCKS = BUILDER
            .comment("Horizontal radius scanned around players for base-like blocks.")
            .defineInRange("heat.baseHeatScanRadiusBlocks", 10, 2, 32);

    /**
     * This value and the next two are scaled by heatMultiplier on refresh. 0.015 becomes 0.02625
     * under THEY_ARE_LEGION (× 1.75).
     */
    private static final ForgeConfigSpec.DoubleValue PLAYER_PRESENCE_HEAT_PER_SCAN = BUILDER
            .comment("Persistent heat added around each non-spectator survival/adventure player per base heat scan.")
            .defineInRange("heat.playerPresenceHeatPerScan", 0.015D, 0.0D, 100.0D);

    private static final ForgeConfigSpec.DoubleValue BASE_BLOCK_HEAT_PER_SCORE = BUILDER
            .comment("Persistent heat added per detected base-like block score during a base heat scan.")
            .defineInRange("heat.baseBlockHeatPerScore", 0.0015D, 0.0D, 100.0D);

    private static final ForgeConfigSpec.DoubleValue MAX_BASE_HEAT_PER_SCAN = BUILDER
            .comment("Maximum passive base heat added by one player scan.")
            .defineInRange("heat.maxBaseHeatPerScan", 0.12D, 0.0D, 1000.0D);

    /**
     * Scaled by noiseMultiplier. 0.35 becomes 0.70 under THEY_ARE_LEGION (× 2.00) and 0.2275 under
     * FACILE (× 0.65).
     */
    private static final ForgeConfigSpec.DoubleValue BLOCK_BREAK_NOISE = BUILDER
            .comment("Noise intensity added when a player breaks a block.")
            .defineInRange("heat.blockBreakNoise", 0.35D, 0.0D, 1000.0D);

    /**
     * Scaled by heatMultiplier. 1.0 becomes 1.35 under DIFFICILE.
     */
    private static final ForgeConfigSpec.DoubleValue ZOMBIE_KILL_HEAT = BUILDER
            .comment("Heat intensity added when a player kills a zombie.")
            .defineInRange("heat.zombieKillHeat", 1.0D, 0.0D, 1000.0D);

    private static final ForgeConfigSpec.IntValue EXTERNAL_THREAT_MEMORY_TICKS = BUILDER
            .comment("Ticks a horde remembers a non-player combat source that hurt one of its zombies, such as a turret.")
            .defineInRange("combat.externalThreatMemoryTicks", 400, 1, 12000);

    private static final ForgeConfigSpec.IntValue EXTERNAL_THREAT_TARGET_RANGE_BLOCKS = BUILDER
            .comment("Range where aggressive horde zombies may directly target remembered external threat entities.")
            .defineInRange("combat.externalThreatTargetRangeBlocks", 40, 1, 256);

    /**
     * Among the settings in this group, only the noise and the alert signal below are scaled by
     * the evolution mode. The switch, radius, cohort count and cooldown are copied as they are.
     */
    private static final ForgeConfigSpec.BooleanValue TACZ_GUNFIRE_ALERTS = BUILDER
            .comment("If true, TaCZ gunfire alerts nearby physical horde cohorts when TaCZ is loaded.")
            .define("combat.taczGunfireAlerts", true);

    private static final ForgeConfigSpec.IntValue TACZ_GUNFIRE_ALERT_RADIUS_CHUNKS = BUILDER
            .comment("Radius in chunks where TaCZ gunfire wakes nearby physical horde cohorts.")
            .defineInRange("combat.taczGunfireAlertRadiusChunks", 10, 1, 16);

    private static final ForgeConfigSpec.IntValue TACZ_GUNFIRE_ESCALATION_COHORTS = BUILDER
            .comment("Nearby gunfire-alerted cohorts needed before the whole horde turns toward the shooter.")
            .defineInRange("combat.taczGunfireEscalationCohorts", 3, 1, 64);

    /**
     * Scaled by noiseMultiplier. 6.0 becomes 12.0 under THEY_ARE_LEGION.
     */
    private static final ForgeConfigSpec.DoubleValue TACZ_GUNFIRE_NOISE = BUILDER
            .comment("Short-lived noise intensity added at a TaCZ gunshot position.")
            .defineInRange("combat.taczGunfireNoise", 6.0D, 0.0D, 1000.0D);

    /**
     * Scaled by directAlertMultiplier. 8.0 becomes 10.0 under DIFFICILE (× 1.25) and 12.0 under
     * THEY_ARE_LEGION (× 1.50).
     */
    private static final ForgeConfigSpec.DoubleValue TACZ_GUNFIRE_ALERT_SIGNAL = BUILDER
            .comment("Direct alert signal used when enough nearby cohorts hear a TaCZ gunshot.")
            .defineInRange("combat.taczGunfireAlertSignal", 8.0D, 0.0D, 1000.0D);

    private static final ForgeConfigSpec.IntValue TACZ_GUNFIRE_COOLDOWN_TICKS = BUILDER
            .comment("Minimum ticks between TaCZ gunfire horde scans for one shooter. Keeps automatic fire cheap.")
            .defineInRange("combat.taczGunfireCooldownTicks", 4, 0, 200);

    private static final ForgeConfigSpec.DoubleValue PLAYER_ALERT_SPEED_MULTIPLIER = BUILDER
            .comment("Movement speed multiplier for horde zombies while their horde is actively pursuing a player.")
            .defineInRange("combat.playerAlertSpeedMultiplier", 1.20D, 0.5D, 3.0D);

    /**
     * The two half-lives, the noise attraction weight and both siege signals are copied unscaled,
     * even though the evolution mode scales other heat and noise values.
     */
    private static final ForgeConfigSpec.DoubleValue HEAT_HALFLIFE_MINUTES = BUILDER
            .comment("Minutes needed for persistent heat to decay by half.")
            .defineInRange("heat.halflifeMinutes", 30.0D, 0.25D, 240.0D);

    private static final ForgeConfigSpec.DoubleValue NOISE_HALFLIFE_MINUTES = BUILDER
            .comment("Minutes needed for short-lived noise to decay by half.")
            .defineInRange("heat.noiseHalflifeMinutes", 2.5D, 0.1D, 60.0D);

    private static final ForgeConfigSpec.DoubleValue NOISE_ATTRACTION_WEIGHT = BUILDER
            .comment("How strongly recent noise attracts macro horde movement.")
            .defineInRange("heat.noiseAttractionWeight", 2.0D, 0.0D, 25.0D);

    private static final ForgeConfigSpec.DoubleValue SIEGE_AUTO_START_SIGNAL = BUILDER
            .comment("Heat/noise signal required for a horde to naturally enter siege behavior.")
            .defineInRange("siege.autoStartSignal", 14.0D, 0.0D, 10000.0D);

    private static final ForgeConfigSpec.DoubleValue SIEGE_PRESSURE_SIGNAL = BUILDER
            .comment("Heat/noise signal required for a horde to enter pressure behavior.")
            .defineInRange("siege.pressureSignal", 8.0D, 0.0D, 10000.0D);

    private static final ForgeConfigSpec.IntValue SIEGE_HOLD_RADIUS_BLOCKS = BUILDER
            .comment("Approximate radius around a siege target where the abstract horde tries to keep pressure.")
            .defineInRange("siege.holdRadiusBlocks", 48, 8, 512);

    private static final ForgeConfigSpec.DoubleValue SIEGE_APPROACH_WEIGHT = BUILDER
            .comment("How strongly siege hordes steer toward their siege target when outside the hold radius.")
            .defineInRange("siege.approachWeight", 0.45D, 0.0D, 1.0D);

    private static final ForgeConfigSpec.DoubleValue SIEGE_ORBIT_WEIGHT = BUILDER
            .comment("How strongly siege hordes steer around the target once inside the hold radius.")
            .defineInRange("siege.orbitWeight", 0.28D, 0.0D, 1.0D);

    private static final ForgeConfigSpec.BooleanValue SIEGE_TARGET_UNDERGROUND_PLAYER_BEDS = BUILDER
            .comment("If true, when a pursued player stays deep underground, hordes can treat that player's bed spawn as the siege target.")
            .define("siege.targetUndergroundPlayerBeds", true);

    private static final ForgeConfigSpec.IntValue SIEGE_UNDERGROUND_PLAYER_DEPTH_BLOCKS = BUILDER
            .comment("Minimum vertical depth below the surface before a player is considered underground for bed-target siege logic.")
            .defineInRange("siege.undergroundPlayerDepthBlocks", 8, 2, 128);

    /**
     * Scaled by heatMultiplier. 0.12 becomes 0.162 under DIFFICILE and 0.21 under THEY_ARE_LEGION.
     */
    private static final ForgeConfigSpec.DoubleValue SIEGE_UNDERGROUND_BED_HEAT_PER_SCAN = BUILDER
            .comment("Minimum heat added at an underground player's bed during one passive base heat scan.")
            .defineInRange("siege.undergroundBedHeatPerScan", 0.12D, 0.0D, 1000.0D);

    private static final ForgeConfigSpec.BooleanValue SIEGE_DESTROY_UNDERGROUND_PLAYER_BEDS = BUILDER
            .comment("If true, sustained horde pressure at an underground player's bed can destroy that bed.")
            .define("siege.destroyUndergroundPlayerBeds", true);

    /**
     * The default of 1200 ticks is one minute of pressure, and the ceiling of 36000 is thirty
     * minutes.
     */
    private static final ForgeConfigSpec.IntValue SIEGE_BED_DESTRUCTION_REQUIRED_PRESSURE_TICKS = BUILDER
            .comment("Ticks of sustained nearby horde pressure required before an underground player's bed is destroyed.")
            .defineInRange("siege.bedDestructionRequiredPressureTicks", 1200, 20, 36000);

    private static final ForgeConfigSpec.IntValue SIEGE_BED_DESTRUCTION_RADIUS_BLOCKS = BUILDER
            .comment("Radius around the bed surface target where physical horde zombies count as bed-destruction pressure.")
            .defineInRange("siege.bedDestructionRadiusBlocks", 24, 4, 256);

    private static final ForgeConfigSpec.IntValue SIEGE_BED_DESTRUCTION_MIN_NEARBY_ZOMBIES = BUILDER
            .comment("Minimum nearby physical horde zombies required for bed-destruction pressure to accumulate.")
            .defineInRange("siege.bedDestructionMinNearbyZombies", 8, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.BooleanValue ENVIRONMENT_BLOCK_DAMAGE_ENABLED = BUILDER
            .comment("If true, dense horde zombies can progressively damage and break loaded world blocks they are pressing against.")
            .define("environment.blockDamageEnabled", true);

    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_SCAN_INTERVAL_TICKS = BUILDER
            .comment("Ticks between horde environmental pressure scans.")
            .defineInRange("environment.blockDamageScanIntervalTicks", 20, 1, 1200);

    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_SCAN_RADIUS_BLOCKS = BUILDER
            .comment("Radius around players where loaded horde zombies can contribute to environmental block pressure.")
            .defineInRange("environment.blockDamageScanRadiusBlocks", 112, 16, 512);

    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_MIN_ZOMBIES = BUILDER
            .comment("Minimum same-scan horde zombies pressing one block before environmental pressure accumulates.")
            .defineInRange("environment.blockDamageMinZombies", 5, 1, ABSOLUTE_ZOMBIE_CAP);

    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_BASE_REQUIRED_TICKS = BUILDER
            .comment("Base pressure ticks required to break a wooden-strength block. Other materials multiply this.")
            .defineInRange("environment.blockDamageBaseRequiredTicks", 220, 20, 12000);

    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_MAX_BREAKS_PER_SCAN = BUILDER
            .comment("Maximum blocks one dimension can lose during one environmental pressure scan.")
            .defineInRange("environment.blockDamageMaxBreaksPerScan", 3, 0, 128);

    /**
     * Bounded from 128 to 65536 entries. It is copied to the cache unscaled.
     */
    private static final ForgeConfigSpec.IntValue ENVIRONMENT_BLOCK_DAMAGE_MAX_TRACKED_BLOCKS = BUILDER
            .comment("Maximum block pressure entries kept in memory before weak/old entries are pruned.")
            .defineInRange("environment.blockDamageMaxTrackedBlocks", 4096, 128, 65536);

    private static final ForgeConfigSpec.BooleanValue ENVIRONMENT_BLOCK_DAMAGE_DROP_ITEMS = BUILDER
            .comment("If true, horde-broken environmental blocks drop items. False prevents farm/exploit behavior.")
            .define("environment.blockDamageDropItems", false);

    /**
     * Must stay after every define. A value registered on BUILDER after this point would not
     * belong to the spec that is saved and loaded.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * The public fields below are the values the rest of the code reads. Each initializer repeats
     * the spec default, and every MOYEN multiplier is 1.0, so reads before the first refresh see
     * the same numbers a default MOYEN config would produce. Only refreshCachedValues writes them
     * in this class.
     */
    public static boolean enableHordes = true;
    public static int maxHordes = 64;
    public static int maxHordeSize = 4000;
    public static int defaultHordeSize = 80;
    public static int ticksPerSimulationStep = 20;
    public static int asyncMaxWorkerThreads = 0;
    public static int asyncPathRefreshIntervalTicks = 100;
    public static int asyncPathCellSizeBlocks = 16;
    public static int asyncPathSnapshotRadiusBlocks = 256;
    public static int asyncPathMaxJobsPerStep = 2;
    public static int materializationMaxSlotsPreparedPerTick = 32;
    public static int materializationMaxSlotsConvertedPerTick = 8;
    public static int materializationMaxVirtualSlotsPerHorde = 600;
    public static double baseHordeSpeed = 0.045D;
    public static int wanderTargetMinDistanceBlocks = 512;
    public static int wanderTargetMaxDistanceBlocks = 1536;
    public static double wanderTargetRerollChance = 0.010D;
    public static int activeDistanceChunks = 8;
    public static int semiActiveDistanceChunks = 24;
    public static int simulatedDistanceChunks = 64;
    public static int archivedDistanceChunks = 160;
    public static int activeUpdateIntervalTicks = 20;
    public static int semiActiveUpdateIntervalTicks = 100;
    public static int simulatedUpdateIntervalTicks = 600;
    public static int dormantUpdateIntervalTicks = 2400;
    public static double simulatedHordeSpeedMultiplier = 0.45D;
    public static double dormantHordeSpeedMultiplier = 0.75D;
    public static int archivedCatchupMaxDays = 3;
    public static double archivedCatchupSpeedMultiplier = 0.15D;
    public static boolean enableNaturalPopulationGrowth = true;
    /**
     * Read by refreshCachedValues before the scaled fields, so its multipliers apply in the same
     * pass.
     */
    public static PopulationEvolutionMode populationEvolutionMode = PopulationEvolutionMode.MOYEN;
    /**
     * The four population fields here hold the mode-scaled result, not the raw spec value. Under
     * THEY_ARE_LEGION this one becomes 79 while the file still says 45.
     */
    public static int earlyWorldHordeSizeCap = 45;
    public static int hordeSizeCapIncreasePerDay = 15;
    public static double naturalGrowthPercentPerDay = 0.12D;
    public static int naturalGrowthMinPerDay = 2;
    public static boolean enableNaturalHordeSpawning = true;
    public static boolean naturalSpawningOnlyInOverworld = true;
    public static int naturalSpawnIntervalTicks = 12_000;
    public static double naturalSpawnChance = 0.45D;
    public static int naturalSpawnMinDistanceChunks = 48;
    public static int naturalSpawnMaxDistanceChunks = 96;
    public static int naturalSpawnNearPlayerRadiusChunks = 128;
    public static int naturalSpawnMaxHordesNearPlayer = 6;
    public static int naturalSpawnMinSize = 16;
    public static double naturalSpawnLargeHordeChance = 0.20D;
    public static int maxPhysicalZombies = 500;
    public static int maxPhysicalZombiesPerHorde = 250;
    public static int desiredPhysicalZombiesPerHorde = 250;
    public static int physicalMaterializationDistanceChunks = 10;
    /**
     * The cached physical fields mirror the spec one to one, except the two AI switches that
     * COMPATIBILITY overrides.
     */
    public static boolean physicalSpawnAtViewEdge = true;
    public static boolean debugSpawnLogging = false;
    public static int physicalViewEdgeMarginChunks = 0;
    public static int physicalViewEdgeMaxDistanceBlocks = 96;
    public static int physicalViewEdgeDistanceJitterBlocks = 8;
    public static int spawnIntervalTicks = 5;
    public static int spawnsPerHordeStep = 24;
    public static int initialSpawnBurstCount = 96;
    public static int physicalSpawnDamageGraceTicks = 80;
    public static int physicalSpawnAttempts = 64;
    public static int physicalMinSpawnDistanceBlocks = 56;
    public static int physicalMaxSpawnDistanceBlocks = 40;
    public static boolean physicalRequireHiddenSpawn = true;
    public static int physicalSpawnClusterRadiusBlocks = 14;
    public static int physicalSpawnClusterAttempts = 64;
    public static int physicalFallbackMaxSpawnRequestsPerBurst = 24;
    public static int physicalFallbackMaxSearchAttemptsPerBurst = 768;
    public static int physicalSpawnEntryPointCount = 5;
    public static int physicalSpawnEntryPointSpreadBlocks = 38;
    public static int physicalSpawnDynamicEntryPointCap = 48;
    public static int physicalSpawnFrontSpacingBlocks = 6;
    public static int physicalSpawnMaxZombiesPerColumn = 1;
    public static int physicalSpawnAnchorRetreatMarginBlocks = 24;
    public static int physicalSpawnAnchorReuseTicks = 1200;
    public static int physicalSpawnAnchorMaxDriftBlocks = 56;
    public static int physicalCleanupIntervalTicks = 100;
    public static int physicalCleanupSearchRadiusBlocks = 192;
    public static int physicalReabsorbGraceTicks = 1200;
    public static int physicalReabsorbPlayerSafeDistanceBlocks = 320;
    public static int physicalMaxDistanceFromHordeBlocks = 192;
    public static boolean physicalReabsorbWhenInactive = true;
    public static boolean hordeZombiesBurnInSunlight = false;
    public static boolean physicalEnableMassClimbing = true;
    public static boolean physicalMassClimbOnlyAggressive = true;
    public static int physicalMassClimbMaxHeightBlocks = 16;
    public static int physicalMassClimbRequiredNearbyZombies = 4;
    public static int physicalMassClimbZombiesPerExtraBlock = 5;
    public static int physicalMassClimbSupportRadiusBlocks = 6;
    public static int physicalMassClimbCooldownTicks = 3;
    public static boolean physicalEnableGroupFlow = true;
    /**
     * Written before the AI switches are overridden, so applyPhysicalAiMode sees the mode of the
     * current refresh.
     */
    public static PhysicalAiMode physicalAiMode = PhysicalAiMode.PERFORMANCE;
    /**
     * Can read false even when the config file says true, because COMPATIBILITY forces it off.
     */
    public static boolean physicalLightweightHordeAi = true;
    public static boolean physicalEnableDistantSimplifiedAi = true;
    public static int physicalDistantSimplifiedAiDistanceBlocks = 256;
    public static int physicalDistantSimplifiedAiIntervalTicks = 2;
    public static double physicalDistantSimplifiedAiSpacingBlocks = 1.90D;
    public static int physicalDistantSimplifiedAiMaxRadiusBlocks = 96;
    public static int physicalDistantSimplifiedAiWakeupTicks = 60;
    public static int physicalGroupFlowRepathIntervalTicks = 8;
    public static int physicalGroupFlowSmoothMovementDistanceBlocks = 256;
    public static boolean physicalGroupFlowEnablePathfinderCohorts = true;
    public static int physicalGroupFlowPathfinderDivisor = 8;
    public static int physicalGroupFlowPathfinderMinAgents = 10;
    public static int physicalGroupFlowPathfinderMaxAgents = 48;
    public static int physicalGroupFlowLeadDistanceBlocks = 48;
    public static int physicalGroupFlowFormationRadiusBlocks = 24;
    public static double physicalGroupFlowPassiveSpeed = 0.95D;
    public static double physicalGroupFlowAggressiveSpeed = 1.10D;
    public static double physicalGroupFlowDirectMovementStepScale = 0.22D;
    public static int physicalGroupFlowTargetRangeBlocks = 96;
    public static int physicalGroupFlowDirectTargetRangeBlocks = 28;
    public static int physicalGroupFlowTargetScanIntervalTicks = 10;
    public static int physicalPlayerNoticeRangeBlocks = 36;
    public static int physicalPlayerNoticeScanIntervalTicks = 10;
    public static int physicalPlayerNoticeMemoryTicks = 80;
    public static int physicalPlayerNoticeGroupThreshold = 10;
    public static int physicalPlayerNoticeAlertThreshold = 20;
    public static double physicalPlayerNoticeRouteWeight = 0.35D;
    public static int physicalPlayerNoticeDetachedCohortSize = 8;
    public static int physicalPlayerNoticeEscalationCohorts = 3;
    public static int physicalPlayerNoticeDetachedCohortMemoryTicks = 200;
    public static int physicalPlayerNoticeDetachedCohortLoseDistanceBlocks = 96;
    public static int physicalPlayerPursuitMemoryTicks = 3600;
    public static int physicalPlayerPursuitLoseDistanceBlocks = 240;
    public static int physicalPlayerPursuitContinueDistanceBlocks = 192;
    /**
     * The heat values in this group, from player presence heat to zombie kill heat, plus the
     * gunfire noise, the gunfire alert signal and the bed heat, hold mode-scaled results.
     */
    public static int regionCellChunks = 8;
    public static boolean enableBaseHeat = true;
    public static int baseHeatIntervalTicks = 200;
    public static int baseHeatScanRadiusBlocks = 10;
    public static double playerPresenceHeatPerScan = 0.015D;
    public static double baseBlockHeatPerScore = 0.0015D;
    public static double maxBaseHeatPerScan = 0.12D;
    public static double blockBreakNoise = 0.35D;
    public static double zombieKillHeat = 1.0D;
    public static int externalThreatMemoryTicks = 400;
    public static int externalThreatTargetRangeBlocks = 40;
    public static boolean taczGunfireAlerts = true;
    public static int taczGunfireAlertRadiusChunks = 10;
    public static int taczGunfireEscalationCohorts = 3;
    public static double taczGunfireNoise = 6.0D;
    public static double taczGunfireAlertSignal = 8.0D;
    public static int taczGunfireCooldownTicks = 4;
    public static double playerAlertSpeedMultiplier = 1.20D;
    public static double heatHalflifeMinutes = 30.0D;
    public static double noiseHalflifeMinutes = 2.5D;
    public static double noiseAttractionWeight = 2.0D;
    public static double siegeAutoStartSignal = 14.0D;
    public static double siegePressureSignal = 8.0D;
    public static int siegeHoldRadiusBlocks = 48;
    public static double siegeApproachWeight = 0.45D;
    public static double siegeOrbitWeight = 0.28D;
    public static boolean siegeTargetUndergroundPlayerBeds = true;
    public static int siegeUndergroundPlayerDepthBlocks = 8;
    public static double siegeUndergroundBedHeatPerScan = 0.12D;
    public static boolean siegeDestroyUndergroundPlayerBeds = true;
    public static int siegeBedDestructionRequiredPressureTicks = 1200;
    public static int siegeBedDestructionRadiusBlocks = 24;
    public static int siegeBedDestructionMinNearbyZombies = 8;
    public static boolean environmentBlockDamageEnabled = true;
    public static int environmentBlockDamageScanIntervalTicks = 20;
    public static int environmentBlockDamageScanRadiusBlocks = 112;
    public static int environmentBlockDamageMinZombies = 5;
    public static int environmentBlockDamageBaseRequiredTicks = 220;
    public static int environmentBlockDamageMaxBreaksPerScan = 3;
    public static int environmentBlockDamageMaxTrackedBlocks = 4096;
    public static boolean environmentBlockDamageDropItems = false;

    /**
     * Private and empty, so no instance of this holder can be created from other classes.
     */
    private LegionConfig() {
    }

    /**
     * Builds a fresh list on every call. Each entry repeats a spec key and its range bounds by
     * hand, so a change to a defineInRange range must be copied here or the editor will clamp to
     * different limits than the file. The entries hold the spec values and read them lazily, so
     * building the list reads no config value.
     */
    public static List<EditableValue> editableValues() {
        // List.of returns an unmodifiable list in the order written, and that order is the order
        // callers receive the entries in. It also rejects null elements, which none of the factory
        // helpers return.
        return List.of(
                intValue("simulation.maxHordeSize", "Max horde size",
                        "Abstract population cap for one horde. Raise this before using very large debug hordes.",
                        MAX_HORDE_SIZE, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("async.maxWorkerThreads", "Async worker threads",
                        "Worker threads for the async horde pipeline. 0 keeps the conservative automatic value.",
                        ASYNC_MAX_WORKER_THREADS, 0, 8),
                intValue("async.pathRefreshIntervalTicks", "Async path refresh",
                        "Minimum ticks between async macro path requests for one horde.",
                        ASYNC_PATH_REFRESH_INTERVAL_TICKS, 20, 6000),
                intValue("async.pathCellSizeBlocks", "Async path cell size",
                        "Cell size used by the async horde macro path snapshot.",
                        ASYNC_PATH_CELL_SIZE_BLOCKS, 4, 64),
                intValue("async.pathSnapshotRadiusBlocks", "Async path radius",
                        "Radius around a horde captured for one async macro path snapshot.",
                        ASYNC_PATH_SNAPSHOT_RADIUS_BLOCKS, 64, 1024),
                intValue("async.pathMaxJobsPerStep", "Async path jobs",
                        "Maximum async macro path jobs enqueued during one simulation step.",
                        ASYNC_PATH_MAX_JOBS_PER_STEP, 0, 64),
                intValue("materialization.maxSlotsPreparedPerTick", "Virtual slots / tick",
                        "Maximum virtual horde slots prepared each server tick before entity conversion.",
                        MATERIALIZATION_MAX_SLOTS_PREPARED_PER_TICK, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("materialization.maxSlotsConvertedPerTick", "Virtual conversions / tick",
                        "Maximum prepared virtual slots converted into real zombies during one horde spawn tick.",
                        MATERIALIZATION_MAX_SLOTS_CONVERTED_PER_TICK, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("materialization.maxVirtualSlotsPerHorde", "Virtual slots / horde",
                        "Maximum lightweight virtual materialization slots kept for one horde.",
                        MATERIALIZATION_MAX_VIRTUAL_SLOTS_PER_HORDE, 0, ABSOLUTE_ZOMBIE_CAP),
                doubleValue("lod.simulatedSpeedMultiplier", "Simulated speed",
                        "Macro speed multiplier for distant hordes inside the normal simulation radius.",
                        SIMULATED_HORDE_SPEED_MULTIPLIER, 0.0D, 3.0D),
                doubleValue("lod.dormantSpeedMultiplier", "Dormant speed",
                        "Macro speed multiplier for very distant dormant hordes before archival.",
                        DORMANT_HORDE_SPEED_MULTIPLIER, 0.0D, 3.0D),
                intValue("physical.maxZombiesPerDimension", "Physical zombies / dimension",
                        "Global cap for loaded physical horde zombies in one dimension.",
                        MAX_PHYSICAL_ZOMBIES, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.maxZombiesPerHorde", "Physical zombies / horde",
                        "Loaded physical zombie cap for one active horde.",
                        MAX_PHYSICAL_ZOMBIES_PER_HORDE, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.desiredZombiesPerHorde", "Physical target / horde",
                        "Soft target for loaded vanilla zombies representing one active horde.",
                        DESIRED_PHYSICAL_ZOMBIES_PER_HORDE, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.materializationDistanceChunks", "Materialization distance",
                        "Chunks where hordes may start becoming physical and visible.",
                        PHYSICAL_MATERIALIZATION_DISTANCE_CHUNKS, 1, 128),
                booleanValue("physical.spawnAtViewEdge", "Spawn at view edge",
                        "If true, materialized zombies try to enter near the server view-distance edge.",
                        PHYSICAL_SPAWN_AT_VIEW_EDGE),
                booleanValue("debug.spawnLogging", "Debug spawn logging",
                        "Temporary console logs explaining why physical horde spawning succeeds or fails.",
                        DEBUG_SPAWN_LOGGING),
                intValue("physical.viewEdgeMarginChunks", "View edge margin",
                        "Chunks kept inside the server view-distance edge for horde entry points.",
                        PHYSICAL_VIEW_EDGE_MARGIN_CHUNKS, 0, 16),
                intValue("physical.viewEdgeMaxDistanceBlocks", "View edge max distance",
                        "Maximum player distance used by distant horde entry points.",
                        PHYSICAL_VIEW_EDGE_MAX_DISTANCE_BLOCKS, 32, 4096),
                intValue("physical.viewEdgeDistanceJitterBlocks", "View edge jitter",
                        "Small distance variation around the view-edge spawn distance.",
                        PHYSICAL_VIEW_EDGE_DISTANCE_JITTER_BLOCKS, 0, 128),
                intValue("physical.spawnIntervalTicks", "Spawn interval ticks",
                        "Minimum ticks between physical spawn bursts for one horde.",
                        SPAWN_INTERVAL_TICKS, 1, 1200),
                intValue("physical.spawnsPerHordeStep", "Zombies per burst",
                        "Maximum zombies spawned by one horde during one materialization burst.",
                        SPAWNS_PER_HORDE_STEP, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.initialSpawnBurstCount", "Initial burst target",
                        "Physical zombies a horde tries to materialize very quickly before normal bursts.",
                        INITIAL_SPAWN_BURST_COUNT, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.spawnDamageGraceTicks", "Spawn damage grace",
                        "Ticks where fresh horde zombies ignore non-player environmental damage.",
                        PHYSICAL_SPAWN_DAMAGE_GRACE_TICKS, 0, 1200),
                intValue("physical.minSpawnDistanceBlocks", "Min spawn distance",
                        "Minimum distance from players for physical horde zombie spawns.",
                        PHYSICAL_MIN_SPAWN_DISTANCE_BLOCKS, 1, 1024),
                booleanValue("physical.requireHiddenSpawn", "Require hidden spawn",
                        "If true, close spawns require cover or angle-of-view; distant view-edge spawns may still appear at the horizon.",
                        PHYSICAL_REQUIRE_HIDDEN_SPAWN),
                intValue("physical.fallbackMaxSpawnRequestsPerBurst", "Fallback requests",
                        "Maximum fallback spawn requests attempted when prepared virtual slots are unavailable.",
                        PHYSICAL_FALLBACK_MAX_SPAWN_REQUESTS_PER_BURST, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.fallbackMaxSearchAttemptsPerBurst", "Fallback search budget",
                        "Maximum fallback position-search samples spent in one spawn burst.",
                        PHYSICAL_FALLBACK_MAX_SEARCH_ATTEMPTS_PER_BURST, 1, ABSOLUTE_ZOMBIE_CAP * 128),
                intValue("physical.spawnEntryPointCount", "Spawn entry points",
                        "Nearby entry points used by the horde front instead of one point.",
                        PHYSICAL_SPAWN_ENTRY_POINT_COUNT, 1, 16),
                intValue("physical.spawnEntryPointSpreadBlocks", "Entry point spread",
                        "Approximate width of the materialization front across entry points.",
                        PHYSICAL_SPAWN_ENTRY_POINT_SPREAD_BLOCKS, 0, 192),
                intValue("physical.spawnDynamicEntryPointCap", "Dynamic entry cap",
                        "Maximum entry points very large hordes may use across their materialization front.",
                        PHYSICAL_SPAWN_DYNAMIC_ENTRY_POINT_CAP, 1, 128),
                intValue("physical.spawnFrontSpacingBlocks", "Entry spacing",
                        "Target spacing between dynamically generated horde entry points.",
                        PHYSICAL_SPAWN_FRONT_SPACING_BLOCKS, 2, 32),
                intValue("physical.spawnMaxZombiesPerColumn", "Max spawn column stack",
                        "Maximum newly materialized horde zombies allowed on the same X/Z column.",
                        PHYSICAL_SPAWN_MAX_ZOMBIES_PER_COLUMN, 1, 8),
                intValue("physical.spawnAnchorRetreatMarginBlocks", "Spawn anchor retreat",
                        "How close players may get to a view-edge entry anchor before the horde picks a farther one.",
                        PHYSICAL_SPAWN_ANCHOR_RETREAT_MARGIN_BLOCKS, 0, 256),
                intValue("physical.reabsorbGraceTicks", "Reabsorb grace ticks",
                        "Minimum lifetime before physical horde zombies may be reabsorbed by inactive/distance cleanup.",
                        PHYSICAL_REABSORB_GRACE_TICKS, 0, 12000),
                intValue("physical.reabsorbPlayerSafeDistanceBlocks", "Reabsorb safe distance",
                        "Physical horde zombies near a player are not reabsorbed by inactive/distance cleanup.",
                        PHYSICAL_REABSORB_PLAYER_SAFE_DISTANCE_BLOCKS, 16, 4096),
                enumValue("physical.aiMode", "AI mode",
                        "PERFORMANCE is fastest. COMPATIBILITY preserves more vanilla zombie AI and disables distant no-AI LOD for modded AI/animation packs.",
                        PHYSICAL_AI_MODE, PhysicalAiMode.class),
                booleanValue("physical.lightweightHordeAi", "Lightweight horde AI",
                        "If true, horde zombies use fewer vanilla AI goals and mostly follow the horde flow.",
                        PHYSICAL_LIGHTWEIGHT_HORDE_AI),
                booleanValue("physical.enableDistantSimplifiedAi", "Distant simplified AI",
                        "If true, far horde zombies use a cheap movement LOD instead of full path navigation.",
                        PHYSICAL_ENABLE_DISTANT_SIMPLIFIED_AI),
                intValue("physical.distantSimplifiedAiDistanceBlocks", "Simplified AI distance",
                        "Distance from every player before horde zombies use cheap distant movement.",
                        PHYSICAL_DISTANT_SIMPLIFIED_AI_DISTANCE_BLOCKS, 16, 512),
                intValue("physical.distantSimplifiedAiIntervalTicks", "Simplified AI interval",
                        "Ticks between cheap distant movement updates for one horde zombie.",
                        PHYSICAL_DISTANT_SIMPLIFIED_AI_INTERVAL_TICKS, 1, 40),
                doubleValue("physical.distantSimplifiedAiSpacingBlocks", "Simplified AI spacing",
                        "Approximate spacing used to avoid far horde zombie piles.",
                        PHYSICAL_DISTANT_SIMPLIFIED_AI_SPACING_BLOCKS, 0.50D, 4.0D),
                intValue("physical.distantSimplifiedAiMaxRadiusBlocks", "Simplified AI max radius",
                        "Maximum radius used by the distant simplified horde formation.",
                        PHYSICAL_DISTANT_SIMPLIFIED_AI_MAX_RADIUS_BLOCKS, 16, 256),
                intValue("physical.distantSimplifiedAiWakeupTicks", "Simplified AI wakeup",
                        "Maximum stagger delay when distant horde zombies return to normal lightweight AI.",
                        PHYSICAL_DISTANT_SIMPLIFIED_AI_WAKEUP_TICKS, 0, 200),
                intValue("physical.groupFlowRepathIntervalTicks", "Flow repath interval",
                        "Ticks between navigation updates for one physical horde zombie.",
                        PHYSICAL_GROUP_FLOW_REPATH_INTERVAL_TICKS, 1, 200),
                intValue("physical.groupFlowSmoothMovementDistanceBlocks", "Smooth movement range",
                        "Distance where visible horde zombies apply stored movement every tick.",
                        PHYSICAL_GROUP_FLOW_SMOOTH_MOVEMENT_DISTANCE_BLOCKS, 0, 256),
                booleanValue("physical.groupFlowEnablePathfinderCohorts", "Pathfinder cohorts",
                        "If true, only part of a horde uses full path navigation while others follow cheaper cohort movement.",
                        PHYSICAL_GROUP_FLOW_ENABLE_PATHFINDER_COHORTS),
                intValue("physical.groupFlowPathfinderDivisor", "Pathfinder divisor",
                        "Approximate population represented by one full pathfinding horde zombie.",
                        PHYSICAL_GROUP_FLOW_PATHFINDER_DIVISOR, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.groupFlowPathfinderMinAgents", "Min pathfinders",
                        "Minimum full pathfinding horde zombies per materialized horde.",
                        PHYSICAL_GROUP_FLOW_PATHFINDER_MIN_AGENTS, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.groupFlowPathfinderMaxAgents", "Max pathfinders",
                        "Maximum full pathfinding horde zombies per materialized horde.",
                        PHYSICAL_GROUP_FLOW_PATHFINDER_MAX_AGENTS, 1, ABSOLUTE_ZOMBIE_CAP),
                doubleValue("physical.groupFlowDirectMovementStepScale", "Direct movement scale",
                        "Blocks-per-tick factor for cheap horde movement. Higher values make cohort movement faster.",
                        PHYSICAL_GROUP_FLOW_DIRECT_MOVEMENT_STEP_SCALE, 0.05D, 0.50D),
                intValue("physical.groupFlowDirectTargetRangeBlocks", "Direct target range",
                        "Only zombies this close to a player keep individual combat targeting.",
                        PHYSICAL_GROUP_FLOW_DIRECT_TARGET_RANGE_BLOCKS, 1, 256),
                intValue("combat.externalThreatTargetRangeBlocks", "External threat range",
                        "Range where horde zombies can directly target remembered combat sources like turrets.",
                        EXTERNAL_THREAT_TARGET_RANGE_BLOCKS, 1, 256),
                intValue("combat.externalThreatMemoryTicks", "External threat memory",
                        "Ticks a horde remembers a turret or other combat source after it hurts a horde zombie.",
                        EXTERNAL_THREAT_MEMORY_TICKS, 1, 12000),
                booleanValue("combat.taczGunfireAlerts", "TaCZ gunfire alerts",
                        "If true, TaCZ shots wake nearby physical horde cohorts.",
                        TACZ_GUNFIRE_ALERTS),
                intValue("combat.taczGunfireAlertRadiusChunks", "TaCZ gunfire radius",
                        "Chunks where TaCZ gunfire wakes nearby horde cohorts.",
                        TACZ_GUNFIRE_ALERT_RADIUS_CHUNKS, 1, 16),
                intValue("combat.taczGunfireEscalationCohorts", "TaCZ escalation cohorts",
                        "Gunfire-alerted cohorts needed before the whole horde turns toward the shooter.",
                        TACZ_GUNFIRE_ESCALATION_COHORTS, 1, 64),
                doubleValue("combat.taczGunfireNoise", "TaCZ gunfire noise",
                        "Short-lived noise added at a TaCZ gunshot position.",
                        TACZ_GUNFIRE_NOISE, 0.0D, 1000.0D),
                doubleValue("combat.taczGunfireAlertSignal", "TaCZ alert signal",
                        "Direct signal used when gunfire escalates a horde.",
                        TACZ_GUNFIRE_ALERT_SIGNAL, 0.0D, 1000.0D),
                intValue("combat.taczGunfireCooldownTicks", "TaCZ gunfire cooldown",
                        "Minimum ticks between gunfire horde scans for one shooter.",
                        TACZ_GUNFIRE_COOLDOWN_TICKS, 0, 200),
                doubleValue("combat.playerAlertSpeedMultiplier", "Player alert speed",
                        "Movement speed multiplier while a horde is actively pursuing a player.",
                        PLAYER_ALERT_SPEED_MULTIPLIER, 0.5D, 3.0D),
                intValue("physical.groupFlowTargetScanIntervalTicks", "Target scan interval",
                        "Ticks between direct target scans for one horde zombie.",
                        PHYSICAL_GROUP_FLOW_TARGET_SCAN_INTERVAL_TICKS, 1, 200),
                intValue("physical.playerNoticeScanIntervalTicks", "Notice scan interval",
                        "Ticks between line-of-sight scans for passive horde zombies.",
                        PHYSICAL_PLAYER_NOTICE_SCAN_INTERVAL_TICKS, 1, 200),
                intValue("physical.playerNoticeDetachedCohortSize", "Detached cohort size",
                        "Physical zombies grouped into one local player-engagement cohort before the whole horde reacts.",
                        PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_SIZE, 1, 64),
                intValue("physical.playerNoticeEscalationCohorts", "Escalation cohorts",
                        "Detached cohorts needed before the whole passive horde turns toward the player.",
                        PHYSICAL_PLAYER_NOTICE_ESCALATION_COHORTS, 1, 64),
                intValue("physical.playerNoticeDetachedCohortMemoryTicks", "Detached memory ticks",
                        "Ticks a detached engagement cohort keeps chasing before it can rejoin.",
                        PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_MEMORY_TICKS, 1, 1200),
                intValue("physical.playerNoticeDetachedCohortLoseDistanceBlocks", "Detached lose distance",
                        "Distance where a detached engagement cohort gives up and rejoins the horde flow.",
                        PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_LOSE_DISTANCE_BLOCKS, 16, 512),
                intValue("behavior.wanderTargetMinDistanceBlocks", "Wander min distance",
                        "Minimum distance for passing/curious horde long-range routes.",
                        WANDER_TARGET_MIN_DISTANCE_BLOCKS, 32, 8192),
                intValue("behavior.wanderTargetMaxDistanceBlocks", "Wander max distance",
                        "Maximum distance for passing/curious horde long-range routes.",
                        WANDER_TARGET_MAX_DISTANCE_BLOCKS, 32, 16384),
                doubleValue("behavior.wanderTargetRerollChance", "Wander reroll chance",
                        "Chance per abstract decision to choose a new route before arrival.",
                        WANDER_TARGET_REROLL_CHANCE, 0.0D, 1.0D),
                intValue("physical.playerPursuitLoseDistanceBlocks", "Pursuit lose distance",
                        "Distance a player usually needs before a pursuing horde loses them.",
                        PHYSICAL_PLAYER_PURSUIT_LOSE_DISTANCE_BLOCKS, 16, 2048),
                intValue("physical.playerPursuitMemoryTicks", "Pursuit memory ticks",
                        "Ticks a horde keeps pursuing the last known player route.",
                        PHYSICAL_PLAYER_PURSUIT_MEMORY_TICKS, 1, 36000),
                intValue("physical.playerNoticeGroupThreshold", "Notice group threshold",
                        "Zombies needed to notice a player before the horde bends its route.",
                        PHYSICAL_PLAYER_NOTICE_GROUP_THRESHOLD, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.playerNoticeAlertThreshold", "Notice alert threshold",
                        "Zombies needed to notice a player before the horde becomes alerted.",
                        PHYSICAL_PLAYER_NOTICE_ALERT_THRESHOLD, 1, ABSOLUTE_ZOMBIE_CAP),
                booleanValue("heat.enableBaseHeat", "Base heat enabled",
                        "If true, player presence and base-like blocks slowly create persistent heat.",
                        ENABLE_BASE_HEAT),
                intValue("heat.baseHeatIntervalTicks", "Base heat interval",
                        "Ticks between passive heat scans around players.",
                        BASE_HEAT_INTERVAL_TICKS, 20, 12000),
                intValue("heat.baseHeatScanRadiusBlocks", "Base heat scan radius",
                        "Horizontal radius scanned around players for base-like blocks.",
                        BASE_HEAT_SCAN_RADIUS_BLOCKS, 2, 32),
                doubleValue("heat.playerPresenceHeatPerScan", "Player presence heat",
                        "Persistent heat added by one player during each passive scan.",
                        PLAYER_PRESENCE_HEAT_PER_SCAN, 0.0D, 100.0D),
                doubleValue("heat.baseBlockHeatPerScore", "Base block heat",
                        "Persistent heat added per base-like block score during scans.",
                        BASE_BLOCK_HEAT_PER_SCORE, 0.0D, 100.0D),
                doubleValue("heat.maxBaseHeatPerScan", "Max base heat / scan",
                        "Maximum passive base heat added by one player scan.",
                        MAX_BASE_HEAT_PER_SCAN, 0.0D, 1000.0D),
                doubleValue("heat.blockBreakNoise", "Block break noise",
                        "Short-lived noise added when a non-creative player breaks blocks.",
                        BLOCK_BREAK_NOISE, 0.0D, 1000.0D),
                doubleValue("heat.zombieKillHeat", "Zombie kill heat",
                        "Persistent heat added when a player kills a zombie.",
                        ZOMBIE_KILL_HEAT, 0.0D, 1000.0D),
                doubleValue("heat.halflifeMinutes", "Heat half-life",
                        "Minutes needed for persistent heat to decay by half.",
                        HEAT_HALFLIFE_MINUTES, 0.25D, 240.0D),
                doubleValue("heat.noiseHalflifeMinutes", "Noise half-life",
                        "Minutes needed for short-lived noise to decay by half.",
                        NOISE_HALFLIFE_MINUTES, 0.1D, 60.0D),
                doubleValue("heat.noiseAttractionWeight", "Noise attraction",
                        "How strongly recent noise attracts macro horde movement.",
                        NOISE_ATTRACTION_WEIGHT, 0.0D, 25.0D),
                doubleValue("siege.pressureSignal", "Pressure signal",
                        "Heat/noise signal required for pressure behavior.",
                        SIEGE_PRESSURE_SIGNAL, 0.0D, 10000.0D),
                doubleValue("siege.autoStartSignal", "Siege signal",
                        "Heat/noise signal required for natural siege behavior.",
                        SIEGE_AUTO_START_SIGNAL, 0.0D, 10000.0D),
                booleanValue("siege.targetUndergroundPlayerBeds", "Underground bed target",
                        "If true, deep underground players can redirect pursuing hordes toward their bed spawn.",
                        SIEGE_TARGET_UNDERGROUND_PLAYER_BEDS),
                intValue("siege.undergroundPlayerDepthBlocks", "Underground depth",
                        "Minimum depth below surface before a player is treated as underground for bed targeting.",
                        SIEGE_UNDERGROUND_PLAYER_DEPTH_BLOCKS, 2, 128),
                doubleValue("siege.undergroundBedHeatPerScan", "Bed heat / scan",
                        "Minimum passive heat added at an underground player's bed.",
                        SIEGE_UNDERGROUND_BED_HEAT_PER_SCAN, 0.0D, 1000.0D),
                booleanValue("siege.destroyUndergroundPlayerBeds", "Destroy bed",
                        "If true, sustained horde pressure can destroy an underground player's bed spawn.",
                        SIEGE_DESTROY_UNDERGROUND_PLAYER_BEDS),
                intValue("siege.bedDestructionRequiredPressureTicks", "Bed pressure ticks",
                        "Sustained nearby horde pressure required before the bed is destroyed.",
                        SIEGE_BED_DESTRUCTION_REQUIRED_PRESSURE_TICKS, 20, 36000),
                intValue("siege.bedDestructionRadiusBlocks", "Bed pressure radius",
                        "Radius around the bed surface target where horde zombies count as pressure.",
                        SIEGE_BED_DESTRUCTION_RADIUS_BLOCKS, 4, 256),
                intValue("siege.bedDestructionMinNearbyZombies", "Bed pressure zombies",
                        "Minimum nearby horde zombies needed for pressure to accumulate.",
                        SIEGE_BED_DESTRUCTION_MIN_NEARBY_ZOMBIES, 1, ABSOLUTE_ZOMBIE_CAP),
                booleanValue("environment.blockDamageEnabled", "Horde block damage",
                        "If true, dense horde pressure can progressively break loaded blocks.",
                        ENVIRONMENT_BLOCK_DAMAGE_ENABLED),
                intValue("environment.blockDamageScanIntervalTicks", "Block damage interval",
                        "Ticks between horde environmental pressure scans.",
                        ENVIRONMENT_BLOCK_DAMAGE_SCAN_INTERVAL_TICKS, 1, 1200),
                intValue("environment.blockDamageScanRadiusBlocks", "Block damage radius",
                        "Radius around players where loaded horde zombies can damage blocks.",
                        ENVIRONMENT_BLOCK_DAMAGE_SCAN_RADIUS_BLOCKS, 16, 512),
                intValue("environment.blockDamageMinZombies", "Block pressure zombies",
                        "Minimum zombies pressing one block before pressure accumulates.",
                        ENVIRONMENT_BLOCK_DAMAGE_MIN_ZOMBIES, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("environment.blockDamageBaseRequiredTicks", "Block pressure ticks",
                        "Base pressure ticks needed for wooden-strength blocks.",
                        ENVIRONMENT_BLOCK_DAMAGE_BASE_REQUIRED_TICKS, 20, 12000),
                intValue("environment.blockDamageMaxBreaksPerScan", "Block breaks / scan",
                        "Maximum blocks one dimension can lose during one pressure scan.",
                        ENVIRONMENT_BLOCK_DAMAGE_MAX_BREAKS_PER_SCAN, 0, 128),
                intValue("spawning.intervalTicks", "Natural spawn interval",
                        "Ticks between natural abstract horde spawn attempts.",
                        NATURAL_SPAWN_INTERVAL_TICKS, 20, 72000),
                doubleValue("spawning.chancePerAttempt", "Natural spawn chance",
                        "Chance that a natural spawn attempt creates one horde.",
                        NATURAL_SPAWN_CHANCE, 0.0D, 1.0D),
                enumValue("population.evolutionMode", "Evolution mode",
                        "Simple difficulty preset for population, heat, and noise: facile, moyen, difficile, they_are_legion.",
                        POPULATION_EVOLUTION_MODE, PopulationEvolutionMode.class),
                intValue("population.earlyWorldHordeSizeCap", "Day 0 size cap",
                        "Natural population cap for hordes at day zero.",
                        EARLY_WORLD_HORDE_SIZE_CAP, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("population.hordeSizeCapIncreasePerDay", "Size cap per day",
                        "How much the natural horde size cap increases every Minecraft day.",
                        HORDE_SIZE_CAP_INCREASE_PER_DAY, 0, ABSOLUTE_ZOMBIE_CAP),
                booleanValue("physical.zombiesBurnInSunlight", "Horde zombies burn",
                        "Whether physical horde zombies burn in sunlight.",
                        HORDE_ZOMBIES_BURN_IN_SUNLIGHT),
                booleanValue("physical.enableMassClimbing", "Mass climbing",
                        "If true, dense aggressive horde zombies can climb walls using nearby horde mass.",
                        PHYSICAL_ENABLE_MASS_CLIMBING),
                booleanValue("physical.massClimbOnlyAggressive", "Aggressive climb only",
                        "If true, mass climbing requires an alerted, pursuing, siege, or devastation horde.",
                        PHYSICAL_MASS_CLIMB_ONLY_AGGRESSIVE),
                intValue("physical.massClimbMaxHeightBlocks", "Max climb height",
                        "Maximum wall height dense horde zombies may climb.",
                        PHYSICAL_MASS_CLIMB_MAX_HEIGHT_BLOCKS, 1, 64),
                intValue("physical.massClimbRequiredNearbyZombies", "Climb support minimum",
                        "Nearby same-horde zombies needed before mass climbing starts.",
                        PHYSICAL_MASS_CLIMB_REQUIRED_NEARBY_ZOMBIES, 0, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.massClimbZombiesPerExtraBlock", "Climb support scale",
                        "Additional nearby zombies needed per climbable block above two blocks.",
                        PHYSICAL_MASS_CLIMB_ZOMBIES_PER_EXTRA_BLOCK, 1, ABSOLUTE_ZOMBIE_CAP),
                intValue("physical.massClimbSupportRadiusBlocks", "Climb support radius",
                        "Horizontal radius used to count supporting horde zombies.",
                        PHYSICAL_MASS_CLIMB_SUPPORT_RADIUS_BLOCKS, 2, 16),
                intValue("physical.massClimbCooldownTicks", "Climb cooldown",
                        "Minimum ticks between climb assists for one zombie.",
                        PHYSICAL_MASS_CLIMB_COOLDOWN_TICKS, 1, 200));
    }

    /**
     * Wraps an int spec value for text editing. The getter prints the stored value. The apply
     * function trims and parses the input, clamps it to min and max, stores it, saves the file and
     * refreshes the cache. It answers with success or failure and a message built from the label.
     */
    private static EditableValue intValue(
            String path,
            String label,
            String description,
            ForgeConfigSpec.IntValue value,
            int min,
            int max
    ) {
        // The int bounds widen to double to fit the shared record, and the INTEGER tag tells
        // readers which parser the apply function uses.
        return new EditableValue(path, label, description, EditableType.INTEGER, min, max,
                () -> Integer.toString(value.get()),
                input -> {
                    // One try covers parsing, storing and saving, so a parse error returns before
                    // anything is written.
                    try {
                        // Trimming first lets " 12 " parse, because parseInt rejects surrounding
                        // whitespace. Input such as "+5" also parses, while "", "1.5" and
                        // "3000000000" (beyond int range) throw NumberFormatException. The input
                        // must not be null.
                        int parsed = Integer.parseInt(input.trim());
                        // Clamps to the passed bounds. For async worker threads (0 to 8), "12"
                        // becomes 8 and "-3" becomes 0, while "5" passes unchanged.
                        int clamped = Math.max(min, Math.min(max, parsed));
                        // The value is set before saving so SPEC.save writes the new number and
                        // the refresh that follows copies it into the static field.
                        value.set(clamped);
                        saveAndRefresh();
                        // An out-of-range input is still stored as the nearest bound, so this
                        // branch reports success with the clamped number, for example "Async
                        // worker threads clamped to 8.".
                        if (clamped != parsed) {
                            return new EditResult(true, label + " clamped to " + clamped + ".");
                        }
                        return new EditResult(true, label + " saved.");
                    } catch (NumberFormatException exception) {
                        // Covers empty input, decimals, words and numbers outside int range, and
                        // leaves the stored value untouched.
                        return new EditResult(false, label + " must be an integer.");
                    } catch (IllegalStateException exception) {
                        // Turns an IllegalStateException thrown while setting or saving into a
                        // failed result instead of letting it escape to the caller.
                        return new EditResult(false, "Config is not loaded yet.");
                    }
                });
    }

    /**
     * The double version of intValue. It reads, clamps, stores, saves and refreshes the same way.
     * The getter and the clamp message print four decimals so both show numbers in the same form.
     */
    private static EditableValue doubleValue(
            String path,
            String label,
            String description,
            ForgeConfigSpec.DoubleValue value,
            double min,
            double max
    ) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server's locale is, which
        // matches what Double.parseDouble accepts back. 0.0015 prints as "0.0015", while a value
        // like 0.00012 would print as "0.0001".
        return new EditableValue(path, label, description, EditableType.DOUBLE, min, max,
                () -> String.format(Locale.ROOT, "%.4f", value.get()),
                input -> {
                    try {
                        // Double.parseDouble is locale independent and also accepts forms such as
                        // "1e-3", "0.5d" and "Infinity". The input must not be null.
                        double parsed = Double.parseDouble(input.trim());
                        // For the simulated speed (0.0 to 3.0), "-1" becomes 0.0 and "Infinity"
                        // becomes 3.0, while "2.5" is kept.
                        double clamped = Math.max(min, Math.min(max, parsed));
                        value.set(clamped);
                        saveAndRefresh();
                        // Double.compare also tells -0.0 from 0.0. Input "-0" parses to -0.0,
                        // Math.max(0.0, -0.0) gives 0.0, so the reply reports a clamp to 0.0000.
                        if (Double.compare(clamped, parsed) != 0) {
                            // Uses the same four-decimal format as the getter, so the reported
                            // number matches what the editor shows next.
                            return new EditResult(true, label + " clamped to " + formatDouble(clamped) + ".");
                        }
                        return new EditResult(true, label + " saved.");
                    } catch (NumberFormatException exception) {
                        // Catches text that is not a decimal number, including empty input,
                        // without changing the stored value.
                        return new EditResult(false, label + " must be a number.");
                    } catch (IllegalStateException exception) {
                        // Same handling as the int version, for set or save running before the
                        // config is loaded.
                        return new EditResult(false, "Config is not loaded yet.");
                    }
                });
    }

    /**
     * Wraps a boolean spec value. Only the words true and false, in any letter case, are accepted.
     * A valid input is stored, saved and refreshed, and the stored value is left alone otherwise.
     */
    private static EditableValue booleanValue(
            String path,
            String label,
            String description,
            ForgeConfigSpec.BooleanValue value
    ) {
        // The 0.0 and 1.0 bounds fill the record's numeric fields, and nothing in this helper
        // compares against them.
        return new EditableValue(path, label, description, EditableType.BOOLEAN, 0.0D, 1.0D,
                () -> Boolean.toString(value.get()),
                input -> {
                    // Trimming and lowercasing with Locale.ROOT makes " TRUE " and "False"
                    // acceptable, with no locale-specific case rules.
                    String normalized = input.trim().toLowerCase(Locale.ROOT);
                    // This explicit check is needed because Boolean.parseBoolean returns false for
                    // any text other than "true". Without it, "yes" or "1" would silently save
                    // false.
                    if (!normalized.equals("true") && !normalized.equals("false")) {
                        return new EditResult(false, label + " must be true or false.");
                    }
                    try {
                        // At this point normalized is exactly "true" or "false", so parseBoolean
                        // maps it directly.
                        value.set(Boolean.parseBoolean(normalized));
                        saveAndRefresh();
                        return new EditResult(true, label + " saved.");
                    } catch (IllegalStateException exception) {
                        // Parsing cannot fail here, so only a set or save before load is caught.
                        return new EditResult(false, "Config is not loaded yet.");
                    }
                });
    }

    /**
     * Wraps an enum spec value. The getter shows the constant name in lowercase. The apply
     * function normalizes the input and compares it with every constant name. It stores the first
     * match, or lists the accepted names when nothing matches.
     */
    private static <T extends Enum<T>> EditableValue enumValue(
            String path,
            String label,
            String description,
            ForgeConfigSpec.EnumValue<T> value,
            Class<T> enumType
    ) {
        // The STRING tag marks free-text input, and the 0.0 to 0.0 bounds are not used by this
        // helper. The getter shows THEY_ARE_LEGION as "they_are_legion", which normalizes back to
        // the same constant.
        return new EditableValue(path, label, description, EditableType.STRING, 0.0D, 0.0D,
                () -> value.get().name().toLowerCase(Locale.ROOT),
                input -> {
                    // Normalizing lets "They are Legion", "they-are-legion" and "  moyen " match
                    // THEY_ARE_LEGION and MOYEN.
                    String normalized = normalizeEnumInput(input);
                    // getEnumConstants returns constants in declaration order, and returns a new
                    // array each call.
                    for (T constant : enumType.getEnumConstants()) {
                        // An exact, case-sensitive comparison is enough because normalizeEnumInput
                        // already uppercased the text. Empty or unknown input matches nothing.
                        if (constant.name().equals(normalized)) {
                            try {
                                // The try sits inside the matching branch, so only a real store or
                                // save can hit the not-loaded path.
                                value.set(constant);
                                saveAndRefresh();
                                return new EditResult(true, label + " saved.");
                            } catch (IllegalStateException exception) {
                                return new EditResult(false, "Config is not loaded yet.");
                            }
                        }
                    }
                    // Reached only when no name matched, for example "hard" for the evolution
                    // mode. The reply then lists "facile, moyen, difficile, they_are_legion".
                    return new EditResult(false, label + " must be one of: " + enumValues(enumType) + ".");
                });
    }

    /**
     * Turns free text into the uppercase underscore form of enum constant names. Trace for "
     * they--are  legion! ": trim, then uppercase, then dashes and spaces become underscores,
     * giving "THEY__ARE__LEGION!". Removing "!" and collapsing the underscore runs leaves
     * "THEY_ARE_LEGION".
     */
    private static String normalizeEnumInput(String input) {
        // Locale.ROOT avoids locale-specific uppercasing, such as the Turkish dotted capital I,
        // that would stop "facile" from becoming "FACILE". Tabs and accented letters fall to the
        // character filter, so "they\tare" becomes "THEYARE".
        String normalized = input.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_')
                .replaceAll("[^A-Z0-9_]", "")
                .replaceAll("_+", "_");
        // Strips underscores left at the edges, for example from input "-moyen-". Runs were
        // already collapsed, so at most one underscore remains at each end.
        while (normalized.startsWith("_")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("_")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Can return an empty string for input made only of spaces or symbols, and that matches no
        // constant.
        return normalized;
    }

    /**
     * Builds the comma-separated, lowercase list of accepted names in declaration order, for the
     * error message in enumValue.
     */
    private static <T extends Enum<T>> String enumValues(Class<T> enumType) {
        StringBuilder values = new StringBuilder();
        for (T constant : enumType.getEnumConstants()) {
            // Adds the separator only after the first name, so PhysicalAiMode gives "performance,
            // compatibility" with no trailing comma.
            if (values.length() > 0) {
                values.append(", ");
            }
            values.append(constant.name().toLowerCase(Locale.ROOT));
        }
        return values.toString();
    }

    /**
     * Shared four-decimal, locale-independent formatting so clamp messages look like the getter
     * output.
     */
    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Called after every successful edit, so the edit takes effect both in the file and in the
     * cached fields in one step.
     */
    private static void saveAndRefresh() {
        // Writes the spec's current values, including the one just set, to the config file.
        SPEC.save();
        // Without this, code reading the static fields would keep the old value until the next
        // config event.
        refreshCachedValues();
    }

    /**
     * Receives config events from the mod bus and rebuilds the whole cache. event.getConfig() is
     * not checked, so every delivered ModConfigEvent triggers a full refresh.
     */
    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        refreshCachedValues();
    }

    /**
     * Copies every spec value into its public static field and applies the derived rules.
     * Population, spawn, heat and noise values are scaled by the current evolution mode and
     * clamped to their spec range. COMPATIBILITY then overrides two AI switches. Both editing and
     * config events call it, and the whole copy is redone on each call.
     */
    public static void refreshCachedValues() {
        // The .get() results unbox directly into primitive fields. Before the config is loaded,
        // the Forge spec values throw IllegalStateException instead of returning defaults.
        enableHordes = ENABLE_HORDES.get();
        maxHordes = MAX_HORDES.get();
        maxHordeSize = MAX_HORDE_SIZE.get();
        defaultHordeSize = DEFAULT_HORDE_SIZE.get();
        ticksPerSimulationStep = TICKS_PER_SIMULATION_STEP.get();
        asyncMaxWorkerThreads = ASYNC_MAX_WORKER_THREADS.get();
        asyncPathRefreshIntervalTicks = ASYNC_PATH_REFRESH_INTERVAL_TICKS.get();
        asyncPathCellSizeBlocks = ASYNC_PATH_CELL_SIZE_BLOCKS.get();
        asyncPathSnapshotRadiusBlocks = ASYNC_PATH_SNAPSHOT_RADIUS_BLOCKS.get();
        asyncPathMaxJobsPerStep = ASYNC_PATH_MAX_JOBS_PER_STEP.get();
        materializationMaxSlotsPreparedPerTick = MATERIALIZATION_MAX_SLOTS_PREPARED_PER_TICK.get();
        materializationMaxSlotsConvertedPerTick = MATERIALIZATION_MAX_SLOTS_CONVERTED_PER_TICK.get();
        materializationMaxVirtualSlotsPerHorde = MATERIALIZATION_MAX_VIRTUAL_SLOTS_PER_HORDE.get();
        baseHordeSpeed = BASE_HORDE_SPEED.get();
        wanderTargetMinDistanceBlocks = WANDER_TARGET_MIN_DISTANCE_BLOCKS.get();
        wanderTargetMaxDistanceBlocks = WANDER_TARGET_MAX_DISTANCE_BLOCKS.get();
        wanderTargetRerollChance = WANDER_TARGET_REROLL_CHANCE.get();
        activeDistanceChunks = ACTIVE_DISTANCE_CHUNKS.get();
        semiActiveDistanceChunks = SEMI_ACTIVE_DISTANCE_CHUNKS.get();
        simulatedDistanceChunks = SIMULATED_DISTANCE_CHUNKS.get();
        archivedDistanceChunks = ARCHIVED_DISTANCE_CHUNKS.get();
        activeUpdateIntervalTicks = ACTIVE_UPDATE_INTERVAL_TICKS.get();
        semiActiveUpdateIntervalTicks = SEMI_ACTIVE_UPDATE_INTERVAL_TICKS.get();
        simulatedUpdateIntervalTicks = SIMULATED_UPDATE_INTERVAL_TICKS.get();
        dormantUpdateIntervalTicks = DORMANT_UPDATE_INTERVAL_TICKS.get();
        simulatedHordeSpeedMultiplier = SIMULATED_HORDE_SPEED_MULTIPLIER.get();
        dormantHordeSpeedMultiplier = DORMANT_HORDE_SPEED_MULTIPLIER.get();
        archivedCatchupMaxDays = ARCHIVED_CATCHUP_MAX_DAYS.get();
        archivedCatchupSpeedMultiplier = ARCHIVED_CATCHUP_SPEED_MULTIPLIER.get();
        enableNaturalPopulationGrowth = ENABLE_NATURAL_POPULATION_GROWTH.get();
        // Must be read before any scaled line below. Otherwise those lines would multiply by the
        // mode from the previous refresh.
        populationEvolutionMode = POPULATION_EVOLUTION_MODE.get();
        // The scaling example for this field is given where EARLY_WORLD_HORDE_SIZE_CAP is defined
        // (45 becomes 79 under THEY_ARE_LEGION). The 1 to ABSOLUTE_ZOMBIE_CAP clamp keeps the
        // result inside the same range the raw value had.
        earlyWorldHordeSizeCap = scaledInt(EARLY_WORLD_HORDE_SIZE_CAP.get(), populationEvolutionMode.dayZeroCapMultiplier(), 1, ABSOLUTE_ZOMBIE_CAP);
        // The floor of 0 matches the spec range, so a raw 0 stays 0 under every mode.
        hordeSizeCapIncreasePerDay = scaledInt(HORDE_SIZE_CAP_INCREASE_PER_DAY.get(), populationEvolutionMode.dailyCapMultiplier(), 0, ABSOLUTE_ZOMBIE_CAP);
        // scaledDouble keeps the 0.0–10.0 spec range, so a raw 6.0 under THEY_ARE_LEGION gives
        // 11.1 and is stored as 10.0.
        naturalGrowthPercentPerDay = scaledDouble(NATURAL_GROWTH_PERCENT_PER_DAY.get(), populationEvolutionMode.growthMultiplier(), 0.0D, 10.0D);
        // The result is rounded to the nearest whole number. A raw 1 under FACILE gives
        // round(0.5), which is 1, not 0.
        naturalGrowthMinPerDay = scaledInt(NATURAL_GROWTH_MIN_PER_DAY.get(), populationEvolutionMode.minGrowthMultiplier(), 0, ABSOLUTE_ZOMBIE_CAP);
        enableNaturalHordeSpawning = ENABLE_NATURAL_HORDE_SPAWNING.get();
        naturalSpawningOnlyInOverworld = NATURAL_SPAWNING_ONLY_IN_OVERWORLD.get();
        naturalSpawnIntervalTicks = NATURAL_SPAWN_INTERVAL_TICKS.get();
        naturalSpawnChance = NATURAL_SPAWN_CHANCE.get();
        naturalSpawnMinDistanceChunks = NATURAL_SPAWN_MIN_DISTANCE_CHUNKS.get();
        naturalSpawnMaxDistanceChunks = NATURAL_SPAWN_MAX_DISTANCE_CHUNKS.get();
        naturalSpawnNearPlayerRadiusChunks = NATURAL_SPAWN_NEAR_PLAYER_RADIUS_CHUNKS.get();
        naturalSpawnMaxHordesNearPlayer = NATURAL_SPAWN_MAX_HORDES_NEAR_PLAYER.get();
        // The floor of 1 keeps at least one zombie, even though round(0.75) already yields 1 for a
        // raw 1 under FACILE.
        naturalSpawnMinSize = scaledInt(NATURAL_SPAWN_MIN_SIZE.get(), populationEvolutionMode.spawnMinMultiplier(), 1, ABSOLUTE_ZOMBIE_CAP);
        // The clamp to 1.0 keeps the scaled value a valid probability, because this multiplier
        // goes up to 2.25.
        naturalSpawnLargeHordeChance = scaledDouble(NATURAL_SPAWN_LARGE_HORDE_CHANCE.get(), populationEvolutionMode.largeHordeChanceMultiplier(), 0.0D, 1.0D);
        maxPhysicalZombies = MAX_PHYSICAL_ZOMBIES.get();
        maxPhysicalZombiesPerHorde = MAX_PHYSICAL_ZOMBIES_PER_HORDE.get();
        desiredPhysicalZombiesPerHorde = DESIRED_PHYSICAL_ZOMBIES_PER_HORDE.get();
        physicalMaterializationDistanceChunks = PHYSICAL_MATERIALIZATION_DISTANCE_CHUNKS.get();
        physicalSpawnAtViewEdge = PHYSICAL_SPAWN_AT_VIEW_EDGE.get();
        debugSpawnLogging = DEBUG_SPAWN_LOGGING.get();
        physicalViewEdgeMarginChunks = PHYSICAL_VIEW_EDGE_MARGIN_CHUNKS.get();
        physicalViewEdgeMaxDistanceBlocks = PHYSICAL_VIEW_EDGE_MAX_DISTANCE_BLOCKS.get();
        physicalViewEdgeDistanceJitterBlocks = PHYSICAL_VIEW_EDGE_DISTANCE_JITTER_BLOCKS.get();
        spawnIntervalTicks = SPAWN_INTERVAL_TICKS.get();
        spawnsPerHordeStep = SPAWNS_PER_HORDE_STEP.get();
        initialSpawnBurstCount = INITIAL_SPAWN_BURST_COUNT.get();
        physicalSpawnDamageGraceTicks = PHYSICAL_SPAWN_DAMAGE_GRACE_TICKS.get();
        physicalSpawnAttempts = PHYSICAL_SPAWN_ATTEMPTS.get();
        physicalMinSpawnDistanceBlocks = PHYSICAL_MIN_SPAWN_DISTANCE_BLOCKS.get();
        physicalMaxSpawnDistanceBlocks = PHYSICAL_MAX_SPAWN_DISTANCE_BLOCKS.get();
        physicalRequireHiddenSpawn = PHYSICAL_REQUIRE_HIDDEN_SPAWN.get();
        physicalSpawnClusterRadiusBlocks = PHYSICAL_SPAWN_CLUSTER_RADIUS_BLOCKS.get();
        physicalSpawnClusterAttempts = PHYSICAL_SPAWN_CLUSTER_ATTEMPTS.get();
        physicalFallbackMaxSpawnRequestsPerBurst = PHYSICAL_FALLBACK_MAX_SPAWN_REQUESTS_PER_BURST.get();
        physicalFallbackMaxSearchAttemptsPerBurst = PHYSICAL_FALLBACK_MAX_SEARCH_ATTEMPTS_PER_BURST.get();
        physicalSpawnEntryPointCount = PHYSICAL_SPAWN_ENTRY_POINT_COUNT.get();
        physicalSpawnEntryPointSpreadBlocks = PHYSICAL_SPAWN_ENTRY_POINT_SPREAD_BLOCKS.get();
        physicalSpawnDynamicEntryPointCap = PHYSICAL_SPAWN_DYNAMIC_ENTRY_POINT_CAP.get();
        physicalSpawnFrontSpacingBlocks = PHYSICAL_SPAWN_FRONT_SPACING_BLOCKS.get();
        physicalSpawnMaxZombiesPerColumn = PHYSICAL_SPAWN_MAX_ZOMBIES_PER_COLUMN.get();
        physicalSpawnAnchorRetreatMarginBlocks = PHYSICAL_SPAWN_ANCHOR_RETREAT_MARGIN_BLOCKS.get();
        physicalSpawnAnchorReuseTicks = PHYSICAL_SPAWN_ANCHOR_REUSE_TICKS.get();
        physicalSpawnAnchorMaxDriftBlocks = PHYSICAL_SPAWN_ANCHOR_MAX_DRIFT_BLOCKS.get();
        physicalCleanupIntervalTicks = PHYSICAL_CLEANUP_INTERVAL_TICKS.get();
        physicalCleanupSearchRadiusBlocks = PHYSICAL_CLEANUP_SEARCH_RADIUS_BLOCKS.get();
        physicalReabsorbGraceTicks = PHYSICAL_REABSORB_GRACE_TICKS.get();
        physicalReabsorbPlayerSafeDistanceBlocks = PHYSICAL_REABSORB_PLAYER_SAFE_DISTANCE_BLOCKS.get();
        physicalMaxDistanceFromHordeBlocks = PHYSICAL_MAX_DISTANCE_FROM_HORDE_BLOCKS.get();
        physicalReabsorbWhenInactive = PHYSICAL_REABSORB_WHEN_INACTIVE.get();
        hordeZombiesBurnInSunlight = HORDE_ZOMBIES_BURN_IN_SUNLIGHT.get();
        physicalEnableMassClimbing = PHYSICAL_ENABLE_MASS_CLIMBING.get();
        physicalMassClimbOnlyAggressive = PHYSICAL_MASS_CLIMB_ONLY_AGGRESSIVE.get();
        physicalMassClimbMaxHeightBlocks = PHYSICAL_MASS_CLIMB_MAX_HEIGHT_BLOCKS.get();
        physicalMassClimbRequiredNearbyZombies = PHYSICAL_MASS_CLIMB_REQUIRED_NEARBY_ZOMBIES.get();
        physicalMassClimbZombiesPerExtraBlock = PHYSICAL_MASS_CLIMB_ZOMBIES_PER_EXTRA_BLOCK.get();
        physicalMassClimbSupportRadiusBlocks = PHYSICAL_MASS_CLIMB_SUPPORT_RADIUS_BLOCKS.get();
        physicalMassClimbCooldownTicks = PHYSICAL_MASS_CLIMB_COOLDOWN_TICKS.get();
        physicalEnableGroupFlow = PHYSICAL_ENABLE_GROUP_FLOW.get();
        physicalAiMode = PHYSICAL_AI_MODE.get();
        physicalLightweightHordeAi = PHYSICAL_LIGHTWEIGHT_HORDE_AI.get();
        physicalEnableDistantSimplifiedAi = PHYSICAL_ENABLE_DISTANT_SIMPLIFIED_AI.get();
        physicalDistantSimplifiedAiDistanceBlocks = PHYSICAL_DISTANT_SIMPLIFIED_AI_DISTANCE_BLOCKS.get();
        physicalDistantSimplifiedAiIntervalTicks = PHYSICAL_DISTANT_SIMPLIFIED_AI_INTERVAL_TICKS.get();
        physicalDistantSimplifiedAiSpacingBlocks = PHYSICAL_DISTANT_SIMPLIFIED_AI_SPACING_BLOCKS.get();
        physicalDistantSimplifiedAiMaxRadiusBlocks = PHYSICAL_DISTANT_SIMPLIFIED_AI_MAX_RADIUS_BLOCKS.get();
        physicalDistantSimplifiedAiWakeupTicks = PHYSICAL_DISTANT_SIMPLIFIED_AI_WAKEUP_TICKS.get();
        physicalGroupFlowRepathIntervalTicks = PHYSICAL_GROUP_FLOW_REPATH_INTERVAL_TICKS.get();
        physicalGroupFlowSmoothMovementDistanceBlocks = PHYSICAL_GROUP_FLOW_SMOOTH_MOVEMENT_DISTANCE_BLOCKS.get();
        physicalGroupFlowEnablePathfinderCohorts = PHYSICAL_GROUP_FLOW_ENABLE_PATHFINDER_COHORTS.get();
        // Must run after both AI switches have been read from the spec. If it ran earlier, the
        // plain copies would overwrite its COMPATIBILITY override.
        applyPhysicalAiMode();
        physicalGroupFlowPathfinderDivisor = PHYSICAL_GROUP_FLOW_PATHFINDER_DIVISOR.get();
        physicalGroupFlowPathfinderMinAgents = PHYSICAL_GROUP_FLOW_PATHFINDER_MIN_AGENTS.get();
        physicalGroupFlowPathfinderMaxAgents = PHYSICAL_GROUP_FLOW_PATHFINDER_MAX_AGENTS.get();
        physicalGroupFlowLeadDistanceBlocks = PHYSICAL_GROUP_FLOW_LEAD_DISTANCE_BLOCKS.get();
        physicalGroupFlowFormationRadiusBlocks = PHYSICAL_GROUP_FLOW_FORMATION_RADIUS_BLOCKS.get();
        physicalGroupFlowPassiveSpeed = PHYSICAL_GROUP_FLOW_PASSIVE_SPEED.get();
        physicalGroupFlowAggressiveSpeed = PHYSICAL_GROUP_FLOW_AGGRESSIVE_SPEED.get();
        physicalGroupFlowDirectMovementStepScale = PHYSICAL_GROUP_FLOW_DIRECT_MOVEMENT_STEP_SCALE.get();
        physicalGroupFlowTargetRangeBlocks = PHYSICAL_GROUP_FLOW_TARGET_RANGE_BLOCKS.get();
        physicalGroupFlowDirectTargetRangeBlocks = PHYSICAL_GROUP_FLOW_DIRECT_TARGET_RANGE_BLOCKS.get();
        physicalGroupFlowTargetScanIntervalTicks = PHYSICAL_GROUP_FLOW_TARGET_SCAN_INTERVAL_TICKS.get();
        physicalPlayerNoticeRangeBlocks = PHYSICAL_PLAYER_NOTICE_RANGE_BLOCKS.get();
        physicalPlayerNoticeScanIntervalTicks = PHYSICAL_PLAYER_NOTICE_SCAN_INTERVAL_TICKS.get();
        physicalPlayerNoticeMemoryTicks = PHYSICAL_PLAYER_NOTICE_MEMORY_TICKS.get();
        physicalPlayerNoticeGroupThreshold = PHYSICAL_PLAYER_NOTICE_GROUP_THRESHOLD.get();
        physicalPlayerNoticeAlertThreshold = PHYSICAL_PLAYER_NOTICE_ALERT_THRESHOLD.get();
        physicalPlayerNoticeRouteWeight = PHYSICAL_PLAYER_NOTICE_ROUTE_WEIGHT.get();
        physicalPlayerNoticeDetachedCohortSize = PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_SIZE.get();
        physicalPlayerNoticeEscalationCohorts = PHYSICAL_PLAYER_NOTICE_ESCALATION_COHORTS.get();
        physicalPlayerNoticeDetachedCohortMemoryTicks = PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_MEMORY_TICKS.get();
        physicalPlayerNoticeDetachedCohortLoseDistanceBlocks = PHYSICAL_PLAYER_NOTICE_DETACHED_COHORT_LOSE_DISTANCE_BLOCKS.get();
        physicalPlayerPursuitMemoryTicks = PHYSICAL_PLAYER_PURSUIT_MEMORY_TICKS.get();
        physicalPlayerPursuitLoseDistanceBlocks = PHYSICAL_PLAYER_PURSUIT_LOSE_DISTANCE_BLOCKS.get();
        physicalPlayerPursuitContinueDistanceBlocks = PHYSICAL_PLAYER_PURSUIT_CONTINUE_DISTANCE_BLOCKS.get();
        regionCellChunks = REGION_CELL_CHUNKS.get();
        enableBaseHeat = ENABLE_BASE_HEAT.get();
        baseHeatIntervalTicks = BASE_HEAT_INTERVAL_TICKS.get();
        baseHeatScanRadiusBlocks = BASE_HEAT_SCAN_RADIUS_BLOCKS.get();
        // The four heat values scaled here share heatMultiplier. Under FACILE every one of them is
        // multiplied by 0.70.
        playerPresenceHeatPerScan = scaledDouble(PLAYER_PRESENCE_HEAT_PER_SCAN.get(), populationEvolutionMode.heatMultiplier(), 0.0D, 100.0D);
        baseBlockHeatPerScore = scaledDouble(BASE_BLOCK_HEAT_PER_SCORE.get(), populationEvolutionMode.heatMultiplier(), 0.0D, 100.0D);
        maxBaseHeatPerScan = scaledDouble(MAX_BASE_HEAT_PER_SCAN.get(), populationEvolutionMode.heatMultiplier(), 0.0D, 1000.0D);
        // Block break noise uses noiseMultiplier, not heatMultiplier, so under FACILE it scales by
        // 0.65 while the heat values scale by 0.70.
        blockBreakNoise = scaledDouble(BLOCK_BREAK_NOISE.get(), populationEvolutionMode.noiseMultiplier(), 0.0D, 1000.0D);
        zombieKillHeat = scaledDouble(ZOMBIE_KILL_HEAT.get(), populationEvolutionMode.heatMultiplier(), 0.0D, 1000.0D);
        externalThreatMemoryTicks = EXTERNAL_THREAT_MEMORY_TICKS.get();
        externalThreatTargetRangeBlocks = EXTERNAL_THREAT_TARGET_RANGE_BLOCKS.get();
        taczGunfireAlerts = TACZ_GUNFIRE_ALERTS.get();
        taczGunfireAlertRadiusChunks = TACZ_GUNFIRE_ALERT_RADIUS_CHUNKS.get();
        taczGunfireEscalationCohorts = TACZ_GUNFIRE_ESCALATION_COHORTS.get();
        // Gunfire noise shares noiseMultiplier with block break noise, and the alert signal on the
        // next line uses its own directAlertMultiplier.
        taczGunfireNoise = scaledDouble(TACZ_GUNFIRE_NOISE.get(), populationEvolutionMode.noiseMultiplier(), 0.0D, 1000.0D);
        taczGunfireAlertSignal = scaledDouble(TACZ_GUNFIRE_ALERT_SIGNAL.get(), populationEvolutionMode.directAlertMultiplier(), 0.0D, 1000.0D);
        taczGunfireCooldownTicks = TACZ_GUNFIRE_COOLDOWN_TICKS.get();
        playerAlertSpeedMultiplier = PLAYER_ALERT_SPEED_MULTIPLIER.get();
        heatHalflifeMinutes = HEAT_HALFLIFE_MINUTES.get();
        noiseHalflifeMinutes = NOISE_HALFLIFE_MINUTES.get();
        noiseAttractionWeight = NOISE_ATTRACTION_WEIGHT.get();
        siegeAutoStartSignal = SIEGE_AUTO_START_SIGNAL.get();
        siegePressureSignal = SIEGE_PRESSURE_SIGNAL.get();
        siegeHoldRadiusBlocks = SIEGE_HOLD_RADIUS_BLOCKS.get();
        siegeApproachWeight = SIEGE_APPROACH_WEIGHT.get();
        siegeOrbitWeight = SIEGE_ORBIT_WEIGHT.get();
        siegeTargetUndergroundPlayerBeds = SIEGE_TARGET_UNDERGROUND_PLAYER_BEDS.get();
        siegeUndergroundPlayerDepthBlocks = SIEGE_UNDERGROUND_PLAYER_DEPTH_BLOCKS.get();
        // Bed heat uses heatMultiplier like the other passive heat values, with a 0.0–1000.0
        // clamp.
        siegeUndergroundBedHeatPerScan = scaledDouble(SIEGE_UNDERGROUND_BED_HEAT_PER_SCAN.get(), populationEvolutionMode.heatMultiplier(), 0.0D, 1000.0D);
        siegeDestroyUndergroundPlayerBeds = SIEGE_DESTROY_UNDERGROUND_PLAYER_BEDS.get();
        siegeBedDestructionRequiredPressureTicks = SIEGE_BED_DESTRUCTION_REQUIRED_PRESSURE_TICKS.get();
        siegeBedDestructionRadiusBlocks = SIEGE_BED_DESTRUCTION_RADIUS_BLOCKS.get();
        siegeBedDestructionMinNearbyZombies = SIEGE_BED_DESTRUCTION_MIN_NEARBY_ZOMBIES.get();
        environmentBlockDamageEnabled = ENVIRONMENT_BLOCK_DAMAGE_ENABLED.get();
        environmentBlockDamageScanIntervalTicks = ENVIRONMENT_BLOCK_DAMAGE_SCAN_INTERVAL_TICKS.get();
        environmentBlockDamageScanRadiusBlocks = ENVIRONMENT_BLOCK_DAMAGE_SCAN_RADIUS_BLOCKS.get();
        environmentBlockDamageMinZombies = ENVIRONMENT_BLOCK_DAMAGE_MIN_ZOMBIES.get();
        environmentBlockDamageBaseRequiredTicks = ENVIRONMENT_BLOCK_DAMAGE_BASE_REQUIRED_TICKS.get();
        environmentBlockDamageMaxBreaksPerScan = ENVIRONMENT_BLOCK_DAMAGE_MAX_BREAKS_PER_SCAN.get();
        environmentBlockDamageMaxTrackedBlocks = ENVIRONMENT_BLOCK_DAMAGE_MAX_TRACKED_BLOCKS.get();
        environmentBlockDamageDropItems = ENVIRONMENT_BLOCK_DAMAGE_DROP_ITEMS.get();
    }

    // COMPATIBILITY mode overrides the lightweight and distant simplified AI switches.
    private static void applyPhysicalAiMode() {
        // In PERFORMANCE mode, the two switches keep whatever was read from the spec.
        if (physicalAiMode != PhysicalAiMode.COMPATIBILITY) {
            return;
        }

        // Only the cached copies change, and the spec values stay as stored. Switching back to
        // PERFORMANCE and refreshing brings the file's settings back.
        physicalLightweightHordeAi = false;
        physicalEnableDistantSimplifiedAi = false;
    }

    /**
     * Multiplies, rounds and clamps. Math.round on a double returns a long, so the product is
     * clamped before the cast to int. Example: 6000 × 1.75 gives 10500, which the clamp cuts to
     * 6000.
     */
    private static int scaledInt(int value, double multiplier, int min, int max) {
        // Math.round rounds halves up, so 31.5 becomes 32 and 78.75 becomes 79.
        long scaled = Math.round(value * multiplier);
        return (int) Math.max(min, Math.min(max, scaled));
    }

    /**
     * Multiplies and clamps without rounding. Example: 0.20 × 2.25 gives 0.45, while 0.50 × 2.25
     * gives 1.125 and is cut to 1.0.
     */
    private static double scaledDouble(double value, double multiplier, double min, double max) {
        double scaled = value * multiplier;
        return Math.max(min, Math.min(max, scaled));
    }

    /**
     * Declaration order sets the order "performance, compatibility" used in the editor's error
     * message.
     */
    public enum PhysicalAiMode {
        PERFORMANCE,
        COMPATIBILITY
    }

    /**
     * Each constant carries nine multipliers in constructor order: day-zero cap, daily cap,
     * growth, minimum growth, spawn minimum, large-horde chance, heat, noise and direct alert.
     * refreshCachedValues applies them to the raw MOYEN-based settings.
     */
    public enum PopulationEvolutionMode {
        /**
         * Every FACILE multiplier is below 1.0, so each scaled value drops. The largest cuts are
         * 0.50 for minimum growth and for large-horde chance.
         */
        FACILE(0.70D, 0.65D, 0.65D, 0.50D, 0.75D, 0.50D, 0.70D, 0.65D, 0.75D),
        /**
         * All multipliers are 1.0, so under MOYEN the cached values equal the raw file values.
         */
        MOYEN(1.00D, 1.00D, 1.00D, 1.00D, 1.00D, 1.00D, 1.00D, 1.00D, 1.00D),
        /**
         * With the raw defaults, DIFFICILE gives a day-zero cap of round(60.75) = 61 and a daily
         * increase of 21.
         */
        DIFFICILE(1.35D, 1.40D, 1.35D, 1.50D, 1.50D, 1.50D, 1.35D, 1.35D, 1.25D),
        /**
         * The strongest preset. With the raw defaults it gives a day-zero cap of 79, a daily
         * increase of 33, a minimum spawn size of 36 and a gunfire noise of 12.0.
         */
        THEY_ARE_LEGION(1.75D, 2.20D, 1.85D, 2.50D, 2.25D, 2.25D, 1.75D, 2.00D, 1.50D);

        /**
         * Final fields set once per constant by the constructor. They are read through the
         * package-private accessors below.
         */
        private final double dayZeroCapMultiplier;
        private final double dailyCapMultiplier;
        private final double growthMultiplier;
        private final double minGrowthMultiplier;
        private final double spawnMinMultiplier;
        private final double largeHordeChanceMultiplier;
        private final double heatMultiplier;
        private final double noiseMultiplier;
        private final double directAlertMultiplier;

        /**
         * The parameter order must match the column order of the constant rows above. Swapping two
         * columns would silently apply the wrong multiplier.
         */
        PopulationEvolutionMode(
                double dayZeroCapMultiplier,
                double dailyCapMultiplier,
                double growthMultiplier,
                double minGrowthMultiplier,
                double spawnMinMultiplier,
                double largeHordeChanceMultiplier,
                double heatMultiplier,
                double noiseMultiplier,
                double directAlertMultiplier
        ) {
            this.dayZeroCapMultiplier = dayZeroCapMultiplier;
            this.dailyCapMultiplier = dailyCapMultiplier;
            this.growthMultiplier = growthMultiplier;
            this.minGrowthMultiplier = minGrowthMultiplier;
            this.spawnMinMultiplier = spawnMinMultiplier;
            this.largeHordeChanceMultiplier = largeHordeChanceMultiplier;
            this.heatMultiplier = heatMultiplier;
            this.noiseMultiplier = noiseMultiplier;
            this.directAlertMultiplier = directAlertMultiplier;
        }

        /**
         * The accessors have no modifier, so they are package-private and callable within this
         * package, including from refreshCachedValues.
         */
        double dayZeroCapMultiplier() {
            return dayZeroCapMultiplier;
        }

        double dailyCapMultiplier() {
            return dailyCapMultiplier;
        }

        double growthMultiplier() {
            return growthMultiplier;
        }

        double minGrowthMultiplier() {
            return minGrowthMultiplier;
        }

        double spawnMinMultiplier() {
            return spawnMinMultiplier;
        }

        double largeHordeChanceMultiplier() {
            return largeHordeChanceMultiplier;
        }

        double heatMultiplier() {
            return heatMultiplier;
        }

        double noiseMultiplier() {
            return noiseMultiplier;
        }

        double directAlertMultiplier() {
            return directAlertMultiplier;
        }
    }

    /**
     * Tells an editor how the text of an EditableValue is parsed. STRING is used for the enum
     * settings, which are typed as names.
     */
    public enum EditableType {
        INTEGER,
        DOUBLE,
        BOOLEAN,
        STRING
    }

    /**
     * One editable setting. It holds the spec key, a display label and help text, the input type,
     * and numeric bounds for INTEGER and DOUBLE. currentValue supplies the stored value as text.
     * apply parses, clamps, stores and saves new text and reports the result.
     */
    public record EditableValue(
            String path,
            String label,
            String description,
            EditableType type,
            double min,
            double max,
            Supplier<String> currentValue,
            Function<String, EditResult> apply
    ) {
    }

    /**
     * The outcome of one apply call. success is false when the input was rejected or the config
     * was not loaded, and in both of those cases nothing was stored.
     */
    public record EditResult(boolean success, String message) {
    }
}
