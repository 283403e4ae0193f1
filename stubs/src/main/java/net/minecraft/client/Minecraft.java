// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: the client's options, player and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font font = new Font();
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    // Opens the screen on an 854x480 window at GUI scale 2.
    public void m_91152_(Screen screen) {
        // Null just clears the screen, unlike the game, which opens the title screen when no world
        // is loaded.
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, 427, 240);
        }
    }
}
