package com.alvidor.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds a trader's inventory rows into one entry per item and price, so identical
 * stacks read as one card with a stock counter.
 *
 * <p>Grouping is by {@code item @ price}: the same item at two different prices
 * stays two entries.</p>
 */
public final class TradeStock {

    private TradeStock() {}

    /** One slot that contributes to an entry. */
    public record Source(int slot, int count) {}

    /** One card: an item key, its price, and every slot that contributes to it. */
    public record Entry(String key, int price, List<Source> sources) {
        /**
         * A plain int sum of every slot's count.
         */
        public int total() {
            int n = 0;
            for (Source s : sources) n += s.count();
            return n;
        }

        /** The first contributing slot, or -1 when there is none. */
        public int firstSlot() {
            return sources.isEmpty() ? -1 : sources.get(0).slot();
        }
    }

    /**
     * @param sources one source per row
     * @param keys    one item id per row
     * @param prices  one price per row
     */
    public static List<Entry> merge(List<Source> sources, List<String> keys,
                                    List<Integer> prices) {
        Map<String, List<Source>> byKey = new LinkedHashMap<>();
        Map<String, Integer> priceOf = new LinkedHashMap<>();
        // Rows with the same item and price become one entry, in first-seen order
        for (int i = 0; i < sources.size(); i++) {
            // The price is part of the key, so one item at two prices stays two entries. The key
            // text is what Entry.key holds.
            String k = keys.get(i) + "@" + prices.get(i);
            byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(sources.get(i));
            // Every row under one key has the same price, so the first one is kept.
            priceOf.putIfAbsent(k, prices.get(i));
        }
        List<Entry> out = new ArrayList<>();
        for (var e : byKey.entrySet()) {
            out.add(new Entry(e.getKey(), priceOf.get(e.getKey()), e.getValue()));
        }
        return out;
    }

    /**
     * Splits a requested quantity across the entry's slots, draining them in order.
     * The quantity is clamped to the entry's total stock.
     *
     * @return {@code [slot, count]} pairs, in source order
     */
    public static List<int[]> distribute(Entry entry, int qty) {
        List<int[]> out = new ArrayList<>();
        // The quantity is clamped to 0..total, so a negative or zero request returns an empty
        // list.
        int left = Math.max(0, Math.min(qty, entry.total()));
        for (Source s : entry.sources()) {
            if (left <= 0) break;
            int take = Math.min(left, s.count());
            // Zero-count slots are skipped, so no [slot, 0] pair is returned. For example, sources
            // (3,5) and (7,2) with qty 6 give [3,5] and [7,1].
            if (take <= 0) continue;
            out.add(new int[]{s.slot(), take});
            left -= take;
        }
        return out;
    }
}
