/*
 * A dedicated host lays a stone row at y 64 with dirt at 2, sand at 4 and farmland at 6. A single
 * console batch then has the player use her given stacks on each spot. Each assertion reads the
 * block above the one that was used, or, for the air use, that position itself.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.production.KenshiCropBlock;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/**
 * A player's sapling is placed only where it can grow (dirt, or a dustwood sapling's sand), never in the
 * air or on stone; seeds only on farmland.
 */
class SaplingPlacingTest {

    @Test
    void saplingsAndSeedsGoOnlyWhereTheyCanGrow() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        // The first four uses target air at 70, stone at 0, dirt at 2 and sand at 4. After the
        // later selects, the sand is tried again, then the stone at 1 and the farmland at 6.
        h.console(new BufferedReader(new StringReader(String.join("\n",
                "fill 0 64 0 6 64 0 minecraft:stone", "setblock 2 64 0 minecraft:dirt", "setblock 4 64 0 minecraft:sand",
                "setblock 6 64 0 minecraft:farmland", "give Ana alvidor:ironwood_sapling 4", "give Ana alvidor:dustwood_sapling",
                "give Ana alvidor:hemp_seeds 2", "select Ana 1",
                "use Ana 0 70 0", "use Ana 0 64 0", "use Ana 2 64 0", "use Ana 4 64 0",
                "select Ana 2", "use Ana 4 64 0", "select Ana 3", "use Ana 1 64 0", "use Ana 6 64 0") + "\n")));

        assertTrue(level.m_8055_(new BlockPos(0, 70, 0)).m_60795_(), "a sapling in the air");
        assertTrue(level.m_8055_(new BlockPos(0, 65, 0)).m_60795_(), "a sapling on stone");
        assertTrue(level.m_8055_(new BlockPos(2, 65, 0)).m_60713_(KenshiWoodBlocks.SAPLING.get(KWood.IRONWOOD).get()), "on dirt");
        // Both sapling kinds are used on the sand at 4, and only the dustwood sapling may end up
        // there.
        assertTrue(level.m_8055_(new BlockPos(4, 65, 0)).m_60713_(KenshiWoodBlocks.SAPLING.get(KWood.DUSTWOOD).get()), "dustwood on sand");
        // The stone at 1 is left as filled, so seeds used on it must leave the space above it
        // empty.
        assertTrue(level.m_8055_(new BlockPos(1, 65, 0)).m_60795_(), "seeds on stone");
        assertTrue(level.m_8055_(new BlockPos(6, 65, 0)).m_60734_() instanceof KenshiCropBlock, "seeds on farmland");
    }
}
