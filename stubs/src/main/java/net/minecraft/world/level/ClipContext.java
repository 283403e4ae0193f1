// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Only COLLIDER (collision shapes) and Fluid.NONE (fluids ignored) exist: that is what BlockGetter.m_45547_ traces.
public class ClipContext {
    final Vec3 from, to;

    /**
     * Unlike the game's, this ignores block, fluid and entity.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public enum Block { COLLIDER }

    public enum Fluid { NONE }
}
