package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import host.Main;

import org.junit.jupiter.api.Test;

/** A second {@code join} of a name online disconnects the first player before the new one joins, as the host's login does. */
class DuplicateLoginTest {

    @Test
    void secondJoinDisconnectsTheFirst() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader("join Ana\njoin Ana\n")));
        assertEquals(1, h.server().m_6846_().m_11314_().size());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Ana lost connection: You logged in from another location"));
    }
}
