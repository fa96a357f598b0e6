package com.alvidor.production;

import com.alvidor.item.KenshiWeaponItem;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.crossbow.KenshiCrossbowItem;

import java.util.Locale;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Filter chips of the station screen: what kind of thing a recipe makes, judged by its output
 * item. {@link #ALL} passes everything.
 */
public enum RecipeCategory {
    ALL("minecraft:crafting_table"),
    WEAPONS("minecraft:iron_sword"),
    ARMOUR("minecraft:iron_chestplate"),
    LIMBS("skeleton_arm"),
    BUILDINGS("minecraft:bricks"),
    FOOD("minecraft:bread"),
    MATERIALS("iron_plates");

    /** Item id of the chip icon; a bare id is an alvidor item. */
    private final String icon;

    RecipeCategory(String icon) {
        this.icon = icon;
    }

    /** The category of an output item (never {@link #ALL}). */
    public static RecipeCategory of(Item item) {
        // Checked in this order: a prosthetic or weapon never counts as a plain material.
        if (item instanceof ProstheticItem) return LIMBS;
        if (item instanceof KenshiWeaponItem || item instanceof KenshiCrossbowItem) return WEAPONS;
        if (item instanceof ArmorItem) return ARMOUR;
        if (item instanceof BlockItem) return BUILDINGS;
        if (item.m_41472_()) return FOOD;
        return MATERIALS;
    }

    /** Whether a recipe making {@code item} shows under this chip. */
    public boolean accepts(Item item) {
        return this == ALL || of(item) == this;
    }

    public String langKey() {
        return "alvidor.station.cat." + name().toLowerCase(Locale.ROOT);
    }

    /** The chip icon (air if its item is not registered). */
    public Item icon() {
        return StationRecipe.item(icon);
    }
}
