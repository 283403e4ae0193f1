// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: only what They Are Legion and the stand-in game call.
package net.minecraft.world.phys.shapes;

// Only "nothing" or "the block's cube": EMPTY and BLOCK.
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(), BLOCK = new VoxelShape();

    private VoxelShape() {
    }

    public boolean m_83281_() { return this == EMPTY; }
}
