package com.alvidor.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.ForgeTier;

/**
 * Holds shared tier constants and is never instantiated. SmeltingYield matches HEAVY_STEEL by
 * reference, so this one instance must stay the one in use.
 */
public final class KenshiWeaponTier {
    private KenshiWeaponTier() {}

    /** Heavy Steel: 250 durability, 6.0 speed, 2.0 attack damage bonus, enchantability 14. */
    public static final Tier HEAVY_STEEL = new ForgeTier(
            /* level       */ 2,
            /* uses        */ 250,
            /* speed       */ 6.0F,
            /* attackDmg   */ 2.0F,
            /* enchantment */ 14,
            /* mineTag     */ BlockTags.f_144285_,
            /* repairItem  */ () -> Ingredient.m_43929_(Items.f_42416_)
    );
}
