/*
 * Drives a client host through typed lines. It lays a stone floor, spawns one human mob, looks at
 * the mob and presses the possess key. It then looks past the mob and holds forward, asserting
 * that the camera sits on the mob, that the mob faces where the admin looks and that it walked on.
 */
package com.alvidor.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.ClientHost;

import org.junit.jupiter.api.Test;

/** From the client, the possess key on a mob looked at puts the camera in it, and a held forward key walks it the way the admin faces. */
class PossessWalkTest {

    @Test
    void aPossessedMobWalksUnderTheHeldForwardKey() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // The floor spans -20 to 20 on both flat axes at -65, so the player set at -64 stands on
        // it.
        TestHost.lines(client, buf, "/fill -20 -65 -20 20 -65 20 minecraft:stone", "/tp Player 0 -64 -2", "/ks human");
        // Takes the first mob found, which relies on /ks human having spawned the only one.
        KenshiMobBase mob = client.serverPlayer().m_284548_().m_45976_(KenshiMobBase.class, null).get(0);
        TestHost.lines(client, buf, "look " + mob.m_20185_() + " " + (mob.m_20186_() + 1) + " " + mob.m_20189_(), "press key.alvidor.possess");
        assertSame(mob, client.serverPlayer().m_8954_(), "the camera is on the mob");
        double z = mob.m_20189_();
        TestHost.lines(client, buf, "look " + mob.m_20185_() + " " + (mob.m_20186_() + 1) + " " + (mob.m_20189_() + 20), "hold key.forward 20");
        assertEquals(client.minecraft().f_91074_.m_146908_(), mob.m_146908_(), "the mob faces the way the admin looks");
        // The mob must end more than 3 beyond the start recorded before the hold.
        assertTrue(mob.m_20189_() > z + 3, "the mob walked on from z " + z + " to " + mob.m_20189_());
    }
}
