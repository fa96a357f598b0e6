package com.alvidor.client.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.squad.SquadAiConfig;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Jobs 95, 100, 105 from the start: a window's widgets take the clicks the screen is given, and the keys of an operator's tools work in single player. */
class WindowWidgetsTest {
    @Test
    void thePauseMenuOpensTheBehaviourWindowWhoseToggleReachesTheServer() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        client.console(new BufferedReader(new StringReader(String.join("\n",
                "press key.keyboard.escape", "click 60 140", "click 100 88", "press key.keyboard.escape", "press key.alvidor.sdk_overlay"))));
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("screen: com.alvidor.client.menu.KenshiPauseScreen\n> click 60 140\nscreen: com.alvidor.client.ui.screens.BehaviorScreen"), out);
        // the first toggle (defend self, on by default) is switched off on the server
        assertFalse(SquadAiConfig.get(client.serverPlayer().f_8924_).get(client.serverPlayer().m_20148_(), SquadAiConfig.Toggle.DEFEND_SELF));
        // the operator's SDK key opens its overlay
        assertTrue(out.contains("screen: com.alvidor.client.sdk.SdkScreen"), out);
        assertFalse(out.contains("failed:"), out);
    }
}
