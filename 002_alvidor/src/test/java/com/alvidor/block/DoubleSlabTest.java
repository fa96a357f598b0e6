/*
 * Through the console, a player gets two dustwood slabs, places one on a stone floor and uses that
 * slab with the second. The test checks the cell turns double, then breaks it and counts the drops
 * with BlockDropsTest.dropped.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import org.junit.jupiter.api.Test;

/** A slab used on the top of a bottom slab of its kind makes a double slab, which drops two. */
class DoubleSlabTest {

    @Test
    void twoSlabsMakeADoubleThatDropsTwo() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("join Ana\nfill -2 -65 -2 2 -65 2 minecraft:stone\ngive Ana alvidor:dustwood_slab 2\n"
                + "use Ana 0 -65 0\nuse Ana 0 -64 0\n")));
        assertEquals(SlabType.DOUBLE, level.m_8055_(new BlockPos(0, -64, 0)).m_61143_(SlabBlock.f_56353_));
        h.console(new BufferedReader(new StringReader("hit Ana 0 -64 0\n")));
        // Two slab items, one for each half.
        assertEquals(2, BlockDropsTest.dropped(level, "alvidor:dustwood_slab"));
    }
}
