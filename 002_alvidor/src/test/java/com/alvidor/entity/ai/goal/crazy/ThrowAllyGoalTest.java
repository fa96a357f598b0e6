/*
 * Spawns a Madness mob, a human ally six blocks east and a human enemy six blocks west. The mob
 * and the ally are put on team 7, and the ally is beaten until knocked out. The mob is then made
 * mad with a seeded random and given the enemy as its target. Its throw-ally goal is polled until
 * it starts, then ticked by hand while it reports that it should continue.
 */
package com.alvidor.entity.ai.goal.crazy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.MadnessEntity;
import com.alvidor.entity.npc.Madness;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import org.junit.jupiter.api.Test;

/** A Madness fighter's ThrowAllyGoal. */
class ThrowAllyGoalTest {

    /** A Madness fighter heading for a knocked-out ally it cannot reach gives up instead of approaching forever. */
    @Test
    void anUnreachableAllyIsGivenUp() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        MadnessEntity mob = KenshiEntities.MADNESS.get().m_20615_(level);
        HumanEntity ally = KenshiEntities.HUMAN.get().m_20615_(level);
        HumanEntity enemy = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(0, 64, 0);
        ally.m_6034_(6, 64, 0);
        enemy.m_6034_(-6, 64, 0);
        level.m_7967_(mob);
        level.m_7967_(ally);
        level.m_7967_(enemy);
        // Both get team 7 so the goal can take the knocked-out human as an ally.
        mob.setTeamId(7);
        ally.setTeamId(7);
        for (int i = 0; i < 200 && !ally.isKnockedOut(); i++) EnvironmentalDamage.bluntAllLimbs(ally, 1f);
        assertTrue(ally.isKnockedOut());
        // Seed 1 gives the same madness roll on every run.
        Madness.makeMad(mob, new java.util.Random(1));
        mob.m_6710_(enemy);
        Goal goal = mob.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .filter(g -> g instanceof ThrowAllyGoal).findFirst().orElseThrow();
        boolean started = false;
        // The start check is polled up to 10,000 times because it need not pass on every call.
        for (int i = 0; i < 10_000 && !started; i++) started = goal.m_8036_();
        assertTrue(started, "no knocked-out ally was picked");
        goal.m_8056_();
        // Nothing moves the thrower here, so the ally stays out of reach.
        for (int i = 0; i < 10_000 && goal.m_8045_(); i++) goal.m_8037_();
        // Fails only if all 10,000 hand ticks ran and the goal still wants to continue.
        assertFalse(goal.m_8045_(), "the thrower still approaches an ally it cannot reach");
    }
}
