/*
 * Calls LegionActivityApi directly on the running game's server level and reads the effects back
 * through /legion heat here and /legion horde inspect. The first test checks that heat and noise
 * add up in one cell, that alerts reach a horde only inside the given radius, and that each emit
 * call reports whether it recorded activity and how many hordes it alerted. The second test passes
 * a client level, non-finite or negative amounts, and a disabled simulation, and then checks that
 * no cell or alert was left behind.
 */
package com.pelvodor.theyarelegion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.pelvodor.theyarelegion.api.LegionActivityApi.ActivityResult;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

// LegionActivityApi called as another mod would, on the running game's server level.
class LegionActivityApiTest {
    /**
     * The block where Steve joins; every call here aims at it or at Steve himself.
     */
    private static final BlockPos HERE = new BlockPos(0, 64, 0);

    // Steve at the origin and a horde of 20 160 blocks ahead of him.
    private static ServerPlayer steve(GameRun run) throws Exception {
        run.play("join Steve 0 64 0", "/legion horde create 20");
        return run.game.player("Steve");
    }

    @Test
    void callsRecordActivityAndAlertNearbyHordes() throws Exception {
        try (GameRun run = new GameRun()) {
            ServerPlayer steve = steve(run);
            Level level = run.game.level();
            // Heat 4 and noise 6 go into the origin cell; addActivity then adds 1 to each, giving
            // the heat=5.00 noise=7.00 checked next.
            assertTrue(LegionActivityApi.addHeat(level, HERE, 4.0D) && LegionActivityApi.addNoise(run.game.level(), HERE, 6.0D));
            assertTrue(LegionActivityApi.addActivity(level, HERE, 1.0D, 1.0D));
            assertTrue(run.play("/legion heat here").contains("heat=5.00 noise=7.00"));
            // The horde is 160 blocks away, so a radius of 100 reaches no horde and a radius of
            // 200 reaches the one horde.
            assertEquals(0, LegionActivityApi.alertNearbyHordes(level, HERE, 100.0D, 9.0D), "the horde is 160 blocks away");
            assertEquals(1, LegionActivityApi.alertNearbyHordes(level, HERE, 200.0D, 9.0D));
            // The alert points the horde at the centre of the origin block, (0.5, 0.5), with the
            // signal of 9 from the call.
            assertTrue(run.play("/legion horde inspect").contains("target=NOISE at (0.5, 0.5), signal=9.00"));
            BlockPos east = new BlockPos(40, 64, 0);
            // Heat 1 with zero noise still counts as recorded, and the target moves to the centre
            // of block x 40, which is 40.5, with signal 10.
            assertEquals(new ActivityResult(true, 1), LegionActivityApi.emitActivity(level, east, 1.0D, 0.0D, 200.0D, 10.0D));
            assertTrue(run.play("/legion horde inspect").contains("target=NOISE at (40.5, 0.5), signal=10.00"));
            assertEquals(new ActivityResult(true, 1), LegionActivityApi.emitCombatNoise(level, steve, 2.0D, 200.0D, 3.0D));
            assertEquals(new ActivityResult(true, 1), LegionActivityApi.emitThreat(level, steve, 2.0D, 2.0D, 200.0D, 3.0D));
            // With zero heat and zero noise nothing is recorded, yet the alert still reaches the
            // horde, which returns ActivityResult(false, 1).
            assertEquals(new ActivityResult(false, 1), LegionActivityApi.emitThreat(level, HERE, steve, 0.0D, 0.0D, 200.0D, 3.0D));
            // The emit calls on Steve moved the target back from (40.5, 0.5) to his block at the
            // origin.
            assertTrue(run.play("/legion horde inspect").contains("target=NOISE at (0.5, 0.5)"));
        }
    }

    // Every call on this level with these amounts, heat and noise first and then the alert radius and signal; none may count.
    private static void ignored(Level level, ServerPlayer steve, double heat, double noise, double radius, double signal) {
        // The argument text is the failure message, so a failed row shows which values slipped
        // through.
        String args = level + " " + heat + " " + noise + " " + radius + " " + signal;
        // With || the addNoise call runs only when addHeat returned false, so a true from either
        // one fails the assertion.
        assertFalse(LegionActivityApi.addHeat(level, HERE, heat) || LegionActivityApi.addNoise(level, HERE, noise), args);
        assertFalse(LegionActivityApi.addActivity(level, HERE, heat, noise), args);
        assertEquals(0, LegionActivityApi.alertNearbyHordes(level, HERE, radius, signal), args);
        // Every emit variant must return this same ignored result.
        ActivityResult none = ActivityResult.ignored();
        assertEquals(none, LegionActivityApi.emitActivity(level, HERE, heat, noise, radius, signal), args);
        assertEquals(none, LegionActivityApi.emitCombatNoise(level, steve, noise, radius, signal), args);
        assertEquals(none, LegionActivityApi.emitThreat(level, steve, heat, noise, radius, signal), args);
        assertEquals(none, LegionActivityApi.emitThreat(level, HERE, steve, heat, noise, radius, signal), args);
    }

    private static void nothingChanged(GameRun run) throws Exception {
        String out = run.play("/legion heat here", "/legion horde inspect");
        // No stored heat, a PASSING horde and a zero signal together show that no call recorded
        // activity or alerted the horde.
        assertTrue(out.contains("No heat/noise stored") && out.contains("behavior=PASSING") && out.contains("signal=0.00"), out);
    }

    @Test
    void clientLevelsBadAmountsAndADisabledSimulationChangeNothing() throws Exception {
        try (GameRun run = new GameRun()) {
            ServerPlayer steve = steve(run);
            Level level = run.game.level();
            // A client-side level: any Level that is not the server's.
            ignored(new Level(Level.f_46428_, level.m_9598_()) {
            }, steve, 5.0D, 5.0D, 200.0D, 5.0D);
            // In each of these three rows heat and noise are both NaN, infinite or negative, and
            // at least one of radius and signal is too. That way every call has a bad argument it
            // depends on.
            ignored(level, steve, Double.NaN, -1.0D, Double.POSITIVE_INFINITY, 5.0D);
            ignored(level, steve, Double.NEGATIVE_INFINITY, Double.NaN, 200.0D, -3.0D);
            ignored(level, steve, -2.0D, Double.POSITIVE_INFINITY, Double.NaN, Double.NEGATIVE_INFINITY);
            nothingChanged(run);
        }
        // Only the enabled line is written, so every other setting keeps its default.
        try (GameRun run = GameRun.withConfig("[simulation]\nenabled = false\n")) {
            ServerPlayer steve = steve(run);
            // isEnabled reflects the config file that was read when the game started.
            assertFalse(LegionActivityApi.isEnabled());
            ignored(run.game.level(), steve, 5.0D, 5.0D, 200.0D, 5.0D);
            nothingChanged(run);
        }
    }
}
