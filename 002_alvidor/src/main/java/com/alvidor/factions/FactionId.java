/*
 * Defines the closed set of faction identifiers and derives every per-faction property from the
 * constant itself, with no state stored on the constants. Boolean classifiers (hidden, raider,
 * bribable, robot, the two attack rules) are chains of identity checks. Three exhaustive switch
 * expressions map each constant to a packed RGB leather colour, a display name and a section-sign
 * formatting code. fromString converts text back to a constant, and NONE serves as the fallback
 * for anything it cannot match.
 */
package com.alvidor.factions;

import com.alvidor.steelring.SteelRingLook;

/**
 * The constants' declaration order defines values() and ordinal(), so inserting or reordering
 * constants changes both. Each new constant must also get a case in leatherColor, displayName and
 * color, because those switch expressions have no default branch and will not compile otherwise.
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
    /**
     * FOG and FOGMEN are separate constants with different colours and names, and only FOGMEN is
     * in the raider list. FISHER and FISHMEN differ in the same way.
     */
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
    STARVING_BANDITS,
    GRASS_PIRATES,
    SLAVE_HUNTERS,
    SHRIEKING_BANDITS,
    BLACK_DESERT_NINJAS,
    SHINOBI_THIEVES,
    FLOTSAM_NINJAS,
    VALKYRIES,
    MADNESS,
    /**
     * Its display name is the string "0x666666" and its leather colour is the int 0x666666.
     * Together with MADNESS, it is one of the two constants for which isHidden returns true.
     */
    X666666,
    /**
     * PLAYER is displayed as "Nameless" rather than a name derived from the constant. PLAYER, NONE
     * and X666666 are not raiders, so canBeBribed returns true for all three.
     */
    PLAYER,
    NONE;

    /** Returns true for the hidden factions. */
    public boolean isHidden() {
        // Only these two constants are hidden, and each of them is also the sole constant matched
        // by one of the two attack predicates below.
        return this == MADNESS || this == X666666;
    }

    /** X666666 attacks everyone except its own faction. */
    public boolean attacksAllButOwn() {
        // Only X666666 satisfies this. MADNESS, the other hidden constant, is covered by
        // attacksEverything instead, so the two predicates never both hold for one constant.
        return this == X666666;
    }

    /** Madness attacks absolutely everything it encounters. */
    public boolean attacksEverything() {
        // Only MADNESS satisfies this, and it is also the one constant returned early by isRaider.
        return this == MADNESS;
    }

    /** Factions that behave as raiders. */
    public boolean isRaider() {
        // Madness is treated as a raider
        if (this == MADNESS) return true;
        // Membership is explicit, so closely named factions can differ. SOUTHERN_HIVE is a raider,
        // but HIVE_SWARM and WESTERN_HIVE are not. KRALS_CHOSEN, HOLY_NATION_OUTLAWS,
        // SHINOBI_THIEVES and FLOTSAM_NINJAS are not in the list either, so isRaider returns false
        // for them.
        return this == DUST_BANDITS || this == BERSERKERS
                || this == CANNIBALS || this == SECOND_EMPIRE
                || this == SOUTHERN_HIVE || this == FOGMEN
                || this == CRAB_RAIDERS || this == SKIN_BANDITS
                || this == SKELETON_LEGION || this == REBEL_FARMERS
                || this == REAVERS
                || this == BLACK_DRAGON_NINJAS
                || this == YABUTA_OUTLAWS
                || this == WHITE_EYEBROW_CLAN
                || this == THRALL_MASTERS
                || this == GORRILLO_BANDITS
                || this == SWAMP_NINJAS
                || this == SKELETON_BANDITS
                || this == SCAVENGERS
                || this == RED_SABRES
                || this == MANHUNTERS
                || this == HOUNDS
                || this == GUTTERS
                || this == GRAYFLAYERS
                || this == FISHMEN
                || this == BLACKSHIFTERS
                || this == SAND_NINJAS
                || this == BAND_OF_BONES
                || this == BLACK_DOG
                || this == BLOODRAIDERS
                || this == STARVING_BANDITS
                || this == GRASS_PIRATES
                || this == SLAVE_HUNTERS
                || this == SHRIEKING_BANDITS
                || this == BLACK_DESERT_NINJAS;
    }

    /** Returns true for factions that can be bribed (not raiders). */
    public boolean canBeBribed() {
        // Bribability is defined purely as the negation of isRaider, so adding a constant to the
        // raider list also makes it unbribable. For example, DUST_BANDITS returns false, while
        // TRADERS_GUILD returns true.
        return !isRaider();
    }

    /**
     * Holds for four constants. Three of them (SECOND_EMPIRE, SKELETON_LEGION, SKELETON_BANDITS)
     * are also raiders, while SKELETON_KNIGHTS is a robot faction that is not a raider and can
     * therefore be bribed.
     */
    public boolean isRobotFaction() {
        return this == SKELETON_KNIGHTS || this == SECOND_EMPIRE
                || this == SKELETON_LEGION || this == SKELETON_BANDITS;
    }

    /** Parses a faction name, falling back to NONE. */
    public static FactionId fromString(String s) {
        // Null and empty input both short-circuit to NONE before any conversion is attempted, so
        // valueOf never receives them.
        if (s == null || s.isEmpty()) return NONE;
        // Input must match a constant name apart from letter case. For example, "holy_nation"
        // becomes HOLY_NATION, but "Holy Nation" (with a space) or " holy_nation" (with a leading
        // space) fails, because nothing is trimmed or translated. Uppercasing with Locale.ROOT
        // keeps the result independent of the default locale, whose case rules could change
        // letters such as 'i'. The IllegalArgumentException that valueOf throws for an unknown
        // name is caught and turned into NONE.
        try { return valueOf(s.toUpperCase(java.util.Locale.ROOT)); }
        catch (Exception ignored) { return NONE; }
    }

    /** Leather dye color for this faction. */
    public int leatherColor() {
        // Each value is a 0xRRGGBB int that fits in 24 bits with no alpha byte. Several constants
        // share a value; for example, X666666 maps to 0x666666, which is the same number its
        // display name spells out.
        return switch (this) {
            case HOLY_NATION           -> 0xC9B27C;
            case SHEK_KINGDOM          -> 0x8B3A2B;
            case DUST_BANDITS          -> 0x6E5A3E;
            case TRADERS_GUILD         -> 0x9C6B35;
            case TRADE_NINJAS          -> 0x3A3A3A;
            case MADNESS               -> 0x2A0E0E;
            case X666666               -> 0x666666;
            case CANNIBALS             -> 0x4A2E22;
            case FOG                   -> 0x8FB3AE;
            case FOGMEN                -> 0x5B4A6E;
            case UNITED_CITIES         -> 0xB08A3E;
            case TECH_HUNTERS          -> 0x3C6E78;
            case ANTI_SLAVERS          -> 0x2E6B4A;
            case CRAB_RAIDERS          -> 0xB05A2A;
            case SKIN_BANDITS          -> 0x8A2E2E;
            case SKELETON_LEGION       -> 0x707070;
            case REBEL_FARMERS         -> 0x6B7A3A;
            case REAVERS               -> 0x3A3A2E;
            case MERCENARY_GUILD       -> 0x7A6A4E;
            case BLACK_DRAGON_NINJAS   -> 0x1E1E28;
            case YABUTA_OUTLAWS        -> 0x9C5A2E;
            case WHITE_EYEBROW_CLAN    -> 0xC9C2A8;
            case UNITED_HEROES_LEAGUE  -> 0xB0902E;
            case THRALL_MASTERS        -> 0x4A3A2E;
            case GORRILLO_BANDITS      -> 0x6E4A2E;
            case SWAMP_NINJAS          -> 0x3A4A3E;
            case SKELETON_BANDITS      -> 0x5A5A5A;
            case SCAVENGERS            -> 0x6E6252;
            case RED_SABRES            -> 0x8C2020;
            case MANHUNTERS            -> 0x4E4536;
            case KRALS_CHOSEN          -> 0xB06A2E;
            case HOUNDS                -> 0x5E4A32;
            case GUTTERS               -> 0x3E3E36;
            case GRAYFLAYERS           -> 0x4A4A52;
            case FISHMEN               -> 0x2E5A52;
            case FISHER                -> 0x3F6E82;
            case CANNIBAL_HUNTERS      -> 0x8C6A2E;
            case BOUNTY_HUNTERS        -> 0x6E5E2E;
            case BLACKSHIFTERS         -> 0x2A2A2A;
            case SAND_NINJAS           -> 0xC2A25E;
            case BAND_OF_BONES         -> 0xB8AC94;
            case BLACK_DOG             -> 0x2E2620;
            case BLOODRAIDERS          -> 0x6E1E1E;
            case STARVING_BANDITS      -> 0x7A6A55;
            case GRASS_PIRATES         -> 0x9C8A3A;
            case SLAVE_HUNTERS         -> 0x4E3B2A;
            case SHRIEKING_BANDITS     -> 0x5A2E5E;
            case BLACK_DESERT_NINJAS   -> 0x2B2B2B;
            case SHINOBI_THIEVES       -> 0x3A3550;
            case FLOTSAM_NINJAS        -> 0x5E6B3A;
            case VALKYRIES             -> 0xE4E6EA;
            case MONGREL               -> 0x4A4550;
            case DEADCAT               -> 0x3F5A6B;
            case SWAMPERS              -> 0x4C5A3A;
            case NOMADS                -> 0x8A6A3C;
            case SLAVE_TRADERS         -> 0x554433;
            case BERSERKERS            -> 0xC97A2E;
            case HOLY_NATION_OUTLAWS   -> 0x364D83;
            case PLAYER                -> 0x4A3A5E;
            case SOUTHERN_HIVE         -> 0x6B2E52;
            case WESTERN_HIVE          -> 0x8A9C3E;
            case HIVE_SWARM            -> 0xB0592E;
            case SECOND_EMPIRE         -> 0x3A4A6E;
            case SKELETON_KNIGHTS      -> 0x8A96A8;
            case NONE                  -> 0xA06540;
        };
    }

    /** Display name of this faction. */
    public String displayName() {
        // The names are written out per constant instead of being derived from name(), because
        // several of them differ from the constant's spelling. GORRILLO_BANDITS gains "The",
        // KRALS_CHOSEN gets an apostrophe, ANTI_SLAVERS gets a hyphen, X666666 becomes "0x666666"
        // and PLAYER becomes "Nameless".
        return switch (this) {
            case HOLY_NATION           -> "Holy Nation";
            case SHEK_KINGDOM          -> "Shek Kingdom";
            case DUST_BANDITS          -> "Dust Bandits";
            case TRADERS_GUILD         -> "Traders Guild";
            case TRADE_NINJAS          -> "Trade Ninjas";
            case MADNESS               -> "Madness";
            case X666666               -> "0x666666";
            case CANNIBALS             -> "Cannibals";
            case FOG                   -> "Fog";
            case FOGMEN                -> "Fogmen";
            case UNITED_CITIES         -> "United Cities";
            case TECH_HUNTERS          -> "Tech Hunters";
            case ANTI_SLAVERS          -> "Anti-Slavers";
            case CRAB_RAIDERS          -> "Crab Raiders";
            case SKIN_BANDITS          -> "Skin Bandits";
            case SKELETON_LEGION       -> "Skeleton Legion";
            case REBEL_FARMERS         -> "Rebel Farmers";
            case REAVERS               -> "Reavers";
            case MERCENARY_GUILD       -> "Mercenary Guild";
            case BLACK_DRAGON_NINJAS   -> "Black Dragon Ninjas";
            case YABUTA_OUTLAWS        -> "Yabuta Outlaws";
            case WHITE_EYEBROW_CLAN    -> "White Eyebrow Clan";
            case UNITED_HEROES_LEAGUE  -> "United Heroes League";
            case THRALL_MASTERS        -> "Thrall Masters";
            case GORRILLO_BANDITS      -> "The Gorrillo Bandits";
            case SWAMP_NINJAS          -> "Swamp Ninjas";
            case SKELETON_BANDITS      -> "Skeleton Bandits";
            case SCAVENGERS            -> "Scavengers";
            case RED_SABRES            -> "Red Sabres";
            case MANHUNTERS            -> "Manhunters";
            case KRALS_CHOSEN          -> "Kral's Chosen";
            case HOUNDS                -> "Hounds";
            case GUTTERS               -> "Gutters";
            case GRAYFLAYERS           -> "Grayflayers";
            case FISHMEN               -> "Fishmen";
            case FISHER                -> "Fisher";
            case CANNIBAL_HUNTERS      -> "Cannibal Hunters";
            case BOUNTY_HUNTERS        -> "Bounty Hunters";
            case BLACKSHIFTERS         -> "Blackshifters";
            case SAND_NINJAS           -> "Sand Ninjas";
            case BAND_OF_BONES         -> "Band of Bones";
            case BLACK_DOG             -> "Black Dog";
            case BLOODRAIDERS          -> "Bloodraiders";
            case STARVING_BANDITS      -> "Starving Bandits";
            case GRASS_PIRATES         -> "Grass Pirates";
            case SLAVE_HUNTERS         -> "Slave Hunters";
            case SHRIEKING_BANDITS     -> "Shrieking Bandits";
            case BLACK_DESERT_NINJAS   -> "Black Desert Ninjas";
            case SHINOBI_THIEVES       -> "Shinobi Thieves";
            case FLOTSAM_NINJAS        -> "Flotsam Ninjas";
            case VALKYRIES             -> "Valkyries";
            case MONGREL               -> "Mongrel";
            case DEADCAT               -> "Deadcat";
            case SWAMPERS              -> "Swampers";
            case NOMADS                -> "Nomads";
            case SLAVE_TRADERS         -> "Slave Traders";
            case BERSERKERS            -> "Berserkers";
            case HOLY_NATION_OUTLAWS   -> "Holy Nation Outlaws";
            case PLAYER                -> "Nameless";
            case SOUTHERN_HIVE         -> "Southern Hive";
            case WESTERN_HIVE          -> "Western Hive";
            case HIVE_SWARM            -> "Hive Swarm";
            case SECOND_EMPIRE         -> "Second Empire";
            case SKELETON_KNIGHTS      -> "Skeleton Knights";
            case NONE                  -> "None";
        };
    }

    /** Formatting color code for this faction. */
    public String color() {
        // Each result is a two-character string, a section sign followed by one code character,
        // and many constants share a code. For example, DUST_BANDITS, CANNIBALS and CRAB_RAIDERS
        // all return "§c". SECOND_EMPIRE is the only case whose result can differ between calls.
        return switch (this) {
            case HOLY_NATION           -> "§b";
            case SHEK_KINGDOM          -> "§4";
            case DUST_BANDITS          -> "§c";
            case TRADERS_GUILD         -> "§e";
            case TRADE_NINJAS          -> "§5";
            case MADNESS               -> "§4";
            case X666666               -> "§8";
            case CANNIBALS             -> "§c";
            case FOG                   -> "§7";
            case FOGMEN                -> "§5";
            case UNITED_CITIES         -> "§6";
            case TECH_HUNTERS          -> "§3";
            case ANTI_SLAVERS          -> "§2";
            case CRAB_RAIDERS          -> "§c";
            case SKIN_BANDITS          -> "§4";
            case SKELETON_LEGION       -> "§7";
            case REBEL_FARMERS         -> "§2";
            case REAVERS               -> "§8";
            case MERCENARY_GUILD       -> "§6";
            case BLACK_DRAGON_NINJAS   -> "§0";
            case YABUTA_OUTLAWS        -> "§6";
            case WHITE_EYEBROW_CLAN    -> "§f";
            case UNITED_HEROES_LEAGUE  -> "§e";
            case THRALL_MASTERS        -> "§8";
            case GORRILLO_BANDITS      -> "§c";
            case SWAMP_NINJAS          -> "§2";
            case SKELETON_BANDITS      -> "§7";
            case SCAVENGERS            -> "§6";
            case RED_SABRES            -> "§4";
            case MANHUNTERS            -> "§8";
            case KRALS_CHOSEN          -> "§4";
            case HOUNDS                -> "§6";
            case GUTTERS               -> "§8";
            case GRAYFLAYERS           -> "§9";
            case FISHMEN               -> "§3";
            case FISHER                -> "§b";
            case CANNIBAL_HUNTERS      -> "§6";
            case BOUNTY_HUNTERS        -> "§e";
            case BLACKSHIFTERS         -> "§0";
            case SAND_NINJAS           -> "§e";
            case BAND_OF_BONES         -> "§f";
            case BLACK_DOG             -> "§0";
            case BLOODRAIDERS          -> "§4";
            // Five raider constants share one code through a grouped case label, so changing it
            // here changes all five at once.
            case STARVING_BANDITS,
                 GRASS_PIRATES,
                 SLAVE_HUNTERS,
                 SHRIEKING_BANDITS,
                 BLACK_DESERT_NINJAS   -> "§c";
            // Grouped in the same way, these two constants both return "§7", as FOG,
            // SKELETON_LEGION, SKELETON_BANDITS and NONE also do.
            case SHINOBI_THIEVES,
                 FLOTSAM_NINJAS        -> "§7";
            case VALKYRIES             -> "§b";
            case MONGREL               -> "§2";
            case DEADCAT               -> "§9";
            case SWAMPERS              -> "§2";
            case NOMADS                -> "§a";
            case SLAVE_TRADERS         -> "§8";
            case BERSERKERS            -> "§4";
            case HOLY_NATION_OUTLAWS   -> "§3";
            case PLAYER                -> "§d";
            case SOUTHERN_HIVE         -> "§6";
            case WESTERN_HIVE          -> "§e";
            case HIVE_SWARM            -> "§6";
            // The code is chosen on each call by querying SteelRingLook.awakened(), so callers
            // that cache the result of color() will not see it change for SECOND_EMPIRE. When the
            // query returns true the result is "§4"; otherwise it is "§8".
            case SECOND_EMPIRE         -> SteelRingLook.awakened() ? "§4" : "§8";
            case SKELETON_KNIGHTS      -> "§f";
            // NONE, which fromString returns for unknown input, still gets a colour, name and
            // leather value, so callers can format it without a special case.
            case NONE                  -> "§7";
        };
    }
}
