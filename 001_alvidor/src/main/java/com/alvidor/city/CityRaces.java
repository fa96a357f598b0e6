package com.alvidor.city;

import com.alvidor.factions.FactionId;

import java.util.Set;

/**
 * Расы, которые могут жить в городе, их семейства и родная раса фракции.
 */
public final class CityRaces {
    private CityRaces() {}

    public static final String HUMAN = "human";
    public static final String SHEK = "shek_male";
    public static final String HIVE = "hive";
    public static final String SKELETON = "sk";

    /**
     * Holds exactly the members of the four families in family(). Both must change together.
     */
    public static final Set<String> ALLOWED = Set.of(
            "human",
            "shek_male", "shek_female",
            "hive", "hive_warrior", "hive_prince",
            "sk", "smk",
            "soldier", "screamer", "p4");

    public static boolean allowed(String raceId) {
        // Null is never allowed.
        return raceId != null && ALLOWED.contains(raceId);
    }

    /** Семейство расы (human, shek_male, hive, sk); null — для пустой или неизвестной расы. */
    public static String family(String raceId) {
        if (raceId == null || raceId.isEmpty()) return null;
        return switch (raceId) {
            case "human" -> "human";
            case "shek_male", "shek_female" -> "shek_male";
            case "hive", "hive_warrior", "hive_prince" -> "hive";
            case "sk", "smk", "soldier", "screamer", "p4" -> "sk";
            default -> null;
        };
    }

    /** Принадлежат ли обе расы одному известному семейству. */
    public static boolean sameFamily(String a, String b) {
        String fa = family(a), fb = family(b);
        // Unknown races are never in the same family, even when the strings are equal.
        return fa != null && fa.equals(fb);
    }

    /** Родная раса фракции (по умолчанию — человек). */
    public static String forFaction(FactionId origin) {
        // A null faction gets the human race.
        if (origin == null) return HUMAN;
        return switch (origin) {
            case SHEK_KINGDOM, BERSERKERS -> SHEK;
            case HIVE_SWARM, WESTERN_HIVE -> HIVE;
            case SKELETON_KNIGHTS, SKELETON_LEGION, SKELETON_BANDITS, SECOND_EMPIRE -> SKELETON;
            default -> HUMAN;
        };
    }
}
