package com.alvidor.alife.econ;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named transformation: inputs -> outputs over {@code labor} work-days at a
 * site tag, optionally tied to a faction. Recipes are kept in a global table
 * keyed by id.
 */
public final class Recipe {

    public final String id;
    /** resource id -> count per cycle */
    public final Map<String, Integer> inputs;
    public final Map<String, Integer> outputs;
    /** work-days for ONE cycle */
    public final double labor;
    /** site tag the recipe runs at */
    public final String site;
    /** faction the recipe belongs to, or null */
    public final String faction;
    /** auto-run flag */
    public final boolean auto;

    public Recipe(String id, Map<String, Integer> in, Map<String,
            Integer> out, double labor, String site, String faction,
                  boolean auto) {
        this.id = id;
        // The maps are copied before wrapping, so later changes to the caller's maps never reach
        // the recipe. Iteration keeps the order of the map passed in.
        this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(in));
        this.outputs = Collections.unmodifiableMap(new LinkedHashMap<>(out));
        this.labor = labor;
        this.site = site;
        this.faction = faction;
        this.auto = auto;
    }

    // ---- efficiency model ---------------------------------------------
    // One factor scales every ideal per-work-day figure, inputs and outputs
    // alike, so the ratios between them are kept.
    public static final double EFFICIENCY = 0.6;
    public static final int WORKDAY_TICKS = 12000;

    /** Scale an ideal per-work-day amount by {@link #EFFICIENCY}, at least 1. */
    private static int eff(double ideal) {
        // Rounds to nearest, then floors at 1 so a small ideal figure never becomes zero. Example:
        // eff(18.375) = round(11.025) = 11, and eff(0.5) = round(0.3) = 0, raised to 1.
        return (int) Math.max(1, Math.round(ideal * EFFICIENCY));
    }

    /** Converts ticks into work-days, adjusted for {@link #EFFICIENCY}. */
    public static double laborOf(int ticks) {
        // Dividing by EFFICIENCY makes the same ticks cost more work-days. Example: 12000 ticks
        // gives 1.0 / 0.6 ≈ 1.667 work-days.
        return (ticks / (double) WORKDAY_TICKS) / EFFICIENCY;
    }

    // site tags
    public static final String SITE_DRILL = "drill";
    public static final String SITE_QUARRY = "quarry";
    public static final String SITE_FURNACE = "furnace";
    public static final String SITE_BENCH = "bench";
    public static final String SITE_FARM = "farm";
    public static final String SITE_HEMP = "hemp_field";
    public static final String SITE_HUNT = "hunters";
    public static final String SITE_WOOD = "woodcutters";

    private static final Map<String, Recipe> ALL = new LinkedHashMap<>();

    static {
        // Per cycle the drill yields coal 11, raw iron 5, raw copper 2 and raw gold 1.
        add("drill", Map.of(), Map.of(
                Res.COAL, eff(18.375), Res.RAW_IRON, eff(7.7),
                Res.RAW_COPPER, eff(3.15), Res.RAW_GOLD, eff(1.75)),
                SITE_DRILL);
        // Per cycle the quarry yields cobblestone 29, gravel 6 and andesite 2.
        add("quarry", Map.of(), Map.of(
                Res.COBBLE, eff(49), Res.GRAVEL, eff(10.5),
                Res.ANDESITE, eff(3.5)), SITE_QUARRY);
        // smelt: ore+coal -> ingot, one coal per eight smelts (rounded up)
        int smelts = eff(60);
        // smelts = eff(60) = 36, so coal = ceil(36 / 8) = ceil(4.5) = 5 for each smelt recipe.
        int coal = (int) Math.ceil(smelts / 8.0);
        add("smelt_iron", Map.of(Res.RAW_IRON, smelts,
                Res.COAL, coal), Map.of(
                Res.IRON, smelts), SITE_FURNACE);
        add("smelt_copper", Map.of(Res.RAW_COPPER, smelts,
                Res.COAL, coal), Map.of(
                Res.COPPER, smelts), SITE_FURNACE);
        add("smelt_gold", Map.of(Res.RAW_GOLD, smelts,
                Res.COAL, coal), Map.of(
                Res.GOLD, smelts), SITE_FURNACE);
        // bake: 3:1 wheat:bread
        int crafts = eff(40);
        // crafts = eff(40) = 24, so one cycle takes 72 wheat and gives 24 bread.
        add("bake_bread", Map.of(Res.WHEAT, crafts * 3), Map.of(
                Res.BREAD, crafts), SITE_BENCH);
        // ---- gather sites: no inputs
        put(new Recipe("farm", Map.of(), Map.of(Res.WHEAT, 22,
                Res.POTATO, 8, Res.CARROT, 8,
                Res.SEEDS, 12), 2.0, SITE_FARM, null, false));
        // The farm and hemp_field counts are fixed and not scaled by eff. The hunt gives eff(14) =
        // 8 and woodcut gives eff(48) = 29. The farm takes 2.0 work-days per cycle; the rest take
        // 1.0.
        put(new Recipe("hemp_field", Map.of(), Map.of(
                Res.HEMP, 15), 1.0, SITE_HEMP, null, false));
        put(new Recipe("hunt", Map.of(), Map.of(
                Res.ANIMAL_SKIN, eff(14.0)), 1.0, SITE_HUNT, null, false));
        put(new Recipe("woodcut", Map.of(), Map.of(
                Res.PLANKS, eff(48.0)), 1.0, SITE_WOOD, null, false));
    }

    /**
     * Shorthand for one work-day per cycle, no faction, not auto-run.
     */
    private static void add(String id, Map<String, Integer> in,
                            Map<String, Integer> out, String site) {
        put(new Recipe(id, in, out, 1.0, site, null, false));
    }

    /**
     * A recipe with an existing id replaces the old one. It keeps the old entry's position in
     * iteration order.
     */
    public static synchronized void put(Recipe r) {
        ALL.put(r.id, r);
    }

    /**
     * Returns null for an unknown id.
     */
    public static Recipe of(String id) {
        return ALL.get(id);
    }

    /**
     * A live read-only view: recipes put later show up in it.
     */
    public static Collection<Recipe> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }

    @Override
    public String toString() {
        return id;
    }
}
