// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
