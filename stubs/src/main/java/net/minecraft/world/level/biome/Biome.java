// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biome {
    // The flat world's only biome; it has no tags (not ocean, not river).
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(ResourceKey.m_135785_(
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome")), new ResourceLocation("plains")), new Biome(), Set.of());

    private Biome() {
    }
}
