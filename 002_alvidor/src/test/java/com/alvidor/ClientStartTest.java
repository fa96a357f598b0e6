package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 10: the client side of the start registers the mod's client commands. */
class ClientStartTest {
    @Test
    void clientCommandsAreRegistered() throws Exception {
        String out = TestHost.client();
        assertTrue(out.contains("(alvidor, CLIENT)"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bkenshi\\b.*"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bvoicefake\\b.*"), out);
    }
}
