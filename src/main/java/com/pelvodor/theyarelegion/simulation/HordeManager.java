/*
 * Static entry point that hands each horde operation to the per-level HordeSavedData from
 * HordeSavedData.get(level), so no horde state lives here. tick visits every level from
 * server.m_129785_() in turn. The activity and alert calls append level.m_46467_(), so callers
 * never pass that value themselves.
 */
package com.pelvodor.theyarelegion.simulation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class HordeManager {
    private HordeManager() {
    }

    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            HordeSavedData.get(level).tick(level);
        }
    }

    public static Optional<SimulatedHorde> createHorde(ServerLevel level, double x, double z, int size) {
        return HordeSavedData.get(level).createHorde(level, x, z, size);
    }

    public static void addActivity(ServerLevel level, BlockPos pos, double heatAmount, double noiseAmount) {
        HordeSavedData.get(level).addActivity(pos, heatAmount, noiseAmount, level.m_46467_());
    }

    public static int alertHordesNear(ServerLevel level, BlockPos pos, double radiusBlocks, double signal) {
        return HordeSavedData.get(level).alertHordesNear(pos, radiusBlocks, signal, level.m_46467_());
    }

    public static int alertHordesNear(ServerLevel level, BlockPos pos, double radiusBlocks, double signal, LivingEntity threat) {
        return HordeSavedData.get(level).alertHordesNear(pos, radiusBlocks, signal, threat, level.m_46467_());
    }

    /**
     * Returns whatever HordeSavedData reports; this class adds no check for an unknown id or a
     * negative amount.
     */
    public static Optional<Integer> removePopulation(ServerLevel level, UUID hordeId, int amount) {
        return HordeSavedData.get(level).removePopulation(hordeId, amount);
    }
}
