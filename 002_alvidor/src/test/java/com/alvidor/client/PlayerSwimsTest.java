/*
 * Builds a pool four blocks deep with a stone bank on its east side, lets the player settle on the
 * bottom, holds jump until its eyes clear the water and its air rises, then looks at the bank and
 * holds jump and forward to climb out onto it.
 */
package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** In single player a player on the bottom of water four deep swims up by the jump key, and out onto the bank. */
class PlayerSwimsTest {

    @Test
    void thePlayerSwimsUpAndOntoTheBank() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        // The bank fills x 7 to 9 up to -61, level with the water's top, so standing on it puts
        // the feet at -60 with x past 7, as the last assert checks.
        TestHost.lines(client, buf, "/fill -6 -65 -6 6 -65 6 minecraft:stone", "/fill -6 -64 -6 6 -61 6 minecraft:water",
                "/fill 7 -64 -6 9 -61 6 minecraft:stone", "/tp Player 0 -64 0");
        // Twenty idle ticks on the bottom spend some air, so the reading taken next is below its
        // full value and the rise after surfacing shows.
        TestHost.lines(client, buf, Collections.nCopies(20, "press 0").toArray(String[]::new));
        int air = sp.m_20146_();
        TestHost.lines(client, buf, "hold key.jump 40");
        assertTrue(!sp.m_5842_() && sp.m_20146_() > air, "eyes out of the water, air up from " + air + ": " + sp.m_20146_() + " at " + sp.m_20182_());
        // The look point at x 8, y -60 is the bank's top surface; jump first lifts the player to
        // it, forward then carries it across.
        TestHost.lines(client, buf, "look 8 -60 0", "hold key.jump 72", "hold key.forward 72");
        assertTrue(sp.m_20185_() > 7 && sp.m_20186_() >= -60 && !sp.m_20069_(), "on the bank: " + sp.m_20182_());
    }
}
