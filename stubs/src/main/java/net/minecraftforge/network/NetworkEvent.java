// Stand-in for Forge 47's net.minecraftforge.network.NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Runs at once here; Forge queues it for the main thread.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
