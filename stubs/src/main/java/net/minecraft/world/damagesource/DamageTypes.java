// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: only what They Are Legion and the stand-in game call.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall"), f_268613_ = key("cramming"), ON_FIRE = key("on_fire"),
            MOB_ATTACK = key("mob_attack"), PLAYER_ATTACK = key("player_attack"), GENERIC = key("generic");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
