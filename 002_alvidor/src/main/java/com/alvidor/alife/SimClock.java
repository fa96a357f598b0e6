package com.alvidor.alife;

/**
 * Turns successive time readings into sim-time deltas. Catch-up caps at one
 * game-day of ticks so a large jump isn't simulated in one go.</p> */
public final class SimClock {
    /** Tick cap on a single catch-up. 24000 = 1 game-day. */
    public static final long MAX_CATCHUP = 24000L;

    private long last = Long.MIN_VALUE;

    /** @param now current time in ticks
     *  @return tick amount to advance the sim by this call (0 if just initialized or time went back) */
    public long advance(long now) {
        // The first reading, or a clock that went backwards, only resyncs and returns 0.
        if (last == Long.MIN_VALUE || now < last) {
            last = now;
            return 0;
        }
        // The excess is dropped, not carried over. Last 1000 and now 60000 returns 24000, and the
        // other 35000 ticks are never simulated.
        long dt = Math.min(MAX_CATCHUP, now - last);
        last = now;
        return dt;
    }

    public long last() { return last; }
    /**
     * set(Long.MIN_VALUE) makes the next advance a fresh start that returns 0.
     */
    public void set(long last) { this.last = last; }
}
