package com.alvidor.entity.ai;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/** Vanilla hurt-by target goal that additionally keeps the target while
 *  KenshiTargetGoal.keepHidden allows it. */
public class KenshiHurtByTargetGoal extends HurtByTargetGoal {

    public KenshiHurtByTargetGoal(PathfinderMob mob) {
        super(mob);
    }

    @Override
    public boolean m_8045_() {
        // keepHidden is consulted only when the base check would drop the target.
        if (super.m_8045_()) return true;
        return KenshiTargetGoal.keepHidden(this.f_26135_, this.m_7623_());
    }
}
