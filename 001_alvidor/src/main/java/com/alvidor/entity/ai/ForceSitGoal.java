package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;

/** Forces the mob into {@link Pose#SITTING} for a fixed duration.
 *
 *  The goal holds the {@link net.minecraft.world.entity.ai.goal.Goal.Flag#MOVE}
 *  and {@link net.minecraft.world.entity.ai.goal.Goal.Flag#LOOK} flags, so while
 *  it runs, lower-priority goals that need the same flags cannot start.
 *
 *  The duration in game ticks is given to the constructor. The goal ends when
 *  the timer runs out, the mob is down, or the mob gets a target. */
public class ForceSitGoal extends Goal {
    /** UUIDs we've already logged a sit-start line for, so each mob logs once. */
    private static final java.util.Set<java.util.UUID> LOGGED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Forgets who has been logged (server stop). */
    public static void clearLogged() { LOGGED.clear(); }

    private final KenshiMobBase mob;
    /**
     * Counts down once per tick and is never reset, so this instance never starts again after one
     * full sit. A duration of zero or less never starts.
     */
    private int ticksLeft;

    public ForceSitGoal(KenshiMobBase mob, int durationTicks) {
        this.mob = mob;
        this.ticksLeft = durationTicks;
        // MOVE so we pre-empt wander + work goals (which use MOVE).
        // LOOK so we block any "look at player" goals from rotating the
        // head while sitting.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return ticksLeft > 0 && !mob.isDown();
    }

    @Override
    public boolean m_8045_() {
        // The target check exists only here. A new target ends the sit early, and ticksLeft keeps
        // the unspent time.
        return ticksLeft > 0 && !mob.isDown() && mob.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        mob.m_20124_(Pose.SITTING);
        // LOGGED is static and never cleared, so each mob UUID logs at most once across all
        // instances.
        if (LOGGED.add(mob.m_20148_())) {
            com.alvidor.AlviDor.LOGGER.info(
                    "[ForceSitGoal] {} started, pose={}",
                    mob.m_7755_().getString(), mob.m_20089_());
        }
    }

    @Override
    public void m_8037_() {
        ticksLeft--;
        mob.locomotion.hold();    // keep the mob in place while sitting
    }

    @Override
    public void m_8041_() {
        mob.m_20124_(Pose.STANDING);
    }
}
