package com.alvidor.client.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The title menu's Multiplayer opens the mod's server list, whose Back button and escape return to the title
 *  menu (each row's favicon texture closes). */
class ServerListBackTest {
    @Test
    void theServerListsBackReturnsToTheTitleMenu() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "press key.keyboard.escape", "click 225 190", "click 213 128");
        assertTrue(out.endsWith("screen: com.alvidor.client.menu.KenshiServerListScreen\n"), out);
        out = TestHost.lines(client, buf, "click 330 218", "click 213 128", "press key.keyboard.escape");
        assertTrue(out.contains("> click 330 218\nscreen: com.alvidor.client.menu.KenshiTitleScreen\n"), out);
        assertTrue(out.endsWith("screen: com.alvidor.client.menu.KenshiTitleScreen\n"), out);
    }
}
