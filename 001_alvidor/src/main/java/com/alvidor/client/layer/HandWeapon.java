package com.alvidor.client.layer;

import com.alvidor.client.anim.BendablePart;
import com.alvidor.combat.swing.AttackMoves;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Places a drawn weapon in the hand: applies the weapon animation hook, then the tuned
 *  {@link WeaponPositions} offset and Z/Y/X rotations. A rotation of 0 is skipped. */
public final class HandWeapon {
    private HandWeapon() {}

    public static void drawn(PoseStack ps, LivingEntity entity, ItemStack stack) {
        WeaponPositions p = WeaponPositions.get();
        // Hook first, so the offsets and rotations below act inside whatever it applies.
        WeaponAnimHook.apply(ps, entity);
        ps.m_252880_(
                p.drawnX(stack),
                p.drawnY(stack),
                p.drawnZ(entity, stack));
        // Rotations compose in Z, Y, X order. Reordering changes the final orientation.
        if (p.sword_drawn_rot_z != 0.0F) ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(p.sword_drawn_rot_z)));
        if (p.sword_drawn_rot_y != 0.0F) ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(p.sword_drawn_rot_y)));
        if (p.sword_drawn_rot_x != 0.0F) ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(p.sword_drawn_rot_x)));
    }

    /** Whether the stack is held by its handle and placed by {@link #drawn}: any melee weapon. */
    public static boolean byHandle(LivingEntity entity, ItemStack stack) {
        return AttackMoves.isMeleeWeapon(stack);
    }

    /** Cancels the arm part's own scale, so a scaled arm does not stretch the item it holds. */
    public static void unscale(PoseStack ps, @Nullable ModelPart arm) {
        if (arm == null) return;
        float x = arm.f_233553_, y = arm.f_233554_, z = arm.f_233555_;
        // A zero scale cannot be undone and is left as it is.
        if ((x != 1.0F || y != 1.0F || z != 1.0F) && x != 0.0F && y != 0.0F && z != 0.0F) {
            ps.m_85841_(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /**
     * The vanilla hold from the arm's pivot: the item turned to point forward out of the fist and
     * moved down the arm to the hand, a pixel toward the arm's outer side.
     */
    public static void vanillaHold(PoseStack ps, boolean leftHand) {
        ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(-90.0)));
        ps.m_252781_(new Quaternionf().rotationY((float) Math.PI));
        ps.m_252880_((leftHand ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
    }

    /** {@link #drawn(PoseStack, LivingEntity, ItemStack, ModelPart, boolean)} on the main arm. */
    public static void drawn(PoseStack ps, LivingEntity entity, ItemStack stack, @Nullable ModelPart arm) {
        drawn(ps, entity, stack, arm, entity.m_5737_() == HumanoidArm.LEFT);
    }

    /**
     * Places a weapon held by its handle, starting from the arm's pivot (bend and scale already
     * followed): moves to the hand at the lower end of the arm's first cube, applies the weapon
     * cube's animation there on the main hand, then turns the item by the tuned drawn rotation and
     * shifts it so the handle point found by {@link ItemGrip} sits in the hand. Without a grip the
     * item takes the vanilla hold.
     */
    public static void drawn(PoseStack ps, LivingEntity entity, ItemStack stack, @Nullable ModelPart arm,
                             boolean leftHand) {
        WeaponPositions p = WeaponPositions.get();
        float side = leftHand ? -1.0F : 1.0F;
        // Y and Z turns mirror for the left hand, as the hand transforms do.
        float rx = p.sword_drawn_rot_x, ry = p.sword_drawn_rot_y * side, rz = p.sword_drawn_rot_z * side;
        Vector3f grip = ItemGrip.offset(entity, stack, leftHand, rx, ry, rz);
        if (grip == null) {
            vanillaHold(ps, leftHand);
            return;
        }
        // The hand: the lower end of the arm's first cube, at its centre in x and z. A vanilla arm
        // (right: x -3..1, y -2..10) when the part is unknown or has no cubes.
        float[] cube = arm != null ? ((BendablePart) arm).alvidor$firstCube() : null;
        float hx = cube != null ? (cube[0] + cube[3]) / 2.0F : -side;
        float hy = cube != null ? cube[4] : 10.0F;
        float hz = cube != null ? (cube[2] + cube[5]) / 2.0F : 0.0F;
        // The pose was unscaled, so the hand point takes the arm's scale itself.
        if (arm != null) {
            hx *= arm.f_233553_;
            hy *= arm.f_233554_;
            hz *= arm.f_233555_;
        }
        ps.m_252880_(hx / 16.0F, hy / 16.0F, hz / 16.0F);
        // The swing animation rides the weapon hand only.
        if (leftHand == (entity.m_5737_() == HumanoidArm.LEFT)) WeaponAnimHook.applyAtGrip(ps, entity);
        // ItemGrip gives the grip already turned Z, Y, X by the same angles, so moving back by it
        // first puts the grip at the hand.
        ps.m_252880_(-grip.x(), -grip.y(), -grip.z());
        if (rz != 0.0F) ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(rz)));
        if (ry != 0.0F) ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(ry)));
        if (rx != 0.0F) ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(rx)));
    }
}
