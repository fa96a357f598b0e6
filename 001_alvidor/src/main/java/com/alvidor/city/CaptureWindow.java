package com.alvidor.city;

/** Окно захвата города победителем осады — чистая логика по времени.
 *  24000 тиков = одни игровые сутки. */
public final class CaptureWindow {
    /** Эксклюзивное окно: только победитель может взять город. */
    public static final long EXCLUSIVE_TICKS = 24_000L;
    /** Полное окно: первые EXCLUSIVE_TICKS — эксклюзив, остаток — «свободно для всех». */
    public static final long TOTAL_TICKS = 72_000L;

    private CaptureWindow() {}

    /** Открыто ли окно по времени (и не просрочено ли). */
    public static boolean openByTime(long openedAt, long now) {
        // The window is inclusive at both ends. With openedAt 1000 it is open for now 1000..73000
        // and closed at 73001. A now earlier than openedAt gives a negative dt and counts as
        // closed.
        long dt = now - openedAt;
        return dt >= 0 && dt <= TOTAL_TICKS;
    }

    /** Идёт ли эксклюзив (первые игровые сутки). */
    public static boolean exclusive(long openedAt, long now) {
        long dt = now - openedAt;
        // The upper bound is strict, so at dt = 24000 the window is already free. The exclusive
        // and free phases never overlap.
        return dt >= 0 && dt < EXCLUSIVE_TICKS;
    }

    /** Тиков до конца окна (0 — окно вышло). */
    public static long remaining(long openedAt, long now) {
        // This reaches 0 at dt = 72000 while openByTime still returns true. If now is before
        // openedAt, the result exceeds TOTAL_TICKS.
        return Math.max(0, (openedAt + TOTAL_TICKS) - now);
    }

    /**
     * Имеет ли {@code claimKey} право принять город прямо сейчас.
     */
    public static boolean mayClaim(long openedAt, long now, String breakerKey, String claimKey, int garrison) {
        if (!openByTime(openedAt, now)) return false;   // окно закрыто
        // A standing garrison blocks everyone, including the breaker, in both phases.
        if (garrison > 0)               return false;   // страж стоит — сначала перебить его
        if (!exclusive(openedAt, now))  return true;    // free-window: кто пришёл, тот и взял
        // A null breakerKey means nobody can claim during the exclusive phase.
        return breakerKey != null && breakerKey.equals(claimKey); // exclusive: только победитель
    }

    public enum State { GUARDED, YOURS, WAIT, FREE, CLOSED }

    /** Состояние окна для стороны {@code claimKey}. */
    public static State state(long openedAt, long now, String breakerKey, String claimKey, int garrison) {
        // The garrison is checked before time, so a guarded city reports GUARDED even after its
        // window has expired.
        if (garrison > 0)              return State.GUARDED;
        if (!openByTime(openedAt, now)) return State.CLOSED;
        if (!exclusive(openedAt, now))  return State.FREE;
        return breakerKey != null && breakerKey.equals(claimKey) ? State.YOURS : State.WAIT;
    }
}
