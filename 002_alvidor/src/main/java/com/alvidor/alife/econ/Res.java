/*
 * Names the item-id strings the economy code uses, such as the recipe inputs and outputs in
 * Recipe, and decides which items count as food. Resources are plain strings, so an id not listed
 * here still works as a Stockpile key; isFood only checks membership in FOODS.
 */
package com.alvidor.alife.econ;

/**
 * Resource vocabulary. Resources are plain item-id strings; these constants
 * name the ones the core systems refer to, plus the set of items that count
 * as food.
 */
public final class Res {
    /**
     * Holds only constants and a static check, so it is never instantiated.
     */
    private Res() {
    }

    /** the currency item */
    public static final String KATS = "alvidor:kats";

    /**
     * Wheat is not in FOODS, so isFood is false for it; bake_bread uses three wheat per loaf.
     */
    public static final String WHEAT = "minecraft:wheat";
    public static final String SEEDS = "minecraft:wheat_seeds";

    // ---- foods ---------------------------------------------------------
    public static final String BREAD = "minecraft:bread";
    public static final String CARROT = "minecraft:carrot";
    public static final String POTATO = "minecraft:potato";
    public static final String BEETROOT = "minecraft:beetroot";

    // ---- metals and stone ----------------------------------------------
    public static final String COAL = "minecraft:coal";
    /**
     * The drill yields eff(7.7) = round(4.62) = 5 per cycle, while smelt_iron consumes 36 per
     * cycle, together with 5 coal.
     */
    public static final String RAW_IRON = "minecraft:raw_iron";
    public static final String IRON = "minecraft:iron_ingot";
    public static final String RAW_COPPER = "minecraft:raw_copper";
    public static final String COPPER = "minecraft:copper_ingot";
    public static final String RAW_GOLD = "minecraft:raw_gold";
    public static final String GOLD = "minecraft:gold_ingot";
    public static final String COBBLE = "minecraft:cobblestone";
    public static final String GRAVEL = "minecraft:gravel";
    public static final String ANDESITE = "minecraft:andesite";

    // ---- cloth / hide / wood --------------------------------------------
    public static final String LEATHER = "minecraft:leather";
    public static final String STRING = "minecraft:string";
    public static final String HEMP = "alvidor:hemp";
    /**
     * The hunt recipe yields eff(14.0) = round(8.4) = 8 skins per work-day.
     */
    public static final String ANIMAL_SKIN = "alvidor:animal_skin";
    public static final String PLANKS = "minecraft:oak_planks";

    // ---- industrial materials -------------------------------------------
    public static final String FABRIC = "alvidor:fabric";
    public static final String IRON_PLATES = "alvidor:iron_plates";
    public static final String STEEL_BARS = "alvidor:steel_bars";
    public static final String CHAINMAIL = "alvidor:chainmail_sheet";
    public static final String PLATING = "alvidor:armour_plating";

    public static final String FLOUR = "alvidor:flour";

    /** the items that count as food for {@link #isFood(String)} */
    public static final String[] FOODS = {BREAD, POTATO, CARROT, BEETROOT};

    /**
     * Exact string match against the four FOODS entries; a null item matches nothing and returns
     * false.
     */
    public static boolean isFood(String item) {
        for (String f : FOODS) {
            if (f.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
