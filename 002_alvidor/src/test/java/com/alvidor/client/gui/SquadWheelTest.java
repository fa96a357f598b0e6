package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** The squad wheel, opened by its key, is drawn with the mouse over its top sector and a click there sends that stance to the player's squad. */
class SquadWheelTest {

    @Test
    void aClickOnTheWheelSendsItsStance() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String out = TestHost.lines(client, buf, "/kenshi spawn squad 2", "press key.alvidor.squad_wheel");
        assertTrue(out.contains("screen: com.alvidor.client.gui.SquadRadialMenuScreen"), out);
        TestHost.lines(client, buf, "click 240 60"); // the top sector, right of the wheel's centre (213, 120)
        Squad squad = PlayerSquadData.get(client.serverPlayer().f_8924_).getSquads(client.serverPlayer().m_20148_()).get(0);
        assertEquals(SquadOrder.Stance.ATTACK_ENEMIES, squad.getOrder().getStance());
    }
}
