/*
 * Defines the fixed set of faction identifiers and answers per-faction questions about them:
 * behaviour flags, a tolerant string lookup, a packed leather colour, a display name and a text
 * colour code. Each method is a pure equality test or switch on the constant, except color(),
 * whose SECOND_EMPIRE result reads SteelRingLook.awakened() on every call. isRaider drives
 * canBeBribed, and fromString folds bad input into NONE, so callers that parse stored or typed
 * names always get a usable constant.
 */
package com.alvidor.factions;

import com.alvidor.steelring.SteelRingLook;

/**
 * Declaration order is ordinal order, so reordering or inserting constants changes ordinal() and
 * values() for any code that depends on them.
 */
public enum FactionId {
    SKELETON_KNIGHTS,
    HIVE_SWARM,
    DUST_BANDITS,
    TRADERS_GUILD,
    HOLY_NATION,
    SHEK_KINGDOM,
    HOLY_NATION_OUTLAWS,
    MONGREL,
    TRADE_NINJAS,
    SOUTHERN_HIVE,
    WESTERN_HIVE,
    DEADCAT,
    SWAMPERS,
    NOMADS,
    SLAVE_TRADERS,
    BERSERKERS,
    CANNIBALS,
    SECOND_EMPIRE,
    FOGMEN,
    FOG,
    UNITED_CITIES,
    TECH_HUNTERS,
    ANTI_SLAVERS,
    CRAB_RAIDERS,
    SKIN_BANDITS,
    SKELETON_LEGION,
    REBEL_FARMERS,
    REAVERS,
    MERCENARY_GUILD,
    BLACK_DRAGON_NINJAS,
    YABUTA_OUTLAWS,
    WHITE_EYEBROW_CLAN,
    UNITED_HEROES_LEAGUE,
    THRALL_MASTERS,
    GORRILLO_BANDITS,
    SWAMP_NINJAS,
    SKELETON_BANDITS,
    SCAVENGERS,
    RED_SABRES,
    MANHUNTERS,
    KRALS_CHOSEN,
    HOUNDS,
    GUTTERS,
    GRAYFLAYERS,
    FISHMEN,
    FISHER,
    CANNIBAL_HUNTERS,
    BOUNTY_HUNTERS,
    BLACKSHIFTERS,
    SAND_NINJAS,
    BAND_OF_BONES,
    BLACK_DOG,
    BLOODRAIDERS,
    VALKYRIES,
    MADNESS,
    /**
     * PLAYER is displayed as "Nameless" and is not in the raider list, so canBeBribed reports true
     * for it.
     */
    PLAYER,
    /**
     * NONE is the fallback returned by fromString and the only constant that reaches
     * leatherColor's default branch; it also counts as bribable because it is not a raider.
     */
    NONE;

    /**
     * Both flags are identity tests against MADNESS alone, so no other constant is ever hidden or
     * hostile to everything.
     */
    public boolean isHidden() { return this == MADNESS; }
    public boolean attacksEverything() { return this == MADNESS; }

    /** Returns true for raider factions. */
    public boolean isRaider() {
        // A chain of identity comparisons: any constant not named here returns false, including
        // NONE, PLAYER, KRALS_CHOSEN, HIVE_SWARM and WESTERN_HIVE. A new raider constant must be
        // added to this chain, or canBeBribed will report it as bribable.
        return this == MADNESS ||
               this == DUST_BANDITS ||
               this == BERSERKERS ||
               this == CANNIBALS ||
               this == SECOND_EMPIRE ||
               this == SOUTHERN_HIVE ||
               this == FOGMEN ||
               this == CRAB_RAIDERS ||
               this == SKIN_BANDITS ||
               this == SKELETON_LEGION ||
               this == REBEL_FARMERS ||
               this == REAVERS ||
               this == BLACK_DRAGON_NINJAS ||
               this == YABUTA_OUTLAWS ||
               this == WHITE_EYEBROW_CLAN ||
               this == THRALL_MASTERS ||
               this == GORRILLO_BANDITS ||
               this == SWAMP_NINJAS ||
               this == SKELETON_BANDITS ||
               this == SCAVENGERS ||
               this == RED_SABRES ||
               this == MANHUNTERS ||
               this == HOUNDS ||
               this == GUTTERS ||
               this == GRAYFLAYERS ||
               this == FISHMEN ||
               this == BLACKSHIFTERS ||
               this == SAND_NINJAS ||
               this == BAND_OF_BONES ||
               this == BLACK_DOG ||
               this == BLOODRAIDERS;
    }

    /** Returns true for factions that can be bribed (not raiders). */
    public boolean canBeBribed() {
        // Pure negation of isRaider, so DUST_BANDITS gives false while TRADERS_GUILD, PLAYER and
        // NONE all give true.
        return !isRaider();
    }

    /** Returns true for robot/mechanical factions. */
    public boolean isRobotFaction() {
        // Only four constants qualify. SECOND_EMPIRE, SKELETON_LEGION and SKELETON_BANDITS are
        // also raiders, while SKELETON_KNIGHTS is a robot faction but not a raider.
        return this == SKELETON_KNIGHTS ||
               this == SECOND_EMPIRE ||
               this == SKELETON_LEGION ||
               this == SKELETON_BANDITS;
    }

    public static FactionId fromString(String s) {
        // Null and empty input return NONE before valueOf is reached, because valueOf throws on
        // both.
        if (s == null || s.isEmpty()) return NONE;
        try {
            // Upper-casing makes the lookup case-insensitive, but the rest must match the constant
            // name exactly. For example, "holy_nation" maps to HOLY_NATION, while the display form
            // "Holy Nation" fails on its space and ends as NONE.
            return FactionId.valueOf(s.toUpperCase());
        } catch (Exception e) {
            // Every failure, such as an unknown name, becomes NONE, so a caller cannot tell bad
            // input apart from an explicit "none".
            return NONE;
        }
    }

    /** Faction leather color. */
    public int leatherColor() {
        // Each value fits in the low 24 bits. Every constant except NONE has its own case here.
        return switch (this) {
            case HOLY_NATION       -> 0xC9B27C;
            case SHEK_KINGDOM      -> 0x8B3A2B;
            case DUST_BANDITS      -> 0x6E5A3E;
            case TRADERS_GUILD     -> 0x9C6B35;
            case TRADE_NINJAS      -> 0x3A3A3A;
            case MADNESS           -> 0x2A0E0E;
            case CANNIBALS         -> 0x4A2E22;
            case FOG               -> 0x8FB3AE;
            case FOGMEN            -> 0x5B4A6E;
            case UNITED_CITIES     -> 0xB08A3E;
            case TECH_HUNTERS      -> 0x3C6E78;
            case ANTI_SLAVERS      -> 0x2E6B4A;
            case CRAB_RAIDERS      -> 0xB05A2A;
            case SKIN_BANDITS      -> 0x8A2E2E;
            case SKELETON_LEGION   -> 0x707070;
            case REBEL_FARMERS     -> 0x6B7A3A;
            case REAVERS           -> 0x3A3A2E;
            case MERCENARY_GUILD   -> 0x7A6A4E;
            case BLACK_DRAGON_NINJAS -> 0x1E1E28;
            case YABUTA_OUTLAWS    -> 0x9C5A2E;
            case WHITE_EYEBROW_CLAN -> 0xC9C2A8;
            case UNITED_HEROES_LEAGUE -> 0xB0902E;
            case THRALL_MASTERS    -> 0x4A3A2E;
            case GORRILLO_BANDITS  -> 0x6E4A2E;
            case SWAMP_NINJAS      -> 0x3A4A3E;
            case SKELETON_BANDITS  -> 0x5A5A5A;
            case SCAVENGERS        -> 0x6E6252;
            case RED_SABRES        -> 0x8C2020;
            case MANHUNTERS        -> 0x4E4536;
            case KRALS_CHOSEN      -> 0xB06A2E;
            case HOUNDS            -> 0x5E4A32;
            case GUTTERS           -> 0x3E3E36;
            case GRAYFLAYERS       -> 0x4A4A52;
            case FISHMEN           -> 0x2E5A52;
            case FISHER            -> 0x3F6E82;
            case CANNIBAL_HUNTERS  -> 0x8C6A2E;
            case BOUNTY_HUNTERS    -> 0x6E5E2E;
            case BLACKSHIFTERS     -> 0x2A2A2A;
            case SAND_NINJAS       -> 0xC2A25E;
            case BAND_OF_BONES     -> 0xB8AC94;
            case BLACK_DOG         -> 0x2E2620;
            case BLOODRAIDERS      -> 0x6E1E1E;
            case SECOND_EMPIRE     -> 0x3A4A6E;
            case VALKYRIES         -> 0xE4E6EA;
            case MONGREL           -> 0x4A4550;
            case DEADCAT           -> 0x3F5A6B;
            case SWAMPERS          -> 0x4C5A3A;
            case NOMADS            -> 0x8A6A3C;
            case SLAVE_TRADERS     -> 0x554433;
            case BERSERKERS        -> 0xC97A2E;
            case HOLY_NATION_OUTLAWS -> 0x364D83;
            case PLAYER            -> 0x4A3A5E;
            case SOUTHERN_HIVE     -> 0x6B2E52;
            case WESTERN_HIVE      -> 0x8A9C3E;
            case HIVE_SWARM        -> 0xB0592E;
            case SKELETON_KNIGHTS  -> 0x8A96A8;
            // Because this switch has a default, a newly added constant compiles without its own
            // case and silently takes this value; NONE.leatherColor() returns 0xA06540 through
            // this branch.
            default                -> 0xA06540;
        };
    }

    public String displayName() {
        // The switch has no default but names every constant, so it is exhaustive; adding a
        // constant without a case here is a compile error rather than a runtime fallback.
        return switch (this) {
            case HOLY_NATION -> "Holy Nation";
            case SHEK_KINGDOM -> "Shek Kingdom";
            case DUST_BANDITS -> "Dust Bandits";
            case TRADERS_GUILD -> "Traders Guild";
            case TRADE_NINJAS -> "Trade Ninjas";
            case MADNESS -> "Madness";
            case CANNIBALS -> "Cannibals";
            case FOG -> "Fog";
            case FOGMEN -> "Fogmen";
            case UNITED_CITIES -> "United Cities";
            case TECH_HUNTERS -> "Tech Hunters";
            case ANTI_SLAVERS -> "Anti-Slavers";
            case CRAB_RAIDERS -> "Crab Raiders";
            case SKIN_BANDITS -> "Skin Bandits";
            case SKELETON_LEGION -> "Skeleton Legion";
            case REBEL_FARMERS -> "Rebel Farmers";
            case REAVERS -> "Reavers";
            case MERCENARY_GUILD -> "Mercenary Guild";
            case BLACK_DRAGON_NINJAS -> "Black Dragon Ninjas";
            case YABUTA_OUTLAWS -> "Yabuta Outlaws";
            case WHITE_EYEBROW_CLAN -> "White Eyebrow Clan";
            case UNITED_HEROES_LEAGUE -> "United Heroes League";
            case THRALL_MASTERS -> "Thrall Masters";
            // This is the only name that carries a leading article.
            case GORRILLO_BANDITS -> "The Gorrillo Bandits";
            case SWAMP_NINJAS -> "Swamp Ninjas";
            case SKELETON_BANDITS -> "Skeleton Bandits";
            case SCAVENGERS -> "Scavengers";
            case RED_SABRES -> "Red Sabres";
            case MANHUNTERS -> "Manhunters";
            case KRALS_CHOSEN -> "Kral's Chosen";
            case HOUNDS -> "Hounds";
            case GUTTERS -> "Gutters";
            case GRAYFLAYERS -> "Grayflayers";
            case FISHMEN -> "Fishmen";
            case FISHER -> "Fisher";
            case CANNIBAL_HUNTERS -> "Cannibal Hunters";
            case BOUNTY_HUNTERS -> "Bounty Hunters";
            case BLACKSHIFTERS -> "Blackshifters";
            case SAND_NINJAS -> "Sand Ninjas";
            case BAND_OF_BONES -> "Band of Bones";
            case BLACK_DOG -> "Black Dog";
            case BLOODRAIDERS -> "Bloodraiders";
            case VALKYRIES -> "Valkyries";
            case MONGREL -> "Mongrel";
            case DEADCAT -> "Deadcat";
            case SWAMPERS -> "Swampers";
            case NOMADS -> "Nomads";
            case SLAVE_TRADERS -> "Slave Traders";
            case BERSERKERS -> "Berserkers";
            case HOLY_NATION_OUTLAWS -> "Holy Nation Outlaws";
            // The player's faction shows as "Nameless", not "Player".
            case PLAYER -> "Nameless";
            case SOUTHERN_HIVE -> "Southern Hive";
            case WESTERN_HIVE -> "Western Hive";
            case HIVE_SWARM -> "Hive Swarm";
            case SECOND_EMPIRE -> "Second Empire";
            case SKELETON_KNIGHTS -> "Skeleton Knights";
            case NONE -> "None";
        };
    }

    /**
     * Returns a two-character section-sign formatting code rather than a numeric colour. Like
     * displayName, the switch is exhaustive with no default, so every new constant needs a case
     * here. Codes are shared: "§2" serves MONGREL, ANTI_SLAVERS, REBEL_FARMERS, SWAMP_NINJAS and
     * SWAMPERS, so a code cannot be mapped back to one faction.
     */
    public String color() {
        return switch (this) {
            case HOLY_NATION -> "§b";
            case SHEK_KINGDOM -> "§4";
            case UNITED_CITIES -> "§6";
            case MONGREL -> "§2";
            case ANTI_SLAVERS -> "§2";
            case SKELETON_LEGION -> "§7";
            case REBEL_FARMERS -> "§2";
            case UNITED_HEROES_LEAGUE -> "§e";
            case SKELETON_BANDITS -> "§7";
            case SCAVENGERS -> "§6";
            case MANHUNTERS -> "§8";
            case VALKYRIES -> "§b";
            case TRADERS_GUILD -> "§e";
            case MERCENARY_GUILD -> "§6";
            case BOUNTY_HUNTERS -> "§e";
            case TECH_HUNTERS -> "§3";
            case SWAMP_NINJAS -> "§2";
            case TRADE_NINJAS -> "§5";
            case SAND_NINJAS -> "§e";
            case BAND_OF_BONES -> "§f";
            case BLACK_DOG -> "§0";
            case NOMADS -> "§a";
            case DEADCAT -> "§9";
            case SWAMPERS -> "§2";
            case GRAYFLAYERS -> "§9";
            case FISHER -> "§b";
            case SLAVE_TRADERS -> "§8";
            case PLAYER -> "§d";

            case DUST_BANDITS -> "§c";
            case BERSERKERS -> "§4";
            case CANNIBALS -> "§c";
            // This is the only result that can change between calls: it reads
            // SteelRingLook.awakened() each time, giving "§4" when that is true and "§8"
            // otherwise. A caller that stores the returned code will not follow later changes.
            case SECOND_EMPIRE -> SteelRingLook.awakened() ? "§4" : "§8";
            case FOGMEN -> "§5";
            case FOG -> "§7";
            case CRAB_RAIDERS -> "§c";
            case SKIN_BANDITS -> "§4";
            case REAVERS -> "§8";
            case BLACK_DRAGON_NINJAS -> "§0";
            case YABUTA_OUTLAWS -> "§6";
            case WHITE_EYEBROW_CLAN -> "§f";
            case THRALL_MASTERS -> "§8";
            case GORRILLO_BANDITS -> "§c";
            case RED_SABRES -> "§4";
            case KRALS_CHOSEN -> "§4";
            case HOUNDS -> "§6";
            case GUTTERS -> "§8";
            case FISHMEN -> "§3";
            case CANNIBAL_HUNTERS -> "§6";
            case BLACKSHIFTERS -> "§0";
            case BLOODRAIDERS -> "§4";
            case MADNESS -> "§4";
            case HOLY_NATION_OUTLAWS -> "§3";

            case SOUTHERN_HIVE -> "§6";
            case WESTERN_HIVE -> "§e";
            case HIVE_SWARM -> "§6";
            case SKELETON_KNIGHTS -> "§f";

            // NONE shares "§7" with FOG, SKELETON_LEGION and SKELETON_BANDITS.
            case NONE -> "§7";
        };
    }
}
