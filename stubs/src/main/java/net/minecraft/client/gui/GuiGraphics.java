// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: records the text drawn, read back as screen lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class GuiGraphics {
    private record Text(int x, int y, String text) {
    }

    private final List<Text> drawn = new ArrayList<>();

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        text(x, y, text);
        return x + font.m_92895_(text);
    }

    // A colour set on the text's own style wins over the colour argument, as in the game; it is shown as [#RRGGBB].
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        Integer styleColor = text instanceof MutableComponent styled ? styled.getStyle().getColor() : null;
        text(centerX - font.m_92895_(string) / 2, y, styleColor == null ? string : string + String.format(" [#%06X]", styleColor));
    }

    public void text(int x, int y, String text) {
        drawn.add(new Text(x, y, text));
    }

    // What was drawn, top to bottom; texts at the same height share a line, left to right.
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        Integer lastY = null;
        for (Text text : drawn.stream().sorted(Comparator.comparingInt(Text::y).thenComparingInt(Text::x)).toList()) {
            if (lastY != null && lastY == text.y()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "  " + text.text());
            } else {
                lines.add(text.text());
            }
            lastY = text.y();
        }
        return lines;
    }
}
