package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.StairBlock;
import org.junit.jupiter.api.Test;

/**
 * In the Kenshi world, a recruit spawned on the stairs of a town a player founded at The Hub stands there
 * while the server ticks, its body coming to rest on the town's blocks (each block state, a turned stair too, has its id).
 */
class TownStairsTest {

    @Test
    void aRecruitRestsOnTheTownsStairs() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana");
        ServerLevel level = h.server().m_129783_();
        h.op("Ana");
        assertEquals(1, h.runAs("Ana", "kenshi world city Foo united_cities 30"), TestHost.said(ana).toString());
        BlockPos stair = null;
        for (int x = -100; x <= 100 && stair == null; x++)
            for (int z = -100; z <= 100 && stair == null; z++)
                for (int y = 70; y < 90 && stair == null; y++) {
                    BlockPos p = new BlockPos(ana.m_146903_() + x, y, ana.m_146907_() + z);
                    if (level.m_8055_(p).m_60734_() instanceof StairBlock) stair = p;
                }
        assertNotNull(stair, "no stair in the town");
        h.run("tp Ana " + stair.m_123341_() + " " + (stair.m_123342_() + 1) + " " + stair.m_123343_());
        assertEquals(1, h.runAs("Ana", "kenshi spawn recruit"), TestHost.said(ana).toString());
        for (int i = 0; i < 40; i++) h.tick();
        assertTrue(level.m_6443_(KenshiMobBase.class, ana.m_20191_().m_82400_(8), KenshiMobBase::m_6084_).size() > 0);
    }
}
