/*
 * Caches the wanted lines and turns the remaining jail ticks into a deadline in client world time,
 * so jailRemainSec counts down locally; every access is synchronized on the class.
 */
package com.alvidor.client;

import com.alvidor.network.WantedSyncPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WantedClientCache {

    private WantedClientCache() {}

    private static List<WantedSyncPacket.Line> lines = List.of();

    private static long jailDeadlineTick = 0L;

    public static synchronized void accept(WantedSyncPacket pkt) {
        lines = pkt.lines;
        // With no level loaded, worldTime() is 0, so the deadline equals the raw remaining ticks.
        jailDeadlineTick = pkt.jailRemainTicks > 0
                ? worldTime() + pkt.jailRemainTicks : 0L;
    }

    public static synchronized List<WantedSyncPacket.Line> lines() {
        return lines;
    }

    public static synchronized int jailRemainSec() {
        if (jailDeadlineTick == 0L) return 0;
        long r = jailDeadlineTick - worldTime();
        // Rounds up at 20 ticks per second, so r = 21 gives (21 + 19) / 20 = 2 seconds.
        return r > 0 ? (int) ((r + 19) / 20) : 0;
    }

    public static synchronized void reset() {
        lines = List.of();
        jailDeadlineTick = 0L;
    }

    private static long worldTime() {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        return lvl == null ? 0L : lvl.m_46467_();
    }
}
