package com.alvidor.client.gui;

import com.alvidor.network.PatrolMarkerPacket;

import java.util.List;

/**
 * Client-side holder for the patrol map markers: the latest snapshot from
 * {@link PatrolMarkerPacket} lands here and is read by the map.
 */
public final class PatrolMarkers {

    /**
     * The whole list is replaced on each set, and get returns it exactly as it was passed in.
     */
    private static volatile List<PatrolMarkerPacket.M> markers = List.of();

    public static void set(List<PatrolMarkerPacket.M> m) { markers = m; }

    public static List<PatrolMarkerPacket.M> get() { return markers; }

    private PatrolMarkers() {}
}
