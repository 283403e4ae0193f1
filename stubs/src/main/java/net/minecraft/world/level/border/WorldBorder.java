// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

// The default border: centred on 0,0, 59999968 blocks wide.
public class WorldBorder {
    private static final double HALF = 29999984.0;

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > -HALF && box.f_82288_ < HALF && box.f_82293_ > -HALF && box.f_82290_ < HALF;
    }
}
