/*
 * Maps each biome to a weighted set of wild squads and an encounter rate, all built once when the
 * class is loaded. The static block calls z for each biome. z splits the alternating squad/weight
 * arguments into parallel arrays, converts the raw density through encounter, and stores a Zone in
 * the shared EnumMap. Callers fetch a Zone with at and then call pick with their own Random to
 * draw one squad by weight. Only the static block calls z, so the map is written only during class
 * initialization.
 */
package com.alvidor.animal.wild;

import com.alvidor.worldgen.KenshiBiomeType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

/**
 * Per-biome wildlife encounter table: each biome gets a weighted set of wild
 * squads and an encounter rate derived from its raw density, compressed onto a
 * Minecraft-friendly scale (dense biomes boosted, sparse biomes given a floor).
 */
public final class WildlifeTable {

    /** Floor so even the emptiest biome still has some encounter life. */
    private static final float MIN_DENSITY = 0.6f;
    /** Boost applied to sparse biome densities (d < 1.0). */
    private static final float SPARSE_BOOST = 2.6f;
    /** Multiplier for dense biomes (d >= 1.0). */
    private static final float DENSE_BOOST = 1.4f;

    /**
     * Private so the class is used only through its static members.
     */
    private WildlifeTable() {
    }

    /** Converts a raw biome density into a wild encounter rate; sparse biomes are clamped. */
    private static float encounter(float d) {
        // Dense values scale linearly, so 2.00 gives 2.8 and 4.00 gives 5.6. Sparse values are
        // multiplied by 2.6 and clamped to the range 0.6 to 1.4. Anything at or below about 0.23
        // lands on the floor, and anything from about 0.54 up to 1.0 hits the cap. At exactly 1.0
        // both branches meet at 1.4, so the curve has no jump there.
        return d >= 1.0f
                ? d * DENSE_BOOST
                : Math.max(MIN_DENSITY, Math.min(1.4f, d * SPARSE_BOOST));
    }

    /** Weighted spawn roll for a biome: squads + matching weights. */
    public record Zone(float density, WildSquad[] squads, int[] weights) {
        /**
         * Draws a roll in [0, total) and subtracts each weight in order, returning the first squad
         * whose weight drives the roll below zero. With weights 10 and 2 (total 12), rolls 0 to 9
         * pick the first squad and rolls 10 to 11 pick the second.
         */
        public WildSquad pick(Random rng) {
            int total = 0;
            for (int w : weights) total += w;
            // Random.nextInt rejects a bound of zero or less, so a zero total is raised to 1; the
            // roll is then 0, no weight pushes it negative, and the loop falls through.
            int roll = rng.nextInt(Math.max(1, total));
            // Weights are indexed by squad position, so both arrays must have the same length; z
            // builds them that way.
            for (int i = 0; i < squads.length; i++) {
                roll -= weights[i];
                if (roll < 0) return squads[i];
            }
            // Reached when the weights sum to zero, because a roll of 0 is never pushed below
            // zero; the last squad is then the default.
            return squads[squads.length - 1];
        }
    }

    /**
     * This field is declared above the static block, so it is already initialized when the block
     * runs; if it were moved below the block, z would hit a null map.
     */
    private static final Map<KenshiBiomeType, Zone> ZONES = new EnumMap<>(KenshiBiomeType.class);

    /**
     * The rows arguments alternate squad then weight, so their count is halved to size both
     * arrays; an odd trailing element is ignored by the integer division.
     */
    private static void z(KenshiBiomeType biome, float density, Object... rows) {
        WildSquad[] squads = new WildSquad[rows.length / 2];
        int[] weights = new int[rows.length / 2];
        for (int i = 0; i < squads.length; i++) {
            squads[i] = (WildSquad) rows[i * 2];
            // The cast unboxes an Integer weight; a row in the wrong order throws
            // ClassCastException during class initialization.
            weights[i] = (int) rows[i * 2 + 1];
        }
        // The Zone's density component holds the converted encounter rate, not the raw value
        // passed in; a second call for the same biome would replace the first entry.
        ZONES.put(biome, new Zone(encounter(density), squads, weights));
    }

    /**
     * Returns null for any biome that has no z row in the static block.
     */
    public static Zone at(KenshiBiomeType biome) {
        return ZONES.get(biome);
    }

    static {
        // Dense biome: 2.00 becomes 2.8, and the weights 10 and 2 give spider odds of 10 in 12.
        z(KenshiBiomeType.ARACH, 2.00f, WildSquad.SKIN_SPIDERS, 10, WildSquad.SKIN_SPIDER_SWARM, 2);
        // 0.55 times 2.6 is 1.43, which is capped to 1.4.
        z(KenshiBiomeType.ASHLANDS, 0.55f, WildSquad.IRON_SPIDER_GROUP, 20, WildSquad.IRON_SPIDERS_STATIC, 70);
        // 0.08 times 2.6 is 0.208, which is raised to the 0.6 floor.
        z(KenshiBiomeType.BAST, 0.08f, WildSquad.LONE_WOLF, 2, WildSquad.SKIMMER_SOLO, 1);
        z(KenshiBiomeType.BONEFIELDS, 0.51f, WildSquad.LEVIATHAN_LONER, 2, WildSquad.SKIN_SPIDERS, 7, WildSquad.SKIN_SPIDERS_FEW, 7, WildSquad.BEAK_SMALL, 10, WildSquad.MOUNTAIN_WOLVES, 7, WildSquad.WOLF_SWARM, 4, WildSquad.GARRU_HERD, 1, WildSquad.BEAK_SWARM, 3, WildSquad.BEAK_ELDER, 2, WildSquad.BEAK_MED, 18);
        z(KenshiBiomeType.BORDER_ZONE, 0.14f, WildSquad.WILD_GOATS, 4, WildSquad.LONE_WOLF, 2, WildSquad.GARRU_FAMILY, 4);
        z(KenshiBiomeType.BURNING_FOREST, 1.00f, WildSquad.TURTLES, 5, WildSquad.BLOOD_SPIDERS, 10, WildSquad.BLOOD_SPIDER_BROOD, 7);
        z(KenshiBiomeType.CANNIBAL_PLAINS, 0.11f, WildSquad.BEAK_SMALL, 5);
        z(KenshiBiomeType.CHEATERS_RUN, 0.97f, WildSquad.IRON_SPIDER_GROUP, 10, WildSquad.IRON_SPIDER, 10, WildSquad.IRON_SPIDERS_STATIC, 10);
        z(KenshiBiomeType.DARKFINGER, 0.54f, WildSquad.LONE_WOLF, 1, WildSquad.WOLF_PACK_NIGHT, 1, WildSquad.WILD_GOATS, 1);
        z(KenshiBiomeType.FISHMAN_ISLAND, 0.07f, WildSquad.CRAB_GROUP, 1, WildSquad.CRAB_SOLO, 1);
        z(KenshiBiomeType.FLAT_LAGOON, 0.23f, WildSquad.LAND_BATS, 1, WildSquad.LONE_WOLF, 1, WildSquad.MOUNTAIN_WOLVES, 1, WildSquad.GARRU_FAMILY, 1, WildSquad.BEAK_SMALL, 1);
        // A single-squad zone always returns that squad, whatever the roll.
        z(KenshiBiomeType.FLOODLANDS, 0.77f, WildSquad.IRON_SPIDER, 10);
        z(KenshiBiomeType.FORBIDDEN_ISLE, 0.97f, WildSquad.IRON_SPIDERS_STATIC, 10, WildSquad.IRON_SPIDER, 1, WildSquad.IRON_SPIDER_GROUP, 10, WildSquad.WILD_GOATS, 10, WildSquad.GARRU_FAMILY, 4);
        z(KenshiBiomeType.GREENBEACH, 0.70f, WildSquad.CRAB_SOLO, 10, WildSquad.CRAB_GROUP, 10, WildSquad.MEGACRAB_SOLO, 1, WildSquad.BEAK_SMALL, 4);
        z(KenshiBiomeType.GREY_DESERT, 0.09f, WildSquad.IRON_SPIDER, 2, WildSquad.SKIMMER_SOLO, 11);
        // 0.43 times 2.6 is 1.118, which lies inside the clamp range and is kept as is.
        z(KenshiBiomeType.GREYSHELF, 0.43f, WildSquad.GORILLO_LONE, 1, WildSquad.BLACK_GORILLO_LONE, 1, WildSquad.WILD_GOATS, 1);
        z(KenshiBiomeType.HENG, 0.12f, WildSquad.GARRU_FAMILY, 2, WildSquad.GARRU_HERD, 1, WildSquad.SKIMMER_SOLO, 30, WildSquad.SKIMMER_PACK, 25);
        z(KenshiBiomeType.HIDDEN_FOREST, 0.40f, WildSquad.LONE_WOLF, 10, WildSquad.WOLF_PACK_NIGHT, 10, WildSquad.WILD_GOATS, 10);
        z(KenshiBiomeType.HIGH_BONEFIELDS, 0.80f, WildSquad.SKIN_SPIDERS, 7, WildSquad.SKIN_SPIDERS_FEW, 7, WildSquad.BEAK_SMALL, 10, WildSquad.MOUNTAIN_WOLVES, 10, WildSquad.WOLF_SWARM, 10, WildSquad.GARRU_HERD, 1, WildSquad.BEAK_ELDER, 2);
        z(KenshiBiomeType.HOWLER_MAZE, 1.90f, WildSquad.CRAB_SOLO, 20);
        z(KenshiBiomeType.IRON_VALLEYS, 0.59f, WildSquad.IRON_SPIDER, 20);
        z(KenshiBiomeType.LEVIATHAN_COAST, 2.20f, WildSquad.LEVIATHAN_LONER, 1, WildSquad.LEVIATHAN_FAMILY, 1, WildSquad.RIVER_RAPTORS, 1, WildSquad.BEAK_SMALL, 1, WildSquad.GARRU_FAMILY, 2, WildSquad.GARRU_HERD, 2);
        z(KenshiBiomeType.NORTHERN_COAST, 0.25f, WildSquad.LONE_WOLF, 1, WildSquad.WOLF_PACK_NIGHT, 1, WildSquad.WILD_GOATS, 1);
        z(KenshiBiomeType.OBEDIENCE, 0.75f, WildSquad.IRON_SPIDER, 3);
        z(KenshiBiomeType.OKRANS_GULF, 0.07f, WildSquad.BULLS, 6);
        z(KenshiBiomeType.OKRANS_PRIDE, 0.07f, WildSquad.LONE_WOLF, 10, WildSquad.RIVER_RAPTORS, 1);
        z(KenshiBiomeType.OKRANS_VALLEY, 0.10f, WildSquad.LONE_WOLF, 10);
        z(KenshiBiomeType.PURPLE_SANDS, 0.10f, WildSquad.BEAK_SMALL, 1, WildSquad.GARRU_FAMILY, 1);
        z(KenshiBiomeType.ROYAL_VALLEY, 0.10f, WildSquad.WILD_GOATS, 1);
        z(KenshiBiomeType.SHEM, 0.44f, WildSquad.BEAK_SMALL, 10, WildSquad.BLOOD_SPIDERS_FEW, 1, WildSquad.GARRU_FAMILY, 1);
        z(KenshiBiomeType.SHUN, 0.94f, WildSquad.SKIN_SPIDERS, 10, WildSquad.SKIN_SPIDERS_FEW, 10, WildSquad.GORILLO_LONE, 4, WildSquad.WILD_GOATS, 4, WildSquad.GARRU_HERD, 3);
        z(KenshiBiomeType.SINKUUN, 0.18f, WildSquad.SKIMMER_SOLO, 10, WildSquad.WILD_GOATS, 10);
        z(KenshiBiomeType.SKIMSANDS, 1.56f, WildSquad.SKIMMER_SOLO, 50, WildSquad.SKIMMER_PACK, 100);
        z(KenshiBiomeType.SKINNERS_ROAM, 0.16f, WildSquad.LONE_WOLF, 1, WildSquad.BULLS, 2);
        z(KenshiBiomeType.SNIPER_VALLEY, 0.82f, WildSquad.BLACK_GORILLO_LONE, 20, WildSquad.LEVIATHAN_LONER, 2, WildSquad.WILD_GOATS, 10);
        z(KenshiBiomeType.SONOROUS_DARK, 0.15f, WildSquad.BLACK_GORILLO_LONE, 5, WildSquad.IRON_SPIDER_GROUP, 10);
        z(KenshiBiomeType.SOUTH_WETLANDS, 0.60f, WildSquad.TURTLES, 2, WildSquad.BLOOD_SPIDERS, 1, WildSquad.TURTLE_HERD, 2);
        z(KenshiBiomeType.SPIDER_PLAINS, 0.53f, WildSquad.LONE_WOLF, 10, WildSquad.SKIN_SPIDERS, 20, WildSquad.SKIN_SPIDERS_FEW, 30);
        z(KenshiBiomeType.SPINE_CANYON, 0.12f, WildSquad.WOLF_PACK_NIGHT, 1);
        z(KenshiBiomeType.STENN_DESERT, 0.20f, WildSquad.LONE_WOLF, 10, WildSquad.WOLF_PACK_NIGHT, 10, WildSquad.SKIN_SPIDERS_FEW, 10);
        z(KenshiBiomeType.STOBES_GAMBLE, 0.86f, WildSquad.BLACK_GORILLO_LONE, 40, WildSquad.LEVIATHAN_LONER, 5, WildSquad.WILD_GOATS, 10, WildSquad.LAND_BATS, 40, WildSquad.LAND_BAT_SWARM, 5);
        z(KenshiBiomeType.STOBES_GARDEN, 0.09f, WildSquad.BLACK_GORILLO_LONE, 1, WildSquad.LAND_BATS, 5);
        z(KenshiBiomeType.STORMGAP_COAST, 0.12f, WildSquad.BEAK_SMALL, 10, WildSquad.LONE_WOLF, 1, WildSquad.WOLF_PACK_NIGHT, 5);
        z(KenshiBiomeType.THE_CRAGS, 0.10f, WildSquad.BLACK_GORILLO_LONE, 1, WildSquad.LAND_BATS, 5);
        z(KenshiBiomeType.THE_CRATER, 3.00f, WildSquad.RAPTORS, 2, WildSquad.BEAK_SMALL, 10);
        // Three equal weights give each squad a one-in-three chance; only weight ratios matter, so
        // 100 each behaves like 1 each.
        z(KenshiBiomeType.THE_EYE, 0.57f, WildSquad.LONE_WOLF, 100, WildSquad.SKIMMER_SOLO, 100, WildSquad.WOLF_PACK_DAY, 100);
        z(KenshiBiomeType.GREAT_DESERT, 0.25f, WildSquad.GARRU_FAMILY, 3, WildSquad.GARRU_HERD, 3, WildSquad.SKIMMER_PACK, 40, WildSquad.SKIMMER_SOLO, 40);
        z(KenshiBiomeType.THE_HOOK, 0.07f, WildSquad.WILD_GOATS, 30, WildSquad.LONE_WOLF, 20, WildSquad.WOLF_PACK_NIGHT, 10, WildSquad.GARRU_FAMILY, 40);
        // 4.00 is the highest raw density in the table; the dense branch turns it into 5.6.
        z(KenshiBiomeType.THE_IRON_TRAIL, 4.00f, WildSquad.IRON_SPIDERS_STATIC, 10);
        z(KenshiBiomeType.THE_PITS, 0.07f, WildSquad.LAND_BATS, 5);
        z(KenshiBiomeType.THE_PITS_EAST, 0.34f, WildSquad.CRAB_GROUP, 10, WildSquad.CRAB_SOLO, 1, WildSquad.MEGACRAB_SOLO, 4);
        z(KenshiBiomeType.SWAMP, 0.44f, WildSquad.TURTLES, 20, WildSquad.BLOOD_SPIDERS, 20);
        z(KenshiBiomeType.THE_UNWANTED_ZONE, 1.50f, WildSquad.BEAK_SMALL, 3, WildSquad.GARRU_FAMILY, 1, WildSquad.GARRU_HERD, 1, WildSquad.WILD_GOATS, 1, WildSquad.CRAB_SOLO, 3, WildSquad.TURTLES, 1, WildSquad.CRAB_GROUP, 3, WildSquad.RAPTORS_AGGRESSIVE, 3, WildSquad.GORILLO_LONE, 1);
        z(KenshiBiomeType.VAIN, 0.52f, WildSquad.LONE_WOLF, 2, WildSquad.GARRU_FAMILY, 2, WildSquad.BULLS, 1, WildSquad.GORILLO_LONE, 10);
        z(KenshiBiomeType.VENGE, 0.15f, WildSquad.BEAK_SMALL, 10, WildSquad.BLOOD_SPIDERS_FEW, 2, WildSquad.IRON_SPIDERS_STATIC, 1);
        z(KenshiBiomeType.THE_SHRIEKING_FOREST, 0.80f, WildSquad.BEAK_MED, 10, WildSquad.BEAK_SMALL, 10, WildSquad.BEAK_ELDER, 1);
        z(KenshiBiomeType.RAPTOR_ISLAND, 1.00f, WildSquad.RAPTORS, 3, WildSquad.RAPTORS_AGGRESSIVE, 1);
        z(KenshiBiomeType.THE_GRID, 0.40f, WildSquad.IRON_SPIDER_GROUP, 5, WildSquad.SECURITY_SPIDERS, 2);
        z(KenshiBiomeType.THE_BLACK_DESERT, 0.30f, WildSquad.IRON_SPIDERS_STATIC, 3, WildSquad.IRON_SPIDER_GROUP, 1);
        z(KenshiBiomeType.DREG, 0.10f, WildSquad.BEAK_SMALL, 3);
        z(KenshiBiomeType.THE_OUTLANDS, 0.25f, WildSquad.LONE_WOLF, 2, WildSquad.BEAK_SMALL, 1);
        z(KenshiBiomeType.ARM_OF_OKRAN, 0.15f, WildSquad.LONE_WOLF, 2, WildSquad.WOLF_PACK_NIGHT, 1);
        z(KenshiBiomeType.WEND, 0.20f, WildSquad.WILD_GOATS, 2, WildSquad.LONE_WOLF, 1);
        z(KenshiBiomeType.WATCHERS_RIM, 0.25f, WildSquad.IRON_SPIDER, 1, WildSquad.IRON_SPIDERS_STATIC, 1);
        z(KenshiBiomeType.REBIRTH, 0.25f, WildSquad.IRON_SPIDER, 2, WildSquad.LONE_WOLF, 1);
        z(KenshiBiomeType.BERSERKER_COUNTRY, 0.30f, WildSquad.GORILLO_LONE, 2, WildSquad.WILD_GOATS, 2, WildSquad.LONE_WOLF, 1);
        // 0.25 times 2.6 is 0.65, just above the 0.6 floor.
        z(KenshiBiomeType.KIRIGIRI_ISLE, 0.25f, WildSquad.WILD_GOATS, 2, WildSquad.CRAB_SOLO, 1);
    }
}
