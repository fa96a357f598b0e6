package com.alvidor.client.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings window: the settings key opens the settings window, whose first page shows the game's own camera
 *  options (their widgets, from the client's options) beside the mod's. */
class SettingsKeyTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @Test
    void theSettingsKeyOpensTheSettingsWindow() throws Exception {
        String out = TestHost.lines(client, buf, "press key.alvidor.settings", "press key.keyboard.escape");
        assertTrue(out.contains("screen: com.alvidor.client.ui.screens.SettingsScreen"), out);
        assertFalse(out.contains("failed:"), out);
    }

    /** The first character typed in the search box makes the window build every page anew; typing goes on after it. */
    @Test
    void typingInTheSearchBoxGoesOnPastTheFirstCharacter() throws Exception {
        TestHost.lines(client, buf, "press key.alvidor.settings");
        EditBox box = searchBox(client.minecraft().f_91080_);
        TestHost.lines(client, buf, "click " + (box.m_252754_() + 2) + " " + (box.m_252907_() + 2));
        client.minecraft().f_91080_.m_5534_('f', 0);
        client.tick();
        client.minecraft().f_91080_.m_5534_('o', 0);
        box = searchBox(client.minecraft().f_91080_);
        String typed = box.m_94155_();
        box.m_94144_("");
        TestHost.lines(client, buf, "press key.keyboard.escape");
        assertEquals("fo", typed);
    }

    private static EditBox searchBox(Screen s) {
        return (EditBox) s.m_6702_().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
    }
}
