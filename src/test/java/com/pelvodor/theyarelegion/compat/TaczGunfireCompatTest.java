/*
 * Checks the TaCZ compat by comparing the eight tacz counters of /legion stats before and after an
 * action. Gunfire alerts the horde toward the shooter's cell. A gun hit on a legion zombie sends
 * the horde after the attacker. A hit with no attacker goes to the recent shooter instead, but
 * only within 40 ticks of the shot. Client-side events count nothing, a hit on a plain zombie
 * counts only as a gun hit, and a second shot inside the cooldown is counted but does not alert.
 */
package com.pelvodor.theyarelegion.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunFireEvent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.LogicalSide;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// TaCZ's gunfire and gun-hit events, from the stand-in game's fire and shoot lines or posted as TaCZ posts them.
class TaczGunfireCompatTest {
    /**
     * The groups follow the order of the printed counters, and added reports them in that same
     * order.
     */
    private static final Pattern TACZ = Pattern.compile("tacz gunfire=(\\d+), gunfireAlerts=(\\d+), cooldowns=(\\d+), gunHits=(\\d+), "
            + "legionHits=(\\d+), attackerHits=(\\d+), fallbackHits=(\\d+), hitAlerts=(\\d+)");

    // What the action added to the counters of /legion stats (they grow across games in one JVM), in the order printed.
    private static String added(GameRun run, Executable action) throws Throwable {
        long[] before = counters(run);
        action.execute();
        long[] after = counters(run);
        StringBuilder text = new StringBuilder();
        // The result is one delta per counter, separated by spaces. For example, a single fire
        // adds 1 to gunfire and 1 to gunfireAlerts, giving "1 1 0 0 0 0 0 0".
        for (int i = 0; i < before.length; i++) {
            text.append(i == 0 ? "" : " ").append(after[i] - before[i]);
        }
        return text.toString();
    }

    private static long[] counters(GameRun run) throws Exception {
        Matcher matcher = TACZ.matcher(run.play("/legion stats"));
        // Fails when the stats text has no tacz line.
        assertTrue(matcher.find());
        long[] values = new long[8];
        for (int i = 0; i < values.length; i++) {
            values[i] = Long.parseLong(matcher.group(i + 1));
        }
        return values;
    }

    // Steve at the origin and a horde of 20 ahead of him, ticked until its zombies are loaded.
    private static List<Zombie> legion(GameRun run) throws Exception {
        run.play("join Steve 0 64 0", "/legion horde create 20");
        // Gives up if no legion zombie is loaded within 300 ticks.
        run.tickUntil(300, () -> !run.legion().isEmpty());
        return run.legion();
    }

    @Test
    void gunfireAlertsTheHordeAndAGunHitSendsItAfterTheShooter() throws Throwable {
        try (GameRun run = new GameRun()) {
            Zombie zombie = legion(run).get(0);
            assertFalse(run.play("/legion horde inspect").contains("ALERTED"));
            // Before the shot the horde is not ALERTED, and the one fire adds only gunfire and
            // gunfireAlerts.
            assertEquals("1 1 0 0 0 0 0 0", added(run, () -> run.play("fire Steve")));
            String out = run.play("/legion horde inspect", "/legion heat here");
            assertTrue(out.contains("behavior=ALERTED") && out.contains("target=NOISE at (0.5, 0.5)") && out.contains("cell=(0,0)"), out);
            // One shoot line adds 2 to gunHits and legionHits but 1 to attackerHits and hitAlerts,
            // and the 5 damage takes health from 20 to 15.
            assertEquals("0 0 0 2 2 1 0 1", added(run, () -> run.play("shoot Steve " + zombie.m_19879_() + " 5")));
            assertEquals(15.0F, zombie.getHealth());
        }
    }

    @Test
    void cooldownsClientEventsOtherTargetsAndTheRecentShooterWindow() throws Throwable {
        try (GameRun run = new GameRun()) {
            List<Zombie> zombies = legion(run);
            ServerPlayer steve = run.game.player("Steve");
            Zombie plain = EntityType.f_20501_.m_20615_(run.game.level());
            plain.m_6034_(5.5D, 64.0D, 5.5D);
            run.game.level().m_7967_(plain);
            String target = " " + plain.m_19879_() + " 5";
            // A plain zombie's hit raises gunHits only, with no legion hit and no alert.
            assertEquals("0 0 0 2 0 0 0 0", added(run, () -> run.play("shoot Steve" + target)), "a hit on a plain zombie");
            assertFalse(run.play("/legion horde inspect").contains("ALERTED"));
            assertEquals("0 0 0 0 0 0 0 0", added(run, () -> {
                // Both events are posted with LogicalSide.CLIENT, and every counter stays
                // unchanged.
                MinecraftForge.EVENT_BUS.post(new GunFireEvent(steve, LogicalSide.CLIENT));
                MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Pre(zombies.get(0), steve, 5.0F, LogicalSide.CLIENT));
            }), "client side");
            // The two shots 2 ticks apart both count as gunfire, but the second falls in the
            // cooldown, so it adds a cooldown instead of an alert.
            assertEquals("2 1 1 0 0 0 0 0", added(run, () -> run.play("fire Steve", "tick 2", "fire Steve")), "inside the cooldown");
            // A hit with no attacker goes to the most recent shooter within 40 ticks of the shot only.
            Zombie first = zombies.get(0);
            Zombie second = zombies.get(1);
            // The hit comes 30 ticks after the last shot, which is inside 40. It counts as a
            // fallback hit and alerts the horde.
            assertEquals("0 0 0 1 1 0 1 1", added(run, () -> {
                run.play("tick 30");
                MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Pre(first, null, 5.0F, LogicalSide.SERVER));
            }));
            // Twenty more ticks make 50 since the shot, past 40, so the hit is counted as a legion
            // hit with no fallback and no alert.
            assertEquals("0 0 0 1 1 0 0 0", added(run, () -> {
                run.play("tick 20");
                MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Pre(second, null, 5.0F, LogicalSide.SERVER));
            }));
        }
    }
}
