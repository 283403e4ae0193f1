// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

// shape: 0 no collision, 1 partial (not a sturdy face), 2 full cube. light: emission of the (lit) block.
public class Block {
    private final float destroySpeed;
    private final int shape, light;
    private final boolean blockEntity;
    private final BlockState defaultState;

    Block(float destroySpeed, int shape, int light, boolean blockEntity, Map<Property<?>, Object> properties) {
        this.destroySpeed = destroySpeed;
        this.shape = shape;
        this.light = light;
        this.blockEntity = blockEntity;
        defaultState = new BlockState(this, properties);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public float destroySpeed() { return destroySpeed; }

    public int shape() { return shape; }

    public int light() { return light; }

    public boolean hasBlockEntity() { return blockEntity; }
}
