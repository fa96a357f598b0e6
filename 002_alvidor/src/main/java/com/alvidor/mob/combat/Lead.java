package com.alvidor.mob.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Lead-aim for projectile mobs and velocity extrapolation for melee
 * intercepts. Both depend on knowing where the target is going, which for
 * a player means reading {@link PlayerMotion} and for everything else the
 * change in position since the last tick.
 */
public final class Lead {
    private Lead() {}

    // =========================================================================
    //  VELOCITY
    // =========================================================================

    /**
     * Horizontal-velocity estimate for {@code e}, in blocks per tick.
     *
     * <p>Uses {@link PlayerMotion} when it has a reading; otherwise the
     * {@code (pos - lastPos)} delta. Y is zeroed so a fall velocity doesn't
     * leak into a planar intercept.
     */
    public static Vec3 velocity(Entity e) {
        // Riding: the mount is what moves.
        e = e.m_20201_();
        Vec3 pv = PlayerMotion.velocity3(e);
        if (pv != null) return new Vec3(pv.f_82479_, 0, pv.f_82481_);
        // The fallback reflects only the last tick, so a single paused tick reads as standing
        // still.
        return new Vec3(e.m_20185_() - e.f_19854_, 0, e.m_20189_() - e.f_19856_);
    }

    /** Full 3D velocity — for ranged aim where Y matters. Same player-override path. */
    public static Vec3 velocity3(Entity e) {
        e = e.m_20201_();
        Vec3 pv = PlayerMotion.velocity3(e);
        if (pv != null) return pv;
        return new Vec3(e.m_20185_() - e.f_19854_, e.m_20186_() - e.f_19855_, e.m_20189_() - e.f_19856_);
    }

    /** Where {@code e} is going to be in {@code ticks} ticks. */
    public static Vec3 at(Entity e, float ticks) {
        Vec3 v = velocity(e);
        return e.m_20182_().m_82549_(v.m_82490_(ticks));
    }

    /**
     * Will {@code attacker}'s strike reach {@code target} when it lands,
     * {@code ticks} from now?
     *
     * <p>The target is extrapolated along its velocity. With
     * {@code attackerMoving}, a riding attacker is extrapolated along its
     * mount's velocity, and one on foot is assumed to close toward the
     * target at the target's away speed plus {@link #CHASE_GAIN}.
     * Only the horizontal gap is compared against {@code reachSq}.
     */
    public static boolean reaches(Entity attacker, Entity target, float ticks,
                                  double reachSq, boolean attackerMoving) {
        Vec3 targetAt = at(target, ticks);
        Vec3 attackerAt = attacker.m_20182_();
        boolean riding = attackerMoving && attacker.m_20159_();
        if (riding) {
            // Riding takes the mount-velocity path.
            attackerAt = at(attacker, ticks);
        } else if (attackerMoving) {
            double dx = targetAt.f_82479_ - attackerAt.f_82479_;
            double dz = targetAt.f_82481_ - attackerAt.f_82481_;
            double gap = Math.sqrt(dx * dx + dz * dz);
            // The run is capped at the gap, so the attacker is never placed past the target.
            // Approach speed is floored at 0, so a target closing in still gives only CHASE_GAIN.
            // For example, away speed 0.2 over 10 ticks gives (0.2 + 0.1) × 10 = 3 blocks.
            double run = Math.min(gap,
                    (Math.max(0.0, awaySpeed(attacker, target)) + CHASE_GAIN) * ticks);
            // Skips the step when the two nearly coincide, avoiding a divide by zero.
            if (gap > 1.0E-3) attackerAt = attackerAt.m_82520_(dx / gap * run, 0, dz / gap * run);
        }
        // Only the horizontal gap counts.
        double dx = targetAt.f_82479_ - attackerAt.f_82479_;
        double dz = targetAt.f_82481_ - attackerAt.f_82481_;
        return dx * dx + dz * dz <= reachSq;
    }

    /**
     * The point to run at so a chaser meets {@code target} where it is
     * going: the target extrapolated over the time the chaser needs to
     * cover the current distance at {@link #CHASE_PER_TICK}, capped at
     * 30 ticks.
     */
    public static Vec3 intercept(Entity chaser, Entity target) {
        double dist = Math.sqrt(chaser.m_20280_(target));
        // At CHASE_PER_TICK 0.28, a target 5.6 away is looked at 20 ticks ahead; from 8.4 on, the
        // 30-tick cap applies.
        return at(target, (float) Math.min(30.0, dist / CHASE_PER_TICK));
    }

    /**
     * How fast {@code target} opens range on {@code from}, in blocks per
     * tick: the component of the target's horizontal velocity along the
     * line between them, positive away.
     */
    public static double awaySpeed(Entity from, Entity target) {
        Vec3 v = velocity(target);
        double dx = target.m_20185_() - from.m_20185_();
        double dz = target.m_20189_() - from.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Guards the divide when both stand on one spot. The velocity comes from the mount, but
        // the line is drawn between the two entities themselves.
        if (dist < 1.0E-3) return 0.0;
        return (v.f_82479_ * dx + v.f_82481_ * dz) / dist;
    }

    /** Extra closing speed assumed for a moving attacker, blocks per tick. */
    private static final double CHASE_GAIN = 0.1;

    /** Assumed chaser speed for {@link #intercept}, blocks per tick. */
    private static final double CHASE_PER_TICK = 0.28;

    /**
     * Whether a target is giving ground, read over several ticks rather
     * than tick by tick, with hysteresis between starting and stopping.
     */
    public static final class Escape {
        /** Away speed that starts reading as leaving. */
        static final double AWAY = 0.11;
        /** Away speed below which leaving stops. */
        static final double CALM = 0.05;
        /** Ticks a change must hold before it is believed. */
        static final int HOLD = 6;

        private int ticks;
        private boolean leaving;
        private Entity last;

        /** This tick's stance. */
        public boolean update(Entity self, Entity target) {
            // A new target drops the old stance, so leaving never carries over from one target to
            // the next.
            if (target != this.last) {
                this.last = target;
                this.ticks = 0;
                this.leaving = false;
            }
            double away = awaySpeed(self, target);
            // Hysteresis: leaving starts above 0.11, but once leaving it holds until the away
            // speed is 0.05 or below. A steady 0.08 keeps whichever stance is current.
            boolean want = this.leaving ? away > CALM : away > AWAY;
            if (want == this.leaving) {
                this.ticks = 0;
                return this.leaving;
            }
            // The opposite stance must be wanted HOLD ticks in a row; any agreeing tick resets the
            // count.
            if (++this.ticks >= HOLD) {
                this.leaving = want;
                this.ticks = 0;
            }
            return this.leaving;
        }

        /** Whether they are, as of the last update. */
        public boolean leaving() { return this.leaving; }

        public void reset() {
            this.leaving = false;
            this.ticks = 0;
            this.last = null;
        }
    }

    // =========================================================================
    //  PROJECTILE AIM
    // =========================================================================

    /**
     * Where to aim so a {@code speed}-bps projectile launched from
     * {@code from} intercepts {@code target} in motion, returned as a
     * vector relative to {@code from}.
     *
     * <p>Iterates to settle on the time of flight, and compensates for
     * per-tick gravity ({@link #ARROW_GRAVITY}) and drag ({@link #ARROW_DRAG}).
     *
     * <p>{@code aimHeight} is the fraction of the target's bbox height to
     * aim at, measured from the feet.
     */
    public static Vec3 aim(Vec3 from, Entity target, double speed, double aimHeight) {
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * aimHeight, 0);
        Vec3 v  = velocity3(target);
        double tof = flightTicks(horizontal(at.m_82546_(from)), speed);
        // Two refinement passes, each recomputing flight time to where the target will be after
        // the previous estimate.
        for (int i = 0; i < 2; i++) {
            Vec3 predicted = at.m_82549_(v.m_82490_(tof));
            tof = flightTicks(horizontal(predicted.m_82546_(from)), speed);
        }
        Vec3 landing = at.m_82549_(v.m_82490_(tof));
        // The drop is added upward to the aim point to offset gravity over the flight.
        double dropComp = drop(tof);
        return landing.m_82520_(0, dropComp, 0).m_82546_(from);
    }

    private static double horizontal(Vec3 d) { return Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_); }

    /**
     * Time-of-flight for a projectile under drag {@link #ARROW_DRAG}
     * to traverse {@code dist} horizontal blocks at initial speed {@code speed}.
     *
     * <p>With drag {@code k} the horizontal velocity decays as
     * {@code v_h(t) = speed * k^t}, so the distance covered in {@code t}
     * ticks is {@code d = speed * (1-k^t)/(1-k)}. Solving for {@code t}
     * gives the log expression.
     */
    static double flightTicks(double dist, double speed) {
        // Clamped so a zero or negative speed cannot divide by zero or flip the sign.
        double speedClamped = Math.max(0.1, speed);
        double k = ARROW_DRAG;
        // Reach under drag is speed / (1 - k), which is 100 × speed at 0.99. For example, speed 3
        // over 30 blocks gives arg 0.9 and ln 0.9 / ln 0.99 ≈ 10.5 ticks.
        double arg = 1.0 - dist * (1.0 - k) / speedClamped;
        // At or below 0.05 the distance is at least 95% of that reach and the log grows without
        // bound, so the doubled linear estimate is used instead.
        if (arg <= 0.05) {
            // Out of range — the projectile slows to a stop first.
            return dist / speedClamped * 2.0;
        }
        return Math.log(arg) / Math.log(k);
    }

    /**
     * Cumulative vertical drop in blocks from gravity over
     * {@code durationTicks} ticks of projectile flight, stepped per tick
     * (at most 200 ticks); returned positive.
     */
    static double drop(double durationTicks) {
        double g = ARROW_GRAVITY;
        double d = ARROW_DRAG;
        double y = 0, vy = 0;
        // A zero or negative duration runs no steps and returns 0.
        int n = (int) Math.ceil(durationTicks);
        for (int i = 0; i < n && i < 200; i++) {
            // Position moves before velocity updates, so the first tick drops nothing: 3 ticks
            // give 0 + 0.05 + 0.0995 = 0.1495.
            y += vy;
            vy = vy * d - g;
        }
        return -y;
    }

    /** Arrow per-tick gravity. */
    public static final double ARROW_GRAVITY = 0.05;

    /** Arrow per-tick drag factor. */
    public static final double ARROW_DRAG = 0.99;
}
