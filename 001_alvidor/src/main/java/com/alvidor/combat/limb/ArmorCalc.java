package com.alvidor.combat.limb;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

// Proportional armor absorption and per-limb armor lookup.
public final class ArmorCalc {

    private ArmorCalc() {}

    // Splits incoming limb damage after armor: cuts give {after-armor damage, half the absorbed amount},
    // other hits give {0, after-armor damage}.
    public static float[] split(LivingEntity entity, LimbType limb, float incomingDamage, boolean isCutDamage) {
        float limbArmor     = getLimbArmor(entity, limb);
        float limbToughness = getLimbToughness(entity, limb);

        float directDmg = limbArmor > 0
                ? afterAbsorb(incomingDamage, limbArmor, limbToughness)
                : incomingDamage;

        // Worked example: 10 damage, 10 armor, toughness 0. The divisor is 2 and max(2, 10 − 5) =
        // 5, so 5/25 = 20% is absorbed. Direct damage is 8 and absorbed is 2, so a cut returns {8,
        // 1} and any other hit returns {0, 8}.
        float absorbed  = incomingDamage - directDmg;
        if (isCutDamage) {
            return new float[]{directDmg, absorbed * 0.5f};
        }

        return new float[]{0f, directDmg};
    }

    // Armour absorbs min(20, max(armorPts/5, armorPts - dmg/(2 + toughness/4)))/25 of the incoming hit.
    static float afterAbsorb(float dmg, float armor, float armorToughness) {
        float divisor  = 2.0f + armorToughness / 4.0f;
        // The cap of 20 means armor never removes more than 80% of a hit.
        float absorbed = Math.min(20.0f, Math.max(armor / 5.0f, armor - dmg / divisor)) / 25.0f;
        return dmg * (1.0f - absorbed);
    }

    public static float getArmor(LivingEntity entity, LimbType limb) {
        return getLimbArmor(entity, limb);
    }

    public static EquipmentSlot getSlot(LimbType limb) {
        return primarySlot(limb);
    }

    // Sum of armor points on the armor slots that cover this limb.
    // Legs include FEET so boots count alongside leggings.
    private static float getLimbArmor(LivingEntity entity, LimbType limb) {
        float pts = slotDefense(entity, primarySlot(limb));
        if (limb == LimbType.RIGHT_LEG || limb == LimbType.LEFT_LEG) {
            pts += slotDefense(entity, EquipmentSlot.FEET);
        }
        return pts;
    }

    // Toughness of the armor piece in the limb's primary slot.
    private static float getLimbToughness(LivingEntity entity, LimbType limb) {
        // Only the primary slot counts here, so boots add armor points to legs but no toughness.
        return slotToughness(entity, primarySlot(limb));
    }

    private static EquipmentSlot primarySlot(LimbType limb) {
        // There is no default branch, so a new LimbType will not compile until it is mapped to a
        // slot.
        return switch (limb) {
            case HEAD      -> EquipmentSlot.HEAD;
            case RIGHT_LEG, LEFT_LEG -> EquipmentSlot.LEGS;
            case CHEST, RIGHT_ARM, LEFT_ARM, STOMACH -> EquipmentSlot.CHEST;
        };
    }

    private static float slotDefense(LivingEntity entity, EquipmentSlot slot) {
        ItemStack stack = entity.m_6844_(slot);
        // Anything that is not an ArmorItem, including an empty slot, counts as zero.
        return stack.m_41720_() instanceof ArmorItem ai ? ai.m_40404_() : 0f;
    }

    private static float slotToughness(LivingEntity entity, EquipmentSlot slot) {
        ItemStack stack = entity.m_6844_(slot);
        return stack.m_41720_() instanceof ArmorItem ai
                ? ai.m_40401_().m_6651_()
                : 0f;
    }
}
