/*
 * Keeps the mob up in fluid by triggering its jump control, using only the JUMP flag. The goal
 * runs when the mob can swim and is afloat, or whenever m_20077_ is true. Each tick it jumps in
 * the m_20077_ case or when air is under 100. It stays passive while swimMode has an unfinished
 * path or while the mob wants to dive, and otherwise jumps on 80% of ticks.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

public class KenshiSwimGoal extends Goal {

    private static final float PUSH_CHANCE = 0.8f;

    private final KenshiMobBase mob;
    private static final int AIR_BAIL_OUT = 100;

    public KenshiSwimGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.JUMP));
        // The mob's navigation gets m_7008_(true) once, when the goal is built.
        mob.m_21573_().m_7008_(true);
    }

    @Override
    public boolean m_8036_() {
        // && binds tighter than ||, so m_20077_ alone is enough to run the goal, even for a mob
        // that cannot swim.
        return this.mob.canSwim() && this.mob.isAfloat() || mob.m_20077_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (this.mob.m_20077_()) {
            this.mob.m_21569_().m_24901_();
            return;
        }
        // Low air forces an upward push even if the mob wants to dive or is following a path.
        if (this.mob.m_20146_() < AIR_BAIL_OUT) {
            this.mob.m_21569_().m_24901_();
            return;
        }
        if (this.mob.swimMode() && !this.mob.m_21573_().m_26571_()) {
            return;
        }
        if (this.mob.wantsToDive()) {
            return;
        }
        if (this.mob.m_217043_().m_188501_() < PUSH_CHANCE) {
            this.mob.m_21569_().m_24901_();
        }
    }
}
