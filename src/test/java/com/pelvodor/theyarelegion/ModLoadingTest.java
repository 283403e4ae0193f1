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

// J1: the stand-in game loads the mod as Forge does; a second start on the same folder finds the saved hordes.
class ModLoadingTest {
    @Test
    void loadsTheModItsConfigSetupAndWorkers() throws Exception {
        LegionConfig.maxHordes = -1;
        try (GameRun run = new GameRun()) {
            String toml = Files.readString(run.dir.resolve("config/they_are_legion-common.toml"));
            assertTrue(toml.contains("maxHordes = 64") && toml.contains("evolutionMode = \"MOYEN\""), toml);
            assertEquals(64, LegionConfig.maxHordes);
            assertTrue(ModList.get().getModContainerById(TheyAreLegion.MOD_ID).orElseThrow()
                    .getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).isPresent());
            assertTrue(AsyncHordePipeline.isRunning());
            run.play("join Steve 0 64 0");
            // Common setup registered the TaCZ compat: a gun hit reaches it.
            String stats = run.play("shoot Steve " + run.game.player("Steve").m_19879_() + " 0", "/legion stats");
            Matcher gunfire = Pattern.compile("async workers=(\\d+).*gunHits=(\\d+)").matcher(stats);
            assertTrue(gunfire.find(), stats);
            assertTrue(Integer.parseInt(gunfire.group(1)) > 0 && Integer.parseInt(gunfire.group(2)) > 0, stats);
        }
    }

    @Test
    void aSecondStartFindsTheSavedHorde() throws Exception {
        GameRun first = new GameRun();
        String created = first.play("join Steve 0 64 0", "/legion horde create 30");
        first.close();
        Matcher id = Pattern.compile("Created horde (\\S+) with population 30").matcher(created);
        assertTrue(id.find(), created);
        try (GameRun second = new GameRun(first.dir)) {
            String list = second.play("/legion horde list");
            assertTrue(list.contains(id.group(1) + " size=30"), list);
        }
    }
}
