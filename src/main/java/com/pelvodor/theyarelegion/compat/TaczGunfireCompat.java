/*
 * Reacts to TaCZ gun events through reflection, so none of its classes are needed unless that mod
 * is loaded. register() looks up the event classes and their accessor methods by name, stores the
 * accessors in static fields and adds Forge listeners. Each server-side shot records where and
 * when the shooter fired. Unless that shooter is on cooldown, the shot also adds noise and alerts
 * nearby cohorts and hordes. Each server-side gun hit on a legion zombie picks a player, either
 * the attacker or the best-scoring recent shooter, and asks the horde data to send that zombie's
 * horde after them. Static maps keyed by shooter UUID or entity ID hold this state between events,
 * entries are pruned by age, and counters feed statsLine.
 */
package com.pelvodor.theyarelegion.compat;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.simulation.HordeSavedData;
import com.pelvodor.theyarelegion.simulation.HordeSpawner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

/**
 * Optional compatibility with TaCZ (Timeless and Classics Zero).
 *
 * TaCZ firing is treated as noise plus targeted horde/cohort alerts, and direct
 * gun hits on legion zombies send their horde after the shooter.
 */
public final class TaczGunfireCompat {
    /**
     * register() checks this ID with ModList before any TaCZ class is looked up.
     */
    private static final String TACZ_MOD_ID = "tacz";
    /**
     * Resolved with Class.forName; the "$" in the names below selects the nested Pre and Post
     * classes.
     */
    private static final String GUN_FIRE_EVENT = "com.tacz.guns.api.event.common.GunFireEvent";
    private static final String GUN_HURT_PRE_EVENT = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre";
    private static final String GUN_HURT_POST_EVENT = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Post";
    /**
     * 1200 ticks (20 times 60); cooldown and recent-shot entries older than this are pruned.
     */
    private static final long LAST_SHOT_RETENTION_TICKS = 20L * 60L;
    /**
     * Minimum age window for a shot to count as the source of a hit; recentShooter raises it to
     * cooldown + 8 when that is larger, so a cooldown of 100 gives 108.
     */
    private static final long RECENT_SHOT_HIT_WINDOW_TICKS = 40L;
    /**
     * Time of each shooter's last shot that passed the cooldown; isCoolingDown reads and writes
     * it.
     */
    private static final Map<UUID, Long> LAST_GUNFIRE_BY_SHOOTER = new HashMap<>();
    /**
     * Latest shot of each shooter, written before the cooldown check, so hit fallback also sees
     * shots that raised no alert.
     */
    private static final Map<UUID, RecentGunfire> RECENT_GUNFIRE_BY_SHOOTER = new HashMap<>();
    /**
     * Entity ID to game time of the last accepted direct-hit alert, used to drop repeat alerts for
     * the same zombie.
     */
    private static final Map<Integer, Long> LAST_DIRECT_HIT_ALERT_BY_ENTITY = new HashMap<>();
    /**
     * Counters for statsLine, zeroed by resetStats.
     */
    private static final LongAdder GUNFIRE_EVENTS = new LongAdder();
    private static final LongAdder GUNFIRE_ALERTS = new LongAdder();
    private static final LongAdder GUNFIRE_COOLDOWNS = new LongAdder();
    private static final LongAdder GUN_HIT_EVENTS = new LongAdder();
    private static final LongAdder GUN_HIT_LEGION = new LongAdder();
    private static final LongAdder GUN_HIT_ATTACKER = new LongAdder();
    private static final LongAdder GUN_HIT_RECENT_FALLBACK = new LongAdder();
    private static final LongAdder GUN_HIT_ALERTS = new LongAdder();
    /**
     * Set only if at least one listener was added; if all three registrations fail, a later
     * register() call tries again.
     */
    private static boolean registered;
    /**
     * Filled by the registration methods; a failed lookup can leave a field null, and isServerSide
     * then rejects the event.
     */
    private static Method getGunFireShooter;
    private static Method getGunFireLogicalSide;
    private static Method getGunHitHurtEntity;
    private static Method getGunHitAttacker;
    private static Method getGunHitAmount;
    private static Method getGunHitLogicalSide;

    private TaczGunfireCompat() {
    }

    /**
     * Returns at once if already registered or TaCZ is absent, so the reflective lookups never run
     * without the mod.
     */
    public static void register() {
        if (registered || !ModList.get().isLoaded(TACZ_MOD_ID)) {
            return;
        }

        // The "|=" operator does not short-circuit, so each registration is attempted even when an
        // earlier one failed.
        boolean registeredAny = false;
        registeredAny |= registerGunFireEvent();
        registeredAny |= registerGunHitEvent(GUN_HURT_PRE_EVENT, "pre");
        registeredAny |= registerGunHitEvent(GUN_HURT_POST_EVENT, "post");
        registered = registeredAny;
    }

    private static boolean registerGunFireEvent() {
        try {
            Class<?> eventClass = Class.forName(GUN_FIRE_EVENT);
            getGunFireShooter = eventClass.getMethod("getShooter");
            getGunFireLogicalSide = eventClass.getMethod("getLogicalSide");

            // addListener needs the event type as a subclass of Event.
            Class<? extends Event> typedEventClass = eventClass.asSubclass(Event.class);
            // NORMAL priority with receiveCancelled false, so shots cancelled by an earlier
            // listener are ignored.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, typedEventClass, TaczGunfireCompat::onGunFireEvent);
            TheyAreLegion.LOGGER.info("[TaCZCompat] Registered TaCZ gunfire horde alerts.");
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            TheyAreLegion.LOGGER.warn("[TaCZCompat] Could not register TaCZ gunfire horde alerts.", exception);
            return false;
        }
    }

    /**
     * Called for both the Pre and Post stages; both write the same four accessor fields.
     */
    private static boolean registerGunHitEvent(String eventClassName, String stage) {
        try {
            Class<?> eventClass = Class.forName(eventClassName);
            getGunHitHurtEntity = eventClass.getMethod("getHurtEntity");
            getGunHitAttacker = eventClass.getMethod("getAttacker");
            getGunHitAmount = eventClass.getMethod("getAmount");
            getGunHitLogicalSide = eventClass.getMethod("getLogicalSide");

            Class<? extends Event> typedEventClass = eventClass.asSubclass(Event.class);
            // LOWEST priority with receiveCancelled true, so this runs after other listeners and
            // also for hits they cancelled.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, typedEventClass, TaczGunfireCompat::onGunHitEvent);
            TheyAreLegion.LOGGER.info("[TaCZCompat] Registered TaCZ {} direct gun-hit horde pursuit.", stage);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            TheyAreLegion.LOGGER.warn("[TaCZCompat] Could not register TaCZ {} direct gun-hit horde pursuit.", stage, exception);
            return false;
        }
    }

    /**
     * Sums since the last resetStats, in a fixed order.
     */
    public static String statsLine() {
        return "tacz gunfire=" + GUNFIRE_EVENTS.sum()
                + ", gunfireAlerts=" + GUNFIRE_ALERTS.sum()
                + ", cooldowns=" + GUNFIRE_COOLDOWNS.sum()
                + ", gunHits=" + GUN_HIT_EVENTS.sum()
                + ", legionHits=" + GUN_HIT_LEGION.sum()
                + ", attackerHits=" + GUN_HIT_ATTACKER.sum()
                + ", fallbackHits=" + GUN_HIT_RECENT_FALLBACK.sum()
                + ", hitAlerts=" + GUN_HIT_ALERTS.sum();
    }

    /**
     * Clears the direct-hit map as well as the counters, but leaves the shot maps.
     */
    public static void resetStats() {
        GUNFIRE_EVENTS.reset();
        GUNFIRE_ALERTS.reset();
        GUNFIRE_COOLDOWNS.reset();
        GUN_HIT_EVENTS.reset();
        GUN_HIT_LEGION.reset();
        GUN_HIT_ATTACKER.reset();
        GUN_HIT_RECENT_FALLBACK.reset();
        GUN_HIT_ALERTS.reset();
        LAST_DIRECT_HIT_ALERT_BY_ENTITY.clear();
    }

    // Shots and hits are remembered by the game time of the running server only.
    public static void clearRuntimeState() {
        LAST_GUNFIRE_BY_SHOOTER.clear();
        RECENT_GUNFIRE_BY_SHOOTER.clear();
        LAST_DIRECT_HIT_ALERT_BY_ENTITY.clear();
    }

    /**
     * Both config flags must be on. rememberRecentGunfire runs before the cooldown check, so the
     * latest shot position is stored even for a shot that raises no alert.
     */
    private static void onGunFireEvent(Event event) {
        if (!LegionConfig.enableHordes || !LegionConfig.taczGunfireAlerts) {
            return;
        }

        if (!isServerSide(event, getGunFireLogicalSide)) {
            return;
        }

        LivingEntity shooter = shooter(event);
        // Shooters that are not living entities, or that are outside a ServerLevel, are ignored.
        if (shooter == null || !(shooter.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        GUNFIRE_EVENTS.increment();

        // Game time is the clock for cooldowns, shot ages and hit dedupe.
        long gameTime = level.m_46467_();
        BlockPos shotPos = shooter.m_20183_();
        rememberRecentGunfire(shooter, level, shotPos, gameTime);
        if (isCoolingDown(shooter, gameTime)) {
            GUNFIRE_COOLDOWNS.increment();
            return;
        }

        HordeSavedData data = HordeSavedData.get(level);
        // Noise is added only when the configured amount is positive.
        if (LegionConfig.taczGunfireNoise > 0.0D) {
            data.addActivity(shotPos, 0.0D, LegionConfig.taczGunfireNoise, gameTime);
        }

        // Chunks are converted to blocks with a floor of one chunk, so a setting of 0 gives 16
        // blocks and 3 gives 48.
        double radiusBlocks = Math.max(1, LegionConfig.taczGunfireAlertRadiusChunks) * 16.0D;
        // Cohorts are alerted first and hordes second, with the same radius, signal and shooter.
        data.alertPhysicalCohortsNearGunfire(level, shotPos, radiusBlocks, LegionConfig.taczGunfireEscalationCohorts,
                LegionConfig.taczGunfireAlertSignal, shooter, gameTime);
        data.alertHordesNear(shotPos, radiusBlocks, LegionConfig.taczGunfireAlertSignal, shooter, gameTime);
        // Counted once per shot that passes the cooldown, whether or not anything was in range.
        GUNFIRE_ALERTS.increment();
    }

    private static void onGunHitEvent(Event event) {
        if (!LegionConfig.enableHordes || !LegionConfig.taczGunfireAlerts) {
            return;
        }

        if (!isServerSide(event, getGunHitLogicalSide)) {
            return;
        }

        // Counted before the target is checked, so gunHits includes hits on any entity.
        GUN_HIT_EVENTS.increment();

        Entity hurtEntity = hurtEntity(event);
        LivingEntity attacker = gunHitAttacker(event);
        if (!(hurtEntity instanceof Zombie zombie) || !HordeSpawner.isLegionZombie(zombie) || !(zombie.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        GUN_HIT_LEGION.increment();

        long gameTime = level.m_46467_();
        // Both Pre and Post are registered, so one hit can arrive twice; a zombie alerted in this
        // tick or the previous one is skipped.
        if (wasDirectHitAlreadyHandled(zombie, gameTime)) {
            return;
        }

        // Without a player attacker, fall back to whoever fired most recently nearby.
        ServerPlayer player = attacker instanceof ServerPlayer serverPlayer ? serverPlayer : recentShooterForHit(level, zombie.m_20183_(), gameTime);
        if (player == null) {
            return;
        }

        if (attacker instanceof ServerPlayer) {
            GUN_HIT_ATTACKER.increment();
        } else {
            GUN_HIT_RECENT_FALLBACK.increment();
        }

        // Damage can raise the signal but never lower it below the configured value: with a signal
        // of 4, a hit of 7 gives 7.
        double signal = Math.max(LegionConfig.taczGunfireAlertSignal, gunHitAmount(event));
        HordeSavedData data = HordeSavedData.get(level);
        // Marked only when the alert is accepted, so a refused Pre-stage hit can still be alerted
        // at the Post stage.
        if (data.alertHordeFromDirectPlayerHit(level, zombie, player, signal, gameTime)) {
            GUN_HIT_ALERTS.increment();
            markDirectHitHandled(zombie, gameTime);
        }
    }

    /**
     * Only shots within the alert radius of pos qualify.
     */
    public static ServerPlayer recentShooterNear(ServerLevel level, BlockPos pos, long gameTime) {
        return recentShooter(level, pos, gameTime, true);
    }

    /**
     * There is no distance limit here; any recent shot in the same dimension qualifies, and
     * distance only affects the score.
     */
    public static ServerPlayer recentShooterForHit(ServerLevel level, BlockPos pos, long gameTime) {
        return recentShooter(level, pos, gameTime, false);
    }

    private static ServerPlayer recentShooter(ServerLevel level, BlockPos pos, long gameTime, boolean requireGunfireNearPos) {
        if (!LegionConfig.enableHordes || !LegionConfig.taczGunfireAlerts || level == null || pos == null) {
            return null;
        }

        // Pruning first keeps both maps bounded to entries from the last 1200 ticks.
        pruneOldShooters(gameTime);
        double radius = Math.max(1, LegionConfig.taczGunfireAlertRadiusChunks) * 16.0D;
        double radiusSqr = radius * radius;
        long window = Math.max(RECENT_SHOT_HIT_WINDOW_TICKS, LegionConfig.taczGunfireCooldownTicks + 8L);
        ServerPlayer best = null;
        double bestScore = Double.POSITIVE_INFINITY;

        // Uses the block centre, matching how rememberRecentGunfire stores shot coordinates.
        double x = pos.m_123341_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        for (Map.Entry<UUID, RecentGunfire> entry : RECENT_GUNFIRE_BY_SHOOTER.entrySet()) {
            RecentGunfire shot = entry.getValue();
            long age = gameTime - shot.gameTime();
            // Skips shots later than gameTime, shots older than the window and shots made in
            // another dimension.
            if (age < 0 || age > window || !shot.dimension().equals(level.m_46472_())) {
                continue;
            }

            double dx = shot.x() - x;
            double dz = shot.z() - z;
            double distanceSqr = dx * dx + dz * dz;
            if (requireGunfireNearPos && distanceSqr > radiusSqr) {
                continue;
            }

            // The shooter is looked up by UUID in the server's player list; shooters not found,
            // failing the state checks or now in another dimension are skipped.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || player.m_5833_() || !player.m_9236_().m_46472_().equals(level.m_46472_())) {
                continue;
            }

            // Closer and more recent shots score lower.
            double score = distanceSqr + age * 32.0D;
            if (score < bestScore) {
                bestScore = score;
                best = player;
            }
        }
        return best;
    }

    /**
     * True when this zombie was alerted within the last tick, including the current one.
     */
    private static boolean wasDirectHitAlreadyHandled(Zombie zombie, long gameTime) {
        Long lastHandled = LAST_DIRECT_HIT_ALERT_BY_ENTITY.get(zombie.m_19879_());
        return lastHandled != null && gameTime - lastHandled <= 1L;
    }

    private static void markDirectHitHandled(Zombie zombie, long gameTime) {
        LAST_DIRECT_HIT_ALERT_BY_ENTITY.put(zombie.m_19879_(), gameTime);
    }

    /**
     * Compares the side by its string form; a null accessor, a null side or a failed call all
     * count as not server, so the event is ignored.
     */
    private static boolean isServerSide(Event event, Method logicalSideMethod) {
        if (logicalSideMethod == null) {
            return false;
        }
        try {
            Object side = logicalSideMethod.invoke(event);
            return side != null && "SERVER".equals(side.toString());
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * Returns null for a non-living shooter or a failed call, and the shot is then ignored.
     */
    private static LivingEntity shooter(Event event) {
        try {
            Object shooter = getGunFireShooter.invoke(event);
            return shooter instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    private static Entity hurtEntity(Event event) {
        try {
            Object hurtEntity = getGunHitHurtEntity.invoke(event);
            return hurtEntity instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    private static LivingEntity gunHitAttacker(Event event) {
        try {
            Object attacker = getGunHitAttacker.invoke(event);
            return attacker instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * A non-Number or a failed call gives 0, so the signal falls back to the configured value.
     */
    private static double gunHitAmount(Event event) {
        try {
            Object amount = getGunHitAmount.invoke(event);
            return amount instanceof Number number ? number.doubleValue() : 0.0D;
        } catch (ReflectiveOperationException exception) {
            return 0.0D;
        }
    }

    /**
     * A shot inside the cooldown returns without updating the map, so the cooldown runs from the
     * last accepted shot. With 20 ticks, shots at 100, 110 and 120 are accepted, cooling and
     * accepted. A cooldown of zero or less never blocks.
     */
    private static boolean isCoolingDown(LivingEntity shooter, long gameTime) {
        UUID shooterId = shooter.m_20148_();
        int cooldownTicks = Math.max(0, LegionConfig.taczGunfireCooldownTicks);
        Long lastShot = LAST_GUNFIRE_BY_SHOOTER.get(shooterId);
        if (cooldownTicks > 0 && lastShot != null && gameTime - lastShot < cooldownTicks) {
            return true;
        }

        LAST_GUNFIRE_BY_SHOOTER.put(shooterId, gameTime);
        // This pruning runs only when an accepted shot lands on a tick divisible by 200;
        // recentShooter also prunes on every call.
        if (gameTime % 200L == 0L) {
            pruneOldShooters(gameTime);
        }
        return false;
    }

    private static void rememberRecentGunfire(LivingEntity shooter, ServerLevel level, BlockPos shotPos, long gameTime) {
        // Overwrites any earlier entry, keeping one shot per shooter; height is dropped, so
        // distance is horizontal only.
        RECENT_GUNFIRE_BY_SHOOTER.put(shooter.m_20148_(), new RecentGunfire(level.m_46472_(), shotPos.m_123341_() + 0.5D, shotPos.m_123343_() + 0.5D, gameTime));
    }

    /**
     * Shot entries are kept for 1200 ticks, direct-hit entries for 20.
     */
    private static void pruneOldShooters(long gameTime) {
        var iterator = LAST_GUNFIRE_BY_SHOOTER.entrySet().iterator();
        while (iterator.hasNext()) {
            if (gameTime - iterator.next().getValue() > LAST_SHOT_RETENTION_TICKS) {
                iterator.remove();
            }
        }

        var recentIterator = RECENT_GUNFIRE_BY_SHOOTER.entrySet().iterator();
        while (recentIterator.hasNext()) {
            if (gameTime - recentIterator.next().getValue().gameTime() > LAST_SHOT_RETENTION_TICKS) {
                recentIterator.remove();
            }
        }

        var hitIterator = LAST_DIRECT_HIT_ALERT_BY_ENTITY.entrySet().iterator();
        while (hitIterator.hasNext()) {
            if (gameTime - hitIterator.next().getValue() > 20L) {
                hitIterator.remove();
            }
        }
    }

    /**
     * Dimension and horizontal block-centre coordinates of a shooter's latest shot, with its game
     * time.
     */
    private record RecentGunfire(ResourceKey<Level> dimension, double x, double z, long gameTime) {
    }
}
