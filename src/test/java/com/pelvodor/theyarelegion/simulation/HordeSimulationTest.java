package com.pelvodor.theyarelegion.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.pelvodor.theyarelegion.async.AsyncHordePipeline;
import com.pelvodor.theyarelegion.async.HordePathSystem;
import com.pelvodor.theyarelegion.network.PlayerRenderDistanceTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

// The horde simulation on server ticks, played in the stand-in game: one test per job, then the rules they rest on.
class HordeSimulationTest {
    static final BlockPos HERE = new BlockPos(0, 64, 0);

    static GameRun start(String toml) throws Exception {
        Path dir = Files.createDirectories(Files.createTempDirectory("legion-sim").resolve("config"));
        Files.writeString(dir.resolve("they_are_legion-common.toml"), toml);
        return new GameRun(dir.getParent());
    }

    static HordeSavedData data(GameRun run) {
        return HordeSavedData.get(run.game.level());
    }

    static SimulatedHorde nearest(GameRun run) {
        return data(run).nearestHorde(0.0D, 0.0D).orElseThrow();
    }

    static List<Zombie> legion(GameRun run) {
        List<Zombie> zombies = new ArrayList<>();
        for (Entity entity : run.game.level().m_8583_()) {
            if (entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
                zombies.add(zombie);
            }
        }
        return zombies;
    }

    static long count(GameRun run, UUID hordeId) {
        return legion(run).stream().filter(zombie -> HordeSpawner.hordeId(zombie).orElseThrow().equals(hordeId)).count();
    }

    // Ticks by tens until the condition holds; fails after max ticks.
    static void tickUntil(GameRun run, int max, BooleanSupplier condition) {
        for (int ticks = 0; !condition.getAsBoolean(); ticks += 10) {
            assertTrue(ticks < max, "condition not reached in " + max + " ticks");
            run.game.tick(10);
        }
    }

    static double meanDistance(List<Zombie> zombies, Entity to) {
        return zombies.stream().mapToDouble(zombie -> Math.sqrt(zombie.m_20280_(to))).average().orElseThrow();
    }

    @Test
    void hordesMoveTakeAsyncPathsAndFollowNoise() throws Exception { // J12
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            double x = horde.x(), z = horde.z();
            assertEquals(HordeState.DORMANT, horde.state());
            tickUntil(run, 300, () -> HordePathSystem.debugLine(horde, run.game.level().m_46467_()).startsWith("asyncPath=usable"));
            assertTrue(run.play("/legion horde inspect").contains("asyncPath=usable"));
            run.play("tick 60");
            assertTrue(Math.hypot(horde.x() - x, horde.z() - z) > 1.0D, "the horde moved");
            assertEquals(HordeState.SEMI_ACTIVE, horde.state());
            assertEquals(HordeTargetType.WANDER, horde.targetType());
            run.play("/legion noise 20");
            tickUntil(run, 200, () -> horde.targetType() != HordeTargetType.WANDER);
            assertNotEquals(HordeBehavior.PASSING, horde.behavior());
        }
    }

    @Test
    void zombiesMaterializeNearThePlayerAndGoBackWhenHeLeaves() throws Exception { // J13
        try (GameRun run = start("[physical]\nreabsorbGraceTicks = 0\n")) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            ServerPlayer steve = run.game.player("Steve");
            tickUntil(run, 400, () -> legion(run).size() >= 40);
            run.play("tick 40");
            assertEquals(40, count(run, horde.id()));
            assertTrue(legion(run).stream().allMatch(zombie -> zombie.m_20280_(steve) < 200.0D * 200.0D));
            run.play("leave Steve");
            tickUntil(run, 300, () -> legion(run).isEmpty());
            assertEquals(40, horde.size());
        }
    }

    @Test
    void zombiesFlowToThePlayerAndAttackWithoutBurning() throws Exception { // J14
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            tickUntil(run, 300, () -> legion(run).size() >= 40);
            run.play("tp Steve 0 64 70");
            ServerPlayer steve = run.game.player("Steve");
            double before = meanDistance(legion(run), steve);
            tickUntil(run, 400, () -> steve.getHealth() < 20.0F);
            assertTrue(meanDistance(legion(run), steve) < before - 10.0D);
            String shown = run.play("entities");
            assertTrue(run.game.level().isDay() && shown.contains("minecraft:zombie") && !shown.contains("fire=yes"), shown);
        }
    }

    @Test
    void loginTracksRenderDistanceAndStabilizesPhysicalZombies() throws Exception { // J19
        try (GameRun run = new GameRun()) {
            // The first client tick forgets what an earlier game in this JVM sent.
            run.play("tick", "join Steve 0 64 0", "renderdistance 4", "tick 19");
            ServerPlayer steve = run.game.player("Steve");
            assertEquals(64.0D, PlayerRenderDistanceTracker.uncappedViewEdgeDistanceBlocks(run.game.level(), steve));
            assertTrue(run.play("/legion stats").contains("registryRebuilds=0"));
            assertTrue(run.play("tick 1", "/legion stats").contains("registryRebuilds=1"));
            run.play("leave Steve");
            assertEquals(160.0D, PlayerRenderDistanceTracker.uncappedViewEdgeDistanceBlocks(run.game.level(), steve));
        }
    }

    @Test
    void hordesHeatAndPlacedBlocksComeBackAfterARestart() throws Exception { // J23
        Path dir;
        UUID id;
        try (GameRun run = new GameRun()) {
            dir = run.dir;
            run.play("join Steve 0 64 0", "place Steve 3 64 3 minecraft:furnace", "/legion noise 20", "/legion horde create 30", "tick 5");
            id = nearest(run).id();
        }
        try (GameRun run = new GameRun(dir)) {
            assertTrue(run.play("/legion stats").startsWith("Hordes: 1, population: 30, heat cells: 1,"));
            assertEquals(id, nearest(run).id());
            assertTrue(data(run).isPlayerPlacedBlock(new BlockPos(3, 64, 3)));
            assertTrue(data(run).heatCellAt(HERE, run.game.level().m_46467_()).orElseThrow().noise() > 15.0D);
        }
    }

    @Test
    void stopShutsTheAsyncPipelineDownClearsRuntimeStateAndSaves() throws Exception { // J26
        GameRun run = new GameRun();
        run.play("join Steve 0 64 0", "/legion horde create 40");
        tickUntil(run, 300, () -> !legion(run).isEmpty() && HordePathSystem.statsLine().contains("cached=1,"));
        assertTrue(AsyncHordePipeline.isRunning());
        run.close();
        assertFalse(AsyncHordePipeline.isRunning());
        assertTrue(HordePathSystem.statsLine().contains("inFlight=0, cached=0,"));
        assertEquals("physicalRegistry hordes=0, zombies=0, known=0", PhysicalHordeRegistry.statsLine(run.game.level()));
        assertTrue(Files.size(run.dir.resolve("world/data/they_are_legion_hordes.dat")) > 0L);
    }

    @Test
    void heatAndNoiseDecayByTheirHalfLivesAndExpiredCellsGo() throws Exception {
        try (GameRun run = start("[heat]\nenableBaseHeat = false\nhalflifeMinutes = 0.25\nnoiseHalflifeMinutes = 0.1\n")) {
            run.play("join Steve 0 64 0", "/legion noise 1", "tick 300");
            HeatCell cell = data(run).heatCellAt(HERE, 300L).orElseThrow();
            assertEquals(0.25D, cell.heat(), 1.0E-6D);
            assertEquals(Math.pow(0.5D, 2.5D), cell.noise(), 1.0E-6D);
            run.play("tick 800");
            assertEquals(0, data(run).heatCellCount());
        }
    }

    @Test
    void naturalHordesWaitForTheIntervalAndNotWhenDisabled() throws Exception {
        String spawning = "[spawning]\nintervalTicks = 100\nchancePerAttempt = 1.0\nminDistanceChunks = 8\nmaxDistanceChunks = 12\n";
        try (GameRun run = start(spawning)) {
            run.play("join Steve 0 64 0", "tick 99");
            assertEquals(0, data(run).hordeCount());
            run.play("tick 1");
            assertEquals(1, data(run).hordeCount());
            double distance = Math.hypot(nearest(run).x(), nearest(run).z());
            assertTrue(distance >= 128.0D && distance <= 192.0D, "spawned at " + distance);
        }
        try (GameRun run = start(spawning + "enableNaturalHordeSpawning = false\n")) {
            run.play("join Steve 0 64 0", "tick 200");
            assertEquals(0, data(run).hordeCount());
        }
    }

    @Test
    void physicalZombiesKeepToTheHordeAndDimensionCaps() throws Exception {
        try (GameRun run = start("[physical]\nmaxZombiesPerHorde = 6\nmaxZombiesPerDimension = 10\n")) {
            run.play("join Steve 0 64 0", "/legion horde create 40", "tp Steve 0 64 0 90", "/legion horde create 40");
            tickUntil(run, 400, () -> legion(run).size() >= 10);
            run.play("tick 100");
            assertEquals(10, legion(run).size());
            data(run).nearestHordes(0.0D, 0.0D, 2).forEach(horde -> assertTrue(count(run, horde.id()) <= 6));
        }
    }

    @Test
    void zombiesFarFromEveryPlayerAreReabsorbedOnceTheirGraceIsOver() throws Exception {
        try (GameRun run = start("[physical]\nreabsorbGraceTicks = 300\n")) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            tickUntil(run, 300, () -> legion(run).size() >= 40);
            run.play("tp Steve 3000 64 0", "tick 150");
            assertEquals(40, legion(run).size(), "fresh zombies are kept");
            tickUntil(run, 400, () -> legion(run).isEmpty());
            assertEquals(40, nearest(run).size());
            assertTrue(run.play("/legion stats").contains("reabsorbed=40"));
        }
    }

    @Test
    void aHordeKilledDownToZeroIsRemoved() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 1");
            tickUntil(run, 300, () -> legion(run).size() == 1);
            run.play(Collections.nCopies(20, "attack Steve " + legion(run).get(0).m_19879_()).toArray(String[]::new));
            assertEquals(0, data(run).hordeCount());
            assertTrue(run.play("/legion horde list").contains("No simulated hordes"));
        }
    }

    @Test
    void savedDataLoadsBackHordesHeatPlacedBlocksAndTheSpawnClock() throws Exception {
        try (GameRun run = start("[spawning]\nintervalTicks = 20\n")) {
            run.play("join Steve 0 64 0", "place Steve 5 64 5 minecraft:oak_planks", "/legion noise 10", "/legion horde create 25",
                    "/legion horde siege", "tick 40");
            long time = run.game.level().m_46467_();
            CompoundTag saved = data(run).m_7176_(new CompoundTag());
            HordeSavedData loaded = HordeSavedData.load(saved);
            assertEquals(nearest(run).debugDescription(0.0D, 0.0D, time),
                    loaded.nearestHorde(0.0D, 0.0D).orElseThrow().debugDescription(0.0D, 0.0D, time));
            assertEquals(data(run).heatCellAt(HERE, time).orElseThrow().shortDescription(0.0D, 0.0D),
                    loaded.heatCellAt(HERE, time).orElseThrow().shortDescription(0.0D, 0.0D));
            assertTrue(loaded.isPlayerPlacedBlock(new BlockPos(5, 64, 5)) && !loaded.isPlayerPlacedBlock(new BlockPos(5, 65, 5)));
            assertEquals(time, loaded.m_7176_(new CompoundTag()).m_128454_("last_natural_spawn_attempt"));
        }
    }

    @Test
    void aBaseGivesHeatAndDrawsASiege() throws Exception {
        try (GameRun run = start("[heat]\nbaseHeatIntervalTicks = 20\nbaseBlockHeatPerScore = 1.0\nmaxBaseHeatPerScan = 10.0\nblockBreakNoise = 0.0\n")) {
            run.play("join Steve 0 64 0", "tick 20");
            double presence = data(run).heatCellAt(HERE, 20L).orElseThrow().heat();
            run.play("place Steve 2 64 0 minecraft:red_bed", "place Steve 0 64 2 minecraft:furnace", "tick 20");
            assertTrue(data(run).heatCellAt(HERE, 40L).orElseThrow().heat() > presence + 6.0D);
            run.play("/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            tickUntil(run, 200, () -> horde.behavior() == HordeBehavior.SIEGE);
            assertEquals(HordeTargetType.SIEGE, horde.targetType());
        }
    }
}
