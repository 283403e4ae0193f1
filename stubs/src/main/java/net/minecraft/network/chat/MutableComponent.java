// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: only what They Are Legion and the stand-in game call.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    public String getString() { return text; }

    public Style getStyle() { return style; }
}
