package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Keeps a {@link KenshiMobBase} afloat. It always pushes up in lava or when air
 * runs low; otherwise it pushes up at random, unless the navigator is steering
 * a swim route or the mob wants to dive.
 */
public class KenshiSwimGoal extends Goal {

    private final KenshiMobBase mob;

    /** Per-tick chance of an upward push in the default case. */
    private static final float PUSH_CHANCE = 0.8f;

    /** Air supply below which the mob always pushes up. */
    private static final int AIR_BAIL_OUT = 100;

    public KenshiSwimGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
        // Set once in the constructor, not when the goal starts.
        mob.m_21573_().m_7008_(true);
    }

    @Override
    public boolean m_8036_() {
        return (mob.canSwim() && mob.isAfloat()) || mob.m_20077_();
    }

    /** Runs every tick. */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Lava and low air are checked before the navigator and dive cases, so they override both.
        if (mob.m_20077_()) {
            mob.m_21569_().m_24901_();
            return;
        }
        if (mob.m_20146_() < AIR_BAIL_OUT) {
            mob.m_21569_().m_24901_();
            return;
        }
        // The navigator case applies only while swimMode holds and m_26571_ is false.
        if (mob.swimMode() && !mob.m_21573_().m_26571_()) {
            // The navigator drives the routed swim; no extra push here.
            return;
        }
        if (mob.wantsToDive()) {
            // Deliberately staying submerged, so no upward push.
            return;
        }
        // In the default case, pushes on about 80% of ticks.
        if (mob.m_217043_().m_188501_() < PUSH_CHANCE) {
            mob.m_21569_().m_24901_();
        }
    }
}
