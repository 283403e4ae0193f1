/*
 * Drives the config screen through the game's config lines: open it, type into a row, save, page
 * with next and prev, and close it with done. A saved value must appear both in LegionConfig and
 * in the TOML file. A number out of range is clamped and saved. Text that cannot be parsed is
 * refused with a red message, and the file and the fields stay as they were.
 */
package com.pelvodor.theyarelegion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

// The config screen opened from the Mods list through the factory LegionClient registered.
class LegionConfigScreenTest {
    /**
     * The colour tag the screen prints after a refusal; a successful save ends in [#7CFC8A]
     * instead.
     */
    private static final String RED = "[#FF6F6F]";

    private static Path toml(GameRun run) {
        return run.dir.resolve("config/they_are_legion-common.toml");
    }

    // Opens the screen on the page of that value and types the text into its row, then saves it; returns what was drawn.
    private static String edit(GameRun run, String path, String text) throws Exception {
        // A value's position in editableValues is its position on the screen, counted across
        // pages.
        List<String> paths = LegionConfig.editableValues().stream().map(LegionConfig.EditableValue::path).toList();
        int index = paths.indexOf(path);
        run.play("config");
        // The screen shows three values per page. For example, index 7 sits on page 3, reached
        // with 7 / 3 = 2 next presses, in row 7 % 3 + 1 = 2.
        for (int page = 0; page < index / 3; page++) {
            run.play("config next");
        }
        // Rows are numbered from 1, and save takes the same row number as type.
        return run.play("config type " + (index % 3 + 1) + " " + text, "config save " + (index % 3 + 1));
    }

    @Test
    void savesAValueAndPages() throws Exception {
        try (GameRun run = new GameRun()) {
            String screen = run.play("config");
            // On page 1 the first row is Max horde size with its default of 4000, and the back
            // arrow is inactive.
            assertTrue(screen.startsWith("Screen: They Are Legion Config\n  They Are Legion Config\n  Page 1 / ")
                    && screen.contains("Max horde size\n  <input: 4000>  [Save]") && screen.contains("[<] (inactive)  [Done]  [>]"), screen);
            String saved = run.play("config type 1 5000", "config save 1");
            assertTrue(saved.contains("Max horde size saved. [#7CFC8A]"), saved);
            assertEquals(5000, LegionConfig.maxHordeSize);
            assertTrue(Files.readString(toml(run)).contains("maxHordeSize = 5000"));
            String next = run.play("config next");
            // On page 2 the back arrow is active and async.pathCellSizeBlocks appears.
            assertTrue(next.contains("Page 2 / ") && next.contains("async.pathCellSizeBlocks") && next.contains("[<]  [Done]  [>]"), next);
            // Going back shows the saved 5000, not the default.
            assertTrue(run.play("config prev").contains("<input: 5000>"));
            assertTrue(run.play("config done").startsWith("Screen: Mods"));
        }
    }

    @Test
    void clampsOutOfRangeAndRefusesWrongInput() throws Exception {
        try (GameRun run = new GameRun()) {
            String clamped = edit(run, "simulation.maxHordeSize", "9999");
            // 9999 is above the upper bound, so 6000 is saved and shown in the row.
            assertTrue(clamped.contains("Max horde size clamped to 6000.") && clamped.contains("<input: 6000>"), clamped);
            assertEquals(6000, LegionConfig.maxHordeSize);
            // The file is captured after the clamp, so each refused edit below must leave it
            // exactly as it is.
            String before = Files.readString(toml(run));
            String out = edit(run, "async.maxWorkerThreads", "two");
            assertTrue(out.contains("Async worker threads must be an integer. " + RED), out);
            out = edit(run, "physical.spawnAtViewEdge", "yes");
            assertTrue(out.contains("Spawn at view edge must be true or false. " + RED), out);
            out = edit(run, "physical.aiMode", "turbo");
            assertTrue(out.contains("AI mode must be one of: performance, compatibility. " + RED), out);
            assertEquals(before, Files.readString(toml(run)));
            // The fields keep their defaults: 0 worker threads, spawning at the view edge, and
            // PERFORMANCE mode.
            assertEquals(0, LegionConfig.asyncMaxWorkerThreads);
            assertTrue(LegionConfig.physicalSpawnAtViewEdge);
            assertEquals(LegionConfig.PhysicalAiMode.PERFORMANCE, LegionConfig.physicalAiMode);
        }
    }
}
