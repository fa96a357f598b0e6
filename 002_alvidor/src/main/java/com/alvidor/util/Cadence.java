package com.alvidor.util;

/**
 * Редкие тики вместо каждого: при проверке раз в {@code onTicks} тиков даёт {@code true} примерно раз в
 * {@code offTicks} тиков.
 */
public final class Cadence {
    private Cadence() {}

    public static boolean due(long gameTime, int onTicks, int offTicks) {
        // With onTicks 20 and offTicks 100, this is true when gameTime/20 is a multiple of 5, so
        // once per 100 ticks if checked every 20. If offTicks is below onTicks, the divisor is 1
        // and every check is true.
        return gameTime / onTicks % Math.max(1, offTicks / onTicks) == 0L;
    }
}
