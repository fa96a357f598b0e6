package com.alvidor.trade;

import com.alvidor.alife.Treasury;

import net.minecraft.server.level.ServerLevel;

/**
 * City kat tills, with every deposit and withdrawal booked in the {@link TradeBook} flow under
 * its {@link Source}.
 */
public final class Ledger {
    private Ledger() {}

    /** Where kats came from or went to. */
    public enum Source {
        TAX,
        SEED,
        MINE,
        SHOP,
        TRADE,
        CARAVAN,
        PLUNDER,
        DRIFTER,
        COLLECT,
        HIRE,
        TOLL,
        INSURANCE,
        DEBUG
    }

    public static int balance(ServerLevel level, String cityKey) { return Treasury.of(level, cityKey); }

    /** Put kats into a city's till and book them as inflow. Returns the amount actually added. */
    public static int deposit(ServerLevel level, String cityKey, int n, Source why) {
        // Non-positive amounts change nothing and book nothing.
        if (n <= 0) return 0;
        int got = Treasury.add(level, cityKey, n);
        // Books what the till actually accepted rather than n, so the flow matches the till.
        TradeBook.get(level).flow(level, why, got, 0);
        return got;
    }

    /** Take kats out of a city's till and book them as outflow. Returns the amount actually taken. */
    public static int withdraw(ServerLevel level, String cityKey, int n, Source why) {
        if (n <= 0) return 0;
        // Books got rather than n, so the flow records only what the till gave up.
        int got = Treasury.take(level, cityKey, n);
        TradeBook.get(level).flow(level, why, 0, got);
        return got;
    }

    /** Book an inflow that no city till receives. */
    public static void noteMint(ServerLevel level, Source why, int n) {
        // Non-positive amounts are not booked.
        if (n > 0) TradeBook.get(level).flow(level, why, n, 0);
    }

    /** Book an outflow that no city till pays; the mirror of {@link #noteMint}. */
    public static void noteBurn(ServerLevel level, Source why, int n) {
        if (n > 0) TradeBook.get(level).flow(level, why, 0, n);
    }
}
