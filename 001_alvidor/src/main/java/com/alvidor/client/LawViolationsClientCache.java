/*
 * Holds the latest jailed-member list from a sync packet behind synchronized static methods.
 * accept swaps in the packet's list reference, jailed returns it unchanged, and reset restores an
 * empty list.
 */
package com.alvidor.client;

import com.alvidor.network.LawViolationsSyncPacket;

import java.util.List;

/**
 * Клиентский кэш заключённых из {@link LawViolationsSyncPacket}.
 * Thread-safe.
 */
public final class LawViolationsClientCache {

    private static List<LawViolationsSyncPacket.JailedMember> jailed = List.of();

    private LawViolationsClientCache() {}

    public static synchronized void accept(LawViolationsSyncPacket pkt) {
        jailed = pkt.jailed;
    }

    public static synchronized List<LawViolationsSyncPacket.JailedMember> jailed() {
        return jailed;
    }

    public static synchronized void reset() {
        jailed = List.of();
    }
}
