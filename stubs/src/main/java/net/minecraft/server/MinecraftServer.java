// Stand-in for Minecraft's MinecraftServer (host class; no registry serves Minecraft): the server with its players and levels.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements net.minecraft.commands.CommandSource {
    private final PlayerList playerList = new PlayerList(this);
    private final boolean dedicated;
    private final net.minecraft.world.level.storage.PrimaryLevelData worldData = new net.minecraft.world.level.storage.PrimaryLevelData();
    private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();
    // Where the server's own messages go (the host's console).
    private java.util.function.Consumer<String> console = System.out::println;

    public MinecraftServer() { this(false); }

    /** A server; the host's is a dedicated one. */
    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        latest = this;
    }

    // The server made last: the one running (the host runs one at a time).
    private static MinecraftServer latest;

    /** Stand-in helper: the server running (the last one made), or null. */
    public static MinecraftServer running() { return latest; }

    /** Sets where the server's messages are printed. */
    public void setConsole(java.util.function.Consumer<String> console) { this.console = console; }

    /** A message to the server's console: printed there. */
    public void m_213846_(net.minecraft.network.chat.Component message) { console.accept(message.getString()); }
    /** As a command source, the server takes success and failure feedback, and tells the operators. */
    public boolean m_6999_() { return true; }
    public boolean m_7028_() { return true; }
    public boolean m_6102_() { return true; }

    /** The permission level of the profile: an operator's is 4 (the server's operator level), anyone else's 0. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; }
    private final List<ServerLevel> levels = new ArrayList<>();

    public PlayerList m_6846_() {
        return playerList;
    }

    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();

    public net.minecraft.world.level.GameRules m_129900_() {
        return gameRules;
    }

    /** The host adds the levels it starts, the overworld first. */
    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** The overworld: the first level. */
    public ServerLevel m_129783_() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    /** The level of a dimension, or null. */
    public ServerLevel m_129880_(net.minecraft.resources.ResourceKey<?> key) {
        for (ServerLevel l : levels) if (key.equals(l.m_46472_())) return l;
        return null;
    }

    /** Mojang name of m_6846_, used by a few files. */
    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Mojang name of m_129783_, used by a few files. */
    public ServerLevel overworld() {
        return m_129783_();
    }

    /** Mojang name of m_129880_, used by a few files. */
    public ServerLevel getLevel(net.minecraft.resources.ResourceKey<?> key) {
        return m_129880_(key);
    }

    /** Every level of the server. */

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }
    /* members written from the mod's callers */
    public int m_129921_() { return tickCount; }
    // The server's tick count, run on by the host each tick.
    private int tickCount;
    /** One tick of the host: the tasks other threads handed to the server run first. */
    public void tickCount() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
    }
    // Tasks handed to the server from other threads, run on the host's next tick.
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    // The thread the server runs on: the one that made it.
    private final Thread serverThread = Thread.currentThread();
    public boolean m_6982_() { return dedicated; }
    public net.minecraft.world.level.storage.PrimaryLevelData m_129910_() { return worldData; }
    /** getServerDirectory: the game directory. */
    public java.io.File m_6237_() { return net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().toFile(); }
    /** getCommands: the server's command tree, which the host's console runs its lines through. */
    public net.minecraft.commands.Commands m_129892_() { return commands; }
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    /** getAverageTickTime: the mean length of the last 100 ticks, in milliseconds. */
    public float m_129903_() {
        int n = Math.min(ticksTimed, tickTimes.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0.0F : sum / (float) n / 1_000_000.0F;
    }
    // The length of the last 100 ticks in nanoseconds (a ring), and how many ticks were timed.
    private final long[] tickTimes = new long[100];
    private int ticksTimed;
    /** The host's tick took this long. */
    public void tickTook(long nanos) { tickTimes[ticksTimed++ % tickTimes.length] = nanos; }
    public long m_7416_() { return 0L; }
    /** Runs the task now on the server's thread; from another thread it waits for the server's next tick. */
    public void execute(java.lang.Runnable a0) { if (Thread.currentThread() == serverThread) a0.run(); else tasks.add(a0); }
    public net.minecraft.server.players.GameProfileCache m_129927_() { return profileCache; }
    /** isRunning: from its start until it halts. */
    public boolean m_130010_() { return running; }
    private volatile boolean running = true;
    /** getLootData: the loot tables the data packs give. */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() { return lootData; }
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();
    /** isSameThread: whether this is the server's thread. */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    /** createCommandSourceStack: the server itself as the source, permission level 4, at the overworld's spawn, named "Server". */
    public net.minecraft.commands.CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        net.minecraft.core.BlockPos spawn = overworld == null ? net.minecraft.core.BlockPos.f_121853_ : overworld.m_220360_();
        return new net.minecraft.commands.CommandSourceStack(this, new net.minecraft.world.phys.Vec3(spawn.m_123341_(), spawn.m_123342_(), spawn.m_123343_()), 4, this, null);
    }
    /** getScoreboard: the server's one scoreboard, which its levels share. */
    public net.minecraft.world.scores.Scoreboard m_129896_() { return scoreboard; }
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    public boolean m_7779_(com.mojang.authlib.GameProfile a0) { return false; }
    /** tell: the task waits for the server's next tick, from any thread. */
    public void m_6937_(net.minecraft.server.TickTask a0) { tasks.add(a0); }
    /** halt: the server stops running. */
    public void halt(boolean a0) { running = false; }
    /** getStructureManager: the server's structure templates. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_236738_() { return structureTemplates; }
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    /* end of members written from callers */
    private net.minecraft.util.profiling.ProfilerFiller f_129754_;

    /**
     * The folder of a level resource. The mod reads every resource it names as the world's own folder
     * (it appends its "alvidor/..." paths and marker files there): GAMEDIR/world, created when first asked for.
     */
    public java.nio.file.Path m_129843_(net.minecraft.world.level.storage.LevelResource a0) {
        java.nio.file.Path dir = net.minecraftforge.fml.loading.FMLPaths.GAMEDIR.get().resolve("world");
        try {
            java.nio.file.Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return dir;
    }

}
