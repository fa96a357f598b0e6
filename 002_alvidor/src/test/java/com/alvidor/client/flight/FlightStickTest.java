/*
 * Drives a started client through console lines into jet flight, checks that a mouse move pushes
 * the flight stick off centre, then lets frames run and checks that the value read before the move
 * has changed.
 */
package com.alvidor.client.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;

import org.junit.jupiter.api.Test;

/** In jet flight a mouse move turns the flight's stick (the mod's mouse handler mixin), which the frames turn the flyer by. */
class FlightStickTest {

    @Test
    void aMouseMoveInFlightTurnsTheStick() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // Gear and fuel are given before the use press, then the player is moved and jump held 30
        // ticks, so flight is on before any stick check.
        TestHost.lines(client, buf, "give Player alvidor:valkyrie_plate", "give Player alvidor:fuel 4", "press key.use",
                "tp Player 0 -20 0", "select Player 1", "hold key.jump 30", "select Player 1");
        assertTrue(JetFlightClient.orientActive(), "in flight");
        // The x offset starts at zero, so the later sign check measures only the mouse move.
        assertEquals(0f, JetFlightClient.aimLocal().x, "the stick starts centred");
        // Read before the move so the last check compares against the pre-move value.
        float yaw = client.minecraft().f_91074_.m_146908_();
        TestHost.lines(client, buf, "mouse 20 0");
        // A move of 20 to the right gives a negative x; only the sign is checked.
        assertTrue(JetFlightClient.aimLocal().x < 0, "the move to the right turned the stick: " + JetFlightClient.aimLocal());
        // These lines give the frames time to apply the stick.
        TestHost.lines(client, buf, "select Player 1", "select Player 1", "select Player 1");
        assertTrue(client.minecraft().f_91074_.m_146908_() != yaw, "the stick turned the flyer's heading on the frames");
    }
}
