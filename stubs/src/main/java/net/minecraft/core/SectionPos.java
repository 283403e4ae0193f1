// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos: only what They Are Legion and the stand-in game call.
package net.minecraft.core;

public final class SectionPos {
    public static int m_123171_(int blockCoord) { return blockCoord >> 4; }
}
