package com.alvidor.client.anim;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spring-damper secondary motion over the compose output. The body, arm and weapon rotations
 * and two bend channels follow their driven targets as damped springs, overshooting and
 * settling when the drive changes abruptly. Integrated in fixed sub-steps of at most 1/240 s;
 * a bone snaps straight to its target when the error angle exceeds {@link #SNAP}.
 */
public final class SecondaryMotion {

    // damped-spring params per bone: natural frequency (Hz) + damping ratio.
    static final int BODY = 0, R_ARM = 1, L_ARM = 2, WEAPON = 3;
    /**
     * Slot order must match FREQ, ZETA and the BODY..WEAPON constants.
     */
    private static final int[] BONES = {1, 2, 3, 6}; // pose bone indices for BODY, R_ARM, L_ARM, WEAPON
    private static final float[] FREQ = {5.0F, 4.5F, 4.5F, 6.0F};
    private static final float[] ZETA = {0.80F, 0.62F, 0.62F, 0.55F};
    // Spring params for the bend channels of pose bones 2 and 3.
    private static final float BEND_FREQ = 6.0F;
    private static final float BEND_ZETA = 0.70F;
    private static final float ATTACK_STIFF = 2.4F; // frequency multiplier while attacking
    private static final float SNAP = 2.2F;         // rad (~126deg) - larger error snaps to the target
    private static final float MAX_STEP = 1/240F;

    private final Quaternionf[] q = new Quaternionf[4];
    private final Vector3f[] w = new Vector3f[4];
    private final float[] bend = new float[2];
    private final float[] bendV = new float[2];
    private boolean ready;
    private float lastT = -1F;

    public SecondaryMotion() {
        for (int i = 0; i < 4; i++) { q[i] = new Quaternionf(); w[i] = new Vector3f(); }
    }

    /** Re-seed from the pose on the next step. */
    void reset() { ready = false; }

    /** Adds angular velocity about X to a tracked bone. */
    void kick(int bone, float dv) { if (bone >= 0 && bone < 4) w[bone].x += dv; }

    /** Advances the springs toward the freshly-composed pose {@code p} and writes the result back into it. */
    void step(AnimPose p, float now, boolean attacking) {
        // dt is clamped to 0..0.1 s so a long stall cannot launch the springs. The first call gets
        // dt 0.
        float dt = lastT < 0 ? 0F : Math.min(0.1F, Math.max(0F, now - lastT));
        lastT = now;
        // Seeding copies the pose and returns without writing, so the first frame shows the raw
        // pose.
        if (!ready) {
            for (int i = 0; i < 4; i++) {
                int b = BONES[i];
                q[i].rotationZYX(p.rotZ[b], p.rotY[b], p.rotX[b]);
                w[i].zero();
            }
            bend[0] = p.bendX[2]; bend[1] = p.bendX[3]; bendV[0] = bendV[1] = 0F;
            ready = true;
            return;
        }
        if (dt <= 0F) { write(p); return; }
        // Example: dt 0.02 s gives ceil(4.8) = 5 sub-steps of 0.004 s each.
        int sub = Math.max(1, (int) Math.ceil(dt / MAX_STEP));
        float h = dt / sub;
        float stiff = attacking ? ATTACK_STIFF : 1F;
        for (int i = 0; i < 4; i++) {
            int b = BONES[i];
            // An undriven bone keeps its old spring state and resumes from it when next driven.
            if (!p.hasRot[b]) continue; // bone not driven this frame
            TQ.rotationZYX(p.rotZ[b], p.rotY[b], p.rotX[b]);
            // Body at 5 Hz gives 31.4 rad/s, or 75.4 rad/s with the ×2.4 attack multiplier.
            float om = (float) (2D * Math.PI * FREQ[i]) * stiff;
            float z = ZETA[i];
            for (int s = 0; s < sub; s++) {
                TQ.mul(EQ.set(q[i]).conjugate(), EQ);
                // q and -q are the same rotation. Flipping to w ≥ 0 keeps the error on the short
                // arc (at most π).
                if (EQ.w < 0F) EQ.set(-EQ.x, -EQ.y, -EQ.z, -EQ.w);
                AA.set(EQ);
                if (AA.angle > SNAP) { // large jump: snap to the target
                    q[i].set(TQ); w[i].zero();
                    break;
                }
                if (AA.angle < 1e-6F || Float.isNaN(AA.x)) ERR.zero();
                else ERR.set(AA.x, AA.y, AA.z).mul(AA.angle);
                // Damping is applied before the spring term. It stays stable while 2ζωh < 1; for
                // the attacking body this is 2·0.8·75.4/240 ≈ 0.50.
                w[i].mul(1F - 2F * z * om * h).add(ERR.mul(om * om * h));
                float ang = w[i].length() * h;
                if (ang > 1e-7F) {
                    DQ.fromAxisAngleRad(w[i].x / w[i].length(), w[i].y / w[i].length(), w[i].z / w[i].length(), ang);
                    // Premultiplying applies w as a world-frame angular velocity.
                    DQ.mul(q[i], q[i]); // world-space rotation accumulation
                    q[i].normalize();
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            int b = i == 0 ? 2 : 3;
            // A channel without bend restarts from 0, so a new bend springs in from straight.
            if (!p.hasBend[b]) { bend[i] = 0F; bendV[i] = 0F; continue; } // no bend: reset channel
            float om = BEND_FREQ * (float) (2D * Math.PI) * stiff;
            for (int s = 0; s < sub; s++) {
                bendV[i] += (om * om * (p.bendX[b] - bend[i]) - 2F * BEND_ZETA * om * bendV[i]) * h;
                bend[i] += bendV[i] * h;
            }
        }
        write(p);
    }

    private void write(AnimPose p) {
        for (int i = 0; i < 4; i++) {
            int b = BONES[i];
            if (!p.hasRot[b]) continue;
            AnimPose.eulerZYX(q[i], EU);
            p.rotX[b] = EU.x; p.rotY[b] = EU.y; p.rotZ[b] = EU.z;
        }
        if (p.hasBend[2]) p.bendX[2] = bend[0];
        if (p.hasBend[3]) p.bendX[3] = bend[1];
    }

    /**
     * Scratch objects are static and shared by every instance, so step and write must not run
     * concurrently.
     */
    private static final Quaternionf TQ = new Quaternionf(), EQ = new Quaternionf(), DQ = new Quaternionf();
    private static final Vector3f ERR = new Vector3f(), EU = new Vector3f();
    private static final AxisAngle4f AA = new AxisAngle4f();
}
