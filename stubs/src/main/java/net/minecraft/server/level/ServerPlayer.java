// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: respawn point, and what the player was sent
// (particles and chat lines) kept for the stand-in game to show.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final List<String> sentParticles = new ArrayList<>(), messages = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public List<String> sentParticles() {
        return sentParticles;
    }

    public List<String> messages() {
        return messages;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // Angle, forced and sendMessage are ignored here; Minecraft stores the angle and forced
        // flag and may message the player.
        respawnPosition = pos;
        respawnDimension = pos == null ? Level.f_46428_ : dimension;
    }
}
