/*
 * Stores one animation pose for the seven bones in BONES as parallel per-bone arrays: position
 * offsets, rotations and scales, plus flags for which bones and channels a clip supplied. Poses
 * are merged with copyFrom and blend, or saved and put back one bone at a time with snapshot and
 * restore. applyTo then writes the pose onto a HumanoidModel in a fixed order: reset each part,
 * apply each bone, lean the upper body, let the look direction take over the head, and copy the
 * head onto f_102809_. The static debug fields hold what the last applyTo produced, and armLog can
 * append those values to a file. The static scratch matrix and vector limit applyTo to one thread
 * at a time.
 */
package com.alvidor.client.anim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

public final class AnimPose {
    /**
     * Each per-bone array and each constant from HEAD to WEAPON is indexed in this order, so
     * adding a bone means adding it here and keeping those constants in step.
     */
    public static final String[] BONES = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "weapon"};
    public static final int COUNT = BONES.length;
    public static final int HEAD = 0;
    public static final int BODY = 1;
    public static final int R_ARM = 2;
    public static final int L_ARM = 3;
    public static final int R_LEG = 4;
    public static final int L_LEG = 5;

    public static final int WEAPON = 6;
    /**
     * These are offsets added to the part's base position when hasPos is set; they are not
     * absolute positions.
     */
    public final float[] posX = new float[COUNT];

    public final float[] posY = new float[COUNT];

    public final float[] posZ = new float[COUNT];
    /**
     * Rotations are in radians, as alignToRig and the toDegrees debug output treat them, and they
     * replace the part's rotation when hasRot is set.
     */
    public final float[] rotX = new float[COUNT];

    public final float[] rotY = new float[COUNT];

    public final float[] rotZ = new float[COUNT];

    /**
     * clear() sets scales to 1, so a bone with no scale blends toward unit scale rather than
     * collapsing to zero.
     */
    public final float[] sclX = new float[COUNT];

    public final float[] sclY = new float[COUNT];

    public final float[] sclZ = new float[COUNT];

    /**
     * set gates everything: apply() skips a bone whose set is false even when one of its has*
     * flags is true.
     */
    public final boolean[] set = new boolean[COUNT];

    /**
     * The weapon pivot is copied by copyFrom and zeroed by clear, but blend leaves it unchanged.
     */
    public float weaponPivotX;

    public float weaponPivotY;

    public float weaponPivotZ;

    public final boolean[] hasRot = new boolean[COUNT];

    public final boolean[] hasPos = new boolean[COUNT];

    public final boolean[] hasScl = new boolean[COUNT];

    /**
     * Converts the m_146909_ value from degrees to radians and keeps 55% of it; for example 40°
     * gives about 0.384 rad, roughly 22°.
     */
    public static float bodyPitch(LivingEntity entity) {
        return entity.m_146909_() * ((float)Math.PI / 180.0F) * 0.55F;
    }

    /**
     * Tilts the body and both arm parts about the waist height, moving and rotating them; the head
     * part is only moved, because applyTo later sets the head rotation itself.
     */
    private static void applyLean(HumanoidModel<?> m, float angle) {
        // The waist height comes from the part applied with the R_LEG slot, or 12 when that part
        // is null.
        float waist = pivotY(m.f_102813_, 12.0F);
        BoneParenting.applyParentRotation(m.f_102810_, pivotY(m.f_102810_, 0.0F), waist, angle, true);
        BoneParenting.applyParentRotation(m.f_102811_, pivotY(m.f_102811_, 2.0F), waist, angle, true);
        BoneParenting.applyParentRotation(m.f_102812_, pivotY(m.f_102812_, 2.0F), waist, angle, true);
        BoneParenting.applyParentRotation(m.f_102808_, pivotY(m.f_102808_, 0.0F), waist, angle, false);
    }
    /**
     * Returns f_171406_ of the part's m_233566_() result, or the fallback when the part is null,
     * so a model without that part can still lean.
     */
    private static float pivotY(net.minecraft.client.model.geom.ModelPart part, float fallback) {
        return part != null ? part.m_233566_().f_171406_ : fallback;
    }

    /**
     * These fields are volatile so that another thread reading them sees the values from the
     * latest applyTo.
     */
    public static volatile String dbgEntity = "";
    public static volatile float dbgHeadPitch;
    public static volatile float dbgBodyPitch;
    public static volatile float dbgBodyBefore;
    public static volatile float dbgBodyAfter;
    public static volatile float dbgWaist;

    public static volatile String dbgBodyPos = "";
    public static volatile String dbgArmPos = "";
    public static volatile String dbgHeadPos = "";
    public static volatile String dbgArmRotClip = "";
    public static volatile String dbgArmRotFinal = "";
    public static volatile boolean dbgArmSet;
    public static volatile long armLogUntil;
    private static long armLogLast;

    private static void armLog(net.minecraft.world.entity.LivingEntity entity, String clipRot, String finalRot, boolean set) {
        long now = System.currentTimeMillis();
        // Logging runs only while the current time is below armLogUntil, in epoch milliseconds,
        // and writes at most one line every 100 ms.
        if (now > armLogUntil || now - armLogLast < 100L) return;

        net.minecraft.client.player.LocalPlayer lp = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // Only the local player's model is logged, so other entities drawn in the same frame don't
        // fill the file.
        if (entity != lp) return;
        armLogLast = now;
        try {
            java.nio.file.Path f = net.minecraft.client.Minecraft.m_91087_()
                    .f_91069_.toPath().resolve("kenshi_armlog.txt");
            String line = String.format("%s | клип=%s | задал=%s | из клипа: %s | на модели: %s%n",
                    new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()),
                    KenshiAnimEngine.dbgClip,
                    set ? "да" : "НЕТ",
                    clipRot, finalRot);
            // CREATE together with APPEND starts the file if it is absent and adds to it
            // otherwise; any I/O error is swallowed so rendering goes on.
            java.nio.file.Files.writeString(f, line,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception ignored) { }
    }

    /**
     * Returns nine floats: rotation in 0–2, position in 3–5, then set, hasRot and hasPos as 1 or
     * 0. Scale and hasScl are not captured.
     */
    public float[] snapshot(int bone) {
        return new float[]{
                rotX[bone], rotY[bone], rotZ[bone],
                posX[bone], posY[bone], posZ[bone],
                set[bone] ? 1f : 0f, hasRot[bone] ? 1f : 0f,
                hasPos[bone] ? 1f : 0f
        };
    }

    /**
     * Reverses snapshot. The array must hold at least nine values, and scale is left unchanged.
     */
    public void restore(int bone, float[] snap) {
        rotX[bone] = snap[0];
        rotY[bone] = snap[1];
        rotZ[bone] = snap[2];
        posX[bone] = snap[3];
        posY[bone] = snap[4];
        posZ[bone] = snap[5];
        set[bone] = snap[6] != 0f;
        hasRot[bone] = snap[7] != 0f;
        hasPos[bone] = snap[8] != 0f;
    }

    /**
     * Does an exact, case-sensitive match and returns -1 for an unknown name; for example "weapon"
     * gives 6.
     */
    public static int indexOf(String bone) {
        for (int i = 0; i < COUNT; i++) {
            if (BONES[i].equals(bone))
                return i;
        }
        return -1;
    }

    /**
     * Resets every bone to the neutral state: zero offset and rotation, unit scale, all flags
     * false.
     */
    public void clear() {
        for (int i = 0; i < COUNT; i++) {
            posX[i] = posY[i] = posZ[i] = 0f;
            rotX[i] = rotY[i] = rotZ[i] = 0f;
            sclX[i] = sclY[i] = sclZ[i] = 1f;
            set[i] = hasRot[i] = hasPos[i] = hasScl[i] = false;
        }
        weaponPivotX = weaponPivotY = weaponPivotZ = 0f;
    }

    public void copyFrom(AnimPose o) {
        System.arraycopy(o.rotX, 0, rotX, 0, COUNT);
        System.arraycopy(o.rotY, 0, rotY, 0, COUNT);
        System.arraycopy(o.rotZ, 0, rotZ, 0, COUNT);
        System.arraycopy(o.posX, 0, posX, 0, COUNT);
        System.arraycopy(o.posY, 0, posY, 0, COUNT);
        System.arraycopy(o.posZ, 0, posZ, 0, COUNT);
        System.arraycopy(o.set, 0, set, 0, COUNT);
        System.arraycopy(o.hasRot, 0, hasRot, 0, COUNT);
        System.arraycopy(o.hasPos, 0, hasPos, 0, COUNT);
        System.arraycopy(o.sclX, 0, sclX, 0, COUNT);
        System.arraycopy(o.sclY, 0, sclY, 0, COUNT);
        System.arraycopy(o.sclZ, 0, sclZ, 0, COUNT);
        System.arraycopy(o.hasScl, 0, hasScl, 0, COUNT);
        weaponPivotX = o.weaponPivotX;
        weaponPivotY = o.weaponPivotY;
        weaponPivotZ = o.weaponPivotZ;
    }

    /**
     * Moves each channel linearly toward o by w, so w = 1 copies o for the bones it touches. With
     * rotX 0, o.rotX 1.0 and w 0.25 the result is 0.25. w is not clamped, so a value above 1 goes
     * past o.
     */
    public void blend(AnimPose o, float w) {
        if (w <= 0f)
            return;

        for (int i = 0; i < COUNT; i++) {
            // When only one pose sets a bone, that bone still moves toward the other pose's stored
            // values, which after clear() are zero and unit scale.
            if (!o.set[i] && !set[i])
                continue;

            rotX[i] += (o.rotX[i] - rotX[i]) * w;
            rotY[i] += (o.rotY[i] - rotY[i]) * w;
            rotZ[i] += (o.rotZ[i] - rotZ[i]) * w;
            posX[i] += (o.posX[i] - posX[i]) * w;
            posY[i] += (o.posY[i] - posY[i]) * w;
            posZ[i] += (o.posZ[i] - posZ[i]) * w;
            sclX[i] += (o.sclX[i] - sclX[i]) * w;
            sclY[i] += (o.sclY[i] - sclY[i]) * w;
            sclZ[i] += (o.sclZ[i] - sclZ[i]) * w;
            // A flag is OR-merged, so a channel either pose supplied stays active after the blend.
            set[i] |= o.set[i];
            hasRot[i] |= o.hasRot[i];
            hasPos[i] |= o.hasPos[i];
            hasScl[i] |= o.hasScl[i];
        }
    }

    public boolean any() {
        for (boolean b : set) {
            if (b)
                return true;
        }
        return false;
    }

    /**
     * netHeadYaw and headPitch are in degrees and are converted to radians before they are added
     * to the head rotation.
     */
    public void applyTo(HumanoidModel<?> m, LivingEntity entity, float netHeadYaw, float headPitch) {

        // All parts are reset first because apply adds positions with +=; without the reset,
        // offsets would pile up frame after frame.
        resetTransform(m.f_102808_);
        resetTransform(m.f_102809_);
        resetTransform(m.f_102810_);
        resetTransform(m.f_102811_);
        resetTransform(m.f_102812_);
        resetTransform(m.f_102813_);
        resetTransform(m.f_102814_);
        apply(m.f_102808_, HEAD);
        apply(m.f_102810_, BODY);
        apply(m.f_102811_, R_ARM);

        // The arm rotation is recorded before the lean, so the log can show clip rotation and
        // final rotation side by side.
        dbgArmSet = set[R_ARM];
        dbgArmRotClip = String.format("x=%.1f y=%.1f z=%.1f",
                Math.toDegrees(m.f_102811_.f_104203_), Math.toDegrees(m.f_102811_.f_104204_),
                Math.toDegrees(m.f_102811_.f_104205_));
        apply(m.f_102812_, L_ARM);
        apply(m.f_102813_, R_LEG);
        apply(m.f_102814_, L_LEG);
        // When leanFor returns exactly 0, the lean is skipped and parts keep their clip
        // transforms.
        float bodyPitch = com.alvidor.combat.swing.AttackMoves.leanFor(headPitch);
        dbgEntity = entity.m_7755_().getString();
        dbgHeadPitch = headPitch;
        dbgBodyPitch = bodyPitch;
        dbgBodyBefore = m.f_102810_.f_104203_;
        if (bodyPitch != 0f)
            applyLean(m, bodyPitch);
        dbgBodyAfter = m.f_102810_.f_104203_;
        dbgBodyPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102810_.f_104200_, m.f_102810_.f_104201_, m.f_102810_.f_104202_);
        dbgArmPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102811_.f_104200_, m.f_102811_.f_104201_, m.f_102811_.f_104202_);
        dbgArmRotFinal = String.format("x=%.1f y=%.1f z=%.1f",
                Math.toDegrees(m.f_102811_.f_104203_), Math.toDegrees(m.f_102811_.f_104204_),
                Math.toDegrees(m.f_102811_.f_104205_));
        dbgHeadPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102808_.f_104200_, m.f_102808_.f_104201_, m.f_102808_.f_104202_);
        dbgWaist = pivotY(m.f_102813_, 12.0F);
        armLog(entity, dbgArmRotClip, dbgArmRotFinal, dbgArmSet);

        // With a head clip, the look angles are added to the clip rotation, and the head's lean
        // rotation is dropped. Without a head clip, the head keeps whatever rotation it had.
        if (set[HEAD]) {
            float yaw = netHeadYaw * ((float)Math.PI / 180.0F);
            float pitch = headPitch * ((float)Math.PI / 180.0F);
            m.f_102808_.f_104203_ = (hasRot[HEAD] ? rotX[HEAD] : 0f) + pitch;
            m.f_102808_.f_104204_ = (hasRot[HEAD] ? rotY[HEAD] : 0f) + yaw;
            m.f_102808_.f_104205_ = hasRot[HEAD] ? rotZ[HEAD] : 0f;
        }
        // m_104315_ runs after the head is final, so f_102809_ copies the finished head transform,
        // including the lean shift.
        if (m.f_102809_ != null)
            m.f_102809_.m_104315_(m.f_102808_);
    }

    /**
     * Calls m_233569_() but restores the three rotation fields afterwards and sets the three scale
     * fields to 1, so a bone without hasRot keeps its existing rotation.
     */
    private static void resetTransform(net.minecraft.client.model.geom.ModelPart part) {
        if (part == null)
            return;
        float rx = part.f_104203_;
        float ry = part.f_104204_;
        float rz = part.f_104205_;
        part.m_233569_();
        part.f_104203_ = rx;
        part.f_104204_ = ry;
        part.f_104205_ = rz;
        part.f_233555_ = 1f;
        part.f_233554_ = 1f;
        part.f_233553_ = 1f;
    }

    /**
     * Six x, y, z triples, one for each bone index 0 to 5 in BONES order; WEAPON has no entry.
     */
    private static final float[] RIG_PIVOT = {
        0.0f,  -1.0f, -1.0f,

            0.0f,  3.0f,  -0.5f,
            -4.0f, 0.0f,  -0.5f,

            4.0f,  0.0f,  -0.5f,
            -1.0f, 9.0f,  0.0f,

            1.0f,  9.0f,  0.0f,

    };
    /**
     * Shared scratch objects avoid an allocation on every call, which is why alignToRig must not
     * run on two threads at once.
     */
    private static final org.joml.Matrix3f ROT = new org.joml.Matrix3f();
    private static final org.joml.Vector3f ARM = new org.joml.Vector3f();

    /**
     * Moves the part so that the point at its rig pivot stays in place while the part rotates.
     * With d = pivot − base and R the part's rotation, adding d − R·d to the position maps base +
     * d onto itself.
     */
    private void alignToRig(net.minecraft.client.model.geom.ModelPart part, int i, float baseX, float baseY, float baseZ) {
        // Index 6 (WEAPON) needs entry 20, which is past the 18 values, so it returns here.
        if (i * 3 + 2 >= RIG_PIVOT.length)
            return;
        float dx = RIG_PIVOT[i * 3] - baseX;
        float dy = RIG_PIVOT[i * 3 + 1] - baseY;
        float dz = RIG_PIVOT[i * 3 + 2] - baseZ;
        // If the base already sits on the rig pivot, rotating about it needs no correction.
        if (dx == 0f && dy == 0f && dz == 0f)
            return;

        // The matrix is built as Z·Y·X from the part's three rotation fields, the same composition
        // BoneParenting uses.
        ROT.identity().rotateZ(part.f_104205_).rotateY(part.f_104204_).rotateX(part.f_104203_);
        ARM.set(dx, dy, dz);
        ROT.transform(ARM);
        part.f_104200_ += dx - ARM.x;
        part.f_104201_ += dy - ARM.y;
        part.f_104202_ += dz - ARM.z;
    }

    /**
     * Setting this to false turns off the pivot correction for every pose, so parts rotate about
     * their own base position.
     */
    public static volatile boolean alignToRig = true;

    private void apply(net.minecraft.client.model.geom.ModelPart part, int i) {
        if (part == null || !set[i])
            return;
        // The base is read before the clip offset is added, so alignToRig measures from the reset
        // position.
        float baseX = part.f_104200_;
        float baseY = part.f_104201_;
        float baseZ = part.f_104202_;
        if (hasPos[i]) {
            part.f_104200_ += posX[i];
            part.f_104201_ += posY[i];
            part.f_104202_ += posZ[i];
        }
        if (hasRot[i]) {
            part.f_104203_ = rotX[i];
            part.f_104204_ = rotY[i];
            part.f_104205_ = rotZ[i];
        }
        if (hasScl[i]) {
            part.f_233553_ = sclX[i];
            part.f_233554_ = sclY[i];
            part.f_233555_ = sclZ[i];
        }
        if (alignToRig)
            alignToRig(part, i, baseX, baseY, baseZ);
    }
}
