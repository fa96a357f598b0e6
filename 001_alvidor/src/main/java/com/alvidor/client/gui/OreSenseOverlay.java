package com.alvidor.client.gui;

import com.alvidor.network.OreSensePacket;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side holder for the ore-sense overlay: the server's
 * {@link OreSensePacket} points land here and are drawn while they are fresh.
 *
 * <p>Every {@link #set} stamps {@link #TTL_TICKS} of game time, and
 * {@link #active()} returns an empty list once that time has passed. A new
 * set replaces the list and resets the clock.</p>
 */
public final class OreSenseOverlay {

    /**
     * This field is volatile so a render-side reader sees the list and expiry most recently
     * written by set.
     */
    private static volatile List<OreSensePacket.P> points = List.of();
    /** Game time after which the current overlay is no longer drawn. */
    private static volatile long expiresAt = 0L;

    /** Game ticks (~7.5 s) an overlay stays active after its last update. */
    private static final long TTL_TICKS = 150;

    public static void set(List<OreSensePacket.P> pts) {
        points = pts;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the clock starts from 0. active() returns empty anyway while no
        // level exists.
        long now = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        expiresAt = now + TTL_TICKS;
    }

    /** The unexpired overlay; empty when no level is loaded or the overlay aged out. */
    public static List<OreSensePacket.P> active() {
        Minecraft mc = Minecraft.m_91087_();
        // The check is strict, so the points are still shown on the expiry tick itself.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > expiresAt) return List.of();
        return points;
    }

    private OreSenseOverlay() {}
}
