package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alvidor.TestHost;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.HudPos;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The HUD editor (settings, HUD tab, layout) keeps a save, and Close undoes a move made after it. */
class HudEditorRollbackTest {
    @Test
    void closingAfterAMoveBeyondTheSaveKeepsTheSavedPlace() throws Exception {
        // the layout file is written: this class's game folder is its own
        System.setProperty("alvidor.gamedir", Files.createTempDirectory("hudedit").toString());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "press key.alvidor.settings", "click 190 10", "click 75 130", "mouse 200 120");
        assertTrue(out.contains("screen: com.alvidor.client.ui.screens.HudEditorScreen"), out);
        int[] r = HudPos.lastRect("effects_hud");
        assertNotNull(r, "the effects layer reported no place to the editor");
        int x = r[0] + r[2] / 2, y = r[1] + r[3] / 2;
        // the effects layer moves 20 to the right and is saved there (the bar's Save: x 80..166, y 13)
        TestHost.lines(client, buf, "drag " + x + " " + y + " " + (x + 20) + " " + y, "click 100 18");
        double[] saved = HudLayoutConfig.offset("effects_hud");
        assertTrue(saved[0] != 0, "the move did not take");
        // moved again, then Close (x 260..346) without a save
        TestHost.lines(client, buf, "drag " + (x + 20) + " " + y + " " + (x + 40) + " " + y);
        assertTrue(HudLayoutConfig.offset("effects_hud")[0] != saved[0], "the second move did not take");
        out = TestHost.lines(client, buf, "click 280 18");
        assertTrue(out.contains("screen: com.alvidor.client.ui.screens.SettingsScreen"), out);
        assertArrayEquals(saved, HudLayoutConfig.offset("effects_hud"), "the unsaved move stayed after Close");
    }
}
