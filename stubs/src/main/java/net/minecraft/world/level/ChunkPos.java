// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level;

public final class ChunkPos {
    public static long m_45589_(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
}
