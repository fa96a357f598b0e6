/*
 * Holds a fixed table of weighted weapon ids for each faction, built once in the static
 * initializer, and answers three questions from it: the raw pool, a weighted random pick, and a
 * short shop list of the heaviest entries. Weights are relative only, because pick sums them on
 * each call, so the numbers in a pool need not add up to anything. A faction with no table entry
 * gets an empty pool, which pick turns into null and shopSelection into a common fallback list.
 * The table is not changed after class initialization, so the lookups share no mutable state.
 */
package com.alvidor.factions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class FactionWeapons {

    private FactionWeapons() {}

    /**
     * One weighted choice. Its weight counts only against the sum of its own pool, so 2 in a pool
     * totalling 4 is a 50% chance, while 2 in a pool totalling 400 is 0.5%.
     */
    public record Entry(String weaponId, int weight) {}

    private static Entry e(String weaponId, int weight) {
        return new Entry(weaponId, weight);
    }

    /**
     * EnumMap keeps its keys in FactionId declaration order, which is the order covered() returns.
     * It is filled only from the static block below.
     */
    private static final Map<FactionId, List<Entry>> POOLS = new EnumMap<>(FactionId.class);

    /**
     * List.of copies the varargs into an unmodifiable list and throws on a null entry. Calling put
     * twice for one faction would keep only the second pool.
     */
    private static void put(FactionId f, Entry... ws) {
        POOLS.put(f, List.of(ws));
    }

    static {
        // Declaration order within a pool matters twice: pick walks the entries in this order, and
        // shopSelection keeps this order among entries of equal weight.
        put(FactionId.UNITED_CITIES,
                e("katana", 168), e("nodachi", 102), e("naginata", 89), e("ninja_blade", 69),
                e("holed_sabre", 59), e("staff", 47), e("heavy_jitte", 38), e("ringed_sabre", 37),
                e("desert_sabre", 28), e("iron_club", 23), e("iron_stick", 20), e("longsword", 16),
                e("fragment_axe", 13), e("long_cleaver", 13), e("jitte", 1), e("wakizashi", 10),
                e("topper", 2), e("saber", 1), e("plank", 2));
        put(FactionId.SLAVE_TRADERS,
                e("longsword", 83), e("holed_sabre", 52), e("iron_club", 40), e("nodachi", 16),
                e("katana", 12), e("staff", 2), e("cleaver", 3), e("wakizashi", 3),
                e("spiked_club", 2));
        put(FactionId.CANNIBALS,
                e("flesh_cleaver", 38), e("iron_club", 25), e("iron_stick", 25), e("long_cleaver", 13),
                e("moon_cleaver", 2));
        put(FactionId.SWAMPERS,
                e("longsword", 22), e("short_cleaver", 22), e("flesh_cleaver", 10), e("moon_cleaver", 10),
                e("holed_sabre", 8), e("ringed_sabre", 5), e("guardless_katana", 4), e("iron_stick", 4),
                e("long_cleaver", 4), e("nodachi", 4), e("desert_sabre", 3), e("ninja_blade", 2),
                e("saber", 1), e("plank", 1));
        put(FactionId.TECH_HUNTERS,
                e("ninja_blade", 25), e("ringed_sabre", 21), e("katana", 19), e("heavy_jitte", 4),
                e("holed_sabre", 4), e("desert_sabre", 2), e("longsword", 2), e("staff", 2),
                e("topper", 8), e("saber", 2));
        put(FactionId.HOLY_NATION,
                e("paladins_cross", 33), e("iron_club", 10), e("longsword", 9), e("staff", 4),
                e("long_cleaver", 3), e("nodachi", 3), e("guardless_katana", 2), e("holed_sabre", 2),
                e("naginata", 2), e("katana", 1), e("ninja_blade", 1), e("saber", 9),
                e("topper", 5), e("cleaver", 2));
        put(FactionId.REAVERS,
                e("short_cleaver", 36), e("long_cleaver", 13), e("longsword", 1), e("cleaver", 1));
        put(FactionId.TRADERS_GUILD,
                e("katana", 16), e("naginata", 12), e("nodachi", 8), e("longsword", 4),
                e("holed_sabre", 1), e("iron_club", 1), e("staff", 1), e("wakizashi", 7),
                e("saber", 2), e("topper", 1));

        put(FactionId.SHEK_KINGDOM,
                e("fragment_axe", 14), e("ninja_blade", 14), e("plank", 8), e("holed_sabre", 4),
                e("katana", 4), e("ringed_sabre", 4), e("cleaver", 2), e("wakizashi", 1));
        put(FactionId.CRAB_RAIDERS,
                e("naginata", 19), e("naginata_katana", 18), e("spiked_club", 1));
        put(FactionId.VALKYRIES,
                e("naginata", 30), e("naginata_katana", 18), e("katana", 18), e("longsword", 14),
                e("foreign_sabre", 10), e("heavy_polearm", 10));
        put(FactionId.HOLY_NATION_OUTLAWS,
                e("ninja_blade", 14), e("holed_sabre", 3), e("katana", 3), e("guardless_katana", 2),
                e("long_cleaver", 2), e("nodachi", 2), e("ringed_sabre", 2), e("saber", 1));
        put(FactionId.SOUTHERN_HIVE,
                e("staff", 8), e("polearm", 7), e("long_cleaver", 6), e("holed_sabre", 4),
                e("naginata", 1), e("spiked_club", 1));
        put(FactionId.ANTI_SLAVERS,
                e("ringed_sabre", 10), e("desert_sabre", 6), e("katana", 3), e("ninja_blade", 3),
                e("holed_sabre", 1), e("naginata", 1), e("staff", 1), e("saber", 1));
        put(FactionId.KRALS_CHOSEN,
                e("fragment_axe", 9), e("ninja_blade", 6), e("holed_sabre", 3), e("katana", 3),
                e("ringed_sabre", 3), e("bull_horn_axe", 1));
        put(FactionId.WESTERN_HIVE,
                e("staff", 14), e("polearm", 4), e("wakizashi", 1), e("saber", 1));
        put(FactionId.CANNIBAL_HUNTERS,
                e("desert_sabre", 6), e("katana", 4), e("longsword", 4));
        // A single-entry pool makes pick always return that weapon for the faction and gives a
        // one-item shop list.
        put(FactionId.NOMADS, e("staff", 13));
        put(FactionId.DEADCAT,
                e("holed_sabre", 3), e("ninja_blade", 3), e("desert_sabre", 2),
                e("katana", 2), e("longsword", 2));
        put(FactionId.YABUTA_OUTLAWS, e("longsword", 12));
        put(FactionId.MERCENARY_GUILD,
                e("holed_sabre", 4), e("katana", 3), e("nodachi", 2), e("ringed_sabre", 1),
                e("staff", 1), e("wakizashi", 1), e("saber", 1));
        put(FactionId.SWAMP_NINJAS, e("ninja_blade", 6), e("guardless_katana", 5));
        put(FactionId.REBEL_FARMERS, e("iron_club", 4), e("staff", 4), e("holed_sabre", 2), e("saber", 3));
        put(FactionId.GRAYFLAYERS,
                e("desert_sabre", 3), e("longsword", 2), e("short_cleaver", 2),
                e("guardless_katana", 1), e("long_cleaver", 1), e("nodachi", 1), e("saber", 3));
        put(FactionId.SECOND_EMPIRE,
                e("heavy_jitte", 2), e("short_cleaver", 2), e("guardless_katana", 1),
                e("iron_club", 1), e("jitte", 1), e("nodachi", 1));
        put(FactionId.THRALL_MASTERS,
                e("long_cleaver", 2), e("staff", 2), e("heavy_polearm", 1), e("holed_sabre", 1),
                e("spiked_club", 1), e("saber", 1));
        put(FactionId.BERSERKERS, e("fragment_axe", 5));
        put(FactionId.SKELETON_BANDITS, e("ringed_sabre", 5));
        put(FactionId.BLACK_DRAGON_NINJAS, e("ninja_blade", 4));
        put(FactionId.WHITE_EYEBROW_CLAN, e("long_cleaver", 3));
        put(FactionId.UNITED_HEROES_LEAGUE, e("iron_stick", 1), e("nodachi", 1));
        put(FactionId.SKELETON_LEGION,
                e("longsword", 2), e("saber", 1), e("cleaver", 1), e("spiked_club", 1));
        put(FactionId.SKIN_BANDITS, e("nodachi", 1));
        put(FactionId.DUST_BANDITS,
                e("ringed_sabre", 1), e("topper", 3), e("saber", 2), e("spiked_club", 1));
        put(FactionId.BOUNTY_HUNTERS,
                e("desert_sabre", 1), e("saber", 2), e("topper", 2), e("wakizashi", 1), e("plank", 2));
        put(FactionId.GUTTERS, e("longsword", 1));
        put(FactionId.FISHER, e("short_cleaver", 1));
        put(FactionId.HOUNDS, e("ninja_blade", 1));
        put(FactionId.BAND_OF_BONES, e("cleaver", 2));
        put(FactionId.BLACKSHIFTERS,
                e("club", 2), e("iron_stick", 1), e("flesh_cleaver", 1), e("moon_cleaver", 1));
        put(FactionId.BLACK_DESERT_NINJAS,
                e("guardless_katana", 1), e("nodachi", 1), e("wakizashi", 1), e("ninja_blade", 1));
        put(FactionId.BLACK_DOG, e("holed_sabre", 1));
        put(FactionId.BLOODRAIDERS, e("cleaver", 1));
        put(FactionId.FISHMEN, e("cleaver", 1));
        put(FactionId.FLOTSAM_NINJAS, e("ninja_blade", 2), e("katana", 1));
        put(FactionId.FOGMEN, e("club", 1), e("iron_stick", 1), e("ninja_blade", 1));
        put(FactionId.GRASS_PIRATES, e("holed_sabre", 2), e("saber", 1), e("longsword", 1));
        put(FactionId.MANHUNTERS, e("spiked_club", 1));
        put(FactionId.MONGREL, e("ninja_blade", 1), e("ringed_sabre", 1), e("plank", 2));
        put(FactionId.RED_SABRES, e("saber", 2));
        put(FactionId.SAND_NINJAS,
                e("ninja_blade", 3), e("guardless_katana", 2), e("nodachi", 2), e("wakizashi", 2));
        put(FactionId.SCAVENGERS, e("club", 1));
        put(FactionId.SHINOBI_THIEVES,
                e("ninja_blade", 7), e("wakizashi", 1), e("guardless_katana", 1));
        put(FactionId.SHRIEKING_BANDITS, e("flesh_cleaver", 1));
        put(FactionId.SLAVE_HUNTERS, e("iron_club", 1));
        put(FactionId.STARVING_BANDITS,
                e("saber", 2), e("topper", 2), e("katana", 2), e("iron_club", 1));
        put(FactionId.TRADE_NINJAS, e("ninja_blade", 1));
        put(FactionId.SKELETON_KNIGHTS,
                e("nodachi", 5), e("topper", 4), e("plank", 4), e("ringed_sabre", 4),
                e("fragment_axe", 4), e("ninja_blade", 1));
        put(FactionId.HIVE_SWARM,
                e("staff", 14), e("polearm", 4), e("wakizashi", 1), e("saber", 1));
        put(FactionId.GORRILLO_BANDITS,
                e("iron_club", 2), e("long_cleaver", 1), e("spiked_club", 1));
    }

    /**
     * Returns the stored unmodifiable list directly, or an empty List.of() for a faction missing
     * from the table, so callers always get a non-null list they cannot modify.
     */
    public static List<Entry> pool(FactionId faction) {
        return POOLS.getOrDefault(faction, List.of());
    }

    /**
     * Rolls uniformly in [0, total) and subtracts weights in pool order until the roll goes
     * negative. For CRAB_RAIDERS (19, 18, 1; total 38), a roll of 18 ends on naginata (18-19 =
     * -1). A roll of 20 gives 1, then -17, so naginata_katana. A roll of 37 leaves 0 after the
     * first two entries and -1 on spiked_club.
     */
    public static String pick(FactionId faction, Random rng) {
        List<Entry> pool = pool(faction);
        if (pool.isEmpty()) return null;
        int total = 0;
        for (Entry e : pool) total += e.weight();
        // Random.nextInt throws on a bound of zero or less, so this check has to come before the
        // roll.
        if (total <= 0) return null;
        int roll = rng.nextInt(total);
        for (Entry e : pool) {
            roll -= e.weight();
            if (roll < 0) return e.weaponId();
        }
        // Reached only if the loop finishes without the roll dropping below zero, and then falls
        // back to the first entry.
        return pool.get(0).weaponId();
    }

    /**
     * Upper bound on the length of the list shopSelection builds. Pools with fewer entries give
     * shorter lists.
     */
    public static final int SHOP_KINDS = 4;

    /**
     * Fallback shop stock for factions without a pool. It is returned as is, so callers receive an
     * unmodifiable list.
     */
    private static final List<String> COMMON_SHOP = List.of(
            "longsword", "holed_sabre", "iron_club", "staff");

    public static List<String> shopSelection(FactionId faction) {
        // Copied because the stored pools are unmodifiable, and sorting one in place would throw.
        List<Entry> pool = new ArrayList<>(pool(faction));
        if (pool.isEmpty()) return COMMON_SHOP;
        // Sorts heaviest first. List.sort is stable, so entries of equal weight keep their table
        // order. For SHEK_KINGDOM the result is fragment_axe, ninja_blade, plank, holed_sabre,
        // since holed_sabre is declared before the other weight-4 entries.
        pool.sort((a, b) -> Integer.compare(b.weight(), a.weight()));
        List<String> out = new ArrayList<>(SHOP_KINDS);
        for (Entry e : pool) {
            if (out.size() >= SHOP_KINDS) break;
            out.add(e.weaponId());
        }
        return out;
    }

    /**
     * Builds a new list on each call, in FactionId declaration order, so callers may change it
     * without touching the table.
     */
    public static List<FactionId> covered() {
        return new ArrayList<>(POOLS.keySet());
    }
}
