/*
 * Plays one idle scene on a mob that is standing still and not busy. m_8036_ rejects the mob while
 * any busy, combat, sleep or riding check holds, or while its velocity exceeds a small threshold.
 * It then either allows a fixed forced index once, or waits out a random cooldown before allowing
 * a rolled variant. m_8056_ stores the scene index on the mob and starts a tick countdown. m_8037_
 * counts down while holding locomotion, and m_8041_ clears the scene by passing -1.
 */
package com.alvidor.entity.ai;

import com.alvidor.client.anim.IdleVariants;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

public class IdleSceneGoal extends Goal {

    /**
     * The cooldown is counted in m_8036_ calls that pass every earlier gate, so it is re-armed to
     * between 400 and 1199 such calls.
     */
    private static final int MIN_COOLDOWN = 8 * 50;
    private static final int MAX_COOLDOWN = 24 * 50;

    private final KenshiMobBase mob;
    /**
     * A value of -1 means a random variant is rolled; any value of 0 or more plays that index at
     * most once per goal instance, tracked by forcedUsed.
     */
    private final int forced;
    private boolean forcedUsed;
    private int cooldown = MIN_COOLDOWN;
    private int ticksLeft;

    public IdleSceneGoal(KenshiMobBase mob) {
        this(mob, -1);
    }

    public IdleSceneGoal(KenshiMobBase mob, int forcedIndex) {
        this.mob = mob;
        this.forced = forcedIndex;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.isInDialog() || mob.isEngaged() || mob.isAlarmed()) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (mob.isAsleep() || mob.m_5803_() || mob.m_20159_()) return false;
        if (mob.m_20184_().m_165925_() > 1.0E-3) return false;
        if (forced >= 0) return !forcedUsed;
        // The decrement only happens once all the gates above pass, so time spent busy or moving
        // does not shorten the wait; starting at 400, the first random scene needs 400 passing
        // calls.
        if (--cooldown > 0) return false;
        // The cooldown is re-armed before the variant count is checked, so an empty variant list
        // still costs a full cooldown instead of being retried on every call.
        cooldown = MIN_COOLDOWN + mob.m_217043_().m_188503_(MAX_COOLDOWN - MIN_COOLDOWN);
        return IdleVariants.count() > 0;
    }

    @Override
    public boolean m_8045_() {
        return ticksLeft > 0 && mob.m_5448_() == null && !mob.isDown() && !mob.isAlarmed();
    }

    @Override
    public void m_8056_() {
        int idx = forced >= 0 ? forced : IdleVariants.roll(mob.m_217043_());
        // A negative rolled index leaves ticksLeft at 0, so m_8045_ fails at once; forcedUsed is
        // also left unset.
        if (idx < 0) return;
        if (forced >= 0) forcedUsed = true;
        ticksLeft = IdleVariants.ticks(idx);
        mob.setIdleScene(idx);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        // Each call uses up one tick of the scene length from IdleVariants.ticks; m_8045_ ends the
        // goal once the count reaches 0.
        ticksLeft--;
        mob.locomotion.hold();
    }

    @Override
    public void m_8041_() {
        // ticksLeft is zeroed so that a scene which is cut short carries no leftover count into
        // the next start.
        ticksLeft = 0;
        mob.setIdleScene(-1);
    }
}
