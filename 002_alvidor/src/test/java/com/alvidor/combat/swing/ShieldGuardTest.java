/*
 * Gives a joined player a shield and has her use it, then ticks until her stamina falls below its
 * maximum or a minute of wall time passes. It then checks that she counts as blocking and that her
 * stamina has dropped.
 */
package com.alvidor.combat.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.combat.Stamina;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Melee defence: the host's shield, used, is raised and held; a raised shield guards and drains its bearer's stamina. */
class ShieldGuardTest {

    @Test
    void aRaisedShieldGuardsAndDrainsStamina() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana\ngive Ana minecraft:shield\nuse Ana")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        // Read before any tick, while her stamina still stands at its maximum.
        float full = Stamina.max(ana);
        // A wall-clock limit, not a tick count; if stamina never drops, the loop ends and the
        // final assertion fails.
        long deadline = System.currentTimeMillis() + 60_000;
        while (Stamina.get(ana) >= full && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(BlockDefence.isBlocking(ana), "the shield is up");
        assertTrue(Stamina.get(ana) < full, "the guard drains stamina");
    }
}
