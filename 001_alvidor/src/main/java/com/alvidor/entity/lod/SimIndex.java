package com.alvidor.entity.lod;

import com.alvidor.entity.KenshiMobBase;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Per-level, double-buffered spatial hash of sim mobs. Mobs report into the write
 * grid each tick, {@link #swap()} makes it the read grid, and neighbor queries scan
 * 16-block cells around a position. Also holds a bounded promotion queue that is
 * drained a few entries per tick.
 */
public final class SimIndex {
    private SimIndex() {}

    /** 16-block buckets. Each query scans the query cell plus a ring (the caller
     *  computes the ring from its own range). */
    private static final int CELL_BITS = 4;

    /** Maximum promotions applied per drain. */
    private static final int PROMOTIONS_PER_TICK = 8;

    /** Cap on promotions woken at once by callers. */
    public static final int WAKE_LIMIT = 24;

    /** Maximum number of queued promotion requests. */
    private static final int QUEUE_CAP = 4096;

    /** 2-D map of block-space buckets (keyed by {@link #cellKey}). */
    private static final class Grid {
        final Long2ObjectOpenHashMap<ArrayList<KenshiMobBase>> cells = new Long2ObjectOpenHashMap<>();
        final ArrayList<KenshiMobBase> all = new ArrayList<>();
        void add(KenshiMobBase m) {
            // Arithmetic shift floors, so block x = -1 falls in cell -1. forEachNear floors
            // positions the same way, so lookups match.
            long key = cellKey(m.m_146903_() >> CELL_BITS, m.m_146907_() >> CELL_BITS);
            ArrayList<KenshiMobBase> list = cells.get(key);
            if (list == null) { list = new ArrayList<>(8); cells.put(key, list); }
            list.add(m);
            all.add(m);
        }
        void clear() {
            // The emptied lists stay in the map for reuse on the next tick.
            for (ArrayList<KenshiMobBase> l : cells.values()) l.clear();
            all.clear();
        }
        /** Drop the buckets themselves, not just their contents, so cells visited once
         *  don't accumulate. */
        void reset() { cells.clear(); all.clear(); }
    }

    @FunctionalInterface
    public interface Visitor { boolean visit(KenshiMobBase mob); }

    private static long cellKey(int cx, int cz) {
        // Masking cz keeps a negative value from flipping the high 32 bits, so each (cx, cz) pair
        // gets its own key; (-1, -1) becomes all ones.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** level → [read, write] grids, keyed by identity. */
    private static final Map<Level, Grid[]> GRIDS = new IdentityHashMap<>();

    /** Every this many swaps the write grids are reset instead of cleared. */
    private static final int PRUNE_INTERVAL_TICKS = 6000; // 5 min @ 20tps
    private static int pruneTick = 0;

    /** Adds the mob to its level's write grid and credits its current foe's attacker
     *  count for the next swap. */
    public static void report(KenshiMobBase mob) {
        // The mob goes into the write grid, so forEachNear cannot see it until the next swap.
        pair(mob.m_9236_())[1].add(mob);
        LivingEntity foe = mob.currentFoeForCrowdCount();
        // Only foes that are KenshiMobBase are counted.
        if (foe instanceof KenshiMobBase km) km.simAttackersNext++;
    }

    private static Grid[] pair(Level level) {
        return GRIDS.computeIfAbsent(level, l -> new Grid[] { new Grid(), new Grid() });
    }

    /** Publishes the reported attacker counts, swaps read and write grids, and empties
     *  the new write grid (resetting it every {@link #PRUNE_INTERVAL_TICKS}). */
    public static void swap() {
        // One counter covers swaps across all levels. The 6000th swap and the one after it
        // both reset instead of clearing, so each buffer gets reset; that is 5 minutes only
        // if swap runs once per tick.
        boolean prune = ++pruneTick >= PRUNE_INTERVAL_TICKS;
        if (pruneTick > PRUNE_INTERVAL_TICKS) pruneTick = 0;

        for (Grid[] g : GRIDS.values()) {
            // This must run before the swap, which clears this grid. Only mobs that reported this
            // tick publish and zero their count; other mobs keep their pending count.
            for (KenshiMobBase m : g[1].all) {
                m.simAttackersCur = m.simAttackersNext;
                m.simAttackersNext = 0;
            }
            Grid tmp = g[0]; g[0] = g[1]; g[1] = tmp;
            if (prune) g[1].reset(); else g[1].clear();
        }
    }

    /** Total cells across all levels and both buffers. */
    public static int cellCount() {
        int n = 0;
        for (Grid[] g : GRIDS.values()) n += g[0].cells.size() + g[1].cells.size();
        return n;
    }

    /** Drop all per-level grids and pending promotions. */
    public static void clearAll() {
        GRIDS.clear();
        PROMO_QUEUE.clear();
    }

    /** Neighbor scan over the read grid in rings around {@code self}'s cell. */
    public static void forEachNear(KenshiMobBase self, int ring, Visitor visitor) {
        forEachNear(self.m_9236_(), self.m_20185_(), self.m_20189_(), ring, self, visitor);
    }

    /** Position-keyed neighbor scan; stops when the visitor returns false. */
    public static void forEachNear(Level level,
                                   double x, double z, int ring, KenshiMobBase exclude, Visitor visitor) {
        // For a level not seen yet, this creates an empty grid pair and then returns at once.
        Grid g = pair(level)[0];
        if (g.all.isEmpty()) return;
        int cx = Mth.m_14107_(x) >> CELL_BITS;
        int cz = Mth.m_14107_(z) >> CELL_BITS;
        // Scans (2·ring+1)² cells; ring 1 covers 9 cells, a 48-block square.
        for (int dx = -ring; dx <= ring; dx++)
            for (int dz = -ring; dz <= ring; dz++) {
                ArrayList<KenshiMobBase> list = g.cells.get(cellKey(cx + dx, cz + dz));
                if (list == null) continue;
                for (int i = 0, n = list.size(); i < n; i++) {
                    KenshiMobBase m = list.get(i);
                    if (m != exclude && m.m_6084_() && !visitor.visit(m)) return;
                }
            }
    }

    /** Cell ring needed to cover `range` blocks. */
    public static int ringFor(double range) {
        // Example: range 20 gives ceil(1.25) = 2. Any range, including 0, yields at least 1.
        return Math.max(1, (int) Math.ceil(range / (1 << CELL_BITS)));
    }

    // ── PROMOTION QUEUE ──

    private static final ArrayDeque<KenshiMobBase> PROMO_QUEUE
            = new ArrayDeque<>();

    /** Queue a promotion of {@code mob} toward {@code enemy}; ignored if one is already
     *  pending for the mob or the queue is full. */
    public static void requestPromotion(KenshiMobBase mob, LivingEntity enemy) {
        if (mob.simPromoteEnemy != null) return;   // already in flight
        // A full queue drops the request without marking the mob, so the mob can be requested
        // again later.
        if (PROMO_QUEUE.size() >= QUEUE_CAP) return;
        mob.simPromoteEnemy = enemy;
        PROMO_QUEUE.addLast(mob);
    }

    /** Drop a mob's pending request; its queue entry stays and is skipped when drained. */
    public static void cancelPromotion(KenshiMobBase mob) {
        // If the mob is requested again before the drain, it sits in the queue twice. The first
        // entry applies the new enemy, and the second finds null and is skipped.
        mob.simPromoteEnemy = null;
    }

    /** Apply up to {@link #PROMOTIONS_PER_TICK} queued promotions, examining at most 64
     *  entries. Entries whose foe or mob is gone, or whose mob left sim wander, are
     *  dropped. */
    public static void drainPromotions() {
        int done = 0, examined = 0;
        // The examined bound keeps a queue of stale entries from eating the tick.
        while (done < PROMOTIONS_PER_TICK && examined < 64) {
            KenshiMobBase mob = PROMO_QUEUE.pollFirst();
            if (mob == null) break;
            // Counted before the checks, so skipped entries also use up the 64-entry limit.
            examined++;
            LivingEntity foe = mob.simPromoteEnemy;
            mob.simPromoteEnemy = null;   // cleared before apply, so the mob may be queued again
            if (foe == null || !foe.m_6084_()) continue;     // cancelled or foe gone
            if (!mob.m_6084_() || !mob.simWander) continue; // mob dead or no longer in sim wander
            mob.promoteGroupFromSim(foe);
            done++;
        }
    }

    /** Number of queued promotion entries. */
    public static int pendingPromotions() {
        return PROMO_QUEUE.size();
    }
}
