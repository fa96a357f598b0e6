package com.alvidor.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.alvidor.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings: the client's settings are read at the login (Forge's logging-in event), so a setting changed in one
 *  session is saved and the next session plays with it. */
class ClientSettingsKeptTest {
    @Test
    void aSettingChangedInOneSessionHoldsInTheNext(@TempDir Path game) throws Exception {
        String first = TestHost.clientMain(game, "kenshi anim", "kenshi anim speed 2");
        assertTrue(first.contains("общий темп x1.70"), first); // the settings' default step speed
        String second = TestHost.clientMain(game, "kenshi anim");
        assertTrue(second.contains("общий темп x2.00"), second);
    }
}
