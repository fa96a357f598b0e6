package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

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
}
