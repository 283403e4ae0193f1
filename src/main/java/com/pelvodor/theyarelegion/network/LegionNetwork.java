/*
 * Sets up the mod's single network channel and sends the client's render distance, in chunks, to
 * the server as a ClientRenderDistancePacket. register must run before sendRenderDistanceToServer,
 * which does nothing while the channel is still null.
 */
package com.pelvodor.theyarelegion.network;

import com.pelvodor.theyarelegion.TheyAreLegion;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LegionNetwork {
    /**
     * Both the client and the server acceptance checks require this exact string, so two sides
     * with different values refuse the channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Next message id, incremented after each registration so ids stay unique on this channel.
     */
    private static int packetId;
    private static SimpleChannel channel;

    private LegionNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
                new ResourceLocation(TheyAreLegion.MOD_ID, "main"),
                () -> PROTOCOL_VERSION,
                version -> PROTOCOL_VERSION.equals(version),
                version -> PROTOCOL_VERSION.equals(version)
        );

        channel.registerMessage(
                packetId++,
                ClientRenderDistancePacket.class,
                ClientRenderDistancePacket::encode,
                ClientRenderDistancePacket::decode,
                ClientRenderDistancePacket::handle
        );
    }

    public static void sendRenderDistanceToServer(int renderDistanceChunks) {
        if (channel != null) {
            channel.sendToServer(new ClientRenderDistancePacket(renderDistanceChunks));
        }
    }
}
