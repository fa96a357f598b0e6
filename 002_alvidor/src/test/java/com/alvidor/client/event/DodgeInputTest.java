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

/** With a blade in hand the held use key raises the guard, and the sprint key going down while it is up rolls the player away (the server grants the roll's invulnerability), again after the roll's cooldown; the sprint key alone does not. */
class DodgeInputTest {

    @Test
    void theSprintKeyRollsWhileTheGuardIsHeld() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -5 -65 -15 5 -65 5 minecraft:stone", "/tp Player 0 -64 0", "/give Player minecraft:iron_sword", "hold key.sprint 1");
        for (int i = 0; i < 100 && ClientAttackGate.isDrawing(); i++) TestHost.lines(client, buf, "press 0"); // the sword's draw plays out
        assertFalse(DodgeRoll.invulnerable(client.serverPlayer()), "no guard, no roll");
        TestHost.lines(client, buf, "hold key.use 5", "hold key.sprint 1");
        assertTrue(DodgeRoll.invulnerable(client.serverPlayer()), "the player rolled");
        rolledBackFrom(client, buf, 0.5);
        // again once the roll's cooldown (24 ticks) has passed on the client level's clock
        for (int i = 0; i < 24; i++) TestHost.lines(client, buf, "press 0");
        TestHost.lines(client, buf, "hold key.use 5", "hold key.sprint 1");
        rolledBackFrom(client, buf, client.serverPlayer().m_20189_());
    }

    /** The roll (no movement key held: straight back, away from the way the player faces) takes it more than two blocks from where it stood. */
    private static void rolledBackFrom(ClientHost client, ByteArrayOutputStream buf, double z) throws Exception {
        for (int i = 0; i < 100 && client.serverPlayer().m_20189_() > z - 2; i++) TestHost.lines(client, buf, "press 0");
        assertTrue(client.serverPlayer().m_20189_() < z - 2, "rolled back from " + z + " to " + client.serverPlayer().m_20189_());
    }
}
