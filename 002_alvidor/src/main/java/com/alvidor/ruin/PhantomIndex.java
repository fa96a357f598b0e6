package com.alvidor.ruin;

import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Spatial registry of phantom positions, bucketed into square sectors of
 * {@value #SECTOR} blocks so area queries only touch the sectors in range.
 * Each sector holds packed block positions.
 */
public final class PhantomIndex {
    private PhantomIndex() {}

    /** Sector edge length in blocks. */
    public static final int SECTOR = 16;

    /** Keys: {@link #sectorKey}; values: packed positions of the phantoms in that sector. */
    private static final Long2ObjectOpenHashMap<LongOpenHashSet> SECTORS = new Long2ObjectOpenHashMap<>();
    private static int total;

    /** How many queued positions {@link #sweep} checks per call. */
    private static final int SWEEP_PER_PASS = 16;

    /**
     * Masking sz keeps a negative z from sign-extending into the x half. For example, sectorKey(1,
     * -1) = 0x00000001FFFFFFFF, which decodes back to x 1 and z -1.
     */
    public static long sectorKey(int sx, int sz) { return ((long) sx << 32) ^ (sz & 0xffffffffL); }
    public static int sectorXOf(long key) { return (int) (key >> 32); }
    public static int sectorZOf(long key) { return (int) key; }
    /**
     * floorDiv rounds toward negative infinity: x -1 falls in sector -1, x 15 in sector 0, and x
     * 16 in sector 1.
     */
    private static long sectorOf(int x, int z) { return sectorKey(Math.floorDiv(x, SECTOR), Math.floorDiv(z, SECTOR)); }

    static void add(ServerLevel level, BlockPos pos) {
        if (!Territories.territoriesApply(level)) return;
        // The total only grows when the position was new, so a repeated load does not count twice.
        if (SECTORS.computeIfAbsent(sectorOf(pos.m_123341_(), pos.m_123343_()), k -> new LongOpenHashSet())
                .add(pos.m_121878_())) {
            total++;
        }
    }

    static void remove(ServerLevel level, BlockPos pos) {
        if (!Territories.territoriesApply(level)) return;
        long k = sectorOf(pos.m_123341_(), pos.m_123343_());
        LongOpenHashSet s = SECTORS.get(k);
        // Empty sectors are dropped so that scans skip them. Total stays equal to the sum of all
        // set sizes.
        if (s != null && s.remove(pos.m_121878_())) {
            total--;
            if (s.isEmpty()) SECTORS.remove(k);
        }
    }

    /** Visits every non-empty sector overlapping the square of radius {@code r} around (x, z). */
    private static void forEachSector(int x, int z, int r, BiConsumer<Long, LongOpenHashSet> fn) {
        // With nothing indexed, this skips a loop whose size grows with the radius.
        if (total == 0) return;
        // Sectors overshoot the square. For x 10 and r 20, sectors -1 through 1 are visited,
        // giving 3 per axis and 9 in all.
        for (int sx = Math.floorDiv(x - r, SECTOR); sx <= Math.floorDiv(x + r, SECTOR); sx++) {
            for (int sz = Math.floorDiv(z - r, SECTOR); sz <= Math.floorDiv(z + r, SECTOR); sz++) {
                long k = sectorKey(sx, sz);
                LongOpenHashSet s = SECTORS.get(k);
                if (s != null) fn.accept(k, s);
            }
        }
    }

    /** Visits every packed phantom position within the square of radius {@code r} around (x, z). */
    public static void forEachNear(int x, int z, int r, LongConsumer fn) {
        forEachSector(x, z, r, (k, s) -> {
            // The loop walks an array snapshot of the set rather than the live set. The exact
            // distance test trims what the sectors overshoot.
            for (long p : s.toLongArray()) {
                if (Math.abs(BlockPos.m_121983_(p) - x) <= r && Math.abs(BlockPos.m_122015_(p) - z) <= r) {
                    fn.accept(p);
                }
            }
        });
    }

    public static List<BlockPos> near(BlockPos center, int r) {
        List<BlockPos> out = new ArrayList<>();
        forEachNear(center.m_123341_(), center.m_123343_(), r, p -> out.add(BlockPos.m_122022_(p)));
        return out;
    }

    public static long[] inSector(int sx, int sz) {
        LongOpenHashSet s = SECTORS.get(sectorKey(sx, sz));
        return s == null ? new long[0] : s.toLongArray();
    }

    public static LongArrayList sectorsNear(int x, int z, int r) {
        LongArrayList out = new LongArrayList();
        forEachSector(x, z, r, (k, s) -> out.add(k));
        return out;
    }

    public static int count() { return total; }

    public static int countNear(int x, int z, int r) {
        int[] n = {0};
        forEachNear(x, z, r, p -> n[0]++);
        return n[0];
    }

    // --- Periodic sweep ----------------------------------------------------------

    private static final LongArrayList SWEEP = new LongArrayList();
    private static int sweepAt;

    /**
     * Checks a few indexed positions per call and clears loaded phantoms that no
     * longer stand on a territory. The queue is refilled from the index once drained.
     */
    public static void sweep(ServerLevel level) {
        if (!Territories.territoriesApply(level)) return;
        // The queue is rebuilt only after the previous pass has fully drained. Positions removed
        // since then stay queued, and the block check below skips them.
        if (sweepAt >= SWEEP.size()) {
            SWEEP.clear();
            sweepAt = 0;
            for (LongOpenHashSet s : SECTORS.values()) SWEEP.addAll(s);
            if (SWEEP.isEmpty()) return;
        }
        // At 16 per call, a queue of 160 positions takes 10 calls.
        for (int n = 0; n < SWEEP_PER_PASS && sweepAt < SWEEP.size(); n++) {
            BlockPos p = BlockPos.m_122022_(SWEEP.getLong(sweepAt++));
            // Unloaded chunks are skipped rather than touched, and positions that no longer hold a
            // phantom are ignored.
            if (LoadedChunks.block(level, p) && level.m_8055_(p).m_60734_() instanceof PhantomBlock
                    && !Ruin.onTerritory(level, p)) {
                // Replacing the block runs the removal hook that tells the city a phantom is gone.
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * The sweep cursor is reset together with the queue so the next sweep rebuilds from scratch.
     */
    public static void clearAll() {
        SECTORS.clear();
        total = 0;
        SWEEP.clear();
        sweepAt = 0;
    }
}
