/*
 * Turns server, player, block and combat events into horde bookkeeping: block edits and
 * legion-zombie kills add activity through HordeManager, hits on legion zombies alert their horde
 * through HordeSavedData, and legion-zombie attacks on players are re-issued with the mod's horde
 * damage type. The server lifecycle starts AsyncHordePipeline, then on stop shuts it down before
 * clearing the runtime state of HordeGroupFlow, PhysicalHordeRegistry and TaczGunfireCompat. Most
 * gameplay handlers return at once when LegionConfig.enableHordes is off; onLivingTick does not
 * check it.
 */
package com.pelvodor.theyarelegion.event;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.async.AsyncHordePipeline;
import com.pelvodor.theyarelegion.command.LegionCommands;
import com.pelvodor.theyarelegion.compat.TaczGunfireCompat;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.network.PlayerRenderDistanceTracker;
import com.pelvodor.theyarelegion.simulation.HordeGroupFlow;
import com.pelvodor.theyarelegion.simulation.HordeManager;
import com.pelvodor.theyarelegion.simulation.HordeSavedData;
import com.pelvodor.theyarelegion.simulation.HordeSpawner;
import com.pelvodor.theyarelegion.simulation.PhysicalHordeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TheyAreLegion.MOD_ID)
public final class ForgeEvents {
    /**
     * Key for the mod's "horde" damage type. onLivingAttack uses it both to build the re-issued
     * damage source and to recognise that source when it comes back through the same event.
     */
    private static final ResourceKey<DamageType> HORDE_DAMAGE_TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(TheyAreLegion.MOD_ID, "horde"));

    private ForgeEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LegionCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        AsyncHordePipeline.start();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The pipeline is shut down before the shared runtime state is cleared, so its tasks stop
        // before that state is emptied.
        AsyncHordePipeline.shutdown();
        HordeGroupFlow.clearRuntimeState();
        PhysicalHordeRegistry.clearAll();
        TaczGunfireCompat.clearRuntimeState();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerRenderDistanceTracker.remove(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel level) {
            // The player is recorded with the server-wide m_11312_() value from the player list,
            // not a per-player setting; onPlayerLoggedOut removes the entry again.
            PlayerRenderDistanceTracker.update(player, level.m_7654_().m_6846_().m_11312_());
            HordeSavedData.get(level).stabilizePhysicalZombiesAfterPlayerLogin(level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            HordeManager.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!LegionConfig.enableHordes) {
            return;
        }
        // Breaks reported without a player are ignored entirely, so such blocks stay in the
        // player-placed record.
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() != null) {
            HordeSavedData.get(level).forgetPlayerPlacedBlock(event.getPos());
            // The two activity amounts scale from one setting, e.g. blockBreakNoise 4.0 gives 1.0
            // and 4.0. Players whose m_7500_() is true still clear the placed-block record but
            // make no noise.
            if (LegionConfig.blockBreakNoise > 0.0D && !event.getPlayer().m_7500_()) {
                HordeManager.addActivity(level, event.getPos(), LegionConfig.blockBreakNoise * 0.25D, LegionConfig.blockBreakNoise);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!LegionConfig.enableHordes) {
            return;
        }
        // Only placements by a ServerPlayer are recorded; blocks placed by any other entity are
        // not tracked.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player) {
            HordeSavedData.get(level).recordPlayerPlacedBlock(event.getPos());
            if (LegionConfig.blockBreakNoise > 0.0D && !player.m_7500_()) {
                // Placing is quieter than breaking and uses 0.35 for both amounts, e.g.
                // blockBreakNoise 4.0 gives 1.4 and 1.4.
                HordeManager.addActivity(level, event.getPos(), LegionConfig.blockBreakNoise * 0.35D, LegionConfig.blockBreakNoise * 0.35D);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!LegionConfig.enableHordes) {
            return;
        }
        if (event.getEntity() instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
            // Every legion zombie death unregisters the physical zombie, whatever the cause, so
            // the registry never keeps a dead entity.
            PhysicalHordeRegistry.unregister(zombie);
            // Only combat deaths lower the horde's population by one and add kill heat, e.g.
            // zombieKillHeat 2.0 adds 2.0 and 1.0. Other deaths leave the population count
            // unchanged.
            if (isCombatCausedDeath(event) && zombie.m_9236_() instanceof ServerLevel level) {
                HordeSpawner.hordeId(zombie).ifPresent(hordeId -> HordeManager.removePopulation(level, hordeId, 1));
                if (LegionConfig.zombieKillHeat > 0.0D) {
                    HordeManager.addActivity(level, zombie.m_20183_(), LegionConfig.zombieKillHeat, LegionConfig.zombieKillHeat * 0.5D);
                }
            }
        }
    }

    /**
     * A kill counts as the player's if the attacker is a Player, or if the direct entity is a
     * projectile owned by one.
     */
    private static boolean isPlayerCausedDeath(LivingDeathEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof Player) {
            return true;
        }
        Entity direct = event.getSource().m_7640_();
        return direct instanceof Projectile projectile && projectile.m_19749_() instanceof Player;
    }

    private static boolean isCombatCausedDeath(LivingDeathEvent event) {
        // Besides players, any non-legion entity found by combatThreatEntity, such as another mob,
        // makes a death count as combat.
        return isPlayerCausedDeath(event) || isExternalCombatSource(event.getSource());
    }

    // Re-issues attacks by legion zombies on players as horde damage; the damage type check prevents recursion.
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!LegionConfig.enableHordes || event.getSource().m_276093_(HORDE_DAMAGE_TYPE)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel level) {
            // legionZombieAttacker checks the attacker first, then the direct entity. The original
            // hit is cancelled and the same amount is applied again through m_6469_ with the horde
            // source. The second pass returns early at the HORDE_DAMAGE_TYPE check.
            Zombie legionAttacker = legionZombieAttacker(event.getSource());
            if (legionAttacker != null) {
                event.setCanceled(true);
                player.m_6469_(hordeDamageSource(level, legionAttacker), event.getAmount());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!LegionConfig.enableHordes) {
            return;
        }
        if (event.getEntity() instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
            // The gunfire lookup below is only a fallback. It runs only when the source shows no
            // combat cause and is not one of the two movement damage types.
            boolean movementArtifact = isLegionMovementArtifactDamage(event.getSource());
            boolean combatCaused = isCombatCausedDamage(event);
            ServerLevel level = zombie.m_9236_() instanceof ServerLevel serverLevel ? serverLevel : null;
            ServerPlayer recentGunfireShooter = null;
            if (!combatCaused && !movementArtifact && level != null) {
                recentGunfireShooter = TaczGunfireCompat.recentShooterForHit(level, zombie.m_20183_(), level.m_46467_());
                combatCaused = recentGunfireShooter != null;
            }
            // Movement-type damage with no combat cause is cancelled outright, so these zombies
            // never take it from their own movement.
            if (!combatCaused && movementArtifact) {
                event.setCanceled(true);
                return;
            }
            // Other non-combat damage is also cancelled while HordeSpawner.isFreshPhysicalSpawn
            // reports the zombie as fresh for physicalSpawnDamageGraceTicks. After that window it
            // applies normally and raises no alert.
            if (level != null && !combatCaused && HordeSpawner.isFreshPhysicalSpawn(zombie, level.m_46467_(), LegionConfig.physicalSpawnDamageGraceTicks)) {
                event.setCanceled(true);
                return;
            }
            if (combatCaused && level != null) {
                // A recent gunfire shooter takes priority over the source's own entity. With no
                // threat at all, the alert is placed at the zombie's own position.
                Entity threat = recentGunfireShooter != null ? recentGunfireShooter : combatThreatEntity(event.getSource());
                BlockPos alertPos = threat == null ? zombie.m_20183_() : threat.m_20183_();
                double alertX = threat == null ? zombie.m_20185_() : threat.m_20185_();
                double alertZ = threat == null ? zombie.m_20189_() : threat.m_20189_();
                LivingEntity threatLiving = threat instanceof LivingEntity living ? living : null;
                HordeSpawner.hordeId(zombie).ifPresent(hordeId -> {
                    HordeSavedData data = HordeSavedData.get(level);
                    data.horde(hordeId).ifPresent(horde -> {
                        // The signal is at least 3.0, so weak hits still alert. For example, a 1.5
                        // hit gives signal 3.0 and activity 1.05 and 1.95, while an 8.0 hit gives
                        // 2.8 and 5.2.
                        double signal = Math.max(3.0D, event.getAmount());
                        // Hits by a server player go wholly to alertHordeFromDirectPlayerHit.
                        // Other threats provoke the horde at the threat's x and z coordinates, and
                        // living threats are also remembered in HordeGroupFlow.
                        if (threatLiving instanceof ServerPlayer player) {
                            data.alertHordeFromDirectPlayerHit(level, zombie, player, signal, level.m_46467_());
                        } else {
                            horde.provoke(alertX, alertZ, signal, level.m_46467_());
                            if (threatLiving != null) {
                                HordeGroupFlow.rememberThreat(horde, threatLiving, level.m_46467_());
                            }
                            data.addActivity(alertPos, signal * 0.35D, signal * 0.65D, level.m_46467_());
                            data.m_77762_();
                        }
                    });
                });
            }
        }
    }

    /**
     * This mirrors isPlayerCausedDeath but reads a LivingHurtEvent, since the two event types
     * share no method for the source check.
     */
    private static boolean isPlayerCausedDamage(LivingHurtEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof Player) {
            return true;
        }
        Entity direct = event.getSource().m_7640_();
        return direct instanceof Projectile projectile && projectile.m_19749_() instanceof Player;
    }

    private static boolean isCombatCausedDamage(LivingHurtEvent event) {
        return isPlayerCausedDamage(event) || isExternalCombatSource(event.getSource());
    }

    private static boolean isExternalCombatSource(DamageSource source) {
        // Movement damage types never count as combat, even when the source carries an entity.
        if (isLegionMovementArtifactDamage(source)) {
            return false;
        }
        return combatThreatEntity(source) != null;
    }

    /**
     * The lookup order is attacker, then a projectile's owner, then the direct entity itself. The
     * first candidate that is not a legion zombie wins, and null means no outside combat entity.
     */
    private static Entity combatThreatEntity(DamageSource source) {
        Entity attacker = source.m_7639_();
        if (isExternalCombatEntity(attacker)) {
            return attacker;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile && isExternalCombatEntity(projectile.m_19749_())) {
            return projectile.m_19749_();
        }
        if (isExternalCombatEntity(direct)) {
            return direct;
        }
        return null;
    }

    private static boolean isExternalCombatEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Any non-null entity counts, including other mobs and non-legion zombies; only legion
        // zombies are excluded, so hits between horde members raise no alerts.
        return !(entity instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie));
    }

    private static boolean isLegionMovementArtifactDamage(DamageSource source) {
        // These are the two vanilla DamageTypes treated as side effects of horde movement rather
        // than combat.
        return source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268613_);
    }

    private static Zombie legionZombieAttacker(DamageSource source) {
        Entity attacker = source.m_7639_();
        if (attacker instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
            return zombie;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Zombie directZombie && HordeSpawner.isLegionZombie(directZombie)) {
            return directZombie;
        }
        return null;
    }

    private static DamageSource hordeDamageSource(ServerLevel level, Zombie attacker) {
        // The horde damage type is resolved from the level's registry access and bound to the
        // attacking zombie, so the re-issued hit still names that zombie as its source.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(HORDE_DAMAGE_TYPE), attacker);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Zombie zombie && HordeSpawner.isLegionZombie(zombie)) {
            // This runs every tick for each legion zombie, regardless of enableHordes.
            if (!LegionConfig.hordeZombiesBurnInSunlight && zombie.m_6060_()) {
                zombie.m_20095_();
            }
            if (zombie.m_9236_() instanceof ServerLevel level) {
                HordeSpawner.hordeId(zombie).ifPresent(hordeId -> {
                    HordeSavedData data = HordeSavedData.get(level);
                    data.horde(hordeId).ifPresent(horde -> {
                        // Saved data is marked through m_77762_() only when tickZombie returns
                        // true, so ticks that change nothing do not mark the data.
                        if (HordeGroupFlow.tickZombie(level, zombie, horde, level.m_46467_())) {
                            data.m_77762_();
                        }
                    });
                });
            }
        }
    }
}
