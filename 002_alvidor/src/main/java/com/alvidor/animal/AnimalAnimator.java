package com.alvidor.animal;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * AnimalAnimator — procedural pose driver for animal rigs.
 *
 * All procedural styles share one gait model: a 0..1 {@code move} blend eases every
 * swing/bob/sway to rest when standing, plus a suspension bounce, graded head pitch/yaw,
 * and a {@code rest} blend toward a laid-down pose.
 */
public final class AnimalAnimator {
    private AnimalAnimator() {}

    /**
     * Floats per part in a pose: 0..2 are added X/Y/Z rotation in radians, 3..5 the added offset
     * in pixels, 6..7 the X and Z bend in radians.
     */
    public static final int W = 8;
    public static final float EAT_SECONDS = 3.0f;
    public static final float ALERT_SECONDS = 1.6f;
    public static final float IDLE_SECONDS = 3.2f;
    public static final float DUTY = 0.62f;
    /**
     * Ground plane height in rig pixels. Rig Y grows downward, so raising a foot subtracts from
     * its Y.
     */
    private static final float GROUND_PX = 24.0f;

    /**
     * Per-frame inputs. The timed actions (attack, eat, alert) stay off while negative. rest,
     * bury, ko, flinch and held are 0..1 weights.
     */
    public static final class In {
        public float dist, speed, time;
        public float headYaw, headPitch, speedRatio, scale = 1f;
        public float attack = -1f; public boolean attack2; public float eat = -1f, rest = 0f;
        public float ko = 0f; public int koSide = 1; public float alert = -1f; public float flinch = 0f, bury = 0f; public int flinchSide = 1; public float held = 0f; public int idleKind = 0;
        public float idleT = 0f;
        public float pitch = 0f;              // procedural body tilt (deg)
        public float yOff = 0f;               // body vertical offset px (terrain follow)
        public float surge = 0f;              // body surge deg (faked forward accel)
        /** Per-leg lift px (length rig.parts.size()): rides legs onto slopes. */
        public float[] legLift;
        public boolean plantFeet;
        /** Target foot positions in rig pixels (length parts*3, NaN = none); insect legs plant on them. */
        public float[] footPx;
        /** {@code reachMul} scales this mob's step size, {@code duty} the stance share of the cycle. */
        public float reachMul = 1f, duty = 0.62f;
        /**
         * Reallocated only when the part count changes, so one In should serve one rig.
         */
        Matrix4f[] mats; // scratch world matrices (avoid per-frame alloc)
    }

    /**
     * Zeroed pose of W floats per rig part.
     */
    public static float[] newPose(AnimalRig rig) { return new float[rig.parts.size() * W]; }

    /**
     * Degrees to radians. All angle helpers take degrees.
     */
    private static final float D = 0.017453292f;
    /**
     * Index -1, which is what a missing part gives, is a no-op, so optional bones need no checks.
     * Values add up, so every layer stacks on the ones before it.
     */
    private static void rot(float[] p, int i, float rx, float ry, float rz) {
        if (i < 0) return; p[i*W]+=rx*D; p[i*W+1]+=ry*D; p[i*W+2]+=rz*D;
    }
    private static void pos(float[] p, int i, float x, float y, float z) {
        if (i < 0) return; p[i*W+3]+=x; p[i*W+4]+=y; p[i*W+5]+=z;
    }
    private static void bend(float[] p, int i, float bx, float bz) {
        if (i < 0) return; p[i*W+6]+=bx*D; p[i*W+7]+=bz*D;
    }
    /**
     * Smoothstep, 0 at or below a and 1 at or above b. Example: smooth(0.5, 1.4, 0.95) gives t =
     * 0.5 and a result of 0.5.
     */
    private static float smooth(float a, float b, float x) {
        float t = Mth.m_14036_((x-a)/(b-a), 0f, 1f); return t*t*(3f-2f*t);
    }

    /** Walk phase with full walk placement (no trot blend). */
    static float legPhase(int pair, int side, int pairs, float run, String gait) {
        return legPhase(pair, side, pairs, run, gait, 0f);
    }

    /** Wrapped 0..1 cycle phase of a leg, trot blend driven by the speed ratio. */
    private static float legPh(AnimalRig rig, AnimalRig.Part part, In in, float cyc, float run) {
        // The trot blend rises from speedRatio 0.5 to 1.4. Only the "horse" gait uses it.
        float ph = cyc + legPhase(part.legPair, part.side, rig.legPairs, run, rig.motion.gait,
                smooth(0.5f, 1.4f, in.speedRatio));
        // Wraps into [0,1), negative phases too. Example: -0.25 becomes 0.75, which the horse gait
        // needs because it returns negated offsets.
        return ph - (float) Math.floor(ph);
    }

    /**
     * Walk-cycle phase of a leg. Pair index runs front to back. {@code run} (0..1) blends the
     * walk placement onto the run placement; for a two-pair {@code "horse"} gait {@code trot}
     * (0..1) first blends walk onto trot, and run then blends onto the gallop sequence.
     */
    static float legPhase(int pair, int side, int pairs, float run, String gait, float trot) {
        if (pairs == 2 && gait.equals("horse")) {
            boolean hind = pair > 0, leftS = side > 0;
            // Four-beat walk placement: hind left 0, hind right 0.5, fore left 0.25, fore right
            // 0.75.
            float walk = hind ? (leftS ? 0f : 0.5f) : (leftS ? 0.25f : 0.75f);
            float trotP = hind ? (leftS ? 0f : 0.5f) : (leftS ? 0.5f : 1f);
            float gal = hind ? (leftS ? 0.0f : 0.1f) : (leftS ? 0.3f : 0.42f);
            float low = walk + (trotP - walk) * trot;
            // Negated, so this gait's order runs the other way through the cycle. The caller wraps
            // the result.
            return -(low + (gal - low) * run);
        }
        int s = side > 0 ? 0 : 1;
        float walk, runP;
        // Two pairs: the walk puts the front pair a quarter cycle after the hind. The run is
        // either a gallop (pairs half a cycle apart, sides 0.1 apart) or a diagonal trot.
        if (pairs == 2) { walk = (s == 0 ? 0f : 0.5f) + (pair == 0 ? 0.25f : 0f); runP = gait.equals("gallop") ? (pair == 0 ? 0f : 0.5f) + s * 0.1f : (pair + s) % 2 * 0.5f; }
        else if (pairs == 3) { walk = runP = (pair + s) % 2 * 0.5f; }
        else if (pairs == 1) { walk = runP = s * 0.5f; } // one pair: mirrored
        else { walk = runP = (pair + s) % 2 * 0.5f + pair * 0.07f; } // many pairs: alternating wave
        // Example for the many-pair wave: pair 3, left side gives 0.5 + 3 × 0.07 = 0.71.
        return walk + (runP - walk) * run;
    }

    /** Index of the first part without a parent, else -1. */
    private static int root(AnimalRig rig) {
        for (int i = 0; i < rig.parts.size(); i++) if (rig.parts.get(i).parent < 0) return i;
        return -1;
    }

    /** FK the candidate pose (fresh world matrices) and return the LOWEST world y of any cube corner. */
    private static float lowestY(AnimalRig rig, float[] p) {
        // Builds its own matrices from this pose rather than the in.mats scratch that the IK pass
        // filled.
        int n = rig.parts.size();
        Matrix4f[] w = new Matrix4f[n];
        Vector3f v = new Vector3f();
        // With Y downward, the lowest point is the largest Y. The start value comes back unchanged
        // when no part has cubes, and the caller tests for it.
        float low = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            AnimalRig.Part q = rig.parts.get(i); int k = i*W;
            Matrix4f local = new Matrix4f();
            if (q.parent >= 0) local.set(w[q.parent]);
            // Parents must come before children in the part list, because w[q.parent] is read
            // here.
            w[i] = local.translate(q.ox+p[k+3], q.oy+p[k+4], q.oz+p[k+5])
                 .rotateZYX(q.rz+p[k+2], q.ry+p[k+1], q.rx+p[k]);
            for (float[] c : q.cubes)
                for (int m = 0; m < 8; m++) {
                    // The three bits of m pick which side of each axis, so m = 0..7 walks all
                    // corners of a cube given as origin c[0..2] and size c[3..5].
                    w[i].transformPosition(v.set(c[0]+(m&1)*c[3], c[1]+((m>>1)&1)*c[4], c[2]+((m>>2)&1)*c[5]));
                    low = Math.max(low, v.y);
                }
        }
        return low;
    }

    public static void compute(AnimalRig rig, In in, float[] p) {
        // Every layer below adds into p, so the pose must start at zero.
        Arrays.fill(p, 0f);
        AnimalRig.Motion m = rig.motion;
        // Speed 0.045 or above counts as full motion. Speed 0.0225 gives move 0.5.
        float move = Mth.m_14036_(in.speed / 0.045f, 0f, 1f);
        // Run placement and run swing blend in between speedRatio 1.95 and 2.45.
        float run = smooth(1.95f, 2.45f, in.speedRatio);
        // Stride cycles covered, so leg phase follows distance, not time, and feet do not skate
        // when speed changes.
        float cyc = in.dist / rig.stride(in.scale);
        float t = in.time;

        // Downed-ness: rest (settle) + bury (push down) + ko (knocked over) share ONE life scale.
        float restW = Math.max(in.rest, in.bury);
        // Example: rest 0.3 and ko 0.8 give down 0.8 and live 0.2, so all live motion runs at a
        // fifth.
        float down = Math.max(restW, in.ko);
        float live = 1f - down;

        int body = rig.idx("body"), chest = rig.idx("chest"), head = rig.idx("head"),
            jaw = rig.idx("jaw"), neck = rig.idx("neck"), root = rig.idx("root");

        // Swing is capped at 110% of the rig's maxSwing whatever the motion asks.
        float maxA = rig.maxSwing * 1.1f;
        float swingA = Math.min(m.swing + (m.runSwing - m.swing) * run, maxA) * move * live;
        float knee = m.knee * (1f + 0.4f * run) * move * live;

        // ---- LEGS ----------
        for (int i = 0; i < rig.parts.size(); i++) {
            AnimalRig.Part part = rig.parts.get(i);
            // Parts with a negative legPair are not legs.
            if (part.legPair < 0) continue;
            float ph = legPh(rig, part, in, cyc, run);
            float ang, lift;
                // Stance takes the first duty share of the cycle and sweeps the leg from +swingA
                // to -swingA. With duty 0.62 the angle is 0 at ph 0.31.
                if (ph < in.duty) {                      // stance
                    ang = swingA * (1f - 2f * ph / in.duty);
                    lift = 0f;
                } else {                                  // swing
                    // Swing remaps the rest of the cycle to 0..1, returns the leg forward and
                    // lifts it on a half sine that peaks mid-swing.
                    float v = (ph - in.duty) / (1f - in.duty);
                    ang = -swingA + 2f * swingA * smooth(0f, 1f, v);
                    lift = Mth.m_14031_(v * 3.1415927f);
                }
                boolean front = part.legPair == 0 && rig.legPairs > 1;
                // Slope extension applies only to the top segment and stops at 45% of the leg
                // length.
                float s = (in.legLift != null && part.legSeg == 0)
                            ? Mth.m_14036_(in.legLift[i], 0f, part.legLen * 0.45f) * live : 0f; // slope-stance extend (px)
                float restB = (front || rig.legPairs == 1) ? m.restBendF : m.restBendH;
                // The order matters: bend, insect and IK-chain legs get only their downed pose
                // here, because ikLegs overwrites their walk later.
                if (!part.splayed && part.bend) {
                    // Walk is placed by the two-bone IK below; only the downed fold is keyed here.
                    if (down > 0f) {
                        // The ko term tilts by side so a knocked-out animal's legs splay to
                        // opposite sides.
                        rot(p, i, (front ? -25f : -60f) * restW + 8f * in.ko * part.side, 0f, 0f);
                        bend(p, i, (front ? 115f : 130f) * restW + 20f * in.ko, 0f);
                    }
                } else if (part.insect) {
                    // Insect legs walk via ikInsect below; the keyed segments only carry the downed pose.
                    if (down > 0f && part.legSeg == 0) rot(p, i, 0f, 0f, -part.side * 35f * down); // hips tuck
                    else if (down > 0f && part.legSeg == 1) rot(p, i, 0f, 0f, part.side * 60f * down);
                } else if (!part.splayed && part.ikChain) {
                    // Walk via the two-bone IK below; only the downed pose forces the joints.
                    if (down > 0f && part.legSeg == 0) rot(p, i, (front ? -25f : -60f) * restW + 8f * in.ko * part.side, 0f, 0f);
                    else if (down > 0f && part.legSeg == 1) rot(p, i, 110f * restW, 0f, 0f);
                    else if (down > 0f) rot(p, i, -40f * restW, 0f, 0f);
                } else if (!part.splayed) { // keyframed upright legs
                    // Top segment counters the body pitch so the legs stay upright on slopes.
                    if (part.legSeg == 0) rot(p, i, -ang + in.pitch * live, 0f, 0f);
                    else if (part.legSeg == 1) rot(p, i, knee * lift, 0f, 0f);
                    else rot(p, i, ang * 0.6f - knee * lift * 0.7f, 0f, 0f);
                    if (down > 0f && part.legSeg == 0) {
                        rot(p, i, (front ? -25f : -60f) * restW + 8f * in.ko * part.side, 0f, 0f);
                        if (part.bend) bend(p, i, (front ? 115f : 130f) * restW + 20f * in.ko, 0f);
                    } else if (down > 0f && part.legSeg == 1) rot(p, i, 110f * restW, 0f, 0f);
                } else { // sprawled legs swing about the vertical axis and lift sideways
                    float sw = swingA * 0.8f;
                    // The slope extension (px) becomes an extra sideways lift angle through atan2
                    // against the leg length.
                    float lifted = 22f * lift * move * live + (part.legLen > 0f ? (float) Math.toDegrees(Math.atan2(s, part.legLen)) : 0f);
                    if (part.legSeg == 0) {
                        // Dividing by swingA keeps sw as the amplitude while ang supplies the
                        // phase. The 0.001 floor covers a still animal, where swingA is 0.
                        rot(p, i, 0f, part.side * sw * ang / Math.max(0.001f, swingA), -part.side * lifted);
                        if (part.bend) bend(p, i, 0f, part.side * (14f * lift * move * live + 30f * down + restB));
                    } else if (part.legSeg == 1) {
                        rot(p, i, 0f, 0f, part.side * 14f * lift * move * live);
                    }
                    if (down > 0f && part.legSeg == 0) rot(p, i, 0f, 0f, -part.side * 35f * down); // feet up
                    if (down > 0f && part.legSeg == 1) rot(p, i, 0f, 0f, part.side * 60f * down);
                }
            }
        // Shares stepReach with ikLegs, so the crouch here and the IK foot targets agree.
        float reach = stepReach(rig, in, move * live); // px from hip: legs aim here so feet land under the hip
        float crouch = 0f; // deepest beyond-reach planted foot: settle so the rig bends, not stretches
        for (AnimalRig.Part part : rig.parts)
            if ((part.bend || part.ikChain) && !part.splayed && part.legSeg == 0 && part.thigh + part.shin > reach)
                { float l = part.thigh + part.shin;
                  // A leg of length l whose foot sits reach ahead of the hip is only sqrt(l² −
                  // reach²) tall. The hip must drop by the difference: l = 10 and reach = 6 give a
                  // 2 px crouch. The loop test keeps the square root real.
                  crouch = Math.max(crouch, l - (float) Math.sqrt(l * l - reach * reach)); }
        pos(p, root, 0f, crouch * m.crouchMul, 0f);
        // suspension bounce: 2× stride, stronger bob while running, shed by move.
        float bob = m.bob * move * live * (1f + run) * 0.6f;
        pos(p, root, 0f, in.yOff, 0f); // terrain-follow body height (0 on flat ground)
        // 0.5 − 0.5·cos gives 0..1 twice per stride and 0 at phase 0, so the body dips and never
        // rises above rest.
        pos(p, body, 0f, bob * (0.5f - 0.5f * Mth.m_14089_(cyc * 6.2831855f * 2f)), 0f);
        rot(p, body, -in.pitch * live + in.surge * live + ((m.gait.equals("gallop") || m.gait.equals("horse")) ? 5f * run * Mth.m_14031_(cyc * 6.2831855f) * live : 0f), 0f, 0f); // terrain pitch + surge + gallop rock
        // Falls back to the head when the rig has no neck.
        rot(p, neck >= 0 ? neck : head, 1.2f * Mth.m_14031_(t * (down > 0.5f ? 1.3f : 2.2f)), 0f, 0f); // breathing, slower when down

        // head: stride bob plus half the body pitch; idle sway blends out on the move.
        float hb = m.headBob * move * live * Mth.m_14031_(cyc * 6.2831855f * (m.gait.equals("horse") ? 1f : 2f) + 1f);
        rot(p, head, hb + in.pitch * 0.5f * live, 7f * Mth.m_14031_(t * 0.37f) * (1f - move) * live, 0f);
        rot(p, neck, hb * 0.5f - 6f * run * live, 0f, 0f); // sprint: extend the neck forward-flat
        // Neck segments are neck1..neck6 and must be contiguous, since the loop stops at the first
        // gap.
        for (int k = 1; k < 7; k++) { // long multi-joint necks all look around
            int ni = rig.idx("neck" + k); if (ni < 0) break;
            rot(p, ni, hb * 0.3f - 3f * run * live + Mth.m_14031_(t * 0.8f - k * 0.6f) * 2f * live,
                       Mth.m_14036_(in.headYaw, -40f, 40f) * live * 0.12f, 0f);
        }
        // head look: split between neck and head when there is a neck.
        float yaw = Mth.m_14036_(in.headYaw, -40f, 40f) * live;
        // Clamped to ±30°, with yaw clamped to ±40°, then split so the joints together turn 0.65
        // of pitch and 0.8 of yaw. A neckless head takes 0.6 and 0.7.
        float pitch = Mth.m_14036_(in.headPitch, -30f, 30f) * live; // look up/down (head/neck bone rotate X)
        if (neck >= 0) {
            rot(p, neck, pitch * 0.3f, yaw * 0.35f, 0f);
            rot(p, head, pitch * 0.4f, yaw * 0.45f, 0f);
        } else rot(p, head, pitch * 0.6f, yaw * 0.7f, 0f);

        // tail chain: react to move, travelling sine, root twitch.
        for (int k = 0; k < 6; k++) {
            // Tail bones must be numbered from tail0 without gaps. The −k phase lag makes the wave
            // travel toward the tip.
            int ti = rig.idx("tail" + k); if (ti < 0) break;
            // The 0.5 time term keeps the tail swaying when the animal stands still.
            float w = m.tail * ((0.35f + move) * Mth.m_14031_(cyc * 6.2831855f - k * 0.8f) * live + 0.5f * Mth.m_14031_(t * 1.3f - k * 0.7f));
            rot(p, ti, (k == 0 ? -4f * move : 0f) * live + in.pitch * 0.3f * live, w, 0f);
        }
        // trunk chain: slow travelling sway plus a stride-driven swing.
        for (int k = 0; k < 6; k++) {
            int ti = rig.idx("trunk" + k); if (ti < 0) break;
            rot(p, ti, 6f * Mth.m_14031_(t * 0.9f - k * 0.7f) * live
                    + 10f * move * Mth.m_14031_(cyc * 6.2831855f * 2f - k),
                       5f * Mth.m_14031_(t * 0.6f - k * 0.5f) * live, 0f);
        }
        // whip antennae: slow independent sway per side plus a stride-driven swing.
        for (int k = 0; k < 3; k++)
        for (String sd : new String[]{"l", "r"}) {
            // Continues instead of stopping, so one side may have whips the other lacks.
            int wi = rig.idx("whip" + sd + k); if (wi < 0) continue;
            float ph = (sd.equals("l") ? 0f : 1.3f) - k * 0.7f;
            rot(p, wi, (3f + 2f * k) * Mth.m_14031_(t * 0.9f + ph) * live
                       + 4f * move * Mth.m_14031_(cyc * 6.2831855f + ph),
                2.5f * Mth.m_14031_(t * 0.6f + ph) * live, 0f);
        }
        // ears: periodic flick (offset per side) + a stride sway.
        for (String e : new String[]{"ear_l", "ear_r"}) {
            int ei = rig.idx(e); if (ei < 0) continue;
            // The slow sine passes 0.8 only briefly, so flicks come in short bursts. The peak is
            // (1 − 0.8) × 60 = 12°, modulated by the fast sine.
            float tw = Mth.m_14031_(t * 9f) * Math.max(0f, Mth.m_14031_(t * 0.7f + (e.endsWith("l") ? 0f : 2f)) - 0.8f) * 60f;
            rot(p, ei, tw + 8f * move * live * Mth.m_14031_(cyc * 6.2831855f * 2f), 0f, 0f);
        }

        // ---- ATTACK: wind-up then hit (see `strike`) ----
        if (in.attack >= 0f && live > 0.01f) { // downed mobs do not attack
            float a = in.attack;
            // Wind rises over attack 0..0.36 and is gone by 0.46. Hit rises over 0.36..0.48 and
            // fades over 0.66..0.98, so the two overlap only briefly.
            float wind = smooth(0f, 0.36f, a) * (1f - smooth(0.36f, 0.46f, a));
            float hit = smooth(0.36f, 0.48f, a) * (1f - smooth(0.66f, 0.98f, a));
            strike(rig, p, in.attack2 ? m.attack2 : m.attack, wind * live, hit * live, in.attack2, m, a);
        }
        // ---- EAT / GRAZE: head dips, jaw chewing ----
        if (in.eat >= 0f) {
            // eat counts seconds. It eases in over 0.4 s and out over the last 0.5 s before 3 s,
            // matching EAT_SECONDS.
            float b = Math.min(smooth(0f, 0.4f, in.eat), 1f - smooth(2.5f, 3f, in.eat)) * live;
            rot(p, neck, 38f * b, 0f, 0f); // dip at the base
            for (int k = 1; k < 7; k++)    // long necks arc down, not kinked
                rot(p, rig.idx("neck" + k), 10f * b, 0f, 0f);
            rot(p, head, 28f * b + 6f * b * Mth.m_14031_(in.eat * 7f), 0f, 0f);   // small chew
            rot(p, jaw, b * (8f + 9f * Mth.m_14031_(in.eat * 13f)), 0f, 0f);      // jaw champing
            rot(p, body, 5f * b, 0f, 0f);
        }

        // ---- IDLE fidget: 1 graze/groom (head dip), 2 scan (head/ears sweep), other: body shake ----
        if (in.idleKind > 0 && live > 0.01f) {
            // Eases in over the first 18% of idleT and out over the last 20%. It also fades as the
            // animal starts moving.
            float w = Math.min(smooth(0f, 0.18f, in.idleT), 1f - smooth(0.8f, 1f, in.idleT)) * live * (1f - move);
            switch (in.idleKind) {
                case 1 -> { // head dips toward the forelegs
                    rot(p, neck, 32f*w, 0f, 0f);
                    for (int k = 1; k < 7; k++) rot(p, rig.idx("neck"+k), 9f*w, 0f, 0f); // long neck arcs down
                    rot(p, head, 24f*w + 5f*w*Mth.m_14031_(t*16f), 6f*w*Mth.m_14031_(t*2.3f), 0f);
                    rot(p, body, 4f*w, 0f, 0f);
                }
                case 2 -> { // alert scan: slow head + ear sweep left-right
                    float sw = Mth.m_14031_(in.idleT * 6.2831855f);
                    rot(p, neck, -8f*w, 26f*w*sw, 0f);
                    for (int k = 1; k < 7; k++) rot(p, rig.idx("neck"+k), -2f*w, 7f*w*sw, 0f); // long neck swivels
                    rot(p, head, -6f*w, 22f*w*sw, 0f);
                    rot(p, rig.idx("ear_l"), -20f*w, 0f, 0f); rot(p, rig.idx("ear_r"), -20f*w, 0f, 0f);
                }
                default -> { // rapid Z-wiggle body shake that fades out
                    float d = 1f - smooth(0.2f, 0.85f, in.idleT);
                    // The fast oscillation also decays after idleT 0.2, so the shake dies out
                    // before the fidget ends.
                    float sh = Mth.m_14031_(in.idleT * 46f) * w * d;
                    rot(p, body, 0f, 0f, 7f * sh);
                    rot(p, chest, 0f, 0f, -9f * sh); // shoulders counter the body
                    // Head and tail follow the shake.
                    rot(p, neck, 0f, 0f, -12f * sh); rot(p, head, 0f, 10f * sh, -16f * sh);
                    for (int k = 0; k < 6; k++) rot(p, rig.idx("tail" + k), 0f, 14f * sh, 0f);
                }
            }
        }

        // ---- ALERT: rear up, roar, stamp the forelegs ----
        if (in.alert >= 0f && live > 0.01f) {
            float a = in.alert;
            // Rear-up holds from about 0.22 to 0.75 of the alert. The roar and the foreleg stamp
            // fit inside that window.
            float up = smooth(0f, 0.22f, a) * (1f - smooth(0.75f, 1f, a)) * live;
            float roar = smooth(0.18f, 0.32f, a) * (1f - smooth(0.62f, 0.82f, a)) * live;
            float stamp = smooth(0.36f, 0.46f, a) * (1f - smooth(0.5f, 0.6f, a)) * live;
            rot(p, body, -7f * up, 0f, 0f); pos(p, body, 0f, -0.6f * up, 0.8f * up); // head up + rock forward
            rot(p, neck, -24f * up, 0f, 0f); for (int k = 1; k < 7; k++) rot(p, rig.idx("neck"+k), -5f * up, 0f, 0f);
            rot(p, head, -16f * up + 4f * roar * Mth.m_14031_(t * 34f), 0f, 0f);
            rot(p, jaw, 34f * roar, 0f, 0f); // threat bellow
            rot(p, rig.idx("ear_l"), -30f * up, 0f, 0f); rot(p, rig.idx("ear_r"), -30f * up, 0f, 0f);
            for (int k = 0; k < 6; k++) rot(p, rig.idx("tail" + k), k == 0 ? -22f * up : -4f * up, 0f, 0f);
            legs(rig, p, 0, -28f * stamp, 36f * stamp); // forelegs stamp
            // raise clawed arms + antennae tremble
            for (String c : new String[]{"clawl_upper", "clawr_upper"}) rot(p, rig.idx(c), -40f * up, 0f, 0f);
            for (int k = 0; k < 3; k++) for (String sd : new String[]{"l", "r"})
                rot(p, rig.idx("whip" + sd + k), (k == 0 ? 24f : 10f) * up + 3f * up * Mth.m_14031_(t * 40f + k), 0f, 0f);
        }
        // ---- FLINCH: on-hit recoil ----
        if (in.flinch > 0f && live > 0.01f) {
            // flinchSide mirrors the recoil. Most channels keep their sign, and the sideways ones
            // flip.
            float f = in.flinch * live;
            rot(p, body, 5f*f, 0f, -6f*f*in.flinchSide); pos(p, body, 0.8f*f*in.flinchSide, -0.4f*f, 0.6f*f);
            rot(p, neck, -12f*f, 0f, 8f*f*in.flinchSide); rot(p, head, -10f*f, 0f, 0f); rot(p, jaw, 20f*f, 0f, 0f);
        }
        // ---- REST / DOWNED: collapse toward the ground, roll onto the side when knocked out ----
        if (down > 0f) {
            // The width-to-height ratio picks the ko style. Rigs wider than 1.2 times their height
            // sink flat, and the rest roll onto koSide.
            boolean flat = rig.bodyHalfW > rig.bodyHalfH * 1.2f; // wide low body: drops instead of rolling
            pos(p, body, 0f, rig.hipPx * (0.5f * restW + (flat ? 0.9f * in.ko : 0f)), 0f);  // lay toward the ground
            rot(p, neck, 25f * restW, 0f, 0f); rot(p, head, 20f * restW, 0f, 0f); // head settles down
            // buried: sink the root into the ground.
            pos(p, root, 0f, (rig.hipPx * 0.5f + rig.bodyHalfH * 1.3f) * in.bury, 0f);
            if (!flat) {
                rot(p, root, 0f, 0f, 86f * in.ko * in.koSide);                           // roll over
                // Raises the root by about the body half-width so the rolled body is not pushed
                // into the ground.
                pos(p, root, 0f, -rig.bodyHalfW * in.ko * 0.9f, 0f);
                rot(p, head, 0f, 0f, -18f * in.ko * in.koSide);
            }
            rot(p, jaw, 14f * in.ko, 0f, 0f);
        }
        // ---- HELD: carried up and struggling ----
        if (in.held > 0.01f) {
            float h = in.held;
            for (int i = 0; i < rig.parts.size(); i++) { // stretch up + flail
                AnimalRig.Part part = rig.parts.get(i);
                if (part.legSeg != 0 || part.legPair < 0) continue;
                float ph = part.legPair * 1.7f + (part.side > 0 ? 0f : (float)Math.PI);
                rot(p, i, (part.legPair == 0 ? -35f : 30f) * h + 22f * h * Mth.m_14031_(t * 9f + ph), 0f, 0f);
                if (part.bend) bend(p, i, (25f + 15f * Mth.m_14031_(t * 9f + ph + 1f)) * h, 0f);
            }
            rot(p, root, -18f * h, 0f, 0f);                  // carried slightly up/back
            rot(p, neck, -15f * h, 0f, 0f); rot(p, head, (-12f + 7f * Mth.m_14031_(t * 2.3f)) * h, 4f * h * Mth.m_14031_(t * 0.9f), 14f * h * Mth.m_14031_(t * 1.1f)); // struggle
            // The fifth power keeps the sign and sharpens the peaks, and max(0, …) drops the
            // negative half, so the jaw opens in brief cries.
            float yap = Mth.m_14031_(t * 1.6f); rot(p, jaw, 22f * h * Math.max(0f, yap*yap*yap*yap*yap), 0f, 0f); // struggle cry
            for (String ear : new String[]{"ear_l", "ear_r"}) rot(p, rig.idx(ear), 12f * h * Mth.m_14031_(t * 7f), 0f, 0f);
            for (int k = 0; k < 6; k++) rot(p, rig.idx("tail" + k), 0f, 26f * h * Mth.m_14031_(t * 13f - k * 0.6f), 0f); // tail whips
        }

        // Order matters: clips replace what the procedural layers produced, ikLegs then overrides
        // the planted leg joints, and the ko ground fit measures the finished pose.
        clips(rig, in, p, restW, t, body); // authored clips blend over the procedural pose

        // IK-planted legs (bend, ik_chain, insect); scaled out while held or downed.
        ikLegs(rig, in, p, cyc, run, move, live * (1f - in.held));

        if (in.ko > 0.01f && in.held < 0.01f) { // knocked out: settle the lowest point onto the ground
            float low = lowestY(rig, p);
            // Shifts the whole pose so its lowest corner lands on GROUND_PX. Scaling by ko eases
            // it in as the animal falls.
            if (low > -Float.MAX_VALUE) pos(p, root(rig), 0f, (GROUND_PX - low) * in.ko, 0f);
        }
    }

    /** Two-bone IK for an INSECT leg, planted at rig point (tx,ty,tz): the hip rotation carries
     *  the bind knee onto the solved knee, the lower segment is rotated to point at the foot,
     *  and the foot part counter-rotates to stay level. live scales the effect. */
    private static void ikInsect(AnimalRig rig, AnimalRig.Part part, int i, float[] p, Matrix4f[] w, Matrix4f inv,
                                 float tx, float ty, float tz, float live) {
        int k = i * W;
        // Puts the target in the parent's space, the frame the hip offset and rotation are
        // expressed in. The inverse is written into the shared inv matrix.
        Vector3f T = w[part.parent].invert(inv).transformPosition(new Vector3f(tx, ty, tz));
        Vector3f H = new Vector3f(part.ox + p[k + 3], part.oy + p[k + 4], part.oz + p[k + 5]);
        Vector3f D = new Vector3f(T).sub(H);
        float A = part.thigh, B = part.shin;
        // Clamping d keeps the triangle solvable. Just under full reach avoids a straight-leg acos
        // edge, and just over |A − B| avoids a folded one.
        float d = Mth.m_14036_(D.length(), Math.abs(A - B) + 0.01f, (A + B) * 0.999f);
        Vector3f u = new Vector3f(D).normalize(); // hip→foot
        // Bind knee direction, orthogonalized against u: elbow side is whatever the bind has.
        Quaternionf bu = new Quaternionf().rotationZYX(part.rz, part.ry, part.rx);
        Vector3f kneeBind = bu.transform(new Vector3f(part.kneeLocal[0], part.kneeLocal[1], part.kneeLocal[2]));
        Vector3f n = new Vector3f(kneeBind);
        n.sub(new Vector3f(u).mul(n.dot(u)));
        // When the bind knee lies along hip→foot there is no bend plane, so a fixed −Z side is
        // used.
        if (n.lengthSquared() < 1e-6f) n.set(0, 0, -1); else n.normalize();
        float al = hipAngle(A, B, d);
        // Knee = hip + A along u rotated by the hip angle toward n.
        Vector3f K = new Vector3f(u).mul(A * Mth.m_14089_(al)).add(new Vector3f(n).mul(A * Mth.m_14031_(al))).add(H);
        // Hip rotation carrying the bind knee direction onto hip→knee.
        Vector3f kb = new Vector3f(kneeBind).normalize();
        // The full hip rotation is the bind rotation followed by the swing that moves the bind
        // knee direction onto the solved one.
        Quaternionf ru = new Quaternionf().rotationTo(kb, new Vector3f(K).sub(H).normalize()).mul(bu);
        addEuler(p, k, ru, part, live);
        // Lower segment: rotate its bind tip direction to point at the foot.
        AnimalRig.Part lo = rig.parts.get(part.lowerIdx);
        Vector3f want = new Vector3f(T).sub(K).normalize();
        // The lower segment's rotation is local to the rotated hip, so the world direction is
        // taken back through ru.
        want = new Quaternionf(ru).conjugate().transform(want); // into hip-rotated parent space
        Quaternionf bl = new Quaternionf().rotationZYX(lo.rz, lo.ry, lo.rx);
        Vector3f tb = bl.transform(new Vector3f(part.tipLocal[0], part.tipLocal[1], part.tipLocal[2])).normalize(); // tip in elbow space
        Quaternionf rl = new Quaternionf().rotationTo(tb, want).mul(bl);
        // Lower and foot offsets use 8, which equals W.
        addEuler(p, part.lowerIdx * W, rl, lo, live);
        if (part.footIdx >= 0) {
            // Conjugating the accumulated parent × hip × lower rotation gives the foot the
            // opposite world rotation, so it stays level.
            Quaternionf acc = w[part.parent].getNormalizedRotation(new Quaternionf()).mul(ru).mul(rl);
            addEuler(p, part.footIdx * W, acc.conjugate(), rig.parts.get(part.footIdx), live);
        }
    }

    /** Decompose an IK rotation into the compose order's intrinsic Z·Y·X angles and ADD their
     *  difference from the part's bind angles to the pose, scaled by live. */
    private static void addEuler(float[] p, int k, Quaternionf q, AnimalRig.Part part, float live) {
        // addEuler writes into the pose at k, so it must run on a part whose parent pose is
        // already final.
        Vector3f e = eulerZYX(q);
        // Take whichever of e / its alias (x+π, π−y, z+π) sits closest to the part's bind triple.
        float ax = Mth.m_14177_((e.x - part.rx) * 57.295776f),
              ay = Mth.m_14177_((e.y - part.ry) * 57.295776f),
              az = Mth.m_14177_((e.z - part.rz) * 57.295776f);
        // Both triples describe the same rotation. Taking the one nearer the bind keeps the added
        // angles small and stops a 180° flip between frames.
        float bx = Mth.m_14177_((e.x + (float) Math.PI - part.rx) * 57.295776f),
              by = Mth.m_14177_(((float) Math.PI - e.y - part.ry) * 57.295776f),
              bz = Mth.m_14177_((e.z + (float) Math.PI - part.rz) * 57.295776f);
        if (bx * bx + by * by + bz * bz < ax * ax + ay * ay + az * az) { ax = bx; ay = by; az = bz; }
        // Differences are measured in degrees for the comparison, then added back as radians.
        p[k] += ax * D * live; p[k + 1] += ay * D * live; p[k + 2] += az * D * live;
    }

    /** Intrinsic Z·Y·X decomposition: q = Rz(z)·Ry(y)·Rx(x). */
    static Vector3f eulerZYX(Quaternionf q) {
        Matrix3f m = new Matrix3f().set(q);
        // Rounding can push the matrix term slightly past ±1, and the clamp keeps asin from
        // returning NaN. Y is limited to ±90°.
        float y = (float) Math.asin(Mth.m_14036_(-m.m02, -1f, 1f));
        return new Vector3f((float) Math.atan2(m.m12, m.m22), y, (float) Math.atan2(m.m01, m.m00));
    }

    /** Blend an authored clip (attack, sleep, eat or idle) over the procedural pose: part
     *  rotations and the body offset are lerped toward the interpolated clip frame. Parts
     *  the clip omits keep the procedural motion. */
    private static void clips(AnimalRig rig, In in, float[] p, float restW, float t, int body) {
        // Priority is attack, then sleep, then eat, then idle. Only one clip plays per frame.
        if (rig.clips.isEmpty()) return;
        AnimalRig.Clip c = null;
        float ct = 0f, w = 0f;
        AnimalRig.Clip atk = rig.clip("attack"), sleep = rig.clip("sleep"),
                       eat = rig.clip("eat"), idle = rig.clip("idle");
        // Uses a separate second-attack clip when there is one, otherwise the first attack clip.
        if (in.attack2 && rig.clip("attack2") != null) atk = rig.clip("attack2");
        if (in.attack >= 0f && atk != null) {
            c = atk; ct = in.attack * atk.len;
            // Eases in over the first 8% of the attack and out over the last 12%. attack = 0.04
            // gives weight 0.5.
            w = Mth.m_14036_(Math.min(in.attack / 0.08f, (1f - in.attack) / 0.12f), 0f, 1f);
        } else if (restW > 0.02f && sleep != null) { c = sleep; ct = t % sleep.len; w = restW; }
        else if (in.eat >= 0f && eat != null) {
            // eat counts seconds, so the clip loops through its length and fades in 0.25 s and out
            // 0.35 s before 3 s.
            c = eat; ct = in.eat % eat.len;
            w = Mth.m_14036_(Math.min(in.eat / 0.25f, (3f - in.eat) / 0.35f), 0f, 1f);
        } else if (in.idleKind > 0 && idle != null) { c = idle; ct = in.idleT * idle.len; w = Mth.m_14031_(in.idleT * (float) Math.PI); }
        // Nothing happens when no clip matches or its weight is near zero.
        if (c == null || w <= 0.001f) return;
        // Holds the last frame once the time runs past the clip end.
        float fpos = Mth.m_14036_(ct * c.fps, 0f, c.frames - 1);
        int f0 = (int) fpos, f1 = Math.min(f0 + 1, c.frames - 1);
        float fr = fpos - f0;
        for (int j = 0; j < c.part.length; j++) {
            // Clip tracks for parts this rig lacks are stored as -1.
            int i = c.part[j]; if (i < 0) continue;
            // Tracks shorter than the needed frame are skipped rather than read out of bounds.
            float[] tr = c.rot[j]; if (tr.length < (f1 + 1) * 3) continue;
            int k = i * W;
            // Rotations are lerped, not added, so at weight 1 the clip replaces every earlier
            // layer on these parts.
            for (int a = 0; a < 3; a++)
                p[k+a] = Mth.m_14179_(w, p[k+a], Mth.m_14179_(fr, tr[f0*3+a], tr[f1*3+a]));
        }
        if (body >= 0) for (int a = 0; a < 3; a++)
            p[body*W+3+a] = Mth.m_14179_(w, p[body*W+3+a], Mth.m_14179_(fr, c.body[f0*3+a], c.body[f1*3+a]));
    }

    /** Law of cosines: the hip angle between a and d when reaching distance d. */
    private static float hipAngle(float a, float b, float d) {
        // The cosine is clamped because rounding near full or zero reach could push it outside ±1.
        return (float) Math.acos(Mth.m_14036_((a*a + d*d - b*b) / (2f*a*d), -1f, 1f));
    }
    /** Knee flex (π − interior elbow angle) for two bones a, b at reach d. */
    private static float kneeBend(float a, float b, float d) {
        // 0 when the leg is straight (d = a + b) and grows as the knee folds.
        return (float) Math.PI - (float) Math.acos(Mth.m_14036_((a*a + b*b - d*d) / (2f*a*b), -1f, 1f));
    }

    /** Step reach (px from hip) — single source for foot placement AND spine crouch. */
    static float stepReach(AnimalRig rig, In in, float weight) {
        // hipPx × sin(swing), scaled by weight and the mob's reachMul. hipPx 12 and a 30° swing
        // give 6 px at full motion.
        return rig.hipPx * Mth.m_14031_(Math.min(rig.motion.swing, rig.maxSwing * 1.1f) * D) * weight
               * (in == null ? 1f : in.reachMul);
    }

    /**
     * Procedural two-bone legs: every planted leg (insect, or bend / ik_chain and not splayed)
     * gets a foot target from its gait phase — stance drags back along the ground, swing arcs
     * forward — and the hip, knee and (for ik_chain) foot angles are solved in the leg plane.
     */
    private static void ikLegs(AnimalRig rig, In in, float[] p, float cyc, float run, float move, float live) {
        // Held or downed scales live toward 0. Below this the limbs keep the keyed pose.
        if (live <= 0.001f) return;  // knocked out / held: the death/grab pose owns the limbs
        // reused world-matrix scratch
        int n = rig.parts.size();
        // Reuses matrices across frames. A rig with a different part count forces a fresh array.
        if (in.mats == null || in.mats.length != n) { in.mats = new Matrix4f[n]; for (int i = 0; i < n; i++) in.mats[i] = new Matrix4f(); }
        Matrix4f[] w = in.mats;
        // Forward kinematics of the current pose. Parents must precede children in the list.
        for (int i = 0; i < n; i++) {
            AnimalRig.Part q = rig.parts.get(i); int k = i * W;
            if (q.parent >= 0) w[i].set(w[q.parent]); else w[i].identity();
            w[i].translate(q.ox + p[k+3], q.oy + p[k+4], q.oz + p[k+5]).rotateZYX(q.rz + p[k+2], q.ry + p[k+1], q.rx + p[k]);
        }
        AnimalRig.Motion m = rig.motion;
        float reach = stepReach(rig, in, move * live);
        Matrix4f inv = new Matrix4f(); Vector3f v = new Vector3f();
        for (int i = 0; i < n; i++) { AnimalRig.Part part = rig.parts.get(i); if (part.legSeg != 0 || part.parent < 0) continue;
            // Same planted-leg test as the crouch in compute. Splayed bend legs stay keyframed.
            boolean planted = part.insect || ((part.bend || part.ikChain) && !part.splayed);
            if (!planted) continue;
            float ph = legPh(rig, part, in, cyc, run);
            float off, lift;  // off: + forward, − dragged back; lift px
            // Same stance and swing timing as the keyed legs, so IK feet and keyed joints keep one
            // phase.
            if (ph < in.duty) { off = reach * (1f - 2f * ph / in.duty); lift = 0f; }
            else { float t = (ph - in.duty) / (1f - in.duty); off = -reach + 2f * reach * smooth(0f, 1f, t);
                   // Step height is 12% of total leg length for insects and 16–24% of legLen for
                   // others, rising with run.
                   float h = part.insect ? (part.thigh + part.shin) * 0.12f : part.legLen * (0.16f + 0.08f * run);
                   // Doubling move lets the lift reach full height at half motion and vanish when
                   // standing.
                   lift = Mth.m_14031_(t * 3.1415927f) * h * Math.min(1f, move * 2f); }
            if (part.insect) {
                // Explicit foot target when given, else the gait locus on the ground.
                if (in.footPx != null && !Float.isNaN(in.footPx[i*3])) {
                    // footPx is in rig pixels. The foot height is taken off so the foot's base,
                    // not its pivot, lands on the point.
                    ikInsect(rig, part, i, p, w, inv, in.footPx[i*3], in.footPx[i*3+1] - part.footH, in.footPx[i*3+2], live);
                } else {
                    // Slope offset is limited to half a shin either way so the target stays
                    // reachable.
                    float ground = in.legLift == null ? 0f : Mth.m_14036_(in.legLift[i], -part.shin * 0.5f, part.shin * 0.5f);
                    ikInsect(rig, part, i, p, w, inv, part.footX, GROUND_PX - ground - lift - part.footH, part.footZ - off, live);
                }
                continue;
            }
            float ground = in.legLift == null ? 0f : Mth.m_14036_(in.legLift[i], -part.legLen * 0.5f, part.legLen * 0.5f);
            v.set(part.footX, GROUND_PX - ground - lift - part.footH, part.footZ - off);
            // The hip is solved in its parent's space. Only the Y/Z plane is used, so the leg
            // swings fore and aft only.
            w[part.parent].invert(inv).transformPosition(v);
            int k = i * W;
            // Hip pivot in parent space, including the offsets layered on earlier.
            float hy = part.oy + p[k+4], hz = part.oz + p[k+5];
            float dy = v.y - hy, dz = v.z - hz;
            float A = part.thigh, B = part.shin;
            // Same reach clamp as ikInsect, keeping both acos calls defined.
            float d = Mth.m_14036_((float) Math.sqrt(dy*dy + dz*dz), Math.abs(A - B) + 0.01f, (A + B) * 0.999f);
            // Angle of the hip→foot line measured from the downward axis toward +Z.
            float dir = (float) Math.atan2(dz, dy);
            // straight stance: planted legs lock fully extended; only swing legs bend.
            boolean straight = m.straightStance > 0f && lift == 0f;
            // Planted legs then ignore the reach clamp's shortening and stand straight.
            if (straight) { d = (A + B) * 0.999f; }
            // Front legs of multi-pair rigs with elbowsBack bend the other way.
            float ks = (m.elbowsBack > 0f && part.legPair == 0 && rig.legPairs > 1) ? -1f : 1f;
            float al = ks * hipAngle(A, B, d), b = ks * kneeBend(A, B, d);
            // Sole fit: lower the target by the foot's half-depth times its tilt, then re-solve.
            float drop = part.footHalfD * Math.abs(Mth.m_14031_(dir - al + b)) * m.soleFit;
            if (drop > 0.05f && !straight) {
                dy -= drop; d = Mth.m_14036_((float) Math.sqrt(dy*dy + dz*dz), Math.abs(A-B) + 0.01f, (A + B) * 0.999f);
                dir = (float) Math.atan2(dz, dy); al = ks * hipAngle(A, B, d); b = ks * kneeBend(A, B, d);
            }
            // Added over the bind rx, this lets the hip end at dir − al when live is 1.
            p[k] += (dir - al - part.rx) * live;
            if (part.ikChain) { // separate lower and foot parts
                AnimalRig.Part lo = rig.parts.get(part.lowerIdx), ft = rig.parts.get(part.footIdx);
                // With live 1 the lower part ends at angle b relative to the thigh.
                p[part.lowerIdx * W] += (b - lo.rx) * live;
                v.set(0f, 1f, 0f); w[part.parent].transformDirection(v); // parent's down axis in rig space
                // Parent's pitch in rig space. The foot must cancel it along with the hip and
                // knee.
                float parentPitch = (float) Math.atan2(v.z, v.y);
                // Parent pitch + hip + knee + foot sum to zero, so the sole stays level with the
                // ground.
                p[part.footIdx * W] += (-(parentPitch + dir - al + b) - ft.rx) * live; // keep the foot level
            } else p[k + 6] += b * live; // single bending leg: knee goes into the bend channel
        }
    }

    /** Paired leg pose: whole-leg rot + bend, or upper/lower segment rotations. */
    private static void legs(AnimalRig rig, float[] p, int pair, float upper, float lower) {
        // Uses a single bending leg when the rig has one, else the separate upper and lower parts.
        for (String s : new String[]{"l", "r"}) { int whole = rig.idx("leg" + pair + s);
            if (whole >= 0) { rot(p, whole, upper, 0f, 0f); bend(p, whole, lower, 0f); }
            else { rot(p, rig.idx("leg" + pair + s + "_upper"), upper, 0f, 0f); rot(p, rig.idx("leg" + pair + s + "_lower"), lower, 0f, 0f); } }
    }

    /** Strike pattern selected by the motion's attack kind; wind and hit are the 0..1 phase weights. */
    private static void strike(AnimalRig rig, float[] p, String kind, float wind, float hit, boolean second, AnimalRig.Motion m, float a) {
        int body = rig.idx("body"), neck = rig.idx("neck"), head = rig.idx("head"), jaw = rig.idx("jaw");
        // Left for the primary strike, right for the second.
        int side = second ? -1 : 1; // primary strike uses the left side, the second the right
        switch (kind) {
            case "headbutt" -> { // forehead ram: neck coils to wind, head launches, body punches forward
                rot(p, neck, 32f * wind + 16f * hit, 0f, 0f);
                rot(p, head, 26f * wind - 6f * hit, 0f, 0f);
                rot(p, body, 6f * wind - 7f * hit, 0f, 0f);
                pos(p, body, 0f, 1.5f * wind - 0.5f * hit, 2.5f * wind - m.lunge * 2f * hit);
            }
            case "claw" -> { // arm-raised strike: upperarm swings up, forearm reaches forward
                String s = side > 0 ? "l" : "r";
                int up = rig.idx("leg0" + s) >= 0 ? rig.idx("leg0" + s) : rig.idx("leg0" + s + "_upper");
                rot(p, up, -120f * wind + 40f * hit, 0f, side * 10f * wind);
                // On a segmented arm this index is -1 and the bend is skipped. The lower rotation
                // below covers it.
                bend(p, rig.idx("leg0" + s), 35f * wind + 10f * hit, 0f);
                rot(p, rig.idx("leg0" + s + "_lower"), -35f * wind + 20f * hit, 0f, 0f);
                rot(p, body, -12f * wind + 6f * hit, 0f, 0f);
                pos(p, body, 0f, 0f, -m.lunge * hit);
                rot(p, jaw, 25f * wind, 0f, 0f);
            }
            case "stab" -> { // both fore-limbs spread then thrust inward, body lunges, jaws snap
                for (String s : new String[]{"l", "r"}) {
                    int sg = s.equals("l") ? 1 : -1;
                    int up = rig.idx("leg0" + s) >= 0 ? rig.idx("leg0" + s) : rig.idx("leg0" + s + "_upper");
                    rot(p, up, -30f * wind + 10f * hit, 0f, -sg * (55f * wind - 25f * hit));
                    bend(p, rig.idx("leg0" + s), 0f, sg * (25f * wind - 10f * hit));
                }
                rot(p, body, -14f * wind + 9f * hit, 0f, 0f);
                pos(p, body, 0f, -1.5f * wind, -m.lunge * hit);
                rot(p, jaw, 30f * wind, 0f, 0f);
            }
            case "pincer" -> { // the striking claw cocks back then snaps shut on the hit
                for (String s : new String[]{"l", "r"}) {
                    // Only the claw on the striking side moves.
                    if (second && s.equals("l")) continue; if (!second && s.equals("r")) continue;
                    rot(p, rig.idx("claw" + s + "_upper"), -55f * wind + 35f * hit, 0f, 0f);
                    rot(p, rig.idx("claw" + s + "_lower"), 45f * wind - 40f * hit, 0f, 0f); // cock back → snap shut
                }
                rot(p, body, -6f * wind + 4f * hit, 0f, 0f);
                pos(p, body, 0f, 0f, -m.lunge * hit);
            }
            case "whip" -> { // whips crack forward on the strike
                for (String sd : new String[]{"l", "r"}) {
                    // The primary strike cracks both whips fully. The second leads with one side
                    // and moves the other at a quarter.
                    boolean on = !second || sd.equals(side > 0 ? "l" : "r"); // second strike: one side leads
                    float w = on ? wind : wind * 0.25f, h = on ? hit : hit * 0.25f;
                    rot(p, rig.idx("whip" + sd + "0"), -30f * w + 140f * h, 0f, 0f); // cock back → crack
                    rot(p, rig.idx("whip" + sd + "1"), -25f * w + 45f * h, 0f, 0f);
                    rot(p, rig.idx("whip" + sd + "2"), -15f * w + 35f * h, 0f, 0f);
                }
                rot(p, body, -6f * wind + 8f * hit, 0f, 0f);
                pos(p, body, 0f, 0f, 1.5f * wind - m.lunge * 0.5f * hit);
                rot(p, head, -10f * wind + 6f * hit, 0f, 0f);
                rot(p, jaw, 22f * wind, 0f, 0f);
            }
            case "stomp" -> { // rear up on the wind, forelegs lift, then slam down
                rot(p, body, -18f * wind + 8f * hit, 0f, 0f);
                pos(p, body, 0f, -3f * wind + 1.5f * hit, 1.5f * wind - m.lunge * hit);
                legs(rig, p, 0, -55f * wind, 45f * wind);
                rot(p, neck, -18f * wind + 22f * hit, 0f, 0f);
                rot(p, head, -10f * wind + 12f * hit, 0f, 0f);
            }
            default -> { // forward bite/peck/ram
                // The jaw is open from about 0.18 to 0.5 of the attack and shuts just after the
                // hit begins.
                float open = smooth(0.18f, 0.40f, a) * (1f - smooth(0.48f, 0.54f, a));
                // Rigs with neck1 dip the base joint more than twice as far and tip the body
                // forward.
                boolean longNeck = rig.idx("neck1") >= 0; // multi-joint neck reaches further down
                rot(p, neck, -28f * wind + (longNeck ? 78f : 36f) * hit, 0f, 0f); // rear back, then dip to the target
                for (int k = 1; k < 7; k++) rot(p, rig.idx("neck" + k), -5f * wind + 5f * hit, 0f, 0f);
                if (longNeck) rot(p, body, 10f * hit, 0f, 0f); // lunge the whole forebody toward the target
                rot(p, head, -18f * wind + 20f * hit, 0f, 0f);
                rot(p, jaw, 44f * open, 0f, 0f); // jaw opens on the wind, snaps closed at the hit
                rot(p, body, -7f * wind + 7f * hit, 0f, 0f);
                pos(p, body, 0f, -0.8f * wind + 0.6f * hit, 2f * wind - m.lunge * 1.5f * hit);
            }
        }
    }
}
