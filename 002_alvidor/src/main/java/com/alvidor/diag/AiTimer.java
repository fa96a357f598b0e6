package com.alvidor.diag;

import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Накопитель времени частей тика мобов: весь тик, AI, толкание и собственная логика.
 */
public final class AiTimer {

    private AiTimer() {
    }

    /** Тик моба целиком, нс. */
    private static long tickNanos;
    /** AI моба, нс. */
    private static long aiNanos;
    /** Толкание сущностей, нс. */
    private static long pushNanos;
    /** Собственная логика мода, нс. */
    private static long ourNanos;
    /**
     * The counters are plain statics with no locking, so all begin/end calls are expected to come
     * from one thread.
     */
    private static int mobs;

    /** Время по мобам: id сущности → нс; null — по мобам не считаем. */
    public static volatile Map<Integer, long[]> perMob;

    /** Старт замера одной части. */
    public static long begin() {
        return System.nanoTime();
    }

    public static void endTick(long startNs) {
        tickNanos += System.nanoTime() - startNs;
        mobs++;
    }

    public static void endTick(long startNs, Entity e) {
        long d = System.nanoTime() - startNs;
        tickNanos += d;
        mobs++;
        // The volatile field is read once into a local, so clearing it between the check and the
        // use cannot cause a null dereference. A one-slot array lets the sum grow in place.
        var pm = perMob; if (pm != null) pm.computeIfAbsent(e.m_19879_(), k -> new long[1])[0] += d;
    }

    public static void endAi(long startNs) {
        aiNanos += System.nanoTime() - startNs;
    }

    public static void endPush(long startNs) {
        pushNanos += System.nanoTime() - startNs;
    }

    public static void endOurs(long startNs) {
        ourNanos += System.nanoTime() - startNs;
    }

    public static long tickNs() { return tickNanos; }
    public static long aiNs() { return aiNanos; }
    /**
     * Converts nanoseconds to milliseconds, for example 2_500_000 ns gives 2.5 ms.
     */
    public static double tickMs() { return tickNanos / 1_000_000.0; }
    public static double aiMs() { return aiNanos / 1_000_000.0; }
    public static double pushMs() { return pushNanos / 1_000_000.0; }
    public static double ourMs() { return ourNanos / 1_000_000.0; }
    public static int mobs() { return mobs; }

    /**
     * perMob is not touched here and keeps its map until it is replaced.
     */
    public static void reset() {
        ourNanos = pushNanos = aiNanos = tickNanos = 0L;
        mobs = 0;
    }
}
