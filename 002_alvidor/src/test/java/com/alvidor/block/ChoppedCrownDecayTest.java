package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LeavesBlock;
import org.junit.jupiter.api.Test;

/**
 * Job 11: a player cuts the trunk under a crown of persistent leaves; the crown is let go and decays, except the
 * leaves beside another tree's log, which find their distance to it on their scheduled tick.
 */
class ChoppedCrownDecayTest {

    @Test
    void aCutTrunksCrownDecaysButLeavesBesideAnotherLogStay() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        BlockPos trunk = new BlockPos(5, 65, 5);
        level.m_46597_(trunk, KenshiBlocks.DUSTWOOD_LOG.get().m_49966_());
        for (int z = 5; z <= 12; z++)
            level.m_46597_(new BlockPos(5, 66, z), KenshiBlocks.DUSTWOOD_LEAVES.get().m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        level.m_46597_(new BlockPos(5, 66, 13), KenshiBlocks.DUSTWOOD_LOG.get().m_49966_()); // another tree's

        h.console(new BufferedReader(new StringReader("hit Ana 5 65 5\n")));
        assertTrue(level.m_8055_(trunk).m_60795_(), "the trunk was not broken");
        BlockPos first = new BlockPos(5, 66, 5);
        for (int i = 0; i < 60_000 && !level.m_8055_(first).m_60795_(); i++) h.tick();
        assertTrue(level.m_8055_(first).m_60795_(), "the crown did not decay");
        for (int i = 0; i < 20_000; i++) h.tick();
        assertTrue(level.m_8055_(new BlockPos(5, 66, 12)).m_60713_(KenshiBlocks.DUSTWOOD_LEAVES.get()));
    }
}
