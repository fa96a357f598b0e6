/*
 * Drives a client host by text lines: builds a stone floor with a water pool four blocks deep on
 * top, walks the player forward with sprint held under water, then teleports her out and reads the
 * server player's swim flag.
 */
package com.alvidor.talk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** TalkWatch reads a swimming player as an oddity: a player sprinting under water swims, and stops when she leaves the water. */
class PlayerSwimFlagTest {

    @Test
    void aSprintUnderWaterSwims() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -6 -65 -6 6 -65 6 minecraft:stone", "/fill -6 -64 -6 6 -61 6 minecraft:water",
                "/tp Player 0 -64 -4", "hold key.forward 6", "hold key.sprint 5");
        assertTrue(client.serverPlayer().m_6069_(), "a sprint under water does not swim");
        // The target is above the water's top layer and outside its x-z bounds, so she ends up
        // clear of the water.
        TestHost.lines(client, buf, "/tp Player 0 -60 8", "select x 0");
        assertFalse(client.serverPlayer().m_6069_(), "it swims on out of the water");
    }
}
