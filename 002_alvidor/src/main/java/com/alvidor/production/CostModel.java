package com.alvidor.production;

import com.alvidor.city.TradePricing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The base value of an item, derived from what it costs to make: worker time plus
 * the value of its inputs. An item's cost is that of the cheapest of its station
 * recipes.
 */
public final class CostModel {
    private CostModel() {}

    /** Station rate: one second of a worker making something adds this much value. */
    private static final float LABOUR_PER_SEC = 0.30f;
    /** Shop markup - what a merchant charges is always a little above what it costs. */
    public static final float MARGIN = 1.3f;

    /** Fallback value for inputs that nothing trades or makes. */
    private static final float RAW_FALLBACK = 0.5f;

    private static Map<Item, Float> cache;

    /** Per-unit value of an item; 0 when nothing makes it (callers fall back to other rules). */
    public static float cost(Item item) {
        if (cache == null) cache = new HashMap<>();
        Float c = cache.get(item);
        if (c != null) return c;
        // Re-entering an item already being computed returns 0; unitPrice then prices that input
        // at RAW_FALLBACK.
        if (!inProgress.add(item)) return 0; // cyclic recipe - break the loop
        try {

        float best = 0;
        for (StationType st : StationType.values()) {
            for (StationRecipe r : st.recipes()) {
                if (r.output() != item || r.in().isEmpty()) continue; // free recipes have no base value
                // Example: 200 ticks is 10 s, times 0.30 gives 3.0. Adding two inputs worth 1.5
                // gives 6.0, and a recipe making 2 gives 3.0 each.
                float v = r.ticks() / 20f * LABOUR_PER_SEC;
                for (StationRecipe.In in : r.in()) v += in.count() * unitPrice(in.first());
                v /= Math.max(1, r.count());
                if (best == 0 || v < best) best = v;
            }
        }

        // Items no station makes are cached as 0; unitPrice gives them the raw fallback.
        cache.put(item, best);
        return best;
        } finally { inProgress.remove(item); }
    }

    /** What an item costs in the shop: cost plus a margin, whole reals, ≥1 for anything priceable. */
    public static int shopPrice(Item item) {
        float c = cost(item);
        // Example: a cost of 0.3 times 1.3 rounds to 0 and is raised to 1; a cost of 2 gives 3.
        return c <= 0 ? 0 : Math.max(1, Math.round(c * MARGIN));
    }

    /** Items whose cost is being computed right now, to stop recipe cycles. */
    private static final Set<Item> inProgress = new HashSet<>();

    /**
     * What one unit of a feedstock is worth: its trade price if it has one, otherwise
     * its crafting cost, otherwise the raw fallback.
     */
    private static float unitPrice(Item item) {
        int p = TradePricing.priceOf(new ItemStack(item));
        // A trade price, when there is one, takes priority over the crafting cost.
        if (p > 0) return p;
        float c = cost(item);
        return c > 0 ? c : RAW_FALLBACK;
    }

    /** Registered id string of an item. */
    static String id(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    /** Recompute next time it's asked. */
    public static void reset() { cache = null; }
}
