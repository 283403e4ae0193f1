// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: id, size, eye height, health and factory of a type.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Zombie> f_20501_ = new EntityType<>("minecraft:zombie", 0.6F, 1.95F, 1.74F, 20.0F, Zombie::new);
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F, 1.62F, 20.0F, null);

    final String id;
    final float width, height, eyeHeight, maxHealth;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String id, float width, float height, float eyeHeight, float maxHealth, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.maxHealth = maxHealth;
        this.factory = factory;
    }

    public T m_20615_(Level level) {
        // For PLAYER the factory is null, so this throws NullPointerException, where Minecraft
        // returns null.
        return factory.apply(this, level);
    }
}
