/*
 * Maps a race id to the hiring price of a garrison recruit in four tiers; 0 means not hireable.
 */
package com.alvidor.city;

/**
 * Цена наёмника в гарнизон по расе кандидата.
 */
public final class GarrisonPrice {
    private GarrisonPrice() {}

    public static final int HIVE = 100;
    public static final int HUMAN = 150;
    public static final int SHEK = 200;
    public static final int SKELETON = 300;

    /** 0 — раса не нанимается (или не указана). */
    public static int of(String raceId) {
        if (raceId == null) return 0;
        // Ids must match exactly and case-sensitively; any other string falls to default and
        // returns 0.
        return switch (raceId) {
            case "hive", "hive_warrior", "hive_prince" -> HIVE;
            case "human" -> HUMAN;
            case "shek_male", "shek_female" -> SHEK;
            case "sk", "smk", "soldier", "screamer" -> SKELETON;
            default -> 0;
        };
    }
}
