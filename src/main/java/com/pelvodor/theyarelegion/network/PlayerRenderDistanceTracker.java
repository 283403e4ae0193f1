/*
 * Turns chunk distances into block distances used as view-edge and simulation-edge ranges for one
 * player or for a whole level. Clients report their render distance through update, which stores
 * it per player UUID, and remove drops the entry. The effective distance is the smaller of that
 * report and the server view distance, and the report is used only when usesClientRenderDistance
 * holds. Chunk counts pass through Mth.m_14045_ with the 2 and 128 chunk constants. A configured
 * margin is then subtracted and the result is multiplied by 16 blocks per chunk, with an optional
 * configured cap.
 */
package com.pelvodor.theyarelegion.network;

import com.pelvodor.theyarelegion.config.LegionConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class PlayerRenderDistanceTracker {
    private static final int MIN_DISTANCE_CHUNKS = 2;
    private static final int MAX_DISTANCE_CHUNKS = 128;

    /**
     * Keyed by player UUID. A player with no entry falls back to the server view distance in
     * effectiveViewDistanceChunks.
     */
    private static final Map<UUID, Integer> CLIENT_RENDER_DISTANCE_CHUNKS = new ConcurrentHashMap<>();

    private PlayerRenderDistanceTracker() {
    }

    public static void update(ServerPlayer player, int renderDistanceChunks) {
        CLIENT_RENDER_DISTANCE_CHUNKS.put(player.m_20148_(), Mth.m_14045_(renderDistanceChunks, MIN_DISTANCE_CHUNKS, MAX_DISTANCE_CHUNKS));
    }

    public static void remove(ServerPlayer player) {
        CLIENT_RENDER_DISTANCE_CHUNKS.remove(player.m_20148_());
    }

    public static double viewEdgeDistanceBlocks(ServerLevel level, ServerPlayer player) {
        return distanceFromChunks(effectiveViewDistanceChunks(level, player));
    }

    /**
     * Starts from the server view distance, so the result is never below it. It is then raised to
     * the largest per-player value among players passing m_6084_.
     */
    public static double maxViewEdgeDistanceBlocks(ServerLevel level) {
        double maxDistance = distanceFromChunks(serverViewDistanceChunks(level));
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }
            maxDistance = Math.max(maxDistance, viewEdgeDistanceBlocks(level, player));
        }
        return maxDistance;
    }

    public static double uncappedViewEdgeDistanceBlocks(ServerLevel level, ServerPlayer player) {
        return uncappedDistanceFromChunks(effectiveViewDistanceChunks(level, player));
    }

    public static double maxUncappedViewEdgeDistanceBlocks(ServerLevel level) {
        double maxDistance = uncappedDistanceFromChunks(serverViewDistanceChunks(level));
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_()) {
                continue;
            }
            maxDistance = Math.max(maxDistance, uncappedViewEdgeDistanceBlocks(level, player));
        }
        return maxDistance;
    }

    /**
     * Simulation distance gets no margin and no config cap, so 10 chunks gives 160 blocks.
     */
    public static double simulationEdgeDistanceBlocks(ServerLevel level) {
        return Math.max(MIN_DISTANCE_CHUNKS, serverSimulationDistanceChunks(level)) * 16.0;
    }

    /**
     * When client distances apply, a client can only narrow the range: server 12 with client 8
     * gives 8, and client 20 gives 12.
     */
    private static int effectiveViewDistanceChunks(ServerLevel level, ServerPlayer player) {
        int serverViewDistance = serverViewDistanceChunks(level);
        if (!usesClientRenderDistance(level)) {
            return serverViewDistance;
        }

        int clientRenderDistance = CLIENT_RENDER_DISTANCE_CHUNKS.getOrDefault(player.m_20148_(), serverViewDistance);
        return Mth.m_14045_(Math.min(clientRenderDistance, serverViewDistance), MIN_DISTANCE_CHUNKS, MAX_DISTANCE_CHUNKS);
    }

    private static boolean usesClientRenderDistance(ServerLevel level) {
        return !level.m_7654_().m_6982_()
                && level.m_7654_().m_6846_().m_11309_() <= 1;
    }

    private static int serverViewDistanceChunks(ServerLevel level) {
        return Mth.m_14045_(level.m_7654_().m_6846_().m_11312_(), MIN_DISTANCE_CHUNKS, MAX_DISTANCE_CHUNKS);
    }

    private static int serverSimulationDistanceChunks(ServerLevel level) {
        return Mth.m_14045_(level.m_7654_().m_6846_().m_184213_(), MIN_DISTANCE_CHUNKS, MAX_DISTANCE_CHUNKS);
    }

    /**
     * Example with margin 2, cap 96 and minimum spawn distance 24: 12 chunks gives 160 loaded
     * blocks, capped to 96, with minDistance min(24, 96) = 24. minDistance never exceeds
     * cappedEdgeDistance, which never exceeds maxDistance, so the final Mth.m_14008_ call receives
     * a value already inside its two bounds.
     */
    private static double distanceFromChunks(int chunks) {
        double loadedEdgeDistance = uncappedDistanceFromChunks(chunks);
        // The cap is never below 32 blocks, matching the two-chunk floor in
        // uncappedDistanceFromChunks.
        double maxDistance = Math.max(32.0, LegionConfig.physicalViewEdgeMaxDistanceBlocks);
        double cappedEdgeDistance = Math.min(loadedEdgeDistance, maxDistance);
        double minDistance = Math.min(Math.max(1.0, LegionConfig.physicalMinSpawnDistanceBlocks), cappedEdgeDistance);
        return Mth.m_14008_(cappedEdgeDistance, minDistance, Math.max(minDistance, maxDistance));
    }

    /**
     * Negative margins count as zero, and the result never drops below two chunks: 3 chunks with
     * margin 2 gives max(2, 1) * 16 = 32 blocks.
     */
    private static double uncappedDistanceFromChunks(int chunks) {
        int marginChunks = Math.max(0, LegionConfig.physicalViewEdgeMarginChunks);
        return Math.max(MIN_DISTANCE_CHUNKS, chunks - marginChunks) * 16.0;
    }
}
