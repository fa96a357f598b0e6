package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadAiConfig;

import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/**
 * {@link net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal} gated by the
 * {@link SquadAiConfig.Toggle#DEFEND_SELF} owner toggle: a mob with the toggle off neither
 * starts nor keeps a hurt-by target.
 */
public class SquadHurtByTargetGoal extends HurtByTargetGoal {

    private final KenshiMobBase mob;

    public SquadHurtByTargetGoal(KenshiMobBase mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        // The toggle is checked first, so with it off the inherited target check never runs.
        return mob.ownerAiEnabled(SquadAiConfig.Toggle.DEFEND_SELF) && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        // Gate continuation too: a target already picked must be dropped once the
        // owner flips the toggle off.
        return mob.ownerAiEnabled(SquadAiConfig.Toggle.DEFEND_SELF) && super.m_8045_();
    }
}
