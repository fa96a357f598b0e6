package com.alvidor.client.layer;

import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Applies the animation engine's weapon-joint transform to a held weapon,
 * rotating it about the pose's weapon pivot.
 */
public final class WeaponAnimHook {
    private WeaponAnimHook() {}

    /**
     * Returns true if a pose was applied, false when the engine has no
     * weapon pose for the entity.
     */
    public static boolean apply(PoseStack ps, LivingEntity entity) {
        AnimPose pose = KenshiAnimEngine.weaponPose(entity);
        if (pose == null) return false;
        // Index of the weapon joint in the pose arrays.
        int i = 6;
        float px = pose.weaponPivotX / 16f, py = pose.weaponPivotY / 16f, pz = pose.weaponPivotZ / 16f;
        // Move to the pivot plus the joint offset, rotate Z, Y, X there, then
        // move back so the rotation happens about the pivot.
        ps.m_252880_(px + pose.posX[i] / 16f, py + pose.posY[i] / 16f, pz + pose.posZ[i] / 16f);
        if (pose.rotZ[i] != 0f) ps.m_252781_(new Quaternionf().rotationZ(pose.rotZ[i]));
        if (pose.rotY[i] != 0f) ps.m_252781_(new Quaternionf().rotationY(pose.rotY[i]));
        if (pose.rotX[i] != 0f) ps.m_252781_(new Quaternionf().rotationX(pose.rotX[i]));
        ps.m_252880_(-px, -py, -pz);
        return true;
    }
}
