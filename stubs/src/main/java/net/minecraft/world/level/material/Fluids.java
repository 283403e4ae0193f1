// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of()), WATER = new Fluid(Set.of(FluidTags.f_13131_));
}
