/*
 * Defines the geographic factions that FactionTerritory hands out for biome zones and settlement
 * claims, each with a display name, a territory color packed as 0xRRGGBB and an aggression weight.
 * Callers move between this layer and the combat FactionId in both directions: homeOf picks the
 * home territory of a combat faction, and toFactionId picks the combat faction for a territory.
 * Each constant's color field is shared mutable state, so a recolor is seen by every reader until
 * it is copied back from defaultColor.
 */
package com.alvidor.worldgen.faction;

import com.alvidor.factions.FactionId;

/**
 * A Kenshi faction that paints a region into the world — a territory color, a display name and an
 * aggression weight. This is the geographic layer, coarser and more varied than the combat
 * {@code FactionId}.
 */
public enum WorldFaction {
    /**
     * Each constant passes its display name, 24-bit RGB color and aggression weight, in that
     * order; FactionTerritory's static table ties biome zones to only some of these constants, and
     * the others reach a map point through FactionTerritory.set or as a settlement's owner.
     */
    HOLY_NATION(          "Holy Nation",            0xD9D2A8, 1.40),
    UNITED_CITIES(        "United Cities",          0xE0B038, 1.00),
    SHEK_KINGDOM(         "Shek Kingdom",           0xC2412E, 1.30),
    TECH_HUNTERS(         "Tech Hunters",           0x3FA6C8, 0.50),
    /**
     * The constant name and displayName differ here, so lookups by name() use ANTI_SLAVERS while
     * shown text uses the displayName.
     */
    ANTI_SLAVERS(         "Flotsam/Swamp",          0x3FB07A, 0.80),
    FOGMEN(               "Fogmen",                 0x9A55C4, 1.00),
    CANNIBALS(            "Cannibals",              0x7A2E2E, 1.60),
    CRAB_RAIDERS(         "Crab Raiders",           0xD0742E, 1.30),
    SKELETONS(            "Skeletons",              0x8A929C, 0.80),
    /**
     * Shown as "Second Empire"; FactionTerritory gives it the ASHLANDS zone, and toFactionId maps
     * it to FactionId.SECOND_EMPIRE.
     */
    CAT_LON(              "Second Empire",          0x2A2A2A, 1.60),
    /**
     * Also returned by FactionTerritory for any point no settlement claims, and by homeOf's
     * default branch; toFactionId turns it into FactionId.DUST_BANDITS.
     */
    WILDERNESS(           "Wilderness",             0x808080, 1.00),   // unmapped biomes
    HOLY_NATION_OUTLAWS(  "HN Outlaws",             0x2A2D57, 1.10),
    MONGREL(              "Mongrel",                0x6E8B7C, 1.00),
    SOUTHERN_HIVE(        "Southern Hive",          0xC9A227, 1.20),
    WESTERN_HIVE(         "Western Hive",           0xD8C55A, 1.00),
    DEADCAT(              "Deadcat",                0x4C7FB0, 0.60),
    SWAMPERS(             "Swampers",               0x4E7D3A, 0.70),
    NOMADS(               "Nomads",                 0x8FBF6B, 0.60),
    SLAVE_TRADERS(        "Slave Traders",          0x5C5C66, 1.20),
    BERSERKERS(           "Berserkers",             0x9E3B2E, 1.40),
    DUST_BANDITS(         "Dust Bandits",           0xBF9060, 1.30),
    SKIN_BANDITS(         "Skin Bandits",           0xA83232, 1.30),
    SKELETON_LEGION(      "Skeleton Legion",        0xB0B0B0, 0.80),
    REBEL_FARMERS(        "Rebel Farmers",          0x8FA83C, 0.70),
    REAVERS(              "Reavers",                0x5A5A40, 1.30),
    MERCENARY_GUILD(      "Mercenary Guild",        0xC08A40, 0.80),
    BLACK_DRAGON_NINJAS(  "Black Dragon Ninjas",    0x3A2A50, 1.20),
    YABUTA_OUTLAWS(       "Yabuta Outlaws",         0xC06A2E, 1.20),
    WHITE_EYEBROW_CLAN(   "White Eyebrow Clan",     0xE0DAC0, 1.00),
    UNITED_HEROES_LEAGUE( "United Heroes League",   0xE0C040, 0.70),
    THRALL_MASTERS(       "Thrall Masters",         0x6B4A38, 1.20),
    GORRILLO_BANDITS(     "Gorrillo Bandits",       0x8B5A2B, 1.30),
    SWAMP_NINJAS(         "Swamp Ninjas",           0x3E5A46, 0.90),
    SKELETON_BANDITS(     "Skeleton Bandits",       0x8A8A6A, 1.20),
    SCAVENGERS(           "Scavengers",             0x9A8A5A, 0.80),
    RED_SABRES(           "Red Sabres",             0xB03030, 1.30),
    MANHUNTERS(           "Manhunters",             0x5A5040, 1.20),
    KRALS_CHOSEN(         "Kral's Chosen",          0xB0503A, 1.30),
    HOUNDS(               "Hounds",                 0x7A5A3A, 1.20),
    GUTTERS(              "Gutters",                0x4A4438, 1.10),
    GRAYFLAYERS(          "Grayflayers",            0x6A6A78, 1.20),
    FISHMEN(              "Fishmen",                0x2E7A6E, 0.90),
    FISHER(               "Fisher",                 0x5A9AC0, 0.60),
    CANNIBAL_HUNTERS(     "Cannibal Hunters",       0xB08040, 0.90),
    BOUNTY_HUNTERS(       "Bounty Hunters",         0x9A8030, 0.80),
    BLACKSHIFTERS(        "Blackshifters",          0x403050, 1.10),
    SAND_NINJAS(          "Sand Ninjas",            0xC2A25E, 1.10),
    BAND_OF_BONES(        "Band of Bones",          0xB8AC94, 1.20),
    BLACK_DOG(            "Black Dog",              0x2E2620, 1.20),
    BLOODRAIDERS(         "Bloodraiders",           0x6E1E1E, 1.40),
    // Natural-world atmosphere zones rather than factions.
    ANCIENT_RUINS(        "Ancient Ruins",          0x6E6258, 1.00),
    WILDLIFE(             "Wildlife",               0x5A7A3E, 1.00),
    SPIDERS(              "Spiders",                0x3A2E4A, 1.00),
    SWAMP_RAPTORS(        "Swamp Raptors",          0x3E5A3A, 1.00),
    SWAMP_CREATURES(      "Swamp Creatures",        0x2E4A3E, 1.00),
    OLD_MACHINES(         "Old Machines",           0x505A5E, 1.00),
    BROKEN_ONES(          "Broken Ones",            0x4A4A50, 1.00),
    /**
     * NO_FACTION and PLAYER_HELD are the only constants with aggression 0.00; NO_FACTION is also
     * the only one that maps to FactionId.NONE.
     */
    NO_FACTION(           "No Faction",             0x707068, 0.00),
    /**
     * Pairs both ways with FactionId.PLAYER: homeOf(PLAYER) returns this constant and toFactionId
     * returns PLAYER.
     */
    PLAYER_HELD(          "Владение игрока",        0x00B0FF, 0.00),
    VALKYRIES(            "Valkyries",              0xDCE8F2, 0.50);

    public final String displayName;
    /** Mutable so a faction can be recolored at runtime. */
    public int color;
    /** The color given at construction, kept so a recolored faction can be restored. */
    public final int defaultColor;
    /** Relative aggression weight of the faction. */
    public final double aggression;

    /**
     * Color and defaultColor start from the same argument, so they are equal until something
     * writes color; assigning defaultColor back to color undoes a recolor.
     */
    WorldFaction(String displayName, int color, double aggression) {
        this.displayName = displayName;
        this.color = color;
        this.defaultColor = color;
        this.aggression = aggression;
    }

    /**
     * The {@link WorldFaction} whose territory a combat {@link FactionId} calls home; {@link #WILDERNESS}
     * for those without one.
     */
    public static WorldFaction homeOf(FactionId id) {
        // Only four combat ids have an explicit home, and every other id falls to WILDERNESS, even
        // when a constant here shares its name. For example, homeOf(FactionId.UNITED_CITIES) gives
        // WILDERNESS. As a result, homeOf(toFactionId(f)) returns f only for HOLY_NATION,
        // SHEK_KINGDOM, SKELETONS, PLAYER_HELD and WILDERNESS.
        return switch (id) {
            case HOLY_NATION -> HOLY_NATION;
            case SHEK_KINGDOM -> SHEK_KINGDOM;
            // The combat id's name differs from its territory here; toFactionId maps SKELETONS
            // back to SKELETON_KNIGHTS, so this pair round-trips.
            case SKELETON_KNIGHTS -> SKELETONS;
            case PLAYER -> PLAYER_HELD;
            default -> WILDERNESS;
        };
    }

    /**
     * The combat {@link FactionId} this worldgen faction maps to. Wilderness and the natural-world zones
     * map to {@link FactionId#DUST_BANDITS}, {@link #NO_FACTION} to {@link FactionId#NONE}.
     */
    public FactionId toFactionId() {
        // This switch expression has no default, so the compiler requires a case for every
        // constant, and adding a constant will not build until it is mapped here. Most constants
        // map to the FactionId of the same name.
        return switch (this) {
            case HOLY_NATION -> FactionId.HOLY_NATION;
            case SHEK_KINGDOM -> FactionId.SHEK_KINGDOM;
            // CAT_LON and SKELETONS are the two constants whose combat id has a different name.
            case CAT_LON -> FactionId.SECOND_EMPIRE;
            case UNITED_CITIES -> FactionId.UNITED_CITIES;
            case CRAB_RAIDERS -> FactionId.CRAB_RAIDERS;
            case ANTI_SLAVERS -> FactionId.ANTI_SLAVERS;
            case TECH_HUNTERS -> FactionId.TECH_HUNTERS;
            case HOLY_NATION_OUTLAWS -> FactionId.HOLY_NATION_OUTLAWS;
            case MONGREL -> FactionId.MONGREL;
            case SOUTHERN_HIVE -> FactionId.SOUTHERN_HIVE;
            case WESTERN_HIVE -> FactionId.WESTERN_HIVE;
            case DEADCAT -> FactionId.DEADCAT;
            case SWAMPERS -> FactionId.SWAMPERS;
            case NOMADS -> FactionId.NOMADS;
            case SLAVE_TRADERS -> FactionId.SLAVE_TRADERS;
            case BERSERKERS -> FactionId.BERSERKERS;
            case CANNIBALS -> FactionId.CANNIBALS;
            case FOGMEN -> FactionId.FOGMEN;
            case DUST_BANDITS -> FactionId.DUST_BANDITS;
            case SKIN_BANDITS -> FactionId.SKIN_BANDITS;
            case SKELETON_LEGION -> FactionId.SKELETON_LEGION;
            case REBEL_FARMERS -> FactionId.REBEL_FARMERS;
            case REAVERS -> FactionId.REAVERS;
            case MERCENARY_GUILD -> FactionId.MERCENARY_GUILD;
            case BLACK_DRAGON_NINJAS -> FactionId.BLACK_DRAGON_NINJAS;
            case YABUTA_OUTLAWS -> FactionId.YABUTA_OUTLAWS;
            case WHITE_EYEBROW_CLAN -> FactionId.WHITE_EYEBROW_CLAN;
            case UNITED_HEROES_LEAGUE -> FactionId.UNITED_HEROES_LEAGUE;
            case THRALL_MASTERS -> FactionId.THRALL_MASTERS;
            case GORRILLO_BANDITS -> FactionId.GORRILLO_BANDITS;
            case SWAMP_NINJAS -> FactionId.SWAMP_NINJAS;
            case SKELETON_BANDITS -> FactionId.SKELETON_BANDITS;
            case SCAVENGERS -> FactionId.SCAVENGERS;
            case RED_SABRES -> FactionId.RED_SABRES;
            case MANHUNTERS -> FactionId.MANHUNTERS;
            case KRALS_CHOSEN -> FactionId.KRALS_CHOSEN;
            case HOUNDS -> FactionId.HOUNDS;
            case GUTTERS -> FactionId.GUTTERS;
            case GRAYFLAYERS -> FactionId.GRAYFLAYERS;
            case FISHMEN -> FactionId.FISHMEN;
            case FISHER -> FactionId.FISHER;
            case CANNIBAL_HUNTERS -> FactionId.CANNIBAL_HUNTERS;
            case BOUNTY_HUNTERS -> FactionId.BOUNTY_HUNTERS;
            case BLACKSHIFTERS -> FactionId.BLACKSHIFTERS;
            case SAND_NINJAS -> FactionId.SAND_NINJAS;
            case BAND_OF_BONES -> FactionId.BAND_OF_BONES;
            case BLACK_DOG -> FactionId.BLACK_DOG;
            case BLOODRAIDERS -> FactionId.BLOODRAIDERS;
            case SKELETONS -> FactionId.SKELETON_KNIGHTS;
            // Many-to-one: these seven zones and WILDERNESS share DUST_BANDITS, so homeOf cannot
            // recover which one was the source; it returns WILDERNESS for all of them.
            case ANCIENT_RUINS, WILDLIFE, SPIDERS, SWAMP_RAPTORS, SWAMP_CREATURES, OLD_MACHINES, BROKEN_ONES -> FactionId.DUST_BANDITS;
            case WILDERNESS -> FactionId.DUST_BANDITS;
            case NO_FACTION -> FactionId.NONE;
            case PLAYER_HELD -> FactionId.PLAYER;
            case VALKYRIES -> FactionId.VALKYRIES;
        };
    }
}
