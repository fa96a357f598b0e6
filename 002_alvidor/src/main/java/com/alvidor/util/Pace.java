package com.alvidor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Расписание по тикам сущности ({@code f_19797_}): {@link #due} — периодическое дело, {@link #ready} — дело
 * не чаще раза в период.
 */
public final class Pace {
    /**
     * at holds the tick of the last firing, or the phase anchor before the first one.
     */
    private int at;
    private boolean started;

    /** Пора ли повторить дело: раз в {@code period} тиков. */
    public boolean due(Entity e, int period) {
        int t = e.f_19797_;
        if (!started || t < at) {
            // Первый вызов или откат времени: начальная фаза зависит от id сущности.
            started = true;
            // For example, id 5 and period 20 give floorMod(155, 20) = 15, so at = t - 15 and the
            // first firing comes 5 ticks later. floorMod keeps the offset non-negative even if
            // id*31 overflows.
            at = t - Math.floorMod(e.m_19879_() * 31, Math.max(1, period));
        }
        // A period of 0 or less makes this true on every call.
        if (t - at < period) return false;
        at = t;
        return true;
    }

    /** Можно ли сделать дело сейчас: не чаще раза в {@code cooldown} тиков. */
    public boolean ready(Entity e, int cooldown) {
        int t = e.f_19797_;
        // A tick count that has gone backwards (t < at) makes the action ready at once.
        if (started && t >= at && t - at < cooldown) return false;
        started = true; // первый вызов срабатывает сразу
        at = t;
        return true;
    }

    // Расписания по сущности и имени дела; сущности держатся по слабым ссылкам.

    private static final Map<Entity, Map<String, Pace>> KEYED =
            new WeakHashMap<>();

    private static Pace keyed(Entity e, String key) {
        return KEYED.computeIfAbsent(e, k -> new HashMap<>(2)).computeIfAbsent(key, k -> new Pace());
    }

    /** {@link #due}, но по имени дела для сущности. */
    public static synchronized boolean due(Entity e, String key, int period) {
        return keyed(e, key).due(e, period);
    }

    /** {@link #ready} по имени дела. */
    public static synchronized boolean ready(Entity e, String key, int cooldown) {
        return keyed(e, key).ready(e, cooldown);
    }
}
