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

/** The squad wheel held open by its key sends the stance under the mouse when the key is let go (it asks the window whether the key is down). */
class SquadWheelHoldTest {

    @Test
    void lettingGoOfTheHeldKeySendsTheStanceUnderTheMouse() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/kenshi spawn squad 2", "hold key.alvidor.squad_wheel 3", "mouse 240 60");
        String out = TestHost.lines(client, buf, "mouse 240 60", "mouse 240 60"); // the key goes up; the next frame sees it
        assertTrue(out.contains("screen: none"), out);
        Squad squad = PlayerSquadData.get(client.serverPlayer().f_8924_).getSquads(client.serverPlayer().m_20148_()).get(0);
        assertEquals(SquadOrder.Stance.ATTACK_ENEMIES, squad.getOrder().getStance());
    }
}
