package com.alvidor.combat.swing;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lag compensation for swings.
 *
 * Each server tick records a short ring of positions for every LivingEntity within
 * {@link #RECORD_RADIUS} blocks of the attacker. Strike tests can then look up where a target
 * was some ticks ago, as an offset from its current position.
 *
 * {@link #shiftAt} interpolates linearly between the two nearest recorded ticks (fraction f);
 * if only one of the two was recorded, that sample is used as-is.
 */
public final class LagComp {

    /** Master switch — {@code -Dalvidor.lagComp=false} turns rewind off wholesale.
     *  Read once at class-init; a property set after this class loads won't take effect,
     *  so set it on the launch line, not later. */
    public static final boolean ON = !"false".equals(System.getProperty("alvidor.lagComp"));

    /** Cap on how many ticks we'll rewind — defends against abusive ping. */
    static final int MAX_TICKS = 8;

    /**
     * Lag-comp backdate for the BLOCK side: how many ticks to look back when the defender is a
     * player, one tick per 50ms of ping, capped at {@link #MAX_BLOCK_TICKS}. Everyone else gets 0.
     */
    public static int blockBackdate(net.minecraft.world.entity.LivingEntity e) {
        // Non-players, and every entity while ON is false, get 0, so their blocks are judged at
        // the present tick. For example, f_8943_ 120 gives 120 / 50 = 2 ticks, and 300 gives 6,
        // which is capped to 4. The max(0) keeps a negative f_8943_ from producing a negative
        // look-back.
        if (ON && e instanceof net.minecraft.server.level.ServerPlayer p)
            return Math.max(0, Math.min(MAX_BLOCK_TICKS, p.f_8943_ / 50));
        return 0;
    }
    static final int MAX_BLOCK_TICKS = 4;

    /** Client interpolation delay (ms) added to the player's ping when rewinding. */
    static final int INTERP_MS = 175;

    private static final int RECORD_RADIUS = 8;
    /**
     * Each ring holds RING ticks before a slot is reused. That keeps every tick from now-MAX_TICKS
     * to now, plus the a+1 neighbour shiftAt reads, in its own slot.
     */
    private static final int RING = 10;
    /** Drop rings for entities that haven't been recorded lately (2s = 40 ticks), so gone or idle entities don't linger. */
    private static final int STALE_TICKS = 2 * 20;

    /** entityId → interleaved ring: for slot s → [tick, x, y, z]. One double[] (no per-sample boxes). */
    private final Int2ObjectMap<double[]> rings = new Int2ObjectOpenHashMap<>();
    private long lastPurge;

    /**
     * How far back to look for SWINGS, in ticks: the player's ping plus interpolation delay,
     * one tick per 50ms, capped at {@link #MAX_TICKS}.
     */
    static int rewindTicks(ServerPlayer p) {
        // For example, f_8943_ 100 gives (100 + 175) / 50 = 5 ticks, and 300 gives 9, which is
        // capped at 8. Because INTERP_MS is added, an f_8943_ of 0 still rewinds 3 ticks.
        return Math.max(0, Math.min(MAX_TICKS, (p.f_8943_ + INTERP_MS) / 50));
    }

    /** Server tick — snapshot attacker-near entities. */
    void record(ServerLevel level, ServerPlayer attacker) {
        final long now = level.m_46467_();
        AABB box = attacker.m_20191_().m_82400_(RECORD_RADIUS);
        for (Entity e : level.m_6249_(attacker, box, o -> o instanceof LivingEntity))
            store(e, now);

        // The purge scans every ring, so it runs at most once per STALE_TICKS rather than every
        // tick.
        if (now - lastPurge > STALE_TICKS) {
            lastPurge = now;
            rings.values().removeIf(r -> now - latest(r) > STALE_TICKS);
        }
    }

    private void store(Entity e, long now) {
        double[] r = rings.computeIfAbsent(e.m_19879_(), id -> newRing());
        // This is the slot base in the interleaved array. For example, tick 1234 gives 1234 % 10 =
        // 4, so the slot base is index 16. Later ticks reuse the slot, so only the stored tick
        // stamp proves which tick a sample belongs to.
        int slot = (int) (now % RING) * 4;
        // record runs once per attacker, so an entity near two attackers would otherwise be
        // written twice in one tick.
        if (r[slot] == now) return; // already recorded this tick
        r[slot] = now;
        r[slot + 1] = e.m_20185_();
        r[slot + 2] = e.m_20186_();
        r[slot + 3] = e.m_20189_();
    }

    private static double[] newRing() {
        double[] r = new double[RING * 4];
        // The -1 stamps keep a zero-filled slot from reading as a sample taken at tick 0.
        for (int i = 0; i < RING; i++) r[i * 4] = -1; // mark every slot empty
        return r;
    }

    private static long latest(double[] r) {
        double best = -1;
        for (int i = 0; i < RING; i++) best = Math.max(best, r[i * 4]);
        // This yields -1 only when every slot is still empty.
        return (long) best;
    }

    /** Where {@code target} was at the given view tick, read off the viewer's clock: the look-back
     *  is the server tick count minus {@code viewTick}, clamped to [0, MAX_TICKS], interpolated
     *  between the two nearest recorded ticks. Returns the offset from the target's current
     *  position, or null when lag comp is off, the view tick is NaN, or no sample is recorded. */
    Vec3 shiftAt(ServerLevel level, Entity target, double viewTick) {
        // Without m_7654_() there is no tick count to measure the look-back against.
        if (!ON || Double.isNaN(viewTick) || level.m_7654_() == null) return null;
        double[] r = rings.get(target.m_19879_());
        if (r == null) return null;
        double behind = Math.max(0, Math.min(MAX_TICKS,
            level.m_7654_().m_129921_() - viewTick));
        // The look-back is measured on one clock and applied to the other. For example, a count of
        // 1000 and a viewTick of 997.4 give behind = 2.6. A level clock of 5000 then gives g =
        // 4997.4, a = 4997 and f = 0.4.
        double g = (double) level.m_46467_() - behind;
        long a = (long) Math.floor(g);
        double f = g - a;
        // floorMod keeps the slot index non-negative even when a is negative.
        int sa = Math.floorMod(a, RING) * 4;
        int sb = Math.floorMod(a + 1, RING) * 4;
        boolean ha = r[sa] == a, hb = r[sb] == a + 1;
        if (!ha && !hb) return null;
        // With only one sample, all the weight moves onto it, so the zeros standing in for the
        // missing side contribute nothing.
        if (!ha) f = 1; if (!hb) f = 0;
        double x = (ha ? r[sa+1] : 0) * (1 - f) + (hb ? r[sb+1] : 0) * f;
        double y = (ha ? r[sa+2] : 0) * (1 - f) + (hb ? r[sb+2] : 0) * f;
        double z = (ha ? r[sa+3] : 0) * (1 - f) + (hb ? r[sb+3] : 0) * f;
        return new Vec3(x - target.m_20185_(), y - target.m_20186_(), z - target.m_20189_());
    }

    /** Offset from {@code target}'s current position to the oldest recorded sample within the
     *  attacker's rewind window ({@link #rewindTicks}). Null for non-players, when lag comp is off,
     *  or if the ring holds no sample in that window. */
    Vec3 rewind(LivingEntity attacker, Entity target, long now) {
        if (!ON || !(attacker instanceof ServerPlayer p)) return null;
        double[] r = rings.get(target.m_19879_());
        if (r == null) return null;
        // The loop counts down, so the first match is the oldest recorded tick in the window.
        // Because back stays above 0, the current tick's sample is never returned.
        for (int back = rewindTicks(p); back > 0; back--) {
            long tick = now - back;
            int slot = (int) (tick % RING) * 4;
            if (r[slot] == tick)
                return new Vec3(r[slot + 1] - target.m_20185_(),
                                r[slot + 2] - target.m_20186_(),
                                r[slot + 3] - target.m_20189_());
        }
        return null;
    }
}
