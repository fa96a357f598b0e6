/*
 * Sorts outposts into kinds, each carrying a growth pattern and a population. Listed place names
 * map straight to a kind through named(); any other site gets one from of(), which hashes its cx
 * and cz into a roll over faction weights, so the same position always yields the same kind. Each
 * weight array is read by position against values(), so its six entries must follow the enum's
 * declaration order.
 */
package com.alvidor.worldgen.city.growth;

import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import javax.annotation.Nullable;

/** The named outposts come from names; the leftovers are classified by who holds them. */
public enum OutpostKind {
    HAMLET      (CityGrowth.Pattern.LINEAR, 8),
    FARM        (CityGrowth.Pattern.LINEAR, 10),
    MINE        (CityGrowth.Pattern.ORGANIC, 10),
    WAYSTATION  (CityGrowth.Pattern.LINEAR, 8),
    GUARD       (CityGrowth.Pattern.FORT, 10),
    SLAVE_CAMP  (CityGrowth.Pattern.SLAVER, 14);

    public final CityGrowth.Pattern pattern;
    public final int population;

    OutpostKind(CityGrowth.Pattern p, int pop) { pattern = p; population = pop; }

    /** Outpost kinds for known place names. */
    private static final java.util.Map<String, OutpostKind> NAMED = java.util.Map.ofEntries(
            java.util.Map.entry("Holy Farm", FARM),
            java.util.Map.entry("Farming Village", FARM),
            java.util.Map.entry("Secret Drug Farm", FARM),
            java.util.Map.entry("Holy Mines", MINE),
            java.util.Map.entry("Stone Camp", SLAVE_CAMP),
            java.util.Map.entry("South Stone Camp", SLAVE_CAMP),
            java.util.Map.entry("Slaver Camp", SLAVE_CAMP),
            java.util.Map.entry("Military Outpost", GUARD),
            java.util.Map.entry("Guard Outpost", GUARD),
            java.util.Map.entry("Watchtower", GUARD),
            java.util.Map.entry("Waystation", WAYSTATION),
            java.util.Map.entry("Waystation Four", WAYSTATION),
            java.util.Map.entry("Empire Village", HAMLET));

    /**
     * Exact, case-sensitive lookup; unlisted names give null.
     */
    @Nullable public static OutpostKind named(String name) { return NAMED.get(name); }

    /** Picks a kind for an unnamed outpost, weighted by faction and seeded by position. */
    public static OutpostKind of(CitySites.City c) {
        int[] w = weights(c.faction());
        int sum = 0; for (int x : w) sum += x;
        // Mixing the coordinates with multiplies and xor-shifts, without any random source, makes
        // nearby sites land on unrelated rolls while staying repeatable.
        long h = c.cx() * 0x9E3779B97F4A7C15L ^ c.cz() * 0xC2B2AE3D27D4EB4FL;   // deterministic per position
        h ^= h >>> 31; h *= 0x94D049BB133111EBL; h ^= h >>> 29;
        // floorMod keeps the roll in 0 to sum minus one even when h is negative.
        int roll = (int) Math.floorMod(h, (long) sum);
        // Worked example: weights {2,1,0,1,0,0} with roll 2 give 2-2=0, then 0-1=-1, so FARM; a
        // zero weight can never be chosen.
        for (int i = 0; i < w.length; i++) { roll -= w[i]; if (roll < 0) return values()[i]; }
        return HAMLET;
    }

    private static int[] weights(WorldFaction f) {
        // A missing faction uses the same weights as the default case.
        if (f == null) return new int[]{2, 1, 0, 1, 0, 0};
        return switch (f) {
            case UNITED_CITIES -> new int[]{3, 3, 1, 2, 2, 0};
            case HOLY_NATION   -> new int[]{1, 4, 2, 0, 2, 0};
            // These three factions lean mostly to GUARD, with no farms or waystations.
            case SHEK_KINGDOM, KRALS_CHOSEN, BERSERKERS -> new int[]{1, 0, 1, 0, 4, 0};
            case TECH_HUNTERS  -> new int[]{0, 0, 2, 3, 1, 0};
            case SLAVE_TRADERS -> new int[]{0, 1, 0, 0, 0, 4};
            case CAT_LON       -> new int[]{2, 1, 0, 0, 1, 0};
            default            -> new int[]{2, 1, 0, 1, 0, 0};
        };
    }
}
