/*
 * Works out how each NPC faction regards the law code a player polity has in force. `practices`
 * scans the statutes in force at a given time and collects the practices they carry out. `reasons`
 * maps those practices through the observer's fixed weight profile, drops any that are unweighted
 * and sorts the rest by strength. `bias` sums the reasons and clamps the total. The profiles are
 * built once, in the static initializer, and an observer with no profile yields no reasons and a
 * bias of 0.
 */
package com.alvidor.law;

import com.alvidor.factions.FactionId;
import com.alvidor.polity.PolityRef;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * How NPC factions view the practices a player's law code carries out: each faction profile
 * weighs the practices, and the sum gives a bias clamped to {@link #CAP}.
 */
public final class LawLook {

    /**
     * Bound on the bias in either direction; for example the Holy Nation's weights 5+5+5+5+3 sum
     * to 23, which is clamped to 15.
     */
    public static final int CAP = 15;

    /** A practice a player code carries out. */
    public enum Practice {
        RACE_SHEK,
        RACE_HIVE,
        RACE_SKELETON,
        PROSTHETIC,
        ENSLAVE,
        KILL;

        /**
         * For example RACE_SHEK gives "alvidor.law.look.race_shek".
         */
        public String key() {
            return "alvidor.law.look." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The value is the observer's own weight for the practice, and its sign is kept.
     */
    public record Reason(Practice practice, int value) {}

    // per-faction weight of each practice: positive approves, negative condemns
    private static final Map<FactionId, Map<Practice, Integer>> PROFILE = new EnumMap<>(FactionId.class);
    static {
        // Arguments alternate practice and weight; any practice a faction does not list counts as
        // 0 for it.
        put(FactionId.HOLY_NATION, Practice.RACE_SHEK, 5, Practice.RACE_HIVE, 5,
                Practice.RACE_SKELETON, 5, Practice.PROSTHETIC, 5, Practice.ENSLAVE, 3);
        put(FactionId.SLAVE_TRADERS, Practice.ENSLAVE, 8);
        put(FactionId.ANTI_SLAVERS, Practice.ENSLAVE, -10, Practice.KILL, -3,
                Practice.RACE_SHEK, -4, Practice.RACE_HIVE, -4, Practice.RACE_SKELETON, -4);
        put(FactionId.UNITED_CITIES, Practice.ENSLAVE, -5, Practice.KILL, -4,
                Practice.RACE_SHEK, -3, Practice.RACE_HIVE, -3, Practice.RACE_SKELETON, -3);
        put(FactionId.SHEK_KINGDOM, Practice.RACE_SHEK, -8);
        put(FactionId.WESTERN_HIVE, Practice.RACE_HIVE, -8);
        put(FactionId.HIVE_SWARM, Practice.RACE_HIVE, -8);
        put(FactionId.SOUTHERN_HIVE, Practice.RACE_HIVE, -8);
        put(FactionId.SKELETON_KNIGHTS, Practice.RACE_SKELETON, -8, Practice.PROSTHETIC, -5);
        put(FactionId.SKELETON_LEGION, Practice.RACE_SKELETON, -8, Practice.PROSTHETIC, -5);
    }

    /**
     * Pairs must alternate Practice and Integer, otherwise class initialisation fails with a cast
     * or index error; a second call for the same faction replaces its profile.
     */
    private static void put(FactionId f, Object... pairs) {
        var m = new EnumMap<Practice, Integer>(Practice.class);
        for (int i = 0; i < pairs.length; i += 2) m.put((Practice) pairs[i], (Integer) pairs[i + 1]);
        PROFILE.put(f, m);
    }

    /** Practices of the player code in force; race and prosthetic conditions count only in statutes with a harsh step. */
    public static Set<Practice> practices(ServerLevel level, PolityRef judge, long now) {
        var out = EnumSet.noneOf(Practice.class);
        if (!judge.isPlayer()) return out;
        for (var st : LawCodes.get(level).enforced(judge, now)) {
            // A statute that is disabled, or that is still within its delay and has no older
            // version in force, contributes nothing.
            if (!st.active(now)) continue;
            boolean harsh = false;
            for (var s : st.steps) {
                if (s.kind == Step.Kind.ENSLAVE) out.add(Practice.ENSLAVE);
                if (s.kind == Step.Kind.KILL) out.add(Practice.KILL);
                if (s.kind == Step.Kind.CAGE || s.kind == Step.Kind.ENSLAVE
                        || s.kind == Step.Kind.KILL || s.kind == Step.Kind.CONFISCATE
                        || s.kind == Step.Kind.EXPEL) harsh = true;
            }
            // Without a harsh step, race and prosthetic conditions are ignored; ENSLAVE and KILL
            // steps were already recorded above.
            if (!harsh) continue;
            for (var group : st.groups) {
                for (var c : group) {
                    // A negated condition exempts a group rather than targeting it, so it does not
                    // count.
                    if (c.not) continue;
                    if (c.kind == Cond.Kind.PROSTHETIC) out.add(Practice.PROSTHETIC);
                    if (c.kind == Cond.Kind.RACE) {
                        // The race argument must match exactly; any other race adds nothing.
                        switch (c.arg) {
                            case "shek" -> out.add(Practice.RACE_SHEK);
                            case "hive" -> out.add(Practice.RACE_HIVE);
                            case "skeleton" -> out.add(Practice.RACE_SKELETON);
                            default -> {}
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The reasons and amounts behind the observer's view, strongest first. */
    public static List<Reason> reasons(ServerLevel level, FactionId observer, PolityRef judge) {
        var profile = PROFILE.get(observer);
        var out = new ArrayList<Reason>();
        if (profile == null || !judge.isPlayer()) return out;
        for (var p : practices(level, judge, level.m_46467_())) {
            var v = profile.get(p);
            if (v != null && v != 0) out.add(new Reason(p, v));
        }
        // Sorts by absolute weight, largest first, so -10 comes before 8; the sort is stable, so
        // ties keep the enum order in which the EnumSet was iterated.
        out.sort((a, b) -> Integer.compare(Math.abs(b.value), Math.abs(a.value)));
        return out;
    }

    /** Sum of the reasons, clamped to plus or minus {@link #CAP}. */
    public static int bias(ServerLevel level, FactionId observer, PolityRef judge) {
        int sum = 0;
        for (var r : reasons(level, observer, judge)) sum += r.value;
        // Example: Anti-Slavers judging a code that enslaves and kills get -10 + -3 = -13, which
        // is inside the cap.
        return Math.max(-CAP, Math.min(CAP, sum));
    }
}
