// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: only what They Are Legion and the stand-in game call.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(new ResourceLocation("flame")),
            f_123746_ = new SimpleParticleType(new ResourceLocation("soul")),
            f_123762_ = new SimpleParticleType(new ResourceLocation("smoke"));
}
