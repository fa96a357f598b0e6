package com.alvidor.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * A thread-safe index of block positions bucketed by 16x16 chunk column, for proximity scans that
 * must not read the whole set. Queries examine only the buckets the radius touches.
 */
public final class PosBuckets {
    private final Map<Long, Set<Long>> buckets = new ConcurrentHashMap<>();

    /**
     * Only x and z pick the bucket. Positions stacked in one column share a bucket whatever their
     * y.
     */
    private static long bucketOf(long blockKey) {
        return ChunkPos.m_45589_(
                BlockPos.m_121983_(blockKey) >> 4, BlockPos.m_122015_(blockKey) >> 4);
    }

    public void add(long blockKey) {
        buckets.compute(bucketOf(blockKey), (k, v) -> {
            final Set<Long> t = v != null ? v : ConcurrentHashMap.newKeySet();
            t.add(blockKey);
            return t;
        });
    }

    /** A no-op when the position was never added. */
    public void remove(long blockKey) {
        final long b = bucketOf(blockKey);
        // Emptied buckets are dropped so the map does not keep columns with nothing in them.
        buckets.computeIfPresent(b, (k, s) -> {
            s.remove(blockKey);
            return s.isEmpty() ? null : s;
        });
    }

    /** Every indexed position within {@code radius} (circular, in x/z) of (x,z), in full block keys. */
    public void forEachNear(int x, int z, int radius, LongConsumer out) {
        // Long arithmetic keeps radius squared and the squared offsets from overflowing int.
        final long r2 = (long) radius * radius;
        // The scanned chunks form the square bounding the circle, and the per-position test trims
        // it to the circle. For example, x = 10 and radius 20 scan chunks -1 through 1.
        final int c0x = (x - radius) >> 4;
        final int c1x = (x + radius) >> 4;
        final int c0z = (z - radius) >> 4;
        final int c1z = (z + radius) >> 4;
        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                final Set<Long> s = buckets.get(ChunkPos.m_45589_(cx, cz));
                if (s == null) continue;
                for (long p : s) {
                    final long dx = BlockPos.m_121983_(p) - x;
                    final long dz = BlockPos.m_122015_(p) - z;
                    // The test is inclusive, so a position exactly at radius is reported.
                    if (dx * dx + dz * dz <= r2) out.accept(p);
                }
            }
        }
    }
}
