// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: only what They Are Legion and the stand-in game call.
package net.minecraft.nbt;

public interface Tag {
}
