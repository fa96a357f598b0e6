package com.alvidor.client.gui;

import com.alvidor.network.BeaconMarkerPacket;

import java.util.List;

/** Client cache of the beacon markers received from the server. */
public final class BeaconMarkers {

    /**
     * Volatile, so get() sees the latest set() from any thread. It starts empty, not null.
     */
    private static volatile List<BeaconMarkerPacket.M> markers = List.of();

    private BeaconMarkers() {}

    public static void set(List<BeaconMarkerPacket.M> list) { markers = list; }

    public static List<BeaconMarkerPacket.M> get() { return markers; }
}
