package com.alvidor.mob.terrain;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-level {@link Terrain} snapshots over the shared {@link #SHAPES} table, filled on demand within a per-tick time
 * budget and kept current through {@link #onSet} and {@link #onUnload}. Queries answer from the snapshot; when a needed
 * chunk is missing they fill and retry once, and otherwise report it ({@code null}, {@code -1} or a failed check).
 */
public final class TerrainService {

    private TerrainService() {}

    /** Shape codes shared by all levels. */
    public static final ShapeTable SHAPES = new ShapeTable();

    /**
     * Identity keys, no locking. Entries are removed only by clear(), so each level stays
     * referenced until then.
     */
    private static final Map<ServerLevel, Terrain> TERRAINS = new IdentityHashMap<>();

    /** The level's terrain, created on first use. */
    public static Terrain of(ServerLevel level) {
        // The level's m_151560_ and m_151559_ become minSection and the section count.
        return TERRAINS.computeIfAbsent(level, l -> new Terrain(l.m_151560_(), l.m_151559_()));
    }

    /**
     * Snapshot one chunk if it is not snapshotted yet and is currently loaded; chunks are never loaded here.
     * {@return whether the chunk is snapshotted afterwards}
     */
    public static boolean ensure(ServerLevel level, int cx, int cz) {
        Terrain t = of(level);
        if (t.has(cx, cz)) return true;
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        if (chunk == null) return false;
        t.build(chunk, SHAPES);
        return true;
    }

    /** Time that {@link #fill} may spend building snapshots per game tick. */
    private static final long BUILD_BUDGET_NS = 2_000_000L;   // 2 ms

    /**
     * One budget shared by all levels. It resets whenever fill sees a different m_46467_ value.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static long spentNs;

    /**
     * The block supporting an entity at {@code pos} with the given box (see {@link TerrainCollide#supporting}), with one
     * fill and retry when the snapshot is incomplete; {@code null} when it still is.
     */
    public static net.minecraft.core.BlockPos supporting(ServerLevel level, AABB box, Vec3 pos) {
        Terrain t = of(level);
        net.minecraft.core.BlockPos r = TerrainCollide.supporting(t, box, pos);
        // Retries only when fill built a chunk. Otherwise the second call would give the same
        // null.
        if (r == null && fill(level, t, box)) r = TerrainCollide.supporting(t, box, pos);
        return r;
    }

    /** The move after terrain collision, or {@code null} when other entities are in the way or terrain is missing. */
    public static Vec3 collide(ServerLevel level, Entity entity, AABB box, Vec3 move) {
        // entity collisions are not modelled here, so any entity in the swept box declines
        AABB swept = box.m_82369_(move);
        // Any entity in the swept box declines before terrain is read.
        if (entity != null && level.m_6857_().m_187566_(entity, swept)) return null;
        Terrain t = of(level);
        Vec3 r = TerrainCollide.collide(t, box, move);
        return r == null && fill(level, t, swept) ? TerrainCollide.collide(t, box, move) : r;
    }

    /** Fill the snapshot around {@code box} grown by 2 blocks, budgeted, and return the level's terrain. */
    public static Terrain around(ServerLevel level, AABB box) {
        Terrain t = of(level);
        fill(level, t, box.m_82400_(2.0));
        return t;
    }

    /** Clip between two points against the snapshot, with one fill and retry when it returns {@code -1}. */
    public static int clip(ServerLevel level, Vec3 from, Vec3 to) {
        Terrain t = of(level);
        int r = TerrainClip.clip(t, from, to);
        if (r == -1 && fill(level, t, new AABB(from, to))) r = TerrainClip.clip(t, from, to);
        return r;
    }

    /**
     * Whether no cell in the block range carries any of the {@code mask} flags. A missing or unsupported cell counts as
     * flagged after one fill and retry.
     */
    public static boolean noneFlagged(ServerLevel level, int mask, int x0, int y0, int z0, int x1, int y1, int z1) {
        Terrain t = of(level);
        int r = scanFlags(t, mask, x0, y0, z0, x1, y1, z1);
        if (r < 0 && fill(level, t, new AABB(x0, y0, z0, x1, y1, z1))) r = scanFlags(t, mask, x0, y0, z0, x1, y1, z1);
        return r == 0;
    }

    /** {@code 1} flagged, {@code 0} clean, {@code -1} missing/unsupported cell. */
    static int scanFlags(Terrain t, int mask, int x0, int y0, int z0, int x1, int y1, int z1) {
        // All columns are checked first. This returns -1 early and guarantees col is non-null in
        // the loop below.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
            if (t.column(cx, cz) == null) return -1;
        }
        long cachedKey = Long.MIN_VALUE;
        short[][] col = null;
        int found = 0;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            long key = ChunkPos.m_45589_(x >> 4, z >> 4);
            if (key != cachedKey) { cachedKey = key; col = t.column(x >> 4, z >> 4); }
            for (int y = y0; y <= y1; y++) {
                short c = t.cellIn(col, x, y, z);
                // A missing or unsupported cell wins over a flag found earlier.
                if (c < 0) return -1;
                // The scan goes on after a flag so a later unsupported cell still gives -1.
                if ((SHAPES.flags(c) & mask) != 0) found = 1;
            }
        }
        return found;
    }

    /**
     * Snapshot the missing chunks under the box (plus a 2 block margin) until this tick's budget is spent.
     * {@return whether any chunk was snapshotted}
     */
    private static boolean fill(ServerLevel level, Terrain t, AABB b) {
        long now = level.m_46467_();
        if (now != budgetTick) { budgetTick = now; spentNs = 0L; }
        boolean built = false;
        // + binds before >>, so the margin is added before the chunk shift. A maxX of 15.5 gives
        // (15+2)>>4 = 1, and a minX of 0.2 gives (0-2)>>4 = -1.
        int x1 = Mth.m_14107_(b.f_82291_) + 2 >> 4;
        int z1 = Mth.m_14107_(b.f_82293_) + 2 >> 4;
        for (int cx = Mth.m_14107_(b.f_82288_) - 2 >> 4; cx <= x1; cx++) for (int cz = Mth.m_14107_(b.f_82290_) - 2 >> 4; cz <= z1; cz++) {
            if (t.has(cx, cz)) continue;
            // The check comes before each build, so the last build of a tick can push spending
            // past 2 ms. Chunks already present cost nothing.
            if (spentNs > BUILD_BUDGET_NS) return built;   // budget spent; remaining chunks wait for a later call
            long t0 = System.nanoTime();
            // ensure is false for an unloaded chunk, so built stays false unless a chunk was
            // actually built.
            built |= ensure(level, cx, cz);
            spentNs += System.nanoTime() - t0;
        }
        return built;
    }

    /** Block change feed: copy the new state's code into the level's snapshot, if there is one. */
    public static void onSet(ServerLevel level, int x, int y, int z, BlockState now) {
        Terrain t = TERRAINS.get(level);
        // codeOf may bake a new code even when no snapshot exists for this level.
        if (t != null) t.set(x, y, z, SHAPES.codeOf(now));
    }

    /** Chunk unload feed: drop the chunk's snapshot. */
    public static void onUnload(ServerLevel level, int cx, int cz) {
        Terrain t = TERRAINS.get(level);
        if (t != null) t.unload(cx, cz);
    }

    /** Drop the snapshots of all levels; the shape table is kept. */
    public static void clear() {
        // SHAPES is kept because codes depend only on block state, not on the level.
        TERRAINS.clear();
    }
}
