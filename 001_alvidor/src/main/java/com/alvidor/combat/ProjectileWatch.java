/*
 * Keeps a per-level snapshot of arrows moving at least MIN_SPEED and answers queries about which
 * of them is closing on a point. onLevelTick rebuilds the shared LIVE map on the END phase of
 * every fifth tick, and incoming only reads it. A query may therefore see arrows up to four ticks
 * old, so incoming rechecks each arrow's m_6084_ flag and speed itself.
 */
package com.alvidor.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ProjectileWatch {

    private ProjectileWatch() {}

    private static final int REFRESH_TICKS = 5;

    private static final double MIN_SPEED = 0.2D;

    /**
     * Levels are held as weak keys. A level with no qualifying arrows has no entry at all rather
     * than an empty list.
     */
    private static final Map<ServerLevel, List<AbstractArrow>> LIVE = new WeakHashMap<>();

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel sl)) return;
        // With REFRESH_TICKS at 5, m_46467_ values 0, 5 and 10 rebuild the snapshot, and every
        // other tick keeps the old one.
        if ((sl.m_46467_() % REFRESH_TICKS) != 0L) return;
        List<AbstractArrow> live = null;
        for (net.minecraft.world.entity.Entity e : sl.m_8583_()) {
            // Speeds are compared squared against MIN_SPEED squared, 0.04, so a velocity of (0.1,
            // 0, 0.1), squared 0.02, is left out.
            if (e instanceof AbstractArrow a && !(a.m_20184_().m_82556_() < MIN_SPEED * MIN_SPEED)) {
                if (live == null) live = new ArrayList<>(8);
                live.add(a);
            }
        }
        if (live == null) LIVE.remove(sl); else LIVE.put(sl, live);
    }

    // Returns a moving arrow within radius of the point that is heading roughly toward it
    public static AbstractArrow incoming(ServerLevel level, Vec3 at, double radius, Entity shooter) {
        List<AbstractArrow> live = LIVE.get(level);
        if (live == null || live.isEmpty()) return null;
        double rSq = radius * radius;
        for (int i = 0, n = live.size(); i < n; i++) {
            AbstractArrow a = live.get(i);
            if (!a.m_6084_() || a.m_19749_() == shooter) continue;
            if (a.m_20182_().m_82557_(at) > rSq) continue;
            Vec3 vel = a.m_20184_();
            if (vel.m_82556_() < MIN_SPEED * MIN_SPEED) continue;
            Vec3 toTarget = at.m_82546_(a.m_20182_()).m_82541_();
            // The first arrow in list order that passes every check is returned, not the nearest
            // one.
            if (vel.m_82541_().m_82526_(toTarget) > 0.4D) return a;
        }
        return null;
    }

    /**
     * Drops the snapshots of every level, so incoming returns null until the next refresh tick.
     */
    public static void reset() {
        LIVE.clear();
    }
}
