package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FenceGateBlock;
import org.junit.jupiter.api.Test;

/** Ana's followers open the shut gate of a fence line on their way to her and shut it behind them. */
class FenceGateFollowerTest {

    @Test
    void followersPassAShutGate() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nfill -8 -65 -4 8 -65 24 minecraft:stone\nfill -8 -64 12 8 -64 12 alvidor:dustwood_fence\n"
                + "setblock 0 -64 12 alvidor:dustwood_fence_gate\ntp Ana 0.5 -64 8.5\nas Ana kenshi spawn squad 2\ntp Ana 0.5 -64 17.5")));
        List<KenshiMobBase> squad = level.m_45976_(KenshiMobBase.class, null);
        squad.forEach(m -> m.setSkillLevel(KenshiSkill.AGILITY, 0));          // an agile mob steps up to 3 high, over a fence
        BlockPos gate = new BlockPos(0, -64, 12);
        boolean opened = false, reached = false, shut = false;
        for (int t = 0; t < 400 && !shut; t++) {
            h.tick();
            Thread.sleep(50);                                                   // a server's pace: their paths are searched on a worker thread
            opened |= Boolean.TRUE.equals(level.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_));
            reached |= t < 300 && squad.stream().allMatch(m -> m.m_20189_() > 13);
            shut = reached && !Boolean.TRUE.equals(level.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_));
        }
        assertTrue(squad.size() == 2 && opened && shut, "opened " + opened + ", reached " + reached + ", followers at " + squad.stream().map(m -> m.m_20182_().toString()).toList());
    }
}
