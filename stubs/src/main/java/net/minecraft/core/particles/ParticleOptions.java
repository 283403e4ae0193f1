// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions: only what They Are Legion and the stand-in game call.
package net.minecraft.core.particles;

// Printed through toString: the particle type's id.
public interface ParticleOptions {
}
