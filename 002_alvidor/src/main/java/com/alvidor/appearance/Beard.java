package com.alvidor.appearance;

import java.util.Locale;

/**
 * Facial hair — worn in addition to (or instead of) any hairstyle, dyed by the same palette.
 * Rolled for male heads only; {@link #weight} is the roll weight.
 */
public enum Beard {
    /**
     * Weights sum to 114, so a male head has 30 in 114 (about 26%) odds of being clean-shaven.
     */
    NONE(30),
    STUBBLE(22),
    MUSTACHE(8),
    GOATEE(8),
    SIDEBURNS(5),
    FULL(14),
    LONG(5),
    CHIN_STRAP(5),
    HORSESHOE(5),
    WALRUS(4),
    HANDLEBAR(3),
    FORKED(3),
    BRAIDED(2);

    public final int weight;

    Beard(int weight) {
        this.weight = weight;
    }

    /** The {@code alvidor.beard.*} lang key. */
    public String langKey() {
        return "alvidor.beard." + name().toLowerCase(Locale.ROOT);
    }

    // Ordinals are packed into a byte by Hair.pack, so new values only go at the end.
    private static final Beard[] VALUES = values();

    /**
     * Out-of-range ordinals fall back to NONE instead of throwing.
     */
    public static Beard of(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }

    /**
     * Returns null for an unknown name; Hair.load then rejects the whole hair.
     */
    public static Beard byName(String name) {
        for (Beard b : VALUES) {
            if (b.name().equals(name)) return b;
        }
        return null;
    }

    /**
     * The shared array itself is returned; callers must not write to it.
     */
    public static Beard[] all() {
        return VALUES;
    }
}
