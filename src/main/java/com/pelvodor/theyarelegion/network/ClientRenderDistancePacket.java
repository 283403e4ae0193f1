/*
 * Carries a client's render distance in chunks to the server. encode and decode write and read the
 * single int in matching order, and handle hands it to PlayerRenderDistanceTracker for the player
 * who sent it.
 */
package com.pelvodor.theyarelegion.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ClientRenderDistancePacket {
    private final int renderDistanceChunks;

    public ClientRenderDistancePacket(int renderDistanceChunks) {
        this.renderDistanceChunks = renderDistanceChunks;
    }

    public static void encode(ClientRenderDistancePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.renderDistanceChunks);
    }

    public static ClientRenderDistancePacket decode(FriendlyByteBuf buffer) {
        return new ClientRenderDistancePacket(buffer.m_130242_());
    }

    public static void handle(ClientRenderDistancePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The tracker update is queued to run on the game thread instead of the network thread.
        // getSender is null when no server player sent the packet, and that case is dropped.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                PlayerRenderDistanceTracker.update(sender, packet.renderDistanceChunks);
            }
        });
        context.setPacketHandled(true);
    }
}
