package com.alvidor.client.gui;

import com.alvidor.network.NavGraphDebugPacket;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side holder for the server-streamed nav-graph debug lines. Lines expire
 * 30 game-ticks after receipt so a stale snapshot doesn't paint forever.
 */
public final class NavGraphDebugOverlay {
    private static volatile List<NavGraphDebugPacket.Line> lines = List.of();
    private static volatile long expiresAt = 0L;

    public static void set(List<NavGraphDebugPacket.Line> e) {
        lines = e;
        var mc = Minecraft.m_91087_();
        // Expiry is receipt time plus 30 ticks; with no level loaded it counts from 0.
        expiresAt = (mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L) + 30;
    }

    /** The current line set, or empty once the snapshot has expired. */
    public static List<NavGraphDebugPacket.Line> active() {
        var mc = Minecraft.m_91087_();
        // No level shows nothing; the test is strictly greater, so lines still show on the expiry
        // tick itself.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return lines;
    }

    private NavGraphDebugOverlay() {}
}
