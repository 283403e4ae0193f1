// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only what They Are Legion and the stand-in game call.
package net.minecraft.network.chat;

import java.util.Map;

public interface Component {
    Map<String, String> LANGUAGE = Map.of("gui.done", "Done");

    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(LANGUAGE.getOrDefault(key, key)); }
}
