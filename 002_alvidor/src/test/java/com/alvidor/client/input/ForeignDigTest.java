package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/**
 * In single player, a downed player's held attack breaks nothing (its speed event is cancelled), and a
 * stranger's on a beacon owner's land breaks a dustwood log at a tenth of the hand's speed, after about 600 ticks.
 */
class ForeignDigTest {

    @Test
    void aDownedPlayerBreaksNothingAndAStrangerTakesAboutSixHundredTicks() throws Exception {
        ClientHost client = TestHost.startClient(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        TestHost.lines(client, new ByteArrayOutputStream(), "fill -5 -65 -5 5 -65 5 minecraft:stone", "/kenshi debug player ko");
        assertEquals("dustwood_log", HeldAttackBreakTest.held(client, 80), "downed, after 80 ticks");
        TestHost.lines(client, new ByteArrayOutputStream(), "/kenshi debug player reset", "join Ana", "give Ana alvidor:city_beacon",
                "select Ana 1", "use Ana 0 -65 0", "tp Ana -3 -64 -3");
        for (int i = 0; i < 20; i++) client.tick(); // the ground is looked at every 20 player ticks
        assertEquals("dustwood_log", HeldAttackBreakTest.held(client, 550), "a stranger, after 550 ticks");
        assertNotEquals("dustwood_log", HeldAttackBreakTest.held(client, 650), "a stranger, after 650 ticks");
    }
}
