package com.alvidor.war.siege;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.path.StepUpTest;

import host.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/**
 * Siege crews, stormers: a mob spawned by /ks and posted, as a siege holds its crews and stormers
 * ({@link Battery#hold}), on a platform one block up (both laid with fill) walks there through its siege crew goal,
 * up the step, and settles on its post.
 */
class SiegeHoldStepTest {

    @Test
    void aPostedMobClimbsTheStepToItsPost() throws Exception {
        Main h = TestHost.server(1);
        BlockPos at = h.join("Alice").m_20183_();
        KenshiMobBase mob = StepUpTest.humanBeforeAStep(h, at);
        BlockPos post = at.m_7918_(8, 1, 0);
        Battery.hold(mob, post, h.server().m_129783_().m_46467_());
        StepUpTest.assertWalksOnto(h, mob, post, 1.14);                     // a post is settled within 1.14 blocks
    }
}
