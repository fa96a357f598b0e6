package com.alvidor.util;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Where-is-the-nearest-of-a-set-of-positions scan.
 * <p>
 * Works on packed block-position longs rather than {@link BlockPos} objects, so the distance test
 * needs no BlockPos per candidate.
 */
public final class NearestPos {
    private NearestPos() {}

    /** The nearest position in {@code packed} within {@code radius} of {@code center}, optionally
     *  {@code filter}ed by the unpacked {@link BlockPos} — or {@code null} when nothing qualifies. */
    @Nullable
    public static BlockPos find(Collection<Long> packed, BlockPos center, int radius, @Nullable Predicate<BlockPos> filter) {
        // found tracks a winner separately because 0 is itself a valid packed position.
        long best = 0;
        // Starting at radius squared means a candidate must be strictly closer than radius, so one
        // exactly at radius is skipped. With radius 0 nothing qualifies, and on equal distances
        // the first one seen stays.
        double bestDist = (double) radius * radius;
        boolean found = false;
        final int cx = center.m_123341_();
        final int cy = center.m_123342_();
        final int cz = center.m_123343_();
        for (long l : packed) {
            // Squared distance from the components; a BlockPos is only unpacked for the filter
            // and for the final winner.
            final double dx = BlockPos.m_121983_(l) - cx;
            final double dy = BlockPos.m_122008_(l) - cy;
            final double dz = BlockPos.m_122015_(l) - cz;
            final double d = dx * dx + dy * dy + dz * dz;
            // Distance is tested before the filter, so the filter only runs for candidates that
            // would beat the current best.
            if (d >= bestDist) continue;
            if (filter != null && !filter.test(BlockPos.m_122022_(l))) continue;
            bestDist = d;
            best = l;
            found = true;
        }
        return found ? BlockPos.m_122022_(best) : null;
    }
}
