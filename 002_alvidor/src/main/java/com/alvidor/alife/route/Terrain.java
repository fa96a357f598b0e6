package com.alvidor.alife.route;

import com.alvidor.worldgen.KenshiBiomeType;

import java.util.EnumSet;

/**
 * Terrain classes of the routed movement model. Each class yields a speed
 * multiplier {@link #mult(Walker)} in {@code [0, 1]} per walker locomotion;
 * {@code 0} means impassable.
 *
 * <p>{@code CLIFF} and {@code SEA} are 0 for every walker.
 */
public enum Terrain {
    // ordinals are looked up by of(int): append only, never renumber.
    ROAD(1.00, 1.00),
    TRACK(0.90, 0.90),
    PLAIN(0.80, 0.80),
    SAND(0.70, 0.70),
    ROUGH(0.60, 0.60),
    SWAMP(0.50, 0.50),
    STEEP(0.40, 0.40),
    SHALLOW(0.35, 0.35),
    DEEP(0.20, 0.35),     // swimming is slower than walking the bottom
    CLIFF(0.0, 0.0),
    SEA(0.0, 0.0);

    /** Mode of travel a multiplier is read for. */
    public enum Walker {
        SWIM,
        BOTTOM
    }

    /** Speed multipliers for {@link Walker#SWIM} and {@link Walker#BOTTOM}. */
    private final double swim;
    private final double bottom;

    Terrain(double swim, double bottom) {
        this.swim = swim;
        this.bottom = bottom;
    }

    /** The factor applied to a walker's speed over this cell. */
    public double mult(Walker w) {
        // Any walker other than BOTTOM reads the swim multiplier.
        return w == Walker.BOTTOM ? bottom : swim;
    }

    /** True if any locomotion can enter this cell. */
    public boolean passable() {
        return swim > 0.0 || bottom > 0.0;
    }

    /** Inverse of {@link #ordinal()}. */
    public static Terrain of(int ordinal) {
        // An ordinal outside the table throws ArrayIndexOutOfBoundsException.
        return VALUES[ordinal];
    }

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final Terrain[] VALUES = values();

    // ---- classification ----------------------------------------------------

    /** Sea level. */
    static final int SEA_Y = 63;
    /** Water at most this far below sea level is shallow. */
    static final int SHALLOW_MAX = 3;
    /** A wet column deeper than this below sea level counts as sea. */
    static final int SEA_DEPTH = 12;
    /** Grade thresholds: above {@code STEEP_GRADE} is STEEP, above {@code CLIFF_GRADE}
     *  is CLIFF, and above {@code ROUGH_GRADE} otherwise-plain ground is ROUGH. */
    static final double STEEP_GRADE = 0.6;
    static final double CLIFF_GRADE = 1.25;
    static final double ROUGH_GRADE = 0.3;

    static final EnumSet<KenshiBiomeType> SANDS = EnumSet.of(
            KenshiBiomeType.GREAT_DESERT, KenshiBiomeType.SKIMSANDS,
            KenshiBiomeType.STENN_DESERT, KenshiBiomeType.GREY_DESERT,
            KenshiBiomeType.THE_BLACK_DESERT, KenshiBiomeType.PURPLE_SANDS);
    static final EnumSet<KenshiBiomeType> SWAMPS = EnumSet.of(
            KenshiBiomeType.SWAMP, KenshiBiomeType.SOUTH_WETLANDS, KenshiBiomeType.FLOODLANDS);
    /** Biomes that read as rough regardless of slope. */
    static final EnumSet<KenshiBiomeType> ROUGHS = EnumSet.of(
            KenshiBiomeType.BURNING_FOREST, KenshiBiomeType.THE_SHRIEKING_FOREST,
            KenshiBiomeType.HIDDEN_FOREST, KenshiBiomeType.THE_CRAGS, KenshiBiomeType.ARACH,
            KenshiBiomeType.SPINE_CANYON, KenshiBiomeType.GREYSHELF, KenshiBiomeType.THE_CRATER,
            KenshiBiomeType.HIGH_BONEFIELDS, KenshiBiomeType.BAST);

    /**
     * The terrain class of one cell. Precedence: sea > water > cliff > steep >
     * swamp > rough > sand > PLAIN.
     *
     * <p>{@code wet} is the cell's wetness level, {@code minH} its lowest surface
     * height, and {@code grade} its slope.
     */
    public static Terrain classify(KenshiBiomeType biome, int wet, int minH, double grade) {
        // Example: minH 50 gives depth 13, which is past SEA_DEPTH. minH 61 gives depth 2, which
        // is SHALLOW when wet.
        int depth = SEA_Y - minH;
        // A wet >= 3 cell that is neither a sea biome nor deeper than SEA_DEPTH falls through to
        // the water test below.
        if (wet >= 3 && (biome.isSea() || depth > SEA_DEPTH)) {
            return SEA;
        }
        if (wet >= 2) {
            return depth > SHALLOW_MAX ? DEEP : SHALLOW;
        }
        // The thresholds are strict: a grade of exactly 1.25 is STEEP, and exactly 0.6 falls
        // through to the biome tests.
        if (grade > CLIFF_GRADE) {
            return CLIFF;
        }
        if (grade > STEEP_GRADE) {
            return STEEP;
        }
        if (SWAMPS.contains(biome)) {
            return SWAMP;
        }
        // A grade above 0.3 is checked before sand, so a sloped desert cell reads ROUGH. A swamp
        // biome stays SWAMP at any grade up to 0.6.
        if (ROUGHS.contains(biome) || grade > ROUGH_GRADE) {
            return ROUGH;
        }
        if (SANDS.contains(biome)) {
            return SAND;
        }
        return PLAIN;
    }
}
