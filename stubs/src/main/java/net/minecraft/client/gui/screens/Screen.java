// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: title, size, widgets, init and render.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.font;
        f_96543_ = width;
        f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    public Component m_96636_() {
        return f_96539_;
    }

    protected void m_7856_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /**
     * Only the render list takes the widget here, while the game's version also registers it for
     * input and narration.
     */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected void m_169413_() {
        renderables.clear();
    }

    /**
     * Draws nothing here, unlike the game, which paints the screen background.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderables.forEach(widget -> widget.render(graphics));
    }

    public List<AbstractWidget> renderables() {
        return renderables;
    }
}
