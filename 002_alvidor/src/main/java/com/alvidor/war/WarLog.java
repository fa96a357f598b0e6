package com.alvidor.war;

import com.alvidor.AlviDor;

/**
 * Журнал войны. Пишется всегда в общий лог, ключом [war].
 */
public final class WarLog {

    private WarLog() {}

    /**
     * Shared by all campaigns, so the one-minute throttle is global. It uses wall-clock
     * milliseconds, not ticks.
     */
    private static long lastFailLog = Long.MIN_VALUE;

    /** Смена стадии. Основная нитка. */
    static void stage(Campaign c, String why) {
        AlviDor.LOGGER.warn("[war] {} {} {} -> {}: этап {} ({}), бойцов {}/{}, обоз {} стопок",
                shortId(c), c.kind, c.owner != null ? c.owner : c.faction, c.target.name(),
                c.stage(), why, c.alive(), c.startCount, c.cargo.stacks());
    }

    /** Событие внутри этапа. */
    public static void note(Campaign c, String what) {
        AlviDor.LOGGER.warn("[war] {} {}: {}", shortId(c), c.stage(), what);
    }

    /** Событие, не привязанное к походу. */
    public static void note(String what) {
        AlviDor.LOGGER.warn("[war] {}", what);
    }

    /** Нарушение из {@link WarGuard#check} - пишется отдельным ключом, чтобы grep. */
    static void guard(String what) {
        AlviDor.LOGGER.warn("[war-guard] {}", what);
    }

    /**
     * Сбой этапа. Первый и раз в ~минуту - со стеком, остальные - одной строкой.
     */
    static void fail(Campaign c, Throwable t) {
        long now = System.currentTimeMillis();
        // The sentinel is tested first so the subtraction cannot overflow. Within 60 seconds of
        // the last stack trace, only one line is written.
        if (lastFailLog != Long.MIN_VALUE && now - lastFailLog < 60_000) {
            AlviDor.LOGGER.warn("[war] {} сбой этапа {}: {}", shortId(c), c.stage(), t.toString());
            return;
        }
        lastFailLog = now;
        // Passing the Throwable as the last argument makes the logger print the stack.
        AlviDor.LOGGER.warn("[war] " + shortId(c) + " сбой этапа " + c.stage(), t);
    }

    /** Всегда полный стек. */
    static void broken(String what, Throwable t) {
        AlviDor.LOGGER.warn("[war] " + what, t);
    }

    public static String shortId(Campaign c) {
        // These are the first 8 characters of the UUID string, and two campaigns can share them.
        return c.id.toString().substring(0, 8);
    }
}
