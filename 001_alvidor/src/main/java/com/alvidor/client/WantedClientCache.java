package com.alvidor.client;

import com.alvidor.network.WantedSyncPacket;

import java.util.List;

/**
 * Кэш строк розыска и срока тюрьмы из {@link WantedSyncPacket}.
 * Thread-safe.
 */
public final class WantedClientCache {

    private static List<WantedSyncPacket.Line> lines = List.of();
    /** Момент окончания срока по {@code System.currentTimeMillis()}
     *  (1 тик = 50 мс); 0 — не в тюрьме. */
    private static long jailDeadlineMs = 0L;

    private WantedClientCache() {}

    public static synchronized void accept(WantedSyncPacket pkt) {
        lines = pkt.lines;
        // Remaining ticks become an absolute deadline at receipt, so the countdown keeps running
        // between packets. For example, 1200 ticks give now + 60 000 ms. Zero or a negative value
        // means not jailed.
        jailDeadlineMs = pkt.jailRemainTicks > 0
                ? System.currentTimeMillis() + pkt.jailRemainTicks * 50L
                : 0L;
    }

    public static synchronized List<WantedSyncPacket.Line> lines() { return lines; }

    /** Оставшееся время тюрьмы в секундах; 0 если не в тюрьме. */
    public static synchronized int jailRemainSec() {
        long r = jailDeadlineMs - System.currentTimeMillis();
        // Truncated down, so 1999 ms left shows 1 s, and under a second shows 0.
        return r > 0 ? (int) (r / 1000) : 0;
    }

    public static synchronized void reset() {
        lines = List.of();
        jailDeadlineMs = 0L;
    }
}
