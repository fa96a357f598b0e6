package com.alvidor.client.gui;

import com.alvidor.network.WorkStatusPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/** Client-side store of work statuses, replaced wholesale by each
 * {@link WorkStatusPacket}. Keyed by UUID; absent id => no entry. {@link #reset}
 * drops everything. */
public final class ClientWorkStatus {
    private ClientWorkStatus() {}

    private static final Map<UUID, WorkStatusPacket.Entry> BY_ID = new HashMap<>();
    private static boolean received;

    public static void accept(WorkStatusPacket pkt) {
        // Cleared first so ids absent from this packet disappear rather than keeping stale
        // entries.
        BY_ID.clear();
        // If one packet repeats an id, the later entry wins.
        for (WorkStatusPacket.Entry e : pkt.entries) BY_ID.put(e.id(), e);
        received = true;
    }

    public static void reset() { BY_ID.clear(); received = false; }

    /** True once any packet arrived since the last {@link #reset}. */
    public static boolean received() { return received; }

    @Nullable
    public static WorkStatusPacket.Entry get(UUID id) { return BY_ID.get(id); }
}
