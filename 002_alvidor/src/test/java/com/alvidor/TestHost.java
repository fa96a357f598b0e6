package com.alvidor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import host.ClientHost;
import host.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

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

    /** The texts of the messages the player was sent, oldest first. */
    public static List<String> said(Player p) {
        return p.messages().stream().map(Component::getString).toList();
    }

    /** What the host prints when it loads the mod as a client, starts the client and runs the given console lines. */
    public static String client(String... consoleLines) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        startClient(out).console(new BufferedReader(new StringReader(String.join("\n", consoleLines))));
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** A host loaded as a client with the client started (its player in the overworld), printing to {@code out}. */
    public static ClientHost startClient(PrintStream out) throws Exception {
        System.setProperty("alvidor.dist", "client");
        Main h = new Main(out, true);
        h.load();
        return ClientHost.start(h, out);
    }
}
