/*
 * Picks and holds the fixed dialog trees for faction members, hired units and the fallback case.
 * Each tree is built once as a static field from DialogNode and DialogChoice records whose text
 * keys come from k, so every caller receives the same instance. forCitizen is the entry point for
 * ordinary mobs: it asks forFaction for a tree, checks the mob's body with fitsBody, and otherwise
 * turns to CitizenFlavorDialogs. A reference comparison against FALLBACK is how the code detects
 * that a faction has no tree, so forFaction must keep returning that exact field.
 */
package com.alvidor.dialog;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.race.RaceProfile;

import java.util.List;

/** Static faction dialog trees. Nodes carry translation keys; choices are preset branches only. */
public final class GenericDialogs {
    /**
     * These choice keys are reused across trees, so their translation entries sit outside the
     * per-tree prefix that k builds.
     */
    private static final String C_LEAVE = "alvidor.dialog.c.leave";
    private static final String C_OK = "alvidor.dialog.c.ok";
    private static final String C_GOOD = "alvidor.dialog.c.good";

    private GenericDialogs() {}

    /**
     * Builds a key per tree and node, e.g. k("skk", "root.c1") gives
     * "alvidor.dialog.skk.root.c1". Node ids and key parts are separate strings, so renaming a
     * node id leaves its key unchanged.
     */
    private static String k(String tree, String node) { return "alvidor.dialog." + tree + "." + node; }

    /**
     * Root offers three topics plus leave. Each topic's first choice leads one level deeper, and
     * every deeper node offers only C_LEAVE; for example root.c1 leads to ident, and ident.c1
     * leads to superior.
     */
    private static final DialogTree SKELETON_KNIGHTS = DialogTree.builder("root")
            .node(new DialogNode("root", k("skk", "root"), List.of(
                    new DialogChoice(k("skk", "root.c1"), "ident"),
                    new DialogChoice(k("skk", "root.c2"), "guard"),
                    new DialogChoice(k("skk", "root.c3"), "ancient"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("ident", k("skk", "ident"), List.of(
                    new DialogChoice(k("skk", "ident.c1"), "superior"),
                    new DialogChoice(C_OK, null))))
            .node(new DialogNode("superior", k("skk", "superior"), List.of(
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("guard", k("skk", "guard"), List.of(
                    new DialogChoice(k("skk", "guard.c1"), "lonely"),
                    new DialogChoice(C_OK, null))))
            .node(new DialogNode("lonely", k("skk", "lonely"), List.of(new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("ancient", k("skk", "ancient"), List.of(
                    new DialogChoice(k("skk", "ancient.c1"), "sorry"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("sorry", k("skk", "sorry"), List.of(new DialogChoice(C_LEAVE, null))))
            .build();

    /**
     * Targets wrapped in double underscores, such as __trade__ from root and from queen, name no
     * node added to this tree. The notrade.c1 choice has a null target, like the leave choices.
     */
    private static final DialogTree HIVE_SWARM = DialogTree.builder("root")
            .node(new DialogNode("root", k("hive", "root"), List.of(
                    new DialogChoice(k("hive", "root.c1"), "__trade__"),
                    new DialogChoice(k("hive", "root.c2"), "queen"),
                    new DialogChoice(k("hive", "root.c3"), "notrade"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("trade", k("hive", "trade"), List.of(
                    new DialogChoice(C_GOOD, null))))
            .node(new DialogNode("queen", k("hive", "queen"), List.of(
                    new DialogChoice(k("hive", "queen.c1"), "queen_threat"),
                    new DialogChoice(k("hive", "queen.c2"), "__trade__"))))
            .node(new DialogNode("queen_threat", k("hive", "queen_threat"), List.of(
                    new DialogChoice(C_GOOD, null))))
            .node(new DialogNode("notrade", k("hive", "notrade"), List.of(
                    new DialogChoice(k("hive", "notrade.c1"), null),
                    new DialogChoice(C_LEAVE, null))))
            .build();

    /**
     * Both broke.c1 and passing.c1 point at the nothing node, so its text must fit either path.
     */
    private static final DialogTree DUST_BANDITS = DialogTree.builder("root")
            .node(new DialogNode("root", k("dust", "root"), List.of(
                    new DialogChoice(k("dust", "root.c1"), "broke"),
                    new DialogChoice(k("dust", "root.c2"), "passing"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("broke", k("dust", "broke"), List.of(
                    new DialogChoice(k("dust", "broke.c1"), "nothing"),
                    new DialogChoice(k("dust", "broke.c2"), null))))
            .node(new DialogNode("nothing", k("dust", "nothing"), List.of(
                    new DialogChoice(C_GOOD, null))))
            .node(new DialogNode("passing", k("dust", "passing"), List.of(
                    new DialogChoice(k("dust", "passing.c1"), "nothing"),
                    new DialogChoice(k("dust", "passing.c2"), null))))
            .build();

    /**
     * Key parts differ from node ids here: root reads alvidor.dialog.guild.agent_root, and its
     * first choice reads alvidor.dialog.guild.guild.c1.
     */
    private static final DialogTree TRADERS_GUILD = DialogTree.builder("root")
            .node(new DialogNode("root", k("guild", "agent_root"), List.of(
                    new DialogChoice(k("guild", "guild.c1"), "permit"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("permit", k("guild", "permit"), List.of(new DialogChoice(C_GOOD, null))))
            .build();

    /**
     * The no branch splits again into reconsider, closed with C_OK, and hostile, closed with
     * C_LEAVE. The way node offers only way.c1, which has a null target.
     */
    private static final DialogTree HOLY_NATION = DialogTree.builder("root")
            .node(new DialogNode("root", k("holy", "root"), List.of(
                    new DialogChoice(k("holy", "root.c1"), "way"),
                    new DialogChoice(k("holy", "root.c2"), "no"),
                    new DialogChoice(C_LEAVE, null))))
            .node(new DialogNode("way", k("holy", "way"), List.of(
                    new DialogChoice(k("holy", "way.c1"), null))))
            .node(new DialogNode("no", k("holy", "no"), List.of(
                    new DialogChoice(k("holy", "no.c1"), "reconsider"),
                    new DialogChoice(k("holy", "no.c2"), "hostile"))))
            .node(new DialogNode("reconsider", k("holy", "reconsider"), List.of(
                    new DialogChoice(C_OK, null))))
            .node(new DialogNode("hostile", k("holy", "hostile"), List.of(
                    new DialogChoice(C_LEAVE, null))))
            .build();

    /**
     * Its root text is the literal "..." rather than a key from k. forFaction returns this field
     * for null and for every faction without a tree, and forCitizen compares against it by
     * reference.
     */
    private static final DialogTree FALLBACK = DialogTree.builder("root")
            .node(new DialogNode("root", "...", List.of(new DialogChoice(C_LEAVE, null))))
            .build();

    /** Minimal tree for a hired unit: a header plus the equipment action. */
    private static final DialogTree HIRED_UNIT = DialogTree.builder("root")
            .node(new DialogNode("root", "alvidor.dialog.hired.root", List.of(
                    new DialogChoice("alvidor.dialog.c.equipment", "__equip__"),
                    new DialogChoice(C_LEAVE, null))))
            .build();

    /**
     * Every call returns the same HIRED_UNIT instance; nothing in it depends on the unit.
     */
    public static DialogTree hiredUnit() { return HIRED_UNIT; }

    /** Uses the faction tree only when the faction has one and the mob's body fits it; otherwise the
     *  citizen's own flavor phrase, or the fallback when it has none. */
    public static DialogTree forCitizen(KenshiMobBase mob) {
        // This runs first so that a null or tree-less faction yields FALLBACK. The || below then
        // skips fitsBody, whose switch would otherwise receive a null faction id.
        DialogTree byFaction = forFaction(mob.getFactionId());
        if (byFaction == FALLBACK || !fitsBody(mob)) {
            // No faction tree, or the body doesn't fit it: use the citizen's flavor phrase instead.
            int phrase = mob.clientFlavorPhrase();
            // A negative phrase means the citizen has none. For example, a HIVE_SWARM mob with a
            // non-hive race and phrase -1 gets FALLBACK, while the same mob with phrase 3 gets
            // CitizenFlavorDialogs.forId(3).
            return phrase < 0 ? FALLBACK : CitizenFlavorDialogs.forId(phrase);
        }
        return byFaction;
    }

    /**
     * Only two factions are checked: SKELETON_KNIGHTS needs a robot race and HIVE_SWARM needs a
     * hive race. forCitizen calls it only after forFaction has found a real tree, so the id is one
     * of the five factions that have one.
     */
    private static boolean fitsBody(KenshiMobBase mob) {
        RaceProfile race = mob.raceProfile();
        return switch (mob.getFactionId()) {
            case SKELETON_KNIGHTS -> race.isRobot();
            case HIVE_SWARM -> race.isHive();
            default -> true;
        };
    }

    /**
     * Maps each faction id to its tree, and null, FOG and any unlisted id get FALLBACK. It returns
     * the shared static instances, which lets forCitizen test the result with ==.
     */
    public static DialogTree forFaction(FactionId id) {
        if (id == null) return FALLBACK;
        return switch (id) {
            case SKELETON_KNIGHTS -> SKELETON_KNIGHTS;
            case HIVE_SWARM -> HIVE_SWARM;
            case DUST_BANDITS -> DUST_BANDITS;
            case TRADERS_GUILD -> TRADERS_GUILD;
            case HOLY_NATION -> HOLY_NATION;
            case FOG -> FALLBACK;
            default -> FALLBACK;
        };
    }
}
