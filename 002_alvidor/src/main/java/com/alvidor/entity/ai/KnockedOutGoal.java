/*
 * While the mob is down and its limbs are not dead, this goal takes every goal flag, which blocks
 * any other goal that needs a flag. On start it clears the target, stops navigation, and turns off
 * m_6858_ and combat mode; each tick it stops navigation again. The start and continue tests are
 * identical. Stopping restores nothing, so target and combat mode stay as they were left.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.CombatMobEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

public class KnockedOutGoal<T extends Monster & CombatMobEntity> extends Goal {

    private final T mob;

    public KnockedOutGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.allOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        return this.mob.isDown() && !this.mob.getLimbs().isDead();
    }

    @Override
    public boolean m_8045_() {
        return this.mob.isDown() && !this.mob.getLimbs().isDead();
    }

    @Override
    public void m_8056_() {
        this.mob.m_6710_(null);
        this.mob.m_21573_().m_26573_();
        this.mob.m_6858_(false);
        this.mob.setCombatMode(false);
    }

    @Override
    public void m_8041_() {
    }

    @Override
    public void m_8037_() {
        this.mob.m_21573_().m_26573_();
    }
}
