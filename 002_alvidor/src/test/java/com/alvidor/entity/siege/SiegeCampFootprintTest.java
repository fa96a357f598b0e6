package com.alvidor.entity.siege;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Siege: a camp released toward the player, after the world was saved, has its decay written on the next save. */
class SiegeCampFootprintTest {

    @Test
    void releaseAtThePlayerIsSavedNextTime() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos camp = new BlockPos(100, 64, 100);
        SiegeCampFootprint data = SiegeCampFootprint.get(level);
        data.record(camp, camp.m_7494_(), Blocks.f_50069_.m_49966_());
        level.m_8895_().save();
        SiegeCampFootprint.release(level, camp, true);
        assertTrue(data.isDirty(), "the decay schedule waits for the next save");
    }
}
