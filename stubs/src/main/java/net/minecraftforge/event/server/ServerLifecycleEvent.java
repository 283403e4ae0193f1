// Stand-in for Forge 47's net.minecraftforge.event.server.ServerLifecycleEvent: a server start/stop event.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
}
