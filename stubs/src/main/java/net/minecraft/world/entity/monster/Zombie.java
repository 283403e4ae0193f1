// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zombie: a mob that catches fire in daylight under open sky.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public void m_34336_(boolean canBreakDoors) {
    }

    @Override
    protected void aiStep() {
        if (m_6084_() && !m_6060_() && level.isDay() && level.m_45527_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()))) {
            setSecondsOnFire(8);
        }
        super.aiStep();
    }
}
