package com.alvidor.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;

/**
 * Keeps a per-level list of moving arrows, refreshed every few ticks, so that mob AI can ask
 * cheaply whether an arrow is coming at it.
 */
public final class ProjectileWatch {
    /** How often the list of live arrows is rebuilt. */
    private static final int REFRESH_TICKS = 5;

    /** Standstill projectiles (stuck arrows) are not threats. */
    private static final double MIN_SPEED = 0.2;

    private static final java.util.Map<ServerLevel, java.util.List<net.minecraft.world.entity.projectile.AbstractArrow>> LIVE = new java.util.WeakHashMap<>();

    private ProjectileWatch() { }

    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel sl)) return;
        // Rebuilt on every 5th game tick, so lists can be up to 4 ticks stale. incoming() rechecks
        // life and speed for that reason.
        if (sl.m_46467_() % REFRESH_TICKS != 0) return;

        java.util.List<net.minecraft.world.entity.projectile.AbstractArrow> live = null;
        for (net.minecraft.world.entity.Entity e : sl.m_8583_()) {
            if (e instanceof net.minecraft.world.entity.projectile.AbstractArrow a
                    && a.m_20184_().m_82556_() >= MIN_SPEED * MIN_SPEED) {
                // The list is allocated lazily. A level with no moving arrows has no entry at all.
                if (live == null) live = new java.util.ArrayList<>(8);
                live.add(a);
            }
        }
        if (live == null) LIVE.remove(sl); else LIVE.put(sl, live);
    }

    /**
     * Return an arrow live and incoming within {@code radius} of {@code near},
     * or {@code null}. Server-side only.
     *
     * @param shooter do not dodge your own gun
     */
    public static net.minecraft.world.entity.projectile.AbstractArrow incoming(ServerLevel sl,
                                                                               net.minecraft.world.phys.Vec3 near,
                                                                               double radius,
                                                                               net.minecraft.world.entity.Entity shooter) {
        java.util.List<net.minecraft.world.entity.projectile.AbstractArrow> live = LIVE.get(sl);
        if (live == null || live.isEmpty()) return null;
        double r2 = radius * radius;
        for (int i = 0, n = live.size(); i < n; i++) {
            net.minecraft.world.entity.projectile.AbstractArrow a = live.get(i);
            // Dead arrows and the shooter's own are skipped. With a null shooter, ownerless arrows
            // are skipped.
            if (!a.m_6084_() || a.m_19749_() == shooter) continue;
            if (a.m_20182_().m_82557_(near) > r2) continue;
            net.minecraft.world.phys.Vec3 vel = a.m_20184_();
            if (vel.m_82556_() < MIN_SPEED * MIN_SPEED) continue; // stuck in a wall
            // The arrow must be heading roughly towards the point.
            if (vel.m_82541_().m_82526_(near.m_82546_(a.m_20182_()).m_82541_()) > 0.4)
                return a;
        }
        return null;
    }

    public static void reset() {
        // Drops the lists of every level.
        LIVE.clear();
    }
}
