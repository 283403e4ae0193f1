// Stand-in for Forge 47's net.minecraftforge.fml.event.config.ModConfigEvent: posted on the mod bus when a config is loaded.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;

public abstract class ModConfigEvent extends Event {
    /**
     * No getConfig(), unlike Forge.
     */
    public static class Loading extends ModConfigEvent {
    }
}
