/*
 * Holds a single client-side map waypoint in static volatile fields; place and remove also send a
 * WaypointSetPacket to the server, while set, clear and reset only change local state.
 */
package com.alvidor.client.gui;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WaypointSetPacket;

/**
 * 玩家手动设置的单个地图标点（客户端状态）。字段为 volatile，设置与渲染读取可来自不同线程。
 */
public final class WaypointMarker {
    private WaypointMarker() {}

    private static volatile boolean set;
    private static volatile double x, z;

    public static boolean isSet() { return set; }
    public static double x() { return x; }
    public static double z() { return z; }

    /**
     * x and z are written before set, so a reader that sees set become true also sees those
     * coordinates.
     */
    public static void set(double wx, double wz) { x = wx; z = wz; set = true; }
    public static void clear() { set = false; }

    /** 客户端标点并通知服务端。 */
    public static void place(double wx, double wz) {
        set(wx, wz);
        KenshiPackets.CHANNEL.sendToServer(new WaypointSetPacket(true, wx, wz));
    }

    /** 客户端清点并通知服务端移除。 */
    public static void remove() {
        clear();
        KenshiPackets.CHANNEL.sendToServer(new WaypointSetPacket(false, 0, 0));
    }
    /** 仅清除客户端标点（不通知服务端）。 */
    public static void reset() { set = false; }
}
