package com.alvidor.diag;

/**
 * Накопительные счётчики времени по мобам: весь тик, ИИ, толкание и вклад нашей
 * ИИ-логики. Отметка старта — {@link #begin()}, сброс — {@link #reset()}.
 *
 * <p>Счётчики — простые {@code long} без синхронизации.
 */
public final class AiTimer {

    /**
     * Totals keep growing until reset(). Pass the value from begin() to the matching end method.
     */
    private static long tickNanos;
    private static long aiNanos;
    private static long pushNanos;
    private static long ourNanos;
    private static int mobs;

    private AiTimer() {}

    public static long begin() { return System.nanoTime(); }

    public static void endTick(long start) {
        tickNanos += System.nanoTime() - start;
        // Only endTick counts mobs, so mobs() is the number of finished tick measurements.
        mobs++;
    }

    public static void endAi(long start) {
        aiNanos += System.nanoTime() - start;
    }

    public static void endOurs(long start) {
        ourNanos += System.nanoTime() - start;
    }

    public static void endPush(long start) {
        pushNanos += System.nanoTime() - start;
    }

    /**
     * Nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5 ms.
     */
    public static double tickMs() { return tickNanos / 1e6; }

    public static double aiMs() { return aiNanos / 1e6; }

    public static double pushMs() { return pushNanos / 1e6; }

    public static double ourMs() { return ourNanos / 1e6; }

    public static int mobs() { return mobs; }

    public static void reset() {
        tickNanos = aiNanos = pushNanos = ourNanos = 0L;
        mobs = 0;
    }
}
