// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: profile, game mode and a plain melee attack.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private boolean creative;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        uuid = profile.getId();
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public boolean m_7500_() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public void attack(Entity target) {
        // Always 1 damage, with no weapon, cooldown or critical hit as in the game.
        target.m_6469_(damageSource(DamageTypes.PLAYER_ATTACK, this), 1.0F);
    }
}
