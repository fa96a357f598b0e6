package com.alvidor.client.layer;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.HiveEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Held-item placement for combat mobs: picks a grip for each hand and
 * applies that grip's transform to the pose stack.
 */
public final class WeaponPlacement {
    private WeaponPlacement() {}

    /** What the held item is doing (orthogonal to which hand). */
    public enum Grip { SWORD_DRAWN, CROSSBOW_DRAWN, SWORD_BACK, SHIELD_DRAWN, SHIELD_BLOCK, SHIELD_BACK }

    /** A held item: the stack + the grip the caller should {@link #apply} + the bone + the display context. */
    public record Held(ItemStack stack, Grip grip, int bone, ItemDisplayContext ctx) {}

    /**
     * Main-hand item for a combat mob, or {@code null} when the main hand is
     * empty or the right arm is amputated.
     */
    public static <T extends LivingEntity & CombatMobEntity> Held mainHand(T mob) {
        ItemStack stack = mob.m_6844_(EquipmentSlot.MAINHAND);
        if (stack.m_41619_() || mob.getLimbs().isAmputated(LimbType.RIGHT_ARM)) return null;
        boolean drawn    = mob.isWeaponDrawn();
        boolean crossbow = stack.m_41720_() instanceof CrossbowItem;
        boolean realWeapon = WeaponWarn.isWeapon(stack);
        if (drawn && crossbow)
            return new Held(stack, Grip.CROSSBOW_DRAWN, 2, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        if (!drawn && realWeapon)
            // Sheathed: carried on the back.
            return new Held(stack, Grip.SWORD_BACK, 1, ItemDisplayContext.NONE);
        // Drawn weapon, or a non-weapon item: held in the right hand.
        return new Held(stack, Grip.SWORD_DRAWN, 2, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
    }

    /**
     * Off-hand item: blocking, drawn (unless the main hand holds a crossbow)
     * or on the back; {@code null} when the off-hand is empty or the left arm
     * is amputated.
     */
    public static <T extends LivingEntity & CombatMobEntity> Held offHand(T mob) {
        ItemStack stack = mob.m_6844_(EquipmentSlot.OFFHAND);
        if (stack.m_41619_() || mob.getLimbs().isAmputated(LimbType.LEFT_ARM)) return null;
        boolean crossbow = mob.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof CrossbowItem;
        if (mob.m_21254_())
            return new Held(stack, Grip.SHIELD_BLOCK, 3, ItemDisplayContext.NONE);
        if (mob.isWeaponDrawn() && !crossbow)
            return new Held(stack, Grip.SHIELD_DRAWN, 3, ItemDisplayContext.NONE);
        return new Held(stack, Grip.SHIELD_BACK, 1, ItemDisplayContext.FIXED);
    }

    /** Applies the transform for the held item's grip, using the tuned {@link WeaponPositions}. */
    public static void apply(PoseStack ps, LivingEntity entity, Held held) {
        WeaponPositions p = WeaponPositions.get();
        switch (held.grip()) {
            case SWORD_DRAWN:
                HandWeapon.drawn(ps, entity, held.stack());
                break;
            case CROSSBOW_DRAWN: {
                float cbZ = entity instanceof HiveEntity ? p.hive_crossbow_drawn_z : p.crossbow_drawn_z;
                ps.m_252880_(p.crossbow_drawn_x, p.crossbow_drawn_y, cbZ);
                degrees(ps, p.crossbow_drawn_rot_x, p.crossbow_drawn_rot_y, p.crossbow_drawn_rot_z);
                ps.m_85841_(p.crossbow_drawn_scale, p.crossbow_drawn_scale, p.crossbow_drawn_scale);
                break;
            }
            case SWORD_BACK: {
                ps.m_252880_(p.sword_back_x, p.sword_back_y, p.sword_back_z);
                ps.m_252781_(new Quaternionf().rotationZ(p.sword_back_rot_z));
                ps.m_252781_(new Quaternionf().rotationX(-3.1415927f));
                float back = p.sword_back_scale * WeaponPositions.handScaleOf(entity, held.stack());
                ps.m_85841_(back, back, back);
                break;
            }
            case SHIELD_DRAWN:
                ps.m_252880_(p.shield_drawn_x, p.shield_drawn_y, p.shield_drawn_z);
                if (p.shield_drawn_flip) ps.m_252781_(new Quaternionf().rotationZ(3.1415927f));
                ps.m_252781_(new Quaternionf().rotationX(-1.5707964f));
                degrees(ps, p.shield_drawn_rot_x, p.shield_drawn_rot_y, p.shield_drawn_rot_z);
                ps.m_85841_(p.shield_drawn_scale, p.shield_drawn_scale, p.shield_drawn_scale);
                break;
            case SHIELD_BLOCK:
                ps.m_252880_(p.shield_block_x, p.shield_block_y, p.shield_block_z);
                if (p.shield_block_flip) ps.m_252781_(new Quaternionf().rotationZ(3.1415927f));
                ps.m_252781_(new Quaternionf().rotationX(-1.5707964f));
                degrees(ps, p.shield_block_rot_x, p.shield_block_rot_y, p.shield_block_rot_z);
                ps.m_85841_(p.shield_block_scale, p.shield_block_scale, p.shield_block_scale);
                break;
            case SHIELD_BACK:
                ps.m_252880_(p.shield_back_x, p.shield_back_y, p.shield_back_z);
                ps.m_252781_(new Quaternionf().rotationZ(3.1415927f));
                ps.m_252781_(new Quaternionf().rotationX(3.1415927f));
                ps.m_85841_(p.shield_back_scale, p.shield_back_scale, p.shield_back_scale);
                break;
            default:
                break;
        }
    }

    /** Rotates by the given angles in degrees, in Z, Y, X order, skipping zero angles. */
    private static void degrees(PoseStack ps, float x, float y, float z) {
        if (z != 0f) ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(z)));
        if (y != 0f) ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(y)));
        if (x != 0f) ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(x)));
    }
}
