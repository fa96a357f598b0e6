/*
 * Holds use on a ranger crossbow with bolts in a client host for 40 ticks and then for 90. The
 * test checks that the first hold loads nothing and the second loads a bolt.
 */
package com.alvidor.item.crossbow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;

import host.ClientHost;

import org.junit.jupiter.api.Test;

/** The CrossbowChargeMixin: a Kenshi crossbow loads at its own reload, so one let go early stays empty. */
class CrossbowEarlyReleaseTest {

    @Test
    void anEarlyReleaseLoadsNothing() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "give Player alvidor:ranger", "give Player alvidor:bolt_regular 5", "hold key.use 40");
        // The look lines run past the hold, 45 for 40 and 95 for 90, so each hold ends before the
        // check.
        for (int i = 0; i < 45; i++) TestHost.lines(client, buf, "look 0.5 -50 20");
        // The 85-tick reload comes between the two holds: 40 falls short of it and 90 covers it.
        assertFalse(KenshiCrossbowItem.m_40932_(client.serverPlayer().m_21205_()), "40 of its 85 ticks load no bolt");
        TestHost.lines(client, buf, "hold key.use 90");
        for (int i = 0; i < 95; i++) TestHost.lines(client, buf, "look 0.5 -50 20");
        assertTrue(KenshiCrossbowItem.m_40932_(client.serverPlayer().m_21205_()), "the full reload loads one");
    }
}
