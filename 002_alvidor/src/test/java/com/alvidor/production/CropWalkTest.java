/*
 * A client host lays stone with a wheat row at z 4 and a hemp row at z 8, places the player at
 * (0.5, -64, 0.5) looking along +z, and holds forward one step at a time for up to 100 rounds. The
 * highest y ever seen is kept, so climbing onto either row even once fails the check.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Crops are made without collision (the mod's copy wheat's settings), so in single player she walks through a row, not over it. */
class CropWalkTest {

    @Test
    void thePlayerWalksThroughWheatAndHemp() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "fill -8 -65 -4 8 -65 20 minecraft:stone", "fill -8 -65 4 8 -65 4 minecraft:farmland",
                "fill -8 -64 4 8 -64 4 minecraft:wheat", "fill -8 -65 8 8 -65 8 minecraft:farmland", "fill -8 -64 8 8 -64 8 alvidor:hemp_crop",
                "/tp Player 0.5 -64 0.5", "look 0.5 -62.4 20");
        double highest = -64;
        // The loop ends early once past z 10; a player stuck before that uses up all 100 rounds
        // and fails.
        for (int i = 0; i < 100 && sp.m_20189_() < 10; i++) {
            TestHost.lines(client, buf, "hold key.forward 1");
            highest = Math.max(highest, sp.m_20186_());
        }
        assertTrue(sp.m_20189_() >= 10 && highest < -63.99, "through both rows, never on top: " + sp.m_20182_() + ", highest " + highest);
    }
}
