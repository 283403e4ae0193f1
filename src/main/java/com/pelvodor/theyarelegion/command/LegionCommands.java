/*
 * Builds the /legion command tree and implements each handler as a static method that works on the
 * horde data of the command source's dimension, fetched through HordeSavedData.get. Most handlers
 * use the source position as the reference point for nearest-horde and heat-cell queries, send
 * their findings as text lines, and return a count as the command result. Horde creation is the
 * most involved path: it places a new horde at a distance along the executing player's horizontal
 * look, then steers it to a dry target behind the player so it crosses the player's area. The perf
 * commands read and reset static counters held by other simulation classes.
 */
package com.pelvodor.theyarelegion.command;

import com.pelvodor.theyarelegion.async.AsyncHordePipeline;
import com.pelvodor.theyarelegion.async.HordeMaterializationSystem;
import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.compat.TaczGunfireCompat;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.network.PlayerRenderDistanceTracker;
import com.pelvodor.theyarelegion.simulation.HeatCell;
import com.pelvodor.theyarelegion.simulation.HordeEnvironmentPressureTracker;
import com.pelvodor.theyarelegion.simulation.HordeGroupFlow;
import com.pelvodor.theyarelegion.simulation.HordeManager;
import com.pelvodor.theyarelegion.simulation.HordePursuitCoordinator;
import com.pelvodor.theyarelegion.simulation.HordeSavedData;
import com.pelvodor.theyarelegion.simulation.HordeSpawner;
import com.pelvodor.theyarelegion.simulation.HordeTerrain;
import com.pelvodor.theyarelegion.simulation.LegionPerf;
import com.pelvodor.theyarelegion.simulation.PhysicalHordeRegistry;
import com.pelvodor.theyarelegion.simulation.PlayerBaseSiegeTracker;
import com.pelvodor.theyarelegion.simulation.PlayerBaseTargets;
import com.pelvodor.theyarelegion.simulation.SimulatedHorde;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder for command registration and handlers; the private constructor keeps it from
 * being instantiated.
 */
public final class LegionCommands {
    private LegionCommands() {
    }

    /**
     * Wires every subcommand to a handler below. "horde near" and "horde list" share the list
     * handler. "horde physical" reports the nearest horde, and "horde physical all" reports up to
     * 16.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The single requires predicate on the root node gates every subcommand beneath it, so the
        // handlers do no permission checks of their own.
        dispatcher.register(Commands.m_82127_("legion")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("stats")
                        .executes(LegionCommands::stats))
                .then(Commands.m_82127_("perf")
                        .executes(LegionCommands::perf)
                        .then(Commands.m_82127_("reset")
                                .executes(LegionCommands::resetPerf)))
                .then(Commands.m_82127_("noise")
                        .then(Commands.m_82129_("intensity", DoubleArgumentType.doubleArg(0.1D, 1000.0D))
                                .executes(LegionCommands::noise)))
                .then(Commands.m_82127_("heat")
                        .then(Commands.m_82127_("here")
                                .executes(LegionCommands::heatHere))
                        .then(Commands.m_82127_("near")
                                .executes(LegionCommands::heatNear))
                        .then(Commands.m_82127_("visualize")
                                .executes(LegionCommands::visualizeHeat)))
                .then(Commands.m_82127_("horde")
                        .then(Commands.m_82127_("create")
                                .executes(context -> create(context, LegionConfig.defaultHordeSize))
                                .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, LegionConfig.ABSOLUTE_ZOMBIE_CAP))
                                        .executes(context -> create(context, IntegerArgumentType.getInteger(context, "size")))))
                        .then(Commands.m_82127_("clear")
                                .executes(LegionCommands::clear))
                        .then(Commands.m_82127_("list")
                                .executes(LegionCommands::list))
                        .then(Commands.m_82127_("near")
                                .executes(LegionCommands::list))
                        .then(Commands.m_82127_("inspect")
                                .executes(LegionCommands::inspect))
                        .then(Commands.m_82127_("physical")
                                .executes(LegionCommands::physicalNearest)
                                .then(Commands.m_82127_("all")
                                        .executes(LegionCommands::physicalAll)))
                        .then(Commands.m_82127_("siege")
                                .executes(LegionCommands::siege))));
    }

    /**
     * The size argument accepts values up to ABSOLUTE_ZOMBIE_CAP, but the value is clamped again
     * to maxHordeSize here. That clamp also covers the no-argument path, which passes
     * defaultHordeSize. Returns 1 on success and 0 when HordeManager refuses to create a horde.
     */
    private static int create(CommandContext<CommandSourceStack> context, int requestedSize) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        Vec3 origin = source.m_81371_();
        // The offset is always horizontal (its Y is zero), so the distance on the next line is
        // just its XZ length. For example, offset (30, 0, 40) gives 50 blocks.
        Vec3 offset = hordeCreationOffset(source);
        double creationDistance = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
        // Example: with maxHordeSize=200, a request of 500 becomes 200 and produces the clamp note
        // below; a request of 150 passes unchanged and the note stays empty.
        int size = Mth.m_14045_(requestedSize, 1, LegionConfig.maxHordeSize);
        Optional<SimulatedHorde> created = HordeManager.createHorde(level, origin.f_82479_ + offset.f_82479_, origin.f_82481_ + offset.f_82481_, size);
        // An empty result is read as the dimension's horde-count limit being reached, which is the
        // only reason the message gives.
        if (created.isEmpty()) {
            source.m_81352_(Component.m_237113_("Unable to create horde: max horde count reached for this dimension."));
            return 0;
        }

        SimulatedHorde horde = created.get();
        // Steering runs right after creation, so the new horde gets a pass-through target before
        // any later simulation step moves it.
        guideDebugHordeTowardPlayer(source, horde);
        String clampNote = requestedSize == size
                ? ""
                : " Requested " + requestedSize + ", clamped by simulation.maxHordeSize=" + LegionConfig.maxHordeSize + ".";
        // The message reports the configured physical and virtual caps next to the horde's
        // computed physical target, so a target smaller than expected can be matched to the cap
        // that limited it.
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Created horde %s with population %d, %.0f blocks ahead. Physical target=%d, horde cap=%d, dimension cap=%d, virtual slots cap=%d.%s",
                horde.id(),
                horde.size(),
                creationDistance,
                HordeSpawner.desiredPhysicalZombiesForHorde(horde),
                LegionConfig.maxPhysicalZombiesPerHorde,
                LegionConfig.maxPhysicalZombies,
                LegionConfig.materializationMaxVirtualSlotsPerHorde,
                clampNote)), true);
        return 1;
    }

    /**
     * Clears all simulated hordes of the dimension and then discards the loaded legion zombies
     * there. The command result is the number of removed hordes only, not the zombie count.
     */
    private static int clear(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        HordeSavedData data = HordeSavedData.get(level);
        int removed = data.clearHordes();
        int discardedZombies = HordeSpawner.discardLoadedLegionZombies(level);
        context.getSource().m_288197_(() -> Component.m_237113_("Removed " + removed + " simulated hordes and "
                + discardedZombies + " loaded physical horde zombies in this dimension."), true);
        return removed;
    }

    /**
     * Lists at most the 8 hordes closest to the source in XZ and returns how many were listed.
     * Each line is built before its lambda so the lambda captures an effectively final value.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        List<SimulatedHorde> hordes = data.nearestHordes(pos.f_82479_, pos.f_82481_, 8);
        if (hordes.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No simulated hordes in this dimension."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Nearest simulated hordes:"), false);
        for (SimulatedHorde horde : hordes) {
            String line = " - " + horde.shortDescription(pos.f_82479_, pos.f_82481_);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return hordes.size();
    }

    /**
     * Forces the horde nearest to the source into siege at the source's XZ position, stamped with
     * the current game time.
     */
    private static int siege(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        Optional<SimulatedHorde> nearest = data.nearestHorde(pos.f_82479_, pos.f_82481_);
        if (nearest.isEmpty()) {
            source.m_81352_(Component.m_237113_("No horde found in this dimension."));
            return 0;
        }

        SimulatedHorde horde = nearest.get();
        horde.forceSiege(pos.f_82479_, pos.f_82481_, source.m_81372_().m_46467_());
        // Called after the horde is changed in place, before the confirmation message is sent.
        data.m_77762_();
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Forced nearest horde into SIEGE at %.1f %.1f: %s", pos.f_82479_, pos.f_82481_, horde.id())), true);
        return 1;
    }

    /**
     * Prints the nearest horde's multi-line debug text, then one line each from the path system
     * and the materialization system.
     */
    private static int inspect(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        Optional<SimulatedHorde> nearest = data.nearestHorde(pos.f_82479_, pos.f_82481_);
        if (nearest.isEmpty()) {
            source.m_81352_(Component.m_237113_("No horde found in this dimension."));
            return 0;
        }

        // \R matches any line-break sequence, so each line of the debug text becomes its own chat
        // message.
        for (String line : nearest.get().debugDescription(pos.f_82479_, pos.f_82481_, source.m_81372_().m_46467_()).split("\\R")) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }

        SimulatedHorde horde = nearest.get();
        source.m_288197_(() -> Component.m_237113_(HordePathSystem.debugLine(horde, source.m_81372_().m_46467_())), false);
        source.m_288197_(() -> Component.m_237113_(HordeMaterializationSystem.debugLine(source.m_81372_(), horde, source.m_81372_().m_46467_())), false);
        return 1;
    }

    /**
     * Counts the loaded zombies belonging to the nearest horde; that count is also the command
     * result, so 0 can mean either no horde or no loaded zombies.
     */
    private static int physicalNearest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        Optional<SimulatedHorde> nearest = data.nearestHorde(pos.f_82479_, pos.f_82481_);
        if (nearest.isEmpty()) {
            source.m_81352_(Component.m_237113_("No horde found in this dimension."));
            return 0;
        }

        SimulatedHorde horde = nearest.get();
        int loaded = HordeSpawner.countHordeZombies(source.m_81372_(), horde);
        sendPhysicalLine(source, horde, loaded, pos);
        return loaded;
    }

    /**
     * Considers up to 16 nearest hordes and sums their loaded zombies so the total can be compared
     * with the per-dimension cap.
     */
    private static int physicalAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        List<SimulatedHorde> hordes = data.nearestHordes(pos.f_82479_, pos.f_82481_, 16);
        if (hordes.isEmpty()) {
            source.m_81352_(Component.m_237113_("No horde found in this dimension."));
            return 0;
        }

        int totalLoaded = 0;
        source.m_288197_(() -> Component.m_237113_("Physical horde zombies loaded in this dimension:"), false);
        for (SimulatedHorde horde : hordes) {
            int loaded = HordeSpawner.countHordeZombies(source.m_81372_(), horde);
            totalLoaded += loaded;
            sendPhysicalLine(source, horde, loaded, pos);
        }
        // The running total is copied into an effectively final local because the message lambda
        // cannot capture a variable that is reassigned in the loop.
        int finalTotalLoaded = totalLoaded;
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Total listed physical=%d / dimension cap=%d.",
                finalTotalLoaded,
                LegionConfig.maxPhysicalZombies)), false);
        return totalLoaded;
    }

    /**
     * Formats one horde's physical status: loaded count against desired count as a percentage,
     * population, XZ distance to the reference point, state, behavior, and whether it may hold
     * physical zombies right now.
     */
    private static void sendPhysicalLine(CommandSourceStack source, SimulatedHorde horde, int loaded, Vec3 referencePos) {
        int desired = HordeSpawner.desiredPhysicalZombiesForHorde(horde);
        // When the desired count is zero or below, progress shows as 100% instead of dividing by
        // zero. For example, 12 loaded of 48 desired gives 25.0%.
        double progress = desired <= 0 ? 100.0D : loaded * 100.0D / desired;
        // distanceToSqr returns a squared distance, so the square root turns it back into blocks.
        double distance = Math.sqrt(horde.distanceToSqr(referencePos.f_82479_, referencePos.f_82481_));
        String materialization = HordeSpawner.canHavePhysicalZombies(source.m_81372_(), horde)
                ? "materializing"
                : "abstract-only";
        String line = String.format(
                Locale.ROOT,
                "%s physical=%d/%d (%.1f%%), abstract=%d, distance=%.1f blocks, state=%s, behavior=%s, %s",
                horde.id(),
                loaded,
                desired,
                progress,
                horde.size(),
                distance,
                horde.state(),
                horde.behavior(),
                materialization);
        source.m_288197_(() -> Component.m_237113_(line), false);
    }

    /**
     * Injects test activity at the block under the source. The argument range is 0.1 to 1000, and
     * the two amounts passed are half the intensity and the full intensity, so intensity 10 passes
     * 5.0 and 10.0.
     */
    private static int noise(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        double intensity = DoubleArgumentType.getDouble(context, "intensity");
        Vec3 pos = source.m_81371_();
        BlockPos blockPos = BlockPos.m_274446_(pos);
        HordeManager.addActivity(source.m_81372_(), blockPos, intensity * 0.5D, intensity);
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Added noise %.2f at %d %d %d.", intensity, blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_())), true);
        return 1;
    }

    /**
     * Builds one combined line from many subsystems' stats together with the natural population
     * cap for the current game time. The command result is the horde count.
     */
    private static int stats(CommandContext<CommandSourceStack> context) {
        HordeSavedData data = HordeSavedData.get(context.getSource().m_81372_());
        long gameTime = context.getSource().m_81372_().m_46467_();
        String message = "Hordes: " + data.hordeCount()
                + ", population: " + data.totalPopulation()
                + ", heat cells: " + data.heatCellCount()
                + ", evolution mode: " + LegionConfig.populationEvolutionMode.name().toLowerCase(Locale.ROOT)
                + ", current natural cap: " + SimulatedHorde.naturalPopulationCapForGameTime(gameTime)
                + ", async workers=" + AsyncHordePipeline.workerCount()
                + ", async in-flight=" + AsyncHordePipeline.inFlightJobs()
                + ", " + data.asyncPathStats()
                + ", " + data.materializationStats()
                + ", " + data.physicalZombieStats()
                + ", " + data.constructionStats()
                + ", " + PlayerBaseTargets.statsLine()
                + ", " + PlayerBaseSiegeTracker.statsLine()
                + ", " + HordeEnvironmentPressureTracker.statsLine()
                + ", " + HordePursuitCoordinator.statsLine()
                + ", " + PhysicalHordeRegistry.statsLine(context.getSource().m_81372_())
                + ", " + TaczGunfireCompat.statsLine()
                + ", " + HordeGroupFlow.movementStatsLine()
                + ", " + LegionPerf.statsLine();
        context.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return data.hordeCount();
    }

    /**
     * Sends the same perf-related stat lines as stats, one message per line, without the
     * population and async parts. Each line is built inside its lambda.
     */
    private static int perf(CommandContext<CommandSourceStack> context) {
        HordeSavedData data = HordeSavedData.get(context.getSource().m_81372_());
        context.getSource().m_288197_(() -> Component.m_237113_(LegionPerf.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(data.physicalZombieStats()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(data.constructionStats()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(PhysicalHordeRegistry.statsLine(context.getSource().m_81372_())), false);
        context.getSource().m_288197_(() -> Component.m_237113_(PlayerBaseTargets.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(PlayerBaseSiegeTracker.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(HordeEnvironmentPressureTracker.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(HordePursuitCoordinator.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(TaczGunfireCompat.statsLine()), false);
        context.getSource().m_288197_(() -> Component.m_237113_(HordeGroupFlow.movementStatsLine()), false);
        return 1;
    }

    /**
     * Resets the static counters of LegionPerf, group flow, base targets, siege tracker,
     * environment pressure, pursuit, and gunfire compat. Horde data itself is left untouched.
     */
    private static int resetPerf(CommandContext<CommandSourceStack> context) {
        LegionPerf.reset();
        HordeGroupFlow.resetMovementStats();
        PlayerBaseTargets.resetStats();
        PlayerBaseSiegeTracker.resetStats();
        HordeEnvironmentPressureTracker.resetStats();
        HordePursuitCoordinator.resetStats();
        TaczGunfireCompat.resetStats();
        context.getSource().m_288197_(() -> Component.m_237113_("Legion perf counters reset."), false);
        return 1;
    }

    /**
     * Looks up the regional heat cell containing the source's block at the current game time. An
     * empty result means nothing is stored for that cell.
     */
    private static int heatHere(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        BlockPos blockPos = BlockPos.m_274446_(pos);
        Optional<HeatCell> cell = data.heatCellAt(blockPos, source.m_81372_().m_46467_());
        if (cell.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No heat/noise stored for the current regional cell."), false);
            return 0;
        }

        String line = cell.get().shortDescription(pos.f_82479_, pos.f_82481_);
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Lists up to 8 of the strongest heat cells within simulatedDistanceChunks of the source. An
     * empty result gets its own message, which reads it as no meaningful signal.
     */
    private static int heatNear(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        HordeSavedData data = HordeSavedData.get(source.m_81372_());
        Vec3 pos = source.m_81371_();
        List<HeatCell> cells = data.strongestHeatCells(pos.f_82479_, pos.f_82481_, LegionConfig.simulatedDistanceChunks, 8, source.m_81372_().m_46467_());
        if (cells.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No nearby heat/noise cells with a meaningful signal."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Strongest nearby heat/noise cells:"), false);
        for (HeatCell cell : cells) {
            String line = " - " + cell.shortDescription(pos.f_82479_, pos.f_82481_);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return cells.size();
    }

    /**
     * Needs a player executor because the particles are sent to that player. For each of up to 12
     * strongest nearby cells it shows particle bursts at the cell centre and sends a description
     * line.
     */
    private static int visualizeHeat(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Console or command-block sources fail here with 0 before any data is read.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Heat visualization needs a player executor."));
            return 0;
        }

        ServerLevel level = source.m_81372_();
        HordeSavedData data = HordeSavedData.get(level);
        Vec3 pos = source.m_81371_();
        List<HeatCell> cells = data.strongestHeatCells(pos.f_82479_, pos.f_82481_, LegionConfig.simulatedDistanceChunks, 12, level.m_46467_());
        if (cells.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No nearby heat/noise cells to visualize."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Visualized strongest nearby heat/noise cells."), false);
        for (HeatCell cell : cells) {
            double x = cell.centerBlockX();
            double z = cell.centerBlockZ();
            BlockPos surface = HordeTerrain.surfacePosition(level, Mth.m_14107_(x), Mth.m_14107_(z));
            // When no surface is found at the cell centre, the particles use the player's height
            // plus 1.5 so they stay near the viewer.
            double y = surface == null ? player.m_20186_() + 1.5D : surface.m_123342_() + 1.2D;
            // Heat particles are ceil(heat*2) clamped to 3..60, so heat 4.2 gives 9 and even a
            // zero-heat cell shows 3. Noise particles are ceil(noise*3) clamped to 0..80, so zero
            // noise skips the noise burst.
            int heatParticles = Mth.m_14045_((int) Math.ceil(cell.heat() * 2.0D), 3, 60);
            int noiseParticles = Mth.m_14045_((int) Math.ceil(cell.noise() * 3.0D), 0, 80);

            level.m_8624_(player, ParticleTypes.f_123744_, true, x, y, z, heatParticles, 2.5D, 0.45D, 2.5D, 0.02D);
            if (noiseParticles > 0) {
                level.m_8624_(player, ParticleTypes.f_123762_, true, x, y + 0.35D, z, noiseParticles, 3.5D, 0.6D, 3.5D, 0.03D);
            }
            // A third burst marks cells whose signal reaches the siege-pressure threshold from the
            // config.
            if (cell.signal() >= LegionConfig.siegePressureSignal) {
                level.m_8624_(player, ParticleTypes.f_123746_, true, x, y + 0.8D, z, 12, 1.5D, 0.5D, 1.5D, 0.02D);
            }

            String line = " - " + cell.shortDescription(pos.f_82479_, pos.f_82481_);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return cells.size();
    }

    /**
     * Returns the horizontal offset from the source at which create places a new horde. For a
     * player it is the normalised look direction with Y removed, scaled to the creation distance.
     * For example, look (0.6, -0.8, 0) becomes (1, 0, 0) times 48 when view-edge spawning is off.
     */
    private static Vec3 hordeCreationOffset(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            Vec3 look = player.m_20154_();
            Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            // A player looking almost straight up or down has a near-zero horizontal look that
            // cannot be normalised, so such players fall through to the fixed +X offset, as do
            // non-player sources.
            if (horizontal.m_82556_() > 0.0001D) {
                return horizontal.m_82541_().m_82490_(debugCreationDistance(source.m_81372_(), player));
            }
        }
        return new Vec3(debugCreationDistance(source.m_81372_()), 0.0D, 0.0D);
    }

    /**
     * The variant for a source without a player uses the largest view-edge distance across the
     * level when view-edge spawning is on, and a fixed 48 blocks otherwise.
     */
    private static double debugCreationDistance(ServerLevel level) {
        if (LegionConfig.physicalSpawnAtViewEdge) {
            return PlayerRenderDistanceTracker.maxUncappedViewEdgeDistanceBlocks(level);
        }
        return 48.0D;
    }

    /**
     * Same rule as the level-wide variant, but uses this player's own view-edge distance.
     */
    private static double debugCreationDistance(ServerLevel level, ServerPlayer player) {
        if (LegionConfig.physicalSpawnAtViewEdge) {
            return PlayerRenderDistanceTracker.uncappedViewEdgeDistanceBlocks(level, player);
        }
        return 48.0D;
    }

    /**
     * Steers a freshly created horde toward a point behind the executing player, so a horde
     * spawned ahead walks through the player's position. It does nothing for sources without a
     * player, or when the look has no usable horizontal part.
     */
    private static void guideDebugHordeTowardPlayer(CommandSourceStack source, SimulatedHorde horde) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            return;
        }

        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() <= 0.0001D) {
            return;
        }

        Vec3 direction = horizontal.m_82541_();
        // The target is at least 640 blocks away, or 1.5 times the creation distance if that is
        // larger. A 48-block creation distance gives 640, and a 512-block view edge gives 768.
        double passThroughDistance = Math.max(
                640.0D,
                debugCreationDistance(source.m_81372_(), player) * 1.5D);
        Vec3 target = chooseDebugPassThroughTarget(source.m_81372_(), player, horde, direction, passThroughDistance);
        horde.guideToward(target.f_82479_, target.f_82481_, source.m_81372_().m_46467_());
    }

    /**
     * Tries 18 candidate points fanned around the direction straight behind the player. Each
     * candidate is snapped to a dry surface and scored by the route from the horde, by dry support
     * around it, and by how far it strays from the ideal angle and distance. The best score wins.
     */
    private static Vec3 chooseDebugPassThroughTarget(
            ServerLevel level,
            ServerPlayer player,
            SimulatedHorde horde,
            Vec3 direction,
            double passThroughDistance) {
        // atan2 of the negated direction gives the angle that points opposite the player's
        // horizontal look.
        double behindAngle = Math.atan2(-direction.f_82481_, -direction.f_82479_);
        Vec3 bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int attempt = 0; attempt < 18; attempt++) {
            // Integer division of (attempt+1)/2 alternates the sides. Attempts 0, 1, 2, 3, 4 give
            // angle offsets of 0, -0.18, +0.18, -0.36, +0.36 radians, up to -1.62 at attempt 17.
            double fanStep = ((attempt % 2 == 0 ? 1.0D : -1.0D) * ((attempt + 1) / 2)) * 0.18D;
            // The distance scale cycles through 0.85, 1.0 and 1.15 as attempt % 3 goes 0, 1, 2, so
            // neighbouring angles are also tried at different ranges.
            double distanceScale = 0.85D + (attempt % 3) * 0.15D;
            double angle = behindAngle + fanStep;
            double wantedX = player.m_20185_() + Math.cos(angle) * passThroughDistance * distanceScale;
            double wantedZ = player.m_20189_() + Math.sin(angle) * passThroughDistance * distanceScale;
            Optional<BlockPos> dryTarget = HordeTerrain.findDrySurfaceNear(level, wantedX, wantedZ, 160, 8);
            // Candidates with no dry surface within the search are skipped, so they never become
            // the best target.
            if (dryTarget.isEmpty()) {
                continue;
            }
            BlockPos surface = dryTarget.get();
            double targetX = surface.m_123341_() + 0.5D;
            double targetZ = surface.m_123343_() + 0.5D;
            HordeTerrain.RouteScore route = HordeTerrain.scoreRoute(
                    level,
                    horde.x(),
                    horde.z(),
                    targetX,
                    targetZ,
                    12);
            double support = HordeTerrain.drySupportScore(level, surface, 7, 2);
            // A major water barrier on the route costs 160 points, which outweighs the largest
            // angle penalty. At the widest fan step of 1.62 that penalty is 56.7, and a 1.15
            // distance scale costs 3.0.
            double waterBarrierPenalty = route.hasMajorWaterBarrier() ? 160.0D : 0.0D;
            double score = route.score()
                    + support * 5.0D
                    - waterBarrierPenalty
                    - Math.abs(fanStep) * 35.0D
                    - Math.abs(distanceScale - 1.0D) * 20.0D;
            if (score > bestScore) {
                bestTarget = new Vec3(targetX, surface.m_123342_(), targetZ);
                bestScore = score;
            }
        }

        // The target is null only when all 18 candidates failed the dry-surface search.
        if (bestTarget != null) {
            return bestTarget;
        }

        // The fallback is the point exactly passThroughDistance behind the player, snapped to a
        // dry surface within a 128 search. If none is found, the raw point is used, with the
        // player's Y.
        Vec3 fallback = player.m_20182_().m_82546_(direction.m_82490_(passThroughDistance));
        return HordeTerrain.findDrySurfaceNear(level, fallback.f_82479_, fallback.f_82481_, 128, 8)
                .map(surface -> new Vec3(surface.m_123341_() + 0.5D, surface.m_123342_(), surface.m_123343_() + 0.5D))
                .orElse(fallback);
    }
}
