package com.alvidor.entity.siege;

import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Catapult aim solver: sweeps the launch pitch toward the target's yaw,
 *  simulates each shot, and keeps the aim whose flight passes closest to
 *  the target.
 */
public final class SiegeBallistics {

    // Projectile gravity and per-tick drag used by the flight simulation.
    public static final float GRAVITY = 0.0258f;
    public static final float DRAG = 0.99f;

    private SiegeBallistics() {}

    public record Aim(float yaw, float pitch, double miss) {}

    public static Aim solve(Level level, CatapultTier tier, Vec3 from, Vec3 target) {
        return solve(level, tier, from, target, tier.loft);
    }

    public static Aim solve(Level level, CatapultTier tier, Vec3 from, Vec3 target, float loft) {
        // Negative pitch aims upward, since lookVector's y is -sin(pitch). This sweeps from 75°
        // above horizontal down to level.
        return solveArc(level, from, target, tier.launchPower, GRAVITY, DRAG, loft, -75f, 0f);
    }

    /** Physics sweep with world collision and explicit launch constants:
     *  tries pitches from {@code pitchMin} to {@code pitchMax} in 1.5° steps
     *  and returns the aim with the smallest miss. Loft is added to the
     *  vertical component of the launch direction. */
    public static Aim solveArc(Level level, Vec3 from, Vec3 target,
                               float power, float gravity, float drag,
                               float loft, float pitchMin, float pitchMax) {
        double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
        // This matches lookVector: a target along +z gives yaw 0, and one along +x gives -90.
        float yaw = (float) (Math.atan2(-dx, dz) * (180D / Math.PI));
        Aim best = null;
        // The step and bounds are exact in float, so there is no drift. -75..0 gives 51 pitches,
        // including 0.
        for (float pitch = pitchMin; pitch <= pitchMax; pitch += 1.5f) {
            Vec3 look = lookVector(yaw, pitch);
            // Loft is added to the unit look vector and simulateMiss renormalizes, so loft tilts
            // the shot up without changing speed. Pitch 0 with loft 0.5 launches about 26.6° up.
            Vec3 dir = new Vec3(look.f_82479_, look.f_82480_ + loft, look.f_82481_);
            double miss = simulateMiss(level, from, dir, power, target, gravity, drag);
            // Strict < keeps the steeper pitch on ties. If pitchMin exceeds pitchMax, nothing is
            // tried and null is returned.
            if (best == null || miss < best.miss())
                best = new Aim(yaw, pitch, miss);
        }
        return best;
    }

    /** High arc: the first pitch from -85° upward whose shot passes within
     *  3 blocks of the target; otherwise the aim with the smallest miss. */
    public static Aim solveHigh(Level level, CatapultTier tier, Vec3 from, Vec3 target) {
        double dx = target.f_82479_ - from.f_82479_, dz = target.f_82481_ - from.f_82481_;
        float yaw = (float) (Math.atan2(-dx, dz) * (180D / Math.PI));
        Aim best = null, steep = null;
        // From -85 in 1.5° steps the last pitch is -1, so level is never tried.
        for (float pitch = -85f; pitch <= 0f; pitch += 1.5f) {
            Vec3 look = lookVector(yaw, pitch);
            Vec3 dir = new Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_);
            double miss = simulateMiss(level, from, dir, tier.launchPower, target, GRAVITY, DRAG);
            if (best == null || miss < best.miss()) best = new Aim(yaw, pitch, miss);
            // The sweep runs from steep to flat, so this keeps the steepest pitch that lands
            // close.
            if (steep == null && miss < 9f)
                steep = new Aim(yaw, pitch, miss);
        }
        // miss is a squared distance: under 9 means within 3 blocks.
        return steep != null ? steep : best;
    }

    /** Squared distance of the closest approach to {@code target} over the simulated flight. */
    private static double simulateMiss(Level level, Vec3 start, Vec3 dir,
                                       float power, Vec3 target, float gravity, float drag) {
        // The speed is always power per tick, whatever the length of dir.
        Vec3 v = dir.m_82541_().m_82490_(power), p = start;
        double best = Double.MAX_VALUE;
        // The flight is capped at 200 ticks. A shot still flying then reports its closest tick so
        // far.
        for (int i = 0; i < 200; i++) {
            p = p.m_82549_(v);
            v = v.m_82490_(drag).m_82492_(0, gravity, 0);
            // This is updated before the collision check, so the tick that enters a block still
            // counts. Only tick positions are compared.
            best = Math.min(best, p.m_82557_(target));
            // Stop on a non-air block (outside build height or in a loaded chunk), or below the world's bottom.
            BlockPos bp = BlockPos.m_274446_(p);
            if ((level.m_151570_(bp) || LoadedChunks.block(level, bp))
                && !level.m_8055_(bp).m_60795_()) break;
            if (p.f_82480_ < level.m_141937_()) break;
        }
        return best;
    }

    public static Vec3 lookVector(float yawDeg, float pitchDeg) {
        double y = Math.toRadians(yawDeg);
        double p = Math.toRadians(pitchDeg);
        double cp = Math.cos(p);
        return new Vec3(-Math.sin(y) * cp, -Math.sin(p), Math.cos(y) * cp);
    }

    /** Farthest horizontal distance reachable (for artillery target selection). */
    public static double effectiveRange(Level level, CatapultTier tier, Vec3 from) {
        double best = 0;
        // Yaw is fixed and nothing collides, so range is measured over flat ground at launch
        // height.
        for (float pitch = -60f; pitch <= 0f; pitch += 2f) {
            Vec3 look = lookVector(0f, pitch);
            Vec3 dir = new Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_);
            Vec3 v = dir.m_82541_().m_82490_(tier.launchPower), p = from;
            for (int i = 0; i < 200; i++) {
                p = p.m_82549_(v);
                v = v.m_82490_(0.99F).m_82492_(0, GRAVITY, 0);
                // The loop stops at the first tick below launch height, so the range includes that
                // last step past the landing point.
                if (p.f_82480_ < from.f_82480_) break;
            }
            best = Math.max(best, Math.hypot(p.f_82479_ - from.f_82479_, p.f_82481_ - from.f_82481_));
        }
        return best;
    }
}
