// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment: the physical side, set by the stand-in game.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Mutable here; Forge's is final.
     */
    public static Dist dist = Dist.CLIENT;
}
