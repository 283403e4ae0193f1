// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType: only what They Are Legion and the stand-in game call.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public record SimpleParticleType(ResourceLocation id) implements ParticleOptions {
    @Override
    public String toString() { return id.toString(); }
}
