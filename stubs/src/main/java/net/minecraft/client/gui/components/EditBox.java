// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: a text field drawn as "<input: value>".
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        // Font, width and height are ignored; only position and message are kept.
        super(x, y, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        m_94144_(value);
    }

    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String m_94155_() {
        return value;
    }

    @Override
    protected String text() {
        return "<input: " + value + ">";
    }
}
