/*
 * Moves a pack leader, or a packless animal, to the scent position its AnimalSocial holds, then
 * keeps it there feeding for 180 ticks before the scent is cleared. It starts only when m_5448_ is
 * null and the animal is neither resting nor buried, and it goes on while feeding or while the
 * scent lasts.
 */
package com.alvidor.animal;

import com.alvidor.entity.ai.GoalTicks;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Draws a pack leader to a fresh scent, then has it feed there for a while. */
public class AnimalScentGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    private final T mob;
    private BlockPos at;
    private int feast; // ticks left to eat once reached

    public AnimalScentGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null || mob.isResting() || mob.isBuried() || !mob.social().isLeader()) return false;
        at = mob.social().scent();
        return at != null;
    }

    /**
     * Feeding goes on after the scent fades, so a meal is not cut short by the fade.
     */
    @Override public boolean m_8045_() { return mob.m_5448_() == null && (feast > 0 || mob.social().scent() != null); }

    @Override public void m_8056_() { feast = 0; toScent(); }

    @Override public void m_8041_() { feast = 0; mob.social().clearScent(); }

    @Override public void m_8037_() {
        if (feast > 0) {
            mob.m_21573_().m_26573_();
            // Pre-decrementing from 180 reaches 179, 119 and 59, so the eat sound plays three
            // times per meal.
            if (--feast % 60 == 59) mob.playEat(mob);
            if (feast == 0) mob.social().clearScent();
            return;
        }
        if (mob.m_20183_().m_123331_(at) < 9) { feast = 180; return; }
        if (GoalTicks.every(mob, 40)) toScent();
    }

    private void toScent() {
        MobLocomotion.move(mob, new MoveIntent(Vec3.m_82539_(at),
                Urgency.IDLE, 1.15));
    }
}
