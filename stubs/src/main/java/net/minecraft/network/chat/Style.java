// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: only what They Are Legion and the stand-in game call.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final Integer color;

    private Style(Integer color) {
        this.color = color;
    }

    public Style m_178520_(int rgb) { return new Style(rgb); }

    public Integer getColor() { return color; }
}
