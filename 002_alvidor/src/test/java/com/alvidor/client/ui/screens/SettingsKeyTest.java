package com.alvidor.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import org.junit.jupiter.api.Test;

/** Settings window: the settings key opens the settings window, whose first page shows the game's own camera
 *  options (their widgets, from the client's options) beside the mod's. */
class SettingsKeyTest {
    @Test
    void theSettingsKeyOpensTheSettingsWindow() throws Exception {
        String out = TestHost.client("press key.alvidor.settings");
        assertTrue(out.contains("screen: com.alvidor.client.ui.screens.SettingsScreen"), out);
        assertFalse(out.contains("failed:"), out);
    }
}
