/*
 * While the mob's tick count is below aiFrozenUntil, the goal clears its target on start. Every 60
 * to 99 ticks it picks a random land spot within 10 blocks horizontally and 7 vertically, and each
 * tick it requests an idle, gap-jumping move toward that spot; on stop the mob is held in place.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** While the mob's AI is frozen ({@code aiFrozenUntil}), it drops its target
 *  and slowly wanders between random nearby land positions. */
public final class FrozenWanderGoal extends Goal {
    /** Re-randomize destination at this cadence (ticks). */
    private static final int REPATH_MIN = 60;
    private static final int REPATH_JITTER = 40;

    private final KenshiMobBase mob;
    private int repathCd = 0;
    private Vec3 dest = null;

    public FrozenWanderGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return mob.f_19797_ < mob.aiFrozenUntil;
    }

    @Override public boolean m_8045_() { return m_8036_(); }

    @Override public void m_8056_() { repathCd = 0; dest = null; mob.m_6710_(null); }

    @Override public void m_8041_() { mob.locomotion.hold(); }

    @Override public void m_8037_() {
        // The countdown is checked before it drops, and start resets it to 0, so the first tick
        // picks a destination at once; 60 plus a jitter of 0 to 39 gives the next delay.
        if (repathCd-- <= 0) {
            repathCd = REPATH_MIN + mob.m_217043_().m_188503_(REPATH_JITTER);
            Vec3 pos = net.minecraft.world.entity.ai.util.LandRandomPos.m_148488_(mob, 10, 7);
            // A null result keeps the previous destination.
            if (pos != null) dest = pos;
        }
        if (dest != null) mob.locomotion.request(new MoveIntent(dest, Urgency.IDLE, 0.6).withGapJump(true));
    }
}
