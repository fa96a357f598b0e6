/*
 * Places the world's named settlements and the small outposts around them, deterministically from
 * a seed and the terrain height function. named() samples a coarse grid and buckets the points by
 * biome. It then walks the NAMED table in priority order and, for each entry, searches that
 * biome's points for one that is high enough, not too coastal, clear of cities already placed and
 * as flat as it can find. Villages are built afterwards from that named list: cities of some
 * factions get one to three outposts in rings around them. Both results live in volatile static
 * caches for one seed at a time, and villages are also indexed by VILLAGE_CELL grid cell for the
 * lookup methods.
 */
package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared by every caller. Asking for a seed other than the cached one
 * rebuilds and replaces both the named list and the village data.
 */
public final class CitySites {

    private CitySites() {}

    /**
     * Side length of the square cells that villages are grouped by, in the same units as city
     * coordinates. A village belongs to the cell holding its centre, found with floorDiv, so
     * negative coordinates fall in negative cells.
     */
    public static final int VILLAGE_CELL = 1500;

    /**
     * Extra clearance between the edges of two named cities, on top of their two radii. Like the
     * scan radius and step, the base value goes through WorldScale.stretch.
     */
    private static final long CITY_GAP = WorldScale.stretch(80L);

    /**
     * Used in place of CITY_GAP only while placing a Valkyrie site, and only if it is the larger
     * value. Other sites tested against an already placed Valkyrie site still use CITY_GAP.
     */
    private static final long VALKYRIE_SPACING = 900;

    /**
     * Biomes that count as water in the four-way coast probe of named(). Each probe point that
     * lands in one of them adds one ocean side.
     */
    private static final EnumSet<KenshiBiomeType> COAST_EXCLUDED = EnumSet.of(
            KenshiBiomeType.OCEAN, KenshiBiomeType.FORBIDDEN_ISLE);

    /**
     * In these biomes a site may still be placed with up to two of its four probes in
     * COAST_EXCLUDED. Every other biome allows none.
     */
    private static final EnumSet<KenshiBiomeType> ISLAND_ZONES = EnumSet.of(
            KenshiBiomeType.FOG_ISLANDS, KenshiBiomeType.FISHMAN_ISLAND, KenshiBiomeType.RAPTOR_ISLAND);

    /**
     * No village centre may land in these biomes. An attempt that lands in one is dropped and a
     * new angle and distance are tried.
     */
    private static final EnumSet<KenshiBiomeType> VILLAGE_EXCLUDED = EnumSet.of(
            KenshiBiomeType.OCEAN, KenshiBiomeType.FORBIDDEN_ISLE, KenshiBiomeType.ROYAL_VALLEY,
            KenshiBiomeType.REBIRTH, KenshiBiomeType.WEND, KenshiBiomeType.HIGH_BONEFIELDS,
            KenshiBiomeType.THE_CRAGS, KenshiBiomeType.SPINE_CANYON, KenshiBiomeType.ARACH,
            KenshiBiomeType.THE_CRATER, KenshiBiomeType.GREYSHELF);

    // Cities placed first, in this order, so they get the best spots.
    private static final List<String> PRIORITY_CITIES = List.of(
            "The Hub", "Squin", "Admag", "Stack", "Mongrel", "Blister Hill", "Heng", "Catun",
            "Sho-Battai", "Bark", "World's End", "Flats Lagoon");

    /**
     * Caps how many candidate points per site get a full ground profile. Points rejected earlier
     * by height, coast or spacing are not counted, so one site can still walk its biome's whole
     * point list.
     */
    private static final int MAX_PROFILED = 28;

    /**
     * A ground sample below this height counts as wet. It is also the floor for every stored flatY
     * and the minimum centre height for villages; named sites need 67.
     */
    private static final int WET_Y = 65;

    /**
     * Unlisted names get Integer.MAX_VALUE, so they sort after every listed city and are then
     * ordered only by the rank tie-break.
     */
    private static int priorityOf(String name) {
        int i = PRIORITY_CITIES.indexOf(name);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /**
     * Samples a 5x5 grid of heights over the square from -radius to +radius on both axes around
     * the centre. It returns the median height, the gap between the heights at the 90th and 10th
     * percentile positions, and how many samples lie below WET_Y.
     */
    private static Ground groundProfile(KenshiTerrainDensityFunction tdf, int cx, int cz, int radius) {
        final int N = 5;
        int[] h = new int[N * N];
        int wet = 0;
        int k = 0;
        for (int i = 0; i < N; i++) {
            // The multiply happens before the integer division. For radius 25 the offsets come out
            // as -25, -13, 0, 12, 25 because 50/4 truncates to 12 and 150/4 to 37.
            int sx = cx + (i * 2 * radius / (N - 1)) - radius;
            for (int j = 0; j < N; j++) {
                int sz = cz + (j * 2 * radius / (N - 1)) - radius;
                int y = tdf.surfaceHeightAt(sx, sz);
                if (y < WET_Y) wet++;
                h[k++] = y;
            }
        }
        // After one sort, the median and percentiles are plain index reads. With 25 samples the
        // median is h[12], and the spread is h[22] - h[2], since the int cast truncates 22.5 and
        // 2.5. The two lowest and two highest samples are therefore ignored, so a single spike or
        // pit does not widen the spread.
        java.util.Arrays.sort(h);
        int median = h[h.length / 2];
        int spread = h[(int) (h.length * 0.9)] - h[(int) (h.length * 0.1)];
        return new Ground(median, spread, wet);
    }

    /**
     * Summary of one candidate point's ground. Its median becomes the site's flat height, raised
     * to WET_Y if lower.
     */
    private record Ground(int median, int spread, int wet) {

        /**
         * A flat-enough candidate has no wet sample and a spread of at most 6. Finding one ends
         * the candidate search for that site at once.
         */
        boolean flatEnough() { return wet == 0 && spread <= 6; }

        /**
         * Picks the better candidate by wet count first: fewer wet samples always wins, and spread
         * decides only when the wet counts are equal. Equal wet count and spread returns false, so
         * the candidate found earlier is kept.
         */
        boolean better(Ground o) {
            return wet != o.wet ? wet < o.wet : spread < o.spread;
        }
    }

    /**
     * flatY is the height the settlement is built at and is never below WET_Y. For named sites,
     * rank and radius come from the table; for outposts they come from a random roll. town is true
     * for named sites and false for outposts, and outposts take their parent city's faction.
     */
    public record City(String name, int cx, int cz, int flatY, int radius, int rank, boolean town, WorldFaction faction) {}

    /**
     * Cities of these factions roll two or three outposts.
     */
    private static final EnumSet<WorldFaction> STRONG_FACTIONS = EnumSet.of(
            WorldFaction.HOLY_NATION, WorldFaction.UNITED_CITIES, WorldFaction.SHEK_KINGDOM,
            WorldFaction.TECH_HUNTERS, WorldFaction.CAT_LON);

    /**
     * Cities of these factions roll one or two outposts. Any faction in neither set gets none.
     */
    private static final EnumSet<WorldFaction> FALLEN_FACTIONS = EnumSet.of(
            WorldFaction.SLAVE_TRADERS, WorldFaction.FOGMEN, WorldFaction.ANTI_SLAVERS,
            WorldFaction.NOMADS, WorldFaction.DEADCAT, WorldFaction.SWAMPERS, WorldFaction.SKELETONS,
            WorldFaction.CRAB_RAIDERS, WorldFaction.SKELETON_LEGION, WorldFaction.SKELETON_BANDITS,
            WorldFaction.HOLY_NATION_OUTLAWS, WorldFaction.MONGREL, WorldFaction.MERCENARY_GUILD,
            WorldFaction.REBEL_FARMERS, WorldFaction.REAVERS);

    /**
     * Tier 0 makes rollVillageCount return zero before any hashing, so null and unlisted factions
     * never get outposts.
     */
    private static int villageTier(WorldFaction f) {
        if (f == null) return 0;
        if (STRONG_FACTIONS.contains(f)) return 2;
        if (FALLEN_FACTIONS.contains(f)) return 1;
        return 0;
    }

    /**
     * Each row holds a name, the biome the site must lie in, a base rank and the owning faction.
     * named() casts the columns by position, so every row needs these four types in this order.
     * Each row's biome is also the only biome whose scan points that site can use.
     */
    private static final Object[][] NAMED = {

        {"The Hub", KenshiBiomeType.BORDER_ZONE, 70, WorldFaction.HOLY_NATION_OUTLAWS},
        {"Squin", KenshiBiomeType.BORDER_ZONE, 72, WorldFaction.SHEK_KINGDOM},
        {"Drifter's Last", KenshiBiomeType.THE_HOOK, 48, WorldFaction.UNITED_CITIES},
        {"The Great Fortress", KenshiBiomeType.STENN_DESERT, 70, WorldFaction.SHEK_KINGDOM},
        {"Stoat", KenshiBiomeType.GREAT_DESERT, 56, WorldFaction.UNITED_CITIES},
        {"Stack", KenshiBiomeType.OKRANS_GULF, 64, WorldFaction.HOLY_NATION},
        {"Trader's Edge", KenshiBiomeType.HENG, 58, WorldFaction.UNITED_CITIES},
        {"Bad Teeth", KenshiBiomeType.OKRANS_PRIDE, 74, WorldFaction.HOLY_NATION},
        {"Blister Hill", KenshiBiomeType.OKRANS_PRIDE, 90, WorldFaction.HOLY_NATION},
        {"Bark", KenshiBiomeType.GREAT_DESERT, 60, WorldFaction.UNITED_CITIES},
        {"Okran's Shield", KenshiBiomeType.ARM_OF_OKRAN, 58, WorldFaction.HOLY_NATION},
        {"Rebirth", KenshiBiomeType.REBIRTH, 56, WorldFaction.HOLY_NATION},

        {"Heng", KenshiBiomeType.HENG, 88, WorldFaction.UNITED_CITIES},
        {"Sho-Battai", KenshiBiomeType.GREAT_DESERT, 70, WorldFaction.UNITED_CITIES},
        {"Heft", KenshiBiomeType.HENG, 76, WorldFaction.UNITED_CITIES},
        {"Admag", KenshiBiomeType.STENN_DESERT, 70, WorldFaction.SHEK_KINGDOM},
        {"Catun", KenshiBiomeType.BONEFIELDS, 64, WorldFaction.UNITED_CITIES},
        {"Clownsteady", KenshiBiomeType.THE_HOOK, 56, WorldFaction.UNITED_CITIES},
        {"Bast", KenshiBiomeType.BAST, 56, WorldFaction.UNITED_CITIES},
        {"Drin", KenshiBiomeType.BAST, 46, WorldFaction.UNITED_CITIES},
        {"World's End", KenshiBiomeType.ARM_OF_OKRAN, 70, WorldFaction.TECH_HUNTERS},
        {"Black Scratch", KenshiBiomeType.THE_OUTLANDS, 60, WorldFaction.TECH_HUNTERS},
        {"Brink", KenshiBiomeType.STORMGAP_COAST, 50, WorldFaction.UNITED_CITIES},
        {"Mongrel", KenshiBiomeType.FOG_ISLANDS, 64, WorldFaction.MONGREL},
        {"Black Desert City", KenshiBiomeType.DEADLANDS, 70, WorldFaction.SKELETONS},
        {"Flats Lagoon", KenshiBiomeType.FLAT_LAGOON, 70, WorldFaction.TECH_HUNTERS},
        {"Mud Town", KenshiBiomeType.SWAMP, 52, WorldFaction.SWAMPERS},
        {"Shark", KenshiBiomeType.SWAMP, 56, WorldFaction.SWAMPERS},
        {"Mourn", KenshiBiomeType.BONEFIELDS, 60, WorldFaction.TECH_HUNTERS},
        {"Port North", KenshiBiomeType.GREAT_DESERT, 50, WorldFaction.SLAVE_TRADERS},
        {"Crab Town", KenshiBiomeType.THE_PITS_EAST, 52, WorldFaction.CRAB_RAIDERS},
        {"Port South", KenshiBiomeType.GREAT_DESERT, 50, WorldFaction.SLAVE_TRADERS},
        {"Eyesocket", KenshiBiomeType.STORMGAP_COAST, 52, WorldFaction.SLAVE_TRADERS},
        {"Spring", KenshiBiomeType.STOBES_GAMBLE, 46, WorldFaction.ANTI_SLAVERS},

        {"Last Stand", KenshiBiomeType.SPIDER_PLAINS, 46, WorldFaction.SHEK_KINGDOM},
        {"Cat-Lon's Throne", KenshiBiomeType.ASHLANDS, 72, WorldFaction.CAT_LON},
        {"Southern Hive", KenshiBiomeType.ROYAL_VALLEY, 64, WorldFaction.SOUTHERN_HIVE},
        {"Hive Village", KenshiBiomeType.VAIN, 40, WorldFaction.WESTERN_HIVE},
        {"Distant Hive Village", KenshiBiomeType.SINKUUN, 36, WorldFaction.WESTERN_HIVE},
        {"Fishing Village", KenshiBiomeType.NORTHERN_COAST, 38, WorldFaction.DEADCAT},
        {"Gatherer Village", KenshiBiomeType.DREG, 36, WorldFaction.DEADCAT},
        {"Old Village", KenshiBiomeType.CANNIBAL_PLAINS, 36, WorldFaction.DEADCAT},
        {"Ghost Village", KenshiBiomeType.NORTHERN_COAST, 34, WorldFaction.DEADCAT},
        {"Swamp Village", KenshiBiomeType.SWAMP, 42, WorldFaction.SWAMPERS},
        {"Grayflayer Village", KenshiBiomeType.SWAMP, 38, WorldFaction.SWAMPERS},
        {"Settled Nomads", KenshiBiomeType.SHEM, 40, WorldFaction.NOMADS},
        {"Nomad Village", KenshiBiomeType.SHEM, 38, WorldFaction.NOMADS},
        {"Flotsam Village", KenshiBiomeType.HIDDEN_FOREST, 44, WorldFaction.ANTI_SLAVERS},
        {"Slave Farm", KenshiBiomeType.HENG, 44, WorldFaction.SLAVE_TRADERS},
        {"Slave Markets", KenshiBiomeType.SOUTH_WETLANDS, 46, WorldFaction.SLAVE_TRADERS},
        {"Berserker Village", KenshiBiomeType.SPIDER_PLAINS, 44, WorldFaction.BERSERKERS},
        {"Cannibal Capital", KenshiBiomeType.CANNIBAL_PLAINS, 52, WorldFaction.CANNIBALS},
        {"First Village", KenshiBiomeType.DARKFINGER, 38, WorldFaction.CANNIBALS},
        {"Scraphouse", KenshiBiomeType.THE_BLACK_DESERT, 40, WorldFaction.SKELETONS},
        {"Okran's Fist", KenshiBiomeType.ARM_OF_OKRAN, 56, WorldFaction.HOLY_NATION},
        {"Cannibal Village 2", KenshiBiomeType.THE_OUTLANDS, 44, WorldFaction.CANNIBALS},
        {"Empty Ruin", KenshiBiomeType.ASHLANDS, 34, WorldFaction.CAT_LON},
        {"Dust Bandit Camp", KenshiBiomeType.GREY_DESERT, 44, WorldFaction.DUST_BANDITS},
        {"Farming Village", KenshiBiomeType.STORMGAP_COAST, 44, WorldFaction.UNITED_CITIES},
        {"Lab Ruin", KenshiBiomeType.THE_CRATER, 34, WorldFaction.ANCIENT_RUINS},
        {"Camp- Cannibal Hunters", KenshiBiomeType.PURPLE_SANDS, 44, WorldFaction.CANNIBAL_HUNTERS},
        {"Blood Bandit Camp", KenshiBiomeType.SPINE_CANYON, 44, WorldFaction.BLOODRAIDERS},
        {"Slaver Camp", KenshiBiomeType.VENGE, 44, WorldFaction.SLAVE_TRADERS},
        {"Wolf Den", KenshiBiomeType.SONOROUS_DARK, 34, WorldFaction.WILDLIFE},
        {"Stone Camp", KenshiBiomeType.GREAT_DESERT, 44, WorldFaction.SLAVE_TRADERS},
        {"Abandoned Town", KenshiBiomeType.THE_HOOK, 44, WorldFaction.UNITED_CITIES},
        {"Ancient Tech Lab", KenshiBiomeType.THE_GRID, 34, WorldFaction.ANCIENT_RUINS},
        {"Mercenary base", KenshiBiomeType.THE_PITS, 54, WorldFaction.MERCENARY_GUILD},
        {"Cannibal Village", KenshiBiomeType.CANNIBAL_PLAINS, 44, WorldFaction.CANNIBALS},
        {"Skinhouse HQ", KenshiBiomeType.SONOROUS_DARK, 54, WorldFaction.SKIN_BANDITS},
        {"Tengu's Vault", KenshiBiomeType.SKIMSANDS, 40, WorldFaction.UNITED_CITIES},
        {"Manhunter Base", KenshiBiomeType.THE_HOOK, 54, WorldFaction.MANHUNTERS},
        {"Ska", KenshiBiomeType.SINKUUN, 40, WorldFaction.UNITED_CITIES},
        {"Military Outpost", KenshiBiomeType.VAIN, 44, WorldFaction.UNITED_CITIES},
        {"Tiny Settlement", KenshiBiomeType.BORDER_ZONE, 44, WorldFaction.HOLY_NATION},
        {"Holy Mines", KenshiBiomeType.SKINNERS_ROAM, 40, WorldFaction.HOLY_NATION},
        {"Holy Farm", KenshiBiomeType.OKRANS_VALLEY, 44, WorldFaction.HOLY_NATION},
        {"Holy Military Base", KenshiBiomeType.OKRANS_GULF, 54, WorldFaction.HOLY_NATION},

        {"Lost Town", KenshiBiomeType.HOWLER_MAZE, 44, WorldFaction.CRAB_RAIDERS},
        {"Archive Town", KenshiBiomeType.HOWLER_MAZE, 44, WorldFaction.CAT_LON},
        {"Looted Ruins", KenshiBiomeType.HOWLER_MAZE, 34, WorldFaction.CAT_LON},
        {"Ravaged Hamlet", KenshiBiomeType.BAST, 40, WorldFaction.UNITED_CITIES},
        {"Guard Outpost", KenshiBiomeType.BAST, 44, WorldFaction.UNITED_CITIES},
        {"Stone Rat Village", KenshiBiomeType.SWAMP, 44, WorldFaction.HOUNDS},
        {"Rot", KenshiBiomeType.SWAMP, 40, WorldFaction.HOUNDS},
        {"Western Hive", KenshiBiomeType.VAIN, 40, WorldFaction.WESTERN_HIVE},
        {"Reaver Camp", KenshiBiomeType.THE_OUTLANDS, 44, WorldFaction.REAVERS},
        {"Crab Village", KenshiBiomeType.GREENBEACH, 44, WorldFaction.CRAB_RAIDERS},
        {"Cactus Den", KenshiBiomeType.SPINE_CANYON, 34, WorldFaction.SAND_NINJAS},
        {"Fish Isle", KenshiBiomeType.FISHMAN_ISLAND, 34, WorldFaction.FISHMEN},
        {"Island Lab", KenshiBiomeType.FISHMAN_ISLAND, 34, WorldFaction.FISHMEN},
        {"Exile Camp", KenshiBiomeType.STENN_DESERT, 44, WorldFaction.BAND_OF_BONES},
        {"New Kralia", KenshiBiomeType.STENN_DESERT, 40, WorldFaction.KRALS_CHOSEN},
        {"Black Dog HQ", KenshiBiomeType.THE_OUTLANDS, 54, WorldFaction.BLACK_DOG},
        {"Cult Village", KenshiBiomeType.STORMGAP_COAST, 44, WorldFaction.SLAVE_TRADERS},
        {"Ruined Tower", KenshiBiomeType.FLOODLANDS, 34, WorldFaction.ANCIENT_RUINS},
        {"Holy Mine Ruin", KenshiBiomeType.SKINNERS_ROAM, 34, WorldFaction.HOLY_NATION},
        {"White Eyebrow Camp", KenshiBiomeType.VAIN, 44, WorldFaction.WHITE_EYEBROW_CLAN},
        {"Fog Deathyard", KenshiBiomeType.FOG_ISLANDS, 40, WorldFaction.FOGMEN},
        {"Deadhive Overrun", KenshiBiomeType.OKRANS_GULF, 40, WorldFaction.FOGMEN},
        {"Goat Herder's Camp", KenshiBiomeType.SKIMSANDS, 44, WorldFaction.NOMADS},
        {"Burn's Tower", KenshiBiomeType.FLOODLANDS, 34, WorldFaction.SKELETONS},
        {"Flotsam Safehouse", KenshiBiomeType.REBIRTH, 40, WorldFaction.ANTI_SLAVERS},
        {"Drowned Ruins", KenshiBiomeType.REBIRTH, 34, WorldFaction.SKELETONS},
        {"Empty Ruins", KenshiBiomeType.FLOODLANDS, 34, WorldFaction.NO_FACTION},
        {"River Nest", KenshiBiomeType.GREY_DESERT, 34, WorldFaction.WILDLIFE},
        {"Fallen Tower", KenshiBiomeType.ARACH, 34, WorldFaction.ANCIENT_RUINS},
        {"Scout Post", KenshiBiomeType.HIDDEN_FOREST, 34, WorldFaction.ANTI_SLAVERS},
        {"Suspicious Lab", KenshiBiomeType.FLOODLANDS, 34, WorldFaction.CANNIBALS},
        {"Post-Ancient Workshop", KenshiBiomeType.PURPLE_SANDS, 34, WorldFaction.ANCIENT_RUINS},
        {"Ruined Holy Outpost", KenshiBiomeType.BORDER_ZONE, 44, WorldFaction.HOLY_NATION},
        {"Lost Armoury", KenshiBiomeType.DEADLANDS, 40, WorldFaction.CAT_LON},
        {"Lost Library", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Raptor Island", KenshiBiomeType.FOG_ISLANDS, 40, WorldFaction.SWAMP_RAPTORS},
        {"Old Empire Watchtower", KenshiBiomeType.LEVIATHAN_COAST, 34, WorldFaction.CAT_LON},
        {"Nest", KenshiBiomeType.LEVIATHAN_COAST, 60, WorldFaction.VALKYRIES},
        {"Eyrie", KenshiBiomeType.LEVIATHAN_COAST, 46, WorldFaction.VALKYRIES},
        {"Nomads", KenshiBiomeType.THE_OUTLANDS, 40, WorldFaction.NOMADS},
        {"Armoury Ruin", KenshiBiomeType.CANNIBAL_PLAINS, 34, WorldFaction.CAT_LON},
        {"Swamp Raptor Nest", KenshiBiomeType.SWAMP, 34, WorldFaction.SWAMP_CREATURES},
        {"Tower Of Ninjas", KenshiBiomeType.BORDER_ZONE, 34, WorldFaction.BLACK_DRAGON_NINJAS},
        {"Cannibals", KenshiBiomeType.CANNIBAL_PLAINS, 40, WorldFaction.CANNIBALS},
        {"Waystation", KenshiBiomeType.BORDER_ZONE, 40, WorldFaction.TECH_HUNTERS},
        {"Black Dragon Camp", KenshiBiomeType.BORDER_ZONE, 44, WorldFaction.BLACK_DRAGON_NINJAS},
        {"Rebel Base", KenshiBiomeType.BORDER_ZONE, 54, WorldFaction.HOLY_NATION_OUTLAWS},
        {"Leaning Tower", KenshiBiomeType.FLOODLANDS, 34, WorldFaction.NO_FACTION},
        {"Dust King Tower", KenshiBiomeType.BORDER_ZONE, 34, WorldFaction.DUST_BANDITS},
        {"Farm Ruin", KenshiBiomeType.THE_HOOK, 44, WorldFaction.UNITED_CITIES},
        {"Shek Ruins", KenshiBiomeType.STENN_DESERT, 34, WorldFaction.SHEK_KINGDOM},
        {"Empty Lab", KenshiBiomeType.THE_CRATER, 34, WorldFaction.ANCIENT_RUINS},
        {"Throne of the Bugmaster", KenshiBiomeType.ARACH, 40, WorldFaction.SPIDERS},
        {"Old Frontlines", KenshiBiomeType.SPIDER_PLAINS, 40, WorldFaction.SHEK_KINGDOM},
        {"Workshop Complex", KenshiBiomeType.THE_GRID, 34, WorldFaction.ANCIENT_RUINS},
        {"Red Sabre Hideout", KenshiBiomeType.SWAMP, 34, WorldFaction.RED_SABRES},
        {"Swamped Lab", KenshiBiomeType.SWAMP, 34, WorldFaction.ANCIENT_RUINS},
        {"Bounty Hunter Camp", KenshiBiomeType.WATCHERS_RIM, 44, WorldFaction.BOUNTY_HUNTERS},
        {"Mercenary Camp", KenshiBiomeType.VENGE, 44, WorldFaction.MERCENARY_GUILD},
        {"Narko's Trap", KenshiBiomeType.SKINNERS_ROAM, 40, WorldFaction.HOLY_NATION},
        {"Ancient Labs", KenshiBiomeType.THE_GRID, 34, WorldFaction.ANCIENT_RUINS},
        {"Infested Lab", KenshiBiomeType.SWAMP, 34, WorldFaction.ANCIENT_RUINS},
        {"Library Ruins", KenshiBiomeType.THE_HOOK, 34, WorldFaction.CAT_LON},
        {"Swamp Ninja Base", KenshiBiomeType.SWAMP, 54, WorldFaction.SWAMP_NINJAS},
        {"Tower of Fog", KenshiBiomeType.VAIN, 34, WorldFaction.FOGMEN},
        {"Watchtower", KenshiBiomeType.OKRANS_VALLEY, 34, WorldFaction.HOLY_NATION},
        {"Nowhere", KenshiBiomeType.SONOROUS_DARK, 40, WorldFaction.NO_FACTION},
        {"Lost Library Outpost", KenshiBiomeType.SWAMP, 44, WorldFaction.CAT_LON},
        {"Deadland Workshop", KenshiBiomeType.DEADLANDS, 34, WorldFaction.ANCIENT_RUINS},
        {"Fort Simion", KenshiBiomeType.SINKUUN, 40, WorldFaction.REBEL_FARMERS},
        {"Endin", KenshiBiomeType.BAST, 40, WorldFaction.UNITED_CITIES},
        {"Smugglers Bar", KenshiBiomeType.SHEM, 40, WorldFaction.GRAYFLAYERS},
        {"The Bastion", KenshiBiomeType.DARKFINGER, 40, WorldFaction.CANNIBAL_HUNTERS},
        {"Farm Ruins", KenshiBiomeType.OKRANS_VALLEY, 44, WorldFaction.HOLY_NATION},
        {"Gorillo Nest", KenshiBiomeType.CHEATERS_RUN, 34, WorldFaction.WILDLIFE},
        {"Ruined Farm", KenshiBiomeType.OKRANS_GULF, 44, WorldFaction.HOLY_NATION},
        {"Raided Caravan", KenshiBiomeType.GREAT_DESERT, 40, WorldFaction.UNITED_CITIES},
        {"Raider Camp", KenshiBiomeType.DARKFINGER, 44, WorldFaction.REBEL_FARMERS},
        {"Skimmer Nest", KenshiBiomeType.SKIMSANDS, 34, WorldFaction.WILDLIFE},
        {"Crab Nest", KenshiBiomeType.WATCHERS_RIM, 34, WorldFaction.CRAB_RAIDERS},
        {"Small Skimmer Nest", KenshiBiomeType.SKIMSANDS, 34, WorldFaction.WILDLIFE},
        {"Vagrant Camp", KenshiBiomeType.SHEM, 44, WorldFaction.UNITED_CITIES},
        {"Waystation Ruins", KenshiBiomeType.VENGE, 34, WorldFaction.TECH_HUNTERS},
        {"Strange Camp", KenshiBiomeType.OBEDIENCE, 44, WorldFaction.GUTTERS},
        {"Crumbling Labs", KenshiBiomeType.STOBES_GAMBLE, 34, WorldFaction.ANCIENT_RUINS},
        {"Waystation Four", KenshiBiomeType.BONEFIELDS, 40, WorldFaction.TECH_HUNTERS},
        {"Southern Hive Village", KenshiBiomeType.ROYAL_VALLEY, 44, WorldFaction.SOUTHERN_HIVE},
        {"Old Empire Supply Outpost", KenshiBiomeType.SNIPER_VALLEY, 44, WorldFaction.CAT_LON},
        {"Hiver-Claimed Armoury", KenshiBiomeType.GREYSHELF, 40, WorldFaction.SOUTHERN_HIVE},
        {"Iron HQ", KenshiBiomeType.THE_CRAGS, 54, WorldFaction.SKELETON_BANDITS},
        {"Lost Armour Store", KenshiBiomeType.STOBES_GAMBLE, 40, WorldFaction.CAT_LON},
        {"Dead Workshop", KenshiBiomeType.THE_PITS_EAST, 34, WorldFaction.ANCIENT_RUINS},
        {"Spider Factory", KenshiBiomeType.FORBIDDEN_ISLE, 54, WorldFaction.OLD_MACHINES},
        {"The Old Prison", KenshiBiomeType.BONEFIELDS, 54, WorldFaction.GORRILLO_BANDITS},
        {"Empire Village", KenshiBiomeType.GREAT_DESERT, 44, WorldFaction.UNITED_CITIES},
        {"Ashland Dome III", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Tower Of Goats", KenshiBiomeType.SINKUUN, 34, WorldFaction.WILDLIFE},
        {"Dead Fishing Village", KenshiBiomeType.CHEATERS_RUN, 44, WorldFaction.FISHER},
        {"Reprogramming Workshop", KenshiBiomeType.DEADLANDS, 34, WorldFaction.BROKEN_ONES},
        {"Boneyard Wolf Den", KenshiBiomeType.BONEFIELDS, 34, WorldFaction.WILDLIFE},
        {"Horrible Ruin", KenshiBiomeType.CHEATERS_RUN, 34, WorldFaction.DEADCAT},
        {"Skinhouse", KenshiBiomeType.SONOROUS_DARK, 40, WorldFaction.SKIN_BANDITS},
        {"Police Barracks", KenshiBiomeType.CHEATERS_RUN, 40, WorldFaction.CAT_LON},
        {"Tower of Spiders", KenshiBiomeType.STOBES_GARDEN, 34, WorldFaction.ANCIENT_RUINS},
        {"Tower of Abuse", KenshiBiomeType.VENGE, 34, WorldFaction.THRALL_MASTERS},
        {"Ark", KenshiBiomeType.STOBES_GARDEN, 40, WorldFaction.REAVERS},
        {"Old Control Tower", KenshiBiomeType.VENGE, 34, WorldFaction.SCAVENGERS},
        {"Ruined Control Tower", KenshiBiomeType.VENGE, 34, WorldFaction.ANCIENT_RUINS},
        {"The Forgotten Throne", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Fort Mirage", KenshiBiomeType.GREAT_DESERT, 40, WorldFaction.UNITED_HEROES_LEAGUE},
        {"Gurgler Nest", KenshiBiomeType.FISHMAN_ISLAND, 34, WorldFaction.FISHMEN},
        {"Sniper Tower", KenshiBiomeType.THE_PITS, 34, WorldFaction.SKELETON_LEGION},
        {"Expedition 5", KenshiBiomeType.ASHLANDS, 40, WorldFaction.TECH_HUNTERS},
        {"Fog Deathyard Invasion", KenshiBiomeType.THE_UNWANTED_ZONE, 40, WorldFaction.FOGMEN},
        {"Deadhive Overrun West", KenshiBiomeType.FOG_ISLANDS, 40, WorldFaction.FOGMEN},
        {"Deadhive Overrun South", KenshiBiomeType.THE_UNWANTED_ZONE, 40, WorldFaction.FOGMEN},
        {"Fort Yabuta", KenshiBiomeType.SINKUUN, 40, WorldFaction.YABUTA_OUTLAWS},
        {"Expedition 4", KenshiBiomeType.STOBES_GARDEN, 40, WorldFaction.TECH_HUNTERS},
        {"Settled Nomad Village", KenshiBiomeType.DREG, 44, WorldFaction.NOMADS},
        {"Free Settlement", KenshiBiomeType.STOBES_GAMBLE, 44, WorldFaction.UNITED_CITIES},
        {"Barrier Tower", KenshiBiomeType.SONOROUS_DARK, 34, WorldFaction.SKELETON_LEGION},
        {"Secret Drug Farm", KenshiBiomeType.STOBES_GAMBLE, 44, WorldFaction.BLACKSHIFTERS},
        {"Cat-Lon's Exile", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"The Free City", KenshiBiomeType.HIDDEN_FOREST, 40, WorldFaction.ANTI_SLAVERS},
        {"Ashland Dome I", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Ashland Dome Ruin", KenshiBiomeType.ASHLANDS, 34, WorldFaction.ANCIENT_RUINS},
        {"Cannibal Infestation", KenshiBiomeType.GREAT_DESERT, 40, WorldFaction.CANNIBALS},
        {"Fogman Nest Invasion", KenshiBiomeType.OKRANS_GULF, 34, WorldFaction.FOGMEN},
        {"Ashland Dome II", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Ashland Dome IV", KenshiBiomeType.ASHLANDS, 40, WorldFaction.CAT_LON},
        {"Slave Farm South", KenshiBiomeType.THE_HOOK, 44, WorldFaction.SLAVE_TRADERS},
        {"South Stone Camp", KenshiBiomeType.HENG, 44, WorldFaction.SLAVE_TRADERS},
    };

    /**
     * named() skips these names and counts them in its skipped total. A name matches only if it is
     * spelled exactly as in NAMED.
     */
    private static final Set<String> UNPLACED = Set.of(
        "Cannibal Village 2", "Empty Ruin", "Dust Bandit Camp", "Camp- Cannibal Hunters",
        "Slaver Camp", "Wolf Den", "Ancient Tech Lab", "Mercenary base", "Ska", "Military Outpost",
        "White Eyebrow Camp", "Goat Herder's Camp", "River Nest", "Lost Library", "Nomads",
        "Swamp Raptor Nest", "Farm Ruin", "Mercenary Camp", "Ancient Labs", "Nowhere",
        "Gorillo Nest", "Ruined Farm", "Raided Caravan", "Raider Camp", "Skimmer Nest", "Crab Nest",
        "Small Skimmer Nest", "Vagrant Camp", "Strange Camp", "Waystation Four", "Gurgler Nest",
        "Fog Deathyard Invasion", "Deadhive Overrun West", "Deadhive Overrun South", "The Free City"
    );

    /**
     * The last named-site list and the seed it belongs to. NAMED_HAS stays false until the first
     * build or adoptPersisted, so a seed of 0 is never mistaken for a cached one.
     */
    private static volatile List<City> NAMED_CACHE;
    private static volatile long NAMED_SEED;
    private static volatile boolean NAMED_HAS = false;

    /**
     * The flat village list and its seed. The matching VILLAGE_LIST_HAS flag is declared further
     * down.
     */
    private static volatile List<City> VILLAGE_LIST_CACHE;
    private static volatile long VILLAGE_LIST_SEED;

    /**
     * Reads the 16 bits of h starting at shift and scales them to 0..1 inclusive: all-zero bits
     * give 0.0 and 0xFFFF gives exactly 1.0. Using different shifts draws several separate values
     * from one hash.
     */
    private static double u01(long h, int shift) {
        return ((h >>> shift) & 0xFFFF) / 65535.0;
    }

    /**
     * Two xor-shift and multiply rounds, then a final xor-shift. Close inputs such as consecutive
     * indexes give unrelated outputs, and every seed-driven choice in this class goes through it.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Installs a stored list as the named cache for seed, so named() returns it instead of
     * scanning while RoadNetwork.USE_CACHE is on. It holds the class lock that named() builds
     * under, so it cannot interleave with a build. List.copyOf keeps an unmodifiable list.
     */
    public static synchronized void adoptPersisted(long seed, List<City> stored) {
        NAMED_CACHE = List.copyOf(stored);
        NAMED_SEED = seed;
        NAMED_HAS = true;
    }

    /**
     * True only when a named list for exactly this seed is held, whether it was built or adopted.
     * Unlike named(), it ignores RoadNetwork.USE_CACHE.
     */
    public static boolean hasNamed(long seed) {
        return NAMED_HAS && NAMED_SEED == seed;
    }

    /**
     * Checks the cache once without the lock and again inside it, so threads that arrive together
     * for a new seed wait for one build and then reuse it. With RoadNetwork.USE_CACHE off, both
     * checks fail and every call rebuilds and replaces the cache.
     */
    public static List<City> named(long seed, KenshiTerrainDensityFunction tdf) {
        if (RoadNetwork.USE_CACHE && NAMED_HAS && NAMED_SEED == seed) return NAMED_CACHE;
        synchronized (CitySites.class) {
        if (RoadNetwork.USE_CACHE && NAMED_HAS && NAMED_SEED == seed) return NAMED_CACHE;
        long t0 = System.nanoTime();

        // Buckets every grid point by the biome found there, and each bucket keeps the row-by-row
        // scan order that the index arithmetic below walks through. Biomes that no grid point hits
        // never get a bucket.
        EnumMap<KenshiBiomeType, List<int[]>> cand = new EnumMap<>(KenshiBiomeType.class);
        final int SCAN_R = WorldScale.stretch(3900);
        final int SCAN_STEP = WorldScale.stretch(110);
        for (int z = -SCAN_R; z <= SCAN_R; z += SCAN_STEP) {
            for (int x = -SCAN_R; x <= SCAN_R; x += SCAN_STEP) {
                KenshiBiomeType b = KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, x, z);
                cand.computeIfAbsent(b, k -> new ArrayList<>()).add(new int[]{ x, z });
            }
        }

        List<City> out = new ArrayList<>();
        // Counts, per biome, how many table entries have reached placement so far. This count sets
        // where each entry starts in its biome's point list.
        EnumMap<KenshiBiomeType, Integer> used = new EnumMap<>(KenshiBiomeType.class);
        int skipped = 0;
        int noSpotSkipped = 0;

        // Valkyrie sites go last; the rest by priority, then by descending rank.
        List<Object[]> ordered = new ArrayList<>(Arrays.asList(NAMED));
        // List.sort is stable, so entries tied on Valkyrie status, priority and base rank keep
        // their table order. The base rank tie-break reads def[2] before it is scaled.
        ordered.sort((left, right) -> {
            boolean vx = left[3] == WorldFaction.VALKYRIES;
            boolean vy = right[3] == WorldFaction.VALKYRIES;
            if (vx != vy) return vx ? 1 : -1;
            int px = priorityOf((String) left[0]);
            int py = priorityOf((String) right[0]);
            if (px != py) return Integer.compare(px, py);
            return Integer.compare((Integer) right[2], (Integer) left[2]);
        });
        for (Object[] def : ordered) {
            String name = (String) def[0];
            // Skipping here happens before the per-biome counter is bumped, so unplaced names do
            // not shift where other sites of the same biome start.
            if (UNPLACED.contains(name)) { skipped++; continue; }
            KenshiBiomeType b = (KenshiBiomeType) def[1];
            // Scales the base rank by 3/2 with integer division, so 70 becomes 105 and 45 becomes
            // 67.
            int rank = ((Integer) def[2]) * 3 / 2;
            int radius = CityPlan.settlementRadius(rank, true);
            WorldFaction faction = (WorldFaction) def[3];
            List<int[]> pts = cand.get(b);
            // An entry whose biome had no grid point is dropped here without being counted in
            // either skip total of the log line.
            if (pts == null || pts.isEmpty()) continue;
            // n is 1 for a biome's first entry, 2 for its second, and so on. It is incremented
            // even when that entry later finds no spot.
            int n = used.merge(b, 1, Integer::sum);

            // The start index is n * 2654435761 plus a jitter that depends on the seed and the
            // biome. With 100 points and no jitter, n = 1 starts at index 61 and n = 2 at index
            // 22. If the sum overflows it simply wraps, and floorMod still gives an index in
            // 0..size-1.
            long spread = (long) n * 2654435761L;
            long jitter = mix(seed ^ b.ordinal() * 0x9E3779B97F4A7C15L);
            int[] p = null;
            Ground bestGround = null;
            int profiled = 0;
            // Each attempt moves one point past the start and wraps at the end, so each point of
            // the biome is tried at most once per site.
            for (int attempt = 0; attempt < pts.size(); attempt++) {
                int tryIdx = Math.floorMod(spread + jitter + attempt, pts.size());
                int[] tp = pts.get(tryIdx);

                int ty = tdf.surfaceHeightAt(tp[0], tp[1]);
                // The centre must reach 67, two above WET_Y, before any costlier test is run.
                if (ty < 67) continue;

                // Probes four points at half the radius in the four axis directions and counts
                // those in COAST_EXCLUDED. An ordinary site with even one probe on water is
                // rejected; an island-zone site is rejected only with three or four.
                int oceanSides = 0;
                int halfR = radius / 2;
                int allowSides = ISLAND_ZONES.contains(b) ? 2 : 0;
                for (int[] dir : new int[][]{{halfR,0},{-halfR,0},{0,halfR},{0,-halfR}}) {
                    KenshiBiomeType eb = KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, tp[0] + dir[0], tp[1] + dir[1]);
                    if (COAST_EXCLUDED.contains(eb)) oceanSides++;
                }
                if (oceanSides > allowSides) continue;

                // Checks spacing against every named city already placed: the two centres must be
                // at least both radii plus the gap apart. Squared longs are compared, so no square
                // root is needed and int products cannot overflow. For example, a placed radius of
                // 60 and a new radius of 50 need a distance of at least 110 + CITY_GAP.
                boolean spacingOk = true;
                boolean valk = faction == WorldFaction.VALKYRIES;
                for (City placed : out) {
                    long ddx = placed.cx() - tp[0];
                    long ddz = placed.cz() - tp[1];
                    long minSep = (long) placed.radius() + radius + (valk
                            ? Math.max(CITY_GAP, VALKYRIE_SPACING) : CITY_GAP);
                    if (ddx * ddx + ddz * ddz < minSep * minSep) { spacingOk = false; break; }
                }
                if (!spacingOk) continue;

                // Only points that pass the cheaper tests pay for the 25 height samples.
                Ground g = groundProfile(tdf, tp[0], tp[1], radius);
                if (bestGround == null || g.better(bestGround)) { bestGround = g; p = tp; }
                // The search stops after MAX_PROFILED profiles or at the first flat-enough point.
                // Otherwise it keeps walking and holds on to the best ground seen so far.
                if (++profiled >= MAX_PROFILED || g.flatEnough()) break;
            }
            // No point of the biome passed the height, coast and spacing tests. The entry is
            // counted and dropped, and it places no city that later entries would have to keep
            // clear of.
            if (p == null) { noSpotSkipped++; continue; }
            Ground g = bestGround != null ? bestGround : groundProfile(tdf, p[0], p[1], radius);
            out.add(new City(name, p[0], p[1], Math.max(g.median(), WET_Y), radius, rank, true, faction));
        }
        // Publishes the list, then the seed, then the flag, all to volatile fields read by the
        // unlocked fast path.
        NAMED_CACHE = out;
        NAMED_SEED = seed;
        NAMED_HAS = true;
        // skipped counts UNPLACED names, and noSpotSkipped counts entries whose biome had points
        // but none of them passed the tests.
        AlviDor.LOGGER.info("[CitySites] placed {} named cities in {} ms ({} skipped: регион не подтверждён, {} skipped: не нашлось места с учётом spacing/берега)",
                out.size(), (System.nanoTime() - t0) / 1_000_000L, skipped, noSpotSkipped);
        return out;
        }
    }

    /**
     * Set only after VILLAGE_LIST_CACHE and VILLAGE_LIST_SEED have been written, and false until
     * the first village build.
     */
    private static volatile boolean VILLAGE_LIST_HAS = false;

    /**
     * Maps a packed cell key to the villages centred in that cell. It is cleared and refilled on
     * each rebuild, and its monitor guards village builds.
     */
    private static final ConcurrentHashMap<Long, List<City>> VILL_CACHE = new ConcurrentHashMap<>();

    /**
     * Minimum gap between the parent city's edge and a village's edge, before any lane offset is
     * added.
     */
    private static final int VILLAGE_GAP_MIN = 20;

    /**
     * Width of each ring band around a city: village i lies within band i past the parent's edge
     * plus the minimum gap.
     */
    private static final int VILLAGE_LANE_WIDTH =
            WorldScale.stretch(90);

    /**
     * Attempts allowed per village before giving up, so a city can end with fewer villages than it
     * rolled.
     */
    private static final int VILLAGE_MAX_ATTEMPTS = 48;

    /**
     * Returns every outpost for the seed, ordered by the parent's position in the named list and
     * then by village index.
     */
    public static List<City> allVillages(long seed, KenshiTerrainDensityFunction tdf) {
        ensureVillagesBuilt(seed, tdf);
        return VILLAGE_LIST_CACHE;
    }

    /**
     * Uses the same check, lock and recheck pattern as named(), but locks on VILL_CACHE.
     * buildVillages calls named(), so the named list is built or reused first.
     */
    private static void ensureVillagesBuilt(long seed, KenshiTerrainDensityFunction tdf) {
        if (RoadNetwork.USE_CACHE && VILLAGE_LIST_HAS && VILLAGE_LIST_SEED == seed) return;
        synchronized (VILL_CACHE) {
            if (RoadNetwork.USE_CACHE && VILLAGE_LIST_HAS && VILLAGE_LIST_SEED == seed) return;
            List<City> built = buildVillages(seed, tdf);
            VILL_CACHE.clear();
            for (City v : built) {
                // floorDiv rounds toward negative infinity: cx = -10 gives cell -1, cx = 1499
                // gives cell 0 and cx = 1500 gives cell 1.
                long gx = Math.floorDiv(v.cx(), VILLAGE_CELL);
                long gz = Math.floorDiv(v.cz(), VILLAGE_CELL);
                // The key puts gx in the high 32 bits and gz, masked, in the low 32, so a negative
                // gz cannot sign-extend over gx. For example, gx = 1 and gz = -1 give
                // 0x00000001FFFFFFFF.
                VILL_CACHE.computeIfAbsent(
                                (gx << 32) ^ (gz & 0xFFFFFFFFL),
                                k -> new ArrayList<>())
                        .add(v);
            }
            VILLAGE_LIST_CACHE = built;
            VILLAGE_LIST_SEED = seed;
            VILLAGE_LIST_HAS = true;
        }
    }

    /**
     * gx and gz are cell coordinates, not block coordinates. The result is the first village
     * stored for that cell, or null if the cell is empty or isContinents() is false.
     */
    public static City villageIn(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        if (!KenshiBiomeComputer.isContinents()) return null;
        List<City> l = villagesIn(seed, gx, gz, tdf);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * The key must be packed exactly as in ensureVillagesBuilt. An empty cell returns an immutable
     * empty list, as do all cells when isContinents() is false.
     */
    public static List<City> villagesIn(long seed, int gx, int gz, KenshiTerrainDensityFunction tdf) {
        if (!KenshiBiomeComputer.isContinents()) return List.of();
        ensureVillagesBuilt(seed, tdf);
        return VILL_CACHE.getOrDefault(((long) gx << 32) ^ (gz & 0xFFFFFFFFL), List.of());
    }

    /**
     * A point counts as near when it lies strictly inside the radius plus margin of any named city
     * or nearby village. A point exactly on that boundary returns false.
     */
    public static boolean isNearSettlement(long seed, KenshiTerrainDensityFunction tdf,
                                           double x, double z, double margin) {
        for (City c : named(seed, tdf)) {
            double dx = c.cx() - x, dz = c.cz() - z, r = c.radius() + margin;
            if (dx * dx + dz * dz < r * r) return true;
        }
        // The (int) cast truncates toward zero before floorDiv, so x = -0.5 lands in cell 0. Every
        // village of the 3x3 cells around the point's cell is tested, so a village centred across
        // a cell border still counts.
        int gx = Math.floorDiv((int) x, VILLAGE_CELL);
        int gz = Math.floorDiv((int) z, VILLAGE_CELL);
        // Checks the point's own cell and its eight neighbours.
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            for (City v : villagesIn(seed, gx + ox, gz + oz, tdf)) {
                double dx = v.cx() - x, dz = v.cz() - z, r = v.radius() + margin;
                if (dx * dx + dz * dz < r * r) return true;
            }
        }
        return false;
    }

    /**
     * Rolls a count for each named city in list order and places that many villages. placed grows
     * as it goes, so each later village keeps clear of earlier ones. cityIndex is the city's
     * position in the named list, so any change to which cities get placed changes the village
     * rolls.
     */
    private static List<City> buildVillages(long seed, KenshiTerrainDensityFunction tdf) {
        List<City> cities = named(seed, tdf);
        List<City> placed = new ArrayList<>();
        int cityIndex = 0;
        for (City city : cities) {
            int count = rollVillageCount(seed, cityIndex, city.faction());
            for (int i = 0; i < count; i++) {
                City v = placeOneVillage(seed, tdf, cities, placed, city, cityIndex, i);
                if (v != null) placed.add(v);
            }
            cityIndex++;
        }
        return placed;
    }

    /**
     * The coin flip uses bits 8..23 of a hash of the seed and the city index. Tier 1 gives 1 or 2
     * villages and tier 2 gives 2 or 3.
     */
    private static int rollVillageCount(long seed, int cityIndex, WorldFaction faction) {
        int tier = villageTier(faction);
        if (tier == 0) return 0;
        long h = mix(seed ^ cityIndex * 0xD1B54A32D192ED03L ^ 0x5E1AA5E1AA5EL);
        int base = tier == 1 ? 1 : 2;
        return base + (u01(h, 8) < 0.5 ? 0 : 1);
    }

    private static City placeOneVillage(long seed, KenshiTerrainDensityFunction tdf,
                                        List<City> namedCities, List<City> placedSoFar,
                                        City parent, int cityIndex, int villageIndex) {
        // Each seed, city and village index gets its own base hash. Each attempt rehashes it with
        // the attempt number, so retries give fresh positions while results still repeat for the
        // same seed.
        long baseH = mix(seed ^ cityIndex * 0x9E3779B97F4A7C15L
                       ^ villageIndex * 0xBF58476D1CE4E5B9L ^ 0xC17A5EEDL);
        for (int attempt = 0; attempt < VILLAGE_MAX_ATTEMPTS; attempt++) {
            long h = mix(baseH ^ attempt * 2685821657736338717L);
            // One hash supplies three values: the angle from bits 0..15, the band position from
            // bits 16..31 and the rank from bits 32..47. The rank therefore ranges from 45 to 60
            // inclusive.
            double angle = u01(h, 0) * Math.PI * 2.0;
            int rank = 45 + (int) (u01(h, 32) * 15.0);
            int r = CityPlan.settlementRadius(rank, false);
            // Example: with a parent radius of 80, a village radius of 30 and village index 1, the
            // distance falls between 130 + L and 130 + 2L, where L is VILLAGE_LANE_WIDTH.
            double dist = parent.radius() + r + VILLAGE_GAP_MIN
                        + villageIndex * VILLAGE_LANE_WIDTH
                        + u01(h, 16) * VILLAGE_LANE_WIDTH;
            int vx = parent.cx() + (int) Math.round(Math.cos(angle) * dist);
            int vz = parent.cz() + (int) Math.round(Math.sin(angle) * dist);

            // Tests are ordered cheapest first: excluded biome, then a centre below WET_Y, then
            // spacing.
            if (VILLAGE_EXCLUDED.contains(
                    KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, vx, vz))) continue;
            int y = tdf.surfaceHeightAt(vx, vz);
            if (y < WET_Y) continue;

            // Every named city and every village placed so far must be at least both radii plus 15
            // away from the new centre.
            boolean ok = true;
            for (City c : namedCities) {
                long ddx = c.cx() - vx, ddz = c.cz() - vz;
                long gap = (long) c.radius() + r + 15L;
                if (ddx * ddx + ddz * ddz < gap * gap) { ok = false; break; }
            }
            if (!ok) continue;
            for (City c : placedSoFar) {
                long ddx = c.cx() - vx, ddz = c.cz() - vz;
                long gap = (long) c.radius() + r + 15L;
                if (ddx * ddx + ddz * ddz < gap * gap) { ok = false; break; }
            }
            if (!ok) continue;

            // Every generated village is named "Outpost", and its flatY is the height at its
            // centre.
            return new City("Outpost", vx, vz, Math.max(y, WET_Y), r, rank, false, parent.faction());
        }
        // All attempts failed, so the caller places no village for this index.
        return null;
    }

    /**
     * Named cities are included when the block lies within radius + 24 on each axis, which tests a
     * square rather than a circle. Every village in the 3x3 cells around the block's cell is then
     * added without any distance test, after the named cities.
     */
    public static List<City> nearby(long seed, int blockX, int blockZ, KenshiTerrainDensityFunction tdf) {
        List<City> out = new ArrayList<>();
        for (City c : named(seed, tdf)) {
            int dx = Math.abs(c.cx() - blockX), dz = Math.abs(c.cz() - blockZ);
            if (dx <= c.radius() + 24 && dz <= c.radius() + 24) out.add(c);
        }
        int gx = Math.floorDiv(blockX, VILLAGE_CELL);
        int gz = Math.floorDiv(blockZ, VILLAGE_CELL);
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            for (City c : villagesIn(seed, gx + ox, gz + oz, tdf)) out.add(c);
        }
        return out;
    }
}
