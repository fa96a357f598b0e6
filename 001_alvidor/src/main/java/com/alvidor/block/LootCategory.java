package com.alvidor.block;

import com.alvidor.item.KenshiItems;
import com.alvidor.item.MedicalKitItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;

/**
 * Loot categories. Each item stack maps to exactly one: Weapons / Armor / Kats / Medical / Food / Other.
 * Detection is by vanilla item class + the {@code KAT} item + the medical kits + edibility; anything
 * unmapped falls to {@link #OTHER}.
 */
public enum LootCategory {
    /**
     * displayKey is built from name(), so renaming a constant changes its lang key. For example,
     * MEDICAL gives alvidor.loot_category.medical.
     */
    WEAPONS, ARMOR, KATS, MEDICAL, FOOD, OTHER;

    /** The lang key naming this category. */
    public String displayKey() {
        return "alvidor.loot_category." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The category of an item stack (an empty stack maps to {@link #OTHER}; {@code KAT} is checked first). */
    public static LootCategory of(ItemStack stack) {
        if (stack.m_41619_()) {
            return OTHER;
        }
        Item item = stack.m_41720_();
        if (item == KenshiItems.KAT.get()) {
            return KATS; // its own category, not Food
        }
        // The checks run top to bottom and the first match wins. Any TieredItem, pickaxes
        // included, counts as a weapon before edibility is ever checked.
        if (item instanceof SwordItem || item instanceof TieredItem) {
            return WEAPONS; // swords and any tiered item
        }
        if (item instanceof ArmorItem) {
            return ARMOR;
        }
        if (item instanceof MedicalKitItem) {
            return MEDICAL;
        }
        if (stack.m_41614_()) {
            return FOOD; // any other edible
        }
        return OTHER;
    }
}
