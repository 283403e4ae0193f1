// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: the registries (damage types: the vanilla ones the code
// names and every data/<ns>/damage_type/<name>.json on the classpath), the player list, the overworld and saving.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    private static final Pattern MESSAGE_ID = Pattern.compile("\"message_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EXHAUSTION = Pattern.compile("\"exhaustion\"\\s*:\\s*([-+.\\deE]+)");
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
        registry.register(DamageTypes.f_268612_, new DamageType("inWall", 0.0F));
        registry.register(DamageTypes.f_268613_, new DamageType("cramming", 0.0F));
        registry.register(DamageTypes.ON_FIRE, new DamageType("onFire", 0.0F));
        registry.register(DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F));
        registry.register(DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));
        registry.register(DamageTypes.GENERIC, new DamageType("generic", 0.0F));
        try {
            for (URL root : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            readDamageType(registry, entry.getName(), () -> jar.getInputStream(entry));
                        }
                    }
                } else {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : files.toList()) {
                            readDamageType(registry, "data/" + data.relativize(file).toString().replace('\\', '/'), () -> Files.newInputStream(file));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the damage types", e);
        }
        return registry;
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private static void readDamageType(Registry<DamageType> registry, String path, Source source) throws IOException {
        Matcher file = DAMAGE_TYPE_FILE.matcher(path);
        if (file.matches()) {
            String json;
            try (InputStream in = source.open()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher message = MESSAGE_ID.matcher(json), exhaustion = EXHAUSTION.matcher(json);
            registry.register(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(file.group(1), file.group(2))),
                    new DamageType(message.find() ? message.group(1) : "generic", exhaustion.find() ? Float.parseFloat(exhaustion.group(1)) : 0.0F));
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
