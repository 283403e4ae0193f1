/*
 * Starts a game once to get the folder and its generated config file, edits the file, and restarts
 * in the same folder to check that the edits are loaded. evolutionMode is accepted in lower case,
 * so "difficile" becomes DIFFICILE. Under that mode the early-world cap of 100 becomes 135, while
 * maxHordes 7 is taken as written.
 */
package com.pelvodor.theyarelegion.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

// Values edited in config/they_are_legion-common.toml before start are read at load, scaled by the evolution mode.
class LegionConfigTest {
    @Test
    void readsTheEditedFileScaledByTheEvolutionMode() throws Exception {
        Path dir;
        // The first game is stopped before the file is edited; only its folder is reused.
        try (GameRun first = new GameRun()) {
            dir = first.dir;
        }
        Path toml = dir.resolve("config/they_are_legion-common.toml");
        // Each replace needs the default text exactly as written, or the file keeps its default
        // values.
        Files.writeString(toml, Files.readString(toml).replace("evolutionMode = \"MOYEN\"", "evolutionMode = \"difficile\"")
                .replace("earlyWorldHordeSizeCap = 45", "earlyWorldHordeSizeCap = 100").replace("maxHordes = 64", "maxHordes = 7"));
        try (GameRun run = new GameRun(dir)) {
            String stats = run.play("/legion stats");
            // The early-world cap in the file, 100, is read as 135, which is 1.35 times the
            // written value.
            assertTrue(stats.contains("evolution mode: difficile, current natural cap: 135,"), stats);
            assertEquals(LegionConfig.PopulationEvolutionMode.DIFFICILE, LegionConfig.populationEvolutionMode);
            assertEquals(135, LegionConfig.earlyWorldHordeSizeCap);
            assertEquals(7, LegionConfig.maxHordes);
        }
    }
}
