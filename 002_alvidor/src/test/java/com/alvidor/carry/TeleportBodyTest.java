/*
 * Starts a client, teleports the player, holds sprint for 20 ticks, and then compares the value
 * asserted as body yaw with the look yaw. The comparison is made on both the server player and the
 * client's local player, within 1e-3 degrees.
 */
package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A placement or teleport (moveTo) is no walk, so a player's body keeps facing her look through it. */
class TeleportBodyTest {

    @Test
    void aTeleportLeavesTheBodyYaw() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // Sprint is the only key held, with no direction key, after the teleport.
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "tp Player 3 -64 -2", "hold key.sprint 20");
        ServerPlayer player = client.serverPlayer();
        assertEquals(player.m_146908_(), player.f_20883_, 1e-3, "her body yaw against her look");
        assertEquals(player.m_146908_(), client.minecraft().f_91074_.f_20883_, 1e-3, "her client's body yaw against her look");
    }
}
