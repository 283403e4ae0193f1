// Stand-in for TaCZ's com.tacz.guns.api.event.common.GunFireEvent: a shooter fired a gun.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public class GunFireEvent extends Event {
    private final LivingEntity shooter;
    private final LogicalSide logicalSide;

    public GunFireEvent(LivingEntity shooter, LogicalSide logicalSide) {
        this.shooter = shooter;
        this.logicalSide = logicalSide;
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public LogicalSide getLogicalSide() {
        return logicalSide;
    }
}
