package com.alvidor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Main;

/** Starts the host for tests: a server whose output is discarded, or the client side whose printed lines are read. */
public final class TestHost {
    private TestHost() {}

    /** A loaded host with its server started and run for the given ticks; what it prints is discarded. */
    public static Main server(int ticks) throws Exception {
        Main h = new Main(new PrintStream(new ByteArrayOutputStream()), false);
        h.load();
        h.startServer(ticks);
        return h;
    }

    /**
     * A loaded host whose overworld is built from the Kenshi world preset ({@code alvidor:kenshi}), its server started
     * and ticked until the world's warmup has moved the world spawn to The Hub; what it prints goes to {@code out}.
     */
    public static Main kenshi(PrintStream out) throws Exception {
        Main h = new Main(out, false);
        h.load();
        h.startServer(1, "alvidor:kenshi");
        long deadline = System.currentTimeMillis() + 60_000;
        while (h.server().m_129783_().m_220360_().m_123341_() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            h.tick();
        }
        return h;
    }

    /** The Kenshi world's host (see {@link #kenshi(PrintStream)}); what it prints is discarded. */
    public static Main kenshi() throws Exception {
        return kenshi(new PrintStream(new ByteArrayOutputStream()));
    }

    /** What the host prints when it loads the mod as a client and runs the client setup. */
    public static String client() throws Exception {
        System.setProperty("alvidor.dist", "client");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main h = new Main(new PrintStream(buf, true, StandardCharsets.UTF_8), true);
        h.load();
        h.clientSetup();
        return buf.toString(StandardCharsets.UTF_8);
    }
}
