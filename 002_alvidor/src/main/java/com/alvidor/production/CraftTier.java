package com.alvidor.production;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Item tiers: a fixed ladder for the buildable materials, and assembly-bench outputs
 * take the deepest tier of their inputs (at least 1). Also records which stations
 * produce each item.
 */
public final class CraftTier {
    private CraftTier() {}

    /** Buildable materials and their tiers. */
    private static final Map<String, Integer> MATERIAL = Map.ofEntries(
            Map.entry("alvidor:iron_plates", 1),
            Map.entry("alvidor:building_materials", 1),
            Map.entry("alvidor:steel_bars", 2),
            Map.entry("alvidor:chainmail_sheet", 2),
            Map.entry("alvidor:copper_alloy", 2),
            Map.entry("alvidor:electrical_components", 3),
            Map.entry("alvidor:armour_plating", 3),
            Map.entry("alvidor:robotics_components", 3),
            Map.entry("alvidor:cpu_unit", 4),
            Map.entry("alvidor:power_core", 4),
            Map.entry("alvidor:ai_core", 4));

    private static Map<Item, Integer> tiers;
    private static Map<Item, List<StationType>> producers;

    /** The tier of an item; 0 for anything without one. */
    public static int of(Item item) {
        // Built lazily on the first call, then reused.
        build();
        return tiers.getOrDefault(item, 0);
    }

    /** The tier a recipe leans on = deepest input item. */
    public static int of(StationRecipe r) {
        int tier = 0;
        // Example: inputs steel_bars (2) and cpu_unit (4) give 4. Inputs without a tier count as
        // 0.
        for (StationRecipe.In in : r.in()) tier = Math.max(tier, of(in.first()));
        return tier;
    }

    /** Stations other than the assembly bench that have a recipe for this item. */
    public static List<StationType> producers(Item item) {
        build();
        return producers.getOrDefault(item, List.of());
    }

    private static void build() {
        if (tiers != null) return;
        Map<Item, Integer> t = new HashMap<>();
        for (var e : MATERIAL.entrySet()) {
            t.put(BuiltInRegistries.f_257033_
                    .m_7745_(new ResourceLocation(e.getKey())), e.getValue());
        }
        Map<Item, List<StationType>> prod = new HashMap<>();
        for (StationType st : StationType.values()) {
            for (StationRecipe r : st.recipes()) {
                if (st == StationType.ASSEMBLY_BENCH) continue; // the bench is not listed as a producer
                prod.computeIfAbsent(r.output(), k -> new ArrayList<>()).add(st);
            }
        }
        // Bench outputs take the deepest tier of their inputs, at least 1; a few
        // passes let bench items built from other bench items settle.
        tiers = t;
        // Four passes settle bench chains up to four deep. merge with max only ever raises a tier,
        // so a bench recipe can lift a ladder material but never lower it.
        for (int pass = 0; pass < 4; pass++) {
            for (StationRecipe r : StationType.ASSEMBLY_BENCH.recipes()) {
                // Example: a bench recipe whose inputs have no tier still gets 1.
                int lvl = Math.max(1, of(r));
                t.merge(r.output(), lvl, Math::max);
            }
        }
        producers = prod;
    }
}
