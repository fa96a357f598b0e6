package com.alvidor.client.layer;

import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Applies {@link KenshiAnimEngine}'s weapon-cube pose on top of a render-time pose stack.
 *
 * <p>Pose values are in model pixel units (16 px = 1 block), so every value is divided by 16 before it is applied.
 * Rotations are applied in Z, Y, X order.
 */
public final class WeaponAnimHook {

    private WeaponAnimHook() {}

    /** Index of the weapon cube in the pose arrays. */
    private static final int GRIP_CUBE = 6;

    /**
     * Applies the weapon cube's offset and rotation directly at the current origin. Returns {@code false} when the
     * entity has no weapon pose.
     */
    public static boolean applyAtGrip(PoseStack ps, LivingEntity entity) {
        // When this returns false, ps is left untouched.
        AnimPose pose = KenshiAnimEngine.weaponPose(entity);
        if (pose == null) return false;
        int i = GRIP_CUBE;
        // Example: posY 8 moves half a block.
        ps.m_252880_(pose.posX[i] / 16f, pose.posY[i] / 16f, pose.posZ[i] / 16f);
        // A zero angle is skipped, which saves building a quaternion without changing the result.
        if (pose.rotZ[i] != 0f) ps.m_252781_(new Quaternionf().rotationZ(pose.rotZ[i]));
        if (pose.rotY[i] != 0f) ps.m_252781_(new Quaternionf().rotationY(pose.rotY[i]));
        if (pose.rotX[i] != 0f) ps.m_252781_(new Quaternionf().rotationX(pose.rotX[i]));
        return true;
    }

    /**
     * Applies the weapon cube's pose as a transform about the weapon pivot on top of {@code ps}. Returns
     * {@code true} only when a pose was applied.
     */
    public static boolean apply(PoseStack ps, LivingEntity entity) {
        // Neither method pushes or pops, so the transform stays on ps for the caller to scope.
        AnimPose pose = KenshiAnimEngine.weaponPose(entity);
        if (pose == null) return false;

        int i = GRIP_CUBE;
        float px = pose.weaponPivotX / 16f;
        float py = pose.weaponPivotY / 16f;
        float pz = pose.weaponPivotZ / 16f;

        // Move to the pivot plus the cube offset, rotate there, then move back off the pivot.
        ps.m_252880_(px + pose.posX[i] / 16f, py + pose.posY[i] / 16f, pz + pose.posZ[i] / 16f);

        if (pose.rotZ[i] != 0f) ps.m_252781_(new Quaternionf().rotationZ(pose.rotZ[i]));
        if (pose.rotY[i] != 0f) ps.m_252781_(new Quaternionf().rotationY(pose.rotY[i]));
        if (pose.rotX[i] != 0f) ps.m_252781_(new Quaternionf().rotationX(pose.rotX[i]));

        // Only the pivot is undone, so the cube offset remains in the final transform.
        ps.m_252880_(-px, -py, -pz);
        return true;
    }
}
