// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Tooltip: a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip();
    }
}
