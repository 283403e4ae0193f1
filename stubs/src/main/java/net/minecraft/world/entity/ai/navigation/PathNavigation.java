// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation: keeps a target and steps the mob
// straight toward it on the surface, 0.23 blocks a tick times the speed, climbing at most one block.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * True even for an unreachable target; the game returns false when no path is found.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        target = null;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        double dx = target.f_82479_ - mob.m_20185_(), dz = target.f_82481_ - mob.m_20189_(), distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.5D) {
            target = null;
            return;
        }
        double step = Math.min(distance, 0.23D * speed) / distance;
        Level level = mob.m_9236_();
        AABB box = mob.m_20191_();
        if (!level.m_45756_(mob, box.m_82386_(dx * step, 0.0D, dz * step))) {
            if (!level.m_45756_(mob, box.m_82386_(0.0D, 1.0D, 0.0D)) || !level.m_45756_(mob, box.m_82386_(dx * step, 1.0D, dz * step))) {
                target = null;
                return;
            }
            mob.m_6034_(mob.m_20185_(), mob.m_20186_() + 1.0D, mob.m_20189_());
        }
        mob.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        mob.m_6478_(MoverType.SELF, new Vec3(dx * step, 0.0D, dz * step));
    }
}
