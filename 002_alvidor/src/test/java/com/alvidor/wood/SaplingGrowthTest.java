/*
 * Runs a dedicated host with one joined player and sets an ironwood sapling on dirt. It ticks the
 * server until a log replaces the sapling, then counts the trunk upward and checks the leaves next
 * to its top.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Near a joined player, an ironwood sapling on dirt grows on random ticks into its shipped tree, whose crown stays. */
class SaplingGrowthTest {

    @Test
    void aSaplingGrowsIntoItsTree() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        BlockPos at = new BlockPos(3, 64, 3);
        level.m_46597_(at.m_7495_(), Blocks.f_50493_.m_49966_());
        level.m_46597_(at, KenshiWoodBlocks.SAPLING.get(KWood.IRONWOOD).get().m_49966_());
        // Capped at 300,000 ticks, so a sapling that never grows ends the loop and fails the trunk
        // check instead of hanging.
        for (int i = 0; i < 300_000 && !level.m_8055_(at).m_60713_(KenshiBlocks.IRONWOOD_LOG.get()); i++) h.tick();

        int trunk = 0;
        while (level.m_8055_(at.m_6630_(trunk)).m_60713_(KenshiBlocks.IRONWOOD_LOG.get())) trunk++;
        assertTrue(trunk >= 4 && trunk <= 6, "trunk of " + trunk);
        // The leaf one block over from the top trunk block is read, and its checked leaves
        // property must be 1.
        BlockState crown = level.m_8055_(at.m_7918_(1, trunk - 1, 0));
        assertTrue(crown.m_60713_(KenshiBlocks.IRONWOOD_LEAVES.get()), crown.toString());
        assertEquals(1, crown.m_61143_(LeavesBlock.f_54418_));
        // The 5,000 extra ticks give random ticks time to act before a leaf two blocks out is
        // checked to still be there.
        for (int i = 0; i < 5_000; i++) h.tick();
        assertTrue(level.m_8055_(at.m_7918_(2, trunk - 1, 0)).m_60713_(KenshiBlocks.IRONWOOD_LEAVES.get())); // no crown leaf decays
    }
}
