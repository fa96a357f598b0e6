package com.alvidor.animal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Now and then, more often when hungry, the animal stops on grazeable ground and eats for a
 *  few seconds. Any fight or attacker interrupts it. */
public class AnimalGrazeGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    private final T mob;
    private int left;

    public AnimalGrazeGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); // freezes the whole body where it stands
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null || mob.isResting() || !mob.m_20096_()) return false;
        // Each check is 1 in 40 when hungry and 1 in 500 otherwise.
        if (mob.m_217043_().m_188503_(mob.body().hunger.isHungry() ? 40 : 500) != 0) return false;
        return AnimalHunger.grazeable(mob);
    }

    @Override
    public void m_8056_() {
        // Lasts 60 tick calls.
        left = 60;
        mob.m_21573_().m_26573_();
        mob.playEat(mob);
        // All food is given at start, so an interrupted graze still counts in full.
        mob.body().hunger.feed(12);
    }

    @Override
    public boolean m_8045_() {
        // Any non-null m_21188_ ends grazing.
        return left > 0 && mob.m_5448_() == null && mob.m_21188_() == null;
    }

    @Override
    public void m_8037_() {
        left--;
    }
}
