// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.HorizontalDirectionalBlock: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final Property<Direction> f_54117_ = new Property<>("facing");

    HorizontalDirectionalBlock(float destroySpeed, int shape, int light, boolean blockEntity, Map<Property<?>, Object> properties) {
        super(destroySpeed, shape, light, blockEntity, properties);
    }
}
