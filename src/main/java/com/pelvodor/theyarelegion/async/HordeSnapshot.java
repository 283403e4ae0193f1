/*
 * Immutable copy of one horde's position, heading, speed, size, state, behaviour and target,
 * stamped with the game time and the horde's asyncVersion, so path planning can run without
 * touching the live SimulatedHorde. capture fills it field by field, and the compact constructor
 * rejects a null id or dimension.
 */
package com.pelvodor.theyarelegion.async;

import com.pelvodor.theyarelegion.simulation.HordeBehavior;
import com.pelvodor.theyarelegion.simulation.HordeState;
import com.pelvodor.theyarelegion.simulation.HordeTargetType;
import com.pelvodor.theyarelegion.simulation.SimulatedHorde;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public record HordeSnapshot(
        UUID hordeId,
        ResourceKey<Level> dimension,
        long inputVersion,
        long gameTime,
        double x,
        double z,
        double directionX,
        double directionZ,
        double speed,
        int size,
        HordeState state,
        HordeBehavior behavior,
        HordeTargetType targetType,
        double targetX,
        double targetZ,
        double targetSignal
) {
    public HordeSnapshot {
        if (hordeId == null) {
            throw new IllegalArgumentException("hordeId");
        }
        if (dimension == null) {
            throw new IllegalArgumentException("dimension");
        }
    }

    /**
     * dimension is taken from level.m_46472_(). inputVersion comes from asyncVersion, which
     * HordePathSystem later compares against the horde to reject stale results.
     */
    public static HordeSnapshot capture(ServerLevel level, SimulatedHorde horde, long gameTime) {
        return new HordeSnapshot(
                horde.id(),
                level.m_46472_(),
                horde.asyncVersion(),
                gameTime,
                horde.x(),
                horde.z(),
                horde.directionX(),
                horde.directionZ(),
                horde.speed(),
                horde.size(),
                horde.state(),
                horde.behavior(),
                horde.targetType(),
                horde.targetX(),
                horde.targetZ(),
                horde.targetSignal()
        );
    }
}
