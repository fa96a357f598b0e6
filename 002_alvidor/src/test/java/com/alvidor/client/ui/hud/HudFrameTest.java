/*
 * Starts a client host, opens the settings window with the mod's key, clicks through to the HUD
 * layout editor and moves the mouse so frames are drawn, then requires HudPos to hold a rectangle
 * for the effects layer that the editor places.
 */
package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.client.gui.HudPos;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Each frame draws the HUD's layers, so the HUD editor (settings, HUD tab, layout) finds where the effects layer is. */
class HudFrameTest {
    @Test
    void theHudEditorFindsTheEffectsLayer() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // The two clicks follow settings, HUD tab, layout at fixed screen coordinates, so a change
        // to those screens' layout moves them.
        String out = TestHost.lines(client, buf, "press key.alvidor.settings", "click 190 10", "click 75 130", "mouse 200 120");
        assertTrue(out.contains("screen: com.alvidor.client.ui.screens.HudEditorScreen"), out);
        assertNotNull(HudPos.lastRect("effects_hud"), "the effects layer reported no place to the editor");
    }
}
