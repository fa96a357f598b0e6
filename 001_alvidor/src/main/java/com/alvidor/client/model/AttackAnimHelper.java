/*
 * Poses a humanoid's arms, body and head for attacks, guarding and taking a hit. It does this by
 * adding offsets to the ModelPart fields f_104203_, f_104204_ and f_104205_. apply turns a
 * progress value t into two weights: a strike weight that peaks at 0.65, and a windup weight that
 * is only active from 0.78. It then passes both weights to one of five swing shapes chosen by
 * variant. Every method adds to the current values instead of setting them, so the offsets stack
 * on whatever pose the parts already hold.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class AttackAnimHelper {
    private AttackAnimHelper() {}

    /**
     * This is a triangle curve. It rises from 0 at t=0 to 1 at t=0.65, then falls back to 0 at
     * t=1, so t=0.325 and t=0.825 both give 0.5. Outside 0 to 1 it leaves that range: t=1.35 gives
     * -1.
     */
    public static float strike(float t) {
        return t > 0.65f ? (1 - t) / 0.35f : t / 0.65f;
    }

    /**
     * The result is zero below t=0.78. After that, the scale 14.279967 maps the remaining span of
     * 0.22 onto an argument of Mth.m_14031_ that runs from 0 up to about 3.1416 at t=1.
     */
    private static float windup(float t) {
        if (t < 0.78f) return 0f;
        return Mth.m_14031_((t - 0.78f) * 14.279967f);
    }

    public static void apply(int variant, float t,
                             ModelPart rArm, ModelPart lArm,
                             ModelPart body, ModelPart head) {
        float s = strike(t);
        float w = windup(t);
        // The remainder picks the shape, so variant 7 gives thrust. A negative variant leaves a
        // negative remainder, such as -1, which falls to the default twist cut.
        switch (variant % 5) {
            case 0 -> applyOverheadChop (rArm, lArm, body, head, s, w);
            case 1 -> applyHorizontalSlash(rArm, lArm, body, head, s, w);
            case 2 -> applyThrust        (rArm, lArm, body, head, s, w);
            case 3 -> applyDualOverhead  (rArm, lArm, body, head, s, w);
            default -> applyTwistCut    (rArm, lArm, body, head, s, w);
        }
    }

    /**
     * These are fixed offsets that do not depend on any time value, so each call adds the same
     * amounts again.
     */
    public static void applyGuard(ModelPart rArm, ModelPart lArm, ModelPart body) {
        rArm.f_104203_ -= 0.80f;
        rArm.f_104204_ -= 0.25f;
        lArm.f_104203_ -= 0.20f;
        body.f_104203_ += 0.07f;
    }

    public static void applyHurt(ModelPart rArm, ModelPart lArm,
                                 ModelPart body, ModelPart head, float hurtT) {
        // Every part in this method is scaled by the same r. The two arms get equal f_104203_
        // changes and opposite-signed f_104205_ changes, so they mirror each other.
        float r = Mth.m_14031_(hurtT * (float) Math.PI);
        body.f_104203_  -= r * 0.35f;
        head.f_104203_  -= r * 0.15f;
        rArm.f_104203_  += r * 0.50f;
        lArm.f_104203_  += r * 0.50f;
        rArm.f_104205_  += r * 0.20f;
        lArm.f_104205_  -= r * 0.20f;
    }

    private static void applyOverheadChop(ModelPart r, ModelPart l,
                                           ModelPart b, ModelPart h,
                                           float s, float w) {
        // The w term works against the s term. At t=0.65, s=1 and w=0, which gives the full -2.40
        // on this field.
        r.f_104203_ -= s * 2.40f - w * 0.50f;
        r.f_104204_ += s * 0.25f;
        r.f_104205_ -= s * 0.35f;
        b.f_104203_ += s * 0.30f - w * 0.10f;
        l.f_104203_ += s * 0.55f;
        l.f_104204_ -= s * 0.15f;
        h.f_104203_ += s * 0.10f;
    }

    private static void applyHorizontalSlash(ModelPart r, ModelPart l,
                                              ModelPart b, ModelPart h,
                                              float s, float w) {
        r.f_104203_ -= s * 1.10f;
        r.f_104204_ += s * 2.20f - w * 0.40f;
        r.f_104205_ -= s * 0.55f;
        b.f_104204_ += s * 0.18f - w * 0.08f;
        l.f_104203_ += s * 0.35f;
        l.f_104204_ -= s * 0.60f;
        h.f_104204_ += s * 0.12f;
    }

    private static void applyThrust(ModelPart r, ModelPart l,
                                     ModelPart b, ModelPart h,
                                     float s, float w) {
        r.f_104203_ -= s * 2.20f - w * 0.35f;
        r.f_104204_ -= s * 0.20f;
        l.f_104203_ -= s * 1.50f - w * 0.25f;
        l.f_104204_ += s * 0.20f;
        b.f_104203_ += s * 0.45f - w * 0.15f;
        h.f_104203_ += s * 0.08f;
    }

    /**
     * Both arms move on f_104203_ by near-equal amounts. Their other two fields change by the same
     * amounts with opposite signs, so the arms mirror.
     */
    private static void applyDualOverhead(ModelPart r, ModelPart l,
                                           ModelPart b, ModelPart h,
                                           float s, float w) {
        r.f_104203_ -= s * 2.60f - w * 0.45f;
        l.f_104203_ -= s * 2.40f - w * 0.40f;
        r.f_104204_ -= s * 0.30f;
        l.f_104204_ += s * 0.30f;
        r.f_104205_ -= s * 0.20f;
        l.f_104205_ += s * 0.20f;
        b.f_104203_ += s * 0.50f - w * 0.15f;
        h.f_104203_ += s * 0.18f;
    }

    /**
     * This shape leaves the head untouched. Its only windup term is on r.f_104204_.
     */
    private static void applyTwistCut(ModelPart r, ModelPart l,
                                       ModelPart b, ModelPart h,
                                       float s, float w) {
        r.f_104203_ -= s * 1.50f;
        r.f_104204_ -= s * 2.00f - w * 0.50f;
        r.f_104205_ += s * 0.75f;
        b.f_104204_ -= s * 0.14f;
        l.f_104203_ += s * 0.80f;
        l.f_104204_ -= s * 0.45f;
    }
}
