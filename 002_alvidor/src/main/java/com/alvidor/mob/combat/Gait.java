package com.alvidor.mob.combat;

import net.minecraft.world.entity.Mob;

/**
 * Debounces {@code setSprinting} for the creature combat goals.
 *
 * <p>A mob whose wanted sprint state flips every few ticks would visibly
 * pop in and out of a sprint. A desired change is committed only after
 * holding for {@link #HOLD} consecutive ticks.
 *
 * <p>Owned per goal instance, so the state is per-mob without any entity
 * storage.
 */
final class Gait {

    /** Ticks a change must persist before it takes. */
    static final int HOLD = 10;

    /**
     * Counts consecutive calls in which the wanted state has differed from the current one.
     */
    private int held;

    /** Drive the sprint flag toward {@code want}. */
    void sprint(Mob mob, boolean want) {
        if (want == mob.m_20142_()) {
            // Any call that agrees with the current state resets the count, so a flip needs HOLD
            // unbroken calls; nine calls followed by one agreeing call start over.
            this.held = 0;
            return;
        }
        if (++this.held >= HOLD) {
            mob.m_6858_(want);
            this.held = 0;
        }
    }

    /**
     * Take sprinting off when a goal ends. Immediate: a goal that is
     * stopping must not defer its own reset.
     */
    void stop(Mob mob) {
        this.held = 0;
        if (mob.m_20142_()) mob.m_6858_(false);
    }
}
