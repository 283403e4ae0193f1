// Stand-in for Forge 47's net.minecraftforge.event.level.BlockEvent: a block broken or placed by a player or entity.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/**
 * This stub holds no block state, unlike Forge, whose BlockEvent offers getState; its BreakEvent
 * also has no experience amount, and its EntityPlaceEvent has no placed-block snapshot.
 */
public class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    public BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, Player player) {
            super(level, pos);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, Entity entity) {
            super(level, pos);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
