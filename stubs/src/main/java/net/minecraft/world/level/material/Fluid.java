// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final FluidState state = new FluidState(this);

    Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public FluidState defaultFluidState() { return state; }
}
