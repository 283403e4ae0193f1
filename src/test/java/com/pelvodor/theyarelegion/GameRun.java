package com.pelvodor.theyarelegion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.simulation.HordeSpawner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import standin.StandInGame;

// Plays the stand-in game in a folder of its own, as its start does, and keeps what it printed.
public final class GameRun implements AutoCloseable {
    public final Path dir;
    public final StandInGame game;
    /**
     * Collects everything the game prints. play() clears it first, so each call returns only its
     * own output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public GameRun() throws Exception {
        this(Files.createTempDirectory("legion-game"));
    }

    public GameRun(Path dir) throws Exception {
        this.dir = dir;
        // Autoflush puts printed text in the buffer before play() reads it.
        this.game = new StandInGame(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        game.start();
    }

    // A game whose config file holds these TOML lines before it starts.
    public static GameRun withConfig(String toml) throws Exception {
        Path dir = Files.createTempDirectory("legion-game");
        // The file is written before the constructor starts the game, so these lines are read at
        // load.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/they_are_legion-common.toml"), toml);
        return new GameRun(dir);
    }

    // Runs the lines and returns what they printed.
    public String play(String... lines) throws Exception {
        printed.reset();
        for (String line : lines) {
            game.run(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    // The legion zombies loaded in the overworld.
    public List<Zombie> legion() {
        List<Zombie> zombies = new ArrayList<>();
        // Only zombies HordeSpawner marks as legion are kept; plain zombies added by a test are
        // left out.
        for (Entity entity : game.level().m_8583_()) {
            if (entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
                zombies.add(zombie);
            }
        }
        return zombies;
    }

    // Ticks by tens until the condition holds; fails after max ticks.
    public void tickUntil(int max, BooleanSupplier condition) {
        // The condition is checked before each 10-tick step. With max 300, at most 30 steps (300
        // ticks) run before it fails.
        for (int ticks = 0; !condition.getAsBoolean(); ticks += 10) {
            assertTrue(ticks < max, "condition not reached in " + max + " ticks");
            game.tick(10);
        }
    }

    @Override
    public void close() throws Exception {
        // Through try-with-resources the game stops even when an assertion inside has failed.
        game.stop();
    }
}
