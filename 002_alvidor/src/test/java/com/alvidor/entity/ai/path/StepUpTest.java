package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Movement: a mob spawned by /ks on a floor laid with fill, told to move onto a platform one block up, climbs its step and reaches the goal on top (within the block its path ends short of it). */
public class StepUpTest {

    @Test
    void aMobClimbsAOneBlockStepToItsGoal() throws Exception {
        Main h = TestHost.server(1);
        BlockPos at = h.join("Alice").m_20183_();
        KenshiMobBase mob = humanBeforeAStep(h, at);
        BlockPos goal = at.m_7918_(8, 1, 0);
        mob.m_21573_().m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.0);
        assertWalksOnto(h, mob, goal, 1.5);
    }

    /**
     * A human spawned by /ks where Alice (an operator) stands, on a floor laid with fill, 4 blocks short of a platform
     * one block high (also laid with fill) that runs 8 blocks on east.
     */
    public static KenshiMobBase humanBeforeAStep(Main h, BlockPos at) throws Exception {
        h.op("Alice");
        int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
        assertEquals(25 * 11, h.run("fill " + (x - 8) + " " + (y - 1) + " " + (z - 5) + " " + (x + 16) + " " + (y - 1) + " " + (z + 5) + " minecraft:stone"));
        assertEquals(9 * 11, h.run("fill " + (x + 4) + " " + y + " " + (z - 5) + " " + (x + 12) + " " + y + " " + (z + 5) + " minecraft:stone"));
        assertEquals(1, h.runAs("Alice", "ks human"));
        return h.server().m_129783_().m_45976_(KenshiMobBase.class, null).get(0);
    }

    /** The mob comes within reach of the top of the block, standing on the ground at its height. */
    public static void assertWalksOnto(Main h, KenshiMobBase mob, BlockPos goal, double reach) throws Exception {
        for (int i = 0; i < 600 && mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) > reach * reach; i++) {
            h.tick();
            Thread.sleep(2);                                                // its paths are searched on a worker thread
        }
        assertTrue(mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) <= reach * reach, "it reached " + goal + ": " + mob.m_20182_());
        assertEquals(goal.m_123342_(), mob.m_20186_(), 1e-6, "it stands on the platform");
        assertTrue(mob.m_20096_());
    }
}
