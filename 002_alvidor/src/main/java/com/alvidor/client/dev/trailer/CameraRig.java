package com.alvidor.client.dev.trailer;

import java.util.List;

/** Pure camera math. Stateless — every pose is derived from its inputs alone, so a shot is exactly
 *  repeatable. */
final class CameraRig {
    private CameraRig() {}

    /** Resolved camera pose. */
    record Pose(double x, double y, double z, float yaw, float pitch, float fov) {}

    /** smoothstep, so every shot eases in from rest and out to rest. */
    static double ease(double u) {
        // Clamping first means out-of-range progress holds at the end pose. Example: ease(0.25) =
        // 0.15625 and ease(0.5) = 0.5. The slope is zero at 0 and 1.
        u = Math.max(0, Math.min(1, u));
        return u * u * (3 - 2 * u);
    }

    /** Yaw (deg) and pitch (deg) that make a camera at (fx,fy,fz) look at (tx,ty,tz). Yaw 0 looks
     *  down +Z; positive pitch looks down. */
    static float[] lookAt(double fx, double fy, double fz, double tx, double ty, double tz) {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        // A target at +X (dx=1, dz=0) gives yaw -90; a target at +Z gives 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The pitch is negated so that a target below the eye (dy < 0) gives positive pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        return new float[]{yaw, pitch};
    }

    /** Orbit: eye on a circle round the focus, sweeping from the start angle by `degrees`, always
     *  looking at the focus. */
    static Pose orbit(TrailerShot.Cam c, double t01, double fx, double fy, double fz) {
        // The sweep is eased, so the orbit starts and stops at rest rather than at constant
        // angular speed.
        double a = Math.toRadians(c.startDeg + c.degrees * ease(t01));
        double x = fx + Math.sin(a) * c.radius, z = fz + Math.cos(a) * c.radius;
        double y = fy + c.height;
        float[] r = lookAt(x, y, z, fx, fy + c.focusY, fz);
        return new Pose(x, y, z, r[0], r[1], c.fov);
    }

    /** Spline path: keyframes in the anchor-local frame, offset to the world anchor. A keyframe may
     *  override yaw/pitch; otherwise the camera aims itself at the focus. */
    static Pose path(TrailerShot.Cam c, double t, double ax, double ay, double az, float ayaw,
                     double fx, double fy, double fz) {
        List<TrailerShot.Key> k = c.keys;
        // With no keyframes, the pose is fixed 10 blocks above the anchor, facing the anchor's yaw
        // and pitched 20° down.
        if (k.isEmpty()) return new Pose(ax, ay + 10, az, ayaw, 20f, c.fov);
        int n = k.size();
        int i = 0;
        while (i < n - 2 && t > k.get(i + 1).t) i++;
        if (n == 1) i = 0;
        // The end keys stand in as their own neighbours, so the first and last segments still get
        // four control points.
        TrailerShot.Key a = k.get(i), b = k.get(Math.min(i + 1, n - 1));
        TrailerShot.Key p0 = k.get(Math.max(i - 1, 0)), p3 = k.get(Math.min(i + 2, n - 1));
        // Two keys with the same t would divide by zero, so the span is floored at 1e-6.
        double span = Math.max(1e-6, b.t - a.t);
        double u = Math.max(0, Math.min(1, (t - a.t) / span));
        // Catmull-Rom interpolation for a smooth, C1-continuous path.
        double f = cr(p0.f, a.f, b.f, p3.f, u);
        double r = cr(p0.r, a.r, b.r, p3.r, u);
        double up = cr(p0.u, a.u, b.u, p3.u, u);
        // Anchor-local -> world, via the anchor's facing (yaw 0 looks down +Z).
        double yr = Math.toRadians(ayaw);
        double fwdX = -Math.sin(yr), fwdZ = Math.cos(yr);
        // At yaw 0, forward is +Z and right is -X.
        double rtX = -Math.cos(yr), rtZ = -Math.sin(yr);
        double x = ax + fwdX * f + rtX * r;
        double z = az + fwdZ * f + rtZ * r;
        double y = ay + up;
        // FOV is interpolated only when both bracketing keys set it; otherwise the camera's fov is
        // used.
        float fov = (a.fov != null && b.fov != null) ? (float) (a.fov + (b.fov - a.fov) * u) : c.fov;
        float yaw, pitch;
        if (a.yaw != null && b.yaw != null) {
            // Keyframe yaw is relative to the anchor's facing. It is interpolated as a plain
            // number, with no wrap at 360. Pitch falls back to 0 unless both keys set it.
            yaw = (float) (a.yaw + (b.yaw - a.yaw) * u) + ayaw;
            pitch = (a.pitch != null && b.pitch != null) ? (float) (a.pitch + (b.pitch - a.pitch) * u) : 0f;
        } else {
            float[] l = lookAt(x, y, z, fx, fy + c.focusY, fz);
            yaw = l[0]; pitch = l[1];
        }
        return new Pose(x, y, z, yaw, pitch, fov);
    }

    private static double cr(double p0, double p1, double p2, double p3, double u) {
        double u2 = u * u, u3 = u2 * u;
        // At u=0 this returns p1 and at u=1 it returns p2, so the path passes through every key.
        return 0.5 * ((2 * p1) + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }
}
