package com.alvidor.client.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The player's death opens the mod's death screen; once its buttons wake (its ticks), "new game" respawns the player and closes it. */
class DeathScreenTest {
    @Test
    void deathOpensTheDeathScreenWhoseNewGameRespawns() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        client.console(new BufferedReader(new StringReader("/kenshi debug player damage head 200")));
        for (int i = 0; i < 100 && !client.serverPlayer().m_21224_(); i++) client.tick(); // the destroyed head kills on the player's tick
        for (int i = 0; i < 20; i++) client.tick();
        assertInstanceOf(KenshiDeathScreen.class, client.minecraft().f_91080_);
        client.console(new BufferedReader(new StringReader("click 285 184"))); // "new game"
        assertNull(client.minecraft().f_91080_);
        assertTrue(client.serverPlayer().m_6084_());
        assertFalse(buf.toString(StandardCharsets.UTF_8).contains("failed:"), buf.toString(StandardCharsets.UTF_8));
    }
}
