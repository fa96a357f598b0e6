package com.alvidor.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Server-pushed debug overlay of breach, crack and city-damage positions.
 * Each push stays active for 30 game ticks.
 */
public final class DamageDebugOverlay {
    private DamageDebugOverlay() {}

    public record Snapshot(List<BlockPos> breaches, List<BlockPos> cracks,
            List<BlockPos> cityDamage) {}

    private static volatile Snapshot snapshot = new Snapshot(List.of(), List.of(), List.of());
    private static volatile long expiresAt = 0L;

    public static void set(List<BlockPos> breaches, List<BlockPos> cracks,
            List<BlockPos> cityDamage) {
        snapshot = new Snapshot(breaches, cracks, cityDamage);
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, expiry is counted from 0, so it is tick 30.
        expiresAt = (mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L) + 30L;
    }

    /** The live snapshot, or empty once the 30-tick lifetime lapses. */
    public static Snapshot active() {
        Minecraft mc = Minecraft.m_91087_();
        // The check is inclusive: a push at game time 100 shows up to and including 130. With no
        // level loaded, active() always returns empty lists.
        if (mc.f_91073_ != null && mc.f_91073_.m_46467_() <= expiresAt) {
            return snapshot;
        }
        return new Snapshot(List.of(), List.of(), List.of());
    }
}
