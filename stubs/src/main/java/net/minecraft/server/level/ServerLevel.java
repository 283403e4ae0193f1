// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: the flat level on the server, its players, the chunks
// loaded around them, saved data and the level tick.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path timeFile;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, server.registryAccess());
        this.server = server;
        dataStorage = new DimensionDataStorage(dataFolder);
        timeFile = dataFolder.resolveSibling("level-time.txt");
        try {
            time = Files.exists(timeFile) ? Long.parseLong(Files.readString(timeFile).trim()) : 0L;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    // The world's game time is saved with its data, as level.dat keeps it in the game.
    public void save() {
        dataStorage.save();
        try {
            Files.createDirectories(timeFile.getParent());
            Files.writeString(timeFile, Long.toString(time));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }

    // The level's own list, not a copy, as in the game.
    public Iterable<Entity> m_8583_() {
        return Collections.unmodifiableList(entities);
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        entities.add(player);
        server.m_6846_().getPlayers().add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        entities.remove(player);
        server.m_6846_().getPlayers().remove(player);
    }

    // Advances game and day time, then ticks every entity.
    public void tick() {
        // Only time and entities advance here, while the game's tick also runs weather, chunks and
        // scheduled block ticks.
        time++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_()) {
                entity.tick();
            }
        }
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : entities) {
            if (entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public Player m_46003_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public Player m_45924_(double x, double y, double z, double distance, boolean survivalOnly) {
        Player nearest = null;
        double best = distance < 0.0D ? Double.MAX_VALUE : distance * distance;
        for (ServerPlayer player : players) {
            double d = player.m_20275_(x, y, z);
            if (!player.m_5833_() && !(survivalOnly && player.m_7500_()) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // A chunk is loaded when it is within the view distance (in chunks) of a player.
    public boolean m_46805_(BlockPos pos) {
        int view = server.m_6846_().m_11312_(), chunkX = pos.m_123341_() >> 4, chunkZ = pos.m_123343_() >> 4;
        for (ServerPlayer player : players) {
            if (Math.abs((Mth.m_14107_(player.m_20185_()) >> 4) - chunkX) <= view && Math.abs((Mth.m_14107_(player.m_20189_()) >> 4) - chunkZ) <= view) {
                return true;
            }
        }
        return false;
    }

    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_() && m_46805_(pos);
    }

    /**
     * Adds a text line to the player instead of sending a packet, and measures from the player's
     * exact position, while the game measures from the centre of the player's block.
     */
    public boolean m_8624_(ServerPlayer player, ParticleOptions type, boolean force, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        if (player.m_9236_() != this || player.m_20275_(x, y, z) >= (force ? 512.0D * 512.0D : 32.0D * 32.0D)) {
            return false;
        }
        player.sentParticles().add(String.format(Locale.ROOT, "%s %.1f %.1f %.1f x%d", type, x, y, z, count));
        return true;
    }
}
