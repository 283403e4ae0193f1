/*
 * Registers the mod's config screen factory and, at the end of each client tick, sends the render
 * distance to the server through LegionNetwork when it differs from the last value sent. The last
 * sent value is kept in sentRenderDistanceChunks. It is reset to -1 whenever f_91074_ is null, so
 * the next tick where it is set sends again.
 */
package com.pelvodor.theyarelegion.client;

import com.pelvodor.theyarelegion.TheyAreLegion;
import com.pelvodor.theyarelegion.network.LegionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TheyAreLegion.MOD_ID, value = Dist.CLIENT)
public final class LegionClient {
    /**
     * The value last passed to sendRenderDistanceToServer, or -1 before the first send and after
     * each reset.
     */
    private static int sentRenderDistanceChunks = -1;

    private LegionClient() {
    }

    public static void registerConfigScreen() {
        // Each time the factory runs, it builds a new LegionConfigScreen over the parent screen it
        // is given, ignoring the minecraft argument.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new LegionConfigScreen(parent)));
    }

    // Sends the render distance once the client player has joined, and again whenever the option changes.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the END phase is handled, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (minecraft.f_91074_ == null) {
            // Resetting here means that after a rejoin at the same distance, for example 12 before
            // and 12 after, the value is sent again.
            sentRenderDistanceChunks = -1;
            return;
        }
        int renderDistanceChunks = minecraft.f_91066_.m_231984_().m_231551_();
        if (renderDistanceChunks != sentRenderDistanceChunks) {
            sentRenderDistanceChunks = renderDistanceChunks;
            LegionNetwork.sendRenderDistanceToServer(renderDistanceChunks);
        }
    }
}
