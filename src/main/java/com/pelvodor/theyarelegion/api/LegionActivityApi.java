/*
 * Static entry points that report heat and noise at a block position and alert hordes near it,
 * passing accepted calls on to HordeManager. Each Level overload does real work only for a
 * ServerLevel and otherwise reports that nothing was done. Amounts are sanitized first, and every
 * call is dropped while hordes are disabled in config or when the level or position is null. The
 * emit methods record and alert in one call and return both outcomes as an ActivityResult.
 */
package com.pelvodor.theyarelegion.api;

import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.simulation.HordeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class LegionActivityApi {
    public static final int API_VERSION = 2;

    private LegionActivityApi() {
    }

    /**
     * Reads the config flag on each call rather than caching it.
     */
    public static boolean isEnabled() {
        return LegionConfig.enableHordes;
    }

    public static boolean addNoise(Level level, BlockPos position, double noiseAmount) {
        return addActivity(level, position, 0.0, noiseAmount);
    }

    public static boolean addNoise(ServerLevel level, BlockPos position, double noiseAmount) {
        return addActivity(level, position, 0.0, noiseAmount);
    }

    public static boolean addHeat(Level level, BlockPos position, double heatAmount) {
        return addActivity(level, position, heatAmount, 0.0);
    }

    public static boolean addHeat(ServerLevel level, BlockPos position, double heatAmount) {
        return addActivity(level, position, heatAmount, 0.0);
    }

    /**
     * Client-side and null levels fail the instanceof test, so the call returns false without
     * touching the horde simulation.
     */
    public static boolean addActivity(Level level, BlockPos position, double heatAmount, double noiseAmount) {
        if (level instanceof ServerLevel serverLevel) {
            return addActivity(serverLevel, position, heatAmount, noiseAmount);
        }
        return false;
    }

    /**
     * Returns true only when at least one amount is positive after sanitizing. For example, heat
     * -5 and noise NaN both become 0 and nothing is recorded, while heat 0 and noise 3 records 3
     * noise.
     */
    public static boolean addActivity(ServerLevel level, BlockPos position, double heatAmount, double noiseAmount) {
        if (!canAccept(level, position)) {
            return false;
        }

        double safeHeat = sanitizeAmount(heatAmount);
        double safeNoise = sanitizeAmount(noiseAmount);
        if (safeHeat <= 0.0 && safeNoise <= 0.0) {
            return false;
        }

        HordeManager.addActivity(level, position.m_7949_(), safeHeat, safeNoise);
        return true;
    }

    public static int alertNearbyHordes(Level level, BlockPos position, double radiusBlocks, double signal) {
        if (level instanceof ServerLevel serverLevel) {
            return alertNearbyHordes(serverLevel, position, radiusBlocks, signal);
        }
        return 0;
    }

    /**
     * Radius and signal must both be positive after sanitizing, so a zero radius or a NaN signal
     * returns 0 without querying the manager. Otherwise the result is the number that
     * HordeManager.alertHordesNear returns.
     */
    public static int alertNearbyHordes(ServerLevel level, BlockPos position, double radiusBlocks, double signal) {
        if (!canAccept(level, position)) {
            return 0;
        }

        double safeRadius = sanitizeAmount(radiusBlocks);
        double safeSignal = sanitizeAmount(signal);
        if (safeRadius <= 0.0 || safeSignal <= 0.0) {
            return 0;
        }

        return HordeManager.alertHordesNear(level, position.m_7949_(), safeRadius, safeSignal);
    }

    public static ActivityResult emitActivity(
            Level level,
            BlockPos position,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (level instanceof ServerLevel serverLevel) {
            return emitActivity(serverLevel, position, heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal);
        }
        return ActivityResult.ignored();
    }

    public static ActivityResult emitActivity(
            ServerLevel level,
            BlockPos position,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        // Delegates with a null threat, so the alert goes through the threat-taking path without
        // an entity.
        return emitActivity(level, position, heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal, null);
    }

    public static ActivityResult emitCombatNoise(
            Level level,
            Entity source,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (level instanceof ServerLevel serverLevel) {
            return emitCombatNoise(serverLevel, source, noiseAmount, directAlertRadiusBlocks, directAlertSignal);
        }
        return ActivityResult.ignored();
    }

    /**
     * A null source yields ignored(). Otherwise the noise is placed at the source's position with
     * zero heat, and the source is passed on as the threat only if it is a LivingEntity.
     */
    public static ActivityResult emitCombatNoise(
            ServerLevel level,
            Entity source,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (source == null) {
            return ActivityResult.ignored();
        }

        LivingEntity threat = source instanceof LivingEntity livingEntity ? livingEntity : null;
        return emitActivity(level, source.m_20183_(), 0.0, noiseAmount, directAlertRadiusBlocks, directAlertSignal, threat);
    }

    public static ActivityResult emitThreat(
            Level level,
            LivingEntity threat,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (level instanceof ServerLevel serverLevel) {
            return emitThreat(serverLevel, threat, heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal);
        }
        return ActivityResult.ignored();
    }

    /**
     * Uses the threat's own position; a null threat returns ignored() before anything is recorded
     * or alerted.
     */
    public static ActivityResult emitThreat(
            ServerLevel level,
            LivingEntity threat,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (threat == null) {
            return ActivityResult.ignored();
        }

        return emitActivity(level, threat.m_20183_(), heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal, threat);
    }

    public static ActivityResult emitThreat(
            Level level,
            BlockPos position,
            LivingEntity threat,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        if (level instanceof ServerLevel serverLevel) {
            return emitThreat(serverLevel, position, threat, heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal);
        }
        return ActivityResult.ignored();
    }

    /**
     * Unlike the entity-only overload, this one accepts a null threat and still records the
     * activity at the given position.
     */
    public static ActivityResult emitThreat(
            ServerLevel level,
            BlockPos position,
            LivingEntity threat,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal
    ) {
        return emitActivity(level, position, heatAmount, noiseAmount, directAlertRadiusBlocks, directAlertSignal, threat);
    }

    /**
     * Recording and alerting are independent, because each step applies its own config, null and
     * amount checks. A result can therefore show recorded false with hordes alerted, or the
     * reverse.
     */
    private static ActivityResult emitActivity(
            ServerLevel level,
            BlockPos position,
            double heatAmount,
            double noiseAmount,
            double directAlertRadiusBlocks,
            double directAlertSignal,
            LivingEntity threat
    ) {
        boolean recorded = addActivity(level, position, heatAmount, noiseAmount);
        int alerted = alertNearbyHordes(level, position, directAlertRadiusBlocks, directAlertSignal, threat);
        return new ActivityResult(recorded, alerted);
    }

    /**
     * Applies the same checks as the public alert overload but also forwards the threat entity,
     * which may be null, to HordeManager.
     */
    private static int alertNearbyHordes(
            ServerLevel level,
            BlockPos position,
            double radiusBlocks,
            double signal,
            LivingEntity threat
    ) {
        if (!canAccept(level, position)) {
            return 0;
        }

        double safeRadius = sanitizeAmount(radiusBlocks);
        double safeSignal = sanitizeAmount(signal);
        if (safeRadius <= 0.0 || safeSignal <= 0.0) {
            return 0;
        }

        return HordeManager.alertHordesNear(level, position.m_7949_(), safeRadius, safeSignal, threat);
    }

    /**
     * Shared guard for every recording and alert path.
     */
    private static boolean canAccept(ServerLevel level, BlockPos position) {
        return LegionConfig.enableHordes && level != null && position != null;
    }

    // Non-finite and negative amounts count as no activity.
    private static double sanitizeAmount(double amount) {
        if (!Double.isFinite(amount)) {
            return 0.0;
        }
        return Math.max(0.0, amount);
    }

    /**
     * recorded tells whether addActivity accepted the amounts, and alertedHordes is the alert
     * count; ignored() is the false, zero result used when a call is rejected outright.
     */
    public record ActivityResult(boolean recorded, int alertedHordes) {
        public static ActivityResult ignored() {
            return new ActivityResult(false, 0);
        }
    }
}
