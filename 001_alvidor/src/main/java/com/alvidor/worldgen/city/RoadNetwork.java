package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

/**
 * The global road map of the whole world: broad highways between the named towns, routed by A* over a
 * coarse island heightfield whose per-cell cost adds a water/cliff penalty, a local-relief penalty, a
 * badlands penalty and a convex slope term, so routes follow valleys and passes instead of running
 * straight. Villages get narrower branch roads to the nearest trunk segment, and narrow abandoned roads
 * link random waypoints picked per biome. The segment list is computed once per seed (lazily with
 * double-checked locking, or on a background thread) and indexed by 128-block buckets for lookups.
 */
public final class RoadNetwork {
    private RoadNetwork() {}

    /** One walkable-centerline segment: block coords, deck height and carriageway half-width at each end;
     *  {@code abandoned} marks the narrow ruined roads. */
    public record Seg(int x1, int z1, int y1, double w1, int x2, int z2, int y2, double w2, boolean abandoned) {}

    public static final int HALF = WorldScale.stretch(4096);   // island half-extent
    public static final int GRID = 16;                         // A* cell size (blocks)
    /**
     * Example: a half-extent of 4096 gives 512 cells per side.
     */
    public static final int N = 2 * HALF / GRID;               // grid cells per side
    private static final int SEA = 63;
    private static final int CONNECT_K = 3;                    // each town reaches ~3 neighbours
    private static final double MAX_EDGE = WorldScale.stretch(3600); // skip non-neighbours beyond this (blocks)
    private static final double SLOPE_W = 1.0;                 // A* slope cost weight (per block grade)
    private static final double SLOPE_K = 90.0;                // convex slope penalty over the route
    private static final int BUCKET = 128;                     // per-column index bucket size (blocks)
    /** Carriageway half-width of the town-to-town trunk on easy ground and over water. */
    public static final double HALF_WIDE = 8.0;
    /** …narrowing towards this half-width where the ground gets steep. */
    public static final double HALF_NARROW = 1.5;
    /** Carriageway halves for the branches from villages to the trunk. */
    public static final double HALF_BRANCH_WIDE = 2.5;
    public static final double HALF_BRANCH_NARROW = 1.0;
    /** …and a shorter reach, so only villages near the trunk get a branch. */
    private static final double MAX_BRANCH = WorldScale.stretch(1600);
    private static final int MAX_CUT = 6;                      // cut depth limit (blocks)
    private static final int MAX_FILL = 4;                     // fill height limit (blocks)
    private static final EnumSet<KenshiBiomeType> EXTREME = EnumSet.of(
            KenshiBiomeType.THE_CRAGS, KenshiBiomeType.ARACH, KenshiBiomeType.SPINE_CANYON,
            KenshiBiomeType.GREYSHELF, KenshiBiomeType.THE_CRATER, KenshiBiomeType.HIGH_BONEFIELDS,
            KenshiBiomeType.FORBIDDEN_ISLE);
    private static final int ABANDONED_PER_BIOME = 2;          // waypoints picked per biome
    private static final int ABANDONED_K = 2;                  // each waypoint links to ~2 neighbours

    // ── Abandoned / ancient routes ─────────────────────────────────────────────
    /** Longest abandoned link (blocks); waypoint candidates are sampled on a coarse stride. */
    private static final double ABANDONED_MAX_EDGE = WorldScale.stretch(2000);
    private static final int ABANDONED_STRIDE = WorldScale.stretch(220);
    public static final double ABANDONED_WIDE = 1.6, ABANDONED_NARROW = 1.0;
    public static volatile boolean USE_CACHE = true;

    private record Snapshot(long seed, List<Seg> segs, Map<Long, List<Seg>> index) {}
    /**
     * Published by a single volatile write after the build finishes, so readers see either the
     * previous snapshot or a complete new one.
     */
    private static volatile Snapshot SNAP;

    private static final double MAX_STEP = 1.0;                // max deck rise per block of run

    private static Snapshot ready(long seed) {
        Snapshot s = SNAP;
        // With USE_CACHE false, every snapshot() call rebuilds under the lock. built() ignores the
        // flag, so nearIfReady and isReady still see the last published snapshot.
        return (USE_CACHE && s != null && s.seed == seed) ? s : null;
    }

    public static List<Seg> segments(long seed, KenshiTerrainDensityFunction tdf) {
        return snapshot(seed, tdf).segs;
    }

    private static Snapshot snapshot(long seed, KenshiTerrainDensityFunction tdf) {
        Snapshot s = ready(seed);
        if (s != null) return s;
        synchronized (RoadNetwork.class) {
            s = ready(seed);
            if (s != null) return s;
            s = build(seed, tdf);
            SNAP = s;
            return s;
        }
    }

    public static List<Seg> near(long seed, KenshiTerrainDensityFunction tdf, int x, int z) {
        return lookup(snapshot(seed, tdf), x, z);
    }

    /**
     * Like {@link #near} but NEVER blocks: returns the segments IF the snapshot is already built,
     * else kicks {@link #prepareAsync} and returns empty. The world-spanning build must not run on a
     * chunk worker nor be duplicated per placed feature.
     */
    public static List<Seg> nearIfReady(long seed, KenshiTerrainDensityFunction tdf, int x, int z) {
        Snapshot s = built(seed);
        if (s != null) return lookup(s, x, z);
        prepareAsync(seed, tdf);            // idempotent: a no-op while one is already building
        return List.of();
    }

    /**
     * True once the network is built for this seed. Never builds on the calling thread: otherwise
     * kicks {@link #prepareAsync} and reports false.
     */
    public static boolean isReady(long seed, KenshiTerrainDensityFunction tdf) {
        if (built(seed) != null) return true;
        prepareAsync(seed, tdf);
        return false;
    }

    private static Snapshot built(long seed) {
        Snapshot s = SNAP;
        return (s != null && s.seed == seed) ? s : null;
    }

    private static final AtomicBoolean BUILDING = new AtomicBoolean();

    /**
     * Build the network on a background daemon thread. Idempotent: a no-op if already built for this
     * seed or one is in flight.
     */
    public static void prepareAsync(long seed, KenshiTerrainDensityFunction tdf) {
        // Only one background build runs at a time, across all seeds. A request for another seed
        // during a build just returns; a later call retries once BUILDING clears.
        if (built(seed) != null || !BUILDING.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                snapshot(seed, tdf);
            } catch (Throwable th) {
                // The exception is logged and swallowed. The finally clears BUILDING, so the next
                // nearIfReady or isReady call starts a fresh attempt.
                AlviDor.LOGGER.warn("[RoadNetwork] background build failed: {}", th.toString());
            } finally { BUILDING.set(false); }
        }, "Kenshi-RoadNetwork-Build");
        t.setDaemon(true);
        t.start();
    }

    private static List<Seg> lookup(Snapshot s, int x, int z) {
        Map<Long, List<Seg>> idx = s.index;
        List<Seg> out = new ArrayList<>();
        // Scans the 3×3 buckets around the query, so every segment within 128 blocks is returned.
        // A segment is stored in every bucket its bounding box covers, so the result can hold the
        // same Seg more than once, plus segments that only pass nearby.
        int bx = Math.floorDiv(x, BUCKET), bz = Math.floorDiv(z, BUCKET);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                List<Seg> b = idx.get(key(bx + dx, bz + dz));
                if (b != null) out.addAll(b);
            }
        return out;
    }
    /**
     * bz is masked to 32 bits so a negative bz does not sign-extend over bx: key(0, -1) is
     * 0x00000000FFFFFFFF, not -1.
     */
    private static long key(int bx, int bz) { return ((long) bx << 32) ^ (bz & 0xFFFFFFFFL); }

    // ── build (runs once per world) ───────────────────────────────────────────────

    private static Snapshot build(long seed, KenshiTerrainDensityFunction tdf) {
        long t0 = System.nanoTime();
        // Height + cost grid, rows filled in parallel. Each cell samples its height plus four ±5 probes
        // to measure local relief.
        int[][] gh = new int[N][N];
        double[][] pen = new double[N][N];
        IntStream.range(0, N).parallel().forEach(j -> {
            for (int i = 0; i < N; i++) {
                // Cell (i, j) samples the world point (-HALF + i·GRID, -HALF + j·GRID), and the
                // arrays are indexed [j][i]. Routing maps back with (x + HALF) / GRID, clamped by
                // clampCell.
                int wx = -HALF + i * GRID, wz = -HALF + j * GRID;
                int h = tdf.surfaceHeightAt(wx, wz);
                int lo = h, hi = h;                                    // local min/max from the probes
                int q = 5;
                for (int[] d : new int[][]{{q,q},{-q,q},{q,-q},{-q,-q}}) {
                    int probe = tdf.surfaceHeightAt(wx + d[0], wz + d[1]);
                    if (probe < lo) lo = probe;
                    if (probe > hi) hi = probe;
                }
                gh[j][i] = h;
                // The biome lookup passes 0L, not the world seed, here and in buildAbandoned.
                KenshiBiomeType b1 = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, wx, wz);
                double p = 0;
                // The per-step factor is 1 + penalty, so 120 makes a water or near-sea cell about
                // a hundred times dearer than flat land. Examples: relief of 10 adds 25, and
                // height 100 adds (100 - 66) × 0.05 = 1.7.
                if (b1 == KenshiBiomeType.OCEAN || lo < SEA + 1) p += 120;   // water/cliff
                p += Math.max(0, hi - lo) * 2.5;
                if (EXTREME.contains(b1))           p += 14;    // badlands
                p += Math.max(0, h - (SEA + 3)) * 0.05;
                pen[j][i] = p;
            }
        });
        long t1 = System.nanoTime();
        // Route between named towns only, away from the island edge.
        List<CitySites.City> towns = new ArrayList<>();
        for (CitySites.City c : CitySites.named(seed, tdf))
            if (c.town() && Math.abs(c.cx()) < HALF - GRID && Math.abs(c.cz()) < HALF - GRID) towns.add(c);

        // kNN graph (undirected), dedup'd: each town links to its nearest CONNECT_K towns within MAX_EDGE.
        Set<Long> edges = new HashSet<>();
        for (int a = 0; a < towns.size(); a++) {
            Integer[] order = new Integer[towns.size()];
            for (int k = 0; k < order.length; k++) order[k] = k;
            final int aa = a;
            Arrays.sort(order, (p, q) -> Double.compare(d2(towns, aa, p), d2(towns, aa, q)));
            // k starts at 1 to skip order[0], taken to be town a itself at distance 0. lnk
            // advances with k, so at most CONNECT_K links are tried.
            for (int k = 1, lnk = 0; k < order.length && lnk < CONNECT_K; k++, lnk++) {
                int b = order[k];
                // The order is sorted ascending, so the first neighbour beyond MAX_EDGE ends the
                // scan for this town.
                if (Math.sqrt(d2(towns, aa, b)) > MAX_EDGE) break;
                // The smaller index goes in the high half and the larger in the low half, so a→b
                // and b→a give the same key. Indices are non-negative, so no masking is needed.
                edges.add(a < b ? (((long) a << 32) | b) : (((long) b << 32) | a));
            }
        }
        List<Seg> segs = new ArrayList<>();
        // Town plans supply the gates the roads attach to and the platforms they ride over.
        List<CityPlan> tplans = new ArrayList<>();
        {   // per-city plans are independent — build in parallel
            CityPlan[] tp = new CityPlan[towns.size()];
            IntStream.range(0, towns.size()).parallel()
                    .forEach(i -> tp[i] = CityPlan.of(towns.get(i), seed));
            for (CityPlan p : tp) tplans.add(p);
        }
        // A* routing only reads gh/pen and is per-edge independent — route in parallel, then build the
        // roads serially in edge order.
        List<Long> edgeList = new ArrayList<>(edges);
        @SuppressWarnings("unchecked") List<int[]>[] mainPaths = routeParallel(edgeList.size(), k -> {
            long e = edgeList.get(k);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            CityPlan.Gate ga = tplans.get(a).gateToward(towns.get(b).cx(), towns.get(b).cz());
            CityPlan.Gate gb = tplans.get(b).gateToward(towns.get(a).cx(), towns.get(a).cz());
            return astar(gh, pen, clampCell((ga.approachX() + HALF) / GRID), clampCell((ga.approachZ() + HALF) / GRID),
                    clampCell((gb.approachX() + HALF) / GRID), clampCell((gb.approachZ() + HALF) / GRID));
        });
        for (int k = 0; k < edgeList.size(); k++) {
            List<int[]> grid = mainPaths[k];
            // null means unreachable. A size below 2 means both gates fell in the same cell, and
            // that edge gets no road.
            if (grid == null || grid.size() < 2) continue;
            long e = edgeList.get(k);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            CityPlan.Gate ga = tplans.get(a).gateToward(towns.get(b).cx(), towns.get(b).cz());
            CityPlan.Gate gb = tplans.get(b).gateToward(towns.get(a).cx(), towns.get(a).cz());
            buildRoad(segs, grid, ga.approachX(), ga.approachZ(), gb.approachX(), gb.approachZ(),
                    HALF_WIDE, HALF_NARROW, tdf, false, List.of(tplans.get(a), tplans.get(b)));
        }

        // ── Side roads: branch each VILLAGE off the nearest point on the trunk built above. A village
        // with no trunk within MAX_BRANCH, or no route to it, gets no side road.
        int trunkCount = segs.size();
        // vc is the village site cell size. floorDiv makes g0..g1 span the negative side too: a
        // half-extent of 4096 gives cells -3 to 2.
        int vc = 1500, g0 = Math.floorDiv(-HALF, vc), g1 = Math.floorDiv(HALF, vc);
        // Collect the (village gate, trunk point) requests, route them in parallel, then build serially
        // in the same order.
        List<double[]> branchReq = new ArrayList<>();
        List<CityPlan> branchPlan = new ArrayList<>();
        // Pre-pass: build every village plan in parallel, so the serial loop below reuses them.
        List<CitySites.City> allVillages = new ArrayList<>();
        for (int gx = g0; gx <= g1; gx++) for (int gz = g0; gz <= g1; gz++)
            allVillages.addAll(CitySites.villagesIn(seed, gx, gz, tdf));
        allVillages.parallelStream().forEach(v -> CityPlan.of(v, seed));
        for (int gx = g0; gx <= g1; gx++) for (int gz = g0; gz <= g1; gz++)
            for (CitySites.City v : CitySites.villagesIn(seed, gx, gz, tdf)) {
                double bestD = Double.MAX_VALUE, tx = 0, tz = 0;
                for (int si = 0; si < trunkCount; si++) {
                    double[] pr = nearestOnSeg(v.cx(), v.cz(), segs.get(si));
                    if (pr[0] < bestD) { bestD = pr[0]; tx = pr[1]; tz = pr[2]; }
                }
                if (trunkCount == 0 || bestD > MAX_BRANCH) continue;   // no trunk within reach
                CityPlan vp = CityPlan.of(v, seed);
                CityPlan.Gate vg = vp.gateToward(tx, tz);
                branchReq.add(new double[]{vg.approachX(), vg.approachZ(), tx, tz});
                branchPlan.add(vp);
            }
        @SuppressWarnings("unchecked") List<int[]>[] branchPaths = routeParallel(branchReq.size(), k -> {
            double[] r = branchReq.get(k);
            return astar(gh, pen, clampCell(((int) r[0] + HALF) / GRID), clampCell(((int) r[1] + HALF) / GRID),
                    clampCell(((int) r[2] + HALF) / GRID), clampCell(((int) r[3] + HALF) / GRID));
        });
        for (int k = 0; k < branchReq.size(); k++) {
            List<int[]> grid = branchPaths[k];
            if (grid == null || grid.size() < 2) continue;
            double[] r = branchReq.get(k);
            // branches are narrower than the trunk and only ride over their own village's platform
            buildRoad(segs, grid, r[0], r[1], r[2], r[3], HALF_BRANCH_WIDE, HALF_BRANCH_NARROW,
                    tdf, false, List.of(branchPlan.get(k)));
        }

        buildAbandoned(segs, gh, pen, seed, tdf);

        // Drop duplicate segments after every road pass and before the index: overlapping routes can
        // emit the same leg twice.
        long tD = System.nanoTime();
        RoadNetwork.dedupExact(segs);

        Map<Long, List<Seg>> idx = new HashMap<>();
        for (Seg s : segs) {
            // Indexed by bounding box, not by the cells the line crosses, so a long diagonal
            // segment lands in every bucket of its box.
            int ax = Math.min(s.x1, s.x2), bx = Math.max(s.x1, s.x2);
            int az = Math.min(s.z1, s.z2), bz = Math.max(s.z1, s.z2);
            for (int i = Math.floorDiv(ax, BUCKET); i <= Math.floorDiv(bx, BUCKET); i++)
                for (int j = Math.floorDiv(az, BUCKET); j <= Math.floorDiv(bz, BUCKET); j++)
                    idx.computeIfAbsent(key(i, j), k -> new ArrayList<>()).add(s);
        }
        long t2 = System.nanoTime();
        AlviDor.LOGGER.info("[RoadNetwork] built {} segments: height grid {} ms, routing {} ms, dedup+index {} ms, total {} ms (parallel)",
                segs.size(), (t1 - t0) / 1_000_000, (tD - t1) / 1_000_000, (t2 - tD) / 1_000_000, (t2 - t0) / 1_000_000);
        // Immutable view: the snapshot is shared across threads.
        return new Snapshot(seed, Collections.unmodifiableList(segs), idx);
    }

    /**
     * Emit a road along one A* route: the grid path becomes block-coord points (endpoints pinned to the
     * given attach points), smoothed by two Chaikin passes. The deck height is solved from the ground
     * (flattened across any city platform): one block above sea level over water, otherwise smoothed,
     * cut into the ground by at most {@code MAX_CUT}, raised by at most {@code MAX_FILL} and slope-limited.
     * The half-width narrows from {@code wideHalf} to {@code narrowHalf} on steep ground.
     */
    private static void buildRoad(List<Seg> out, List<int[]> grid,
                                   double sx, double sz, double ex, double ez,
                                   double wideHalf, double narrowHalf,
                                   KenshiTerrainDensityFunction tdf, boolean abandoned,
                                   List<CityPlan> platforms) {
        // Grid path → block-coord points, with the ENDPOINTS set to the exact attach points.
        List<double[]> pts = new ArrayList<>();
        // The first and last grid cells are replaced by the exact attach points, since the loop
        // covers indices 1 to size - 2. A two-cell path becomes one straight segment, which
        // chaikin leaves as is.
        pts.add(new double[]{sx, sz});
        for (int n = 1; n < grid.size() - 1; n++)
            pts.add(new double[]{-HALF + grid.get(n)[0] * GRID, -HALF + grid.get(n)[1] * GRID});
        pts.add(new double[]{ex, ez});
        // 2 Chaikin corner-cut passes turn the grid's right angles into a smooth curve
        pts = chaikin(chaikin(pts));
        int np = pts.size();

        // 1) TERRAIN GROUND per point — the surface height, flattened across any city platform
        //    it runs through.
        double[] ter = new double[np];
        List<double[]> fpts = pts;
        IntStream.range(0, np).parallel().forEach(n -> {
            int px = (int) fpts.get(n)[0], pz = (int) fpts.get(n)[1];
            ter[n] = CityPlan.platformGroundY(platforms, px, pz, tdf.surfaceHeightAt(px, pz));
        });
        // 2) DECK HEIGHT: bridges sit one block above sea level; on land the deck starts one block
        //    below the ground and is smoothed, then the cut below ground is smoothed and rate-limited.
        double[] hy = new double[np];
        boolean[] bridge = new boolean[np];
        for (int n = 0; n < np; n++) {
            // Ground at or below sea level (63) counts as bridge. Its deck is held at 64 through
            // every later pass.
            bridge[n] = ter[n] <= SEA;
            hy[n] = bridge[n] ? SEA + 1 : ter[n] - 1.0;
        }
        // The clamp after each smoothing pass pulls land decks back to between MAX_CUT and one
        // block below ground, so smoothing cannot lift the deck above the surface here.
        for (int pass = 0; pass < 2; pass++) { hy = movingAverage(hy); trodClamp(hy, ter); }
        double[] cut = new double[np];
        for (int n = 0; n < np; n++) cut[n] = bridge[n] ? 0 : Math.max(0, ter[n] - hy[n]);
        cut = movingAverage(movingAverage(cut));
        // Cut depth may change by at most 0.35 per block of spacing, so points 4 blocks apart
        // differ by at most 1.4.
        rateLimit(cut, pts, 0.35);
        for (int n = 0; n < np; n++) if (!bridge[n]) hy[n] = ter[n] - cut[n];
        // 3) SLOPE: limit the rise per block of run between adjacent points, keeping land points within
        //    6 blocks below and 4 blocks above the ground.
        for (int pass = 0; pass < 3; pass++) {
            slopeLimit(hy, pts, bridge);
            // The 6 and 4 are literals equal to MAX_CUT and MAX_FILL. Slope limiting can push the
            // deck above ground, and this clamp bounds that fill at 4.
            for (int n = 0; n < np; n++) if (!bridge[n]) hy[n] = Math.max(ter[n] - 6, Math.min(ter[n] + 4, hy[n]));
        }
        // CARRIAGEWAY halves: the road narrows as the ground gets steeper; bridges stay broad.
        double[] w = new double[np];
        for (int n = 0; n < np; n++) {
            if (ter[n] <= SEA) { w[n] = wideHalf; continue; }   // bridges stay broad
            double g = slopeAt(pts, ter, n);
            // Grade 0.08 or less keeps the wide half-width, and 0.58 or more gives the narrow one.
            // Example: a trunk at grade 0.33 gives t = 0.5 and 8 + (1.5 - 8) × 0.5 = 4.75.
            double t = Math.max(0, Math.min(1, (g - 0.08) / 0.50));
            w[n] = wideHalf + (narrowHalf - wideHalf) * t;
        }
        w = movingAverage(movingAverage(w));
        rateLimit(w, pts, 0.25);    // the taper eases instead of stepping
        for (int n = 0; n + 1 < np; n++) {
            // The cast truncates coordinates toward zero, while heights are rounded.
            out.add(new Seg((int) pts.get(n)[0], (int) pts.get(n)[1], (int) Math.round(hy[n]), w[n],
                    (int) pts.get(n + 1)[0], (int) pts.get(n + 1)[1], (int) Math.round(hy[n + 1]), w[n + 1], abandoned));
        }
    }

    /**
     * Abandoned roads. Picks up to {@value #ABANDONED_PER_BIOME} random land WAYPOINTS per biome
     * (ocean and extreme biomes excluded) from a coarse candidate grid, links each to its nearest
     * {@value #ABANDONED_K} waypoints within {@code ABANDONED_MAX_EDGE}, and routes each link with the
     * same slope-aware A* as the main roads. Segments are flagged abandoned and use narrow widths.
     */
    private static void buildAbandoned(List<Seg> out, int[][] gh, double[][] pen,
                                        long seed, KenshiTerrainDensityFunction tdf) {
        // Candidate cells every ABANDONED_STRIDE blocks along each axis; their heights are sampled in parallel.
        int nAxis = 0; for (int x = -HALF + GRID; x < HALF; x += ABANDONED_STRIDE) nAxis++;
        // Both axes share the same sample points, starting one cell in from -HALF and stepping by
        // ABANDONED_STRIDE while below HALF.
        int[] axis = new int[nAxis]; { int k = 0; for (int x = -HALF + GRID; x < HALF; x += ABANDONED_STRIDE) axis[k++] = x; }
        int nA = nAxis;
        int[][] hs = new int[nA][nA];
        IntStream.range(0, nA).parallel().forEach(ix -> {
            for (int iz = 0; iz < nA; iz++) hs[ix][iz] = tdf.surfaceHeightAt(axis[ix], axis[iz]);
        });
        // Group land candidates by their biome.
        EnumMap<KenshiBiomeType, List<int[]>> byBiome = new EnumMap<>(KenshiBiomeType.class);
        for (int ix = 0; ix < nA; ix++) for (int iz = 0; iz < nA; iz++) {
            int x = axis[ix], z = axis[iz], h = hs[ix][iz];
            // Candidates at 65 or lower are skipped as water or shore.
            if (h <= SEA + 2) continue;
            KenshiBiomeType b = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z);
            if (b == KenshiBiomeType.OCEAN || EXTREME.contains(b)) continue;
            byBiome.computeIfAbsent(b, k -> new ArrayList<>()).add(new int[]{x, z});
        }
        List<int[]> wp = new ArrayList<>();
        for (Map.Entry<KenshiBiomeType, List<int[]>> e : byBiome.entrySet()) {
            List<int[]> cand = e.getValue();
            // * binds before ^, so this is seed ^ (ordinal × constant), giving one stream per
            // biome. EnumMap iterates in ordinal order, so the waypoint list is the same for a
            // given seed.
            long s = mix(seed ^ e.getKey().ordinal() * 0x9E3779B97F4A7C15L);
            for (int k = 0; k < ABANDONED_PER_BIOME && !cand.isEmpty(); k++) {
                s = mix(s);
                // s >>> 1 is non-negative, so the remainder is a valid index. Removing the pick
                // means one candidate is never chosen twice.
                wp.add(cand.remove((int) ((s >>> 1) % cand.size())));
            }
        }
        // kNN link the waypoints (undirected, dedup'd).
        Set<Long> edges = new HashSet<>();
        for (int a = 0; a < wp.size(); a++) {
            Integer[] order = new Integer[wp.size()];
            for (int k = 0; k < order.length; k++) order[k] = k;
            final int aa = a;
            Arrays.sort(order, (p, q) -> Double.compare(d2wp(wp, aa, p), d2wp(wp, aa, q)));
            for (int k = 1, lnk = 0; k < order.length && lnk < ABANDONED_K; k++, lnk++) {
                int b = order[k];
                if (Math.sqrt(d2wp(wp, aa, b)) > ABANDONED_MAX_EDGE) break;
                edges.add(a < b ? (((long) a << 32) | b) : (((long) b << 32) | a));
            }
        }
        List<Long> edgeList = new ArrayList<>(edges);
        @SuppressWarnings("unchecked") List<int[]>[] paths = routeParallel(edgeList.size(), k -> {
            long e = edgeList.get(k);
            int[] pa = wp.get((int) (e >> 32)), pb = wp.get((int) (e & 0xFFFFFFFFL));
            return astar(gh, pen, clampCell((pa[0] + HALF) / GRID), clampCell((pa[1] + HALF) / GRID),
                    clampCell((pb[0] + HALF) / GRID), clampCell((pb[1] + HALF) / GRID));
        });
        for (int k = 0; k < edgeList.size(); k++) {
            List<int[]> grid = paths[k];
            if (grid == null || grid.size() < 2) continue;
            long e = edgeList.get(k);
            int[] pa = wp.get((int) (e >> 32)), pb = wp.get((int) (e & 0xFFFFFFFFL));
            buildRoad(out, grid, pa[0], pa[1], pb[0], pb[1], ABANDONED_WIDE, ABANDONED_NARROW,
                    tdf, true, List.of());
        }
    }

    /** Run the independent per-edge A* routing in parallel, preserving edge order so the caller can
     *  build the roads serially. */
    @SuppressWarnings("unchecked")
    private static List<int[]>[] routeParallel(int n, IntFunction<List<int[]>> route) {
        List<int[]>[] out = new List[n];
        // Each task writes only its own slot, so the result lines up with edge indices whichever
        // thread finishes first.
        IntStream.range(0, n).parallel().forEach(k -> out[k] = route.apply(k));
        return out;
    }
    // Squared distance between waypoints a and b.
    private static double d2wp(List<int[]> wp, int a, int b) {
        double dx = wp.get(a)[0] - wp.get(b)[0], dz = wp.get(a)[1] - wp.get(b)[1];
        return dx * dx + dz * dz;
    }
    /**
     * SplitMix64 finaliser: a fixed bijective mix of all 64 bits, so the same input always gives
     * the same output.
     */
    private static long mix(long z) { z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L; z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL; return z ^ (z >>> 31); }

    /** → {distance, closestX, closestZ} from {@code (px,pz)} to seg {@code s}. */
    private static double[] nearestOnSeg(double px, double pz, Seg s) {
        double dx = s.x2 - s.x1, dz = s.z2 - s.z1, len2 = dx * dx + dz * dz;
        // A zero-length segment uses t = 0, the distance to its first endpoint. t is clamped so
        // the closest point never lies beyond either end.
        double t = len2 <= 0 ? 0 : ((px - s.x1) * dx + (pz - s.z1) * dz) / len2;
        t = Math.max(0, Math.min(1, t));
        double cx = s.x1 + dx * t, cz = s.z1 + dz * t;
        return new double[]{Math.hypot(px - cx, pz - cz), cx, cz};
    }

    // ── routing ─────────────────────────────────────────────────────────────────

    private static double d2(List<CitySites.City> t, int a, int b) {
        double dx = t.get(a).cx() - t.get(b).cx(), dz = t.get(a).cz() - t.get(b).cz(); return dx * dx + dz * dz;
    }

    private static int clampCell(int c) { return Math.max(0, Math.min(N - 1, c)); }

    /**
     * Slope-aware A* over the {@code (N×N)} cost grid. Step cost = step length × (1 + the destination
     * cell's penalty + SLOPE_K·grade²) + SLOPE_W × height change, so it threads passes/valleys when the
     * land is rough and goes direct when flat. 8-connectivity; Euclidean heuristic weighted by 1.6.
     * Returns null if the target is unreachable.
     */
    private static List<int[]> astar(int[][] gh, double[][] pen, int si, int sj, int ti, int tj) {
        double[][] g = new double[N][N];
        for (double[] row : g) Arrays.fill(row, Double.POSITIVE_INFINITY);
        int[][] prev = new int[N][N];
        for (int[] row : prev) Arrays.fill(row, -1);
        PriorityQueue<long[]> open = new PriorityQueue<>(
                (p, q) -> Double.compare(Double.longBitsToDouble(p[1]), Double.longBitsToDouble(q[1])));
        double HEUR_W = 1.6;   // weighted A* — heuristic inadmissible but bounded (≤1.6×)
        g[sj][si] = 0;
        open.add(new long[]{((long) si << 32) | sj, Double.doubleToLongBits(HEUR_W * h(si, sj, ti, tj))});
        final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1}, DZ = {0, 0, 1, -1, 1, -1, 1, -1};
        while (!open.isEmpty()) {
            // There is no closed set: an improved cell is queued again and its stale entry stays
            // behind. A stale entry re-expands with the cell's current g, so it relaxes nothing
            // new.
            long[] cur = open.poll();
            int ci = (int) (cur[0] >> 32), cj = (int) (cur[0] & 0xFFFFFFFFL);
            // Stops on the first pop of the target. The Euclidean heuristic never exceeds the true
            // cost, because every step costs at least its length. With the 1.6 weight, the
            // returned route therefore costs at most 1.6 times the cheapest one.
            if (ci == ti && cj == tj) break;
            for (int d = 0; d < 8; d++) {
                int ni = ci + DX[d], nj = cj + DZ[d];
                if (ni < 0 || nj < 0 || ni >= N || nj >= N) continue;
                // A diagonal step has length √2 × 16 ≈ 22.6 blocks.
                double base = d < 4 ? GRID : GRID * 1.41421356;
                double dh = Math.abs(gh[nj][ni] - gh[cj][ci]);
                double grade = dh / base;
                // Example: a straight 16-block step that rises 8 has grade 0.5, so cost = 16 × (1
                // + pen + 22.5) + 8. Flat ground with pen 0 costs 16.
                double cost = base * (1 + pen[nj][ni] + SLOPE_K * grade * grade) + SLOPE_W * dh;
                double ng = g[cj][ci] + cost;
                if (ng < g[nj][ni]) {
                    // The predecessor is packed as ci * N + cj and unpacked below with p / N and p
                    // % N. The value -1 means the cell was never reached, so N * N must stay
                    // within int range.
                    g[nj][ni] = ng; prev[nj][ni] = ci * N + cj;
                    open.add(new long[]{((long) ni << 32) | nj,
                            Double.doubleToLongBits(ng + HEUR_W * h(ni, nj, ti, tj))});
                }
            }
        }
        // An unreached target gives null. A start equal to the target gives a one-cell path, which
        // every caller skips as shorter than 2.
        if (prev[tj][ti] == -1 && !(si == ti && sj == tj)) return null;
        List<int[]> path = new ArrayList<>();
        int ci = ti, cj = tj;
        while (true) {
            path.add(new int[]{ci, cj});
            if (ci == si && cj == sj) break;
            int p = prev[cj][ci]; if (p < 0) break;
            ci = p / N; cj = p % N;
        }
        Collections.reverse(path);
        return path;
    }

    private static double h(int i, int j, int ti, int tj) {
        double dx = (i - ti) * GRID, dz = (j - tj) * GRID; return Math.sqrt(dx * dx + dz * dz);
    }

    private static List<double[]> chaikin(List<double[]> p) {
        if (p.size() < 3) return p;
        List<double[]> out = new ArrayList<>();
        out.add(p.get(0));
        for (int i = 0; i + 1 < p.size(); i++) {
            double[] a = p.get(i), b = p.get(i + 1);
            out.add(new double[]{0.75 * a[0] + 0.25 * b[0], 0.75 * a[1] + 0.25 * b[1]});
            out.add(new double[]{0.25 * a[0] + 0.75 * b[0], 0.25 * a[1] + 0.75 * b[1]});
        }
        out.add(p.get(p.size() - 1));
        return out;
    }

    /** Clamp {@code a} so consecutive values differ by at most {@code maxDelta} per block of
     *  {@code pts} spacing (at least one block). Forward then backward so rise AND fall respect it. */
    private static void rateLimit(double[] a, List<double[]> pts, double maxDelta) {
        for (int n = 1; n < a.length; n++) {
            // At least one block of run is assumed, so coincident points may still differ by
            // maxDelta.
            double d = Math.max(1, dist(pts.get(n - 1), pts.get(n))) * maxDelta;
            a[n] = Math.max(a[n - 1] - d, Math.min(a[n - 1] + d, a[n]));
        }
        for (int n = a.length - 2; n >= 0; n--) {
            double d = Math.max(1, dist(pts.get(n), pts.get(n + 1))) * maxDelta;
            a[n] = Math.max(a[n + 1] - d, Math.min(a[n + 1] + d, a[n]));
        }
    }

    /** Limit the deck's rise to {@code MAX_STEP} per block of run between adjacent points, forward and
     *  backward, three passes. Bridge points are left unchanged. */
    private static void slopeLimit(double[] hy, List<double[]> pts, boolean[] bridge) {
        for (int pass = 0; pass < 3; pass++) {
            // Bridge points are skipped but still serve as the reference for their land
            // neighbours, so the ramp off a bridge starts from 64.
            for (int n = 1; n < hy.length; n++) if (!bridge[n]) {
                double d = Math.max(1, dist(pts.get(n - 1), pts.get(n))) * MAX_STEP;
                hy[n] = Math.max(hy[n - 1] - d, Math.min(hy[n - 1] + d, hy[n]));
            }
            for (int n = hy.length - 2; n >= 0; n--) if (!bridge[n]) {
                double d = Math.max(1, dist(pts.get(n), pts.get(n + 1))) * MAX_STEP;
                hy[n] = Math.max(hy[n + 1] - d, Math.min(hy[n + 1] + d, hy[n]));
            }
        }
    }

    /** Keep the deck between {@code MAX_CUT} blocks and one block below the ground on land; over water
     *  the deck sits one block above sea level. */
    private static void trodClamp(double[] hy, double[] ter) {
        for (int n = 0; n < hy.length; n++)
            if (ter[n] > SEA) hy[n] = Math.max(ter[n] - MAX_CUT, Math.min(ter[n] - 1, hy[n]));
            else hy[n] = SEA + 1;
    }

    /** Local slope at point n (rise/run over its neighbours). */
    private static double slopeAt(List<double[]> pts, double[] ter, int n) {
        double g = 0;
        if (n > 0) g = Math.max(g, Math.abs(ter[n] - ter[n - 1]) / Math.max(1, dist(pts.get(n), pts.get(n - 1))));
        if (n < ter.length - 1) g = Math.max(g, Math.abs(ter[n + 1] - ter[n]) / Math.max(1, dist(pts.get(n), pts.get(n + 1))));
        return g;
    }

    private static double[] movingAverage(double[] h) {
        // Window of 5 (radius 2), shrunk at the ends, so index 0 averages indices 0 to 2. The
        // length is kept, and the endpoints are averaged too.
        int n = h.length, r = 2;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0; int c = 0;
            for (int k = -r; k <= r; k++) { int j = i + k; if (j >= 0 && j < n) { s += h[j]; c++; } }
            out[i] = s / c;
        }
        return out;
    }

    private static double dist(double[] a, double[] b) { return Math.hypot(a[0] - b[0], a[1] - b[1]); }

    /**
     * Drop duplicate segments (endpoints within 3 blocks, in either pairing) of the same class. A
     * segment is dropped only in favour of one with a smaller index, so the earliest copy is kept.
     * A spatial hash on the endpoints limits the comparisons; the checks run in parallel.
     */
    private static void dedupExact(List<Seg> segs) {
        int n = segs.size();
        // spatial hash of both endpoints of every segment, 8-block cells
        final HashMap<Long, List<Integer>> cells = new HashMap<>();
        for (int j = 0; j < n; j++) {
            Seg s = segs.get(j);
            // A segment whose ends share a cell is listed there twice; the repeat only costs a
            // second comparison.
            endCell(cells, s.x1(), s.z1()).add(j);
            endCell(cells, s.x2(), s.z2()).add(j);
        }
        final boolean[] drop = new boolean[n];
        // Starts at 1 because segment 0 has no earlier segment to lose to. Each task writes only
        // drop[bi] and reads segs, so the parallel loop needs no locking.
        IntStream.range(1, n).parallel().forEach(bi -> {
            Seg a = segs.get(bi);
            // Candidates come from the 3×3 cells around a's first endpoint. >> 3 floors negatives
            // as well, and the 3-block tolerance is smaller than an 8-block cell, so any match for
            // that endpoint lies in these cells.
            int cx = a.x1() >> 3, cz = a.z1() >> 3;
            outer:
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                List<Integer> cand = cells.get(cellKey(cx + dx, cz + dz));
                if (cand == null) continue;
                for (int ai : cand) {
                    if (ai >= bi) continue;
                    Seg b = segs.get(ai);
                    if (a.abandoned() != b.abandoned()) continue;   // abandoned and live roads are never merged
                    double fwd = Math.max(Math.hypot(a.x1() - b.x1(), a.z1() - b.z1()),
                                          Math.hypot(a.x2() - b.x2(), a.z2() - b.z2()));
                    double rev = Math.max(Math.hypot(a.x1() - b.x2(), a.z1() - b.z2()),
                                          Math.hypot(a.x2() - b.x1(), a.z2() - b.z1()));
                    if (Math.min(fwd, rev) < 3.0) { drop[bi] = true; break outer; }
                }
            }
        });
        List<Seg> kept = new ArrayList<>(n);
        for (int i = 0; i < n; i++) if (!drop[i]) kept.add(segs.get(i));
        segs.clear();
        segs.addAll(kept);
    }
    private static long cellKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }
    private static List<Integer> endCell(HashMap<Long, List<Integer>> cells, int x, int z) {
        return cells.computeIfAbsent(cellKey(x >> 3, z >> 3), k -> new ArrayList<>());
    }
}
