// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: only what They Are Legion and the stand-in game call.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
