package com.alvidor.appearance;

import java.util.Locale;

/**
 * Hair colours: natural shades with roll weights for greenlanders and scorchlanders, and dyes,
 * which are never rolled.
 */
public enum HairColor {
    /**
     * rgb is 0xRRGGBB. Greenland weights sum to 50 and scorchland weights to 38, so DARK_BROWN is
     * 12 in 50 (24%) for greenlanders.
     */
    BLACK(0x2A2420, 10, 3),
    DARK_BROWN(0x4A3020, 12, 2),
    BROWN(0x7A4C2C, 10, 2),
    AUBURN(0x9A4A26, 4, 1),
    /**
     * Weight 0 means never rolled: GINGER never for scorchlanders, WHITE never for greenlanders.
     */
    GINGER(0xC8662E, 3, 0),
    SANDY(0xA88A5C, 5, 3),
    BLONDE(0xE8D498, 3, 2),
    ASH(0xB4AEA2, 1, 8),
    GREY(0xC8C6C0, 2, 7),
    WHITE(0xF4F2EA, 0, 10),
    // Dyes
    RED(0xC02A22, 0, 0),
    BLUE(0x3A5CC0, 0, 0),
    GREEN(0x4E9A3A, 0, 0),
    PURPLE(0x8040B0, 0, 0),
    PINK(0xE47AB0, 0, 0);

    public final int rgb;
    /** Roll weights for greenlanders and scorchlanders. */
    public final int weightGreen, weightScorch;

    HairColor(int rgb, int weightGreen, int weightScorch) {
        this.rgb = rgb;
        this.weightGreen = weightGreen;
        this.weightScorch = weightScorch;
    }

    /** The {@code alvidor.hair.color.*} lang key. */
    public String langKey() {
        return "alvidor.hair.color." + name().toLowerCase(Locale.ROOT);
    }

    public float r() {
        // Scales a channel to 0–1. RED's 0xC0 (192) gives about 0.753.
        return (rgb >> 16 & 0xFF) / 255f;
    }

    public float g() {
        return (rgb >> 8 & 0xFF) / 255f;
    }

    public float b() {
        return (rgb & 0xFF) / 255f;
    }

    // Ordinals are packed into a byte by Hair.pack, so new values only go at the end.
    private static final HairColor[] VALUES = values();

    /**
     * Out-of-range ordinals fall back to BLACK.
     */
    public static HairColor of(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : BLACK;
    }

    /**
     * Returns null for an unknown name; Hair.load then rejects the whole hair.
     */
    public static HairColor byName(String name) {
        for (HairColor c : VALUES) {
            if (c.name().equals(name)) return c;
        }
        return null;
    }

    public static HairColor[] all() {
        return VALUES;
    }
}
