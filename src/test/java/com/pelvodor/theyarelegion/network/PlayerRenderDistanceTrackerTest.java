package com.pelvodor.theyarelegion.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;

import org.junit.jupiter.api.Test;

// The client's render distance goes to the server, which uses it for the view edge (here: where a debug horde is created).
class PlayerRenderDistanceTrackerTest {
    // The client tick before anyone joined forgets what an earlier game in this JVM sent.
    private static final String[] JOIN = {"tick", "join Steve 0 64 0", "tick"};

    /**
     * A render distance of 0 is raised: 32 blocks is 2 chunks of 16.
     */
    @Test
    void clampedAndOnlyForOnePlayer() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play(JOIN);
            String out = run.play("renderdistance 0", "tick", "/legion horde create 5");
            assertTrue(out.contains("32 blocks ahead"), out);
            // 160 blocks is 10 chunks, not the 96 that 6 chunks give: the setting sent before Alex
            // joined is not his.
            out = run.play("renderdistance 6", "tick", "join Alex 20 64 0", "tick", "/legion horde create 5");
            assertTrue(out.contains("160 blocks ahead"), out);
        }
    }
}
