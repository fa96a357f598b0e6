/*
 * Floods a pool four blocks deep over a stone floor, stands the player on its bottom, ticks until
 * the server player reports the state the assertion checks, then asserts it with the sprint flag
 * off.
 */
package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** PlayerSwimPoseMixin: in single player a player standing in water four deep, not sprinting, swims. */
class PlayerSwimPoseTest {

    @Test
    void aPlayerInDeepWaterSwims() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        // Water fills y -64 to -61 over the stone at -65, so the player teleported to -64 starts
        // on the floor, under four blocks of water.
        TestHost.lines(client, buf, "/fill -6 -65 -6 6 -65 6 minecraft:stone", "/fill -6 -64 -6 6 -61 6 minecraft:water", "/tp Player 0 -64 0");
        // Each console line advances a tick; the cap of 200 lets a pose that never comes fail at
        // the assert instead of hanging.
        for (int i = 0; i < 200 && !sp.m_6069_(); i++) TestHost.lines(client, buf, "select x 0");
        assertTrue(sp.m_6069_() && !sp.m_20142_(), "not swimming at " + sp.m_20182_());
    }
}
