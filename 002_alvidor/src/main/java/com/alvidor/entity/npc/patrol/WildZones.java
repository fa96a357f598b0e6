/*
 * Holds fixed tables of patrol squads and of which squads roam each biome zone, and picks one
 * squad at random for a zone. The static initializer first registers every squad into a list, so
 * each squad's position in that list becomes its index. It then builds the zone tables from
 * (index, weight) pairs, looking each index up in that list at once. That is why all squad calls
 * must run before any zone call. After class initialization both tables are only read: pick
 * chooses a squad for a zone by weight, and the caller reads members from the squad with size and
 * specAt.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Zone-to-patrol-group tables.
 *
 * <p>Each roaming zone maps to a weighted list of squads. An NPC in a wild zone
 * samples its squad from that zone's table, then takes a member spec from the
 * squad's roster.
 *
 * <p>Units are AlviDor race/faction specs.
 */
public final class WildZones {
    /**
     * The private constructor keeps this holder of static tables and helpers from being
     * instantiated.
     */
    private WildZones() {}

    /** One roster line of a squad: {@code count}× {@code spec}. */
    public record Member(String spec, int count) {}

    /** A patrol group: named, a faction, and its roster. */
    public record Squad(String name, FactionId faction, List<Member> members) {
        /**
         * Sums the count of every roster line, so a squad that repeats a spec on two lines counts
         * both. For example, the swamp ninja genins roster (human,1),(human,5) gives 6.
         */
        public int size() { int n = 0; for (Member m : members) n += m.count(); return n; }
        /** The {@code i}-th member spec when expanded in roster order; past the end, the last roster spec. */
        public String specAt(int i) {
            // Takes away each line's count from i until i falls inside a line. For Band of bones,
            // (shek,1),(shek,3) with i=2: 2<1 fails, so i becomes 1, then 1<3 returns shek. A
            // negative i returns the first spec right away.
            for (Member m : members) { if (i < m.count()) return m.spec(); i -= m.count(); }
            // When i is at or past size(), it is clamped to the last roster spec instead of
            // throwing. This needs a non-empty roster, since get(-1) would throw; every squad
            // registered below has at least one member.
            return members.get(members.size() - 1).spec();
        }
    }

    /**
     * A weight only counts relative to the other entries in the same zone's list; its absolute
     * value means nothing alone.
     */
    private record Entry(Squad squad, int weight) {}

    /**
     * The list position is the index that zone() pairs refer to, so inserting a squad anywhere but
     * the end shifts every later index and silently remaps the zone tables.
     */
    private static final List<Squad> SQUADS = new ArrayList<>();
    /**
     * A biome with no zone() call has no key here, and pick returns null for it.
     */
    private static final Map<KenshiBiomeType, List<Entry>> ZONES = new EnumMap<>(KenshiBiomeType.class);

    private static Member m(String spec, int n) { return new Member(spec, n); }

    /**
     * List.of copies the varargs into an unmodifiable roster and rejects null members.
     */
    private static void squad(String name, FactionId f, Member... ms) {
        SQUADS.add(new Squad(name, f, List.of(ms)));
    }

    /** Registers a zone table from (squad index, weight) pairs. */
    private static void zone(KenshiBiomeType z, int... pairs) {
        // Reads pairs two at a time as (squad index, weight). An odd-length array fails on pairs[i
        // + 1], and an index at or past the number of registered squads fails in SQUADS.get during
        // class initialization.
        List<Entry> l = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) l.add(new Entry(SQUADS.get(pairs[i]), pairs[i + 1]));
        // The stored table is an unmodifiable copy. Calling zone twice for one biome replaces the
        // earlier table instead of merging with it.
        ZONES.put(z, List.copyOf(l));
    }

    /** Weighted-random patrol squad for an NPC spawning in {@code zone}, or
     *  {@code null} if the zone has no patrol table. */
    @Nullable
    public static Squad pick(KenshiBiomeType zone, RandomSource rng) {
        // A missing or empty table both give null, so the caller must handle zones without
        // patrols.
        List<Entry> l = ZONES.get(zone);
        if (l == null || l.isEmpty()) return null;
        // The total is the sum of the zone's weights, and the draw from rng below is bounded by
        // it.
        int total = 0;
        for (Entry e : l) total += e.weight();
        int r = rng.m_188503_(total);
        // Walks the entries, taking away each weight until r goes negative; that entry's squad
        // wins. For ASHLANDS, weights 20,10,10,20 give a total of 60. A draw of 25 becomes 5 after
        // index 4 and then -5 after index 5, so "skeleton legion scouts" is returned.
        for (Entry e : l) { r -= e.weight(); if (r < 0) return e.squad(); }
        // The last entry is returned only if the loop finishes without r going negative.
        return l.get(l.size() - 1).squad();
    }

    static {
        // --- units & rosters (index = registration order) ---
squad("_swamp ninja genins", FactionId.SWAMP_NINJAS, m("human",1), m("human",5));
squad("Water Clan squad", FactionId.RED_SABRES, m("human",7));
squad("Wandering Assassin", FactionId.SHINOBI_THIEVES, m("human",1));
squad("Band of bones squad", FactionId.BAND_OF_BONES, m("shek",1), m("shek",3));
// Two roster lines with the same spec add up, giving a size of 9, and specAt returns smk_log for
// every i.
squad("skeleton legion force- pre", FactionId.SKELETON_LEGION, m("smk_log",7), m("smk_log",2));
squad("skeleton legion scouts", FactionId.SKELETON_LEGION, m("smk_log",2));
squad("screamer unit", FactionId.SKELETON_LEGION, m("smk_screamer",6));
squad("legion thrall unit", FactionId.SKELETON_LEGION, m("smk_log",1), m("smk_thrall",9));
// A mixed roster: specAt(0) gives the prince, specAt(1) through specAt(8) give warriors, and any i
// from 9 up falls back to the last spec, warrior.
squad("south hive patrol", FactionId.SOUTHERN_HIVE, m("southern_hive_prince",1), m("southern_hive_warrior",8));
squad("south hive scouts", FactionId.SOUTHERN_HIVE, m("southern_hive_warrior",4));
squad("Skeleton bandits patrol", FactionId.SKELETON_BANDITS, m("human",1), m("human",9));
squad("Bounty hunters", FactionId.BOUNTY_HUNTERS, m("human",1), m("human",1));
squad("Treasure hunters", FactionId.NONE, m("human",1), m("human",2));
squad("Scavengers", FactionId.SCAVENGERS, m("human",3));
squad("mad sniper", FactionId.SKELETON_BANDITS, m("smk_log",1));
squad("Karate Seeker", FactionId.NONE, m("human",1));
squad("Crab raiders scout", FactionId.CRAB_RAIDERS, m("human",1));
// Four lines give a size of 1+4+1+4=10, all of one spec.
squad("Starving bandit giant mob", FactionId.STARVING_BANDITS, m("human",1), m("human",4), m("human",1), m("human",4));
squad("Starving bandit mob", FactionId.STARVING_BANDITS, m("human",1), m("human",5));
squad("Escaped holy servants", FactionId.HOLY_NATION_OUTLAWS, m("human",1), m("human",1));
squad("Skeleton Searcher", FactionId.SKELETON_KNIGHTS, m("sk",1));
squad("Skeleton Killer", FactionId.SKELETON_BANDITS, m("sk",1));
squad("Starving bandit big mob", FactionId.STARVING_BANDITS, m("human",1), m("human",8));
squad("Mercenary guild human", FactionId.MERCENARY_GUILD, m("human",1), m("human",3));
squad("Caravan NW", FactionId.HOLY_NATION, m("human",1), m("human",5));
squad("Lost drone", FactionId.NONE, m("hive",1));
squad("Traveller", FactionId.NONE, m("human",1));
squad("Merchant Nomads", FactionId.NOMADS, m("human",1), m("human",8));
// This squad and the next one have identical rosters and factions but are separate entries at
// different indices, so zone tables can weight them apart.
squad("Holy Army Patrol (Seta is alive)", FactionId.HOLY_NATION, m("human",1), m("human",4), m("human",5));
squad("Holy Army Patrol (phoenix alive)", FactionId.HOLY_NATION, m("human",1), m("human",4), m("human",5));
squad("Inquisitor roam (phoenix alive)", FactionId.HOLY_NATION, m("human",1), m("human",4), m("human",4));
squad("Holy nation robot", FactionId.SKELETON_KNIGHTS, m("sk",1), m("sk",1));
squad("Cannibal raid 1", FactionId.CANNIBALS, m("cannibal",1), m("cannibal",5));
squad("flotsam patrol", FactionId.FLOTSAM_NINJAS, m("human",4));
squad("Drifter solo", FactionId.TECH_HUNTERS, m("shek",1));
squad("Drifter squad", FactionId.TECH_HUNTERS, m("shek",1), m("shek",2));
squad("cannibal hunter patrol", FactionId.CANNIBAL_HUNTERS, m("human",1), m("human",5));
squad("Inquisitor roam (valtena alive)", FactionId.HOLY_NATION, m("human",1), m("human",4), m("human",4));
squad("Cannibal scrawny", FactionId.CANNIBALS, m("cannibal_skinny",10));
squad("Holy Army Patrol (valtena alive)", FactionId.HOLY_NATION, m("human",1), m("human",4), m("human",5));
squad("shrieking squad", FactionId.SHRIEKING_BANDITS, m("human",1), m("human",8));
squad("Drifter solo skeleton", FactionId.TECH_HUNTERS, m("sk",1));
squad("Berserker squad", FactionId.BERSERKERS, m("shek",1), m("shek",1));
squad("Black Desert Ninjas", FactionId.BLACK_DESERT_NINJAS, m("human",3));
squad("Holy Prisoner Caravan", FactionId.HOLY_NATION, m("human",1), m("human",6));
squad("Fog hive lost man", FactionId.FOGMEN, m("deadhive",1), m("deadhive",1));
squad("Holy Nation slave escapees", FactionId.HOLY_NATION_OUTLAWS, m("human",1), m("human",1));
squad("Goat Herder", FactionId.NOMADS, m("human",1));
squad("Hiver Merchant caravan", FactionId.WESTERN_HIVE, m("hive_prince",1), m("hive_warrior",8));
squad("Tech Hunters Ruins", FactionId.TECH_HUNTERS, m("shek",1));
squad("Dust Bandit squad", FactionId.DUST_BANDITS, m("human",1), m("human",5), m("human",1));
squad("slave hunters------", FactionId.SLAVE_TRADERS, m("human",1), m("human",7));
squad("Starving bandit mob aggressive", FactionId.STARVING_BANDITS, m("human",1), m("human",5));
squad("Dust Bandit Squad mild", FactionId.DUST_BANDITS, m("human",1), m("human",5), m("human",1));
squad("Cannibal Hunter Bar Squad", FactionId.CANNIBAL_HUNTERS, m("human",1), m("human",4));
squad("Fog hive roaming squad", FactionId.FOGMEN, m("deadhive",1), m("deadhive",6));
squad("Fog prince squad", FactionId.FOGMEN, m("deadhive_prince",1), m("deadhive_warrior",3));
squad("Fog hive nest hunter patrol huge", FactionId.FOGMEN, m("deadhive",1), m("deadhive",9));
squad("shek wandering duelist", FactionId.SHEK_KINGDOM, m("shek",1));
squad("krals chosen", FactionId.KRALS_CHOSEN, m("shek",5));
squad("Caravan", FactionId.TRADERS_GUILD, m("human",1), m("human",7));
squad("shek warrior bar", FactionId.SHEK_KINGDOM, m("shek",1));
squad("Shek Scout squad", FactionId.SHEK_KINGDOM, m("shek",1), m("shek",3));
squad("Hiver Merchant caravan (crops)", FactionId.WESTERN_HIVE, m("hive_prince",1), m("hive_warrior",8));
squad("Hiver Merchant caravan (mats)", FactionId.WESTERN_HIVE, m("hive_prince",1), m("hive_warrior",8));
squad("Shek Patrol (esata alive)", FactionId.SHEK_KINGDOM, m("shek",1), m("shek",1), m("shek",4));
squad("Shek Patrol", FactionId.SHEK_KINGDOM, m("shek",1), m("shek",1), m("shek",4));
squad("Mercenary wanderers", FactionId.MERCENARY_GUILD, m("human",1), m("human",3), m("human",1));
squad("UC escaped slave", FactionId.UNITED_CITIES, m("human",1));
squad("noble hunter", FactionId.UNITED_CITIES, m("human",1), m("human",6), m("human",1));
squad("yabuta outlaw roaming", FactionId.YABUTA_OUTLAWS, m("human",5));
squad("Slaver caravan (grace alive)", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("Slaver caravan (market master alive)", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("manhunter patrol (S)", FactionId.MANHUNTERS, m("hive_warrior",5));
squad("slave hunters (S)", FactionId.SLAVE_HUNTERS, m("human",4));
squad("Empire army (Slave masters alive)", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",5), m("human",1));
squad("empire rebel farmers (south)", FactionId.REBEL_FARMERS, m("human",3), m("human",1));
squad("Slaver caravan", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("Empire army", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",5), m("human",1));
squad("empire rebel farmers", FactionId.REBEL_FARMERS, m("human",3), m("human",1));
squad("manhunter patrol (N)", FactionId.MANHUNTERS, m("hive_warrior",5));
squad("slave hunters (N)", FactionId.SLAVE_HUNTERS, m("human",4));
squad("Bounty hunters wandering between towns", FactionId.BOUNTY_HUNTERS, m("human",1), m("human",1));
squad("Sand ninja cell", FactionId.SAND_NINJAS, m("human",1), m("human",2));
squad("Sand Ninja Jounin", FactionId.SAND_NINJAS, m("human",1));
squad("vagrant bandits", FactionId.NONE, m("human",1));
squad("empire rebel farmers small", FactionId.REBEL_FARMERS, m("human",1), m("human",3));
squad("UC racists patrol", FactionId.UNITED_HEROES_LEAGUE, m("human",1), m("human",5));
squad("Empire army (sanda alive)", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",5), m("human",1));
squad("Slaver caravan (kana and haga alive)", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("manhunter patrol (kana and haga alive)", FactionId.MANHUNTERS, m("hive_warrior",5));
squad("Empire army (Nagata alive)", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",5), m("human",1));
squad("Slaver caravan (ren and sly alive)", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("manhunter patrol (ren and sly alive)", FactionId.MANHUNTERS, m("hive_warrior",5));
squad("Empire slave escapees", FactionId.NONE, m("human",1), m("human",1));
squad("Empire army force weak (Inaba alive)", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",1), m("human",7));
squad("Holy Army force (valtena alive)", FactionId.HOLY_NATION, m("human",1), m("human",1), m("human",1), m("human",7));
squad("straw pirate patrol", FactionId.GRASS_PIRATES, m("human",1), m("human",5));
squad("Blood bandits", FactionId.BLOODRAIDERS, m("human",1), m("human",2));
squad("venge thralls", FactionId.THRALL_MASTERS, m("smk_thrall",2));
squad("Nomads", FactionId.NOMADS, m("human",1), m("human",1));
squad("skin bandit patrol", FactionId.SKIN_BANDITS, m("screamer",8));
squad("gorillo bandit squad", FactionId.GORRILLO_BANDITS, m("human",4));
squad("Empire army (Yoshinaga alive)", FactionId.UNITED_CITIES, m("human",1), m("human",1), m("human",5), m("human",1));
squad("Crab raiders patrol", FactionId.CRAB_RAIDERS, m("human",8));
squad("reaver patrol", FactionId.REAVERS, m("human",1), m("human",4));
squad("Black Dragon Squad", FactionId.BLACK_DRAGON_NINJAS, m("human",1), m("human",8));
// Two fishman lines give a size of 29, so specAt returns fishman for every index.
squad("fishman patrol", FactionId.FISHMEN, m("fishman",20), m("fishman",9));
squad("Empire army small patrol", FactionId.UNITED_CITIES, m("human",1), m("human",4));
squad("Black Dog Extortionists", FactionId.BLACK_DOG, m("human",1), m("human",3));
squad("Empire army small patrol (Tsugi alive)", FactionId.UNITED_CITIES, m("human",1), m("human",4));
squad("Slaver caravan (grande alive)", FactionId.SLAVE_TRADERS, m("human",1), m("human",1), m("human",7));
squad("Blood bandits nest", FactionId.BLOODRAIDERS, m("human",1), m("human",2));
squad("Smuggler caravan- bar", FactionId.GRAYFLAYERS, m("human",1), m("human",1), m("human",1), m("human",1), m("human",4));
// Index 114, the last registered squad; zone pairs must stay below 115.
squad("Treasure hunters aggressive", FactionId.NONE, m("human",1), m("human",2));
        // --- per-zone weighted tables (squad index, weight) ---
zone(KenshiBiomeType.ASHLANDS, 4,20, 5,10, 6,10, 7,20);
zone(KenshiBiomeType.BAST, 78,4, 94,5, 25,1, 26,1, 86,4, 32,4, 70,4, 95,15, 96,15, 39,2, 29,2);
zone(KenshiBiomeType.BERSERKER_COUNTRY, 42,10, 32,3);
zone(KenshiBiomeType.BONEFIELDS, 3,2, 102,10);
zone(KenshiBiomeType.BORDER_ZONE, 50,2, 22,4, 51,4, 19,4, 18,2, 52,4, 34,2, 2,1, 27,1, 53,2);
zone(KenshiBiomeType.CANNIBAL_PLAINS, 40,9, 19,1, 34,1, 35,1, 41,1, 42,4, 38,7, 32,14, 36,1);
// A table with one entry always returns that squad whatever its weight; here index 107 is "fishman
// patrol".
zone(KenshiBiomeType.CHEATERS_RUN, 107,1);
zone(KenshiBiomeType.DARKFINGER, 32,1, 38,1);
// Weights are relative, so three entries at 100 out of a total of 440 together take 300 of 440
// draws.
zone(KenshiBiomeType.DREG, 45,100, 18,100, 19,100, 46,30, 47,40, 38,50, 25,10, 26,5, 27,5);
// This one-entry table returns the same squad as CHEATERS_RUN; its weight of 10 changes nothing.
zone(KenshiBiomeType.FISHMAN_ISLAND, 107,10);
zone(KenshiBiomeType.FLAT_LAGOON, 48,1, 63,1, 64,1, 25,1, 27,1, 109,1, 102,1);
zone(KenshiBiomeType.FLOODLANDS, 20,2, 21,1);
zone(KenshiBiomeType.FOG_ISLANDS, 55,40, 19,6, 56,7, 57,2);
zone(KenshiBiomeType.FORBIDDEN_ISLE, 49,1);
// The same index can appear in many zone tables; here index 70, "yabuta outlaw roaming", carries
// weight 50.
zone(KenshiBiomeType.GREAT_DESERT, 77,1, 78,2, 67,3, 2,1, 68,2, 79,50, 80,10, 60,5, 81,5, 41,1, 35,2, 82,3, 25,1, 26,1, 48,1, 27,2, 83,9, 84,1, 11,2, 85,40, 86,6, 69,1, 87,5, 70,50, 88,2, 89,1, 90,10);
zone(KenshiBiomeType.GREENBEACH, 104,10, 105,5);
zone(KenshiBiomeType.GREYSHELF, 8,2, 9,2);
zone(KenshiBiomeType.GREY_DESERT, 60,11, 77,3, 113,11, 27,11, 79,2, 86,2, 43,4, 98,11, 109,1, 99,1, 70,6, 111,8);
zone(KenshiBiomeType.HENG, 77,2, 78,3, 67,3, 2,1, 68,1, 79,50, 80,10, 60,5, 81,5, 41,1, 35,2, 82,3, 25,1, 26,1, 48,1, 27,2, 85,40, 86,40, 87,1, 70,50, 91,10, 92,2, 93,10);
zone(KenshiBiomeType.HIDDEN_FOREST, 32,5, 33,7, 54,3, 27,3, 36,1);
zone(KenshiBiomeType.HIGH_BONEFIELDS, 3,8);
zone(KenshiBiomeType.HOWLER_MAZE, 68,1);
zone(KenshiBiomeType.IRON_VALLEYS, 41,4, 21,4, 20,2, 43,4);
zone(KenshiBiomeType.LEVIATHAN_COAST, 49,1);
zone(KenshiBiomeType.NORTHERN_COAST, 32,1, 33,1, 34,1, 35,1, 36,1, 18,1, 31,1);
zone(KenshiBiomeType.OBEDIENCE, 21,1);
// Pairs can be listed in any order; pick walks them in the order written, but each squad's chance
// depends only on its weight over the total.
zone(KenshiBiomeType.OKRANS_GULF, 22,7, 18,15, 19,10, 23,2, 24,1, 25,1, 26,1, 27,1, 28,5, 29,2, 30,3);
zone(KenshiBiomeType.OKRANS_PRIDE, 18,10, 19,10, 23,5, 24,5, 44,5, 25,1, 26,1, 29,26, 30,5, 28,7);
zone(KenshiBiomeType.OKRANS_VALLEY, 18,10, 37,2, 19,20, 38,1, 25,1, 26,1, 31,1, 30,3, 29,8, 39,12);
zone(KenshiBiomeType.PURPLE_SANDS, 40,1, 32,1, 38,1);
zone(KenshiBiomeType.ROYAL_VALLEY, 8,4, 9,5);
zone(KenshiBiomeType.SHEM, 3,1, 50,7, 27,1, 100,1, 34,1, 22,1, 17,1, 18,1);
zone(KenshiBiomeType.SHUN, 3,1, 49,1);
zone(KenshiBiomeType.SINKUUN, 79,10, 47,10, 86,10, 27,2, 36,2, 70,15);
zone(KenshiBiomeType.SKIMSANDS, 67,3, 2,2, 68,2, 79,10, 80,7, 25,1, 70,10, 103,3, 96,3, 39,2);
zone(KenshiBiomeType.SKINNERS_ROAM, 17,1, 18,1, 19,1);
zone(KenshiBiomeType.SNIPER_VALLEY, 13,3, 14,30, 16,2);
zone(KenshiBiomeType.SONOROUS_DARK, 5,10, 101,60, 14,5);
// Indices 0 and 1 each take half the draws, as each has weight 2 out of 4.
zone(KenshiBiomeType.SOUTH_WETLANDS, 0,2, 1,2);
zone(KenshiBiomeType.SPIDER_PLAINS, 59,10, 66,4, 42,10, 2,3, 62,10, 3,5);
zone(KenshiBiomeType.SPINE_CANYON, 112,4, 83,2, 84,1);
zone(KenshiBiomeType.STENN_DESERT, 42,10, 58,10, 59,10, 60,10, 61,10, 62,10, 25,4, 26,1, 63,2, 64,2, 27,2, 65,10, 66,10);
zone(KenshiBiomeType.STOBES_GAMBLE, 8,5, 9,10, 10,4, 11,1, 12,1, 13,1, 14,2, 15,1, 16,2);
zone(KenshiBiomeType.STOBES_GARDEN, 10,10, 104,5, 105,30, 11,1, 13,1, 106,1);
zone(KenshiBiomeType.STORMGAP_COAST, 60,1, 86,10, 34,1, 35,1, 82,1, 108,4, 69,1, 97,30, 109,1, 13,5, 110,6, 111,1);
zone(KenshiBiomeType.SWAMP, 0,10, 1,18, 2,3, 3,4);
zone(KenshiBiomeType.THE_BLACK_DESERT, 43,1);
// Index 114, "Treasure hunters aggressive", is the highest index any table uses; it is in range
// only because 115 squads are registered above.
zone(KenshiBiomeType.THE_CRAGS, 10,15, 12,1, 114,1, 13,1, 14,1, 16,2, 105,6, 104,4);
zone(KenshiBiomeType.THE_EYE, 84,5, 97,50, 34,3, 41,3, 94,5, 83,10, 80,20, 98,50, 99,1);
// The weights total 950, so indices 70 and 76 each win about 21% of draws (200/950), while weight
// 10 entries win about 1%.
zone(KenshiBiomeType.THE_HOOK, 67,30, 2,30, 68,30, 60,40, 25,10, 26,10, 3,50, 69,10, 70,200, 71,50, 72,50, 73,70, 74,70, 75,100, 76,200);
zone(KenshiBiomeType.THE_OUTLANDS, 109,3, 105,20, 97,10, 13,1);
zone(KenshiBiomeType.THE_PITS, 104,20, 10,15, 14,1, 13,1, 12,1, 114,1, 107,5);
zone(KenshiBiomeType.THE_PITS_EAST, 104,12, 13,4, 105,5, 107,5);
zone(KenshiBiomeType.THE_SHRIEKING_FOREST, 40,10);
zone(KenshiBiomeType.VAIN, 19,3, 48,1);
// A one-entry table, so every patrol here is index 99, "venge thralls".
zone(KenshiBiomeType.VENGE, 99,40);
// A single weight-1 entry, so every draw returns index 31, "Holy nation robot".
zone(KenshiBiomeType.WEND, 31,1);
    }
}
