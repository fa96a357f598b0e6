package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Job 46 (movement): a mob spawned by /ks on a floor laid with fill, told to move onto a platform one block up, climbs its step and reaches the goal on top (within the block its path ends short of it). */
class StepUpTest {

    @Test
    void aMobClimbsAOneBlockStepToItsGoal() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos at = h.join("Alice").m_20183_();
        h.op("Alice");
        int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
        assertEquals(25 * 11, h.run("fill " + (x - 8) + " " + (y - 1) + " " + (z - 5) + " " + (x + 16) + " " + (y - 1) + " " + (z + 5) + " minecraft:stone"));
        assertEquals(9 * 11, h.run("fill " + (x + 4) + " " + y + " " + (z - 5) + " " + (x + 12) + " " + y + " " + (z + 5) + " minecraft:stone"));   // the platform, one block high
        assertEquals(1, h.runAs("Alice", "ks human"));
        KenshiMobBase mob = level.m_45976_(KenshiMobBase.class, null).get(0);

        BlockPos goal = at.m_7918_(8, 1, 0);                              // on the platform
        mob.m_21573_().m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.0);
        for (int i = 0; i < 600 && mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) > 2.25; i++) {
            h.tick();
            Thread.sleep(2);                                                // its paths are searched on a worker thread
        }
        assertTrue(mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) <= 2.25, "it reached the goal: " + mob.m_20182_());
        assertEquals(goal.m_123342_(), mob.m_20186_(), 1e-6, "it stands on the platform");
        assertTrue(mob.m_20096_());
    }
}
