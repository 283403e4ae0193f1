// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block.entity;

// The mod only asks whether a block has one (BlockState.hasBlockEntity()).
public class BlockEntity {
}
