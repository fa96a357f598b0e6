/*
 * Turns speech events into translatable chat components by building a key suffix and prefixing it
 * with KEY. Each generic picker names a pool and passes its line count to pick, which draws an
 * index below that count. The faction-aware overloads go through pickFor, which uses voiceOf to
 * map the faction to a shared voice, looks up that voice's own count in VOICE_POOLS, and falls
 * back to the generic pool when there is no voice or no entry. Every count is the exclusive bound
 * of a draw, so it must not exceed the number of translated lines for that key.
 */
package com.alvidor.entity;

import com.alvidor.factions.FactionId;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Every line is the key "alvidor.speech." plus a suffix, passed to Component.m_237115_.
 * Generic pools use "<pool>.<index>" and faction pools use "<voice>.<pool>.<index>".
 */
public final class KenshiSpeech {
    /**
     * The private constructor blocks instances; all state is static and constant.
     */
    private KenshiSpeech() {}

    /**
     * key() joins this prefix to every suffix: "on_hit.3" becomes "alvidor.speech.on_hit.3" and
     * "shek.on_kill.2" becomes "alvidor.speech.shek.on_kill.2".
     */
    private static final String KEY = "alvidor.speech.";

    /**
     * Each count is the exclusive upper bound of a draw. ON_HIT = 14 gives indices 0 to 13, so
     * raising a count needs matching new lines under that key.
     */
    private static final int ON_HIT        = 14;
    private static final int ON_LOW_HP     = 12;
    private static final int ON_KILL       = 12;
    private static final int ON_TARGET     = 12;
    private static final int ON_COMBAT     = 14;
    private static final int CITIZEN_WARN      = 8;
    private static final int CITIZEN_THREATEN  = 8;
    private static final int CITIZEN_HOSTILE   = 7;
    private static final int CITIZEN_IDLE      = 15;
    private static final int CITIZEN_REPAIR    = 6;
    private static final int CITIZEN_CHATTER   = 8;
    private static final int CITIZEN_CREATIVE  = 10;
    private static final int CITIZEN_GREET     = 8;
    private static final int TRADER_DONE       = 8;
    /**
     * With 3 here, traderNoKat picks from "trader_no_kat.0" to "trader_no_kat.2".
     */
    private static final int TRADER_NO_KAT     = 3;
    private static final int PILLAR_TAUNT      = 5;
    private static final int CANNIBAL_FEAST    = 8;
    private static final int SIEGE_ADVICE      = 6;

    /**
     * These RandomSource-only pickers always use the generic pool. Of these, only on_*,
     * citizenIdle and citizenGreetPlayer also have faction-aware overloads below.
     */
    public static Component traderDone(RandomSource r)    { return pick("trader_done", TRADER_DONE, r); }
    public static Component traderNoKat(RandomSource r)   { return pick("trader_no_kat", TRADER_NO_KAT, r); }
    public static Component onHit(RandomSource r)         { return pick("on_hit", ON_HIT, r); }
    public static Component onLowHp(RandomSource r)       { return pick("on_low_hp", ON_LOW_HP, r); }
    public static Component onKill(RandomSource r)        { return pick("on_kill", ON_KILL, r); }
    public static Component onTarget(RandomSource r)      { return pick("on_target", ON_TARGET, r); }
    public static Component onCombat(RandomSource r)      { return pick("on_combat", ON_COMBAT, r); }
    public static Component citizenWarn(RandomSource r)   { return pick("citizen_warn", CITIZEN_WARN, r); }
    public static Component citizenThreaten(RandomSource r) { return pick("citizen_threaten", CITIZEN_THREATEN, r); }
    public static Component citizenHostile(RandomSource r)  { return pick("citizen_hostile", CITIZEN_HOSTILE, r); }
    public static Component citizenIdle(RandomSource r)     { return pick("citizen_idle", CITIZEN_IDLE, r); }
    public static Component citizenRepair(RandomSource r)   { return pick("citizen_repair", CITIZEN_REPAIR, r); }

    /**
     * Exposes the pair count so a caller can draw one index and pass it to both citizenChatterA
     * and citizenChatterB, which yields the two halves of one exchange.
     */
    public static int chatterPairCount() { return CITIZEN_CHATTER; }

    /**
     * The index wraps by the pair count: 11 % 8 = 3 gives "chatter.3.a". A negative index stays
     * negative, because Java's remainder keeps the sign of the dividend.
     */
    public static Component citizenChatterA(int index) {
        int i = index % CITIZEN_CHATTER;
        return key("chatter." + i + ".a");
    }

    /**
     * This uses the same wrapping as citizenChatterA, so A(i) and B(i) always name the same pair
     * number.
     */
    public static Component citizenChatterB(int index) {
        int i = index % CITIZEN_CHATTER;
        return key("chatter." + i + ".b");
    }

    /**
     * The two random overloads draw independently, so separate calls usually return halves of
     * different pairs. To get a matched pair, draw one int and use the int overloads.
     */
    public static Component citizenChatterA(RandomSource r) { return citizenChatterA(r.m_188503_(CITIZEN_CHATTER)); }
    public static Component citizenChatterB(RandomSource r) { return citizenChatterB(r.m_188503_(CITIZEN_CHATTER)); }

    public static Component citizenGreetPlayer(RandomSource r) { return pick("citizen_greet", CITIZEN_GREET, r); }
    public static Component citizenCreativeMutter(RandomSource r) { return pick("citizen_creative", CITIZEN_CREATIVE, r); }
    public static Component pillarTaunt(RandomSource r)          { return pick("pillar_taunt", PILLAR_TAUNT, r); }
    public static Component cannibalFeast(RandomSource r)        { return pick("cannibal_feast", CANNIBAL_FEAST, r); }
    public static Component siegeAdvice(RandomSource r)          { return pick("siege_advice", SIEGE_ADVICE, r); }

    /**
     * The suffix is the pool name, a dot and an index below count. For example, pool
     * "siege_advice" with count 6 yields "siege_advice.0" to "siege_advice.5".
     */
    private static Component pick(String pool, int count, RandomSource r) {
        return key(pool + "." + r.m_188503_(count));
    }

    /**
     * Only the translation key is set here; the visible text is resolved from that key when the
     * component is shown.
     */
    private static Component key(String suffix) {
        return Component.m_237115_(KEY + suffix);
    }

    /**
     * A null faction returns early because switching on a null enum throws NullPointerException.
     * This switch expression has no default, so it compiles only while every FactionId constant is
     * listed, and a new constant must be given a case.
     */
    private static String voiceOf(com.alvidor.factions.FactionId f) {
        if (f == null) return null;
        return switch (f) {
            // Several factions share one voice: SHEK_KINGDOM and KRALS_CHOSEN both draw from the
            // "shek" lines.
            case SHEK_KINGDOM, KRALS_CHOSEN -> "shek";
            case SKELETON_KNIGHTS, SKELETON_LEGION, SKELETON_BANDITS, SECOND_EMPIRE -> "skeleton";
            case HIVE_SWARM, SOUTHERN_HIVE, WESTERN_HIVE -> "hive";
            case HOLY_NATION, FOG -> "holy";
            case HOLY_NATION_OUTLAWS, YABUTA_OUTLAWS, MONGREL -> "outlaw";
            case CANNIBALS, GRAYFLAYERS, SKIN_BANDITS -> "cannibal";
            case CANNIBAL_HUNTERS -> "hunter";
            case TRADERS_GUILD, UNITED_CITIES, TRADE_NINJAS -> "guild";
            case NOMADS -> "nomad";
            case SCAVENGERS -> "scav";
            case TECH_HUNTERS -> "techhunter";

            case DUST_BANDITS, REAVERS, CRAB_RAIDERS, GORRILLO_BANDITS, RED_SABRES, HOUNDS,
                 GUTTERS, BLACKSHIFTERS, BAND_OF_BONES, BLACK_DOG,
                 STARVING_BANDITS, GRASS_PIRATES, SHRIEKING_BANDITS -> "bandit";

            case MANHUNTERS, THRALL_MASTERS, SLAVE_TRADERS, SLAVE_HUNTERS -> "slaver";
            case ANTI_SLAVERS, REBEL_FARMERS -> "rebel";
            case SWAMPERS, DEADCAT -> "swamp";

            case BLOODRAIDERS, BERSERKERS -> "berserk";

            case BLACK_DRAGON_NINJAS, SAND_NINJAS, SWAMP_NINJAS, WHITE_EYEBROW_CLAN,
                 BLACK_DESERT_NINJAS, SHINOBI_THIEVES, FLOTSAM_NINJAS -> "ninja";
            case MERCENARY_GUILD, BOUNTY_HUNTERS, UNITED_HEROES_LEAGUE -> "merc";
            case FISHMEN, FISHER -> "fish";
            case FOGMEN -> "fog";
            case VALKYRIES -> "valkyrie";
            // These factions get no voice, so pickFor always gives them the generic pools.
            case MADNESS, PLAYER, NONE, X666666 -> null;
        };
    }

    /**
     * Maps "voice/pool" to the number of voice-specific lines. The slash form is only a lookup
     * key; the translation key uses dots. Every voice that voiceOf returns has all five on_*
     * pools, but only valkyrie, holy, shek, hive, skeleton, guild, nomad, rebel, techhunter and
     * outlaw have citizen_idle and citizen_greet. Map.ofEntries yields an unmodifiable map and
     * throws during class setup if a key is repeated.
     */
    private static final java.util.Map<String, Integer> VOICE_POOLS = java.util.Map.ofEntries(
        java.util.Map.entry("valkyrie/on_target", 4),
        java.util.Map.entry("valkyrie/on_combat", 4),
        java.util.Map.entry("valkyrie/on_kill", 3),
        java.util.Map.entry("valkyrie/on_low_hp", 3),
        java.util.Map.entry("valkyrie/on_hit", 3),
        java.util.Map.entry("valkyrie/citizen_idle", 5),
        java.util.Map.entry("valkyrie/citizen_greet", 4),
        
        java.util.Map.entry("holy/on_target", 6),
        java.util.Map.entry("holy/on_combat", 6),
        java.util.Map.entry("holy/on_kill", 5),
        java.util.Map.entry("holy/on_low_hp", 5),
        java.util.Map.entry("holy/on_hit", 5),
        java.util.Map.entry("shek/on_target", 6),
        java.util.Map.entry("shek/on_combat", 6),
        java.util.Map.entry("shek/on_kill", 5),
        java.util.Map.entry("shek/on_low_hp", 5),
        java.util.Map.entry("shek/on_hit", 5),
        java.util.Map.entry("hive/on_target", 5),
        java.util.Map.entry("hive/on_combat", 5),
        java.util.Map.entry("hive/on_kill", 4),
        java.util.Map.entry("hive/on_low_hp", 5),
        java.util.Map.entry("hive/on_hit", 4),
        java.util.Map.entry("skeleton/on_target", 5),
        java.util.Map.entry("skeleton/on_combat", 5),
        java.util.Map.entry("skeleton/on_kill", 4),
        java.util.Map.entry("skeleton/on_low_hp", 5),
        java.util.Map.entry("skeleton/on_hit", 4),
        java.util.Map.entry("bandit/on_target", 6),
        java.util.Map.entry("bandit/on_combat", 5),
        java.util.Map.entry("bandit/on_kill", 4),
        java.util.Map.entry("bandit/on_low_hp", 5),
        java.util.Map.entry("bandit/on_hit", 4),
        java.util.Map.entry("cannibal/on_target", 5),
        java.util.Map.entry("cannibal/on_combat", 5),
        java.util.Map.entry("cannibal/on_kill", 4),
        java.util.Map.entry("cannibal/on_low_hp", 4),
        java.util.Map.entry("cannibal/on_hit", 4),
        java.util.Map.entry("fog/on_target", 4),
        java.util.Map.entry("fog/on_combat", 4),
        java.util.Map.entry("fog/on_kill", 3),
        java.util.Map.entry("fog/on_low_hp", 3),
        java.util.Map.entry("fog/on_hit", 3),
        java.util.Map.entry("guild/on_target", 5),
        java.util.Map.entry("guild/on_combat", 4),
        java.util.Map.entry("guild/on_kill", 4),
        java.util.Map.entry("guild/on_low_hp", 4),
        java.util.Map.entry("guild/on_hit", 4),
        java.util.Map.entry("nomad/on_target", 4),
        java.util.Map.entry("nomad/on_combat", 4),
        java.util.Map.entry("nomad/on_kill", 3),
        java.util.Map.entry("nomad/on_low_hp", 4),
        java.util.Map.entry("nomad/on_hit", 3),
        java.util.Map.entry("scav/on_target", 4),
        java.util.Map.entry("scav/on_combat", 4),
        java.util.Map.entry("scav/on_kill", 3),
        java.util.Map.entry("scav/on_low_hp", 4),
        java.util.Map.entry("scav/on_hit", 3),
        java.util.Map.entry("holy/citizen_idle", 6),
        java.util.Map.entry("shek/citizen_idle", 6),
        java.util.Map.entry("hive/citizen_idle", 5),
        java.util.Map.entry("skeleton/citizen_idle", 5),
        java.util.Map.entry("guild/citizen_idle", 5),
        java.util.Map.entry("nomad/citizen_idle", 4),
        java.util.Map.entry("holy/citizen_greet", 5),
        java.util.Map.entry("shek/citizen_greet", 5),
        java.util.Map.entry("hive/citizen_greet", 4),
        java.util.Map.entry("skeleton/citizen_greet", 4),
        java.util.Map.entry("guild/citizen_greet", 4),
        java.util.Map.entry("nomad/citizen_greet", 4),

        java.util.Map.entry("ninja/on_target", 4),
        java.util.Map.entry("ninja/on_combat", 4),
        java.util.Map.entry("ninja/on_kill", 3),
        java.util.Map.entry("ninja/on_low_hp", 4),
        java.util.Map.entry("ninja/on_hit", 3),

        java.util.Map.entry("berserk/on_target", 4),
        java.util.Map.entry("berserk/on_combat", 4),
        java.util.Map.entry("berserk/on_kill", 3),
        java.util.Map.entry("berserk/on_low_hp", 4),
        java.util.Map.entry("berserk/on_hit", 3),

        java.util.Map.entry("swamp/on_target", 4),
        java.util.Map.entry("swamp/on_combat", 4),
        java.util.Map.entry("swamp/on_kill", 3),
        java.util.Map.entry("swamp/on_low_hp", 4),
        java.util.Map.entry("swamp/on_hit", 3),

        java.util.Map.entry("slaver/on_target", 4),
        java.util.Map.entry("slaver/on_combat", 4),
        java.util.Map.entry("slaver/on_kill", 3),
        java.util.Map.entry("slaver/on_low_hp", 4),
        java.util.Map.entry("slaver/on_hit", 3),
        java.util.Map.entry("rebel/on_target", 4),
        java.util.Map.entry("rebel/on_combat", 4),
        java.util.Map.entry("rebel/on_kill", 3),
        java.util.Map.entry("rebel/on_low_hp", 4),
        java.util.Map.entry("rebel/on_hit", 3),
        java.util.Map.entry("rebel/citizen_idle", 4),
        java.util.Map.entry("rebel/citizen_greet", 4),

        java.util.Map.entry("merc/on_target", 4),
        java.util.Map.entry("merc/on_combat", 4),
        java.util.Map.entry("merc/on_kill", 3),
        java.util.Map.entry("merc/on_low_hp", 4),
        java.util.Map.entry("merc/on_hit", 3),
        java.util.Map.entry("techhunter/on_target", 4),
        java.util.Map.entry("techhunter/on_combat", 4),
        java.util.Map.entry("techhunter/on_kill", 3),
        java.util.Map.entry("techhunter/on_low_hp", 4),
        java.util.Map.entry("techhunter/on_hit", 3),
        java.util.Map.entry("techhunter/citizen_idle", 4),
        java.util.Map.entry("techhunter/citizen_greet", 4),

        java.util.Map.entry("outlaw/on_target", 4),
        java.util.Map.entry("outlaw/on_combat", 4),
        java.util.Map.entry("outlaw/on_kill", 3),
        java.util.Map.entry("outlaw/on_low_hp", 4),
        java.util.Map.entry("outlaw/on_hit", 3),
        java.util.Map.entry("outlaw/citizen_idle", 4),
        java.util.Map.entry("outlaw/citizen_greet", 4),
        java.util.Map.entry("hunter/on_target", 4),
        java.util.Map.entry("hunter/on_combat", 4),
        java.util.Map.entry("hunter/on_kill", 3),
        java.util.Map.entry("hunter/on_low_hp", 4),
        java.util.Map.entry("hunter/on_hit", 3),
        java.util.Map.entry("fish/on_target", 4),
        java.util.Map.entry("fish/on_combat", 4),
        java.util.Map.entry("fish/on_kill", 3),
        java.util.Map.entry("fish/on_low_hp", 3),
        java.util.Map.entry("fish/on_hit", 3)
    );

    // Uses the faction's own voice lines when it has some for this pool, else the generic pool.
    private static Component pickFor(String pool, int generic, RandomSource r, com.alvidor.factions.FactionId faction) {
        // A null faction and the factions with no voice both give null here, which skips straight
        // to the generic pool.
        String voice = voiceOf(faction);
        if (voice != null) {
            // An absent entry returns null, meaning the voice has no lines of its own for this
            // pool.
            Integer n = VOICE_POOLS.get(voice + "/" + pool);
            // The n > 0 check keeps a zero entry from being used as a draw bound; such an entry
            // counts as having no voice lines.
            if (n != null && n > 0) {
                // For MANHUNTERS and on_kill, the voice is "slaver" and n = 3, so the key is one
                // of "slaver.on_kill.0" to "slaver.on_kill.2".
                return key(voice + "." + pool + "." + r.m_188503_(n));
            }
        }
        // Fallback: DUST_BANDITS asking for citizen_idle finds no "bandit/citizen_idle" entry, so
        // it draws "citizen_idle.0" to "citizen_idle.14" from the generic count of 15.
        return pick(pool, generic, r);
    }

    /**
     * Each overload passes its generic count as the fallback bound, so a faction-aware line is
     * never drawn from fewer options than the generic pool when the faction has none of its own.
     */
    public static Component onHit(RandomSource r, com.alvidor.factions.FactionId f)        { return pickFor("on_hit", ON_HIT, r, f); }
    public static Component onLowHp(RandomSource r, com.alvidor.factions.FactionId f)      { return pickFor("on_low_hp", ON_LOW_HP, r, f); }
    public static Component onKill(RandomSource r, com.alvidor.factions.FactionId f)       { return pickFor("on_kill", ON_KILL, r, f); }
    public static Component onTarget(RandomSource r, com.alvidor.factions.FactionId f)     { return pickFor("on_target", ON_TARGET, r, f); }
    public static Component onCombat(RandomSource r, com.alvidor.factions.FactionId f)     { return pickFor("on_combat", ON_COMBAT, r, f); }
    /**
     * Ten voices have their own idle lines; citizens of any other faction use the fifteen generic
     * ones.
     */
    public static Component citizenIdle(RandomSource r, com.alvidor.factions.FactionId f)  { return pickFor("citizen_idle", CITIZEN_IDLE, r, f); }
    public static Component citizenGreetPlayer(RandomSource r, com.alvidor.factions.FactionId f) { return pickFor("citizen_greet", CITIZEN_GREET, r, f); }
}
