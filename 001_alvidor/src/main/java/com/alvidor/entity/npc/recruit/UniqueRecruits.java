/*
 * Holds a fixed catalogue of unique recruits and lets callers look one up by id. Each entry in ALL
 * is built through r, which adds a display name from displayName and a dialog from
 * UniqueRecruitDialogs.simple to the fixed data. The stats helper turns alternating skill/level
 * arguments into an EnumMap, and NONE and the shared city arrays fill arguments that repeat across
 * entries. Everything is built once, in declaration order, when the class is initialized: first
 * the helper constants, then ALL, then the BY_ID index derived from ALL, which byId reads.
 */
package com.alvidor.entity.npc.recruit;

import com.alvidor.dialog.UniqueRecruitDialogs;
import com.alvidor.skills.KenshiSkill;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Repositorio de todos os recrutaveis unicos canônicos do Kenshi. Cada specimen
 * e um UNICO: tem raça, sexo, scorch, custo, cidades e skills fixos.
 *
 * <p>{@link #byId} busca um unique pelo seu id.
 */
public final class UniqueRecruits {
    /**
     * Private, so the class is reached only through its static members.
     */
    private UniqueRecruits() {}

    /** Monta a spec com o nome de exibicao e um dialogo simples (gratuito quando price == 0). */
    private static UniqueRecruitSpec r(String id, String race, boolean scorch, boolean female,
                                       int price, String[] cities, Map<KenshiSkill, Integer> stats) {
        // The display name is derived and placed second, right after the id. The dialog's second
        // argument is true exactly when price is 0: agnu (price 0) passes true, while bard (price
        // 60) passes false.
        return new UniqueRecruitSpec(id, displayName(id), race, scorch, female, price, cities, stats,
                UniqueRecruitDialogs.simple(id, price == 0));
    }

    /** Nome de exibicao canônico: o id com letra inicial maiuscula, salvo os que tem nome
     *  composto no jogo (Doctor Chung, Green Finger, Rane the Giant, Stubs Momuso, Infinite Wingwang). */
    private static String displayName(String id) {
        // Every id in ALL that contains an underscore needs an explicit case here, because the
        // default branch keeps underscores. Without its case, green_finger would come out as
        // Green_finger.
        return switch (id) {
            case "doctor_chung" -> "Doctor Chung";
            case "green_finger" -> "Green Finger";
            case "infinite_wingwang" -> "Infinite Wingwang";
            // This id has no underscore but gets a longer name; the default branch would only give
            // Rane.
            case "rane" -> "Rane the Giant";
            case "stubs_momuso" -> "Stubs Momuso";
            // Only the first character is upper-cased and the rest is kept as is, so bard gives
            // Bard and sadneil gives Sadneil.
            default -> Character.toUpperCase(id.charAt(0)) + id.substring(1);
        };
    }

    /** Skills nao-zero de um unique, a partir de pares (KenshiSkill, nivel). */
    private static Map<KenshiSkill, Integer> stats(Object... kv) {
        // EnumMap iterates in the enum's declaration order, not in the order the pairs are passed,
        // so the argument order has no effect on iteration.
        Map<KenshiSkill, Integer> m = new EnumMap<>(KenshiSkill.class);
        // The loop steps by two and expects an even-length array alternating skill and level. An
        // odd length throws ArrayIndexOutOfBoundsException on kv[i + 1], and a swapped pair throws
        // ClassCastException. For cat, i=0 reads ATHLETICS/10, i=2 reads FIELD_MEDIC/40, and the
        // loop ends at i=4.
        for (int i = 0; i < kv.length; i += 2) {
            // The int literals at the call site arrive autoboxed as Integer. If the same skill is
            // passed twice, the later level overwrites the earlier one.
            m.put((KenshiSkill) kv[i], (Integer) kv[i + 1]);
        }
        // Each call returns its own mutable map, unlike NONE, which is immutable and shared.
        return m;
    }

    /**
     * One immutable empty map serves every recruit without listed skills; the same instance goes
     * to each such spec. It is declared above ALL because static fields are initialized in textual
     * order, and ALL reads it during that step.
     */
    private static final Map<KenshiSkill, Integer> NONE = Map.of();

    // Cidades recorrentes.
    private static final String[] MONGREL = {"Mongrel"};
    /**
     * Each of these arrays is a single instance handed to every spec that names it. For example,
     * doctor_chung, green, hamut, miu and stubs_momuso all receive the same MUD_SHARK array. They
     * are declared above ALL so they are already set when its initializer runs.
     */
    private static final String[] MUD_SHARK = {"Mud Town", "Shark"};
    private static final String[] ADMAG_SQUIN_LS = {"Admag", "Squin", "Last Stand"};
    private static final String[] FLOTSAM = {"Flotsam Village"};
    private static final String[] TENGUS_VAULT = {"Tengu's Vault"};
    private static final String[] EYESOCKET_SM = {"Eyesocket", "Slave Markets"};
    private static final String[] FISHING_VILLAGE = {"Fishing Village"};

    /**
     * Arguments follow r's order: id, race, scorch, female, price, cities, skills; ells, for
     * instance, is female with price 6. Entries are listed alphabetically by id. List.of makes the
     * list unmodifiable and rejects null elements, so any entry that built null would fail class
     * initialization.
     */
    public static final List<UniqueRecruitSpec> ALL = List.of(
            r("agnu", "soldier", false, false, 0, new String[]{"Tower of Abuse"}, NONE),
            r("bard", "human", false, false, 60, new String[]{"Bad Teeth", "Blister Hill", "Stack", "Waystation", "World's End"}, NONE),
            r("beep", "hive", false, false, 0, MONGREL, NONE),
            r("bo", "human", true, false, 0, new String[]{"Black Scratch"}, NONE),
            r("burn", "sk", false, false, 0, new String[]{"Burn's Tower"}, NONE),
            r("cat", "human", true, false, 0, new String[]{"Dust King Tower"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.FIELD_MEDIC, 40)),
            r("chad", "human", true, false, 180, new String[]{"Flats Lagoon"}, NONE),
            r("crumblejon", "human", false, false, 0, MONGREL, NONE),
            r("digna", "human", false, true, 60, FLOTSAM, NONE),
            r("doctor_chung", "human", false, false, 0, MUD_SHARK,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 5, KenshiSkill.MELEE_DEFENCE, 5,
                          KenshiSkill.FIELD_MEDIC, 40, KenshiSkill.STRENGTH, 5, KenshiSkill.TOUGHNESS, 5)),
            r("ells", "shek_female", false, true, 6, new String[]{"Sho-Battai"},
                    stats(KenshiSkill.FIELD_MEDIC, 5, KenshiSkill.STEALTH, 15, KenshiSkill.THIEVERY, 25)),
            r("espher", "southern_hive", false, false, 0, TENGUS_VAULT,
                    stats(KenshiSkill.ATHLETICS, 5, KenshiSkill.MELEE_ATTACK, 5, KenshiSkill.MELEE_DEFENCE, 5,
                          KenshiSkill.AGILITY, 5, KenshiSkill.FIELD_MEDIC, 5, KenshiSkill.STRENGTH, 5)),
            r("green", "hive", false, false, 46, MUD_SHARK,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.CROSSBOWS, 65)),
            r("green_finger", "human", true, false, 40, FISHING_VILLAGE,
                    stats(KenshiSkill.LABOURING, 50, KenshiSkill.STRENGTH, 20)),
            r("griffin", "human", false, false, 180, new String[]{"Bad Teeth", "Blister Hill", "Stack"},
                    stats(KenshiSkill.ATHLETICS, 20, KenshiSkill.MELEE_ATTACK, 20, KenshiSkill.MELEE_DEFENCE, 20,
                          KenshiSkill.AGILITY, 20, KenshiSkill.FIELD_MEDIC, 5, KenshiSkill.STRENGTH, 20)),
            r("hamut", "human", false, false, 0, MUD_SHARK, NONE),
            r("headshot", "shek_male", false, false, 150, EYESOCKET_SM,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.CROSSBOWS, 50, KenshiSkill.PERCEPTION, 15)),
            r("hobbs", "human", false, false, 0, new String[]{"Fishing Village", "The Hub", "Waystation", "World's End", "Mourn"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.STRENGTH, 10)),
            r("horse", "shek_male", false, false, 90, new String[]{"Fishing Village", "Squin"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.STRENGTH, 10)),
            r("infinite_wingwang", "human", false, false, 100, MONGREL,
                    stats(KenshiSkill.ATHLETICS, 20, KenshiSkill.MELEE_ATTACK, 25, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 20, KenshiSkill.STRENGTH, 20)),
            r("izumi", "human", false, true, 50, new String[]{"The Hub"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.FIELD_MEDIC, 40)),
            r("jewel", "human", false, true, 120, new String[]{"The Hub"},
                    stats(KenshiSkill.ATHLETICS, 10)),
            r("kang", "shek_male", false, false, 120, ADMAG_SQUIN_LS, NONE),
            r("knife", "human", false, false, 120, FLOTSAM,
                    stats(KenshiSkill.ATHLETICS, 15, KenshiSkill.MELEE_ATTACK, 15, KenshiSkill.MELEE_DEFENCE, 15,
                          KenshiSkill.AGILITY, 15, KenshiSkill.STRENGTH, 15)),
            r("lumi", "human", true, true, 120, new String[]{"Crab Town"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.STRENGTH, 10)),
            r("luquin", "human", true, false, 0, TENGUS_VAULT,
                    stats(KenshiSkill.ASSASSINATION, 20, KenshiSkill.ATHLETICS, 5, KenshiSkill.MELEE_ATTACK, 20,
                          KenshiSkill.MELEE_DEFENCE, 5, KenshiSkill.AGILITY, 20, KenshiSkill.LABOURING, 20,
                          KenshiSkill.LOCKPICKING, 5, KenshiSkill.STEALTH, 20, KenshiSkill.STRENGTH, 5,
                          KenshiSkill.THIEVERY, 5, KenshiSkill.TOUGHNESS, 20)),
            r("miu", "human", false, true, 0, MUD_SHARK,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.AGILITY, 8, KenshiSkill.LABOURING, 30,
                          KenshiSkill.STEALTH, 8, KenshiSkill.TOUGHNESS, 8)),
            r("oron", "shek_male", false, false, 70, ADMAG_SQUIN_LS,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 5,
                          KenshiSkill.AGILITY, 5, KenshiSkill.PERCEPTION, 5, KenshiSkill.STRENGTH, 8)),
            r("pia", "human", false, true, 60, FLOTSAM,
                    stats(KenshiSkill.ATHLETICS, 50, KenshiSkill.AGILITY, 20, KenshiSkill.PERCEPTION, 10,
                          KenshiSkill.STEALTH, 10, KenshiSkill.STRENGTH, 20, KenshiSkill.THIEVERY, 10)),
            r("rane", "shek_male", false, false, 150, ADMAG_SQUIN_LS,
                    stats(KenshiSkill.ATHLETICS, 20, KenshiSkill.MELEE_ATTACK, 20, KenshiSkill.MELEE_DEFENCE, 20,
                          KenshiSkill.AGILITY, 20, KenshiSkill.FIELD_MEDIC, 5, KenshiSkill.STRENGTH, 20)),
            r("ray", "hive_warrior", false, false, 20, EYESOCKET_SM,
                    stats(KenshiSkill.ATHLETICS, 15, KenshiSkill.MELEE_ATTACK, 15, KenshiSkill.MELEE_DEFENCE, 15,
                          KenshiSkill.AGILITY, 15, KenshiSkill.STRENGTH, 15)),
            r("red", "human", false, false, 3, new String[]{"Bark"},
                    stats(KenshiSkill.ATHLETICS, 20, KenshiSkill.MELEE_ATTACK, 5, KenshiSkill.MELEE_DEFENCE, 5,
                          KenshiSkill.AGILITY, 5, KenshiSkill.STEALTH, 20, KenshiSkill.THIEVERY, 20, KenshiSkill.TOUGHNESS, 5)),
            r("reva", "human", false, true, 120, FLOTSAM,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.STRENGTH, 10)),
            r("riddly", "human", false, false, 0, new String[]{"The Hub"}, NONE),
            r("ruka", "shek_female", false, true, 0, ADMAG_SQUIN_LS,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.PERCEPTION, 10, KenshiSkill.STRENGTH, 5)),
            r("sadneil", "sk", false, false, 0, new String[]{"Black Desert City"}, NONE),
            r("seto", "shek_female", false, true, 150, new String[]{"Admag"}, NONE),
            r("shryke", "human", true, false, 0, MONGREL,
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.STRENGTH, 10)),
            r("silvershade", "hive_prince", false, false, 60, new String[]{"Mud Town", "Waystation", "World's End", "Flats Lagoon"},
                    stats(KenshiSkill.ATHLETICS, 10, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 10, KenshiSkill.PERCEPTION, 10, KenshiSkill.STEALTH, 10,
                          KenshiSkill.STRENGTH, 10, KenshiSkill.THIEVERY, 10)),
            r("sinklyde", "shek_male", false, false, 0, TENGUS_VAULT,
                    stats(KenshiSkill.ATHLETICS, 15, KenshiSkill.MELEE_ATTACK, 15, KenshiSkill.MELEE_DEFENCE, 15,
                          KenshiSkill.AGILITY, 15, KenshiSkill.STRENGTH, 15)),
            r("soman", "human", false, false, 70, FISHING_VILLAGE,
                    stats(KenshiSkill.ATHLETICS, 20, KenshiSkill.LABOURING, 30, KenshiSkill.STRENGTH, 10)),
            r("stubs_momuso", "human", false, false, 100, MUD_SHARK,
                    stats(KenshiSkill.ATHLETICS, 15, KenshiSkill.MELEE_ATTACK, 10, KenshiSkill.MELEE_DEFENCE, 10,
                          KenshiSkill.AGILITY, 15, KenshiSkill.PERCEPTION, 10, KenshiSkill.STEALTH, 10,
                          KenshiSkill.STRENGTH, 10, KenshiSkill.THIEVERY, 10)),
            r("yamdu", "hive_prince", false, false, 200, new String[]{"Trader's Edge"},
                    stats(KenshiSkill.ATHLETICS, 40, KenshiSkill.MELEE_ATTACK, 15, KenshiSkill.MELEE_DEFENCE, 15,
                          KenshiSkill.AGILITY, 40, KenshiSkill.LABOURING, 70, KenshiSkill.FIELD_MEDIC, 40,
                          KenshiSkill.STRENGTH, 5, KenshiSkill.TOUGHNESS, 10))
    );

    /**
     * This must stay below ALL, since it streams ALL during static initialization and would
     * otherwise read null. Collectors.toMap throws IllegalStateException on a repeated key, so
     * adding an entry whose id already exists makes class initialization fail. Each id maps to its
     * own spec object.
     */
    private static final Map<String, UniqueRecruitSpec> BY_ID = ALL.stream()
            .collect(Collectors.toMap(UniqueRecruitSpec::id, s -> s));

    /**
     * The lookup is an exact, case-sensitive match on the ids as written in ALL: "bard" finds its
     * spec, "Bard" does not.
     */
    public static UniqueRecruitSpec byId(String id) {
        // Returns null when no entry has the given id, so callers must handle a missing recruit
        // themselves.
        return BY_ID.get(id);
    }
}
