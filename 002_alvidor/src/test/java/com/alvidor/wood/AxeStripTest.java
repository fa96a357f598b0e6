/*
 * Places a dustwood log lying along x, gives Alice an iron axe and uses it on the log through the
 * console. It then checks that the block is now the matching stripped log with the same axis, and
 * that the axe took one point of damage.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Wood: a player's axe, given at the console, used on one of the mod's logs strips it, keeping the log's axis; the axe wears. */
class AxeStripTest {

    @Test
    void anAxeStripsALog() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        // Two blocks along +x from Alice.
        BlockPos log = alice.m_20183_().m_7918_(2, 0, 0);
        // Flag 3 sends a block update and notifies clients, the usual flags for setBlock.
        level.m_7731_(log, KenshiBlocks.DUSTWOOD_LOG.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), 3);
        // The give and the use go in one console session, so the use is made with the axe.
        h.console(new BufferedReader(new StringReader("give Alice minecraft:iron_axe\nuse Alice " + log.m_123341_() + " " + log.m_123342_() + " " + log.m_123343_() + "\n")));
        BlockState now = level.m_8055_(log);
        // The expected block is found from the log's wood through KWood.byLog and the stripped-log
        // table.
        assertEquals(KenshiWoodBlocks.STRIPPED_LOG.get(KWood.byLog(KenshiBlocks.DUSTWOOD_LOG.get())).get(), now.m_60734_());
        assertEquals(Direction.Axis.X, now.m_61143_(RotatedPillarBlock.f_55923_));
        // One use costs one point of durability.
        assertEquals(1, alice.m_21205_().m_41773_());
    }
}
