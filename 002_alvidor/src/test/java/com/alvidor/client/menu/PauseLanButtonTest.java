package com.alvidor.client.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The pause menu's "open to LAN" button opens the host's LAN screen (a screen of the host's, as its other menus' are). */
class PauseLanButtonTest {
    @Test
    void theLanButtonOpensTheLanScreen() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "press key.keyboard.escape", "click 260 165");
        assertTrue(out.contains("screen: net.minecraft.client.gui.screens.ShareToLanScreen"), out);
    }
}
