package com.alvidor.animal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.joml.Matrix4f;

/**
 * Procedural horse gait: a stride cycle driven by measured ground speed, plus
 * turn roll, neck reach, an airborne leg tuck and the rearing pose.
 */
public final class HorsePose {

    // ---- Tunables ----
    private static final float GALLOP_FROM = 6f, GALLOP_FULL = 10f;
    private static final float MAX_REACH = 0.6f, MAX_ROLL = 0.22f, REACH_GALLOP = 1.5f;

    private static final float DUTY_TROT = 0.45f;
    private static final float DUTY_GALLOP = 0.3f;

    /**
     * The cadence ceiling up to GALLOP_FULL. Above that speed it rises by 0.03 per block/s.
     */
    private static final float MAX_CADENCE = 2.2f;

    /**
     * The lower cadence ceiling is 1 + 0.2·v, e.g. 2.0 at 5 blocks/s.
     */
    private static final float CADENCE_BASE = 1f, CADENCE_PER_MS = 0.2f;

    private HorsePose() {}

    public static final class State {
        /** Stride-cycle position; runs backwards while the horse backs up. */
        float cycle, cycleO;
        /** Smoothed body roll from turning. */
        float roll, rollO;
        /** Smoothed neck reach, growing with speed. */
        float reach, reachO;
        /** Smoothed ground speed. */
        float vel, velO;
        /** Position sampled last tick. */
        double lastX, lastZ;
        /**
         * False until the first sample, so the first tick reads zero instead of the distance from
         * (0, 0).
         */
        boolean measured;
        /** Unsmoothed measured ground speed this tick. */
        float raw;
        /** Smoothed backward-motion flag; above 0.5 the cycle runs in reverse. */
        float back;
        /** Pose buffer reused every frame. */
        float[] pose;
        /**
         * NaN never equals a frame time, so the first call always builds the pose.
         */
        float poseAt = Float.NaN;
        /** Animator input reused every frame. */
        final AnimalAnimator.In in = new AnimalAnimator.In();
        /** Rig part indices, resolved on first use. */
        int body = -2, neck, head, leg0l, leg0r, leg1l, leg1r;
    }

    // ---- Curves ----

    /** Reach multiplier: 1 up to 1.5 blocks/s, easing to 1.5 at 10. */
    static float reachMul(float v) {
        // For example, 1.0 at 1.5 blocks/s, 1.25 at 5.75 and 1.5 from 10 on.
        return 1f + 0.5f * smooth((v - REACH_GALLOP) / (GALLOP_FULL - REACH_GALLOP));
    }

    /** Stance share of the cycle: 0.62 at a walk, 0.45 at a trot, 0.3 at a gallop. */
    static float duty(float v) {
        // Eases 0.62 → 0.45 over 2–5 blocks/s, then toward 0.3 over 5–10.
        float d = Mth.m_14179_(smooth((v - 2f) / 3f), 0.62f, DUTY_TROT);
        return Mth.m_14179_(smooth((v - 5f) / (GALLOP_FULL - 5f)), d, DUTY_GALLOP);
    }

    /** Stride length at speed {@code v}. */
    static float stride(AnimalRig rig, float scale, float v) {
        // Dividing by duty lengthens the stride as stance shrinks. At a gallop that is about 2.07
        // times the rig stride times reach.
        return rig.stride(scale) * reachMul(v) * 0.62f / duty(v);
    }

    /** Cycles per second: speed over stride, capped; zero below 0.3 blocks/s. */
    static float cadence(AnimalRig rig, float scale, float v) {
        // Slow drift below 0.3 blocks/s leaves the legs still.
        if (v < 0.3f) {
            return 0f;
        }
        // At 5 blocks/s the cap is min(2.0, 2.2) = 2.0. At 12 blocks/s it is min(3.4, 2.26) =
        // 2.26.
        float cap = Math.min(CADENCE_BASE + CADENCE_PER_MS * v,
                MAX_CADENCE + 0.03f * Math.max(0f, v - GALLOP_FULL));
        return Math.min(cap, v / stride(rig, scale, v));
    }

    /**
     * Smoothstep clamped to 0..1, with zero slope at both ends.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ---- Live state ----

    /** Unsmoothed horizontal ground speed (blocks per second) measured last tick. */
    public static float groundSpeed(AbstractHorse h) {
        return state(h).raw;
    }

    /**
     * Measures horizontal speed since the last tick and updates the backward
     * flag. The first sample and jumps of 3 blocks or more read as zero.
     */
    private static float measure(AbstractHorse h, State st) {
        double dx = h.m_20185_() - st.lastX, dz = h.m_20189_() - st.lastZ;
        boolean had = st.measured;
        st.lastX = h.m_20185_();
        st.lastZ = h.m_20189_();
        st.measured = true;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (!had || d >= 3) {
            return 0f;
        }
        // Direction is judged only above 0.005 blocks, so jitter does not change the backward
        // flag.
        if (d > 0.005) {
            float yaw = h.m_146908_() * 0.017453292f;
            double fwd = -Mth.m_14031_(yaw) * dx + Mth.m_14089_(yaw) * dz;
            // Counts as backward when motion along the facing is below −30% of the distance moved.
            // The flag eases 40% of the way to 0 or 1 each tick.
            st.back += ((fwd < -0.3 * d ? 1f : 0f) - st.back) * 0.4f;
        }
        // Converts per tick to per second at 20 ticks per second, e.g. 0.25 blocks gives 5
        // blocks/s.
        return (float) d * 20f;
    }
    private static com.alvidor.animal.KenshiAnimalEntity animal(AbstractHorse h) {
        return (com.alvidor.animal.KenshiAnimalEntity) h;
    }

    private static State state(AbstractHorse h) {
        return ((HorseAnimal) h).horsePose();
    }

    /** Advances speed, stride cycle, roll and reach by one tick. */
    public static void tick(AbstractHorse h, boolean knockedOut) {
        com.alvidor.animal.KenshiAnimalEntity a = animal(h);
        a.anim().tick(h, a.species(), a.worldScale(), false, knockedOut, 0);
        State st = state(h);
        // Each field's previous value is saved before its update so rendering can interpolate
        // between ticks.
        st.velO = st.vel;
        st.raw = measure(h, st);
        st.vel += (st.raw - st.vel) * 0.35f;
        float v = st.vel;

        st.cycleO = st.cycle;
        float hz = cadence(AnimalRig.get(a.species().rig), a.worldScale(), v);
        // Cadence is per second, so it is divided by 20 for one tick.
        st.cycle += (st.back > 0.5f ? -hz : hz) / 20f;
        // Wrap keeps the float from losing precision; both values shift
        // together, so the interpolation is unaffected.
        if (st.cycle > 1000f) {
            st.cycle -= 1000f; st.cycleO -= 1000f;
        } else if (st.cycle < -1000f) {
            st.cycle += 1000f; st.cycleO += 1000f;
        }

        st.rollO = st.roll;
        float dYaw = Mth.m_14177_(h.f_20883_ - h.f_20884_);
        // For example, a 10° yaw change at 5 blocks/s gives 0.4, clamped to 0.22.
        float want = Mth.m_14036_(dYaw * v * 0.008f, -MAX_ROLL, MAX_ROLL);
        st.roll += (want - st.roll) * 0.3f;

        st.reachO = st.reach;
        // Full reach of 0.6 at 10 blocks/s and above, e.g. 0.3 at 5.
        float rWant = MAX_REACH * Mth.m_14036_(v / 10f, 0f, 1f);
        st.reach += (rWant - st.reach) * 0.25f;
    }

    /** The interpolated stride-cycle position. */
    public static float cycle(AbstractHorse h, float partial) {
        State st = state(h);
        return Mth.m_14179_(partial, st.cycleO, st.cycle);
    }

    /**
     * Builds the pose for this frame, reusing the cached buffer when the frame
     * time hasn't changed.
     */
    public static float[] pose(AbstractHorse h, float partial) {
        State st = state(h);
        AnimalRig rig = AnimalRig.get(((com.alvidor.animal.KenshiAnimalEntity) h).species().rig);
        float t = h.f_19797_ + partial;
        // The cache is keyed by tick plus partial. The returned array is the shared buffer and is
        // overwritten by the next frame.
        if (st.pose != null && t == st.poseAt) {
            return st.pose;
        }
        if (st.pose == null) {
            st.pose = AnimalAnimator.newPose(rig);
        }
        if (st.body == -2) {
            st.body = rig.idx("body");
            st.neck = rig.idx("neck");
            st.head = rig.idx("head");
            st.leg0l = rig.idx("leg0l");
            st.leg0r = rig.idx("leg0r");
            st.leg1l = rig.idx("leg1l");
            st.leg1r = rig.idx("leg1r");
        }
        st.poseAt = t;
        float[] pose = st.pose;
        com.alvidor.animal.KenshiAnimalEntity a = animal(h);
        AnimalAnimator.In in = a.anim().input(h, partial, rig, a.worldScale(), st.in);
        float v = Mth.m_14179_(partial, st.velO, st.vel);
        // Converts the cycle into distance travelled for the animator.
        in.dist = Mth.m_14179_(partial, st.cycleO, st.cycle) * rig.stride(in.scale);
        in.reachMul = reachMul(v);
        in.duty = duty(v);
        // For example, 0.95 at 3 blocks/s, 1.95 at 6 and 2.45 from 10 on.
        in.speedRatio = v < 6f ? v / 6f * 1.9f
                : 1.95f + 0.5f * Math.min(1f, (v - 6f) / 4f);
        if (h.m_30663_(partial) > 0.05f) {
            in.eat = 1.5f;
        }
        AnimalAnimator.compute(rig, in, pose);
        // Floats per part in the pose buffer.
        final int W = 8;
        // ---- roll and reach
        if (st.body >= 0) {
            // Offset 2 is the Z rotation (see partMatrix), so turning rolls the body.
            pose[st.body * W + 2] += Mth.m_14179_(partial, st.rollO, st.roll);
        }
        float reach = Mth.m_14179_(partial, st.reachO, st.reach);
        if (st.neck >= 0) {
            pose[st.neck * W] += reach;
        }
        if (st.head >= 0) {
            pose[st.head * W] -= reach * 0.6f;
        }
        // ---- airborne tuck, fading with vertical movement
        if (!h.m_20096_() && !h.m_20069_() && !h.m_20159_()) {
            // Rising 0.3 blocks per tick or faster gives 0, level gives 0.6, and falling 0.2 or
            // faster gives a full tuck.
            float air = Mth.m_14036_((float) -(h.m_20186_() - h.f_19855_) * 2f + 0.6f, 0f, 1f);
            fold(pose, st.leg0l, -0.9f * air, 1.6f * air);
            fold(pose, st.leg0r, -0.9f * air, 1.6f * air);
            fold(pose, st.leg1l, 0.6f * air, 0.4f * air);
            fold(pose, st.leg1r, 0.6f * air, 0.4f * air);
            if (st.body >= 0) {
                pose[st.body * W] -= 0.15f * air;
            }
        }
        // ---- rearing: body tilted up, front legs kicking
        float stand = h.m_30667_(partial);
        if (stand > 0f && st.body >= 0) {
            pose[st.body * W] -= (float) (Math.PI / 4) * stand;
            // The two front legs swing in opposite phase, by up to ±0.5·stand.
            float kick = Mth.m_14089_(t * 0.6f) * 0.5f * stand;
            fold(pose, st.leg0l, (-0.9f + kick) * stand, 1.2f * stand);
            fold(pose, st.leg0r, (-0.9f - kick) * stand, 1.2f * stand);
            fold(pose, st.leg1l, (float) (Math.PI / 4) * stand, 0f);
            fold(pose, st.leg1r, (float) (Math.PI / 4) * stand, 0f);
            if (st.neck >= 0) {
                pose[st.neck * W] -= 0.5f * stand;
            }
        }
        return pose;
    }

    /**
     * Offset 0 is the hip rotation and offset 6 the knee. The stride of 8 must match W in pose.
     */
    private static void fold(float[] pose, int leg, float hip, float knee) {
        if (leg < 0) {
            return;
        }
        int k = leg * 8;
        pose[k] += hip;
        pose[k + 6] += knee;
    }

    /**
     * Transform of a rig part including its parents: translate by origin plus
     * pose offset (in pixels, scaled to blocks), then rotate Z, Y, X by rest
     * plus pose rotation. A null pose gives the rest transform.
     */
    public static Matrix4f partMatrix(AnimalRig rig, float[] pose, int part) {
        AnimalRig.Part p = rig.parts.get(part);
        // Parents are composed first, so each parent chain must end at a part with a negative
        // parent.
        Matrix4f m = p.parent >= 0 ? partMatrix(rig, pose, p.parent) : new Matrix4f();
        int k = part * 8;
        float px = pose == null ? 0f : pose[k + 3];
        float py = pose == null ? 0f : pose[k + 4];
        float pz = pose == null ? 0f : pose[k + 5];
        float rx = pose == null ? 0f : pose[k];
        float ry = pose == null ? 0f : pose[k + 1];
        float rz = pose == null ? 0f : pose[k + 2];
        // Offsets are in pixels; dividing by 16 gives blocks.
        return m.translate((p.ox + px) / 16f, (p.oy + py) / 16f, (p.oz + pz) / 16f)
                .rotateZYX(p.rz + rz, p.ry + ry, p.rx + rx);
    }
}
