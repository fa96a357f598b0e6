package com.alvidor.client.anim;

import javax.annotation.Nullable;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure-math half of the skeleton solver: places the six parts from the rig's pivot
 * origins and the pose, emitting a position and a rotation matrix per part in {@link Out}.
 *
 * @see Skeleton
 */
public final class SkeletonCore {
    private SkeletonCore() {}

    /** Part pivot origins plus optional clearance boxes. */
    public record Rig(float[] headP, float[] bodyP, float[] rArmP, float[] lArmP, float[] rLegP, float[] lLegP,
                      @Nullable Clearance clear) {
        /** Rig without clearance boxes. */
        public Rig(float[] headP, float[] bodyP, float[] rArmP, float[] lArmP, float[] rLegP, float[] lLegP) {
            this(headP, bodyP, rArmP, lArmP, rLegP, lLegP, null);
        }
    }

    /** Cube boxes of the body and both arms, each as {minX, minY, minZ, maxX, maxY, maxZ}. */
    public record Clearance(float[] body, float[] rArm, float[] lArm) {}

    /** Per part: head, body, right arm, left arm, right leg, left leg. */
    public static final class Out {
        public final float[][] pos = new float[6][3];
        public final Matrix3f[] rot = {new Matrix3f(), new Matrix3f(), new Matrix3f(),
                new Matrix3f(), new Matrix3f(), new Matrix3f()};
    }

    /**
     * Every helper below shares this scratch, and compose is synchronized so one solve holds it at
     * a time. TORSO_ROT and NECK must be final before arm() runs, and HIP_ROT before leg().
     */
    private static final Matrix3f TORSO_ROT = new Matrix3f();
    private static final Matrix3f BODY_ROT = new Matrix3f();
    private static final Matrix3f LIMB_ROT = new Matrix3f();
    private static final Matrix3f HIP_ROT = new Matrix3f();
    private static final Matrix3f TMP_ROT = new Matrix3f();
    private static final Vector3f TMP = new Vector3f();
    private static final Vector3f UP_REST = new Vector3f();
    private static final Vector3f UP_POSE = new Vector3f();
    private static final Vector3f PELVIS = new Vector3f();
    private static final Vector3f NECK = new Vector3f();
    private static final Quaternionf QUAT = new Quaternionf();

    /**
     * This is the torso length used when the body pivot sits on the pelvis. It is also the Y that
     * the posed body offset is measured from.
     */
    private static final float REF_TORSO = 12f;

    /** Margin subtracted from the arm's half width when testing against the body box. */
    private static final float KEEP_SLACK = 0.45f;

    /** Maximum total corrective rotation (radians) applied by {@link #keepOut}. */
    private static final float KEEP_MAX = 0.9f;

    /** Places all six parts for {@code pose}; a limb without an authored rotation uses
     *  {@code fallbackRot}. {@code lean} (radians, pitch) is applied in the chest frame,
     *  so the arms follow it and the legs do not. */
    public static synchronized void compose(Rig rig, AnimPose pose, float lean, float[][] fallbackRot, Out out) {
        int BODY = 1, RIGHT_LEG = 4, LEFT_LEG = 5;
        float[] body0 = rig.bodyP(), legR0 = rig.rLegP(), legL0 = rig.lLegP();
        // For example, leg pivots (-1.9, 12, 0) and (1.9, 12, 0) give a rest pelvis of (0, 12, 0).
        float px0 = (legR0[0] + legL0[0]) * 0.5f, py0 = (legR0[1] + legL0[1]) * 0.5f,
                pz0 = (legR0[2] + legL0[2]) * 0.5f;

        // Pelvis: midpoint of the leg pivots, moved by the mean leg offset (else the body
        // offset), plus the procedural dip.
        float tx = 0, ty = 0, tz = 0;
        // Both legs need an authored offset; one leg alone falls back to the body offset.
        if (pose.set[RIGHT_LEG] && pose.hasPos[RIGHT_LEG] && pose.set[LEFT_LEG] && pose.hasPos[LEFT_LEG]) {
            tx = (pose.posX[RIGHT_LEG] + pose.posX[LEFT_LEG]) * 0.5f;
            ty = (pose.posY[RIGHT_LEG] + pose.posY[LEFT_LEG]) * 0.5f;
            tz = (pose.posZ[RIGHT_LEG] + pose.posZ[LEFT_LEG]) * 0.5f;
        } else if (pose.set[BODY] && pose.hasPos[BODY]) {
            tx = pose.posX[BODY]; ty = pose.posY[BODY]; tz = pose.posZ[BODY];
        }
        // A negative dip is ignored, so the dip only ever adds to Y.
        PELVIS.set(px0 + tx, py0 + ty + Math.max(0f, pose.procDip), pz0 + tz);

        // Authored torso rotation (ZYX convention), else identity.
        if (pose.set[BODY] && pose.hasRot[BODY]) BODY_ROT.rotationZYX(pose.rotZ[BODY], pose.rotY[BODY], pose.rotX[BODY]);
        else BODY_ROT.identity();
        // Rest direction and length from the pelvis to the body pivot.
        UP_REST.set(body0[0] - px0, body0[1] - py0, body0[2] - pz0);
        float len = UP_REST.length();
        // A body pivot on the pelvis gives no direction, so this defaults to (0, -1, 0) with
        // REF_TORSO length.
        if (len < 0.001f) { UP_REST.set(0, -1, 0); len = REF_TORSO; } else UP_REST.div(len);

        // With an authored body offset, swing the rotated rest direction toward the posed
        // body direction.
        if (pose.set[BODY] && pose.hasPos[BODY]) {
            // With zero offsets this is (0, -12, 0). That matches the rest direction from pelvis
            // (0, 12, 0) to body (0, 0, 0), so no swing results.
            UP_POSE.set(pose.posX[BODY] - tx, pose.posY[BODY] - REF_TORSO - ty, pose.posZ[BODY] - tz);
            // Offsets within one unit are too short to give a direction, so only the authored
            // rotation is used.
            if (UP_POSE.lengthSquared() > 1.0f) {
                UP_POSE.normalize();
                BODY_ROT.transform(TMP.set(UP_REST));
                QUAT.rotationTo(TMP, UP_POSE);
                // The swing is applied after the authored rotation, in the pelvis frame.
                TORSO_ROT.set(QUAT).mul(BODY_ROT);
            } else {
                TORSO_ROT.set(BODY_ROT);
            }
        } else {
            TORSO_ROT.set(BODY_ROT);
        }
        // Procedural chest yaw, roll and pitch (plus lean) on top of the torso rotation.
        TMP_ROT.rotationY(pose.procChestYaw).rotateZ(pose.procRoll).rotateX(lean + pose.procPitch)
               .mul(TORSO_ROT);
        // TMP_ROT multiplies the procedural turn on the left, so it turns the already rotated
        // torso about the pelvis axes; lean simply adds to the procedural pitch.
        TORSO_ROT.set(TMP_ROT);
        // The neck (body pivot) sits at the rest torso length from the pelvis, along the final
        // torso direction.
        TORSO_ROT.transform(NECK.set(UP_REST).mul(len)).add(PELVIS);
        put(out, BODY, NECK.x, NECK.y, NECK.z, TORSO_ROT);

        float[] head0 = rig.headP();
        // The head keeps its rest offset from the body pivot and is carried by the torso. Its own
        // rotation below is not combined with the torso's.
        TORSO_ROT.transform(TMP.set(head0[0] - body0[0], head0[1] - body0[1], head0[2] - body0[2])).add(NECK);
        out.pos[0][0] = TMP.x; out.pos[0][1] = TMP.y; out.pos[0][2] = TMP.z;
        if (pose.set[0] && pose.hasRot[0]) out.rot[0].rotationZYX(pose.rotZ[0], pose.rotY[0], pose.rotX[0]);
        else out.rot[0].identity();

        // Arms pivot at the shoulder and are carried by the torso rotation.
        arm(out, 2, rig.rArmP(), pose, body0, fallbackRot, rig.clear());
        arm(out, 3, rig.lArmP(), pose, body0, fallbackRot, rig.clear());

        // Hip yaw about the pelvis, applied to the legs only.
        HIP_ROT.rotationY(pose.procHipYaw);
        // The centre excludes the dip, which reaches the legs only through PELVIS.
        leg(out, RIGHT_LEG, legR0, pose, px0 + tx, py0 + ty, pz0 + tz, fallbackRot);
        leg(out, LEFT_LEG, legL0, pose, px0 + tx, py0 + ty, pz0 + tz, fallbackRot);
    }

    /** Limb rotation from the part's current rotation, or identity without one. */
    private static void fallback(int i, float[][] fallbackRot) {
        // Rows hold x, y, z angles, passed here as Z, Y, X; a null array gives identity.
        if (fallbackRot == null) LIMB_ROT.identity();
        else LIMB_ROT.rotationZYX(fallbackRot[i][2], fallbackRot[i][1], fallbackRot[i][0]);
    }

    private static void arm(Out out, int i, float[] armP, AnimPose pose, float[] body0,
                            float[][] fallbackRot, @Nullable Clearance clearance) {
        TORSO_ROT.transform(TMP.set(armP[0] - body0[0], armP[1] - body0[1], armP[2] - body0[2])).add(NECK);
        if (pose.set[i] && pose.hasRot[i]) LIMB_ROT.rotationZYX(pose.rotZ[i], pose.rotY[i], pose.rotX[i]);
        else fallback(i, fallbackRot);
        // keepOut works on the shoulder offset from the body pivot, before the torso rotation. It
        // changes only LIMB_ROT and its own scratch, so TMP still holds the arm position for put.
        if (clearance != null) {
            keepOut(LIMB_ROT, armP[0] - body0[0], armP[1] - body0[1], armP[2] - body0[2],
                    clearance.body(), i == 2 ? clearance.rArm() : clearance.lArm(), pose, i);
        }
        put(out, i, TMP.x, TMP.y, TMP.z, TMP_ROT.set(TORSO_ROT).mul(LIMB_ROT));
    }

    /** Scratch for {@link #keepOut}. */
    private static final Matrix3f KEEP_ROT = new Matrix3f();
    private static final Matrix3f KEEP_BEND = new Matrix3f();
    private static final Vector3f KEEP_P = new Vector3f();
    private static final Vector3f KEEP_JOINT = new Vector3f();

    /**
     * Turns the arm out of the body box: samples four points down the arm cube's center
     * (the lower two folded by the bend, if any) and, while any lies inside the body box
     * widened by the arm's reach, rotates the arm outward (about Z) or forward (about X)
     * in up to four steps totalling at most {@link #KEEP_MAX}.
     */
    private static void keepOut(Matrix3f limbRot, float ax, float ay, float az,
                                float[] body, float[] arm, AnimPose pose, int i) {
        float cx = (arm[0] + arm[3]) * 0.5f, cz = (arm[2] + arm[5]) * 0.5f;
        float half = Math.min(arm[3] - arm[0], arm[5] - arm[2]) * 0.5f;
        // For example, a 4-wide arm cube gives half 2 and reach 1.55.
        float reach = Math.max(0f, half - KEEP_SLACK);
        float top = arm[1];
        float bot = arm[4];
        // A cube from Y -2 to 10 puts the elbow at 4 and the probes at 1, 4, 7 and 10.
        float joint = (top + bot) * 0.5f; // elbow at the cube's mid height
        boolean bent = pose.set[i] && pose.hasBend[i];
        if (bent) KEEP_BEND.rotationZYX(pose.bendZ[i], pose.bendY[i], Math.max(-AnimPose.MAX_BEND, Math.min(AnimPose.MAX_BEND, pose.bendX[i])));
        // An arm at x 0 counts as the positive side.
        float side = ax < 0 ? -1f : 1f; // which side of the body the arm is on
        float turned = 0f;
        statelessDrop:
        for (int iter = 0; iter < 4; iter++) {
            float needX = 0f, needZ = 0f, armX = 1f, armZ = 1f;
            for (int k = 0; k < 4; k++) {
                float y = k == 0 ? (top + joint) * 0.5f : k == 1 ? joint : k == 2 ? (joint + bot) * 0.5f : bot;
                KEEP_P.set(cx, y, cz);
                if (k >= 2 && bent) { // lower probes follow the bend about the elbow
                    KEEP_JOINT.set(cx, joint, cz);
                    KEEP_P.sub(KEEP_JOINT);
                    KEEP_BEND.transform(KEEP_P);
                    KEEP_P.add(KEEP_JOINT);
                }
                limbRot.transform(KEEP_P).add(ax, ay, az);
                // Probes outside the box are skipped. The box runs in Y from its min to one past
                // its max, is widened by reach in X and Z, and its faces are exclusive.
                if (KEEP_P.y < body[1] || KEEP_P.y > body[4] + 1
                        || KEEP_P.x <= body[0] - reach || KEEP_P.x >= body[3] + reach
                        || KEEP_P.z <= body[2] - reach || KEEP_P.z >= body[5] + reach) continue;
                // dx is the depth past the widened side face on the arm's side; dz is the depth
                // past the widened min-Z face.
                float dx = side < 0 ? KEEP_P.x - (body[0] - reach) : (body[3] + reach) - KEEP_P.x;
                float dz = KEEP_P.z - (body[2] - reach);
                // Depth over distance from the shoulder approximates the angle needed. The floor
                // of 3 keeps probes near the shoulder from asking for large turns.
                float lever = Math.max(3f, (float) Math.sqrt(
                        (KEEP_P.x - ax) * (KEEP_P.x - ax) + (KEEP_P.y - ay) * (KEEP_P.y - ay)
                                + (KEEP_P.z - az) * (KEEP_P.z - az)));
                // Each probe votes for its shallower escape, and the largest need per axis is
                // kept.
                if (dx <= dz) { if (dx / lever > needX) { needX = dx / lever; armX = lever; } }
                else if (dz / lever > needZ) { needZ = dz / lever; armZ = lever; }
            }
            if (needX <= 0 && needZ <= 0) break statelessDrop;
            // One step about the axis with the larger need, capped by the remaining budget.
            float step = Math.min(KEEP_MAX - turned, Math.max(needX, needZ) + 0.01f);
            if (step <= 0) break statelessDrop;
            // The Z turn is mirrored between the two sides.
            if (needX >= needZ) KEEP_ROT.rotationZ(side < 0 ? step : -step);
            else KEEP_ROT.rotationX(-step);
            // The correction is applied after the current limb rotation, in the body frame, and is
            // kept in LIMB_ROT.
            limbRot.set(KEEP_ROT.mul(limbRot));
            turned += step;
        }
    }

    private static void leg(Out out, int i, float[] legP, AnimPose pose,
                            float cx, float cy, float cz, float[][] fallbackRot) {
        boolean hp = pose.set[i] && pose.hasPos[i];
        TMP.set(legP[0] + (hp ? pose.posX[i] : 0f) - cx,
                legP[1] + (hp ? pose.posY[i] : 0f) - cy,
                legP[2] + (hp ? pose.posZ[i] : 0f) - cz);
        HIP_ROT.transform(TMP).add(PELVIS); // hip yaw about the pelvis
        if (pose.set[i] && pose.hasRot[i]) LIMB_ROT.rotationZYX(pose.rotZ[i], pose.rotY[i], pose.rotX[i]);
        else fallback(i, fallbackRot);
        // Legs get hip yaw only; torso rotation and lean never reach them.
        put(out, i, TMP.x, TMP.y, TMP.z, TMP_ROT.set(HIP_ROT).mul(LIMB_ROT));
    }

    private static void put(Out out, int i, float x, float y, float z, Matrix3f r) {
        out.pos[i][0] = x; out.pos[i][1] = y; out.pos[i][2] = z;
        // The matrix is copied, so later reuse of the scratch does not change the output.
        out.rot[i].set(r);
    }
}
