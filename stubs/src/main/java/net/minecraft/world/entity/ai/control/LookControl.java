// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: turns the mob's head at once to where it is told.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24950_(double x, double y, double z, float maxYRotSpeed, float maxXRotSpeed) {
        wanted = new Vec3(x, y, z);
    }

    public void m_24960_(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), maxYRotSpeed, maxXRotSpeed);
    }

    public void tick() {
        if (wanted != null) {
            mob.f_20885_ = (float) Math.toDegrees(Math.atan2(wanted.f_82481_ - mob.m_20189_(), wanted.f_82479_ - mob.m_20185_())) - 90.0F;
            wanted = null;
        }
    }
}
