package com.alvidor.client.gui;

import com.alvidor.worldgen.city.CityNavGraph;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side holder for the navigation graph debug overlay: the server's debug
 * edges land here and are drawn while they are fresh.
 *
 * <p>Every {@link #set} stamps {@link #TTL_TICKS} of game time, and
 * {@link #active()} returns an empty list once that time has passed.</p>
 */
public final class NavGraphDebugOverlay {

    /**
     * These fields are volatile so a render-side reader sees the latest values set wrote.
     */
    private static volatile List<CityNavGraph.DebugEdge> edges = List.of();
    private static volatile long expiresAt = 0L;

    /** Game ticks (~1.5 s) an overlay stays active after its last update. */
    private static final long TTL_TICKS = 30;

    public static void set(List<CityNavGraph.DebugEdge> e) {
        edges = e;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the clock starts from 0. active() stays empty until a level exists.
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        expiresAt = now + TTL_TICKS;
    }

    /** The unexpired overlay; empty when no level is loaded or the overlay aged out. */
    public static List<CityNavGraph.DebugEdge> active() {
        Minecraft mc = Minecraft.m_91087_();
        // The check is strict, so the overlay is still shown on the expiry tick itself.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return edges;
    }

    private NavGraphDebugOverlay() {}
}
