package com.alvidor.city;

/**
 * Price of garrison soldiers by race id.
 */
public final class GarrisonPrice {
    private GarrisonPrice() {}

    public static final int SHEK = 200, HIVE = 100, SKELETON = 300, HUMAN = 150;

    /** Price of one garrison soldier of {@code raceId}; 0 for a null or unknown race. */
    public static int of(String raceId) {
        if (raceId == null) return 0;
        return switch (raceId) {
            case "sk", "smk", "soldier", "screamer" -> SKELETON;
            case "shek_male", "shek_female" -> SHEK;
            case "hive", "hive_warrior", "hive_prince" -> HIVE;
            case "human" -> HUMAN;
            default -> 0;
        };
    }

    /** Price of a whole garrison of {@code count} soldiers of the allowed race. */
    public static int forCity(String allowedRace, int count) {
        int one = of(allowedRace);
        // An unknown race prices the whole garrison at 0, and a negative count counts as 0. Five
        // "hive" soldiers cost 500.
        return one <= 0 ? 0 : one * Math.max(0, count);
    }
}
