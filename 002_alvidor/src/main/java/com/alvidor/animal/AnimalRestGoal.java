package com.alvidor.animal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A calm animal on the ground lies down and rests: the navigator is stopped and
 * the resting flag is set. It rises as soon as it is no longer calm; stop() clears
 * the flag.
 *
 * A day-active animal sleeps at night, a night-active one by day; followers rest
 * when their leader rests; burrowers never lie down here.
 */
public class AnimalRestGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    private final T mob;
    private int left;

    public AnimalRestGoal(T mob) {
        this.mob = mob;
        // MOVE, LOOK and JUMP are held, so nothing else moves or turns it while it rests.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    private boolean calm() {
        return mob.m_5448_() == null
                && mob.m_21188_() == null
                && !mob.m_20069_()
                && !mob.isBuried()
                && mob.f_19797_ - mob.m_21213_() > 200
                // A fresh scent keeps it up.
                && mob.social().scent() == null;
    }

    /** Is now a sleep hour for this beast? DAY-activity beasts sleep at night,
     * NIGHT-activity beasts by day, ALWAYS never. */
    private boolean sleepTime() {
        boolean day = !mob.m_9236_().m_46462_();
        return switch (mob.social().activity()) {
            case DAY -> !day;
            case NIGHT -> day;
            case ALWAYS -> false;
        };
    }

    @Override
    public boolean m_8036_() {
        if (mob.species().burrows() || !calm() || !mob.m_20096_()) return false;
        // Followers lie down soon after their leader does.
        if (mob.social().leader() instanceof KenshiAnimalEntity leader && leader.isResting()) {
            // A 1 in 20 chance per check once the leader rests.
            return mob.m_217043_().m_188503_(20) == 0;
        }
        // It lies down with a 1 in 60 chance per check in sleep hours, and 1 in 2400 otherwise.
        return sleepTime()
                ? mob.m_217043_().m_188503_(60) == 0
                : mob.m_217043_().m_188503_(2400) == 0;
    }

    @Override
    public void m_8056_() {
        // Sleep is 2400 ticks; a daytime nap is 600–1499.
        left = sleepTime() ? 2400 : 600 + mob.m_217043_().m_188503_(900);
        mob.setResting(true);
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_8045_() {
        if (!calm()) return false;
        if (mob.social().leader() instanceof KenshiAnimalEntity leader) {
            // It stays down while the leader rests. Otherwise it counts down, with a 1 in 200
            // chance per tick of rising early.
            return leader.isResting() || --left > 0 && mob.m_217043_().m_188503_(200) != 0;
        }
        // During sleep hours left is ignored.
        if (sleepTime()) return true; // sleep until the schedule turns
        return --left > 0;
    }

    @Override
    public void m_8037_() {
        // Stay put.
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8041_() {
        mob.setResting(false);
    }
}
