package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.diag.SwingProbe;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;

/** In the ticking world a Kenshi mob's target goal holds a hostile target, and its melee goal, started by
 *  the goal selector, lands a swing that hurts it (through the hurt events into its limbs). */
class MeleeFightTickTest {

    @Test
    void aMobGivenAHostileTargetFightsItThroughItsGoals() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, net.minecraft.core.BlockPos.f_121853_, 16); // ground for the two to stand on, wide enough for the fight
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(level);
        foe.m_6034_(1, 0, 0);
        foe.setFactionId(FactionId.MADNESS);
        foe.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0); // no defence skill: the blow is not dodged
        level.m_7967_(mob);
        level.m_7967_(foe);
        mob.m_6710_(foe);

        SwingProbe.watch(foe);
        for (int i = 0; i < 200 && SwingProbe.count(foe) == 0; i++) h.tick();
        assertTrue(SwingProbe.count(foe) > 0, "the mob's swing lands on its target");
        LimbHealthData limbs = foe.getLimbs();
        assertTrue(Arrays.stream(LimbType.values()).anyMatch(t -> limbs.getHp(t) < limbs.getMaxHp(t)),
                "the blow lands in the target's limbs through the hurt events");
        assertSame(foe, mob.m_5448_(), "the target goal holds the hostile target");
        assertTrue(mob.f_21345_.m_25386_().map(WrappedGoal::m_26015_).anyMatch(g -> g instanceof MeleeFightGoal));
        assertTrue(TargetPickGoal.of(mob, mob.f_21346_) != null
                && mob.f_21346_.m_25386_().anyMatch(w -> w.m_26015_() instanceof TargetPickGoal));
    }
}
