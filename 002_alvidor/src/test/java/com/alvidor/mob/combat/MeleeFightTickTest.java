package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.diag.SwingProbe;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;

/** Job 38: in the ticking world a Kenshi mob's target goal holds a hostile target, and its melee goal, started by
 *  the goal selector, lands a swing that hurts it. */
class MeleeFightTickTest {

    @Test
    void aMobGivenAHostileTargetFightsItThroughItsGoals() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(level);
        foe.m_6034_(1, 0, 0);
        foe.setFactionId(FactionId.MADNESS);
        level.m_7967_(mob);
        level.m_7967_(foe);
        mob.m_6710_(foe);

        SwingProbe.watch(foe);
        for (int i = 0; i < 200 && SwingProbe.count(foe) == 0; i++) h.tick();
        assertTrue(SwingProbe.count(foe) > 0, "the mob's swing lands on its target");
        assertTrue(foe.m_21223_() < foe.m_21233_(), "the target is hurt");
        assertSame(foe, mob.m_5448_(), "the target goal holds the hostile target");
        assertTrue(mob.f_21345_.m_25386_().map(WrappedGoal::m_26015_).anyMatch(g -> g instanceof MeleeFightGoal));
        assertTrue(TargetPickGoal.of(mob, mob.f_21346_) != null
                && mob.f_21346_.m_25386_().anyMatch(w -> w.m_26015_() instanceof TargetPickGoal));
    }
}
