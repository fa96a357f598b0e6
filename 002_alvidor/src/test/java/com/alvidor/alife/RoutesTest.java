package com.alvidor.alife;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alvidor.TestHost;
import com.alvidor.alife.agent.March;
import host.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** ALife: on the Kenshi world, parties that asked for a route once and moved on leave their searches unclaimed;
 *  a party that asks later still gets its route. */
class RoutesTest {

    @Test
    void aLaterPartyGetsItsRouteAfterManyUnclaimedSearches() throws Exception {
        Main h = TestHost.kenshi();
        ServerLevel level = h.server().m_129783_();
        long deadline = System.currentTimeMillis() + 180_000;
        while (Routes.grid(level) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            h.tick();
        }
        assertNotNull(Routes.grid(level), "the travel grid is built");
        // each asks once, from its own cell, and never comes back for the answer
        for (int i = 0; i < 128; i++) Routes.between(level, i * Routes.CELL + 16, 16, 1616, 1616);
        March m = null;
        deadline = System.currentTimeMillis() + 180_000;
        while (m == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            h.tick();
            m = Routes.between(level, 16, 3216, 1616, 1616);
        }
        assertNotNull(m, "the later party's route");
    }
}
