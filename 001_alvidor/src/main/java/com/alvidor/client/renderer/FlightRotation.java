package com.alvidor.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Elytra-style flight tilt for renderers: pitches the body toward the view direction
 * while gliding and rolls it toward the horizontal movement direction.
 */
public final class FlightRotation {

    private FlightRotation() {}

    /** Applies the elytra tilt when gliding; returns true if flight rotation was applied. */
    public static boolean apply(LivingEntity entity, PoseStack poseStack, float partialTick) {
        if (!entity.m_21255_()) return false;
        // Tilt strength grows with glide time: f = g² / 100, clamped to 1. For example g = 5 gives
        // 0.25, and full tilt is reached at g = 10.
        float g = entity.m_21256_() + partialTick;
        float f = Mth.m_14036_(g * g / 100.0F, 0.0F, 1.0F);
        // Blends the pitch from none toward -90 minus the entity's pitch, so the body lies along
        // the view.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(f * (-90.0F - entity.m_146909_())));
        Vec3 look = entity.m_20252_(partialTick);
        Vec3 vel = entity.m_20184_();
        double hv = vel.m_165925_();
        double lh = look.m_165925_();
        // Roll is skipped when either horizontal value is zero, since the division below would
        // then be by zero.
        if (hv > 0.0D && lh > 0.0D) {
            double cosYaw = (vel.f_82479_ * look.f_82479_ + vel.f_82481_ * look.f_82481_)
                    / Math.sqrt(hv * lh);
            // Rounding can push the cosine just outside [-1, 1], where acos returns NaN.
            cosYaw = Mth.m_14008_(cosYaw, -1.0D, 1.0D);
            // The sign of this cross product picks the roll direction.
            double cross = vel.f_82479_ * look.f_82481_ - vel.f_82481_ * look.f_82479_;
            poseStack.m_252781_(Axis.f_252436_.m_252961_(
                    (float) (Math.signum(cross) * Math.acos(cosYaw))));
        }
        return true;
    }
}
