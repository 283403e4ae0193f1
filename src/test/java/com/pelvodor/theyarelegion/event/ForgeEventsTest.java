/*
 * Fires Forge's block, death, attack and hurt events through what Steve and the zombies do in the
 * game, then checks heat and noise cells, horde size and behavior, health, and the last damage
 * source. It covers noise from breaking and placing, and the placed-block record. It also covers
 * the kill heat and size drop when a legion zombie dies, and how a legion zombie's attack is
 * reissued as horde damage. Further cases are cancelled suffocation and cramming damage for legion
 * zombies only, the spawn grace under sunlight, and what a creative player or a disabled
 * simulation leaves unrecorded.
 */
package com.pelvodor.theyarelegion.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvodor.theyarelegion.GameRun;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.simulation.HordeSavedData;
import com.pelvodor.theyarelegion.simulation.HordeSpawner;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

// Forge's block, death, attack and hurt events, fired by what players and zombies do in the stand-in game.
class ForgeEventsTest {
    /**
     * The key of the mod's horde damage type, looked up in the damage type registry for these
     * checks.
     */
    private static final ResourceKey<DamageType> HORDE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("they_are_legion", "horde"));

    // Steve at the origin and a horde of 20 ahead of him, ticked until its zombies are loaded (with graced, past their spawn grace);
    // the farthest from Steve first.
    static List<Zombie> legion(GameRun run, boolean graced) throws Exception {
        run.play("join Steve 0 64 0", "/legion horde create 20");
        run.tickUntil(300, () -> !run.legion().isEmpty());
        List<Zombie> found = run.legion();
        // tick 100 moves past the spawn grace; tick 1 keeps the zombies inside it.
        run.play(graced ? "tick 100" : "tick 1");
        // Zombies that died during those ticks are dropped before the list is returned.
        found.removeIf(zombie -> !zombie.m_6084_());
        assertFalse(found.isEmpty());
        // Negating the key sorts by m_20189_ from largest to smallest.
        found.sort(Comparator.comparingDouble(zombie -> -zombie.m_20189_()));
        return found;
    }

    static void kill(GameRun run, Zombie zombie) throws Exception {
        // At most 20 attacks; the loop stops as soon as the zombie is dead.
        for (int i = 0; i < 20 && zombie.m_6084_(); i++) {
            run.play("attack Steve " + zombie.m_19879_());
        }
    }

    private static String eyeBlock(Entity entity) {
        // The block holding m_146892_ is formatted as three space-separated coordinates for a
        // place line.
        BlockPos eye = BlockPos.m_274446_(entity.m_146892_());
        return eye.m_123341_() + " " + eye.m_123342_() + " " + eye.m_123343_();
    }

    @Test
    void breakAndPlaceAddNoiseAndHeatAndRememberPlacedBlocks() throws Exception {
        try (GameRun run = new GameRun()) {
            // One break adds heat 0.09 and noise 0.35.
            assertTrue(run.play("join Steve 0 64 0", "break Steve 3 63 3", "/legion heat here").contains("heat=0.09 noise=0.35"));
            // The place adds 0.12 to each, giving 0.09 + 0.12 = 0.21 heat and 0.35 + 0.12 = 0.47
            // noise.
            assertTrue(run.play("place Steve 2 64 2 minecraft:stone", "/legion heat here").contains("heat=0.21 noise=0.47"));
            HordeSavedData data = HordeSavedData.get(run.game.level());
            assertTrue(data.isPlayerPlacedBlock(new BlockPos(2, 64, 2)));
            run.play("break Steve 2 64 2");
            // Breaking a placed block removes it from the placed-block record.
            assertFalse(data.isPlayerPlacedBlock(new BlockPos(2, 64, 2)));
        }
    }

    @Test
    void killingALegionZombieLowersItsHordeAndAddsKillHeat() throws Exception {
        try (GameRun run = new GameRun()) {
            Zombie zombie = legion(run, true).get(0);
            assertTrue(run.play("/legion horde list").contains("size=20 "));
            kill(run, zombie);
            // One death lowers the horde from 20 to 19.
            assertTrue(run.play("/legion horde list").contains("size=19 "));
            String at = "tp Steve " + zombie.m_20185_() + " 64 " + zombie.m_20189_();
            // The cell at the death spot holds heat 1.00 and noise 0.50.
            assertTrue(run.play(at, "/legion heat here").contains("heat=1.00 noise=0.50"));
        }
    }

    @Test
    void aLegionZombiesAttackOnAPlayerIsReissuedAsHordeDamage() throws Exception {
        try (GameRun run = new GameRun()) {
            Zombie zombie = legion(run, false).get(0);
            ServerPlayer steve = run.game.player("Steve");
            // A horde damage hit itself goes through once, as it is.
            DamageSource hit = new DamageSource(run.game.level().m_9598_().m_175515_(Registries.f_268580_).m_246971_(HORDE), zombie);
            steve.m_6469_(hit, 2.0F);
            // assertSame shows that a horde damage hit is kept as it is, not replaced by another
            // source.
            assertSame(hit, steve.lastDamageSource());
            // The 2 damage takes health from 20 to 18.
            assertEquals(18.0F, steve.getHealth());
            run.play("tp Steve " + zombie.m_20185_() + " 64 " + zombie.m_20189_());
            // Up to 40 ticks beside the zombie, waiting until a new damage source replaces the
            // direct hit.
            for (int i = 0; i < 40 && steve.lastDamageSource() == hit; i++) {
                run.play("tick 1");
            }
            // The new source must be a different object than the direct hit but still of the horde
            // damage type.
            assertTrue(steve.lastDamageSource() != hit && steve.lastDamageSource().m_276093_(HORDE), "last damage is horde damage");
            assertTrue(HordeSpawner.isLegionZombie(steve.lastDamageSource().m_7639_()));
            assertTrue(steve.getHealth() < 18.0F);
        }
    }

    @Test
    void hittingALegionZombieProvokesItsHordeTowardThePlayer() throws Exception {
        try (GameRun run = new GameRun()) {
            Zombie zombie = legion(run, true).get(0);
            assertFalse(run.play("/legion horde inspect").contains("behavior=ALERTED"));
            String out = run.play("attack Steve " + zombie.m_19879_(), "/legion horde inspect");
            // One player hit alerts the horde toward Steve's block, and the zombie drops from 20
            // to 19 health.
            assertTrue(out.contains("behavior=ALERTED") && out.contains("target=NOISE at (0.5, 0.5)"), out);
            assertEquals(19.0F, zombie.getHealth());
        }
    }

    @Test
    void creativeBreaksAreSilentAndDisabledSimulationRecordsNothing() throws Exception {
        try (GameRun run = new GameRun()) {
            run.play("join Steve 0 64 0");
            // In creative the break and place add no heat or noise, but the placed block is still
            // remembered.
            run.game.player("Steve").setCreative(true);
            assertTrue(run.play("break Steve 3 63 3", "place Steve 2 64 2 minecraft:stone", "/legion heat here").contains("No heat/noise"));
            assertTrue(HordeSavedData.get(run.game.level()).isPlayerPlacedBlock(new BlockPos(2, 64, 2)));
        }
        try (GameRun run = GameRun.withConfig("[simulation]\nenabled = false\n")) {
            // With the simulation disabled there is no heat or noise, and no placed-block record
            // either.
            assertTrue(run.play("join Steve 0 64 0", "break Steve 3 63 3", "place Steve 2 64 2 minecraft:stone", "/legion heat here")
                    .contains("No heat/noise"));
            assertFalse(HordeSavedData.get(run.game.level()).isPlayerPlacedBlock(new BlockPos(2, 64, 2)));
        }
        // Legion zombies still loaded when the simulation is switched off (as after a config change): a kill changes nothing.
        try (GameRun run = new GameRun()) {
            Zombie zombie = legion(run, true).get(0);
            // Switched off after the zombies are loaded, so the kill handler runs on a legion
            // zombie with hordes disabled.
            LegionConfig.enableHordes = false;
            kill(run, zombie);
            String out = run.play("/legion horde inspect", "/legion heat near");
            // The zombie is dead, yet the horde keeps 20, is not alerted, and no cell holds a
            // signal.
            assertTrue(zombie.getHealth() <= 0.0F && out.contains("size=20 ") && !out.contains("behavior=ALERTED"), out);
            assertTrue(out.contains("No nearby heat/noise cells"), out);
        }
    }

    @Test
    void movementDamageIsCancelledForLegionZombiesOnlyAndPlainZombiesAreLeftAlone() throws Exception {
        // Without the group flow the mod does not lift its zombies out of blocks.
        try (GameRun run = GameRun.withConfig("[physical]\nenableGroupFlow = false\n")) {
            Zombie legion = legion(run, true).get(0);
            // A plain zombie is spawned by hand, so it is not counted in the horde.
            Zombie plain = EntityType.f_20501_.m_20615_(run.game.level());
            plain.m_6034_(4.5D, 64.0D, 20.5D);
            run.game.level().m_7967_(plain);
            run.game.player("Steve").setCreative(true);
            // Stone at each zombie's eye block, then one tick for in-wall damage to apply.
            run.play("place Steve " + eyeBlock(legion) + " minecraft:stone", "place Steve " + eyeBlock(plain) + " minecraft:stone",
                    "tick 1");
            assertEquals(20.0F, legion.getHealth(), "in-wall damage to a legion zombie is cancelled");
            legion.m_6469_(new DamageSource(run.game.level().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268613_)), 1.0F);
            assertEquals(20.0F, legion.getHealth(), "so is cramming damage");
            // Only the plain zombie takes the in-wall damage, from 20 to 19.
            assertEquals(19.0F, plain.getHealth(), "a plain zombie suffocates");
            // A plain zombie's attack stays a mob attack; killing it leaves the horde alone.
            ServerPlayer steve = run.game.player("Steve");
            // Out of creative, so the plain zombie's attack damages Steve.
            steve.setCreative(false);
            plain.m_7327_(steve);
            assertTrue(steve.lastDamageSource().m_276093_(DamageTypes.MOB_ATTACK));
            kill(run, plain);
            String out = run.play("/legion horde inspect");
            // The horde keeps 20 and has no target at Steve's block, so the plain zombie's death
            // touched no horde.
            assertTrue(plain.getHealth() <= 0.0F && out.contains("size=20 ") && !out.contains("at (0.5, 0.5)"), out);
            // A player's hit on the legion zombie goes through.
            run.play("attack Steve " + legion.m_19879_());
            // A player hit is not cancelled: 20 to 19.
            assertEquals(19.0F, legion.getHealth());
        }
    }

    @Test
    void sunlightSparesFreshZombiesAndAFireDeathKeepsThePopulation() throws Exception {
        try (GameRun run = GameRun.withConfig("[physical]\nzombiesBurnInSunlight = true\n")) {
            Zombie zombie = legion(run, false).get(0);
            // After 40 ticks the zombie is on fire but still at 20 health because of the spawn
            // grace.
            run.play("tick 40");
            assertTrue(zombie.m_6060_() && zombie.getHealth() == 20.0F, "burning, unhurt during the spawn grace");
            // Up to 600 more ticks, in steps of 10, for the fire to kill it.
            for (int i = 0; i < 60 && zombie.m_6084_(); i++) {
                run.play("tick 10");
            }
            String out = run.play("/legion horde list", "/legion heat near");
            // A fire death leaves the horde at 20 and adds no heat or noise cell.
            assertTrue(!zombie.m_6084_() && out.contains("size=20 ") && out.contains("No nearby heat/noise cells"), out);
        }
    }
}
