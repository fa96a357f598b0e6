package com.alvidor.alife.econ;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A container of goods: resource id -> quantity, with each resource's
 * quantity clamped by a cap.
 */
public final class Stockpile {

    public static final int DEFAULT_CAP = 100_000;

    private final TreeMap<String, Integer> counts = new TreeMap<>();
    private int cap = DEFAULT_CAP;

    public Stockpile() {
    }

    public Stockpile(int cap) {
        // A negative cap becomes 0, and a cap of 0 makes every add store nothing.
        this.cap = Math.max(0, cap);
    }

    public int cap() {
        return cap;
    }

    public int count(String res) {
        return counts.getOrDefault(res, 0);
    }

    public boolean has(String res, int n) {
        return count(res) >= n;
    }

    /**
     * Deposit up to {@code n}, clamped by the cap. Returns what actually fit.
     */
    public int add(String res, int n) {
        if (n <= 0 || res == null || res.isEmpty()) {
            return 0;
        }
        int had = count(res);
        // The sum is taken in long so a large n cannot overflow int. Example: had 99,990 plus n 50
        // with cap 100,000 gives now 100,000, and the call returns 10.
        int now = (int) Math.min(cap, (long) had + n);
        // Skipping a zero result keeps zero-count entries out of the map.
        if (now > 0) {
            counts.put(res, now);
        }
        return now - had;
    }

    /** Withdraw up to {@code n}; returns how many were taken. */
    public int take(String res, int n) {
        if (n <= 0) {
            return 0;
        }
        int had = count(res);
        int got = Math.min(had, n);
        // The entry is removed at zero, so isEmpty, total and view never see zero counts. Taking
        // an absent resource returns 0.
        if (had - got <= 0) {
            counts.remove(res);
        } else {
            counts.put(res, had - got);
        }
        return got;
    }

    /** Move everything that fits into {@code other}. Returns the total moved. */
    public int moveAllTo(Stockpile other) {
        int moved = 0;
        // Iterates over a copy because take removes entries from counts during the loop.
        for (Map.Entry<String, Integer> e : Map.copyOf(counts).entrySet()) {
            // Only what the target accepts is taken out here; the rest stays in this stockpile.
            int put = other.add(e.getKey(), e.getValue());
            take(e.getKey(), put);
            moved += put;
        }
        return moved;
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    /** Total units across every resource. */
    public int total() {
        int t = 0;
        for (int v : counts.values()) {
            t += v;
        }
        return t;
    }

    /** Read-only view of the counts. */
    public Map<String, Integer> view() {
        // A live view that follows later changes, unlike toMap, which returns a copy. Both are
        // ordered by resource id.
        return Collections.unmodifiableMap(counts);
    }

    public void clear() {
        counts.clear();
    }

    public Map<String, Integer> toMap() {
        return new TreeMap<>(counts);
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
