package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Main;
import org.junit.jupiter.api.Test;

/** Job 10: the client side of the start registers the mod's client commands. */
class ClientStartTest {
    @Test
    void clientCommandsAreRegistered() throws Exception {
        System.setProperty("alvidor.dist", "client");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main host = new Main(new PrintStream(buf, true, StandardCharsets.UTF_8), true);
        host.load();
        host.clientSetup();
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("(alvidor, CLIENT)"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bkenshi\\b.*"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bvoicefake\\b.*"), out);
    }
}
