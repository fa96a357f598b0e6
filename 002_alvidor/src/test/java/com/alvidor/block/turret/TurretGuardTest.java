/*
 * Builds a claim and an automated turret through one ordered console script, then ticks the server
 * until the turret reports a shot or two minutes of wall-clock time have passed.
 */
package com.alvidor.block.turret;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Turrets: an automated turret a player places on a stone floor (her right-click at the console) stands, and shoots an armed stranger on her beacon's claim. */
class TurretGuardTest {

    @Test
    void placedTurretShootsAnArmedStrangerOnTheClaim() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // Commands run in order. The stone floor comes first so that both uses at y -65 hit stone
        // and place onto y -64, which is why the turret is looked up at (3, -64, 3). Bo is armed
        // and moved last, to six blocks along z from the turret.
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -10 -65 -10 10 -65 10 minecraft:stone",
                "join Ana", "join Bo", "give Ana alvidor:city_beacon", "give Ana alvidor:harpoon_autoturret",
                "use Ana 0 -65 0", "select Ana 2", "use Ana 3 -65 3", "give Bo alvidor:katana", "tp Bo 3 -64 9"))));
        TurretBlockEntity turret = assertInstanceOf(TurretBlockEntity.class, level.m_7702_(new BlockPos(3, -64, 3)), "the turret stands on the floor");
        ServerPlayer bo = h.server().m_6846_().m_11255_("Bo");
        // The deadline is wall-clock time, not a tick count. The loop stops at the first shot, so
        // the assertion fails only when time runs out.
        long deadline = System.currentTimeMillis() + 120_000;
        while (turret.shotsFired() == 0 && System.currentTimeMillis() < deadline) h.tick();
        // Bo is looked up only so that a value read from him appears in the failure message.
        assertTrue(turret.shotsFired() > 0, "the turret shoots the armed stranger, at " + bo.m_20182_());
    }
}
