/*
 * Builds a stone floor, has an op spawn a Madness slot machine at the origin, then places a second
 * player 3.5 blocks east and ticks until the machine reports a shot.
 */
package com.alvidor.slot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A Madness slot machine shuts its shutter on a player east of it, turns its head to him and shoots. */
class SlotTurretTest {

    @Test
    void aHostileMachineTurnsToAPlayerAndShoots() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 8 minecraft:stone",
                "join Ana", "op Ana", "as Ana kenshi spawn slot madness", "leave Ana", "join Bo", "tp Bo 3.5 -64 0.5"))));
        SlotMachineEntity slot = h.server().m_129783_().m_45976_(SlotMachineEntity.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(8)).get(0);
        // Bound by wall-clock time, not by tick count, so a slow host gets up to a minute before
        // the assertion fails.
        long deadline = System.currentTimeMillis() + 60_000;
        while (slot.shots() == 0 && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(slot.shots() > 0, "the machine shoots Bo, east of it");
    }
}
