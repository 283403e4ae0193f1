/*
 * Runs the /legion commands as chat lines and checks the printed text, and in places the state in
 * HordeSavedData. Steve joins at (300, 64, -200), and a horde created from him is placed 160
 * blocks along his view. The tests cover stats and perf reset, the heat here, near and visualize
 * commands, and horde create, list, near, inspect, physical, siege and clear. They also check
 * argument bounds, permission levels, the config limits on count and size, and the messages
 * printed when there is no horde or no player.
 */
package com.pelvodor.theyarelegion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.pelvodor.theyarelegion.simulation.HordeBehavior;
import com.pelvodor.theyarelegion.simulation.HordeSavedData;
import com.pelvodor.theyarelegion.simulation.SimulatedHorde;

import org.junit.jupiter.api.Test;

// The /legion commands run as chat lines in the stand-in game.
class LegionCommandsTest {
    /**
     * Every test joins at this position, and nearest looks up hordes from its x and z.
     */
    private static final String JOIN = "join Steve 300 64 -200";

    private static SimulatedHorde nearest(GameRun run) {
        // orElseThrow fails the test when the dimension has no horde.
        return HordeSavedData.get(run.game.level()).nearestHorde(300, -200).orElseThrow();
    }

    // Creates a horde of 40 ahead of Steve and ticks until some of it is loaded as zombies near him; returns how many are.
    private static int materialize(GameRun run) throws Exception {
        run.play(JOIN, "/legion horde create 40");
        // tickUntil checks every 10 ticks and gives up after 1200.
        run.tickUntil(1200, () -> !run.legion().isEmpty());
        return run.legion().size();
    }

    @Test
    void statsCountsHordesPopulationAndEveryStatsLine() throws Exception {
        try (GameRun run = new GameRun()) {
            String out = run.play(JOIN, "/legion horde create 40", "/legion noise 10", "/legion stats");
            // The single noise command leaves one heat cell, and the one horde holds the whole
            // population of 40.
            assertTrue(out.contains("Hordes: 1, population: 40, heat cells: 1, evolution mode: "), out);
            // Each section name of the stats output must appear at least once.
            for (String part : new String[] {"async workers=", "asyncPath ", "physical tracked=", "construction ", "baseTargets ",
                    "baseSiege ", "envDamage ", "pursuits ", "physicalRegistry ", "tacz ", "flowMove ", "perf "}) {
                assertTrue(out.contains(part), part);
            }
        }
    }

    @Test
    void perfResetBringsTheCountersToZero() throws Exception {
        try (GameRun run = new GameRun()) {
            // Forty ticks with a horde give the perf counters samples, so the later zeros show the
            // reset itself.
            String before = run.play(JOIN, "/legion horde create 40", "tick 40", "/legion perf");
            assertTrue(before.contains("perf ") && !before.contains("perf no samples"), before);
            assertTrue(before.contains("flowMove attempts="), before);
            assertTrue(run.play("/legion perf reset").contains("Legion perf counters reset."));
            String after = run.play("/legion perf");
            assertTrue(after.contains("perf no samples") && after.contains("envDamage scans=0,")
                    && after.contains("flowMove attempts=0,") && after.contains("tacz gunfire=0,"), after);
        }
    }

    @Test
    void noiseLeavesACellAtThePlayer() throws Exception {
        try (GameRun run = new GameRun()) {
            String out = run.play(JOIN, "/legion noise 25", "/legion heat here");
            assertTrue(out.contains("Added noise 25.00 at 300 64 -200."), out);
            // Noise 25 is stored together with heat of half that amount, 12.50.
            assertTrue(out.contains("heat=12.50 noise=25.00 signal="), out);
        }
    }

    @Test
    void heatHereNearAndVisualize() throws Exception {
        try (GameRun run = new GameRun()) {
            // In a fresh world neither the current cell nor any nearby cell holds a signal.
            assertTrue(run.play(JOIN, "/legion heat here").contains("No heat/noise stored for the current regional cell."));
            assertTrue(run.play("/legion heat near").contains("No nearby heat/noise cells with a meaningful signal."));
            // After moving 40 blocks east, the noise cell at the old spot is listed among the
            // nearby cells.
            String near = run.play("/legion noise 25", "tp Steve 340 64 -200", "/legion heat here", "/legion heat near");
            assertTrue(near.contains("Strongest nearby heat/noise cells:\n - cell="), near);
            String shown = run.play("/legion heat visualize");
            assertTrue(shown.contains("Visualized strongest nearby heat/noise cells.\n - cell="), shown);
            // Visualizing sends particle bursts that only Steve's view line reports.
            assertTrue(shown.contains("[Steve sees] 3 particle bursts {minecraft:flame=1"), shown);
        }
    }

    @Test
    void createPutsAHordeAheadOfThePlayer() throws Exception {
        try (GameRun run = new GameRun()) {
            // After turning to yaw 90 the horde lands at x = 300 - 160 = 140 with z unchanged at
            // -200, each within one block.
            String out = run.play(JOIN, "tp Steve 300 64 -200 90", "/legion horde create 40");
            assertTrue(out.contains("with population 40, 160 blocks ahead."), out);
            SimulatedHorde horde = nearest(run);
            assertTrue(out.contains("Created horde " + horde.id()), out);
            assertEquals(140.0D, horde.x(), 1.0D); // yaw 90 looks toward -x
            assertEquals(-200.0D, horde.z(), 1.0D);
        }
    }

    @Test
    void listAndNearShowTheNearestHordes() throws Exception {
        try (GameRun run = new GameRun()) {
            assertTrue(run.play(JOIN, "/legion horde list").contains("No simulated hordes in this dimension."));
            // The second horde is created after turning to yaw 180, so both hordes are 160 blocks
            // from the same spot, in different directions.
            run.play("/legion horde create 40", "tp Steve 300 64 -200 180", "/legion horde create 30");
            for (String command : new String[] {"/legion horde list", "/legion horde near"}) {
                String out = run.play(command);
                assertTrue(out.startsWith("Nearest simulated hordes:\n"), out);
                // (?s) lets .* match across lines, so the entry can appear anywhere in the
                // listing.
                assertTrue(out.matches("(?s).* - \\S+ size=40 state=\\w+ behavior=\\w+ target=\\w+ distance=160\\.0\n.*"), out);
                assertTrue(out.matches("(?s).* - \\S+ size=30 state=\\w+ behavior=\\w+ target=\\w+ distance=160\\.0\n.*"), out);
            }
        }
    }

    @Test
    void inspectDescribesTheNearestHorde() throws Exception {
        try (GameRun run = new GameRun()) {
            String out = run.play(JOIN, "/legion horde create 40", "/legion horde inspect");
            String id = nearest(run).id().toString();
            // Inspect prints the horde id and then a size line on the next line.
            assertTrue(out.contains(id + "\nsize=40 state="), out);
            assertTrue(out.contains("\nasyncPath="), out);
            assertTrue(out.contains("\nvirtualMaterialization="), out);
        }
    }

    @Test
    void physicalCountsLoadedZombiesAgainstTheDesiredCount() throws Exception {
        try (GameRun run = new GameRun()) {
            int loaded = materialize(run);
            String id = nearest(run).id().toString();
            String all = run.play("/legion horde physical all");
            // physical counts loaded zombies against the horde's 40. The abstract population stays
            // 40 while materialization is under way.
            assertTrue(all.startsWith("Physical horde zombies loaded in this dimension:\n" + id + " physical=" + loaded + "/40 ("), all);
            assertTrue(all.contains("abstract=40,") && all.contains("materializing"), all);
            assertTrue(all.contains("Total listed physical=" + loaded + " / dimension cap="), all);
        }
    }

    @Test
    void siegeForcesTheNearestHordeAtThePlayer() throws Exception {
        try (GameRun run = new GameRun()) {
            String out = run.play(JOIN, "/legion horde create 40", "/legion horde siege", "/legion horde inspect");
            SimulatedHorde horde = nearest(run);
            assertTrue(out.contains("Forced nearest horde into SIEGE at 300.0 -200.0: " + horde.id()), out);
            assertEquals(HordeBehavior.SIEGE, horde.behavior());
            assertTrue(out.contains("target=SIEGE at (300.0, -200.0)"), out);
        }
    }

    @Test
    void clearRemovesHordesAndDiscardsLoadedZombies() throws Exception {
        try (GameRun run = new GameRun()) {
            materialize(run);
            String zombies = run.play("entities");
            // Splitting with limit -1 keeps trailing empty parts, so n occurrences give n + 1
            // parts.
            int loaded = zombies.split("minecraft:zombie", -1).length - 1;
            assertTrue(loaded > 0, zombies);
            String out = run.play("/legion horde clear", "entities", "/legion stats");
            // clear reports the same number of zombies that the entities line listed, and
            // afterwards none are left.
            assertTrue(out.contains("Removed 1 simulated hordes and " + loaded + " loaded physical horde zombies"), out);
            assertFalse(out.contains("minecraft:zombie"), out);
            assertTrue(out.contains("Hordes: 0, population: 0"), out);
        }
    }

    @Test
    void refusedCommandsAreNotRun() throws Exception {
        try (GameRun run = new GameRun()) {
            // The create count has a lower bound of 1 and noise must lie between 0.1 and 1000.
            // Brigadier refuses values outside these bounds before the command runs.
            String out = run.play(JOIN, "/legion horde create 0", "/legion noise 0", "/legion noise 1001");
            assertTrue(out.contains("Integer must not be less than 1, found 0"), out);
            assertTrue(out.contains("Double must not be less than 0.1, found 0.0"), out);
            assertTrue(out.contains("Double must not be more than 1000.0, found 1001.0"), out);
            run.game.command("legion horde create 40", 0); // a player without operator permission
            // Permission level 1 is refused as well, so stats shows no horde and no heat cell.
            run.game.command("legion noise 10", 1);
            assertTrue(run.play("/legion stats").contains("Hordes: 0, population: 0, heat cells: 0,"));
        }
    }

    @Test
    void configLimitsClampSizeAndRefuseExtraHordes() throws Exception {
        try (GameRun run = GameRun.withConfig("[simulation]\nmaxHordes = 1\nmaxHordeSize = 100\n")) {
            String out = run.play(JOIN, "/legion horde create 500");
            // The requested 500 is cut to maxHordeSize 100, and the message names the setting.
            assertTrue(out.contains("with population 100,") && out.contains("Requested 500, clamped by simulation.maxHordeSize=100."), out);
            out = run.play("/legion horde create 10");
            // With maxHordes 1 the second create is refused, and the population stays at the first
            // horde's 100.
            assertTrue(out.contains("Unable to create horde: max horde count reached for this dimension."), out);
            assertTrue(run.play("/legion stats").contains("Hordes: 1, population: 100,"));
        }
    }

    @Test
    void withoutHordeOrPlayerTheCommandsSaySo() throws Exception {
        try (GameRun run = new GameRun()) {
            // Before anyone joins, the command has no player executor.
            assertTrue(run.play("/legion heat visualize").contains("Heat visualization needs a player executor."));
            String out = run.play(JOIN, "/legion horde inspect", "/legion horde physical", "/legion horde physical all", "/legion horde siege");
            // Each of the four commands prints the same message once, so the split gives five
            // parts.
            assertEquals(4, out.split("No horde found in this dimension\\.", -1).length - 1, out);
        }
    }
}
