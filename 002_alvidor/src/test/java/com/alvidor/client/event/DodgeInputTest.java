package com.alvidor.client.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.combat.DodgeRoll;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/** Job 74: with a blade in hand the held use key raises the guard, and the sprint key going down while it is up rolls the player (the server grants the roll's invulnerability); the sprint key alone does not. */
class DodgeInputTest {

    @Test
    void theSprintKeyRollsWhileTheGuardIsHeld() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -5 -65 -5 5 -65 5 minecraft:stone", "/tp Player 0 -64 0", "/give Player minecraft:iron_sword", "hold key.sprint 1");
        assertFalse(DodgeRoll.invulnerable(client.serverPlayer()), "no guard, no roll");
        TestHost.lines(client, buf, "hold key.use 5", "hold key.sprint 1");
        assertTrue(DodgeRoll.invulnerable(client.serverPlayer()), "the player rolled");
    }
}
