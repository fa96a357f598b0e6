package com.alvidor.client.gui;

import com.alvidor.squad.network.PrisonerSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client-side list of prisoners for the Prisoners tab.
 * Filled by {@link com.alvidor.squad.network.PrisonerSyncPacket}.
 */
public final class PrisonerState {

    private PrisonerState() {}

    public static class Entry {
        public UUID mobId;
        public String mobName;
        public String cityName;
        public long releaseAt;   // absolute server tick
        public int ransomKats;
    }

    /**
     * This list is shared and static. receiveSync replaces its whole contents on each packet.
     */
    public static final List<Entry> prisoners = new ArrayList<>();

    /** Server game time from the sync packet, for the remaining-time display. */
    public static long serverGameTime = 0L;

    public static void receiveSync(com.alvidor.squad.network.PrisonerSyncPacket pkt) {
        // Each packet is treated as a full snapshot, so stale prisoners are dropped.
        prisoners.clear();
        for (var dto : pkt.prisoners) {
            Entry e = new Entry();
            e.mobId = dto.mobId;
            e.mobName = dto.mobName;
            e.cityName = dto.cityName;
            e.releaseAt = dto.releaseAt;
            e.ransomKats = dto.ransomKats;
            prisoners.add(e);
        }
        // releaseAt minus this value gives the time left as of the sync. Nothing shown advances it
        // between packets.
        serverGameTime = pkt.serverGameTime;
    }
}
