package com.alvidor.client.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.client.gui.SquadState;
import com.alvidor.client.ui.screens.SquadsScreen;
import com.alvidor.entity.HumanEntity;
import com.alvidor.squad.SquadAiConfig;
import host.ClientHost;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** From the start, a window's widgets take the clicks the screen is given, and an operator's keys work in single player. */
class WindowWidgetsTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    private static String lines(String... lines) throws Exception {
        return TestHost.lines(client, buf, lines);
    }

    @Test
    void thePauseMenuOpensTheBehaviourWindowWhoseToggleReachesTheServer() throws Exception {
        String out = lines("press key.keyboard.escape", "click 60 140", "click 100 88", "press key.keyboard.escape", "press key.alvidor.sdk_overlay", "press key.keyboard.escape");
        assertTrue(out.contains("screen: com.alvidor.client.menu.KenshiPauseScreen\n> click 60 140\nscreen: com.alvidor.client.ui.screens.BehaviorScreen"), out);
        // the first toggle (defend self, on by default) is switched off on the server
        assertFalse(SquadAiConfig.get(client.serverPlayer().f_8924_).get(client.serverPlayer().m_20148_(), SquadAiConfig.Toggle.DEFEND_SELF));
        // the operator's SDK key opens its overlay
        assertTrue(out.contains("screen: com.alvidor.client.sdk.SdkScreen"), out);
    }

    /** The possess key on a mob the operator looks at puts the camera in it (on both sides); again, looking at none, leaves it. */
    @Test
    void thePossessKeyTakesOverTheMobLookedAt() throws Exception {
        lines("/tp Player 10 65 10", "/kenshi spawn human", "/tp Player 10 65 16", "look 10.3 66 10.3", "press key.alvidor.possess");
        ServerPlayer sp = client.serverPlayer();
        assertInstanceOf(HumanEntity.class, sp.m_8954_());
        assertSame(sp.m_8954_(), client.minecraft().m_91288_());
        lines("look 10 80 30", "press key.alvidor.possess");
        assertSame(sp, sp.m_8954_());
    }

    /** The squads window: a squad's header held while the server clears the squads (its sync empties the list) is drawn
     *  and let go over the city column without an error; the drag ends with its squad. */
    @Test
    void aSquadHeldWhileTheSquadsAreClearedIsLetGo() throws Exception {
        lines("/kenshi spawn squad 1", "/kenshi spawn squad 1", "press key.alvidor.squad_management");
        Screen squads = client.minecraft().f_91080_;
        assertInstanceOf(SquadsScreen.class, squads);
        assertTrue(squads.m_6375_(100, 128, 0)); // the second squad's header is taken
        lines("/kc");
        assertTrue(SquadState.squads.isEmpty());
        assertFalse(squads.m_6348_(300, 100, 0));
        lines("press key.keyboard.escape");
    }
}
