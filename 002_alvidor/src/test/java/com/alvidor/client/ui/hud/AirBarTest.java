package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** HUD overlays: the player's air follows the server's, so the HUD's air bar stays hidden while her air is full, and shows once she stands in water over her head. */
class AirBarTest {
    @Test
    void theAirBarShowsOnlyOnceHerAirRunsDown() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "select x 0", "select x 0"); // a frame each, the HUD drawn
        assertFalse(HudHold.keep("air", false, System.currentTimeMillis()), "the air bar was drawn with full air");
        ServerPlayer sp = client.serverPlayer();
        int x = sp.m_146903_(), y = (int) Math.floor(sp.m_20186_()), z = sp.m_146907_();
        TestHost.lines(client, buf, "fill " + (x - 1) + " " + y + " " + (z - 1) + " " + (x + 1) + " " + (y + 2) + " " + (z + 1) + " minecraft:water", "select x 0", "select x 0", "select x 0");
        assertTrue(HudHold.keep("air", false, System.currentTimeMillis()), "no air bar in water, air " + sp.m_20146_() + " at " + sp.m_20182_());
    }
}
