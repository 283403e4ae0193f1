// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: position, message, active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    private final int x;
    private final int y;
    private final Component message;

    protected AbstractWidget(int x, int y, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    /**
     * The tooltip is ignored here; Minecraft's widget keeps it to show on hover.
     */
    public void m_257544_(Tooltip tooltip) {
    }

    public Component m_6035_() {
        return message;
    }

    public void render(GuiGraphics graphics) {
        graphics.text(x, y, text());
    }

    protected abstract String text();
}
