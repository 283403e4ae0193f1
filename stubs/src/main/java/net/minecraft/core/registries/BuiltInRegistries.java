// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: only what They Are Legion and the stand-in game call.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>();

    static {
        Blocks.registerAll(f_256975_);
    }
}
