/*
 * Maps each faction to a fixed weighted list of weapon ids, filled once in the static block, and
 * answers two questions from it. pick draws one weapon at random in proportion to the weights, and
 * shopSelection returns the heaviest entries for a shop. Both read the table through pool, which
 * yields an empty list for a faction with no entry. In that case pick returns null and
 * shopSelection falls back to COMMON_SHOP. Nothing in the class changes the table after
 * initialization.
 */
package com.alvidor.factions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Оружие, которое носят НПС фракции: для каждой фракции — пул (weaponId, вес).
 *
 * <p>{@code pick} — взвешенный ролл по пулу; {@code shopSelection} — самые частые виды
 * оружия фракции для скупки, для фракции без пула — общий набор.</p>
 */
public final class FactionWeapons {

    private FactionWeapons() {}

    /** Оружие и его вес в пуле фракции. */
    public record Entry(String weaponId, int weight) {}

    /**
     * Short factory so each row of the static block fits on one line.
     */
    private static Entry e(String w, int weight) { return new Entry(w, weight); }

    /** faction → список (weaponId, weight). */
    private static final Map<FactionId, List<Entry>> POOLS = new EnumMap<>(FactionId.class);

    /**
     * Stores an immutable List.of of the entries; a second put for the same faction would replace
     * the first pool.
     */
    private static void put(FactionId f, Entry... entries) { POOLS.put(f, List.of(entries)); }

    static {
        // Weights are relative within one row only: a weapon's chance is its weight divided by the
        // row's sum. A small row such as NOMADS, with a single staff at 13, is as certain as a
        // large one.
        put(FactionId.UNITED_CITIES, e("katana",168), e("nodachi",102), e("naginata",89), e("ninja_blade",69), e("holed_sabre",59), e("staff",47), e("heavy_jitte",38), e("ringed_sabre",37), e("desert_sabre",28), e("iron_club",23), e("iron_stick",20), e("longsword",16), e("fragment_axe",13), e("long_cleaver",13), e("jitte",1));
        put(FactionId.SLAVE_TRADERS, e("longsword",83), e("holed_sabre",52), e("iron_club",40), e("nodachi",16), e("katana",12), e("staff",2));
        put(FactionId.CANNIBALS, e("flesh_cleaver",38), e("iron_club",25), e("iron_stick",25), e("long_cleaver",13), e("moon_cleaver",2));
        put(FactionId.SWAMPERS, e("longsword",22), e("short_cleaver",22), e("flesh_cleaver",10), e("moon_cleaver",10), e("holed_sabre",8), e("ringed_sabre",5), e("guardless_katana",4), e("iron_stick",4), e("long_cleaver",4), e("nodachi",4), e("desert_sabre",3), e("ninja_blade",2));
        put(FactionId.TECH_HUNTERS, e("ninja_blade",25), e("ringed_sabre",21), e("katana",19), e("heavy_jitte",4), e("holed_sabre",4), e("desert_sabre",2), e("longsword",2), e("staff",2));
        put(FactionId.HOLY_NATION, e("paladins_cross",33), e("iron_club",10), e("longsword",9), e("staff",4), e("long_cleaver",3), e("nodachi",3), e("guardless_katana",2), e("holed_sabre",2), e("naginata",2), e("katana",1), e("ninja_blade",1));
        put(FactionId.REAVERS, e("short_cleaver",36), e("long_cleaver",13), e("longsword",1));
        put(FactionId.TRADERS_GUILD, e("katana",16), e("naginata",12), e("nodachi",8), e("longsword",4), e("holed_sabre",1), e("iron_club",1), e("staff",1));
        put(FactionId.SHEK_KINGDOM, e("fragment_axe",14), e("ninja_blade",14), e("holed_sabre",4), e("katana",4), e("ringed_sabre",4));
        put(FactionId.CRAB_RAIDERS, e("naginata",19), e("naginata_katana",18));
        put(FactionId.VALKYRIES, e("naginata",30), e("naginata_katana",18), e("katana",18), e("longsword",14), e("foreign_sabre",10), e("heavy_polearm",10));
        put(FactionId.HOLY_NATION_OUTLAWS, e("ninja_blade",14), e("holed_sabre",3), e("katana",3), e("guardless_katana",2), e("long_cleaver",2), e("nodachi",2), e("ringed_sabre",2));
        put(FactionId.SOUTHERN_HIVE, e("staff",8), e("polearm",7), e("long_cleaver",6), e("holed_sabre",4), e("naginata",1));
        put(FactionId.ANTI_SLAVERS, e("ringed_sabre",10), e("desert_sabre",6), e("katana",3), e("ninja_blade",3), e("holed_sabre",1), e("naginata",1), e("staff",1));
        put(FactionId.KRALS_CHOSEN, e("fragment_axe",9), e("ninja_blade",6), e("holed_sabre",3), e("katana",3), e("ringed_sabre",3));
        put(FactionId.WESTERN_HIVE, e("staff",14), e("polearm",4));
        put(FactionId.CANNIBAL_HUNTERS, e("desert_sabre",6), e("katana",4), e("longsword",4));
        put(FactionId.NOMADS, e("staff",13));
        put(FactionId.DEADCAT, e("holed_sabre",3), e("ninja_blade",3), e("desert_sabre",2), e("katana",2), e("longsword",2));
        put(FactionId.YABUTA_OUTLAWS, e("longsword",12));
        put(FactionId.MERCENARY_GUILD, e("holed_sabre",4), e("katana",3), e("nodachi",2), e("ringed_sabre",1), e("staff",1));
        put(FactionId.SWAMP_NINJAS, e("ninja_blade",6), e("guardless_katana",5));
        put(FactionId.REBEL_FARMERS, e("iron_club",4), e("staff",4), e("holed_sabre",2));
        put(FactionId.GRAYFLAYERS, e("desert_sabre",3), e("longsword",2), e("short_cleaver",2), e("guardless_katana",1), e("long_cleaver",1), e("nodachi",1));
        put(FactionId.SECOND_EMPIRE, e("heavy_jitte",2), e("short_cleaver",2), e("guardless_katana",1), e("iron_club",1), e("jitte",1), e("nodachi",1));
        put(FactionId.THRALL_MASTERS, e("long_cleaver",2), e("staff",2), e("heavy_polearm",1), e("holed_sabre",1));
        put(FactionId.BERSERKERS, e("fragment_axe",5));
        put(FactionId.SKELETON_BANDITS, e("ringed_sabre",5));
        put(FactionId.BLACK_DRAGON_NINJAS, e("ninja_blade",4));
        put(FactionId.WHITE_EYEBROW_CLAN, e("long_cleaver",3));
        put(FactionId.UNITED_HEROES_LEAGUE, e("iron_stick",1), e("nodachi",1));
        put(FactionId.SKELETON_LEGION, e("longsword",2));
        put(FactionId.SKIN_BANDITS, e("nodachi",1));
        put(FactionId.DUST_BANDITS, e("ringed_sabre",1));
        put(FactionId.BOUNTY_HUNTERS, e("desert_sabre",1));
        put(FactionId.GUTTERS, e("longsword",1));
        put(FactionId.FISHER, e("short_cleaver",1));
        put(FactionId.HOUNDS, e("ninja_blade",1));
    }

    /**
     * Returns the immutable stored list, or an empty immutable list for a faction absent from
     * POOLS; callers must copy it before sorting or editing.
     */
    public static List<Entry> pool(FactionId f) { return POOLS.getOrDefault(f, List.of()); }

    /** Взвешенный ролл оружия фракции; null = у фракции нет пула. */
    public static String pick(FactionId f, Random rng) {
        List<Entry> p = pool(f);
        if (p.isEmpty()) return null;
        // Sums the weights on every call; nothing is cached.
        int total = 0;
        for (Entry en : p) total += en.weight();
        // Needed because Random.nextInt throws IllegalArgumentException for a bound of zero or
        // less.
        if (total <= 0) return null;
        // r is uniform in [0, total), and subtracting weights in list order finds the entry whose
        // span holds r. Example for CRAB_RAIDERS (naginata 19, naginata_katana 18, total 37): r =
        // 18 gives 18 - 19 = -1, so naginata. r = 19 gives 0, not below zero, then 0 - 18 = -18,
        // so naginata_katana. Naginata wins 19 of 37 draws.
        int r = rng.nextInt(total);
        for (Entry en : p) {
            r -= en.weight();
            if (r < 0) return en.weaponId();
        }
        return p.get(0).weaponId(); // недостижимо при корректном total
    }

    /** Сколько видов оружия выставляет скупка. */
    public static final int SHOP_KINDS = 4;

    /** Оружие для скупки: до {@link #SHOP_KINDS} видов с наибольшим весом в пуле фракции.
     *  Фракция без пула → общий набор ({@link #COMMON_SHOP}). */
    public static List<String> shopSelection(FactionId f) {
        // Copies the pool because the stored List.of is immutable, and sort would throw
        // UnsupportedOperationException on it.
        List<Entry> p = new ArrayList<>(pool(f));
        // Returns the shared immutable COMMON_SHOP itself, while the other path returns a fresh
        // ArrayList, so callers must not modify the result.
        if (p.isEmpty()) return COMMON_SHOP;
        // Sorts by descending weight; List.sort on an ArrayList is stable, so equal weights keep
        // table order. Example for TECH_HUNTERS: ninja_blade 25, ringed_sabre 21 and katana 19
        // come first. heavy_jitte and holed_sabre tie at 4, and heavy_jitte, listed first, takes
        // the fourth slot.
        p.sort((a, b) -> Integer.compare(b.weight(), a.weight()));
        List<String> out = new ArrayList<>(SHOP_KINDS);
        for (Entry en : p) {
            // Stops at SHOP_KINDS; a shorter pool, such as NOMADS with one entry, yields a shorter
            // list and is not padded from COMMON_SHOP.
            if (out.size() >= SHOP_KINDS) break;
            out.add(en.weaponId());
        }
        return out;
    }

    /** Общий набор скупки для фракций без пула. */
    private static final List<String> COMMON_SHOP =
            List.of("longsword", "holed_sabre", "iron_club", "staff");

    /**
     * Fresh mutable copy of the factions that have a pool, in FactionId order; changing it does
     * not touch POOLS.
     */
    public static List<FactionId> covered() { return new ArrayList<>(POOLS.keySet()); }
}
