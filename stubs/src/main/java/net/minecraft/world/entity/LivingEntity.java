// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: health and damage through Forge's hooks, the tick.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Here damage has no hurt cooldown, armour or absorption, and creative players refuse every damage
 * kind; the game has all three and lets some damage kinds through creative mode.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20885_;
    private float health;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = type.maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public DamageSource lastDamageSource() {
        return lastDamageSource;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    @Override
    public void tick() {
        if (!MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            baseTick();
            aiStep();
        }
    }

    // As the game's LivingEntity.baseTick: a living entity whose eyes are inside a solid block takes in-wall damage.
    @Override
    protected void baseTick() {
        super.baseTick();
        if (m_6084_() && m_5830_()) {
            m_6469_(damageSource(DamageTypes.f_268612_, null), 1.0F);
        }
    }

    protected void aiStep() {
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || health <= 0.0F || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))
                || this instanceof Player player && player.m_7500_()) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return false;
        }
        health = Math.max(0.0F, health - hurt.getAmount());
        lastDamageSource = source;
        if (health <= 0.0F && !MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source)) && !(this instanceof Player)) {
            // The dead entity is removed on the same call, where the game keeps a dead mob for its
            // death animation first.
            m_146870_();
        }
        return true;
    }

    public boolean m_142582_(Entity other) {
        return other.m_9236_() == level && other.m_146892_().m_82546_(m_146892_()).m_82556_() <= 128.0D * 128.0D
                && level.m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    public void m_6674_(InteractionHand hand) {
    }
}
