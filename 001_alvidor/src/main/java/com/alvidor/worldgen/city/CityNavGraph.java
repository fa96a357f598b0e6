package com.alvidor.worldgen.city;

import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Walkable-cell navigation graph for one city.
 *
 * <p>A cell {@code (x,y,z)} is a node when its feet and head space are clear and it
 * stands on solid ground, or when it is a ladder/vine cell, or a bottom-half stair/slab
 * with clear space above. Edges connect 4-neighbour nodes (up to 1 higher or 3 lower),
 * 2-block horizontal hops, and vertical steps along ladder/vine columns.
 *
 * <p>Cells are discovered LAZILY, per chunk, and only inside this city's bounds — so a
 * call never scans the whole world. Routes are A* over these cells and memoized per
 * coarse (from,to); {@link #flowStep} walks a cached per-goal BFS distance field.
 */
public final class CityNavGraph {

    /** One city's lazily-grown graph, keyed by city key. */
    private static final Map<String, CityNavGraph> GRAPHS = new HashMap<>();

    /** Drop everything — call on world/level unload so a new world doesn't inherit the
     *  previous world's walkable cells. The lazy per-city graphs are rebuilt on demand. */
    public static synchronized void clearAll() { GRAPHS.clear(); }

    /** The graph for the city containing {@code p}, or null if none is in range. Only one
     *  graph object is kept per city key, so it grows and its route cache is shared across
     *  all the mobs in that city (cheap). */
    @Nullable
    public static synchronized CityNavGraph near(ServerLevel level, BlockPos p) {
        // Cities are looked up by X and Z only. Y is not part of the lookup.
        CitySites.City c = Territories.cityAt(level, p.m_123341_(), p.m_123343_());
        if (c == null) return null;
        String key = PatrolSim.key(c);
        // The graph copies the city's centre, radius and floor height when it is built. Later
        // calls for the same key get that same object back.
        return GRAPHS.computeIfAbsent(key, k -> new CityNavGraph(c));
    }

    /**
     * Drop the scanned geometry for the chunk containing {@code p} (in every city graph
     * that covers it), so the next query rescans fresh. Call when a block changes — e.g.
     * after the builder places a ladder or slab — so routing follows the REAL map instead
     * of a stale snapshot of floors that were empty at scan time.
     */
    public static synchronized void invalidate(BlockPos p) {
        // The >> 4 shift rounds toward negative infinity, so x = -1 maps to chunk -1, not chunk 0.
        long ck = chunkKey(p.m_123341_() >> 4, p.m_123343_() >> 4);
        for (CityNavGraph g : GRAPHS.values()) {
            if (g.inRange(p)) {
                // Cells are dropped only when the chunk had been scanned, because an unscanned
                // chunk holds no cells. Routes are cleared either way.
                if (g.scanned.remove(ck)) {
                    g.dropCellsInChunk(p.m_123341_() >> 4, p.m_123343_() >> 4);
                }
                g.routes.clear(); // any cached route may have used the changed cells
            }
        }
    }

    /**
     * The scan disc is 40 blocks wider than the city's own radius.
     */
    private final int cx, cz, radius; // city center + (city radius + pad)
    private final int yMin, yMax;     // vertical band the city's floors live in
    private final LongOpenHashSet cells = new LongOpenHashSet();   // walkable nodes (incl. step tops)
    private final LongOpenHashSet climb = new LongOpenHashSet();   // ladder-shaft cells (vertical traversal)
    private final LongOpenHashSet scanned = new LongOpenHashSet(); // chunks already scanned
    private final Long2ObjectOpenHashMap<List<BlockPos>> routes = new Long2ObjectOpenHashMap<>();

    private CityNavGraph(CitySites.City c) {
        this.cx = c.cx(); this.cz = c.cz();
        this.radius = c.radius() + 40;
        // The scan band runs 12 below to 24 above flatY, so flatY 64 scans Y 52..88. inRange adds
        // 4 more blocks each way, giving 48..92.
        this.yMin = c.flatY() - 12;
        this.yMax = c.flatY() + 12 + 12;
    }

    private boolean inRange(BlockPos p) {
        // The coordinates are widened to long so squaring a large offset can't overflow an int.
        long dx = p.m_123341_() - cx, dz = p.m_123343_() - cz;
        return dx * dx + dz * dz <= (long) radius * radius
                && p.m_123342_() >= yMin - 4 && p.m_123342_() <= yMax + 4;
    }

    /**
     * chZ is masked so a negative Z doesn't sign-extend into chX's bits. For example, (1, -1)
     * packs to 0x00000001_FFFFFFFF.
     */
    private static long chunkKey(int chX, int chZ) { return ((long) chX << 32) ^ (chZ & 0xFFFFFFFFL); }

    /** Drop every cached geometry cell whose (x,z) lies in the given chunk (this graph only). */
    private void dropCellsInChunk(int chX, int chZ) {
        // fields are derived from cells; rebuild them lazily after a rescan.
        fields.clear();
        // The cast selects fastutil's primitive removeIf. Without it the lambda is ambiguous with
        // the Predicate<Long> overload.
        cells.removeIf((LongPredicate) l -> (BlockPos.m_121983_(l) >> 4) == chX && (BlockPos.m_122015_(l) >> 4) == chZ);
        climb.removeIf((LongPredicate) l -> (BlockPos.m_121983_(l) >> 4) == chX && (BlockPos.m_122015_(l) >> 4) == chZ);
    }

    // ---- lazy scan ----

    private boolean scanChunk(ServerLevel level, int chX, int chZ) {
        // The chunk is marked only after the loaded check. A chunk skipped here is tried again
        // on a later query.
        // Scan ONLY already-loaded chunks and never force generation here. The chunk is
        // not marked as scanned when it is skipped.
        if (!LoadedChunks.chunk(level, chX, chZ)) return false;
        scanned.add(chunkKey(chX, chZ));
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = chX << 4; x < (chX << 4) + 16; x++) {
            for (int z = chZ << 4; z < (chZ << 4) + 16; z++) {
                // "Solid" and "air" here mean a non-empty or empty collision shape, not the block
                // type.
                boolean prevSolid = !level.m_8055_(mp.m_122178_(x, yMin - 1, z))
                        .m_60812_(level, mp).m_83281_();
                boolean airHere = level.m_8055_(mp.m_122178_(x, yMin, z))
                        .m_60812_(level, mp).m_83281_();
                // This is a rolling window up the column. Each Y reads only y+1 and reuses the
                // previous airAbove as airHere.
                for (int y = yMin; y <= yMax; y++) {
                    boolean airAbove = level.m_8055_(mp.m_122178_(x, y + 1, z))
                            .m_60812_(level, mp).m_83281_();
                    BlockState hereSt = level.m_8055_(mp.m_122178_(x, y, z));
                    if (airHere && airAbove) {
                        // Clear feet+head. It's a floor node when something solid
                        // supports it; a LADDER cell is also a node even without a floor.
                        boolean ladder = hereSt.m_60713_(Blocks.f_50155_) || hereSt.m_60713_(Blocks.f_50191_);
                        if (prevSolid || ladder) {
                            long packed = BlockPos.m_121882_(x, y, z);
                            cells.add(packed);
                            if (ladder) climb.add(packed);
                        }
                    }
                    // A bottom-half stair/slab has a collision shape, so the check above
                    // never marks it. Give it a node so routes can stand on / step onto it
                    // (e.g. walking up a building's front stairs).
                    if (airAbove && isBottomStepLike(hereSt)) {
                        cells.add(BlockPos.m_121882_(x, y, z));
                    }
                    // This sets support for the cell above: the current cell has a collision
                    // shape.
                    prevSolid = !airHere && !hereSt.m_60812_(level, mp).m_83281_();
                    // A ladder cell also counts as support, so the cell just above the top of a
                    // shaft becomes a node.
                    if (climb.contains(BlockPos.m_121882_(x, y, z))) prevSolid = true;
                    airHere = airAbove;
                }
            }
        }
        return true;
    }

    /**
     * Top-half stairs and top or double slabs are excluded. Their full-height top is already
     * handled as solid support for the cell above.
     */
    private static boolean isBottomStepLike(BlockState st) {
        if (st.m_60734_() instanceof StairBlock) {
            return st.m_61143_(StairBlock.f_56842_) == Half.BOTTOM;
        }
        if (st.m_60734_() instanceof SlabBlock) {
            return st.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM;
        }
        return false;
    }

    /** Max fresh chunks scanned PER ROUTE QUERY. */
    private static final int SCAN_BUDGET = 3;
    /**
     * These are static, so the per-tick budget is shared by every city graph.
     */
    private static long budgetTick = -1;
    private static int routesThisTick = 0;
    /** Max NEW route() computations per game tick, server-wide. Each is a capped A* with
     *  chunk scans, so they are spread across ticks and cached routes are reused. */
    private static final int ROUTES_PER_TICK = 4;

    /**
     * Each coordinate is bucketed into 8 blocks, so x = 0..7 all map to bucket 0. Y is not part of
     * the key, so stacked floors over the same buckets share one cached route.
     */
    private static long routeKey(BlockPos a, BlockPos b) {
        // 16-bit each, coarse enough that wobbling within a patrol node hits the cache.
        long ax = (a.m_123341_() >> 3) & 0xFFFF, az = (a.m_123343_() >> 3) & 0xFFFF;
        long bx = (b.m_123341_() >> 3) & 0xFFFF, bz = (b.m_123343_() >> 3) & 0xFFFF;
        return (ax << 48) | (az << 32) | (bx << 16) | bz;
    }

    /** Max cells A* expands in one {@link #route} call. */
    private static final int EXPAND_CAP = 6000;

    /**
     * A* route from {@code from} to {@code to} with a hard per-call budget: at most
     * {@link #EXPAND_CAP} expansions and {@link #SCAN_BUDGET} fresh chunk scans. Returns
     * the route thinned to every 4th cell (plus the final cell), memoized per coarse
     * (from,to); null when out of range, over the per-tick budget, or not found.
     */
    @Nullable
    public synchronized List<BlockPos> route(ServerLevel level, BlockPos from, BlockPos to) {
        if (!inRange(from) || !inRange(to)) return null;
        long rk = routeKey(from, to);
        List<BlockPos> memo = routes.get(rk);
        // An empty list is a memoized failure.
        if (memo != null) return memo.isEmpty() ? null : memo;

        // Server-wide route budget for THIS tick: once it is spent, give the timeslice up.
        long now = level.m_46467_();
        if (now != budgetTick) { budgetTick = now; routesThisTick = 0; }
        if (routesThisTick >= ROUTES_PER_TICK) return null;
        // The slot is spent before snapping, so a call whose endpoints fail to snap still uses up
        // one of the tick's four routes.
        routesThisTick++;

        int budget = SCAN_BUDGET;
        int scannedBefore = scanned.size();
        boolean skippedUnloaded = false;
        Long start = snap(level, from), goal = snap(level, to);
        if (start == null || goal == null) return null;

        Long2LongOpenHashMap came = new Long2LongOpenHashMap();
        // Long.MIN_VALUE means "no parent". Path reconstruction stops on a missing key.
        came.defaultReturnValue(Long.MIN_VALUE);
        Long2IntOpenHashMap gScore = new Long2IntOpenHashMap();
        gScore.defaultReturnValue(Integer.MAX_VALUE);
        // Entries are {cell, f-score}, ordered by f-score. The score fits in an int because
        // expansion is capped.
        PriorityQueue<long[]> open = new PriorityQueue<>((u, v) -> Integer.compare((int) u[1], (int) v[1]));
        gScore.put((long) start, 0);
        open.add(new long[]{start, h(start, goal)});

        int expanded = 0;
        long found = Long.MIN_VALUE;
        int gx = BlockPos.m_121983_(goal), gy = BlockPos.m_122008_(goal), gz = BlockPos.m_122015_(goal);
        // There is no closed set. A cell re-queued with a better score is polled again, and every
        // poll counts toward EXPAND_CAP.
        while (!open.isEmpty() && expanded < EXPAND_CAP) {
            long cur = open.poll()[0];
            expanded++;
            int curX = BlockPos.m_121983_(cur), curY = BlockPos.m_122008_(cur), curZ = BlockPos.m_122015_(cur);
            // The search stops when within 1 block horizontally (XZ Manhattan) and 2 vertically of
            // the goal. The returned path may therefore end beside the goal, not on it.
            if (Math.abs(curX - gx) + Math.abs(curZ - gz) <= 1 && Math.abs(curY - gy) <= 2) {
                found = cur; break;
            }
            int g = gScore.get(cur);
            // 4-neighbour steps: take the highest node from one up to three down.
            for (int[] d : HORIZ) {
                int nx = curX + d[0], nz = curZ + d[1];
                // Once the scan budget is spent, unscanned chunks have no nodes for the rest of
                // this call.
                if (budget > 0 && !scanned.contains(chunkKey(nx >> 4, nz >> 4))) { if (scanChunk(level, nx >> 4, nz >> 4)) budget--; else skippedUnloaded = true; }
                for (int dy = 1; dy >= -3; dy--) {
                    long n = BlockPos.m_121882_(nx, curY + dy, nz);
                    if (!cells.contains(n)) continue;
                    // Flat, one-up and one-down steps cost 1; deeper drops cost 2.
                    int cost = g + 1 + (dy < -1 ? 1 : 0);
                    if (cost < gScore.get(n)) { gScore.put(n, cost); came.put(n, cur); open.add(new long[]{n, cost + h(n, goal)}); }
                    // Only the first node found from +1 downward is tried, even if it gives no
                    // improvement. A node lower in the same column is never reached from this
                    // side.
                    break;
                }
            }
            // 2-block horizontal hops, landing from one up to one down.
            for (int[] d : JUMP2) {
                int nx = curX + d[0], nz = curZ + d[1];
                if (budget > 0 && !scanned.contains(chunkKey(nx >> 4, nz >> 4))) { if (scanChunk(level, nx >> 4, nz >> 4)) budget--; else skippedUnloaded = true; }
                for (int dy = 1; dy >= -1; dy--) {
                    long n = BlockPos.m_121882_(nx, curY + dy, nz);
                    if (!cells.contains(n)) continue;
                    // One hop replaces two flat steps but costs double them, so hops win only when
                    // walking around is longer.
                    int cost = g + 4; // a 2-block hop costs like 4 steps
                    if (cost < gScore.get(n)) { gScore.put(n, cost); came.put(n, cur); open.add(new long[]{n, cost + h(n, goal)}); }
                    break;
                }
            }
            // Vertical links via ladders/vines: same XZ, adjacent level. Both directions.
            if (climb.contains(cur) || climb.contains(BlockPos.m_121882_(curX, curY - 1, curZ))) {
                for (int dy : new int[]{1, -1}) {
                    long n = BlockPos.m_121882_(curX, curY + dy, curZ);
                    if (!cells.contains(n)) continue;
                    int cost = g + 1;
                    if (cost < gScore.get(n)) { gScore.put(n, cost); came.put(n, cur); open.add(new long[]{n, cost + h(n, goal)}); }
                }
            }
        }
        if (found == Long.MIN_VALUE) {
            // If this call scanned no new chunks, a retry can't see anything new: memoize
            // the failure so the same unroutable goal doesn't burn the per-tick budget.
            if (scanned.size() == scannedBefore && !skippedUnloaded) routes.put(rk, List.of());
            return null;
        }
        List<BlockPos> full = new ArrayList<>();
        for (long p = found; ; p = came.get(p)) {
            full.add(BlockPos.m_122022_(p));
            if (p == start) break;
            if (!came.containsKey(p)) break;
        }
        Collections.reverse(full);
        List<BlockPos> pts = new ArrayList<>();
        // The thinned route keeps indices 0, 4, 8, … and then appends the last cell. For example,
        // 10 cells give 0, 4, 8, 9.
        for (int i = 0; i < full.size(); i += 4) pts.add(full.get(i));
        // full always holds at least the found cell, so pts is never empty here.
        if (!pts.get(pts.size() - 1).equals(full.get(full.size() - 1))) pts.add(full.get(full.size() - 1));
        routes.put(rk, pts);
        return pts;
    }

    // ---- per-goal flow fields (shared routing) ----

    /** A BFS distance field toward one goal; rebuilt lazily when stale. */
    private record Field(Long2IntOpenHashMap dist, long builtAt) { }
    private final Long2ObjectOpenHashMap<Field> fields = new Long2ObjectOpenHashMap<>();
    private static final int FLOW_LOOKAHEAD = 10;     // walk this many steps downhill per call
    /**
     * 200 ticks is 10 seconds at the normal 20 ticks per second.
     */
    private static final int FIELD_TTL = 200;         // rebuild a field this often (level changed)
    private static final int FIELD_RADIUS = 96;       // BFS only out to here — bounds work per build
    private static final int FIELD_CELL_CAP = 30000;  // hard cap on field size

    /**
     * Where a mob at {@code from} should head next on its way to {@code goal}: the point
     * reached by walking up to {@link #FLOW_LOOKAHEAD} steps downhill through a SHARED,
     * per-goal BFS distance field. The walk STOPS at a connectivity break (a roof hop, a
     * wall, a ladder). Returns null if the field isn't ready or no downhill step exists.
     */
    public synchronized BlockPos flowStep(ServerLevel level, BlockPos from, BlockPos goal) {
        if (!inRange(from) || !inRange(goal)) return null;
        // snap(from) scans the chunk containing `from` if it hasn't been scanned yet.
        Long here = snap(level, from);
        if (here == null) return null;
        Field f = field(level, goal);
        if (f == null) return null;
        long cur = here;
        long lastGood = Long.MIN_VALUE;
        for (int step = 0; step < FLOW_LOOKAHEAD; step++) {
            // Only a strictly smaller distance counts. A cell outside the field starts at
            // MAX_VALUE, so any neighbour inside the field is accepted.
            int best = f.dist().getOrDefault(cur, Integer.MAX_VALUE);
            long bestCell = Long.MIN_VALUE;
            // STRICTLY-downhill neighbours only. No downhill neighbour = a break
            // (roof/ladder) — stop so a mob actually traverses it.
            int baseX = BlockPos.m_121983_(cur), baseY = BlockPos.m_122008_(cur), baseZ = BlockPos.m_122015_(cur);
            for (int[] d : HORIZ) {
                // Unlike route(), every height from +1 to -3 is checked here with no early break.
                for (int dy = 1; dy >= -3; dy--) {
                    long n = BlockPos.m_121882_(baseX + d[0], baseY + dy, baseZ + d[1]);
                    if (!cells.contains(n)) continue;
                    int dn = f.dist().getOrDefault(n, Integer.MAX_VALUE);
                    if (dn < best) { best = dn; bestCell = n; }
                }
            }
            if (bestCell == Long.MIN_VALUE) break; // connectivity break — go traverse it
            cur = bestCell; lastGood = bestCell;
        }
        // Returns null when even the first step found nothing downhill.
        return lastGood == Long.MIN_VALUE ? null : BlockPos.m_122022_(lastGood);
    }

    /** The (cached) distance field toward a 4-block bucket of the goal. */
    @Nullable
    private Field field(ServerLevel level, BlockPos goal) {
        // The key is 4-block buckets of x, y and z. All goals inside one 4×4×4 bucket share the
        // field built for whichever goal asked first.
        long key = BlockPos.m_121882_(goal.m_123341_() >> 2, goal.m_123342_() >> 2, goal.m_123343_() >> 2);
        Field f = fields.get(key);
        long now = level.m_46467_();
        if (f != null && now - f.builtAt() < FIELD_TTL) return f;
        Long g = snap(level, goal);
        if (g == null) return null;
        // The field only links HORIZ neighbours that are already cached. It has no hops or ladder
        // links, and it scans no chunk beyond the goal's own.
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        dist.defaultReturnValue(Integer.MAX_VALUE);
        ArrayDeque<Long> queue = new ArrayDeque<>();
        dist.put((long) g, 0);
        queue.add(g);
        int gx = goal.m_123341_(), gz = goal.m_123343_();
        // The cap counts every cell given a distance, including ones not yet expanded.
        while (!queue.isEmpty() && dist.size() < FIELD_CELL_CAP) {
            long cur = queue.poll();
            int cd = dist.get(cur);
            int curX = BlockPos.m_121983_(cur), curY = BlockPos.m_122008_(cur), curZ = BlockPos.m_122015_(cur);
            // Don't expand the field past FIELD_RADIUS from the goal.
            if (Math.abs(curX - gx) > FIELD_RADIUS || Math.abs(curZ - gz) > FIELD_RADIUS) continue;
            for (int[] d : HORIZ) {
                int nx = curX + d[0], nz = curZ + d[1];
                // The field grows backward from the goal: a neighbour up to 3 higher can
                // drop down to here, one up to 1 lower can step up to here.
                for (int dy = 3; dy >= -1; dy--) {
                    long n = BlockPos.m_121882_(nx, curY + dy, nz);
                    if (cells.contains(n) && dist.get(n) > cd + 1) {
                        dist.put(n, cd + 1);
                        queue.add(n);
                    }
                }
            }
        }
        f = new Field(dist, now);
        fields.put(key, f);
        return f;
    }

    private static final int[][] HORIZ = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] JUMP2 = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};

    private static int h(long a, long b) {
        return Math.abs(BlockPos.m_121983_(a) - BlockPos.m_121983_(b)) + Math.abs(BlockPos.m_122015_(a) - BlockPos.m_122015_(b))
                + Math.abs(BlockPos.m_122008_(a) - BlockPos.m_122008_(b));
    }

    /**
     * Snap an arbitrary point (e.g. a patrol goal sitting in solid ground) to the nearest
     * node at-or-below within a small XZ/Y window. Null if none nearby.
     */
    @Nullable
    private Long snap(ServerLevel level, BlockPos p) {
        // Only the chunk containing p is scanned. Window cells that fall in a neighbouring chunk
        // match only if that chunk is already cached.
        if (!scanned.contains(chunkKey(p.m_123341_() >> 4, p.m_123343_() >> 4))) scanChunk(level, p.m_123341_() >> 4, p.m_123343_() >> 4);
        // Whole levels first, from the point's own level downward; nearest ring first
        // within each level.
        for (int dy = 0; dy >= -3; dy--)
            for (int r = 0; r <= 2; r++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Each r repeats the whole square, so the smallest r with a hit wins.
                        // Within a ring the order is dx then dz, not true distance. The search
                        // never looks above p.
                        long c = BlockPos.m_121882_(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz);
                        if (cells.contains(c)) return c;
                    }
        return null;
    }

    // ---- debug view ----

    /** Result of a scan: the nodes + ladder cells cached near a point. */
    public record DebugSnapshot(Set<Long> cells, Set<Long> climb) { }

    /**
     * Scan every not-yet-scanned chunk within {@code chunkRadius} chunks of
     * {@code center} and return copies of all cached nodes and ladder cells.
     */
    public synchronized DebugSnapshot debugScan(ServerLevel level, BlockPos center, int chunkRadius) {
        int ccx = center.m_123341_() >> 4, ccz = center.m_123343_() >> 4;
        // This scans (2r+1)² chunks with no SCAN_BUDGET limit.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++)
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chX = ccx + dx, chZ = ccz + dz;
                // Only scan chunks that aren't cached yet.
                if (!scanned.contains(chunkKey(chX, chZ))) scanChunk(level, chX, chZ);
            }
        return new DebugSnapshot(new HashSet<>(cells), new HashSet<>(climb));
    }

    /** One debug edge: from a node, the neighbor it links to, the height delta, and whether
     *  the edge is a ladder/vine vertical hop. */
    public record DebugEdge(BlockPos from, BlockPos to, int dy, boolean climb) { }

    /**
     * Build the horizontal+vertical edges for a debug snapshot, restricted to nodes within
     * {@code radius} of {@code center}. Edges only go to NEIGHBORS that are themselves in
     * the cells set.
     */
    public static List<DebugEdge> buildDebugEdges(DebugSnapshot snap, BlockPos center, int radius) {
        List<DebugEdge> out = new ArrayList<>();
        double r2 = (double) radius * radius;
        for (long l : snap.cells()) {
            int curX = BlockPos.m_121983_(l), curY = BlockPos.m_122008_(l), curZ = BlockPos.m_122015_(l);
            BlockPos curPos = new BlockPos(curX, curY, curZ);
            // Distance is compared squared against radius².
            if (center.m_123331_(curPos) > r2) continue;
            // This mirrors route()'s 4-neighbour and ladder rules. The 2-block hops are not drawn.
            for (int[] d : HORIZ) {
                int nx = curX + d[0], nz = curZ + d[1];
                for (int dy = 1; dy >= -3; dy--) {
                    long n = BlockPos.m_121882_(nx, curY + dy, nz);
                    if (snap.cells().contains(n)) {
                        out.add(new DebugEdge(curPos, BlockPos.m_122022_(n), dy, false));
                        break;
                    }
                }
            }
            if (snap.climb().contains(l) || snap.climb().contains(BlockPos.m_121882_(curX, curY - 1, curZ))) {
                for (int dy : new int[]{1, -1}) {
                    long n = BlockPos.m_121882_(curX, curY + dy, curZ);
                    if (snap.cells().contains(n)) out.add(new DebugEdge(curPos, BlockPos.m_122022_(n), dy, true));
                }
            }
        }
        return out;
    }

    /**
     * Next waypoint to steer a mob toward: find the route point nearest the mob, then
     * return the first point from there on that is more than ~6 blocks away (a lookahead
     * pursuit point). Null if every remaining point is within that distance.
     */
    @Nullable
    public static BlockPos nextWaypoint(List<BlockPos> pts, Mob mob) {
        int nearest = 0; double nd = Double.MAX_VALUE;
        for (int i = 0; i < pts.size(); i++) {
            BlockPos p = pts.get(i);
            // Distance is measured to the block's XZ centre at its floor Y.
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            if (d < nd) { nd = d; nearest = i; }
        }
        // Lookahead: walk forward from the projected point until ~6 blocks ahead.
        for (int i = nearest; i < pts.size(); i++) {
            BlockPos p = pts.get(i);
            // 36 is 6 squared, because the distance here is squared.
            if (mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5) > 36) return p; // ~6 blocks
        }
        return null; // near the destination already
    }
}
