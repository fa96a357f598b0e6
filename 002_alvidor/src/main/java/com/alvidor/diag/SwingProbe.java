/*
 * Counts hits on watched living entities, keyed by the id from m_19879_ and split into landed and
 * blocked. watch starts fresh counters, replacing any existing pair. landed increments one of
 * them, ignoring self-hits. count and blocked read the counters, and stop removes the entry and
 * returns the landed count. Unwatched victims read as 0.
 */
package com.alvidor.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class SwingProbe {
    private SwingProbe() {
    }

    /** victim entity id → [landed, blocked] */
    private static final Map<Integer, int[]> WATCH = new ConcurrentHashMap<>();

    public static void watch(LivingEntity victim) {
        WATCH.put(victim.m_19879_(), new int[2]);
    }

    public static int blocked(LivingEntity victim) {
        int[] c = WATCH.get(victim.m_19879_());
        return c == null ? 0 : c[1];
    }

    public static int stop(LivingEntity victim) {
        int[] c = WATCH.remove(victim.m_19879_());
        return c == null ? 0 : c[0];
    }

    public static int count(LivingEntity victim) {
        int[] c = WATCH.get(victim.m_19879_());
        return c == null ? 0 : c[0];
    }

    public static void landed(LivingEntity attacker, LivingEntity victim, boolean stopped) {
        // Cheap exit while nothing is watched, so most calls skip the map lookup.
        if (WATCH.isEmpty()) return;
        int[] c = WATCH.get(victim.m_19879_());
        if (c != null && attacker != victim) c[stopped ? 1 : 0]++;
    }
}
