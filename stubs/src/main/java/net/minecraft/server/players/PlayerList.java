// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the players online, view and simulation distance 10.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public int m_11309_() {
        return players.size();
    }

    public int m_11312_() {
        return 10;
    }

    public int m_184213_() {
        return 10;
    }

    public void m_240416_(Component message, boolean overlay) {
        // The overlay flag is ignored, and each player only records the message's plain text.
        players.forEach(player -> player.messages().add(message.getString()));
    }
}
