/*
 * Derives a mob's nerve and nature from its UUID and faction without storing either trait. The has
 * method mixes the two halves of the UUID into one hash and takes two rolls in 0-99 from separate
 * bit ranges. Those rolls go to nerve and nature, which map them through faction-specific
 * cumulative thresholds. Since nothing is cached, each call recomputes both traits, and the same
 * UUID and faction give the same answer.
 */
package com.alvidor.talk;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

/**
 * Personality, derived not stored: every NPC has two traits, a nerve
 * (brave/fearful/normal) and a nature (one of seven). The distribution is
 * faction-weighted and the roll comes from the entity UUID, so it is stable
 * across save/reload.
 */
public final class TalkPersonality {
    private TalkPersonality() {}

    private static String nerve(FactionId f, int roll0to99) {
        int brave, fearful;
        switch (f) {
            case SHEK_KINGDOM, KRALS_CHOSEN, BERSERKERS              -> { brave = 55; fearful = 5;  }
            case VALKYRIES                                           -> { brave = 55; fearful = 18; }
            case HOLY_NATION, SKELETON_KNIGHTS, CANNIBAL_HUNTERS     -> { brave = 35; fearful = 18; }
            case NOMADS, TRADERS_GUILD, UNITED_CITIES, REBEL_FARMERS        -> { brave = 15; fearful = 30; }
            case SCAVENGERS    -> { brave = 25; fearful = 30; }
            default -> { brave = 25; fearful = 18; }
        }
        // Bands are cumulative: for VALKYRIES a roll of 60 is not below 55 but is below 73, so it
        // gives FEARFUL, and 73-99 give NORMAL.
        return roll0to99 < brave ? "BRAVE" : roll0to99 < brave + fearful ? "FEARFUL" : "NORMAL";
    }

    /** {honorable, traitorous, smart, dumb, warm_kind, cold_cruel, maniacal} weights, rolled 0-99. */
    private static String nature(FactionId f, int roll0to99) {
        int[] w;
        switch (f) {
            case SHEK_KINGDOM, KRALS_CHOSEN ->             w = new int[]{35, 2, 5, 12, 5, 10, 1};
            case BERSERKERS, CANNIBALS, SKIN_BANDITS, GRAYFLAYERS, FOGMEN,
                 BLOODRAIDERS, SHRIEKING_BANDITS ->             w = new int[]{0, 10, 2, 20, 0, 30, 30};
            case HOLY_NATION ->                               w = new int[]{25, 3, 10, 10, 10, 15, 2};
            case SKELETON_KNIGHTS, SKELETON_LEGION, SECOND_EMPIRE -> w = new int[]{20, 5, 30, 2, 5, 10, 5};
            case REBEL_FARMERS, ANTI_SLAVERS -> w = new int[]{25, 3, 10, 10, 25, 5, 1};
            // bandits
            case DUST_BANDITS, REAVERS, RED_SABRES, HOUNDS, GUTTERS, BLACKSHIFTERS,
                 BAND_OF_BONES, BLACK_DOG, GORRILLO_BANDITS, CRAB_RAIDERS,
                 SKELETON_BANDITS, YABUTA_OUTLAWS, STARVING_BANDITS,
                 GRASS_PIRATES, BLACK_DESERT_NINJAS -> w = new int[]{3, 22, 5, 18, 2, 30, 5};
            // slavers
            case SLAVE_TRADERS, MANHUNTERS, THRALL_MASTERS, SLAVE_HUNTERS -> w = new int[]{5, 15, 15, 5, 2, 40, 3};
            case HIVE_SWARM, WESTERN_HIVE, SOUTHERN_HIVE -> w = new int[]{10, 2, 5, 25, 15, 5, 3};
            case TECH_HUNTERS -> w = new int[]{15, 5, 30, 5, 10, 5, 2};
            default -> w = new int[]{12, 10, 12, 12, 12, 12, 3};
        }
        String[] names = {"HONORABLE", "TRAITOROUS", "SMART", "DUMB", "WARM_KIND", "COLD_CRUEL", "MANIACAL"};
        // The walk keeps a running total of weights and returns the first trait whose total
        // exceeds the roll. With the default row, a roll of 30 passes 12 and 22 and stops at 34,
        // giving SMART.
        int acc = 0;
        for (int i = 0; i < w.length; i++) {
            acc += w[i];
            if (roll0to99 < acc) return names[i];
        }
        // Reached when the roll is at or above the row's weight sum. The default row sums to 73,
        // so rolls 73-99 match no nature.
        return "NONE";
    }

    /** True if the mob's nerve or nature equals the tag ("BRAVE", "FEARFUL", "NORMAL", "HONORABLE", ...). */
    public static boolean has(KenshiMobBase m, String tag) {
        if (tag == null) return false;
        // Bits 8-17 feed the nerve roll and bits 24-33 feed the nature roll. Each 10-bit value
        // (0-1023) is reduced modulo 100.
        long h = m.m_20148_().getLeastSignificantBits() ^ (m.m_20148_().getMostSignificantBits() * -7046029254386353131L);
        int a = (int) ((h >>> 8) & 1023) % 100;
        int b = (int) ((h >>> 24) & 1023) % 100;
        String nerve = nerve(m.getFactionId(), a);
        String nature = nature(m.getFactionId(), b);
        return tag.equals(nerve) || tag.equals(nature);
    }
}
