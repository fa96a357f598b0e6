package com.alvidor.cosmetic;

import java.util.Locale;

/** Head-up halo/glyph over the named players' heads. */
public enum Halo {
    NONE,
    GOLD,    // gold halo
    HEARTS;  // red hearts

    /** In-game player name → halo (case-insensitive). Null/anyone else → NONE. */
    public static Halo byName(String playerName) {
        if (playerName == null) return NONE;
        return switch (playerName.toLowerCase(java.util.Locale.ROOT)) {
            case "sunwarden" -> GOLD;
            case "redlantern" -> HEARTS;
            default -> NONE;
        };
    }

    /**
     * Unlike byName and byId, an unmatched or null key returns null rather than NONE.
     */
    public static Halo byKey(String key) {
        for (Halo h : values()) if (h.name().equalsIgnoreCase(key)) return h;
        return null;
    }

    /**
     * Ids follow declaration order, so reordering the constants remaps them.
     */
    public static Halo byId(int id) {
        Halo[] v = values();
        return (id >= 0 && id < v.length) ? v[id] : NONE;
    }
}
