/*
 * Checks that starting a game loads the mod. The common TOML file is written with its defaults and
 * read into LegionConfig, the config screen extension is present on the mod container,
 * AsyncHordePipeline is running, and the TaCZ compat counts a gun hit.
 */
package com.pelvodor.theyarelegion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.async.AsyncHordePipeline;
import com.pelvodor.theyarelegion.config.LegionConfig;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

// The stand-in game loads the mod as Forge does.
class ModLoadingTest {
    @Test
    void loadsTheModItsConfigSetupAndWorkers() throws Exception {
        // Setting -1 first means the later check for 64 can only pass if loading the config wrote
        // the field, not if an earlier test in the same JVM left it there.
        LegionConfig.maxHordes = -1;
        try (GameRun run = new GameRun()) {
            String toml = Files.readString(run.dir.resolve("config/they_are_legion-common.toml"));
            assertTrue(toml.contains("maxHordes = 64") && toml.contains("evolutionMode = \"MOYEN\""), toml);
            assertEquals(64, LegionConfig.maxHordes);
            assertTrue(ModList.get().getModContainerById(TheyAreLegion.MOD_ID).orElseThrow()
                    .getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).isPresent());
            assertTrue(AsyncHordePipeline.isRunning());
            // Common setup registered the TaCZ compat: a gun hit reaches it (the counters grow across games in this JVM).
            long before = gunHits(run.play("join Steve 0 64 0", "/legion stats"));
            assertTrue(gunHits(run.play("shoot Steve " + run.game.player("Steve").m_19879_() + " 0", "/legion stats")) > before);
        }
    }

    private static long gunHits(String stats) {
        // Reads the first gunHits number in the stats text and fails with the whole text as the
        // message when there is none.
        Matcher hits = Pattern.compile("gunHits=(\\d+)").matcher(stats);
        assertTrue(hits.find(), stats);
        return Long.parseLong(hits.group(1));
    }
}
