/*
 * Poses a humanoid model's six parts from an animation pose by delegating the math to SkeletonCore
 * and copying its output back onto the model parts. Each call fetches or builds a per-model rig
 * from the parts' initial pose origins and largest cubes. It then snapshots the limbs' current
 * rotations as fallbacks and runs the solver into a shared output buffer. Finally it writes
 * positions, Euler rotations, bends and scales onto the parts. The static scratch buffers are
 * reused by every call.
 */
package com.alvidor.client.anim;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Vector3f;

/**
 * {@link HumanoidModel} adapter: runs {@link SkeletonCore} on the model's six parts
 * (head, body, arms, legs) and copies the result back onto the {@link ModelPart}s.
 */
public final class Skeleton {
    private Skeleton() {}

    private static final Vector3f EULER = new Vector3f();
    private static final SkeletonCore.Out OUT = new SkeletonCore.Out();
    /**
     * Rows follow the part order head, body, arms, legs. Only rows 2 to 5 are filled, giving the
     * solver each limb's current xRot, yRot, zRot for limbs the pose does not rotate.
     */
    private static final float[][] FALLBACK = new float[6][3];
    /** Per-model cached rig. */
    private static final Map<HumanoidModel<?>, SkeletonCore.Rig> RIGS = new WeakHashMap<>();

    public static void compose(HumanoidModel<?> m, AnimPose pose, float lean) {
        // Weak keys let a rig be dropped once its model is collected. The rig is built once, so
        // later changes to the model's initial poses are not picked up.
        SkeletonCore.Rig rig = RIGS.computeIfAbsent(m, Skeleton::rigOf);
        ModelPart[] parts = {m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
        for (int i = 2; i < 6; i++) {
            ModelPart p = parts[i];
            if (p != null) { FALLBACK[i][0] = p.f_104203_; FALLBACK[i][1] = p.f_104204_; FALLBACK[i][2] = p.f_104205_; }
        }
        SkeletonCore.compose(rig, pose, lean, FALLBACK, OUT);

        // Only the head's position is written. Its solved rotation is not copied, so the head
        // keeps whatever rotation the model already set.
        float[] h = OUT.pos[0];
        m.f_102808_.f_104200_ = h[0]; m.f_102808_.f_104201_ = h[1]; m.f_102808_.f_104202_ = h[2];
        put(m.f_102810_, 1);
        for (int i = 2; i < 6; i++) if (parts[i] != null) { put(parts[i], i); bendAndScale(parts[i], i, pose); }
    }

    /** Rig from the parts' initial pose origins via {@code m_233566_()}, with clearance boxes
     *  when the body and both arms have cubes. */
    public static SkeletonCore.Rig rigOf(HumanoidModel<?> m) {
        float[] bodyCube = largestCube(m.f_102810_);
        float[] rArmCube = largestCube(m.f_102811_);
        float[] lArmCube = largestCube(m.f_102812_);
        return new SkeletonCore.Rig(originOf(m.f_102808_), originOf(m.f_102810_), originOf(m.f_102811_),
                originOf(m.f_102812_), originOf(m.f_102813_), originOf(m.f_102814_),
                (bodyCube != null && rArmCube != null && lArmCube != null)
                        ? new SkeletonCore.Clearance(bodyCube, rArmCube, lArmCube) : null);
    }

    /** Largest cube of one part subtree (children offset by their pose origins), as
     *  {minX, minY, minZ, maxX, maxY, maxZ}; null if the part is null or has no cubes. */
    @Nullable
    public static float[] largestCube(ModelPart part) {
        if (part == null) return null;
        float[] best = new float[6];
        float[] vol = {-1f};
        scan(part, 0, 0, 0, best, vol);
        // vol starts at -1, so any cube, even a zero-volume one, replaces it; a -1 left here means
        // no cube was found.
        return vol[0] < 0 ? null : best;
    }

    /**
     * Depth-first walk where a child's cubes are offset by the summed pose origins below the
     * starting part, whose own origin is not added. For example, an 8 by 12 by 4 cube has volume
     * 384 and beats any smaller cube.
     */
    private static void scan(ModelPart part, float ox, float oy, float oz, float[] best, float[] vol) {
        BendablePart bp = (BendablePart) part;
        for (ModelPart.Cube c : bp.alvidor$cubes()) {
            float v = (c.f_104338_ - c.f_104335_) * (c.f_104339_ - c.f_104336_) * (c.f_104340_ - c.f_104337_);
            if (v > vol[0]) { vol[0] = v;
                best[0] = c.f_104335_ + ox; best[1] = c.f_104336_ + oy; best[2] = c.f_104337_ + oz;
                best[3] = c.f_104338_ + ox; best[4] = c.f_104339_ + oy; best[5] = c.f_104340_ + oz; }
        }
        for (ModelPart ch : bp.alvidor$children().values()) {
            PartPose p = ch.m_233566_();
            scan(ch, ox + p.f_171405_, oy + p.f_171406_, oz + p.f_171407_, best, vol);
        }
    }

    private static float[] originOf(ModelPart part) {
        if (part == null) return new float[3];
        PartPose p = part.m_233566_();
        return new float[]{p.f_171405_, p.f_171406_, p.f_171407_};
    }

    private static void put(ModelPart part, int i) {
        float[] p = OUT.pos[i];
        part.f_104200_ = p[0]; part.f_104201_ = p[1]; part.f_104202_ = p[2];
        // ZYX extraction matches the rotationZYX order the solver uses, so x, y and z map back to
        // xRot, yRot and zRot.
        OUT.rot[i].getEulerAnglesZYX(EULER);
        part.f_104203_ = EULER.x; part.f_104204_ = EULER.y; part.f_104205_ = EULER.z;
    }

    private static void bendAndScale(ModelPart part, int i, AnimPose pose) {
        if (pose.set[i] && pose.hasScl[i]) {
            part.f_233553_ = pose.sclX[i]; part.f_233554_ = pose.sclY[i]; part.f_233555_ = pose.sclZ[i];
        }
        if (!pose.set[i] || !pose.hasBend[i]) return;
        // keepOut applies this same clamp to its probes, so the drawn bend matches the one tested
        // against the body box.
        float bx = Math.max(-AnimPose.MAX_BEND, Math.min(AnimPose.MAX_BEND, pose.bendX[i])); // clamp the bend pitch
        ((BendablePart) part).alvidor$setBend(bx, pose.bendY[i], pose.bendZ[i]);
    }
}
