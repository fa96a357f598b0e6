/*
 * Lays a stone floor at y -64 and sets white sand four blocks up at y -60. It then ticks the
 * server until the sand shows at y -63 or a minute of wall time passes.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The mod's sand set over air falls and lands as the block on the floor below. */
class SandFallTest {

    @Test
    void sandOverAirFallsAndLands() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("fill -2 -64 -2 2 -64 2 minecraft:stone\nsetblock 0 -60 0 alvidor:white_sand\n")));
        BlockPos landed = new BlockPos(0, -63, 0);
        // The deadline is in real milliseconds, not ticks, so sand that never lands ends the loop
        // and fails at the assertion below.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!level.m_8055_(landed).m_60713_(KenshiBlocks.WHITE_SAND.get()) && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(level.m_8055_(landed).m_60713_(KenshiBlocks.WHITE_SAND.get()), "landed on the floor");
        // Checking the starting cell as well rules out a second sand block appearing below while
        // the first one stayed.
        assertTrue(level.m_8055_(new BlockPos(0, -60, 0)).m_60795_(), "gone from where it was set");
    }
}
