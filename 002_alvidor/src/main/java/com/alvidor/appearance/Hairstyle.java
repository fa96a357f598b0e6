package com.alvidor.appearance;

import java.util.Locale;

/**
 * Cortes de pelo. {@link #of(int)} resuelve por ORDINAL → NO añadir cortes en medio, solo al
 * final. {@link #weightMale}/{@link #weightFemale} son los pesos de cada corte por sexo
 * (altos = cortes normales, bajos = raros o exclusivos).
 */
public enum Hairstyle {
    /**
     * Constants are resolved by ordinal in of(), so new styles go only at the end. Reordering or
     * inserting changes the style stored for existing ordinals. Each pair is (male weight, female
     * weight).
     */
    NONE(12, 2),
    BUZZ(14, 3), SHORT(16, 6), SLICKED(8, 5), MOHAWK(5, 2), HIGH_MOHAWK(2, 1),
    SPIKES(4, 2), TOPKNOT(6, 5), SAMURAI(5, 2), PONYTAIL(3, 12), BOB(1, 12), LONG(3, 14),
    BRAIDS(1, 9), DREADS(4, 5), CURLS(3, 4), SWEPT(4, 8), MONK(4, 0), UNDERCUT(6, 2),
    SIDE_SHAVE(2, 5), MAN_BUN(5, 1), WARRIOR_BRAID(3, 2), HIGH_TAIL(1, 8), WILD(6, 4),
    TWIN_TAILS(0, 6), BUNS(0, 5), MULLET(4, 2), POMPADOUR(4, 2), BOWL(3, 3), AFRO(2, 3),
    CORNROWS(3, 3), SIDE_BRAID(0, 7), WAVY(1, 8);

    public final int weightMale;
    public final int weightFemale;

    Hairstyle(int weightMale, int weightFemale) {
        this.weightMale = weightMale;
        this.weightFemale = weightFemale;
    }

    /** id del corte en minúsculas. */
    public String id() {
        // Locale.ROOT keeps the id independent of the server locale. Under a Turkish locale, for
        // example, "I" would otherwise lowercase to a dotless i.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Clave de idioma del corte. */
    public String langKey() {
        return "alvidor.hair." + id();
    }

    /**
     * Cached because values() builds a new array on every call.
     */
    private static final Hairstyle[] VALUES = values();

    /** Del ordinal; fuera de rango cae a NONE. */
    public static Hairstyle of(int ordinal) {
        // Negative or too-large ordinals, such as -1, map to NONE instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }

    /** Por nombre ("BUZZ", "LONG"...); null si no existe. */
    public static Hairstyle byName(String name) {
        // Matches the exact constant name and is case-sensitive: "BUZZ" is found, but "buzz" (the
        // id() form) returns null.
        for (Hairstyle s : VALUES) if (s.name().equals(name)) return s;
        return null;
    }

    /**
     * Returns the shared cached array, so callers must not write into it or of() would change.
     */
    public static Hairstyle[] all() {
        return VALUES;
    }
}
