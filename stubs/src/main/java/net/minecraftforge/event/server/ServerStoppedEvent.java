// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStoppedEvent: posted once the server has stopped.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends ServerLifecycleEvent {
}
