// Host example (stands in for the Forge loader and a dedicated server, which no registry serves): it does
// Forge's part in loading the mod and no more, prints what the mod registered, then runs console commands.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegistryManager;

/**
 * Starts the mod found on the class path: {@code host.Main} runs a dedicated server and reads console
 * commands from standard input; {@code host.Main --client} starts the game client instead, as single player
 * ({@link ClientHost}: client setup, the server in the same program, the local player joined to it, client commands,
 * the player's commands, looks and key presses on the console; nothing is drawn).
 * {@code --ticks N} sets how many server ticks run before the console; {@code --world ID} builds the overworld from
 * that world preset (a dedicated server's level type, e.g. {@code alvidor:kenshi}); {@code --gameDir DIR} sets the game
 * directory (default the working folder), where the configs ({@code config/}), the world and the logs are kept.
 */
public final class Main {
    private final PrintStream out;
    private final boolean client;
    private IEventBus modBus;
    private ModContainer container;
    private MinecraftServer server;
    private Commands commands;
    private java.util.Map<String, net.minecraftforge.client.gui.overlay.IGuiOverlay> guiOverlays = java.util.Map.of();

    public Main(PrintStream out, boolean client) {
        this.out = out;
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        boolean client = a.contains("--client");
        System.setProperty("alvidor.dist", client ? "client" : "dedicated_server");
        int ticks = a.contains("--ticks") ? Integer.parseInt(a.get(a.indexOf("--ticks") + 1)) : 20;
        String world = a.contains("--world") ? a.get(a.indexOf("--world") + 1) : null;
        if (a.contains("--gameDir")) System.setProperty("alvidor.gamedir", a.get(a.indexOf("--gameDir") + 1));
        Main host = new Main(System.out, client);
        host.load();
        if (client) {
            ClientHost game = ClientHost.start(host, System.out, ticks, world);
            host.printRegistrations();
            game.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut()); // the client leaves its world
        } else {
            host.startServer(ticks, world);
            host.printRegistrations();
            host.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
        host.stopServer();
    }

    /** Forge's loading: construct the mod, register its subscribers, fire registration, config and setup. */
    public void load() throws Exception {
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod class on the class path"));
        String modId = modClass.getAnnotation(Mod.class).value();
        applyStaticInitHooks();
        container = new ModContainer(modId, "1.0.0");
        ModLoadingContext.get().setActiveContainer(container);
        modBus = container.getEventBus();
        Dist dist = FMLEnvironment.dist;
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        modClass.getDeclaredConstructor().newInstance();
        for (Class<?> c : classes) if (c.isAnnotationPresent(GameTestHolder.class)) GameTestRegistry.register(c);
        out.println("constructed " + modClass.getName() + " (" + modId + ", " + dist + ")");
        VanillaEntries.register();
        RegistryManager.ACTIVE.postRegisterEvents(modBus);
        for (ModConfig config : container.getConfigs()) {
            // Forge reads the common configs, and on a client the client ones, from the game directory's config folder
            if (config.getType() == ModConfig.Type.COMMON || config.getType() == ModConfig.Type.CLIENT && client)
                config.load(net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get(), out::println);
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityAttributeModificationEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        modBus.post(new net.minecraftforge.event.entity.SpawnPlacementRegisterEvent());
    }

    /** The client-side registration events; nothing is drawn. */
    public void clientSetup() {
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        List<String> menus = new ArrayList<>();
        net.minecraft.client.gui.screens.MenuScreens.bindings().keySet().forEach(t -> menus.add(idOf(net.minecraftforge.registries.ForgeRegistries.MENU_TYPES, t)));
        out.println("menu screens: " + String.join(" ", menus));
        var keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
        clientEvent(modBus, keys);
        List<String> keyNames = new ArrayList<>();
        for (net.minecraft.client.KeyMapping k : keys.getMappings()) keyNames.add(k.m_90860_());
        out.println("key mappings: " + String.join(" ", keyNames));
        var renderers = new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers();
        clientEvent(modBus, renderers);
        List<String> entityIds = new ArrayList<>();
        renderers.getEntityRenderers().keySet().forEach(t -> entityIds.add(idOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES, t)));
        out.println("entity renderers: " + String.join(" ", entityIds));
        List<String> blockEntityIds = new ArrayList<>();
        renderers.getBlockEntityRenderers().keySet().forEach(t -> blockEntityIds.add(idOf(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES, t)));
        out.println("block entity renderers: " + String.join(" ", blockEntityIds));
        var layers = new net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions();
        clientEvent(modBus, layers);
        List<String> layerNames = new ArrayList<>();
        layers.getLayerDefinitions().keySet().forEach(l -> layerNames.add(String.valueOf(l)));
        out.println("layer definitions: " + String.join(" ", layerNames));
        var overlays = new net.minecraftforge.client.event.RegisterGuiOverlaysEvent();
        clientEvent(modBus, overlays);
        out.println("gui overlays: " + String.join(" ", overlays.getOverlays().keySet()));
        guiOverlays = overlays.getOverlays();
        var particles = new net.minecraftforge.client.event.RegisterParticleProvidersEvent();
        clientEvent(modBus, particles);
        List<String> particleIds = new ArrayList<>();
        particles.getProviders().keySet().forEach(t -> particleIds.add(idOf(net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES, t)));
        out.println("particle providers: " + String.join(" ", particleIds));
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null) mc.f_91061_.register(particles.getProviders());
        var effects = new net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent();
        clientEvent(modBus, effects);
        out.println("dimension effects: " + effects.getEffects().keySet().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(" ")));
        var shaders = new net.minecraftforge.client.event.RegisterShadersEvent(mc == null ? null : mc.m_91098_());
        clientEvent(modBus, shaders);
        out.println("shaders: " + shaders.getShaders().size());
        var colors = List.of(new net.minecraftforge.client.event.RegisterColorHandlersEvent.Block(), new net.minecraftforge.client.event.RegisterColorHandlersEvent.Item());
        for (var c : colors) clientEvent(modBus, c);
        out.println("colour handlers: " + colors.get(0).getColors().size() + " blocks, " + colors.get(1).getColors().size() + " items");
        var reload = new net.minecraftforge.client.event.RegisterClientReloadListenersEvent();
        clientEvent(modBus, reload);
        // the client's first resource load runs the listeners over its resources
        int ran = 0;
        for (Object l : reload.getListeners()) {
            try {
                if (l instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener r && mc != null) r.m_6213_(mc.m_91098_());
                else if (l instanceof net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener r && mc != null) r.reload(mc.m_91098_());
                else continue;
                ran++;
            } catch (RuntimeException e) {
                out.println("client reload listener " + l.getClass().getName() + " failed: " + e);
            }
        }
        out.println("client reload listeners: " + ran + " of " + reload.getListeners().size() + " ran");
        var clientCommands = new net.minecraftforge.client.event.RegisterClientCommandsEvent();
        clientEvent(MinecraftForge.EVENT_BUS, clientCommands);
        List<String> roots = new ArrayList<>();
        for (CommandNode<CommandSourceStack> n : clientCommands.getDispatcher().getRoot().getChildren()) roots.add(n.getName());
        out.println("client command roots: " + String.join(" ", roots));
    }

    /** The id an entry is registered under, or the entry itself for one outside the registry (a host kind). */
    private static <V> String idOf(net.minecraftforge.registries.IForgeRegistry<V> registry, V entry) {
        net.minecraft.resources.ResourceLocation id = registry.getKey(entry);
        return id != null ? id.toString() : String.valueOf(entry);
    }

    /** Posts one client registration event; a handler that needs more of the game than the stand-in has is reported. */
    private void clientEvent(IEventBus bus, net.minecraftforge.eventbus.api.Event event) {
        String name = event.getClass().getName().replace('$', '.');
        try {
            bus.post(event);
            out.println("client event " + name + ": " + ((EventBus) bus).listenerCount(event.getClass()) + " listeners ran");
        } catch (RuntimeException | LinkageError e) {
            out.println("client event " + name + ": a listener failed: " + e);
        }
    }

    /** A dedicated server with a plain overworld: see {@link #startServer(int, String)}. */
    public void startServer(int ticks) {
        startServer(ticks, null);
    }

    /**
     * A dedicated server (the client's own, integrated one when the host is a client) with an overworld (a plain one,
     * or built from the world preset {@code worldPreset}) and a level for each dimension the data declares: commands,
     * start, level load, then some ticks.
     */
    public void startServer(int ticks, String worldPreset) {
        server = client ? new net.minecraft.client.server.IntegratedServer() : new MinecraftServer(true);
        server.setConsole(out::println);
        ServerLevel overworld = worldPreset == null ? new ServerLevel(server, Level.f_46428_) : Worlds.overworld(server, worldPreset);
        server.addLevel(overworld);
        Worlds.dimensions(server).forEach(server::addLevel);
        server.m_278653_().reload(DataPacks.load(out));
        commands = server.m_129892_();
        GameCommands.register(commands.getDispatcher(), this::tick);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), null));
        net.minecraftforge.server.ServerLifecycleHooks.currentServer = server;
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        for (int i = 0; i < ticks; i++) tick();
        out.println("server started, " + ticks + " ticks");
    }

    /** The server stops when the console ends (a dedicated one, or single player's): Forge's stopping event, its players leave, the halt, the stopped event. */
    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) leave(player.m_36316_().getName());
        server.halt(false);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(server));
        net.minecraftforge.server.ServerLifecycleHooks.currentServer = null;
    }

    /** One server tick: time runs on; inside the server tick's start and end, each level's tick events enclose its entities' tick (a player's posts its player tick events), then the running game tests tick. */
    public void tick() {
        long start = System.nanoTime();
        server.tickCount();
        for (ServerLevel level : server.m_129785_()) level.tickTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        net.minecraft.gametest.framework.GameTestTicker.SINGLETON.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        server.tickTook(System.nanoTime() - start);
    }

    public void printRegistrations() {
        out.println("registry entries:");
        new TreeMap<>(RegistryManager.ACTIVE.entryCounts()).forEach((k, v) -> out.println("  " + k + ": " + v));
        printListeners("forge bus", MinecraftForge.EVENT_BUS);
        printListeners("mod bus", modBus);
        for (SimpleChannel ch : NetworkRegistry.channels()) {
            out.println("channel " + ch.name() + ": " + ch.messages().size() + " messages");
            for (SimpleChannel.Message<?> m : ch.messages()) out.println("  " + m.index() + " " + m.type().getSimpleName());
        }
        if (commands != null) {
            List<String> roots = new ArrayList<>();
            for (CommandNode<CommandSourceStack> n : commands.getDispatcher().getRoot().getChildren()) roots.add(n.getName());
            out.println("command roots: " + String.join(" ", roots));
        }
    }

    private void printListeners(String name, IEventBus bus) {
        Map<String, Integer> counts = ((EventBus) bus).listenerCounts();
        out.println("listeners on the " + name + ":");
        new TreeMap<>(counts).forEach((k, v) -> out.println("  " + k + ": " + v));
    }

    /** Runs one console command as an operator and returns its result (0 when it failed). */
    public int run(String line) {
        CommandSource console = new CommandSource() {
            @Override public void m_213846_(Component message) { out.println(message.getString()); }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return true; }
        };
        CommandSourceStack source = new CommandSourceStack(console, Vec3.f_82478_, 4, server, null);
        return commands.m_230957_(source, line);
    }

    public void console(BufferedReader in) throws IOException {
        out.println("type a command, e.g. kenshi; end with EOF");
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            out.println("> " + line);
            consoleLine(line);
            tick();
        }
    }

    /**
     * One console line, as the server console runs it: {@code join}, {@code op}, {@code leave}, {@code as}, a joined
     * player's action ({@link Interact}), else a command run as an operator (the game's {@code give}, {@code tp}...).
     */
    public void consoleLine(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("join") && words.length == 2) join(words[1]);
        else if (words[0].equals("op") && words.length == 2) op(words[1]);
        else if (words[0].equals("leave") && words.length == 2) leave(words[1]);
        else if (words[0].equals("as") && words.length == 3) runAs(words[1], words[2]);
        else if (!Interact.console(server, out, line.trim())) run(line.trim());
    }

    /** Runs one command typed by the named player: with the player's own command source (what the player is sent is printed). */
    public int runAs(String name, String line) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            out.println("no player " + name + " is online");
            return 0;
        }
        return commands.m_230957_(player.m_20203_(), line);
    }

    /** As a dedicated server's console does: the named player becomes an operator (level 4). */
    public void op(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            out.println("no player " + name + " is online");
            return;
        }
        server.m_6846_().m_5749_(player.m_36316_());
        out.println("Made " + name + " a server operator");
    }

    /** The named player logs out: the player list removes it (Forge's logout event, its data saved). */
    public void leave(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            out.println("no player " + name + " is online");
            return;
        }
        server.m_6846_().m_11286_(player);
        out.println(name + " left the game");
    }

    /**
     * Forge's part of a login, plainly: a player of this name (offline UUID from the name, survival)
     * at the overworld's spawn position, placed in the player list (which loads the data it had when it
     * last left) and the level over a connection that is up, then the login event. A player of that UUID
     * already online is disconnected first ("logged in from another location"), as the host's login does.
     */
    public ServerPlayer join(String name) {
        return join(name, new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND, new io.netty.channel.embedded.EmbeddedChannel()));
    }

    /** A login over that connection (see {@link #join(String)}). */
    public ServerPlayer join(String name, net.minecraft.network.Connection connection) {
        ServerPlayer online = server.m_6846_().m_11259_(UUIDUtil.m_235879_(name));
        if (online != null) {
            server.m_6846_().m_11286_(online);
            out.println(name + " lost connection: You logged in from another location");
        }
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(UUIDUtil.m_235879_(name), name));
        player.m_7678_(overworld.m_220360_().m_123341_() + 0.5, overworld.m_220360_().m_123342_(), overworld.m_220360_().m_123343_() + 0.5, 0.0F, 0.0F);
        server.m_6846_().m_11261_(connection, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println(name + " joined the game");
        return player;
    }

    /**
     * No mixin transformer runs here. The mixins that hook the end of a host class's static
     * initializer ({@code @Inject(method = "<clinit>", at = @At("TAIL"))}) are run once, as the
     * game's bootstrap would; the other mixins are not applied.
     */
    private void applyStaticInitHooks() throws Exception {
        var in = Main.class.getClassLoader().getResourceAsStream("alvidor.mixins.json");
        if (in == null) return;
        com.google.gson.JsonObject cfg = com.google.gson.JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = cfg.get("package").getAsString();
        List<String> names = new ArrayList<>();
        for (String list : new String[]{"mixins", "server", client ? "client" : "server"})
            if (cfg.has(list)) cfg.getAsJsonArray(list).forEach(e -> names.add(e.getAsString()));
        for (String name : names) {
            Class<?> mixin;
            try {
                mixin = Class.forName(pkg + "." + name, false, Main.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            for (java.lang.reflect.Method m : mixin.getDeclaredMethods()) {
                if (!hooksStaticInit(m)) continue;
                m.setAccessible(true);
                m.invoke(null, new Object[m.getParameterCount()]);
                out.println("static-init hook " + mixin.getSimpleName() + "." + m.getName());
            }
        }
    }

    /** An {@code @Inject} (the Mixin library's annotation, read by name) on a static initializer. */
    private static boolean hooksStaticInit(java.lang.reflect.Method m) throws Exception {
        for (Annotation a : m.getAnnotations()) {
            if (!a.annotationType().getName().equals("org.spongepowered.asm.mixin.injection.Inject")) continue;
            String[] methods = (String[]) a.annotationType().getMethod("method").invoke(a);
            return Arrays.asList(methods).contains("<clinit>");
        }
        return false;
    }

    /** The classes in the directories of the class path (the mod's build output). */
    private static List<Class<?>> modClasses() throws IOException {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path dir = Path.of(entry);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = dir.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    if (name.startsWith("host.")) continue;
                    try {
                        Class<?> c = Class.forName(name, false, loader);
                        if (hasAny(c, Mod.class, Mod.EventBusSubscriber.class, GameTestHolder.class)) out.add(c);
                    } catch (LinkageError | ClassNotFoundException e) {
                        // a class the stand-in cannot load is not a mod entry point
                    }
                }
            }
        }
        return out;
    }

    @SafeVarargs
    private static boolean hasAny(Class<?> c, Class<? extends Annotation>... types) {
        for (Class<? extends Annotation> t : types) if (c.isAnnotationPresent(t)) return true;
        return false;
    }

    public MinecraftServer server() { return server; }

    public Commands commands() { return commands; }

    public IEventBus modBus() { return modBus; }
    /** The GUI overlays the mod registered, in order (the client's HUD draws them each frame). */
    public java.util.Map<String, net.minecraftforge.client.gui.overlay.IGuiOverlay> guiOverlays() { return guiOverlays; }
}
