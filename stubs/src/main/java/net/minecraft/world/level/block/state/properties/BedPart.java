// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BedPart: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
