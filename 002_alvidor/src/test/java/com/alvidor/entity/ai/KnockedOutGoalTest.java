/*
 * Spawns one human and takes its knocked-out goal from its goal selector, then checks that the
 * goal won't start on a sound mob. Blunt damage to every limb, one point a round for up to 200
 * rounds, brings the mob down without killing it. With a target and combat mode then set, the goal
 * may start, and starting it clears both.
 */
package com.alvidor.entity.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;

/** A soldier beaten below the knock-out point is held down by its KnockedOutGoal, which drops its fight. */
class KnockedOutGoalTest {

    @Test
    void aBeatenSoldierIsHeldDownAndStopsFighting() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        // The enemy is created but never added to the level; it serves only as a target to be
        // cleared.
        HumanEntity enemy = KenshiEntities.HUMAN.get().m_20615_(level);
        level.m_7967_(mob);
        Goal goal = mob.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .filter(g -> g instanceof KnockedOutGoal).findFirst().orElseThrow();

        assertFalse(goal.m_8036_(), "a sound mob is not held down");
        for (int i = 0; i < 200 && !mob.isDown(); i++) EnvironmentalDamage.bluntAllLimbs(mob, 1f);
        assertTrue(mob.isDown());
        // The limbs must still live, so the mob is held down rather than killed.
        assertFalse(mob.getLimbs().isDead());
        mob.m_6710_(enemy);
        mob.setCombatMode(true);
        assertTrue(goal.m_8036_());
        goal.m_8056_();
        assertNull(mob.m_5448_());
        assertFalse(mob.isCombatMode());
    }
}
