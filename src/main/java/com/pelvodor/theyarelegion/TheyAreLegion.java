/*
 * Mod entry point: the constructor adds the common setup listener to the mod event bus, registers
 * the common config spec and, on the client side only, a config screen. The setup step then
 * registers networking and the gun-fire compatibility hook before it logs that the mod is ready.
 */
package com.pelvodor.theyarelegion;

import com.pelvodor.theyarelegion.client.LegionClient;
import com.pelvodor.theyarelegion.compat.TaczGunfireCompat;
import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.network.LegionNetwork;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TheyAreLegion.MOD_ID)
public final class TheyAreLegion {
    public static final String MOD_ID = "they_are_legion";
    public static final String HORDE_ID_TAG = "TheyAreLegionHordeId";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TheyAreLegion(FMLJavaModLoadingContext context) {
        context.getModEventBus().addListener(this::commonSetup);
        context.registerConfig(ModConfig.Type.COMMON, LegionConfig.SPEC);
        // DistExecutor runs the reference only on the client dist, so a dedicated server never
        // loads the client class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> LegionClient::registerConfigScreen);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LegionNetwork.register();
        TaczGunfireCompat.register();
        LOGGER.info("They Are Legion is preparing the horde simulation.");
    }
}
