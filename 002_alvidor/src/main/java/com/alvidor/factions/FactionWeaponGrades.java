/*
 * Picks the weapon grade an armed NPC carries in two stages. First comes a weighted roll over the
 * manufacturers a faction allows, using one pick for privates and another for every other rank.
 * Then the rank chooses a position along the rolled manufacturer's grade line. A static
 * initializer fills an EnumMap from faction to a two-entry pick array, built from flat alternating
 * manufacturer/weight arrays. Factions absent from the map use one of two fallback picks, chosen
 * by isRaider. All of this is built once at class load and only read by roll afterwards, and since
 * callers pass in the Random, a seeded source gives repeatable results.
 */
package com.alvidor.factions;

import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.item.WeaponQuality;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Per-(faction, rank) weapon grading.
 *
 * <p>Each faction has a weighted choice of weapon manufacturers for its leaders and one for its
 * privates; the rank then decides which grade along the chosen manufacturer's line is handed out.</p>
 */
public final class FactionWeaponGrades {

    /**
     * Holds only static members and is never instantiated.
     */
    private FactionWeaponGrades() {
    }

    /** A weapon manufacturer. */
    public enum Mfr {
        /**
         * Lines here hold two or three grades; roll indexes them by length, so each line must hold
         * at least one grade.
         */
        UNKNOWN         (WeaponQuality.Grade.RUSTED_JUNK, WeaponQuality.Grade.RUSTING_BLADE),
        ANCIENT         (WeaponQuality.Grade.MID_GRADE_SALVAGE, WeaponQuality.Grade.OLD_REFITTED,
                         WeaponQuality.Grade.REFITTED),
        CATUN           (WeaponQuality.Grade.CATUN_1, WeaponQuality.Grade.CATUN_2,
                         WeaponQuality.Grade.CATUN_3),
        SKELETON_SMITHS (WeaponQuality.Grade.MK_I, WeaponQuality.Grade.MK_II,
                         WeaponQuality.Grade.MK_III),
        EDGEWALKERS     (WeaponQuality.Grade.EDGE_1, WeaponQuality.Grade.EDGE_2,
                         WeaponQuality.Grade.EDGE_3);

        /** The grade line a manufacturer makes, low to high: the last entry is its best. */
        final WeaponQuality.Grade[] line;

        /**
         * The varargs array becomes the line as given, so argument order fixes which grade counts
         * as lowest and which as best.
         */
        Mfr(WeaponQuality.Grade... line) {
            this.line = line;
        }
    }

    /** A faction's allowed manufacturers and the relative weight given each. */
    private record Pick(List<Mfr> mfr, List<Integer> weight) {
        /**
         * Sums the weights, draws r in [0, total) and subtracts each weight in list order,
         * returning the first manufacturer that drives r below zero. For example, with
         * SKELETON_SMITHS 2 and ANCIENT 1 the total is 3: r = 0 or 1 gives SKELETON_SMITHS, while
         * r = 2 reaches 0 after the first weight and goes negative on the second, giving ANCIENT,
         * so the odds are 2/3 against 1/3.
         */
        Mfr roll(Random rng) {
            int total = 0;
            for (int w : weight) total += w;
            // Random.nextInt rejects a bound of zero or less, so the max keeps the draw legal when
            // all weights sum to zero; r is then 0.
            int r = rng.nextInt(Math.max(1, total));
            for (int i = 0; i < mfr.size(); i++) {
                r -= weight.get(i);
                if (r < 0) return mfr.get(i);
            }
            // Reached only when no weight pushed r below zero, as with all-zero weights, and then
            // the last manufacturer wins; an empty pick would fail here on index -1.
            return mfr.get(mfr.size() - 1);
        }
    }

    /** Faction → {leader pick, private pick}. Factions not listed fall back to {@link #RAIDER} or {@link #CIVIL}. */
    private static final Map<FactionId, Pick[]> TABLE = new EnumMap<>(FactionId.class);

    static {
        // The block runs in textual order after TABLE is created, so the TABLE declaration must
        // stay above it or put would find it null.
        put(FactionId.ANTI_SLAVERS, new Object[]{Mfr.SKELETON_SMITHS, 2, Mfr.ANCIENT, 1}, new Object[]{Mfr.SKELETON_SMITHS, 18});
        put(FactionId.BAND_OF_BONES, new Object[]{Mfr.ANCIENT, 3}, new Object[]{Mfr.ANCIENT, 7});
        put(FactionId.BERSERKERS, new Object[]{Mfr.ANCIENT, 4}, new Object[]{Mfr.ANCIENT, 4});
        // Weights only matter relative to others in the same pick, so 200/50 gives the same 80%
        // ANCIENT, 20% CATUN as 4/1 would.
        put(FactionId.BLACK_DESERT_NINJAS, new Object[]{Mfr.ANCIENT, 200, Mfr.CATUN, 50}, new Object[]{Mfr.ANCIENT, 200, Mfr.CATUN, 50});
        put(FactionId.BLACK_DOG, new Object[]{Mfr.CATUN, 2}, new Object[]{Mfr.CATUN, 3});
        put(FactionId.BLACK_DRAGON_NINJAS, new Object[]{Mfr.ANCIENT, 1}, new Object[]{Mfr.ANCIENT, 1});
        put(FactionId.BLOODRAIDERS, new Object[]{Mfr.UNKNOWN, 2}, new Object[]{Mfr.UNKNOWN, 2});
        put(FactionId.BOUNTY_HUNTERS, new Object[]{Mfr.CATUN, 200, Mfr.SKELETON_SMITHS, 22}, new Object[]{Mfr.CATUN, 200, Mfr.SKELETON_SMITHS, 22});
        put(FactionId.CANNIBALS, new Object[]{Mfr.ANCIENT, 3}, new Object[]{Mfr.ANCIENT, 3, Mfr.UNKNOWN, 2});
        // Leader and private picks can differ in both members and scale; here only privates can
        // roll SKELETON_SMITHS, at 10 in 605.
        put(FactionId.CANNIBAL_HUNTERS, new Object[]{Mfr.ANCIENT, 400, Mfr.CATUN, 68}, new Object[]{Mfr.ANCIENT, 500, Mfr.CATUN, 95, Mfr.SKELETON_SMITHS, 10});
        put(FactionId.CRAB_RAIDERS, new Object[]{Mfr.ANCIENT, 200, Mfr.CATUN, 100}, new Object[]{Mfr.ANCIENT, 2000, Mfr.CATUN, 1700});
        put(FactionId.DUST_BANDITS, new Object[]{Mfr.ANCIENT, 3}, new Object[]{Mfr.UNKNOWN, 6});
        put(FactionId.FLOTSAM_NINJAS, new Object[]{Mfr.CATUN, 100, Mfr.ANCIENT, 5}, new Object[]{Mfr.CATUN, 100, Mfr.ANCIENT, 5});
        put(FactionId.FOGMEN, new Object[]{Mfr.UNKNOWN, 7}, new Object[]{Mfr.UNKNOWN, 10});
        put(FactionId.GRASS_PIRATES, new Object[]{Mfr.UNKNOWN, 1, Mfr.ANCIENT, 1}, new Object[]{Mfr.UNKNOWN, 1, Mfr.ANCIENT, 1});
        put(FactionId.GRAYFLAYERS, new Object[]{Mfr.ANCIENT, 1}, new Object[]{Mfr.ANCIENT, 105, Mfr.CATUN, 25});
        // Leaders here mostly roll CATUN, while privates roll UNKNOWN for r below 408 out of 546,
        // about three in four.
        put(FactionId.HOLY_NATION, new Object[]{Mfr.CATUN, 100, Mfr.ANCIENT, 17, Mfr.SKELETON_SMITHS, 2, Mfr.UNKNOWN, 1}, new Object[]{Mfr.UNKNOWN, 408, Mfr.ANCIENT, 138});
        put(FactionId.HOLY_NATION_OUTLAWS, new Object[]{Mfr.UNKNOWN, 2}, new Object[]{Mfr.UNKNOWN, 2});
        put(FactionId.HOUNDS, new Object[]{Mfr.ANCIENT, 3}, new Object[]{Mfr.ANCIENT, 7});
        put(FactionId.KRALS_CHOSEN, new Object[]{Mfr.ANCIENT, 11}, new Object[]{Mfr.ANCIENT, 11});
        put(FactionId.MANHUNTERS, new Object[]{Mfr.ANCIENT, 7}, new Object[]{Mfr.ANCIENT, 7});
        put(FactionId.MERCENARY_GUILD, new Object[]{Mfr.CATUN, 3, Mfr.ANCIENT, 1}, new Object[]{Mfr.ANCIENT, 7});
        put(FactionId.MONGREL, new Object[]{Mfr.CATUN, 2}, new Object[]{Mfr.CATUN, 2});
        put(FactionId.NOMADS, new Object[]{Mfr.ANCIENT, 24}, new Object[]{Mfr.ANCIENT, 5});
        put(FactionId.REAVERS, new Object[]{Mfr.ANCIENT, 2600, Mfr.CATUN, 620, Mfr.UNKNOWN, 50}, new Object[]{Mfr.ANCIENT, 4600, Mfr.UNKNOWN, 1050, Mfr.CATUN, 520});
        put(FactionId.REBEL_FARMERS, new Object[]{Mfr.ANCIENT, 2, Mfr.UNKNOWN, 1}, new Object[]{Mfr.UNKNOWN, 53, Mfr.ANCIENT, 44});
        put(FactionId.RED_SABRES, new Object[]{Mfr.ANCIENT, 2}, new Object[]{Mfr.ANCIENT, 2});
        put(FactionId.SAND_NINJAS, new Object[]{Mfr.ANCIENT, 100, Mfr.CATUN, 6}, new Object[]{Mfr.ANCIENT, 200, Mfr.CATUN, 11});
        put(FactionId.SCAVENGERS, new Object[]{Mfr.ANCIENT, 2, Mfr.UNKNOWN, 2}, new Object[]{Mfr.ANCIENT, 2, Mfr.UNKNOWN, 2});
        put(FactionId.SHEK_KINGDOM, new Object[]{Mfr.CATUN, 900, Mfr.ANCIENT, 139, Mfr.SKELETON_SMITHS, 1}, new Object[]{Mfr.CATUN, 900, Mfr.ANCIENT, 147});
        put(FactionId.SHINOBI_THIEVES, new Object[]{Mfr.CATUN, 4, Mfr.ANCIENT, 3}, new Object[]{Mfr.ANCIENT, 16, Mfr.CATUN, 3});
        put(FactionId.SHRIEKING_BANDITS, new Object[]{Mfr.UNKNOWN, 100, Mfr.ANCIENT, 20}, new Object[]{Mfr.UNKNOWN, 100, Mfr.ANCIENT, 20});
        put(FactionId.SKELETON_BANDITS, new Object[]{Mfr.CATUN, 100, Mfr.SKELETON_SMITHS, 20}, new Object[]{Mfr.ANCIENT, 200, Mfr.CATUN, 200});
        put(FactionId.SKELETON_LEGION, new Object[]{Mfr.SKELETON_SMITHS, 1, Mfr.ANCIENT, 1}, new Object[]{Mfr.ANCIENT, 303, Mfr.SKELETON_SMITHS, 126});
        put(FactionId.SKIN_BANDITS, new Object[]{Mfr.ANCIENT, 7, Mfr.CATUN, 7, Mfr.SKELETON_SMITHS, 7}, new Object[]{Mfr.ANCIENT, 7, Mfr.CATUN, 7, Mfr.SKELETON_SMITHS, 7});
        put(FactionId.SLAVE_HUNTERS, new Object[]{Mfr.UNKNOWN, 2}, new Object[]{Mfr.UNKNOWN, 2});
        put(FactionId.SLAVE_TRADERS, new Object[]{Mfr.CATUN, 104, Mfr.SKELETON_SMITHS, 50, Mfr.ANCIENT, 14}, new Object[]{Mfr.ANCIENT, 26});
        // With five entries totalling 1148, privates here get EDGEWALKERS only when r falls in the
        // last 40 values.
        put(FactionId.SOUTHERN_HIVE, new Object[]{Mfr.UNKNOWN, 100, Mfr.ANCIENT, 55}, new Object[]{Mfr.SKELETON_SMITHS, 401, Mfr.CATUN, 400, Mfr.UNKNOWN, 200, Mfr.ANCIENT, 107, Mfr.EDGEWALKERS, 40});
        put(FactionId.STARVING_BANDITS, new Object[]{Mfr.UNKNOWN, 5}, new Object[]{Mfr.UNKNOWN, 8});
        put(FactionId.SWAMPERS, new Object[]{Mfr.SKELETON_SMITHS, 100, Mfr.ANCIENT, 78}, new Object[]{Mfr.SKELETON_SMITHS, 100, Mfr.ANCIENT, 78});
        put(FactionId.SWAMP_NINJAS, new Object[]{Mfr.ANCIENT, 3}, new Object[]{Mfr.ANCIENT, 4, Mfr.CATUN, 1});
        put(FactionId.TECH_HUNTERS, new Object[]{Mfr.SKELETON_SMITHS, 10, Mfr.CATUN, 3}, new Object[]{Mfr.CATUN, 13, Mfr.ANCIENT, 11});
        put(FactionId.THRALL_MASTERS, new Object[]{Mfr.ANCIENT, 100, Mfr.SKELETON_SMITHS, 2}, new Object[]{Mfr.ANCIENT, 100, Mfr.SKELETON_SMITHS, 2});
        put(FactionId.TRADERS_GUILD, new Object[]{Mfr.CATUN, 201, Mfr.SKELETON_SMITHS, 7, Mfr.ANCIENT, 1}, new Object[]{Mfr.CATUN, 819, Mfr.SKELETON_SMITHS, 165, Mfr.ANCIENT, 8});
        put(FactionId.TRADE_NINJAS, new Object[]{Mfr.CATUN, 2}, new Object[]{Mfr.CATUN, 2});
        put(FactionId.UNITED_CITIES, new Object[]{Mfr.SKELETON_SMITHS, 189, Mfr.EDGEWALKERS, 40, Mfr.CATUN, 14, Mfr.ANCIENT, 2}, new Object[]{Mfr.SKELETON_SMITHS, 507, Mfr.EDGEWALKERS, 186, Mfr.CATUN, 119, Mfr.ANCIENT, 29});
        put(FactionId.UNITED_HEROES_LEAGUE, new Object[]{Mfr.UNKNOWN, 4}, new Object[]{Mfr.UNKNOWN, 5});
        put(FactionId.WESTERN_HIVE, new Object[]{Mfr.UNKNOWN, 600, Mfr.ANCIENT, 202, Mfr.SKELETON_SMITHS, 3}, new Object[]{Mfr.UNKNOWN, 600, Mfr.ANCIENT, 443, Mfr.CATUN, 30});
        put(FactionId.WHITE_EYEBROW_CLAN, new Object[]{Mfr.ANCIENT, 1}, new Object[]{Mfr.ANCIENT, 2});
        put(FactionId.YABUTA_OUTLAWS, new Object[]{Mfr.UNKNOWN, 7}, new Object[]{Mfr.UNKNOWN, 7});
    }

    /**
     * Reads pairs at even and odd indexes; an odd-length array or a mistyped entry throws while
     * the class initializes. Pair order decides which r values map to which manufacturer, but not
     * the odds.
     */
    private static Pick pick(Object[] entries) {
        List<Mfr> members = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 2) {
            members.add((Mfr) entries[i]);
            weights.add((Integer) entries[i + 1]);
        }
        return new Pick(members, weights);
    }

    /**
     * Index 0 holds the leader pick and index 1 the private pick, matching the lookup in roll; a
     * second put for the same faction replaces the first.
     */
    private static void put(FactionId faction, Object[] leader, Object[] member) {
        TABLE.put(faction, new Pick[]{pick(leader), pick(member)});
    }

    /** Fallbacks for the factions not in the table. */
    private static final Pick RAIDER = pick(new Object[]{Mfr.UNKNOWN, 2, Mfr.ANCIENT, 1});
    /**
     * RAIDER gives UNKNOWN two times in three and ANCIENT otherwise, while CIVIL gives ANCIENT two
     * times in three and CATUN otherwise.
     */
    private static final Pick CIVIL = pick(new Object[]{Mfr.ANCIENT, 2, Mfr.CATUN, 1});

    /**
     * Rolls the weapon grade a soldier of the given faction and rank is armed with.
     *
     * <p>The leader gets the top grade of the rolled line, the deputy the top grade or the one
     * below it, the private any grade along it.</p>
     */
    public static WeaponQuality.Grade roll(FactionId faction, PatrolComposition.Rank rank, Random rng) {
        Pick[] pair = TABLE.get(faction);
        Pick pick;
        if (pair != null) {
            // Every rank other than PRIVATE, DEPUTY included, reads the leader pick.
            pick = pair[rank == PatrolComposition.Rank.PRIVATE ? 1 : 0];
        } else {
            pick = faction.isRaider() ? RAIDER : CIVIL;
        }

        // The manufacturer draw always comes before any grade draw, so reordering the two would
        // change what a seeded Random produces.
        Mfr mfr = pick.roll(rng);
        WeaponQuality.Grade[] line = mfr.line;
        return switch (rank) {
            // Uniform over the whole line, so on a three-grade line each grade comes up once in
            // three.
            case PRIVATE -> line[rng.nextInt(line.length)];
            // Top grade or the one below it, clamped for one-grade lines.
            case DEPUTY -> line[Math.max(0, line.length - 1 - rng.nextInt(2))];
            // Takes the best grade with no second draw, so a leader consumes only the manufacturer
            // draw from rng.
            case LEADER -> line[line.length - 1];
        };
    }
}
