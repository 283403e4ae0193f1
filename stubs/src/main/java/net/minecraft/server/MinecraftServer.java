// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: the registries (damage types: the vanilla ones the code
// names and every data/<ns>/damage_type/<name>.json on the classpath), the player list, the overworld and saving.
package net.minecraft.server;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static final Pattern DAMAGE_TYPE_FILE = Pattern.compile("data/([^/]+)/damage_type/(.+)\\.json");
    private final boolean dedicated;
    private final RegistryAccess registries;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld;

    public MinecraftServer(Path worldDir, boolean dedicated) {
        this.dedicated = dedicated;
        registries = new RegistryAccess(Map.of(Registries.f_268580_, damageTypes()));
        overworld = new ServerLevel(this, Level.f_46428_, worldDir.resolve("data"));
    }

    private static Registry<DamageType> damageTypes() {
        Registry<DamageType> registry = new Registry<>();
        registry.register(DamageTypes.f_268612_, new DamageType());
        registry.register(DamageTypes.f_268613_, new DamageType());
        registry.register(DamageTypes.ON_FIRE, new DamageType());
        registry.register(DamageTypes.MOB_ATTACK, new DamageType());
        registry.register(DamageTypes.PLAYER_ATTACK, new DamageType());
        registry.register(DamageTypes.GENERIC, new DamageType());
        try {
            for (URL root : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            readDamageType(registry, entry.getName());
                        }
                    }
                } else {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : files.toList()) {
                            readDamageType(registry, "data/" + data.relativize(file).toString().replace('\\', '/'));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the damage types", e);
        }
        return registry;
    }

    private static void readDamageType(Registry<DamageType> registry, String path) {
        Matcher file = DAMAGE_TYPE_FILE.matcher(path);
        if (file.matches()) {
            // The JSON's contents are never read; each matching file only adds an empty DamageType
            // under its namespace and path.
            registry.register(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(file.group(1), file.group(2))), new DamageType());
        }
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public boolean m_6982_() {
        return dedicated;
    }

    public void saveAll() {
        overworld.save();
    }
}
