package com.alvidor.entity.npc;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

/**
 * The single definition of "same side" between any two bodies. Two bodies
 * are allies when:
 * <ul>
 *   <li>they are the same body;</li>
 *   <li>they share a non-zero patrol group id;</li>
 *   <li>they share a side key: a real faction, or — for factionless bodies — a
 *       feral race.</li>
 * </ul>
 */
public final class Sides {
    private Sides() {}

    public static boolean same(KenshiMobBase a, KenshiMobBase b) {
        if (a == b) return true;
        long ga = a.brain().patrolGroupId();
        // A group id of 0 means no patrol group, so two ungrouped bodies never match on this test.
        if (ga != 0 && ga == b.brain().patrolGroupId()) return true;
        int ka = key(a);
        // Two bodies with key 0 are never allies by side, even if they share a race.
        return ka != 0 && ka == key(b);
    }

    /** Stable non-zero side identity, or 0 for a body with no side at all. */
    public static int key(KenshiMobBase m) {
        FactionId f = m.getFactionId();
        // Faction keys start at 1 and feral keys at 10000. The two ranges stay apart while there
        // are fewer than 9999 factions.
        if (f != FactionId.NONE) return f.ordinal() + 1;
        return m.raceProfile().isFeral()
            ? 10000 + KenshiCharacter.raceKindOf(m).ordinal()
            : 0;
    }
}
