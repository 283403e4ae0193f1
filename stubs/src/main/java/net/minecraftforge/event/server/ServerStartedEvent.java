// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStartedEvent: posted once the server has started.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
}
