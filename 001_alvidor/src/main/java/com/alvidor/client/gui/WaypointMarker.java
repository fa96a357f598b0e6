package com.alvidor.client.gui;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WaypointSetPacket;

/**
 * Client-side map waypoint — a single marker stored in world-block coords.
 */
public final class WaypointMarker {
    private WaypointMarker() {}

    /**
     * set() writes the flag last, so a reader that checks isSet() first then sees coordinates from
     * that call or a later one.
     */
    private static volatile boolean set = false;
    private static volatile double x;
    private static volatile double z;

    public static boolean isSet() {
        return set;
    }

    /** World-block X of the pin. Only meaningful while {@link #isSet()}. */
    public static double x() {
        return x;
    }

    /** World-block Z of the pin. Only meaningful while {@link #isSet()}. */
    public static double z() {
        return z;
    }

    /** Stores {@code worldX,worldZ} as the single marker (overwrites). */
    public static void set(double worldX, double worldZ) {
        x = worldX;
        z = worldZ;
        set = true;
    }

    /** Clears the marker. */
    public static void clear() {
        // Only the flag is cleared; x and z keep their last values.
        set = false;
    }

    /** Places the waypoint locally AND sends it to the server. */
    public static void place(double worldX, double worldZ) {
        set(worldX, worldZ);
        // The local marker updates before sending, whatever the server does with the packet.
        KenshiPackets.CHANNEL.sendToServer(
                new WaypointSetPacket(true, worldX, worldZ));
    }

    /** Removes the waypoint locally AND on the server. */
    public static void remove() {
        clear();
        KenshiPackets.CHANNEL.sendToServer(
                new WaypointSetPacket(false, 0, 0));
    }

    /** Forgets the local marker. */
    public static void reset() {
        // This is local only and sends no packet, unlike remove().
        set = false;
    }
}
