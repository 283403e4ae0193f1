// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal: a plain mob the mod counts near bases.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Animal extends Mob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
