/*
 * Checks that giving a player an iron axe raises her dig speed on the mod's door and on its
 * dustwood log.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A player's iron axe digs the mod's doors and logs (its mineable/axe tag) faster than her hand. */
class AxeSpeedTest {

    @Test
    void anAxeIsFasterOnDoorsAndLogs() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        BlockState door = KenshiBlocks.KENSHI_DOOR.get().m_49966_(), log = KenshiBlocks.DUSTWOOD_LOG.get().m_49966_();
        // Both baselines are read before the axe is given.
        float handOnDoor = ana.m_36281_(door), handOnLog = ana.m_36281_(log);
        // The give runs through the host console; the readings after it must be strictly higher
        // for each block, so an equal speed fails.
        h.console(new BufferedReader(new StringReader("give Ana minecraft:iron_axe\n")));
        assertTrue(ana.m_36281_(door) > handOnDoor, "door");
        assertTrue(ana.m_36281_(log) > handOnLog, "log");
    }
}
