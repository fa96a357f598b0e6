/*
 * Turns armour or tools into a stack of raw material when smelted. resolve picks an output item
 * and a full-durability count from the armour material or tool tier. compute scales that count by
 * the share of durability left, rounds it and clamps it to 1..maxCount. Empty input or an unlisted
 * material gives the empty stack.
 */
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
 * Materiaal terug uit het omsmelten van gear. Hoeveel, hangt af van de resterende
 * duurzaamheid (minimaal 1, maximaal het materiaal-maximum).
 *  - ijzer / maliën / schildpad-armor en ijzer / heavy-steel tools: tot 9
 *  - gouden gear: tot 9
 *  - diamant / netherite: 1
 */
public final class SmeltingYield {

    private static final int NUGGET_MAX = 9;
    private static final int RARE_MAX = 1;

    private SmeltingYield() {}

    /**
     * Output item plus the count given at full durability.
     */
    private record MaterialOutput(Item item, int maxCount) {}

    /** Resultaat van een smelt: leeg als het item niet recycleerbaar is. */
    public static ItemStack compute(ItemStack input) {
        if (input.m_41619_()) return ItemStack.f_41583_;
        MaterialOutput out = resolve(input.m_41720_());
        if (out == null) return ItemStack.f_41583_;
        float fraction = remainingDurabilityFraction(input);
        // With maxCount 9 and damage 300 of 500, the fraction is 0.4 and 3.6 rounds to 4. A nearly
        // broken item rounds to 0 and is raised to 1, while RARE_MAX items always yield exactly 1.
        int count = Math.round(out.maxCount() * fraction);
        count = Math.max(1, Math.min(out.maxCount(), count));
        return new ItemStack(out.item(), count);
    }

    /** 1.0 voor heel gear, dichter bij 0 voor versleten gear. Ongedefinieerde durability
     *  telt als heel. */
    private static float remainingDurabilityFraction(ItemStack stack) {
        int max = stack.m_41776_();
        // Items whose max damage is 0 count as undamaged instead of dividing by zero.
        if (max <= 0) return 1f;
        // The float cast stops partial wear from collapsing to 0 through integer division.
        return 1f - stack.m_41773_() / (float) max;
    }

    private static MaterialOutput resolve(Item item) {
        // An item that is neither armour nor a tiered tool returns null, which compute turns into
        // the empty stack.
        if (item instanceof ArmorItem armor) return fromArmorMaterial(armor.m_40401_());
        if (item instanceof TieredItem tiered) return fromTier(tiered.m_43314_());
        return null;
    }

    private static MaterialOutput fromArmorMaterial(ArmorMaterial material) {
        // Materials are matched by identity, so any material not listed here falls through to
        // null.
        if (material == ArmorMaterials.IRON || material == ArmorMaterials.CHAIN) {
            return new MaterialOutput(Items.f_42749_, NUGGET_MAX);
        } else if (material == ArmorMaterials.GOLD) {
            return new MaterialOutput(Items.f_42587_, NUGGET_MAX);
        } else if (material == ArmorMaterials.DIAMOND) {
            return new MaterialOutput(Items.f_42415_, RARE_MAX);
        } else if (material == ArmorMaterials.NETHERITE) {
            return new MaterialOutput(Items.f_42419_, RARE_MAX);
        } else if (material == ArmorMaterials.TURTLE) {
            // Turtle armour yields the same item and cap as iron and chain.
            return new MaterialOutput(Items.f_42749_, NUGGET_MAX);
        }
        return null;
    }

    private static MaterialOutput fromTier(Tier tier) {
        if (tier == Tiers.IRON || tier == KenshiWeaponTier.HEAVY_STEEL) {
            return new MaterialOutput(Items.f_42749_, NUGGET_MAX);
        } else if (tier == Tiers.GOLD) {
            return new MaterialOutput(Items.f_42587_, NUGGET_MAX);
        } else if (tier == Tiers.DIAMOND) {
            return new MaterialOutput(Items.f_42415_, RARE_MAX);
        } else if (tier == Tiers.NETHERITE) {
            return new MaterialOutput(Items.f_42419_, RARE_MAX);
        }
        return null;
    }
}
