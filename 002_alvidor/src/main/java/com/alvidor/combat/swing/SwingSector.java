package com.alvidor.combat.swing;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The swept sector a blade passes through: does any part of the cut touch the target box.
 *   Side cuts are a circular sector: the angles the blade visits between two swing fractions,
 *     widened by an edge margin and the blade's thickness, intersected with the target's
 *     angular span and a vertical band around the blade's height.
 *   Vertical cuts sweep the elevation instead, inside a narrow horizontal wedge.
 *   Thrusts extend from THRUST_START to full reach over the swing, inside a cone around the aim.
 */
public final class SwingSector {

    private SwingSector() {}

    /**
     * Where a swept cut met the target: a world point, the blade's direction there, and the
     * contact as fractions of the target's box.
     */
    public record Contact(
            net.minecraft.world.phys.Vec3 point,   // where the blade met the target box
            net.minecraft.world.phys.Vec3 motion,  // the blade's direction at contact
            double height,   // 0 foot .. 1 head, where the blade met him
            double side      // -1 .. +1 across the body
    ) {
        /** The same contact moved by d. */
        public Contact shifted(net.minecraft.world.phys.Vec3 d) {
            return new Contact(point.m_82549_(d), motion, height, side);
        }
    }

    /** The direction of the blade at swing fraction frac: side cuts trace a horizontal arc,
     *  the vertical cut sweeps elevation, a thrust points along the aim. */
    public static net.minecraft.world.phys.Vec3 rayAt(
            float yawDeg, float pitchDeg, AttackDir dir, float arcDeg, double frac) {
        double yaw = Math.toRadians(yawDeg);
        double arc = Math.toRadians(arcDeg) / 2.0;
        double pitch = Math.toRadians(pitchDeg);
        // Forward unit vector from yaw. r is forward turned a quarter turn, so yaw 0 gives f=(0,1)
        // and r=(-1,0). Angles in this class are positive toward r.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -fz, rz = fx;
        return switch (dir) {
            case RIGHT, LEFT -> {
                // RIGHT sweeps from +arc to -arc and LEFT the reverse. With arcDeg 90 and frac
                // 0.5, both point straight ahead.
                double a = dir == AttackDir.RIGHT
                        ? arc - 2.0 * arc * frac : -arc + 2.0 * arc * frac;
                yield new net.minecraft.world.phys.Vec3(
                        fx * Math.cos(a) + rx * Math.sin(a),
                        -Math.sin(pitch),
                        fz * Math.cos(a) + rz * Math.sin(a));
            }
            case UP -> {
                // Elevation runs from half the arc above the aim down to half the arc below it.
                double p = -pitch + arc - 2.0 * arc * frac;
                yield new net.minecraft.world.phys.Vec3(fx * Math.cos(p), Math.sin(p), fz * Math.cos(p));
            }
            // Thrusts and any other direction point straight along the aim.
            default -> new net.minecraft.world.phys.Vec3(
                    fx * Math.cos(pitch), -Math.sin(pitch), fz * Math.cos(pitch));
        };
    }

    /** Does the blade touch this box between swing fractions [f0,f1], and where?
     *  null = no; otherwise the Contact where the cut lands. */
    @javax.annotation.Nullable
    public static Contact test(net.minecraft.world.phys.Vec3 shoulder, float yawDeg, float pitchDeg,
                               AttackDir dir, float arcDeg, double f0, double f1,
                               double reach, double width, net.minecraft.world.phys.AABB box) {
        double yaw = Math.toRadians(yawDeg);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -fz, rz = fx;
        // Nearest footprint point: clamping projects the shoulder onto the box's footprint.
        double px = clamp(shoulder.f_82479_, box.f_82288_, box.f_82291_);
        double pz = clamp(shoulder.f_82481_, box.f_82290_, box.f_82293_);
        // This is horizontal distance only. It is zero when the shoulder stands over the box's
        // footprint.
        double radial = Math.hypot(px - shoulder.f_82479_, pz - shoulder.f_82481_);
        // Adding the blade width lets a cut graze a box just past the tip.
        if (radial > reach + width) return null;

        double[] span = angularSpan(shoulder, fx, fz, rx, rz, box);
        double slack = Math.toRadians(EDGE_DEG)
                + Math.atan2(width, Math.max(0.3, radial)); // edge margin + blade thickness
        double arc = Math.toRadians(arcDeg) / 2.0;
        double aim = Math.toRadians(pitchDeg);
        return switch (dir) {
            default -> {
                // Thrust: the lunge grows from THRUST_START to full reach over the swing.
                double along = THRUST_START + (reach - THRUST_START) * clamp(f1, 0.0, 1.0);
                if (radial > along + width) yield null;
                double cone = arc + slack;
                if (span[1] < -cone || span[0] > cone) yield null;
                double d = Math.max(0.3, radial);
                // Height of the aim line at distance d, dropped to the edge. A positive pitch
                // lowers it.
                double aimY = shoulder.f_82480_ - BLADE_DROP - Math.tan(aim) * d;
                // Half-height of the cone at d, widened by the blade.
                double coneH = Math.tan(cone) * d + width;
                if (box.f_82292_ < aimY - coneH || box.f_82289_ > aimY + coneH) yield null;
                double yLen = clamp(aimY, box.f_82289_, box.f_82292_);
                Vec3 motion = new Vec3(fx, 0.0, fz);
                // The contact angle is the part of the target's span nearest straight ahead.
                yield contact(shoulder, fx, fz, rx, rz, clamp(0.0, span[0], span[1]), radial, yLen, motion, box);
            }
            case RIGHT, LEFT -> {
                // Same angle formula as rayAt, so the tested arc matches the drawn blade.
                double a0 = dir == AttackDir.RIGHT
                        ? arc - 2.0 * arc * f0 : -arc + 2.0 * arc * f0;
                double a1 = dir == AttackDir.RIGHT
                        ? arc - 2.0 * arc * f1 : -arc + 2.0 * arc * f1;
                // Taking min and max makes the range independent of swing side and of whether f0
                // exceeds f1.
                double lo = Math.min(a0, a1) - slack, hi = Math.max(a0, a1) + slack;
                if (span[1] < lo || span[0] > hi) yield null;
                // Vertical presence: the blade's height at the target, below the shoulder.
                double bladeY = shoulder.f_82480_ - BLADE_DROP - Math.tan(aim) * Math.max(0.5, radial);
                // The band reaches 0.75 below the blade and 0.45 above it.
                if (box.f_82292_ < bladeY - BAND_BELOW || box.f_82289_ > bladeY + BAND_ABOVE) yield null;
                // The contact angle is the middle of the target's span, held inside the angles
                // swept this step.
                double a = clamp((span[0] + span[1]) / 2.0, Math.min(a0, a1), Math.max(a0, a1));
                double yLen = clamp(bladeY, box.f_82289_, box.f_82292_);
                net.minecraft.world.phys.Vec3 motion =
                        planarMotion(fx, fz, rx, rz, a, dir == AttackDir.RIGHT ? -1 : 1);
                yield contact(shoulder, fx, fz, rx, rz, a, radial, yLen, motion, box);
            }
            case UP -> {
                // A vertical cut only lands on a target within slack of straight ahead.
                if (span[1] < -slack || span[0] > slack) yield null;
                double e0 = -aim + arc - 2.0 * arc * f0;
                double e1 = -aim + arc - 2.0 * arc * f1;
                double d = Math.max(0.3, radial);
                // Elevations of the box's top and bottom as seen from the shoulder; positive is
                // above it.
                double topE = Math.atan2(box.f_82292_ - shoulder.f_82480_, d);
                double botE = Math.atan2(box.f_82289_ - shoulder.f_82480_, d);
                double lo = Math.min(e0, e1) - slack, hi = Math.max(e0, e1) + slack;
                if (topE < lo || botE > hi) yield null;
                // The cut meets the highest part of the box its swept range reaches, since it
                // moves downward.
                double e = clamp(topE, lo, hi);
                double yLen = clamp(shoulder.f_82480_ + Math.tan(e) * d, box.f_82289_, box.f_82292_);
                Vec3 motion = new Vec3(0.0, -1.0, 0.0);
                yield contact(shoulder, fx, fz, rx, rz, clamp(0.0, span[0], span[1]), radial, yLen, motion, box);
            }
        };
    }

    /** A generous check of the whole swing: a wider arc, longer reach and a grown box. */
    @Nullable
    public static Contact plausible(Vec3 origin, float yawDeg, float pitchDeg, AttackDir dir, float arcDeg,
                                    double reach, double thick, AABB box, double slack) {
        // This adds 15° on each side of the arc and covers the whole swing from 0 to 1. Reach and
        // box both grow by slack.
        return test(origin, yawDeg, pitchDeg, dir, arcDeg + 30.0F, 0.0, 1.0, reach + slack, thick,
                box.m_82400_(slack));
    }

    /** Vertical band around the blade: how far below and above its height a box still counts;
     *  BLADE_DROP is how far the edge sits below the shoulder; EDGE_DEG the angular edge margin. */
    static final double BAND_BELOW = 0.75, BAND_ABOVE = 0.45;
    static final double BLADE_DROP = 0.35, EDGE_DEG = 4.0;
    static final double THRUST_START = 0.6;

    /** The contact point on the box along angle a at the footprint distance, with the height and
     *  side as fractions of the box. */
    private static Contact contact(Vec3 origin, double fx, double fz, double rx, double rz, double a,
                                   double near, double y, Vec3 motion, AABB box) {
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        double dx = fx * cos + rx * sin;
        double dz = fz * cos + rz * sin;
        // The point at distance near along angle a, held inside the footprint.
        double px = clamp(origin.f_82479_ + dx * near, box.f_82288_, box.f_82291_);
        double pz = clamp(origin.f_82481_ + dz * near, box.f_82290_, box.f_82293_);
        // The 0.001 floor avoids dividing by zero for a flat box.
        double h = (y - box.f_82289_) / Math.max(0.001, box.f_82292_ - box.f_82289_);
        double midX = (box.f_82288_ + box.f_82291_) / 2.0;
        double midZ = (box.f_82290_ + box.f_82293_) / 2.0;
        // Half-width comes from the x extent only and is at least 0.15.
        double half = Math.max(0.15, (box.f_82291_ - box.f_82288_) / 2.0);
        // Positive on the side opposite r. A point 0.15 toward r from the centre of a box 0.6 wide
        // gives -0.5.
        double side = clamp(-((px - midX) * rx + (pz - midZ) * rz) / half, -1.0, 1.0);
        return new Contact(new Vec3(px, y, pz), motion, clamp(h, 0.0, 1.0), side);
    }

    /** The blade direction along the swept ring (perpendicular to angle a), signed by swing side. */
    private static net.minecraft.world.phys.Vec3 planarMotion(
            double fx, double fz, double rx, double rz, double a, int side) {
        // The derivative of f·cos a + r·sin a with respect to a, a unit vector tangent to the
        // ring.
        double tx = -Math.sin(a) * fx + Math.cos(a) * rx;
        double tz = -Math.sin(a) * fz + Math.cos(a) * rz;
        return new net.minecraft.world.phys.Vec3(tx * side, 0, tz * side);
    }

    /** The box's footprint as an angle range relative to forward; the full circle when the
     *  origin stands inside it. */
    private static double[] angularSpan(Vec3 o, double fx, double fz, double rx, double rz, AABB b) {
        // A box around the origin covers every angle, so any swept range overlaps it.
        if (o.f_82479_ >= b.f_82288_ && o.f_82479_ <= b.f_82291_
                && o.f_82481_ >= b.f_82290_ && o.f_82481_ <= b.f_82293_) {
            return new double[] { -Math.PI, Math.PI };
        }
        double cx = (b.f_82288_ + b.f_82291_) / 2.0 - o.f_82479_;
        double cz = (b.f_82290_ + b.f_82293_) / 2.0 - o.f_82481_;
        // Angle of the box centre from forward, positive toward r.
        double center = Math.atan2(cx * rx + cz * rz, cx * fx + cz * fz);
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        double[] xs = { b.f_82288_, b.f_82291_ };
        double[] zs = { b.f_82290_, b.f_82293_ };
        for (double x : xs) {
            for (double z : zs) {
                double vx = x - o.f_82479_;
                double vz = z - o.f_82481_;
                double a = Math.atan2(vx * rx + vz * rz, vx * fx + vz * fz);
                // Corners measured relative to the centre so the range never straddles the wrap.
                double rel = wrap(a - center);
                lo = Math.min(lo, rel);
                hi = Math.max(hi, rel);
            }
        }
        // The ends can lie outside [-π, π] when the centre is nearly behind.
        return new double[] { center + lo, center + hi };
    }

    /**
     * Inputs here are differences of two atan2 results, so at most one loop step runs.
     */
    private static double wrap(double a) {
        while (a > Math.PI) a -= 2.0 * Math.PI;
        while (a < -Math.PI) a += 2.0 * Math.PI;
        return a;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
