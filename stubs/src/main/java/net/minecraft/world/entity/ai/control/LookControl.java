// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: takes where the mob is told to look;
// nothing in the stand-in reads a head turn, so it turns none.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

public class LookControl {
    public void m_24950_(double x, double y, double z, float maxYRotSpeed, float maxXRotSpeed) {
    }

    public void m_24960_(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
    }
}
