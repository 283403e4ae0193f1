// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageType: only what They Are Legion and the stand-in game call.
package net.minecraft.world.damagesource;

public record DamageType() {
}
