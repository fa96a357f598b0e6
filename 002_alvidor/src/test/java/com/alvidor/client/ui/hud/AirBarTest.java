package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Job 94 (HUD overlays): the player's air follows the server's, so the HUD's air bar stays hidden while her air is full. */
class AirBarTest {
    @Test
    void fullAirShowsNoAirBar() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "select x 0", "select x 0"); // a frame each, the HUD drawn
        assertFalse(HudHold.keep("air", false, System.currentTimeMillis()), "the air bar was drawn with full air");
    }
}
