package com.alvidor.war.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * Jobs 45 and 62 (siege crews, stormers): a mob spawned by /ks and posted, as a siege holds its crews and stormers
 * ({@link Battery#hold}), on a platform one block up (both laid with fill) walks there through its siege crew goal,
 * up the step, and settles on its post.
 */
class SiegeHoldStepTest {

    @Test
    void aPostedMobClimbsTheStepToItsPost() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos at = h.join("Alice").m_20183_();
        h.op("Alice");
        int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
        assertEquals(25 * 11, h.run("fill " + (x - 8) + " " + (y - 1) + " " + (z - 5) + " " + (x + 16) + " " + (y - 1) + " " + (z + 5) + " minecraft:stone"));
        assertEquals(9 * 11, h.run("fill " + (x + 4) + " " + y + " " + (z - 5) + " " + (x + 12) + " " + y + " " + (z + 5) + " minecraft:stone"));   // the platform, one block high
        assertEquals(1, h.runAs("Alice", "ks human"));
        KenshiMobBase mob = level.m_45976_(KenshiMobBase.class, null).get(0);

        BlockPos post = at.m_7918_(8, 1, 0);
        Battery.hold(mob, post, level.m_46467_());
        for (int i = 0; i < 600 && mob.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5) > 1.3; i++) {
            h.tick();
            Thread.sleep(2);                                                // its paths are searched on a worker thread
        }
        assertTrue(mob.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5) <= 1.3, "it reached its post: " + mob.m_20182_());
        assertEquals(post.m_123342_(), mob.m_20186_(), 1e-6, "it stands on the platform");
    }
}
