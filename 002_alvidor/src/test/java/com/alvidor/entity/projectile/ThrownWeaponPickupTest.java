/*
 * Drives a throw and its pickup through console commands on one server. Stone is filled at y -65,
 * Ana joins, is given a katana and drops it, and the test expects this to leave exactly one thrown
 * weapon entity. It waits for the weapon to stick and checks that her inventory no longer holds
 * it. Then it teleports her onto the weapon's x and z.
 */
package com.alvidor.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A katana Ana throws lodges in the floor, and goes back into her inventory when she walks over it. */
class ThrownWeaponPickupTest {

    @Test
    void aLodgedKatanaIsPickedUpByWalkingOverIt() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -3 -65 -3 3 -65 40 minecraft:stone", "join Ana", "give Ana alvidor:katana", "drop Ana"))));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        ThrownWeaponEntity katana = h.server().m_129783_().m_45976_(ThrownWeaponEntity.class, null).get(0);
        // A 60-second wall-clock limit, not a tick count, bounds the wait for the weapon to land.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!katana.isStuck() && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(katana.isStuck(), "lodged in the floor");
        // Compared with the registry's default katana stack.
        assertTrue(!ana.m_150109_().m_36063_(KenshiItems.KENSHI_WEAPONS.get("katana").get().m_7968_()), "thrown away");
        // No tick follows the teleport, so the pickup has to happen while the command runs.
        h.console(new BufferedReader(new StringReader("tp Ana " + katana.m_20185_() + " -64 " + katana.m_20189_())));
        assertTrue(katana.m_213877_(), "picked up");
        assertTrue(ana.m_150109_().m_36063_(KenshiItems.KENSHI_WEAPONS.get("katana").get().m_7968_()), "back in Ana's inventory");
    }
}
