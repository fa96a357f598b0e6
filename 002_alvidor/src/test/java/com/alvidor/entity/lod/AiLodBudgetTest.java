package com.alvidor.entity.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Mob AI: while the server lags, a mob in a level with no player runs its AI at the minimal rate. */
class AiLodBudgetTest {

    @Test
    void aMobWithNoPlayerIsThrottledUnderLoad() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, new BlockPos(0, -64, 0), 2);
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(0.5, -64, 0.5);
        level.m_7967_(mob);
        long deadline = System.currentTimeMillis() + 120_000;
        while (!AiLodBudget.isActive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(150); // ticks slower than 15 a second
            h.tick();
        }
        assertTrue(AiLodBudget.isActive(), "the lag turned the budget on");
        AiLodBudget.shouldSkipAi(mob);
        assertEquals(2, mob.lodTier, "no player near: minimal rate");
    }
}
