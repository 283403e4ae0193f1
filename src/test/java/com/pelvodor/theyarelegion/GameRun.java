package com.pelvodor.theyarelegion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInGame;

// Plays the stand-in game in a folder of its own, as its start does, and keeps what it printed.
public final class GameRun implements AutoCloseable {
    public final Path dir;
    public final StandInGame game;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public GameRun() throws Exception {
        this(Files.createTempDirectory("legion-game"));
    }

    public GameRun(Path dir) throws Exception {
        this.dir = dir;
        this.game = new StandInGame(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        game.start();
    }

    // Runs the lines and returns what they printed.
    public String play(String... lines) throws Exception {
        printed.reset();
        for (String line : lines) {
            game.run(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        game.stop();
    }
}
