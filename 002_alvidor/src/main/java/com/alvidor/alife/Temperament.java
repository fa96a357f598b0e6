package com.alvidor.alife;

import java.util.Random;

/**
 * An NPC's disposition, with its spawn weight and whether it is criminal. */
public enum Temperament {
    PLAIN(60, false),
    THIEF(8, true),
    SCAVENGER(6, true),
    BRAWLER(6, true),
    MURDERER(2, true),
    VANDAL(4, true),
    KIND(12, false),
    RICH(8, false),
    KIDNAPPER(2, true);

    /** Weight in the spawn mix used by {@link #roll}. */
    public final int weight;
    /** Whether this disposition is criminal. */
    public final boolean criminal;

    private static final int TOTAL;
    static {
        int t = 0;
        for (var x : values()) t += x.weight;
        // The weights sum to 108. The criminal ones total 28, about 26% of rolls.
        TOTAL = t;
    }

    Temperament(int weight, boolean criminal) { this.weight = weight; this.criminal = criminal; }

    /** Weighted random pick. */
    public static Temperament roll(Random rng) {
        // r lies in 0..107. PLAIN takes 0..59, THIEF 60..67, and so on in declaration order, so
        // reordering constants changes which kind a given seed yields.
        int r = rng.nextInt(TOTAL);
        for (var t : values()) {
            if (r < t.weight) return t;
            r -= t.weight;
        }
        // Not reached, because r is always below the sum of all weights.
        return PLAIN;
    }

    /** Parse a persisted name. Null, empty or unknown -> {@link #PLAIN}. */
    public static Temperament of(String name) {
        if (name == null || name.isEmpty()) return PLAIN;
        // valueOf is case-sensitive, and renaming a constant turns names already saved under the
        // old name into PLAIN.
        try { return valueOf(name); } catch (IllegalArgumentException e) { return PLAIN; }
    }

    /** Starting wallet for this disposition. */
    public int startWallet(Random rng) {
        return switch (this) {
            case RICH  -> 800 + rng.nextInt(1201); // 800..2000
            case KIND  -> 100 + rng.nextInt(201);  // 100..300
            default    -> 20  + rng.nextInt(131);  // 20..150
        };
    }

    /** Number of bodyguards: 1..2 for {@link #RICH}, otherwise none. */
    public int bodyguards(Random rng) {
        return this == RICH ? 1 + rng.nextInt(2) : 0;
    }
}
