package com.alvidor.client.ui.hud;

/**
 * Серый «фантом» шкал: после потери доли шкалы след прежнего значения
 * держится {@link #HOLD_MS} и затем тает. Один слот на шкалу.
 */
public final class BarGhost {

    private BarGhost() {}

    /** Пауза перед таянием фантома, мс. */
    private static final long HOLD_MS = 450;
    /** Скорость таяния — доля шкалы в секунду. */
    private static final float MELT_PER_S = 0.9f;

    public static final class Slot {
        private float ghost = -1f;
        private float last = -1f;
        private long holdUntil, lastMs;

        /** {@code frac} — доля шкалы 0..1; возвращает долю серого фантома
         *  того же диапазона, не меньше {@code frac}. */
        public float of(float frac, long now) {
            // A first call or any rise snaps the ghost to the bar, so no ghost shows.
            if (ghost < 0f || frac >= ghost) {
                ghost = frac;
                last = frac;
                lastMs = now;
                return frac;
            }
            if (frac < last - 0.0005f) {
                holdUntil = now + HOLD_MS;
            }
            // dt is capped at 0.1 s, so a long frame gap melts at most 0.09 of the bar at once. A
            // 20 ms frame melts 0.018.
            float dt = Math.min(0.1f, (now - lastMs) / 1000f);
            if (now > holdUntil) ghost = Math.max(frac, ghost - MELT_PER_S * dt);
            last = frac;
            lastMs = now;
            return ghost;
        }
    }

    public static final Slot BLOOD = new Slot();
    public static final Slot FED = new Slot();
    public static final Slot STAMINA = new Slot();
    public static final Slot AIR = new Slot();
}
