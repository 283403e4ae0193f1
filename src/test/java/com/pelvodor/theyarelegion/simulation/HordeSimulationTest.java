/*
 * Drives the horde simulation through scripted GameRun sessions: each test feeds player and
 * command lines to run.play, waits with run.tickUntil, then checks horde state, the spawned
 * zombies or the text of /legion stats. Static helpers read the level's HordeSavedData, pick the
 * horde nearest the origin and count physical zombies by the horde id HordeSpawner reads from
 * them. Configs passed to GameRun.withConfig change one setting group per test. Some tests reopen
 * a run's directory with new GameRun(dir) to check what was saved. The stop test relies on static
 * pipeline and path state being cleared when a run closes, so the next run in the same JVM starts
 * without it.
 */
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

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

// The horde simulation on server ticks, played in the stand-in game: one test per job, then the rules they rest on.
class HordeSimulationTest {
    /**
     * The origin block at y 64, where Steve joins in most tests; heat cells are looked up at this
     * position.
     */
    static final BlockPos HERE = new BlockPos(0, 64, 0);

    /**
     * The saved horde data of the run's level, through which tests read horde counts, heat cells
     * and player-placed blocks.
     */
    static HordeSavedData data(GameRun run) {
        return HordeSavedData.get(run.game.level());
    }

    /**
     * The horde nearest the origin; orElseThrow fails the test at once when no horde exists, so
     * callers create one first.
     */
    static SimulatedHorde nearest(GameRun run) {
        return data(run).nearestHorde(0.0D, 0.0D).orElseThrow();
    }

    /**
     * Counts the legion zombies that belong to the given horde; orElseThrow makes any zombie
     * without a horde id fail the test instead of being skipped.
     */
    static long count(GameRun run, UUID hordeId) {
        return run.legion().stream().filter(zombie -> HordeSpawner.hordeId(zombie).orElseThrow().equals(hordeId)).count();
    }

    // Steve at the origin inside a ring of the given block two blocks high (x and z from -3 to 3), and a horde of 60 besieging him;
    // the perf counters start at zero. Returns the ring's blocks.
    static List<BlockPos> besiegedInARing(GameRun run, String block) throws Exception {
        List<BlockPos> ring = new ArrayList<>();
        List<String> lines = new ArrayList<>(List.of("join Steve 0 64 0"));
        for (int y = 64; y <= 65; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    // Only the outer square where x or z is ±3 is placed: 7 × 7 − 5 × 5 = 24
                    // blocks per layer, 48 over the two layers, leaving a 5 by 5 hollow around
                    // Steve.
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                        ring.add(new BlockPos(x, y, z));
                        lines.add("place Steve " + x + " " + y + " " + z + " minecraft:" + block);
                    }
                }
            }
        }
        // The perf reset runs after all 48 placements, so the stats read later count only what
        // follows the horde's creation and siege.
        lines.addAll(List.of("/legion perf reset", "/legion horde create 60", "/legion horde siege"));
        run.play(lines.toArray(String[]::new));
        return ring;
    }

    /**
     * Mean of the square roots of m_20280_ over the zombies; orElseThrow fails on an empty list,
     * so callers wait for zombies first.
     */
    static double meanDistance(List<Zombie> zombies, Entity to) {
        return zombies.stream().mapToDouble(zombie -> Math.sqrt(zombie.m_20280_(to))).average().orElseThrow();
    }

    @Test
    void hordesMoveTakeAsyncPathsAndFollowNoise() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            double x = horde.x(), z = horde.z();
            assertEquals(HordeState.DORMANT, horde.state());
            // Waits up to 300 ticks for the path system's debug line to report a usable async
            // path, then checks that the inspect command shows the same.
            run.tickUntil(300, () -> HordePathSystem.debugLine(horde, run.game.level().m_46467_()).startsWith("asyncPath=usable"));
            assertTrue(run.play("/legion horde inspect").contains("asyncPath=usable"));
            run.play("tick 60");
            // After 60 more ticks the horde must be more than one block from where it was created,
            // and have gone from DORMANT to SEMI_ACTIVE while wandering.
            assertTrue(Math.hypot(horde.x() - x, horde.z() - z) > 1.0D, "the horde moved");
            assertEquals(HordeState.SEMI_ACTIVE, horde.state());
            assertEquals(HordeTargetType.WANDER, horde.targetType());
            // Noise of 20 must give the horde a target other than WANDER within 200 ticks.
            run.play("/legion noise 20");
            run.tickUntil(200, () -> horde.targetType() != HordeTargetType.WANDER);
            assertNotEquals(HordeBehavior.PASSING, horde.behavior());
        }
    }

    @Test
    void massedZombiesBreakAWallTheyCannotClimb() throws Exception {
        // The broken block is named by its material: sandstone is stone, an iron door metal.
        for (String[] wall : new String[][] {{"sandstone", "stone"}, {"iron_door", "metal"}}) {
            // Mass climbing is off, so the zombies can only get past the ring by breaking it;
            // block damage needs a base of 20 ticks.
            try (GameRun run = GameRun.withConfig("[physical]\nenableMassClimbing = false\n[environment]\nblockDamageBaseRequiredTicks = 20\n")) {
                List<BlockPos> ring = besiegedInARing(run, wall[0]);
                // Waits up to 3000 ticks until the state of any ring block passes m_60795_, then
                // expects the stats to name the last break by the material in wall[1].
                run.tickUntil(3000, () -> ring.stream().anyMatch(pos -> run.game.level().m_8055_(pos).m_60795_()));
                String stats = run.play("/legion stats");
                assertTrue(stats.contains("lastBreak=" + wall[1] + "@"), stats);
            }
        }
    }

    @Test
    void zombiesMaterializeNearThePlayerAndGoBackWhenHeLeaves() throws Exception {
        // A grace of 0 ticks lets zombies be reabsorbed as soon as the player is gone, unlike the
        // 600-tick grace in the reabsorb test below.
        try (GameRun run = GameRun.withConfig("[physical]\nreabsorbGraceTicks = 0\n")) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            ServerPlayer steve = run.game.player("Steve");
            run.tickUntil(400, () -> run.legion().size() >= 40);
            // Forty ticks after 40 zombies exist, all must still belong to this horde and be
            // within the 200 × 200 bound on m_20280_ to Steve.
            run.play("tick 40");
            assertEquals(40, count(run, horde.id()));
            assertTrue(run.legion().stream().allMatch(zombie -> zombie.m_20280_(steve) < 200.0D * 200.0D));
            // Once Steve leaves, the world must empty of legion zombies within 300 ticks while the
            // horde still counts all 40.
            run.play("leave Steve");
            run.tickUntil(300, () -> run.legion().isEmpty());
            assertEquals(40, horde.size());
        }
    }

    @Test
    void zombiesFlowToThePlayerAndAttackWithoutBurning() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            run.tickUntil(300, () -> run.legion().size() >= 40);
            // Steve moves 70 blocks along z; by the time his health drops below 20 the mean
            // distance of the zombies must have fallen by more than 10.
            run.play("tp Steve 0 64 70");
            ServerPlayer steve = run.game.player("Steve");
            double before = meanDistance(run.legion(), steve);
            run.tickUntil(400, () -> steve.getHealth() < 20.0F);
            assertTrue(meanDistance(run.legion(), steve) < before - 10.0D);
            String shown = run.play("entities");
            // It is day, yet the entity listing shows zombies and none marked fire=yes.
            assertTrue(run.game.level().isDay() && shown.contains("minecraft:zombie") && !shown.contains("fire=yes"), shown);
        }
    }

    @Test
    void zombiesClimbInMassOverAWallToThePlayerInside() throws Exception {
        try (GameRun run = new GameRun()) {
            // The plank ring is left climbable; the test needs Steve to die within 3000 ticks and
            // the stats to show a mass-climb count other than 0.
            besiegedInARing(run, "oak_planks");
            ServerPlayer steve = run.game.player("Steve");
            run.tickUntil(3000, () -> !steve.m_6084_());
            String stats = run.play("/legion stats");
            assertFalse(stats.contains("massClimbs=0,"), stats);
        }
    }

    @Test
    void loginTracksRenderDistanceAndStabilizesPhysicalZombies() throws Exception {
        try (GameRun run = new GameRun()) {
            // The first client tick forgets what an earlier game in this JVM sent.
            run.play("tick", "join Steve 0 64 0", "renderdistance 4", "tick 19");
            ServerPlayer steve = run.game.player("Steve");
            // Render distance 4 gives 4 × 16 = 64 blocks; after Steve leaves, the 160-block value
            // applies, as for a player who sent no render distance.
            assertEquals(64.0D, PlayerRenderDistanceTracker.uncappedViewEdgeDistanceBlocks(run.game.level(), steve));
            // Nineteen ticks after the join the registry has not been rebuilt; one more tick
            // brings the first rebuild.
            assertTrue(run.play("/legion stats").contains("registryRebuilds=0"));
            assertTrue(run.play("tick 1", "/legion stats").contains("registryRebuilds=1"));
            run.play("leave Steve");
            assertEquals(160.0D, PlayerRenderDistanceTracker.uncappedViewEdgeDistanceBlocks(run.game.level(), steve));
        }
    }

    @Test
    void hordesHeatAndPlacedBlocksComeBackAfterARestart() throws Exception {
        Path dir;
        UUID id;
        try (GameRun run = new GameRun()) {
            dir = run.dir;
            // The furnace is a player-placed block and the noise makes a heat cell at the origin;
            // five ticks later the first run closes and saves.
            run.play("join Steve 0 64 0", "place Steve 3 64 3 minecraft:furnace", "/legion noise 20", "/legion horde create 30", "tick 5");
            id = nearest(run).id();
        }
        // Reopening the same directory must bring back one horde of 30 with the same id, one heat
        // cell, the marked furnace and noise above 15 of the 20 made.
        try (GameRun run = new GameRun(dir)) {
            assertTrue(run.play("/legion stats").startsWith("Hordes: 1, population: 30, heat cells: 1,"));
            assertEquals(id, nearest(run).id());
            assertTrue(data(run).isPlayerPlacedBlock(new BlockPos(3, 64, 3)));
            assertTrue(data(run).heatCellAt(HERE, run.game.level().m_46467_()).orElseThrow().noise() > 15.0D);
        }
    }

    @Test
    void stopShutsTheAsyncPipelineDownClearsRuntimeStateAndSaves() throws Exception {
        // Not in try-with-resources, because the test checks state after calling close() itself.
        GameRun run = new GameRun();
        run.play("join Steve 0 64 0", "/legion horde create 40");
        // Waits until zombies exist and the path cache holds one entry, so close() has a cached
        // path to clear.
        run.tickUntil(300, () -> !run.legion().isEmpty() && HordePathSystem.statsLine().contains("cached=1,"));
        // A shot and a hit leave a remembered shot, a threat and a pursuit.
        String remembered = run.play("fire Steve", "attack Steve " + run.legion().get(0).m_19879_(), "/legion stats");
        assertFalse(remembered.contains("threatTargets=0,") || remembered.contains("pursuits active=0,"), remembered);
        assertTrue(AsyncHordePipeline.isRunning());
        // Closing must stop the pipeline, zero the in-flight and cached path counts, empty the
        // physical registry and leave a non-empty horde file.
        run.close();
        assertFalse(AsyncHordePipeline.isRunning());
        assertTrue(HordePathSystem.statsLine().contains("inFlight=0, cached=0,"));
        assertEquals("physicalRegistry hordes=0, zombies=0, known=0", PhysicalHordeRegistry.statsLine(run.game.level()));
        assertTrue(Files.size(run.dir.resolve("world/data/they_are_legion_hordes.dat")) > 0L);
        // The next game in this JVM starts without them: its first shot is no cooldown.
        try (GameRun next = new GameRun()) {
            String stats = next.play("/legion perf reset", "join Steve 0 64 0", "fire Steve", "/legion stats");
            assertTrue(stats.contains("threatTargets=0,") && stats.contains("pursuits active=0,")
                    && stats.contains("tacz gunfire=1,") && stats.contains(" cooldowns=0,"), stats);
        }
    }

    @Test
    void heatAndNoiseDecayByTheirHalfLivesAndExpiredCellsGo() throws Exception {
        // Base heat is off, so only the single noise event counts; half-lives of 0.25 and 0.1
        // minutes are 300 and 120 ticks at 20 ticks a second.
        try (GameRun run = GameRun.withConfig("[heat]\nenableBaseHeat = false\nhalflifeMinutes = 0.25\nnoiseHalflifeMinutes = 0.1\n")) {
            run.play("join Steve 0 64 0", "/legion noise 1", "tick 300");
            HeatCell cell = data(run).heatCellAt(HERE, 300L).orElseThrow();
            assertEquals(0.25D, cell.heat(), 1.0E-6D);
            // Heat is 0.25 after one 300-tick half-life; noise 1 over 300 ticks at a 120-tick
            // half-life is 2.5 half-lives, so 0.5^2.5 ≈ 0.177.
            assertEquals(Math.pow(0.5D, 2.5D), cell.noise(), 1.0E-6D);
            // 800 more ticks decay the cell far enough that it is dropped, leaving no heat cells.
            run.play("tick 800");
            assertEquals(0, data(run).heatCellCount());
        }
    }

    @Test
    void naturalHordesWaitForTheIntervalAndNotWhenDisabled() throws Exception {
        // An attempt every 100 ticks with chance 1, at 8 to 12 chunks, which is 128 to 192 blocks
        // from the player.
        String spawning = "[spawning]\nintervalTicks = 100\nchancePerAttempt = 1.0\nminDistanceChunks = 8\nmaxDistanceChunks = 12\n";
        Path dir;
        try (GameRun run = GameRun.withConfig(spawning)) {
            dir = run.dir;
            // Tick 99 has no horde and tick 100 has exactly one, within the 128 to 192 block ring.
            run.play("join Steve 0 64 0", "tick 99");
            assertEquals(0, data(run).hordeCount());
            run.play("tick 1");
            assertEquals(1, data(run).hordeCount());
            double distance = Math.hypot(nearest(run).x(), nearest(run).z());
            assertTrue(distance >= 128.0D && distance <= 192.0D, "spawned at " + distance);
        }
        // The spawn clock is saved with the world: after a restart the next horde waits out the interval.
        try (GameRun run = new GameRun(dir)) {
            run.play("join Steve 0 64 0", "tick 99");
            assertEquals(1, data(run).hordeCount());
            run.play("tick 1");
            assertEquals(2, data(run).hordeCount());
        }
        // Same settings with natural spawning off: 200 ticks, twice the interval, give no horde.
        try (GameRun run = GameRun.withConfig(spawning + "enableNaturalHordeSpawning = false\n")) {
            run.play("join Steve 0 64 0", "tick 200");
            assertEquals(0, data(run).hordeCount());
        }
    }

    @Test
    void physicalZombiesKeepToTheHordeAndDimensionCaps() throws Exception {
        try (GameRun run = GameRun.withConfig("[physical]\nmaxZombiesPerHorde = 6\nmaxZombiesPerDimension = 10\n")) {
            // Two hordes of 40 are created; with caps of 6 per horde and 10 per dimension, 2 × 6 =
            // 12 is over 10, so the dimension cap binds at exactly 10 zombies.
            run.play("join Steve 0 64 0", "/legion horde create 40", "tp Steve 0 64 0 90", "/legion horde create 40");
            run.tickUntil(400, () -> run.legion().size() >= 10);
            run.play("tick 100");
            assertEquals(10, run.legion().size());
            data(run).nearestHordes(0.0D, 0.0D, 2).forEach(horde -> assertTrue(count(run, horde.id()) <= 6));
        }
    }

    @Test
    void zombiesFarFromEveryPlayerAreReabsorbedOnceTheirGraceIsOver() throws Exception {
        // Every zombie spawned in the first 300 ticks is still within its grace 150 ticks later.
        try (GameRun run = GameRun.withConfig("[physical]\nreabsorbGraceTicks = 600\n")) {
            run.play("join Steve 0 64 0", "/legion horde create 40");
            run.tickUntil(300, () -> run.legion().size() >= 40);
            // Steve goes 3000 blocks away; for 150 ticks the 600-tick grace keeps all 40, then
            // within 800 more ticks all are reabsorbed and the horde is back to 40.
            run.play("tp Steve 3000 64 0", "tick 150");
            assertEquals(40, run.legion().size(), "fresh zombies are kept");
            run.tickUntil(800, () -> run.legion().isEmpty());
            assertEquals(40, nearest(run).size());
        }
    }

    @Test
    void aHordeKilledDownToZeroIsRemoved() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0", "/legion horde create 1");
            run.tickUntil(300, () -> run.legion().size() == 1);
            // Twenty attacks on the only zombie; once it dies the horde of 1 is at 0 and must be
            // gone from the data and from the list command.
            run.play(Collections.nCopies(20, "attack Steve " + run.legion().get(0).m_19879_()).toArray(String[]::new));
            assertEquals(0, data(run).hordeCount());
            assertTrue(run.play("/legion horde list").contains("No simulated hordes"));
        }
    }

    @Test
    void aBaseGivesHeatAndDrawsASiege() throws Exception {
        // Base scans run every 20 ticks with 1 heat per block score, at most 10 per scan;
        // block-break noise is 0, so placing blocks adds no noise heat.
        try (GameRun run = GameRun.withConfig("[heat]\nbaseHeatIntervalTicks = 20\nbaseBlockHeatPerScore = 1.0\nmaxBaseHeatPerScan = 10.0\nblockBreakNoise = 0.0\n")) {
            run.play("join Steve 0 64 0", "tick 20");
            // Heat at the first scan with nothing placed is the baseline; a bed and a furnace must
            // raise it by more than 6 at the next scan.
            double presence = data(run).heatCellAt(HERE, 20L).orElseThrow().heat();
            run.play("place Steve 2 64 0 minecraft:red_bed", "place Steve 0 64 2 minecraft:furnace", "tick 20");
            assertTrue(data(run).heatCellAt(HERE, 40L).orElseThrow().heat() > presence + 6.0D);
            run.play("/legion horde create 40");
            SimulatedHorde horde = nearest(run);
            // The base heat must turn the new horde to SIEGE behaviour within 200 ticks, with a
            // SIEGE target type.
            run.tickUntil(200, () -> horde.behavior() == HordeBehavior.SIEGE);
            assertEquals(HordeTargetType.SIEGE, horde.targetType());
        }
    }
}
