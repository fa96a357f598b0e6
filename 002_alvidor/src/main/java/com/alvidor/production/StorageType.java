package com.alvidor.production;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Every storage block type, with its inventory size and the items it accepts.
 */
public enum StorageType {
    // Restricted stockpiles, each accepting only its own goods.
    STORAGE_ORE("storage_ore", 3,
        "minecraft:raw_iron", "minecraft:raw_copper", "minecraft:raw_gold", "minecraft:coal"),
    STORAGE_STONE("storage_stone", 3,
        "minecraft:cobblestone", "minecraft:stone", "minecraft:cobbled_deepslate",
        "minecraft:deepslate", "minecraft:andesite", "minecraft:diorite",
        "minecraft:granite", "minecraft:tuff", "minecraft:sandstone"),
    STORAGE_BUILDING_MATERIALS("storage_building_materials", 3, "building_materials"),
    STORAGE_STEEL_BARS("storage_steel_bars", 2, "steel_bars", "spring_steel", "crossbow_parts"),
    STORAGE_IRON_PLATES("storage_iron_plates", 2, "iron_plates", "minecraft:iron_ingot"),
    STORAGE_COPPER("storage_copper", 2, "copper_alloy", "minecraft:copper_ingot"),
    STORAGE_FABRIC("storage_fabric", 2, "fabric", "minecraft:white_wool", "minecraft:string"),
    STORAGE_LEATHER("storage_leather", 2, "animal_skin", "minecraft:leather", "minecraft:rabbit_hide"),
    STORAGE_HEMP("storage_hemp", 2, "hemp", "hashish"),
    STORAGE_CHAINMAIL("storage_chainmail", 2, "chainmail_sheet"),
    STORAGE_ARMOUR_PLATE("storage_armour_plate", 2, "armour_plating"),
    STORAGE_ELECTRICALS("storage_electricals", 2, "electrical_components"),
    STORAGE_ROBOTICS("storage_robotics", 2, "robotics_components",
        "economy_arm", "economy_leg", "skeleton_arm", "skeleton_leg", "klr_arm", "klr_leg",
        "industrial_lifter_arm", "scout_leg", "stealth_leg",
        "steady_arm", "thief_arm", "sk_right_arm", "sk_left_arm", "sk_right_leg", "sk_left_leg"),
    STORAGE_FUEL("storage_fuel", 2, "fuel"),
    STORAGE_MEAT("storage_meat", 2, "minecraft:beef", "minecraft:porkchop", "minecraft:mutton",
        "minecraft:chicken", "minecraft:cooked_beef", "minecraft:cooked_porkchop",
        "minecraft:cooked_mutton", "minecraft:cooked_chicken", "minecraft:cod", "minecraft:salmon",
        "minecraft:cooked_cod", "minecraft:cooked_salmon"),
    GRAIN_SILO("grain_silo", 4,
        "flour", "minecraft:wheat", "minecraft:bread", "baked_bread", "riceweed"),
    STORAGE_GREENFRUIT("storage_greenfruit", 2,
        "greenfruit", "minecraft:cactus", "minecraft:carrot", "minecraft:potato",
        "minecraft:beetroot"),
    STORAGE_BOOZE("storage_booze", 2, "rum", "sake"),
    /**
     * This id already starts with "storage_", although the constant name does not.
     */
    FEEDER_FODDER("storage_feeder_fodder", 2, "minecraft:wheat", "greenfruit", "minecraft:hay_block"),
    FEEDER_MEAT("storage_feeder_meat", 2, "minecraft:beef", "minecraft:porkchop", "minecraft:mutton",
        "minecraft:chicken", "minecraft:rabbit", "minecraft:cod", "minecraft:salmon",
        "minecraft:rotten_flesh"),

    // Unrestricted chests and the general storage box.
    WOODEN_CHEST("wooden_chest", 3), METAL_CHEST("metal_chest", 3), STRONGBOX("strongbox", 1),
    /**
     * Four rows give 36 slots.
     */
    STORAGE_BOXES("storage_boxes", 4);

    /** Registry name of the storage type. */
    public final String id;
    /** Inventory height, in rows of 9 slots. */
    public final int rows;
    /** Accepted item ids, or null if this storage takes everything. */
    private final Set<String> accepts;

    StorageType(String id, int rows, String... accepts) {
        this.id = id;
        this.rows = rows;
        // With no accepted names the set is null, which marks the type as general.
        if (accepts.length == 0) {
            this.accepts = null;
        } else {
            // Bare names refer to alvidor items; full ids are kept as given.
            Set<String> set = new HashSet<>();
            for (String name : accepts) {
                // "fuel" becomes "alvidor:fuel", while "minecraft:coal" stays as written.
                set.add(name.contains(":") ? name : "alvidor:" + name);
            }
            // Duplicate names collapse into one entry, and the stored set cannot be modified.
            this.accepts = Set.copyOf(set);
        }
    }

    /** True for the unrestricted chests and the general storage box. */
    public boolean general() {
        return accepts == null;
    }

    /**
     * Matches on the item's registry id alone, so count and stack data never affect acceptance.
     */
    public boolean accepts(ItemStack stack) {
        return accepts == null
            || accepts.contains(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
    }

    /** Rig id: the id with a single "storage_" prefix. */
    public String rig() {
        // Every "storage_" is removed before one is added back: "storage_ore" stays "storage_ore",
        // and "grain_silo" becomes "storage_grain_silo".
        return "storage_" + id.replace("storage_", "");
    }

    /** Footprint cells relative to the root block. (grain_silo is a column.) */
    public int[][] cells() {
        // Each call builds a fresh array, so callers may change the result without affecting other
        // calls.
        return switch (this) {
            case WOODEN_CHEST, METAL_CHEST, STRONGBOX -> new int[][] {{0, 0, 0}};
            case GRAIN_SILO -> new int[][] {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}};
            // The 2x2 footprint covers +x and +y, a wall of four cells.
            case STORAGE_BOXES -> new int[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}};
            // Every other type spans two cells along +x.
            default -> new int[][] {{0, 0, 0}, {1, 0, 0}};
        };
    }
}
