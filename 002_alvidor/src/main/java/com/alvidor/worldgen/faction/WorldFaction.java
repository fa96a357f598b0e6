/*
 * Enumerates the world's factions. Each constant carries a display name, a map colour and an
 * aggression value; in the shown constants, aggression runs from 0.00 to 1.60. The enum converts
 * both ways with FactionId. toFactionId is the forward map, and several constants share one
 * target. of(FactionId) reverses it by scanning values() in declaration order. homeOf is a
 * narrower map that sends most ids to WILDERNESS. Only color can change after construction, and
 * defaultColor keeps the value to restore it.
 */
package com.alvidor.worldgen.faction;

import com.alvidor.factions.FactionId;

/**
 * Фракции мира: отображаемое имя, цвет на карте и агрессивность.
 */
public enum WorldFaction {
    /**
     * Constructor arguments are, in order: display name, colour, aggression. The trailing decimal
     * comment repeats the colour literal in base ten.
     */
    HOLY_NATION         ("Holy Nation",        0xD9D2A8, 1.40), // 14275240
    UNITED_CITIES       ("United Cities",      0xE0B038, 1.00), // 14725176
    SHEK_KINGDOM        ("Shek Kingdom",       0xC2412E, 1.30), // 12730670
    TECH_HUNTERS        ("Tech Hunters",       0x3FA6C8, 0.50), // 4171464
    ANTI_SLAVERS        ("Flotsam/Swamp",      0x3FB07A, 0.80), // 4173946
    FOGMEN              ("Fogmen",             0x9A55C4, 1.00), // 10114500
    CANNIBALS           ("Cannibals",          0x7A2E2E, 1.60), // 8007214
    CRAB_RAIDERS        ("Crab Raiders",       0xD0742E, 1.30), // 13661230
    SKELETONS           ("Skeletons",          0x8A929C, 0.80), // 9081500
    /**
     * The constant name differs from its FactionId (SECOND_EMPIRE), so of(SECOND_EMPIRE) finds it
     * through the first-candidate path rather than the name match.
     */
    CAT_LON             ("Second Empire",      0x2A2A2A, 1.60), // 2763306  - Империя
    WILDERNESS          ("Wilderness",         0x808080, 1.00), // 8421504
    HOLY_NATION_OUTLAWS ("HN Outlaws",         0x2A2D57, 1.10), // 2764119  - изгои
    MONGREL             ("Mongrel",            0x6E8B7C, 1.00), // 7244668
    SOUTHERN_HIVE       ("Southern Hive",      0xC9A227, 1.20), // 13214247
    WESTERN_HIVE        ("Western Hive",       0xD8C55A, 1.00), // 14206298
    DEADCAT             ("Deadcat",            0x4C7FB0, 0.60), // 5013424
    SWAMPERS            ("Swampers",           0x4E7D3A, 0.70), // 5143866
    NOMADS              ("Nomads",             0x8FBF6B, 0.60), // 9420651
    SLAVE_TRADERS       ("Slave Traders",      0x5C5C66, 1.20), // 6052966
    BERSERKERS          ("Berserkers",         0x9E3B2E, 1.40), // 10369838
    /**
     * Many constants map to FactionId.DUST_BANDITS, including WILDERNESS and every environment
     * entry. of(DUST_BANDITS) still returns this constant, because its name equals the id's name
     * and that match wins immediately.
     */
    DUST_BANDITS       ("Dust Bandits",       0xBF9060, 1.30), // 12554336
    SKIN_BANDITS       ("Skin Bandits",       0xA83232, 1.30), // 11022898
    SKELETON_LEGION    ("Skeleton Legion",    0xB0B0B0, 0.80), // 11579568
    REBEL_FARMERS      ("Rebel Farmers",      0x8FA83C, 0.70), // 9414716
    REAVERS            ("Reavers",            0x5A5A40, 1.30), // 5921344
    MERCENARY_GUILD    ("Mercenary Guild",    0xC08A40, 0.80), // 12618304
    BLACK_DRAGON_NINJAS("Black Dragon Ninjas",0x3A2A50, 1.20), // 3811920
    YABUTA_OUTLAWS     ("Yabuta Outlaws",     0xC06A2E, 1.20), // 12610094
    WHITE_EYEBROW_CLAN ("White Eyebrow Clan", 0xE0DAC0, 1.00), // 14736064
    UNITED_HEROES_LEAGUE("United Heroes League",0xE0C040, 0.70), // 14729280
    THRALL_MASTERS     ("Thrall Masters",     0x6B4A38, 1.20), // 7031352
    GORRILLO_BANDITS   ("Gorrillo Bandits",   0x8B5A2B, 1.30), // 9132587
    SWAMP_NINJAS       ("Swamp Ninjas",       0x3E5A46, 0.90), // 4086342
    SKELETON_BANDITS   ("Skeleton Bandits",   0x8A8A6A, 1.20), // 9079402
    SCAVENGERS         ("Scavengers",         0x9A8A5A, 0.80), // 10127962
    RED_SABRES         ("Red Sabres",         0xB03030, 1.30), // 11546672
    MANHUNTERS         ("Manhunters",         0x5A5040, 1.20), // 5918784
    KRALS_CHOSEN       ("Kral's Chosen",      0xB0503A, 1.30), // 11554874
    HOUNDS             ("Hounds",             0x7A5A3A, 1.20), // 8018490
    GUTTERS            ("Gutters",            0x4A4438, 1.10), // 4867128
    GRAYFLAYERS        ("Grayflayers",        0x6A6A78, 1.20), // 6974072
    FISHMEN            ("Fishmen",            0x2E7A6E, 0.90), // 3045998
    FISHER             ("Fisher",             0x5A9AC0, 0.60), // 5937856
    CANNIBAL_HUNTERS   ("Cannibal Hunters",   0xB08040, 0.90), // 11567168
    BOUNTY_HUNTERS     ("Bounty Hunters",     0x9A8030, 0.80), // 10125360
    BLACKSHIFTERS      ("Blackshifters",      0x403050, 1.10), // 4206672
    SAND_NINJAS        ("Sand Ninjas",        0xC2A25E, 1.10), // 12755550
    BAND_OF_BONES      ("Band of Bones",      0xB8AC94, 1.20), // 12102804
    BLACK_DOG          ("Black Dog",          0x2E2620, 1.20), // 3024416
    BLOODRAIDERS       ("Bloodraiders",       0x6E1E1E, 1.40), // 7216670
    // окружение / мобы
    ANCIENT_RUINS      ("Ancient Ruins",      0x6E6258, 1.00),
    /**
     * These environment entries all send toFactionId to DUST_BANDITS. That id is resolved by name
     * to DUST_BANDITS, so of() never returns any of them.
     */
    WILDLIFE           ("Wildlife",           0x5A7A3E, 1.00),
    SPIDERS            ("Spiders",            0x3A2E4A, 1.00),
    SWAMP_RAPTORS      ("Swamp Raptors",      0x3E5A3A, 1.00),
    SWAMP_CREATURES    ("Swamp Creatures",    0x2E4A3E, 1.00),
    OLD_MACHINES       ("Old Machines",       0x505A5E, 1.00),
    BROKEN_ONES        ("Broken Ones",        0x4A4A50, 1.00),
    // --- служебные ---
    NO_FACTION          ("No Faction",         0x707068, 0.00),
    /**
     * PLAYER_HELD and NO_FACTION both have zero aggression. homeOf and of both turn
     * FactionId.PLAYER into this constant.
     */
    PLAYER_HELD         ("Владение игрока",    0x00B0FF, 0.00), // 45311
    /**
     * The semicolon closes the constant list. New constants must go before it, and each also needs
     * a case in toFactionId.
     */
    VALKYRIES           ("Valkyries",          0xDCE8F2, 0.50); // 14477554

    /** Отображаемое имя. */
    public final String displayName;
    /** Текущий цвет (изменяемый). */
    public int color;
    /** Исходный цвет. */
    public final int defaultColor;
    /** Агрессивность. */
    public final double aggression;

    /**
     * color and defaultColor start from the same argument. Later writes to the public color field
     * therefore leave the original value available.
     */
    WorldFaction(String displayName, int color, double aggression) {
        this.displayName = displayName;
        this.color = color;
        this.defaultColor = color;
        this.aggression = aggression;
    }

    /** Родная фракция мира для FactionId; всё, кроме перечисленных, - WILDERNESS. */
    public static WorldFaction homeOf(FactionId f) {
        // Only four ids get a specific result here; every other id, including one with its own
        // constant, falls to WILDERNESS. Example: homeOf(UNITED_CITIES) returns WILDERNESS, while
        // of(UNITED_CITIES) returns UNITED_CITIES.
        return switch (f) {
            case PLAYER -> PLAYER_HELD;
            case HOLY_NATION -> HOLY_NATION;
            case SHEK_KINGDOM -> SHEK_KINGDOM;
            case SKELETON_KNIGHTS -> SKELETONS;
            default -> WILDERNESS;
        };
    }

    /**
     * Linear scan over all constants, calling toFactionId on each, so the cost grows with the enum
     * size. Trace for SKELETON_KNIGHTS: only SKELETONS maps to it, and its name does not match. It
     * becomes found and is returned after the loop.
     */
    public static WorldFaction of(FactionId f) {
        // несколько значений могут давать один FactionId: сперва то, чьё имя
        // совпадает, иначе первое по порядку enum (кроме WILDERNESS)
        WorldFaction found = null;
        for (WorldFaction w : values()) {
            // Skips constants whose forward mapping lands elsewhere, so only real preimages of f
            // are considered.
            if (w.toFactionId() != f) continue;
            // A name match returns at once, even if another constant with the same id was already
            // stored in found.
            if (w.name().equals(f.name())) return w;
            // Keeps the earliest non-WILDERNESS candidate. WILDERNESS is excluded so that
            // DUST_BANDITS, which it shares with WILDERNESS, is not decided by it.
            if (found == null && w != WILDERNESS) found = w;
        }
        // An id that no constant maps to, or that only WILDERNESS maps to, ends here as
        // WILDERNESS.
        return found != null ? found : WILDERNESS;
    }

    /**
     * Switch expression over the enum with no default, so a constant added without a case here
     * fails to compile. Not every value round-trips: WILDERNESS gives DUST_BANDITS, and
     * of(DUST_BANDITS) gives DUST_BANDITS, not WILDERNESS.
     */
    public FactionId toFactionId() {
        return switch (this) {
            case PLAYER_HELD         -> FactionId.PLAYER;
            case HOLY_NATION         -> FactionId.HOLY_NATION;
            case HOLY_NATION_OUTLAWS -> FactionId.HOLY_NATION_OUTLAWS;
            case SHEK_KINGDOM        -> FactionId.SHEK_KINGDOM;
            case SKELETONS           -> FactionId.SKELETON_KNIGHTS;
            case SKELETON_LEGION     -> FactionId.SKELETON_LEGION;
            case CANNIBALS           -> FactionId.CANNIBALS;
            case CRAB_RAIDERS        -> FactionId.CRAB_RAIDERS;
            case CAT_LON             -> FactionId.SECOND_EMPIRE;
            case SLAVE_TRADERS       -> FactionId.SLAVE_TRADERS;
            case SOUTHERN_HIVE       -> FactionId.SOUTHERN_HIVE;
            case WESTERN_HIVE        -> FactionId.WESTERN_HIVE;
            case MONGREL             -> FactionId.MONGREL;
            case UNITED_CITIES       -> FactionId.UNITED_CITIES;
            case ANTI_SLAVERS        -> FactionId.ANTI_SLAVERS;
            case SWAMPERS            -> FactionId.SWAMPERS;
            case FOGMEN              -> FactionId.FOGMEN;
            case DEADCAT             -> FactionId.DEADCAT;
            case TECH_HUNTERS        -> FactionId.TECH_HUNTERS;
            case DUST_BANDITS        -> FactionId.DUST_BANDITS;
            case SKIN_BANDITS         -> FactionId.SKIN_BANDITS;
            case BERSERKERS          -> FactionId.BERSERKERS;
            case NOMADS              -> FactionId.NOMADS;
            case REBEL_FARMERS       -> FactionId.REBEL_FARMERS;
            case MERCENARY_GUILD     -> FactionId.MERCENARY_GUILD;
            case YABUTA_OUTLAWS      -> FactionId.YABUTA_OUTLAWS;
            case UNITED_HEROES_LEAGUE-> FactionId.UNITED_HEROES_LEAGUE;
            case SKELETON_BANDITS    -> FactionId.SKELETON_BANDITS;
            case SCAVENGERS          -> FactionId.SCAVENGERS;
            case RED_SABRES          -> FactionId.RED_SABRES;
            case MANHUNTERS          -> FactionId.MANHUNTERS;
            case KRALS_CHOSEN        -> FactionId.KRALS_CHOSEN;
            case GRAYFLAYERS         -> FactionId.GRAYFLAYERS;
            case FISHMEN             -> FactionId.FISHMEN;
            case FISHER              -> FactionId.FISHER;
            case CANNIBAL_HUNTERS    -> FactionId.CANNIBAL_HUNTERS;
            case BOUNTY_HUNTERS      -> FactionId.BOUNTY_HUNTERS;
            case BLACKSHIFTERS       -> FactionId.BLACKSHIFTERS;
            case SAND_NINJAS         -> FactionId.SAND_NINJAS;
            case BAND_OF_BONES       -> FactionId.BAND_OF_BONES;
            case BLACK_DOG           -> FactionId.BLACK_DOG;
            case SWAMP_NINJAS        -> FactionId.SWAMP_NINJAS;
            case BLOODRAIDERS        -> FactionId.BLOODRAIDERS;
            case REAVERS             -> FactionId.REAVERS;
            case THRALL_MASTERS      -> FactionId.THRALL_MASTERS;
            case GORRILLO_BANDITS    -> FactionId.GORRILLO_BANDITS;
            case HOUNDS              -> FactionId.HOUNDS;
            case GUTTERS             -> FactionId.GUTTERS;
            case BLACK_DRAGON_NINJAS -> FactionId.BLACK_DRAGON_NINJAS;
            case WHITE_EYEBROW_CLAN  -> FactionId.WHITE_EYEBROW_CLAN;
            case VALKYRIES           -> FactionId.VALKYRIES;
            // NO_FACTION maps to FactionId.NONE. It is the only constant with that target, so
            // of(NONE) returns it through the first-candidate path.
            case NO_FACTION          -> FactionId.NONE;
            // окружение и мобы считаются как дикие земли
            case ANCIENT_RUINS, WILDLIFE, SPIDERS, SWAMP_RAPTORS, SWAMP_CREATURES,
                 OLD_MACHINES, BROKEN_ONES
                                      -> FactionId.DUST_BANDITS;
            // WILDERNESS shares its target with the environment entries and DUST_BANDITS. This is
            // why of() needs the name-match rule to choose among them.
            case WILDERNESS          -> FactionId.DUST_BANDITS;
        };
    }
}
