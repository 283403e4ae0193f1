// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: an entity with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /**
     * Always null, since no owner can be set here, unlike the game's setOwner.
     */
    public Entity m_19749_() {
        return owner;
    }
}
