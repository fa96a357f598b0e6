package com.alvidor.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Tilts swimming entities toward lying flat, following the swim amount. */
public final class SwimRotation {

    private SwimRotation() {}

    /** Rotates the pose for the entity if it's swimming; returns true if it did. */
    public static boolean apply(LivingEntity entity, PoseStack poseStack, float partialTick) {
        float swim = entity.m_20998_(partialTick);
        // With no swim amount the pose is left untouched, and false tells the caller nothing was
        // applied.
        if (swim <= 0.0F) return false;
        // The target is -90 unless m_20069_() holds; then m_146909_() is also subtracted.
        float target = entity.m_20069_() ? -90.0F - entity.m_146909_() : -90.0F;
        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swim, 0.0F, target)));
        // This comes after the rotation, so the offset is taken in the tilted frame.
        if (entity.m_6067_()) poseStack.m_252880_(0.0F, -1.0F, 0.3F);
        return true;
    }
}
