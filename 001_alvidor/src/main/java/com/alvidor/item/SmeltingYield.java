package com.alvidor.item;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;

/**
 * Pure-compute lookup for the metal yield of smelting a worn item.
 *
 * Resolution order:
 *   1. {@link ArmorItem} — map the {@link ArmorMaterial} to a smelted material output.
 *   2. {@link TieredItem} (covers SwordItem) — map the {@link Tier} to the same.
 *
 * Durability scaling: damaged items return proportionally less output. Always returns
 * at least 1 if the input is recognised, so partially-worn items can always be salvaged.
 */
public final class SmeltingYield {
    private SmeltingYield() {}

    private record MaterialOutput(Item item, int maxCount) {}

    /** Returns the produced ItemStack for the input, or an empty stack if not smeltable. */
    public static ItemStack compute(ItemStack input) {
        // An empty input gives the shared empty stack.
        if (input.m_41619_()) return ItemStack.f_41583_;
        MaterialOutput out = resolve(input.m_41720_());
        if (out == null) return ItemStack.f_41583_;
        float fraction = remainingDurabilityFraction(input);
        // An iron sword with 60% durability left gives round(9 × 0.6) = 5.
        int count = Math.round(out.maxCount() * fraction);
        // Clamped to 1..maxCount, so a nearly broken item still yields 1. A RARE_MAX output is
        // always exactly 1, whatever the wear.
        count = Math.max(1, Math.min(out.maxCount(), count));
        return new ItemStack(out.item(), count);
    }

    /** True if the item resolves to a non-empty output via armor or tier mapping. */
    public static boolean isSmeltable(Item item) {
        return resolve(item) != null;
    }

    // --- internals

    private static final int NUGGET_MAX = 9;   // 9 nuggets per ingot
    private static final int RARE_MAX   = 1;   // diamond / netherite (high-value output)

    private static float remainingDurabilityFraction(ItemStack stack) {
        int max = stack.m_41776_();
        // Guards the division below against a zero max.
        if (max <= 0) return 1.0f; // non-durable — full yield
        return 1.0f - ((float) stack.m_41773_() / (float) max);
    }

    private static MaterialOutput resolve(Item item) {
        // Armor is checked before tier. Materials and tiers are compared by reference, so only
        // these exact instances match.
        if (item instanceof ArmorItem armor) return fromArmorMaterial(armor.m_40401_());
        if (item instanceof TieredItem tiered) return fromTier(tiered.m_43314_());
        return null;
    }

    private static MaterialOutput fromArmorMaterial(ArmorMaterial mat) {
        if (mat == ArmorMaterials.IRON || mat == ArmorMaterials.CHAIN)
            return new MaterialOutput(Items.f_42749_, NUGGET_MAX);
        if (mat == ArmorMaterials.GOLD)
            return new MaterialOutput(Items.f_42587_, NUGGET_MAX);
        if (mat == ArmorMaterials.DIAMOND)
            return new MaterialOutput(Items.f_42415_, RARE_MAX);
        if (mat == ArmorMaterials.NETHERITE)
            return new MaterialOutput(Items.f_42419_, RARE_MAX);
        // Gives the same output item and count as IRON and CHAIN.
        if (mat == ArmorMaterials.TURTLE)
            return new MaterialOutput(Items.f_42749_, 9);
        // Any other material gives null, which marks the item as not smeltable.
        return null;
    }

    private static MaterialOutput fromTier(Tier tier) {
        if (tier == Tiers.IRON)              return new MaterialOutput(Items.f_42749_, NUGGET_MAX);
        // Matched by reference to the shared constant, and gives the same output as Tiers.IRON.
        if (tier == KenshiWeaponTier.HEAVY_STEEL) return new MaterialOutput(Items.f_42749_, 9);
        if (tier == Tiers.GOLD)              return new MaterialOutput(Items.f_42587_, NUGGET_MAX);
        if (tier == Tiers.DIAMOND)           return new MaterialOutput(Items.f_42415_, RARE_MAX);
        if (tier == Tiers.NETHERITE)         return new MaterialOutput(Items.f_42419_, RARE_MAX);
        // Any other tier isn't smeltable.
        return null;
    }
}
