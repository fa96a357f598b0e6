package com.alvidor.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Holds the latest damage debug-overlay data and the game tick it expires at. */
public final class DamageDebugOverlay {

    public record Snapshot(List<BlockPos> breaches, List<BlockPos> cracks, List<BlockPos> cityDamage) {}

    private static volatile Snapshot snapshot = new Snapshot(List.of(), List.of(), List.of());
    private static volatile long expiresAt = 0L;

    public static void set(List<BlockPos> breaches, List<BlockPos> cracks, List<BlockPos> cityDamage) {
        snapshot = new Snapshot(breaches, cracks, cityDamage);
        var mc = Minecraft.m_91087_();
        // Expiry is 30 ticks past the current world game time; with no world loaded it is just 30,
        // so the data shows only until tick 30.
        expiresAt = (mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L) + 30L; // ~1.5 s
    }

    /** The current snapshot, or an empty one once expired. */
    public static Snapshot active() {
        var mc = Minecraft.m_91087_();
        // Past expiry, or with no world, an empty snapshot is returned; the stored one stays until
        // the next set.
        if (mc.f_91073_ != null && mc.f_91073_.m_46467_() <= expiresAt) return snapshot;
        return new Snapshot(List.of(), List.of(), List.of());
    }

    private DamageDebugOverlay() {}
}
