package com.alvidor.combat.kenshi;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.item.armor.KenshiArmorItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Kenshi armour read from the worn pieces per body part. Every worn piece that
 * covers the part contributes, each weighted by its coverage of that part, and
 * the pieces are combined by {@code Kenshi.combineArmour}.
 */
public final class KenshiArmour {
    private KenshiArmour() {}

    /**
     * {cut, blunt, pierce, cutIntoStun} for a vanilla armour material. Exact vanilla
     * materials first, then a fallback for modded materials scaled off durability
     * against diamond.
     */
    private static float[] material(ArmorItem a) {
        // The exact material checks run first, so only materials not listed here reach the
        // durability-scaled fallback.
        var mat = a.m_40401_();
        if (mat == ArmorMaterials.LEATHER) return new float[]{0.15f, 0.10f, 0.0f, 0.5f};
        if (mat == ArmorMaterials.CHAIN) return new float[]{0.40f, 0.10f, 4.0f, 0.4f};
        if (mat == ArmorMaterials.GOLD) return new float[]{0.25f, 0.15f, 2.0f, 0.5f};
        if (mat == ArmorMaterials.IRON) return new float[]{0.45f, 0.25f, 5.0f, 0.3f};
        if (mat == ArmorMaterials.TURTLE) return new float[]{0.40f, 0.30f, 4.0f, 0.3f};
        if (mat == ArmorMaterials.DIAMOND) return new float[]{0.60f, 0.35f, 8.0f, 0.2f};
        if (mat == ArmorMaterials.NETHERITE) return new float[]{0.70f, 0.45f, 10.0f, 0.2f};
        // Modded: stats climb off durability vs a diamond baseline.
        float dia = ArmorMaterials.DIAMOND.m_7366_(a.m_266204_());
        // q is capped at 1.3. It falls back to 0.5 when the diamond baseline is zero or less,
        // which also avoids dividing by zero.
        float q = dia > 0 ? Math.min(1.3f, a.m_40404_() / dia) : 0.5f;
        // Worked values: q = 1.3 gives {0.78, 0.455, 10.4, 0.3} and q = 0.5 gives {0.3, 0.175,
        // 4.0, 0.3}. Bleed reduction stays 0.3 whatever q is.
        return new float[]{Math.min(0.8f, 0.6f * q), Math.min(0.7f, 0.35f * q), 8.0f * q, 0.3f};
    }

    /**
     * The same stats for horse armour: the vanilla leather/iron/gold/diamond barding
     * first, then a fallback for modded barding scaled off its protection value.
     */
    private static float[] horseMaterial(net.minecraft.world.item.HorseArmorItem h) {
        if (h == net.minecraft.world.item.Items.f_42654_)      // leather
            return new float[]{0.15f, 0.10f, 0.0f, 0.5f};
        if (h == net.minecraft.world.item.Items.f_42651_)      // iron
            return new float[]{0.45f, 0.25f, 5.0f, 0.3f};
        if (h == net.minecraft.world.item.Items.f_42652_)      // gold
            return new float[]{0.25f, 0.15f, 2.0f, 0.5f};
        if (h == net.minecraft.world.item.Items.f_42653_)      // diamond
            return new float[]{0.60f, 0.35f, 8.0f, 0.2f};
        // modded: scaled by protection against 11.
        float q = Math.min(1.3f, h.m_41368_() / 11.0f);
        return new float[]{Math.min(0.8f, 0.6f * q), Math.min(0.7f, 0.35f * q), 8.0f * q, 0.3f};
    }

    private static final EquipmentSlot[] SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The share of a vanilla slot's armour that covers {@code part}: chest covers
     * chest and stomach and half of each arm, legs cover both legs and half the
     * stomach, boots half a leg, head the head alone.
     */
    private static float vanillaShare(EquipmentSlot slot, LimbType part) {
        return switch (slot) {
            case HEAD -> part == LimbType.HEAD ? 1.0f : 0.0f;
            case CHEST -> (part == LimbType.CHEST || part == LimbType.STOMACH) ? 1.0f
                    : part.isArm() ? 0.5f : 0.0f;
            case LEGS -> part.isLeg() ? 1.0f : (part == LimbType.STOMACH ? 0.5f : 0.0f);
            case FEET -> part.isLeg() ? 0.5f : 0.0f;
            // Any slot outside the four armour slots covers nothing.
            default -> 0.0f;
        };
    }

    /**
     * One worn piece's contribution to {@code part}, its first three stats scaled by
     * its coverage of that part, or null if it doesn't cover the part.
     */
    private static float[] piece(ItemStack stack, EquipmentSlot slot, LimbType part) {
        float cover;
        float[] base;
        if (stack.m_41720_() instanceof KenshiArmorItem ka) {
            // Custom armour carries its own per-part coverage. A missing or non-positive entry
            // means no contribution, whatever slot the piece is worn in.
            Float c = ka.coverage.get(part);
            if (c == null || c <= 0) return null;
            cover = c;
            base = ka.stats(stack);
        } else if (stack.m_41720_() instanceof ArmorItem armor) {
            // Vanilla armour: the material decides the stats, the slot decides the coverage.
            cover = vanillaShare(slot, part);
            if (cover <= 0) return null;
            base = material(armor);
        } else if (stack.m_41720_() instanceof HorseArmorItem harm) {
            // Horse armour: limbs get half, other parts the whole piece.
            cover = part.isLimb ? 0.5f : 1.0f;
            base = horseMaterial(harm);
        } else {
            return null;
        }
        // Only the first three stats scale with coverage. The cut-into-stun share is kept whole, so
        // an iron chestplate on an arm gives {0.225, 0.125, 2.5, 0.3}.
        return new float[]{base[0] * cover, base[1] * cover, base[2] * cover, base[3]};
    }

    /** Every worn piece's weighted contribution to {@code part}. */
    public static List<float[]> piecesFor(LivingEntity entity, LimbType part) {
        // The list is empty when nothing worn covers the part.
        List<float[]> pieces = new ArrayList<>(3);
        for (EquipmentSlot slot : SLOTS) {
            float[] p = piece(entity.m_6844_(slot), slot, part);
            if (p != null) pieces.add(p);
        }
        return pieces;
    }

    /**
     * Rough worth of {@code stack} as armour: the mean of its first two stats summed
     * over every part it covers. -Infinity for non-armour.
     */
    public static float score(ItemStack stack) {
        // -Infinity makes any armour item, even one scoring 0, rank above non-armour.
        if (!(stack.m_41720_() instanceof ArmorItem)) return Float.NEGATIVE_INFINITY;
        float s = 0;
        for (LimbType p : LimbType.values()) {
            // This uses the item's own slot, not the slot it is worn in, so the score does not
            // depend on who wears it.
            float[] pc = piece(stack, ((ArmorItem) stack.m_41720_()).m_40402_(), p);
            // An iron chestplate covers chest 1 + stomach 1 + two arms at 0.5 = 3, so its score is
            // 3 × (0.45 + 0.25) / 2 = 1.05.
            if (pc != null) s += (pc[0] + pc[1]) * 0.5f;
        }
        return s;
    }

    /** Combined protection of all pieces worn over {@code part}. */
    public static float[] on(LivingEntity e, LimbType part) { return Kenshi.combineArmour(piecesFor(e, part)); }

    /** The main vanilla slot that covers a body part. */
    public static EquipmentSlot mainSlot(LimbType part) {
        // The switch has no default, so a new LimbType constant needs a case here or this no
        // longer compiles.
        return switch (part) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST, STOMACH, LEFT_ARM, RIGHT_ARM -> EquipmentSlot.CHEST;
            case LEFT_LEG, RIGHT_LEG -> EquipmentSlot.LEGS;
        };
    }

    /** Whether the combined armour over this part counts as hard (first stat at least 0.35). */
    public static boolean hard(LivingEntity e, LimbType part) { return on(e, part)[0] >= 0.35f; }
}
