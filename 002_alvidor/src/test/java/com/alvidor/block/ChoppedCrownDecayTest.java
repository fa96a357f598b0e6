package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LeavesBlock;
import org.junit.jupiter.api.Test;

/**
 * A player builds a tree (a log on the ground, a row of leaves from it) beside another tree; the leaves she
 * placed stay while the trunk stands; when she cuts the trunk the crown is let go and decays, except the leaves beside
 * the other tree's log, which find their distance to it on their scheduled tick.
 */
class ChoppedCrownDecayTest {

    @Test
    void aBuiltCrownStaysOnItsTrunkAndDecaysWhenTheTrunkIsCut() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        List<String> lines = new ArrayList<>(List.of("fill 0 64 0 10 64 15 minecraft:stone",
                "give Ana alvidor:dustwood_log 3", "give Ana alvidor:dustwood_leaves 8",
                "select Ana 1", "use Ana 5 64 5", "use Ana 5 64 13", "use Ana 5 65 13", "select Ana 2", "use Ana 5 65 5"));
        for (int z = 6; z <= 12; z++) lines.add("use Ana 5 66 " + z);
        console(h, lines);
        BlockPos first = new BlockPos(5, 66, 5);
        assertEquals(true, level.m_8055_(first).m_61143_(LeavesBlock.f_54419_), "placed leaves are persistent");
        assertEquals(2, level.m_8055_(new BlockPos(5, 66, 6)).m_61143_(LeavesBlock.f_54418_), "one step from leaves beside the log");

        for (int i = 0; i < 2_000; i++) h.tick();
        for (int z = 5; z <= 12; z++) assertTrue(level.m_8055_(new BlockPos(5, 66, z)).m_60713_(KenshiBlocks.DUSTWOOD_LEAVES.get()), "leaf " + z + " stays");

        console(h, List.of("hit Ana 5 65 5"));
        assertTrue(level.m_8055_(new BlockPos(5, 65, 5)).m_60795_(), "the trunk was not broken");
        for (int i = 0; i < 60_000 && !level.m_8055_(first).m_60795_(); i++) h.tick();
        assertTrue(level.m_8055_(first).m_60795_(), "the crown did not decay");
        for (int i = 0; i < 20_000; i++) h.tick();
        assertTrue(level.m_8055_(new BlockPos(5, 66, 12)).m_60713_(KenshiBlocks.DUSTWOOD_LEAVES.get()));
    }

    private static void console(Main h, List<String> lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
