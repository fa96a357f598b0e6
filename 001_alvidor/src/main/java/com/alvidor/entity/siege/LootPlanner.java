package com.alvidor.entity.siege;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityNavGraph;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Incremental city-wide loot scan: the chunks around the city center are
 * scanned a few per tick for container block entities holding items; the
 * candidates become a value-sorted plan that mobs claim containers from.
 */
public final class LootPlanner {
    /** Chunks processed per tick — bounds the scan's per-tick cost. */
    private static final int CHUNKS_PER_TICK = 2;
    /** Claim scoring considers at most this many eligible candidates. */
    private static final int TOP_K = 16;

    private LootPlanner() {}

    /** One planned container. */
    public static final class Candidate {
        public final BlockPos pos;
        public final int value;
        public Candidate(BlockPos pos, int value) { this.pos = pos; this.value = value; }
    }

    /** Advance the incremental scan. Finalizes the value-sorted plan when the
     *  worklist empties. */
    static void tickScan(ServerLevel level, SiegeDirector.Operation op) {
        // A null worklist means the scan has not started; it is built once per operation.
        if (op.lootPlanChunksTodo == null) {
            op.lootPlanChunksTodo = new ArrayDeque<>();
            // two chunks of margin beyond the city radius
            int r = (op.cityRadius >> 4) + 2;
            int ccx = op.center.m_123341_() >> 4;
            int ccz = op.center.m_123343_() >> 4;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    op.lootPlanChunksTodo.add(new ChunkPos(ccx + dx, ccz + dz));
                }
            }
        }
        for (int i = 0; i < CHUNKS_PER_TICK && !op.lootPlanChunksTodo.isEmpty(); i++) {
            ChunkPos cp = op.lootPlanChunksTodo.poll();
            // An unloaded chunk is polled and dropped, not retried, so its containers never join
            // the plan.
            if (cp == null || !LoadedChunks.chunk(level, cp.f_45578_, cp.f_45579_)) continue;
            for (BlockEntity be : level.m_6325_(cp.f_45578_, cp.f_45579_).m_62954_().values()) {
                if (!(be instanceof Container c)) continue;
                BlockPos p = be.m_58899_();
                // The chunk square reaches past the circle; only containers within cityRadius of
                // the center are kept, compared squared to avoid a square root.
                if (p.m_123331_(op.center) > (double) op.cityRadius * op.cityRadius) continue;
                int value = 0;
                // Value is the total item count across all slots, not what the items are worth.
                for (int s = 0; s < c.m_6643_(); s++) value += c.m_8020_(s).m_41613_();
                if (value > 0) op.lootPlan.add(new Candidate(p.m_7949_(), value));
            }
        }
        if (op.lootPlanChunksTodo.isEmpty()) {
            op.lootPlanBuilt = true;
            // richest first; equal values keep chunk-scan order
            op.lootPlan.sort((a, b) -> b.value - a.value);
        }
    }

    /**
     * Claim the best unclaimed, still-loaded, still-nonempty candidate for a
     * mob. Score = item count per route length (route length floored at 8).
     * Stops after TOP_K eligible candidates to bound the rescore cost.
     */
    @Nullable
    static BlockPos claim(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase m) {
        if (op.lootPlan.isEmpty()) return null;
        CityNavGraph graph = CityNavGraph.near(level, op.center);
        BlockPos mp = m.m_20183_();
        Candidate best = null;
        double bestScore = -1d;
        int scanned = 0;
        for (Candidate c : op.lootPlan) {
            if (op.lootClaims.containsKey(c.pos)) continue;
            if (!com.alvidor.util.LoadedChunks.block(level, c.pos)
                    || !(level.m_7702_(c.pos) instanceof Container cont) || cont.m_7983_()) continue;
            double dist = routeLength(level, graph, mp, c.pos);
            // Example: value 32 at 4 blocks scores 32 / 8 = 4, beating value 64 at 40 blocks,
            // which scores 1.6.
            double score = c.value / Math.max(8d, dist);
            // Strict comparison keeps the earlier, richer candidate on a tie.
            if (score > bestScore) { bestScore = score; best = c; }
            // Only eligible candidates count, so claimed or empty entries never use up the TOP_K
            // budget.
            if (++scanned >= TOP_K) break;
        }
        if (best == null) return null;
        op.lootClaims.put(best.pos, m.m_20148_());
        return best.pos;
    }

    /** Waypoint-chain length via the city nav graph (straight-line fallback
     *  when there is no graph or no route). */
    private static double routeLength(ServerLevel level, @Nullable CityNavGraph graph,
                                      BlockPos from, BlockPos to) {
        List<BlockPos> route = graph != null ? graph.route(level, from, to) : null;
        // Length runs from the start through each waypoint; no leg from the last waypoint to the
        // target is added.
        if (route == null || route.isEmpty()) return Math.sqrt(from.m_123331_(to));
        double d = 0d;
        BlockPos prev = from;
        for (BlockPos wp : route) {
            d += Math.sqrt(prev.m_123331_(wp));
            prev = wp;
        }
        return d;
    }

    /** Release the claim on a container position. */
    static void release(SiegeDirector.Operation op, BlockPos pos) {
        op.lootClaims.remove(pos);
    }

    /** Release every claim held by a mob id. */
    static void releaseByOwner(SiegeDirector.Operation op, UUID mobId) {
        // Removing through the values view deletes the matching map entries.
        op.lootClaims.values().removeIf(mobId::equals);
    }
}
