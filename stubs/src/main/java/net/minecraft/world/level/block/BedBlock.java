// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BedBlock: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

// The foot is the placed block; the head is one block towards FACING.
public class BedBlock extends HorizontalDirectionalBlock {
    public static final Property<BedPart> f_49440_ = new Property<>("part");

    BedBlock() {
        super(0.2F, 1, 0, true, Map.of(f_54117_, Direction.NORTH, f_49440_, BedPart.FOOT));
    }
}
