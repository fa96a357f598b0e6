/*
 * Opens an assembly bench's screen in a single-player client by looking at the bench and pressing
 * use, then replaces the bench with air and checks that the client's screen and open menu are both
 * gone.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** In single player a station's screen closes when the station is gone, as the server closes its menu. */
class StationGoneCloseTest {
    @Test
    void aBrokenStationsScreenCloses() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill 195 63 195 205 63 205 minecraft:stone", "/setblock 200 64 200 alvidor:assembly_bench",
                "/tp Player 200 64 203", "look 200.5 64.5 200.5", "press key.use");
        assertTrue(client.minecraft().f_91074_.f_36096_ instanceof StationMenu);
        TestHost.lines(client, buf, "/setblock 200 64 200 minecraft:air", "select x 0");
        // The console output is the failure message, so a failed run shows what each scripted
        // command printed.
        assertNull(client.minecraft().f_91080_, buf.toString(StandardCharsets.UTF_8));
        // This covers the menu as well as the screen: the player's current menu field must again
        // be the same object as the other menu field.
        assertTrue(client.minecraft().f_91074_.f_36096_ == client.minecraft().f_91074_.f_36095_);
    }
}
