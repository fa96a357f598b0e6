/*
 * Places a human on a stone pad and checks that it does not look downed while standing. One-point
 * blunt blows to all limbs then knock it out, and the test ticks until DownedPose.looksDowned
 * agrees, because the look may lag behind isDown.
 */
package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A knocked-out human looks downed (its kind, built taller than 1.2, lies in a prone box), so a strike's box widens for it. */
class DownedLookTest {

    @Test
    void aKnockedOutHumanLooksDowned() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.run("fill -3 -65 -3 3 -65 3 minecraft:stone");
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(0.5, -64, 0.5);
        level.m_7967_(mob);
        assertFalse(DownedPose.looksDowned(mob), "a standing human");
        // Up to 200 one-point blows; the loop stops as soon as isDown holds, so the mob takes no
        // further damage.
        for (int i = 0; i < 200 && !mob.isDown(); i++) EnvironmentalDamage.bluntAllLimbs(mob, 1f);
        // Up to 40 ticks for the downed look to follow the knockout.
        for (int i = 0; i < 40 && !DownedPose.looksDowned(mob); i++) h.tick();
        assertTrue(DownedPose.looksDowned(mob), "down: " + mob.isDown() + ", box " + mob.m_20191_());
    }
}
