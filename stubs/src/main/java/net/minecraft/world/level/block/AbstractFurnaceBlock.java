// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractFurnaceBlock: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

// Furnace, smoker and blast furnace: light 13 while LIT (default unlit).
public class AbstractFurnaceBlock extends Block {
    public static final Property<Boolean> f_48684_ = new Property<>("lit");

    AbstractFurnaceBlock() {
        super(3.5F, 2, 13, true, Map.of(f_48684_, false));
    }
}
