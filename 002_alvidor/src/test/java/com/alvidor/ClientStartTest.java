package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.client.anim.KenshiAnimEngine;
import org.junit.jupiter.api.Test;

/** The client's start registers the mod's client commands; they run from the client console
 *  (each followed by a client tick), and a value out of range is refused and changes nothing. */
class ClientStartTest {
    @Test
    void clientCommandsRunFromTheConsole() throws Exception {
        String out = TestHost.client("kenshi anim speed 2", "kenshi anim speed 20");
        assertTrue(out.contains("(alvidor, CLIENT)"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bkenshi\\b.*"), out);
        assertTrue(out.matches("(?s).*client command roots: .*\\bvoicefake\\b.*"), out);
        assertTrue(out.contains("темп шага x2.0"), out);
        assertTrue(out.contains("Float must not be more than 10.0, found 20.0"), out);
        assertEquals(2.0f, KenshiAnimEngine.stepSpeed);
        assertFalse(out.contains("failed:"), out);
    }
}
