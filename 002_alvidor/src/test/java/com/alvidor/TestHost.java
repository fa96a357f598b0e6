package com.alvidor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.EnterKenshiWorldPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.RacePreviewPacket;
import host.ClientHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Starts the host for tests: a server whose output is discarded, or the client side whose printed lines are read. */
public final class TestHost {
    private TestHost() {}

    /** A loaded host with its server started and run for the given ticks; what it prints is discarded. */
    public static Main server(int ticks) throws Exception {
        return server(ticks, new ByteArrayOutputStream());
    }

    /** A loaded host with its server started and run for the given ticks; what it prints goes to {@code out}. */
    public static Main server(int ticks, ByteArrayOutputStream out) throws Exception {
        Main h = new Main(new PrintStream(out, true, StandardCharsets.UTF_8), false);
        h.load();
        h.startServer(ticks);
        return h;
    }

    /**
     * A loaded host whose overworld is built from the Kenshi world preset ({@code alvidor:kenshi}), its server started
     * and ticked until the world's warmup has moved the world spawn to The Hub; what it prints goes to {@code out}.
     */
    public static Main kenshi(ByteArrayOutputStream out) throws Exception {
        Main h = new Main(new PrintStream(out, true, StandardCharsets.UTF_8), false);
        h.load();
        h.startServer(1, "alvidor:kenshi");
        long deadline = System.currentTimeMillis() + 180_000;
        while (h.server().m_129783_().m_220360_().m_123341_() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            h.tick();
        }
        return h;
    }

    /** The Kenshi world's host (see {@link #kenshi(ByteArrayOutputStream)}); what it prints is discarded. */
    public static Main kenshi() throws Exception {
        return kenshi(new ByteArrayOutputStream());
    }

    /**
     * What the program prints when it is started as a user starts it ({@code host.Main}, a dedicated server, with the
     * given game directory as its working folder), the lines typed on its console until its end.
     */
    public static String main(java.nio.file.Path gameDir, String... consoleLines) throws Exception {
        return start(gameDir, List.of(), consoleLines);
    }

    /** What the program prints when it is started as single player ({@code host.Main --client}), as {@link #main} does. */
    public static String clientMain(java.nio.file.Path gameDir, String... consoleLines) throws Exception {
        return start(gameDir, List.of("--client"), consoleLines);
    }

    private static String start(java.nio.file.Path gameDir, List<String> options, String... consoleLines) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.Main"));
        command.addAll(options);
        Process p = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write(String.join("\n", consoleLines).getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        org.junit.jupiter.api.Assertions.assertTrue(p.waitFor(5, java.util.concurrent.TimeUnit.MINUTES), out);
        return out;
    }

    /**
     * A new player in the Kenshi world's host, as a client plays the start: it logs in (to the race limbo), walks up to
     * the first race on show, picks it and enters the world at The Hub.
     */
    public static ServerPlayer enterAtTheHub(Main h, String name) {
        ServerPlayer player = h.join(name);
        for (Entity e : player.m_284548_().m_8583_()) {
            if (!(e instanceof KenshiMobBase m) || !RaceLimbo.isRosterNpc(m)) continue;
            player.m_6034_(m.m_20185_() + 2, m.m_20186_(), m.m_20189_());
            send(player, new RacePreviewPacket(m.m_19879_()));
            break;
        }
        send(player, new EnterKenshiWorldPacket());
        return player;
    }

    /** A stone floor under the block, r blocks round it (the stand-in's level holds no terrain), for mobs to walk on. */
    public static void floor(ServerLevel level, BlockPos at, int r) {
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) level.m_7731_(at.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
    }

    /** The client's packet as the server takes it off the wire from the player. */
    public static void send(ServerPlayer from, Object packet) {
        KenshiPackets.CHANNEL.handle(KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(packet)), new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, from));
    }

    /** The texts of the messages the player was sent, oldest first. */
    public static List<String> said(Player p) {
        return p.messages().stream().map(Component::getString).toList();
    }

    /** Runs the console lines on a started client and returns what they printed into {@code buf}; a failed line fails the test. */
    public static String lines(ClientHost client, ByteArrayOutputStream buf, String... lines) throws Exception {
        int from = buf.size();
        client.console(new BufferedReader(new StringReader(String.join("\n", lines))));
        byte[] all = buf.toByteArray();
        String out = new String(all, from, all.length - from, StandardCharsets.UTF_8);
        org.junit.jupiter.api.Assertions.assertFalse(out.contains("failed:"), out);
        return out;
    }

    /** What the host prints when it loads the mod as a client, starts the client and runs the given console lines. */
    public static String client(String... consoleLines) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        startClient(out).console(new BufferedReader(new StringReader(String.join("\n", consoleLines))));
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** A host loaded as a client with the client started (its player in the overworld of its own server), printing to {@code out}. */
    public static ClientHost startClient(PrintStream out) throws Exception {
        return startClient(out, null);
    }

    /** A host loaded as a client playing single player in a world of that preset (null: a plain one), printing to {@code out}. */
    public static ClientHost startClient(PrintStream out, String worldPreset) throws Exception {
        System.setProperty("alvidor.dist", "client");
        Main h = new Main(out, true);
        h.load();
        return ClientHost.start(h, out, 1, worldPreset);
    }

    /** Runs the game tests on the host's console (each is reported before the console returns) and asserts that each passed. */
    public static void gameTestsPass(Main host, ByteArrayOutputStream out, String... names) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String name : names) lines.append("test run ").append(name).append('\n');
        host.console(new BufferedReader(new StringReader(lines.toString())));
        String printed = out.toString(StandardCharsets.UTF_8);
        for (String name : names) org.junit.jupiter.api.Assertions.assertTrue(printed.contains(name + " passed"), printed);
    }
}
