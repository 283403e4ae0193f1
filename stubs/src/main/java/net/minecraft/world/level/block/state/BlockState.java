// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

// One state per block and property values (states of a block are shared, as in the game).
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;
    private final Map<Map<Property<?>, Object>, BlockState> siblings;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this(block, values, new HashMap<>());
    }

    private BlockState(Block block, Map<Property<?>, Object> values, Map<Map<Property<?>, Object>, BlockState> siblings) {
        this.block = block;
        this.values = values;
        this.siblings = siblings;
        siblings.put(values, this);
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block b) { return block == b; }

    public boolean m_60795_() { return block == Blocks.AIR; }

    public float m_60800_(BlockGetter level, BlockPos pos) { return block.destroySpeed(); }

    /**
     * Only a full cube or nothing; the game gives each block its own shape.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.shape() == 0 ? VoxelShape.EMPTY : VoxelShape.BLOCK; }

    /**
     * The face is ignored, unlike the game's per-face test.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.shape() == 2; }

    public FluidState m_60819_() { return (block == Blocks.WATER ? Fluids.WATER : Fluids.EMPTY).defaultFluidState(); }

    public boolean hasBlockEntity() { return block.hasBlockEntity(); }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return m_61138_(AbstractFurnaceBlock.f_48684_) && !m_61143_(AbstractFurnaceBlock.f_48684_) ? 0 : block.light();
    }

    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T> T m_61143_(Property<T> p) {
        if (!values.containsKey(p)) {
            throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + block);
        }
        return (T) values.get(p);
    }

    /**
     * Any value passes, where the game throws for a value the property does not allow.
     */
    public <T> BlockState setValue(Property<T> p, T value) {
        m_61143_(p);
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(p, value);
        BlockState known = siblings.get(changed);
        return known != null ? known : new BlockState(block, changed, siblings);
    }
}
