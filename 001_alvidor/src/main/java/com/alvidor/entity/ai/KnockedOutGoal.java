package com.alvidor.entity.ai;

import com.alvidor.entity.CombatMobEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

/**
 * Parks a knocked-out mob still: it claims every goal flag, drops the target
 * and keeps stopping the navigation while the mob is down but not dead.
 */
public class KnockedOutGoal<T extends Monster & CombatMobEntity> extends Goal {

    private final T mob;

    public KnockedOutGoal(T mob) {
        this.mob = mob;
        // Claims every flag, so no goal that takes any flag runs beside it.
        this.m_7021_(EnumSet.allOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        return mob.isDown() && !mob.getLimbs().isDead();
    }

    @Override
    public boolean m_8045_() {
        // The same condition as m_8036_. It ends once the mob gets up or its limbs report death.
        return mob.isDown() && !mob.getLimbs().isDead();
    }

    @Override
    public void m_8056_() {
        // The target is dropped once at start. m_8037_ only keeps the navigation stopped.
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
        mob.m_6858_(false);
        mob.setCombatMode(false);
    }

    @Override
    public void m_8041_() {
    }

    @Override
    public void m_8037_() {
        // Repeated every tick, not only at start.
        mob.m_21573_().m_26573_();
    }
}
