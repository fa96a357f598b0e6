package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.production.StationMenu;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The use key on a station opens its menu on the server, and the client its screen over its own copy of the menu (read from the extra data the server wrote); escape closes both. */
class StationScreenTest {
    @Test
    void theUseKeyOnAStationOpensItsScreen() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        client.console(new java.io.BufferedReader(new java.io.StringReader(String.join("\n",
                "/setblock 200 64 200 alvidor:manual_iron_refinery", "/tp Player 200 64 203", "look 200.5 64.5 200.5", "press key.use"))));
        String out = buf.toString(StandardCharsets.UTF_8);
        assertInstanceOf(StationScreen.class, client.minecraft().f_91080_, out);
        StationMenu menu = assertInstanceOf(StationMenu.class, client.minecraft().f_91074_.f_36096_);
        assertEquals(new BlockPos(200, 64, 200), menu.pos);
        assertEquals(client.serverPlayer().f_36096_.f_38840_, menu.f_38840_);
        client.console(new java.io.BufferedReader(new java.io.StringReader("press key.keyboard.escape")));
        assertSame(client.serverPlayer().f_36095_, client.serverPlayer().f_36096_);
        assertFalse(out.contains("failed:"), out);
    }
}
