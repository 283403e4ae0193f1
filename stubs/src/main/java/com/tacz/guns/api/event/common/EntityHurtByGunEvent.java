// Stand-in for TaCZ's com.tacz.guns.api.event.common.EntityHurtByGunEvent: an entity hit by a gun, before and after the damage.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/**
 * Unlike TaCZ's event, this stub carries no bullet, gun id or headshot data, only the hit entity,
 * attacker, amount and side.
 */
public abstract class EntityHurtByGunEvent extends Event {
    private final Entity hurtEntity;
    private final LivingEntity attacker;
    private final float amount;
    private final LogicalSide logicalSide;

    protected EntityHurtByGunEvent(Entity hurtEntity, LivingEntity attacker, float amount, LogicalSide logicalSide) {
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.amount = amount;
        this.logicalSide = logicalSide;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public float getAmount() {
        return amount;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }

    public static class Pre extends EntityHurtByGunEvent {
        public Pre(Entity hurtEntity, LivingEntity attacker, float amount, LogicalSide logicalSide) {
            super(hurtEntity, attacker, amount, logicalSide);
        }
    }

    public static class Post extends EntityHurtByGunEvent {
        public Post(Entity hurtEntity, LivingEntity attacker, float amount, LogicalSide logicalSide) {
            super(hurtEntity, attacker, amount, logicalSide);
        }
    }
}
