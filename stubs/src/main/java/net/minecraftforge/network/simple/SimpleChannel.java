// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel: delivers a message to the server side in the same
// process through its index, encoder, decoder and handler.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    public static Supplier<ServerPlayer> serverSender = () -> null;

    private record Message<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final Map<Integer, Message<?>> messages = new HashMap<>();

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.put(index, new Message<>(type, encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        // Encodes, decodes and handles the message at once on this thread, the sender coming from
        // serverSender; Forge sends it over the connection and handles it on arrival.
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        messages.forEach((index, entry) -> {
            if (entry.type() == message.getClass()) {
                buffer.m_130130_(index);
                ((Message<M>) entry).encoder().accept(message, buffer);
            }
        });
        receive(messages.get(buffer.m_130242_()), buffer);
    }

    private static <M> void receive(Message<M> message, FriendlyByteBuf buffer) {
        NetworkEvent.Context context = new NetworkEvent.Context(serverSender.get());
        message.handler().accept(message.decoder().apply(buffer), () -> context);
    }
}
