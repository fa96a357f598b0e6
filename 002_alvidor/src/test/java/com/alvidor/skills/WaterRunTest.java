/*
 * Builds a pool with a stone bank on its low-x side in a single-player client. The player then
 * runs off the bank twice with forward and sprint held, once untrained and once after athletics is
 * set to 80.
 */
package com.alvidor.skills;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** In single player a sprint off a bank over a pool sinks, and with 80 athletics it runs on the water's surface. */
class WaterRunTest {

    @Test
    void anAthleteRunsOnWater() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        // Water fills y -64 to -61 from x -6 to 12. The bank at x -9 to -7 fills the same heights,
        // so the player starts standing on it at -60.
        TestHost.lines(client, buf, "/fill -6 -65 -6 12 -65 6 minecraft:stone", "/fill -6 -64 -6 12 -61 6 minecraft:water",
                "/fill -9 -64 -6 -7 -61 6 minecraft:stone", "/tp Player -8 -60 0", "look 12 -60 0", "hold key.forward 40", "hold key.sprint 39");
        // Below -61 means inside the pool, under its top water layer.
        assertTrue(sp.m_20186_() < -61, "sunk: " + sp.m_20182_());
        TestHost.lines(client, buf, "/tp Player -8 -60 0", "/kenshi skills set athletics 80", "look 12 -60 0", "hold key.forward 40", "hold key.sprint 39");
        // Staying near -60 while past x 1 shows the player crossed much of the pool on its
        // surface.
        assertTrue(sp.m_20186_() > -60.2 && sp.m_20185_() > 1, "ran out on the surface: " + sp.m_20182_());
    }
}
