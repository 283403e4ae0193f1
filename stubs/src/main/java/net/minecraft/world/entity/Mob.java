// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: target, navigation, look control and the plain movement tick.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl();
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /**
     * Setting aggression, persistence and loot pickup does nothing here, unlike the game, which
     * records each as a flag.
     */
    public void m_21561_(boolean aggressive) {
    }

    public void m_21530_() {
    }

    public void m_21553_(boolean canPickUpLoot) {
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public boolean m_7327_(Entity target) {
        // Always 3 damage; the game uses the mob's attack damage attribute.
        return target.m_6469_(damageSource(DamageTypes.MOB_ATTACK, this), 3.0F);
    }

    // Navigation step, then the delta movement with gravity (falling at most 0.5 a tick) and friction.
    @Override
    protected void aiStep() {
        if (noAi) {
            return;
        }
        navigation.tick();
        Vec3 d = m_20184_();
        double dy = m_20068_() ? d.f_82480_ : Math.max(d.f_82480_ - 0.08D, -0.5D);
        m_6478_(MoverType.SELF, new Vec3(d.f_82479_, dy, d.f_82481_));
        // Only 0.91 of horizontal speed is kept on the ground too; the game also multiplies by the
        // block's slipperiness.
        m_20334_(small(d.f_82479_ * 0.91D), onGround ? 0.0D : small(dy * 0.98D), small(d.f_82481_ * 0.91D));
    }

    private static double small(double value) {
        return Math.abs(value) < 0.003D ? 0.0D : value;
    }
}
