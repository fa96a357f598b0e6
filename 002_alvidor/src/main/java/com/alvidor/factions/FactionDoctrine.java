package com.alvidor.factions;

import com.alvidor.city.CityRaces;
import com.alvidor.command.MobTypes;
import com.alvidor.race.KenshiRace;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * What a faction feels about a race. Each faction has one rule: which race families it tolerates
 * (an empty list, or no rule at all, tolerates every family), how far its relation may climb,
 * and whether it speaks in words or sounds. Families a faction fields itself, sampled from the
 * mob picker's pools, are always tolerated.
 */
public final class FactionDoctrine {

    private FactionDoctrine() {}

    /**
     * These strings are compared directly with family() results, so they must match what
     * CityRaces.family and the prefix checks below return.
     */
    public static final String HUMAN = "human";
    public static final String SHEK = "shek_male";
    public static final String HIVE = "hive";
    public static final String SKELETON = "sk";
    public static final String SOUTHERN_HIVE = "southern_hive";
    public static final String DEADHIVE = "deadhive";
    public static final String FISHMAN = "fishman";
    public static final String CANNIBAL = "cannibal";

    /**
     * WORDS: the faction speaks. SOUNDS: its members are non-verbal.
     */
    public enum Speech { WORDS, SOUNDS }

    private record Rule(int cap, Speech speech, Set<String> races) {}

    /**
     * Must stay declared above the static block. Static initialisers run in textual order, so
     * put() would otherwise see a null map.
     */
    private static final Map<FactionId, Rule> RULES = new EnumMap<>(FactionId.class);

    private static void put(FactionId f, int cap, Speech speech, String... races) {
        // Set.of throws on a repeated race name, so each list must be duplicate-free. A second put
        // for the same faction replaces the first rule.
        RULES.put(f, new Rule(cap, speech, Set.of(races)));
    }

    static {
        put(FactionId.ANTI_SLAVERS,        100, Speech.WORDS,  HIVE, HUMAN, SHEK, SKELETON);
        put(FactionId.BAND_OF_BONES,       100, Speech.WORDS,  SHEK);
        put(FactionId.BERSERKERS,          100, Speech.WORDS,  SHEK);
        put(FactionId.BLACKSHIFTERS,       100, Speech.WORDS,  HIVE);
        put(FactionId.BLACK_DESERT_NINJAS, 100, Speech.WORDS,  HIVE, HUMAN);
        put(FactionId.BLACK_DOG,           100, Speech.WORDS);
        put(FactionId.BLACK_DRAGON_NINJAS, 100, Speech.WORDS);
        put(FactionId.BLOODRAIDERS,       -100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.BOUNTY_HUNTERS,      100, Speech.WORDS);
        put(FactionId.CANNIBALS,          -100, Speech.WORDS);
        put(FactionId.CANNIBAL_HUNTERS,    100, Speech.WORDS);
        put(FactionId.CRAB_RAIDERS,        100, Speech.WORDS,  HUMAN);
        put(FactionId.DEADCAT,             100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.DUST_BANDITS,        100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.FISHER,              100, Speech.WORDS);
        // sounds; fishmen: 0 on the ladder
        put(FactionId.FISHMEN,               0, Speech.SOUNDS, FISHMAN);
        put(FactionId.FLOTSAM_NINJAS,      100, Speech.WORDS,  HUMAN, SHEK);
        // sounds; deadhive is their one own race
        put(FactionId.FOGMEN,             -100, Speech.SOUNDS, DEADHIVE);
        put(FactionId.GORRILLO_BANDITS,     0, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.GRASS_PIRATES,      -100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.GRAYFLAYERS,         100, Speech.WORDS,  HIVE, HUMAN, SHEK);
        put(FactionId.GUTTERS,              0, Speech.WORDS);
        put(FactionId.HOLY_NATION,         100, Speech.WORDS,  HUMAN);
        put(FactionId.HOLY_NATION_OUTLAWS, 100, Speech.WORDS);
        put(FactionId.HOUNDS,              100, Speech.WORDS);
        put(FactionId.KRALS_CHOSEN,        100, Speech.WORDS,  SHEK);
        put(FactionId.MANHUNTERS,          100, Speech.WORDS,  HIVE, HUMAN, SHEK);
        put(FactionId.MERCENARY_GUILD,     100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.MONGREL,             100, Speech.WORDS,  HIVE, HUMAN, SHEK, SKELETON);
        put(FactionId.NOMADS,              100, Speech.WORDS,  HUMAN);
        put(FactionId.REAVERS,             100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.REBEL_FARMERS,       100, Speech.WORDS,  HIVE, HUMAN);
        put(FactionId.RED_SABRES,          100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.SAND_NINJAS,         100, Speech.WORDS,  HUMAN);
        put(FactionId.SCAVENGERS,          0, Speech.WORDS,  HIVE, HUMAN);
        put(FactionId.SECOND_EMPIRE,       100, Speech.WORDS);
        put(FactionId.SHEK_KINGDOM,        100, Speech.WORDS,  SHEK);
        put(FactionId.SHINOBI_THIEVES,     100, Speech.WORDS,  HIVE, HUMAN);
        put(FactionId.SHRIEKING_BANDITS,   100, Speech.WORDS,  HUMAN);
        put(FactionId.SKELETON_BANDITS,    100, Speech.WORDS,  HUMAN);
        put(FactionId.SKELETON_LEGION,     100, Speech.WORDS,  SKELETON);
        put(FactionId.SKIN_BANDITS,        100, Speech.WORDS,  SKELETON);
        put(FactionId.SLAVE_HUNTERS,       100, Speech.WORDS,  HUMAN, SHEK);
        put(FactionId.SLAVE_TRADERS,       100, Speech.WORDS);
        put(FactionId.SOUTHERN_HIVE,       -50, Speech.WORDS,  SOUTHERN_HIVE);
        put(FactionId.STARVING_BANDITS,    100, Speech.WORDS);
        put(FactionId.SWAMPERS,            100, Speech.WORDS);
        put(FactionId.SWAMP_NINJAS,        100, Speech.WORDS,  HIVE, HUMAN);
        put(FactionId.TECH_HUNTERS,        100, Speech.WORDS,  HIVE, HUMAN, SHEK, SKELETON);
        put(FactionId.THRALL_MASTERS,      100, Speech.WORDS);
        put(FactionId.TRADERS_GUILD,       100, Speech.WORDS,  HIVE, HUMAN, SHEK);
        put(FactionId.TRADE_NINJAS,        100, Speech.WORDS);
        put(FactionId.UNITED_CITIES,       100, Speech.WORDS,  HIVE, HUMAN, SHEK, SKELETON);
        put(FactionId.UNITED_HEROES_LEAGUE, 100, Speech.WORDS, HUMAN);
        put(FactionId.WESTERN_HIVE,        100, Speech.WORDS,  HIVE);
        put(FactionId.WHITE_EYEBROW_CLAN,  100, Speech.WORDS);
        put(FactionId.YABUTA_OUTLAWS,     -100, Speech.WORDS,  HIVE, HUMAN, SHEK);

        // Meta-factions.
        put(FactionId.MADNESS,            -100, Speech.WORDS);
        put(FactionId.X666666,            -100, Speech.WORDS);
    }

    /**
     * Races the Holy Nation and its outlaws count as heretical.
     */
    private static final Set<KenshiRace> HOLY_NATION_HERESY = EnumSet.of(
            KenshiRace.SKELETON, KenshiRace.SKELETON_MK2, KenshiRace.SOLDIER,
            KenshiRace.SCREAMER, KenshiRace.HIVE, KenshiRace.DEADHIVE, KenshiRace.SOUTHERN_HIVE,
            KenshiRace.HIVE_WARRIOR, KenshiRace.HIVE_PRINCE,
            KenshiRace.SHEK_MALE, KenshiRace.SHEK_FEMALE);

    /** True when the faction is the Holy Nation (or its outlaws) and {@code race} is heretical to it. */
    public static boolean heresy(FactionId faction, @Nullable KenshiRace race) {
        // A missing race is never heretical.
        if (race == null) return false;
        return (faction == FactionId.HOLY_NATION || faction == FactionId.HOLY_NATION_OUTLAWS)
                && HOLY_NATION_HERESY.contains(race);
    }

    /**
     * Collapses a member template or mob race to its family. Template vocabulary routes through
     * {@link CityRaces#family}; this layer adds the mob-race-only families.
     */
    @Nullable
    public static String family(@Nullable String spec) {
        String f = CityRaces.family(spec);
        // CityRaces is consulted first, so its template vocabulary wins over the prefixes below. A
        // null spec returns whatever CityRaces gave for it, without the prefix checks.
        if (f != null || spec == null) return f;
        // Prefix matches, so any suffixed variant of these mob races maps to the same family.
        if (spec.startsWith("southern_hive")) return SOUTHERN_HIVE;
        if (spec.startsWith("deadhive")) return DEADHIVE;
        if (spec.startsWith("cannibal")) return CANNIBAL;
        if (spec.startsWith("fishman")) return FISHMAN;
        return null;
    }

    /**
     * True when the faction tolerates this race. Races without a family pass, as do factions
     * without a rule or without listed races.
     */
    public static boolean tolerates(FactionId faction, @Nullable String spec) {
        Rule r = RULES.get(faction);
        String fam = family(spec);
        // An empty race list or an unknown family short-circuits here, so the native pool is only
        // sampled for factions with a real restriction. For example, FOGMEN lists only DEADHIVE,
        // so a spec whose family is "human" passes only if FOGMEN's mob pool yields humans.
        if (r == null || r.races().isEmpty() || fam == null) return true;
        return r.races().contains(fam) || nativeFamilies(faction).contains(fam);
    }

    /** How far this faction will warm to anyone; 100 for factions without a rule. */
    public static int relationCap(FactionId faction) {
        Rule r = RULES.get(faction);
        // Caps may be negative. A cap of -100 means the relation can never rise above hostile.
        return r == null ? 100 : r.cap();
    }

    /** Whether this faction speaks in words; true for factions without a rule. */
    public static boolean speaks(FactionId faction) {
        Rule r = RULES.get(faction);
        // Only FISHMEN and FOGMEN are SOUNDS. Any faction missing from RULES is treated as
        // speaking.
        return r == null || r.speech() == Speech.WORDS;
    }

    // ============================== native pools ==============================

    private static final Map<FactionId, Set<String>> NATIVE = new EnumMap<>(FactionId.class);

    /**
     * Synchronized because NATIVE is a plain EnumMap filled lazily from any caller. Each faction
     * is sampled once and cached, so later changes to the mob pools are not seen until restart.
     */
    private static synchronized Set<String> nativeFamilies(FactionId faction) {
        // Samples the faction's mob pool with a fixed seed, so the result is stable.
        return NATIVE.computeIfAbsent(faction, k -> {
            Set<String> out = new HashSet<>();
            // A fresh Random(0) per faction makes every faction draw the same 32-step sequence, so
            // the result is repeatable. A family that its pool yields too rarely to appear in 32
            // draws is never counted as native.
            Random rng = new Random(0L);
            for (int i = 0; i < 32; i++) {
                // Draws whose race has no family are skipped, so a pool of only unknown races
                // leaves the set empty.
                String fam = family(MobTypes.raceKeyFor(k, rng));
                if (fam != null) out.add(fam);
            }
            return out;
        });
    }
}
