/*
 * Keeps the latest job-status table from the server, looked up by id. Each packet replaces the
 * whole table, so entries missing from a packet vanish. The received flag separates "never synced"
 * from "synced but empty", and reset returns to the never-synced state.
 */
package com.alvidor.client.gui;

import com.alvidor.network.WorkStatusPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/** Client mirror of the server's job-status table, keyed by id. */
public final class ClientWorkStatus {
    private ClientWorkStatus() {}

    private static final Map<UUID, WorkStatusPacket.Entry> BY_ID = new HashMap<>();
    private static boolean received;

    public static void accept(WorkStatusPacket pkt) {
        BY_ID.clear();
        // If a packet repeats an id, the later entry wins.
        for (WorkStatusPacket.Entry e : pkt.entries) BY_ID.put(e.id(), e);
        received = true;
    }

    public static void reset() {
        BY_ID.clear();
        received = false;
    }

    public static boolean received() {
        return received;
    }

    /**
     * Null for unknown ids and for every id before the first sync or after reset.
     */
    public static @Nullable WorkStatusPacket.Entry get(UUID id) {
        return BY_ID.get(id);
    }
}
