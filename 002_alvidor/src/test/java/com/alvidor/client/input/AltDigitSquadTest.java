package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.client.gui.SquadState;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Keys: a key pressed while alt is held comes with alt's modifier, so Alt+3 selects the second squad and
 *  leaves the hotbar's slot as it was. */
class AltDigitSquadTest {
    @Test
    void altAndADigitSelectASquad() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/kenshi spawn squad 1", "/kenshi spawn squad 1", "select x 0", "hold key.alvidor.territory_show 2", "press 3");
        assertEquals(2, SquadState.squads.size());
        assertEquals(SquadState.sortieSquads().get(1).id, SquadState.selectedSquadId);
        assertEquals(0, client.minecraft().f_91074_.m_150109_().f_35977_);
    }
}
