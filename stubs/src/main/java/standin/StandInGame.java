// The stand-in game: plays the host's part (Forge's mod loading, a singleplayer client and integrated server on a flat
// overworld) and reads the player's and the game's actions as lines from standard input. Nothing of the mod's own work is here.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunFireEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StandInGame {
    private static final String HORDE_TAG = "TheyAreLegionHordeId";

    private final Path gameDir;
    private final PrintStream out;
    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private MinecraftServer server;
    private ServerLevel level;
    private Minecraft minecraft;
    private ServerPlayer clientPlayer;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private boolean stopped;

    public StandInGame(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInGame game = new StandInGame(Path.of(System.getProperty("standin.gameDir", "run")), System.out);
        game.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!game.stopped && (line = input.readLine()) != null) {
            game.run(line);
        }
        game.stop();
    }

    public void start() throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        minecraft = new Minecraft();
        loadMods();
        server = new MinecraftServer(gameDir.resolve("world"), false);
        level = server.overworld();
        SimpleChannel.serverSender = () -> clientPlayer;
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent());
        out.println("Server started: flat overworld, world folder " + gameDir.resolve("world"));
    }

    private void loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, URL> modRoots = new LinkedHashMap<>();
        for (Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml"); tomls.hasMoreElements(); ) {
            URL toml = tomls.nextElement();
            Config parsed;
            try (InputStream stream = toml.openStream()) {
                parsed = new TomlParser().parse(stream);
            }
            List<Config> entries = parsed.get("mods");
            for (Config entry : entries) {
                modRoots.put(entry.get("modId"), toml);
            }
        }
        for (Map.Entry<String, URL> mod : modRoots.entrySet()) {
            List<Class<?>> classes = classesBeside(mod.getValue(), loader);
            ModContainer container = new ModContainer(mod.getKey());
            ModList.get().addContainer(container);
            mods.add(container);
            ModLoadingContext.setActive(container);
            for (Class<?> type : classes) {
                Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(mod.getKey())) {
                    type.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(container));
                }
            }
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(mod.getKey()) && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(type);
                }
            }
            ModLoadingContext.setActive(null);
            out.println("Loaded mod " + mod.getKey());
        }
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs()) {
                config.load(gameDir.resolve("config"));
                container.getEventBus().post(new ModConfigEvent.Loading());
                out.println("Loaded config " + gameDir.resolve("config").resolve(config.getFileName()));
            }
        }
        for (ModContainer container : mods) {
            container.getEventBus().post(new FMLCommonSetupEvent());
        }
    }

    private static List<Class<?>> classesBeside(URL toml, ClassLoader loader) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (!name.endsWith("module-info.class")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return classes;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player(String name) {
        return players.get(name);
    }

    // Runs one line; false once the game has stopped.
    public boolean run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return !stopped;
        }
        switch (line.trim().startsWith("/") ? "/" : words[0]) {
            case "/" -> command(line.trim().substring(1));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "join" -> join(words[1], vec(words, 2));
            case "leave" -> leave(words[1]);
            case "tp" -> players.get(words[1]).m_7678_(num(words[2]), num(words[3]), num(words[4]), words.length > 5 ? (float) num(words[5]) : players.get(words[1]).m_146908_(), 0.0F);
            case "break" -> breakBlock(players.get(words[1]), pos(words, 2));
            case "place" -> place(players.get(words[1]), pos(words, 2), words[5]);
            case "attack" -> attack(players.get(words[1]), Integer.parseInt(words[2]));
            case "entities" -> entities();
            case "fire" -> fire(players.get(words[1]));
            case "shoot" -> shoot(players.get(words[1]), Integer.parseInt(words[2]), (float) num(words[3]));
            case "renderdistance" -> {
                minecraft.f_91066_.m_231984_().m_231514_(Integer.parseInt(words[1]));
                out.println("Render distance: " + words[1] + " chunks");
            }
            case "config" -> config(words);
            case "stop" -> stop();
            default -> out.println("Unknown line: " + line);
        }
        for (ServerPlayer player : players.values()) {
            player.messages().forEach(message -> out.println("[" + player.m_36316_().getName() + " sees] " + message));
            player.messages().clear();
            if (!player.sentParticles().isEmpty()) {
                Map<String, Integer> byType = new LinkedHashMap<>();
                player.sentParticles().forEach(particle -> byType.merge(particle.substring(0, particle.indexOf(' ')), 1, Integer::sum));
                out.println("[" + player.m_36316_().getName() + " sees] " + player.sentParticles().size() + " particle bursts " + byType);
                player.sentParticles().clear();
            }
        }
        return !stopped;
    }

    public void tick(int count) {
        // Client tick events run right after each server tick on this thread; the game runs the
        // integrated server on a thread of its own.
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ServerLevel serverLevel : server.m_129785_()) {
                serverLevel.tick();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        out.println("Ticked " + count + " (game time " + level.m_46467_() + ")");
    }

    private void join(String name, Vec3 at) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        players.put(name, player);
        level.addPlayer(player);
        if (clientPlayer == null) {
            clientPlayer = player;
            minecraft.f_91074_ = new LocalPlayer();
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println(name + " joined the game (entity " + player.m_19879_() + ")");
    }

    private void leave(String name) {
        ServerPlayer player = players.remove(name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        level.removePlayer(player);
        if (player == clientPlayer) {
            clientPlayer = null;
            minecraft.f_91074_ = null;
        }
        out.println(name + " left the game");
    }

    public void command(String command) {
        command(command, 4);
    }

    // A command as the client's player (or the console) with that permission level.
    public void command(String command, int permission) {
        ServerPlayer executor = clientPlayer;
        CommandSourceStack source = new CommandSourceStack(
                (message, failure) -> out.println(message.getString()),
                executor == null ? new Vec3(0.5D, 64.0D, 0.5D) : executor.m_20182_(),
                level, permission, executor == null ? "Server" : executor.m_36316_().getName(), executor);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            out.println(exception.getRawMessage().getString());
            if (exception.getInput() != null && exception.getCursor() >= 0) {
                int cursor = Math.min(exception.getInput().length(), exception.getCursor());
                out.println((cursor > 10 ? "..." : "") + exception.getInput().substring(Math.max(0, cursor - 10), cursor)
                        + exception.getInput().substring(cursor) + "<--[HERE]");
            }
        }
    }

    private void breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player))) {
            out.println("Breaking was canceled");
            return;
        }
        // Only the block is replaced by air: no drops or tool rules follow, as breaking in
        // survival has in the game.
        level.setBlock(pos, Blocks.AIR.defaultBlockState());
        out.println(player.m_36316_().getName() + " broke " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()) + " at " + text(pos));
    }

    private void place(ServerPlayer player, BlockPos pos, String blockId) {
        Block block = BuiltInRegistries.f_256975_.get(new ResourceLocation(blockId));
        BlockState previous = level.m_8055_(pos);
        // The default state is used whatever way the player faces; the game picks the state from
        // the placement, so a bed here always faces its default way.
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state);
        if (block instanceof BedBlock) {
            level.setBlock(pos.m_121945_(state.m_61143_(BedBlock.f_54117_)), state.setValue(BedBlock.f_49440_, BedPart.HEAD));
        }
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, player))) {
            level.setBlock(pos, previous);
            out.println("Placing was canceled");
            return;
        }
        out.println(player.m_36316_().getName() + " placed " + BuiltInRegistries.f_256975_.m_7981_(block) + " at " + text(pos));
    }

    private void attack(ServerPlayer player, int entityId) {
        Entity target = entity(entityId);
        player.attack(target);
        out.println(player.m_36316_().getName() + " attacked " + describe(target));
    }

    private void fire(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new GunFireEvent(player, LogicalSide.SERVER));
        out.println(player.m_36316_().getName() + " fired a gun");
    }

    private void shoot(ServerPlayer player, int entityId, float damage) {
        Entity target = entity(entityId);
        EntityHurtByGunEvent.Pre pre = new EntityHurtByGunEvent.Pre(target, player, damage, LogicalSide.SERVER);
        if (!MinecraftForge.EVENT_BUS.post(pre)) {
            DamageSource bullet = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.GENERIC), player);
            target.m_6469_(bullet, pre.getAmount());
            MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Post(target, player, pre.getAmount(), LogicalSide.SERVER));
        }
        out.println(player.m_36316_().getName() + " shot " + describe(target));
    }

    private void entities() {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity) {
                out.println(describe(entity));
            }
        }
    }

    private String describe(Entity entity) {
        String horde = entity.getPersistentData().m_128403_(HORDE_TAG) ? entity.getPersistentData().m_128342_(HORDE_TAG).toString() : "-";
        return String.format(Locale.ROOT, "#%d %s %.1f %.1f %.1f health=%.1f fire=%s horde=%s", entity.m_19879_(), entity.typeId(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity instanceof LivingEntity living ? living.getHealth() : 0.0F,
                entity.onFireFlag ? "yes" : "no", horde);
    }

    private void config(String[] words) {
        Screen screen = minecraft.f_91080_;
        if (words.length == 1) {
            ModContainer container = ModList.get().getModContainerById("they_are_legion").orElseThrow();
            Screen mods = new Screen(Component.m_237113_("Mods")) {
            };
            minecraft.m_91152_(mods);
            minecraft.m_91152_(container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow()
                    .screenFunction().apply(minecraft, mods));
        } else if (words[1].equals("type")) {
            widgets(screen, EditBox.class).get(Integer.parseInt(words[2]) - 1).m_94144_(String.join(" ", List.of(words).subList(3, words.length)));
        } else if (words[1].equals("save")) {
            buttons(screen, "Save").get(Integer.parseInt(words[2]) - 1).m_5691_();
        } else {
            buttons(screen, switch (words[1]) {
                case "next" -> ">";
                case "prev" -> "<";
                default -> "Done";
            }).forEach(button -> {
                if (button.f_93623_) {
                    button.m_5691_();
                }
            });
        }
        GuiGraphics graphics = new GuiGraphics();
        minecraft.f_91080_.m_88315_(graphics, 0, 0, 0.0F);
        out.println("Screen: " + minecraft.f_91080_.m_96636_().getString());
        graphics.lines().forEach(drawn -> out.println("  " + drawn));
    }

    private static <T> List<T> widgets(Screen screen, Class<T> type) {
        return screen.renderables().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static List<Button> buttons(Screen screen, String text) {
        return widgets(screen, Button.class).stream().filter(button -> button.m_6035_().getString().equals(text)).toList();
    }

    public void stop() throws Exception {
        if (stopped) {
            return;
        }
        stopped = true;
        server.saveAll();
        for (ModContainer container : mods) {
            container.getConfigs().forEach(ModConfig::save);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        out.println("Saved the world to " + gameDir.resolve("world") + " and stopped");
    }

    private Entity entity(int id) {
        for (Entity entity : level.m_8583_()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        throw new IllegalArgumentException("No entity " + id);
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }

    private static Vec3 vec(String[] words, int from) {
        return new Vec3(num(words[from]), num(words[from + 1]), num(words[from + 2]));
    }

    private static BlockPos pos(String[] words, int from) {
        return BlockPos.m_274446_(vec(words, from));
    }

    private static String text(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }
}
