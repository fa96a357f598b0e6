/*
 * Builds, for one world seed, a network of road segments across the square world from -HALF to
 * HALF. It samples terrain height, relief and biome on a coarse grid to make a cost map, links
 * each town to its nearest towns, and routes every link with A* over that map. It then adds spur
 * roads from unlinked gates and from villages near a trunk, plus abandoned roads between waypoints
 * chosen per biome, and smooths each route into 3D segments. The segments, a bucket index over
 * them and the survey grids sit in one snapshot held in a volatile field, which is rebuilt when
 * the seed changes. Callers either block on the build or use the IfReady methods, which return at
 * once and start a single background build thread.
 */
package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.landmark.LandmarkSites;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

public final class RoadNetwork {
    /**
     * Half the side length of the sampled world square in blocks; the survey grid spans -HALF to
     * HALF on both axes.
     */
    public static final int HALF = WorldScale.stretch(4096);
    public static final int GRID = 16;
    /**
     * Cells per side, each GRID blocks wide; for a HALF of 4096 this would be 8192 / 16 = 512.
     */
    public static final int N = (HALF * 2) / GRID;
    /**
     * Water level used throughout: ground at or below it is bridged, and road height there is held
     * at SEA + 1.
     */
    private static final int SEA = 63;
    /**
     * Each town links to at most this many of its nearest towns.
     */
    private static final int CONNECT_K = 3;
    private static final double MAX_EDGE = WorldScale.stretch(3600);
    /**
     * SLOPE_W adds per-block height change to the A* step cost and also caps road rise at one
     * block per block of run in slopeLimit; SLOPE_K weighs the squared grade in the step cost.
     */
    private static final double SLOPE_W = 1.0;
    private static final double SLOPE_K = 90.0;
    /**
     * Side of the square buckets used by the segment index and by lookup.
     */
    private static final int BUCKET = 128;

    /**
     * Half-widths of trunk roads: the wide value applies on flat ground and over water, the narrow
     * one on steep ground, blended by slope in buildRoad.
     */
    public static final double HALF_WIDE = 8.0;
    public static final double HALF_NARROW = 1.5;

    public static final double HALF_BRANCH_WIDE = 2.5;
    public static final double HALF_BRANCH_NARROW = 1.0;
    /**
     * Longest distance a spur may span from a gate or village to a trunk segment.
     */
    private static final double MAX_BRANCH = WorldScale.stretch(1600);
    /**
     * MAX_CUT and MAX_FILL bound how far the road surface may sit below or above the terrain, in
     * blocks.
     */
    private static final int MAX_CUT = 6;
    private static final int MAX_FILL = 4;

    /**
     * Biomes that add a routing penalty and are never used for abandoned-road waypoints.
     */
    private static final EnumSet<KenshiBiomeType> EXTREME = EnumSet.of(
            KenshiBiomeType.THE_CRAGS, KenshiBiomeType.ARACH, KenshiBiomeType.SPINE_CANYON,
            KenshiBiomeType.GREYSHELF, KenshiBiomeType.THE_CRATER,
            KenshiBiomeType.HIGH_BONEFIELDS, KenshiBiomeType.FORBIDDEN_ISLE);

    /**
     * Abandoned roads use up to this many waypoints per biome, each linked to at most ABANDONED_K
     * of its nearest waypoints.
     */
    private static final int ABANDONED_PER_BIOME = 2;
    private static final int ABANDONED_K = 2;

    /**
     * One straight road piece between two points, each with x, z, road surface y and a half-width;
     * dedupExact never matches an abandoned segment against a non-abandoned one.
     */
    public record Seg(int x1, int z1, int y1, double w1, int x2, int z2, int y2, double w2,
                       boolean abandoned) {}

    private static final double ABANDONED_MAX_EDGE = WorldScale.stretch(2000);

    /**
     * Spacing of the sample lattice that abandoned-road waypoints are drawn from.
     */
    private static final int ABANDONED_STRIDE = WorldScale.stretch(220);
    public static final double ABANDONED_WIDE = 1.6;
    public static final double ABANDONED_NARROW = 1.0;

    /**
     * When false, blocking calls through snapshot ignore the stored snapshot and rebuild on every
     * call; the IfReady methods still read it.
     */
    public static volatile boolean USE_CACHE = true;
    /**
     * Last built snapshot; volatile so a snapshot written by the builder thread is seen whole by
     * readers.
     */
    private static volatile Snapshot SNAP;

    /**
     * Result of one build for one seed; index maps a bucket key to the segments whose bounding box
     * touches that bucket.
     */
    private record Snapshot(long seed, List<Seg> segs,
                            Map<Long, List<Seg>> index,
                            Survey survey) {}

    /**
     * Coarse grids indexed [z cell][x cell]: surface height, the height range over the centre and
     * four diagonal probes capped at 127, and biome ordinal.
     */
    public record Survey(int[][] h, byte[][] spread, byte[][] biome) {}

    /**
     * Returns the survey without blocking, or null after asking for a background build.
     */
    @Nullable
    public static Survey surveyIfReady(long seed, KenshiTerrainDensityFunction tdf) {
        Snapshot s = built(seed);
        if (s != null) return s.survey;
        prepareAsync(seed, tdf);
        return null;
    }

    /**
     * Returns null while no snapshot exists for this seed, and starts no build.
     */
    @Nullable
    public static List<Seg> segmentsIfReady(long seed) {
        Snapshot s = built(seed);
        return s == null ? null : s.segs;
    }

    /**
     * Set while a background build thread runs, so at most one is started at a time.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean();
    private static final double MAX_STEP = 1.0;

    private RoadNetwork() {}

    /**
     * A cache hit needs caching to be on and the stored snapshot to be for the same seed.
     */
    private static Snapshot ready(long seed) {
        Snapshot s = SNAP;
        return (USE_CACHE && s != null && s.seed == seed) ? s : null;
    }

    public static List<Seg> segments(long seed, KenshiTerrainDensityFunction tdf) {
        return snapshot(seed, tdf).segs;
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, the second check under the
     * class lock keeps two threads from building the same seed, and the volatile write publishes
     * the result. A new seed replaces the stored snapshot, so alternating seeds rebuild each time.
     */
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

    /**
     * Blocking form of nearIfReady; builds on the calling thread if needed.
     */
    public static List<Seg> near(long seed, KenshiTerrainDensityFunction tdf, int x, int z) {
        return lookup(snapshot(seed, tdf), x, z);
    }

    /**
     * Returns an empty list rather than null while the build is pending, so callers see no roads
     * until it finishes.
     */
    public static List<Seg> nearIfReady(long seed, KenshiTerrainDensityFunction tdf, int x, int z) {
        Snapshot s = built(seed);
        if (s != null) return lookup(s, x, z);
        prepareAsync(seed, tdf);
        return List.of();
    }

    public static boolean isReady(long seed, KenshiTerrainDensityFunction tdf) {
        if (built(seed) != null) return true;
        prepareAsync(seed, tdf);
        return false;
    }

    /**
     * Like ready but ignores USE_CACHE, so the non-blocking methods always use a finished snapshot
     * for the seed.
     */
    private static Snapshot built(long seed) {
        Snapshot s = SNAP;
        return (s != null && s.seed == seed) ? s : null;
    }

    /**
     * Starts at most one daemon build thread; if one is already running, even for another seed,
     * the call returns and a later call must try again. The flag is cleared in finally so a failed
     * build does not block future attempts, and failures are only logged.
     */
    public static void prepareAsync(long seed, KenshiTerrainDensityFunction tdf) {
        if (built(seed) != null) return;
        if (!BUILDING.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                snapshot(seed, tdf);
            } catch (Throwable th) {
                AlviDor.LOGGER.warn("[RoadNetwork] background build failed: {}", th.toString());
            } finally {
                BUILDING.set(false);
            }
        }, "Kenshi-RoadNetwork-Build");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Gathers segments from the 3 by 3 buckets around the point, so a segment whose bounding box
     * comes within one bucket is returned, once per matching bucket. Example: x = -1, z = 300
     * gives bx = -1, because floorDiv rounds down, and bz = 2.
     */
    private static List<Seg> lookup(Snapshot s, int x, int z) {
        Map<Long, List<Seg>> idx = s.index;
        List<Seg> out = new ArrayList<>();
        int bx = Math.floorDiv(x, BUCKET), bz = Math.floorDiv(z, BUCKET);
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                List<Seg> l = idx.get(key(bx + ox, bz + oz));
                if (l != null) out.addAll(l);
            }
        }
        return out;
    }

    /**
     * Packs two signed bucket coordinates into one long, bx in the high 32 bits and bz masked into
     * the low 32 so a negative bz cannot flip the high bits; bx = 1, bz = -1 gives 0x1_FFFFFFFF.
     */
    private static long key(int bx, int bz) {
        return ((long) bx << 32) ^ (bz & 0xFFFFFFFFL);
    }

    /**
     * Order matters: spur and pruneOverlaps read the trunk roads as the leading trunkCount entries
     * of segs, so trunks must be added first and pruning must come after every road.
     */
    private static Snapshot build(long seed, KenshiTerrainDensityFunction tdf) {
        long t0 = System.nanoTime();
        int[][] gh = new int[N][N];
        double[][] pen = new double[N][N];
        byte[][] spread = new byte[N][N];
        byte[][] bio = new byte[N][N];
        // Rows are filled in parallel; each task writes only row j of each grid.
        IntStream.range(0, N).parallel().forEach(j -> {
            for (int i = 0; i < N; i++) {
                int wx = -HALF + i * GRID, wz = -HALF + j * GRID;
                int h = tdf.surfaceHeightAt(wx, wz);
                int lo = h, hi = h;
                // Probes the four diagonal points five blocks away; hi - lo is the local relief.
                int q = 5;
                for (int[] d : new int[][]{{q, q}, {-q, q}, {q, -q}, {-q, -q}}) {
                    int probe = tdf.surfaceHeightAt(wx + d[0], wz + d[1]);
                    lo = Math.min(lo, probe);
                    hi = Math.max(hi, probe);
                }
                gh[j][i] = h;
                // The biome is looked up with a fixed seed argument, independent of the seed
                // passed to build.
                KenshiBiomeType b = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, wx, wz);
                spread[j][i] = (byte) Math.min(127, hi - lo);
                bio[j][i] = (byte) b.ordinal();
                // Per-cell penalty, multiplied by step length in astar: 120 for sea or ground
                // within one block of sea level, 2.5 per block of relief, 14 for extreme biomes
                // and 0.05 per block above SEA + 3. Example: h = 80, lo = 70, hi = 90 in a plain
                // land biome gives 20 * 2.5 + 14 * 0.05 = 50.7.
                double p = 0.0;
                if (b.isSea() || lo < SEA + 1) p += 120.0;
                p += Math.max(0, hi - lo) * 2.5;
                if (EXTREME.contains(b)) p += 14.0;
                p += Math.max(0, h - (SEA + 3)) * 0.05;
                pen[j][i] = p;
            }
        });
        long t1 = System.nanoTime();

        // Adds a large penalty over the square of cells within the landmark's reach plus 12
        // blocks, which pushes routes around landmark sites; the cell bounds are clamped to the
        // grid.
        for (LandmarkSites.Site site : LandmarkSites.sites(seed, tdf)) {
            int rr = site.landmark().reach() + 12;
            for (int j = Math.max(0, (site.z() - rr + HALF) / GRID);
                 j <= Math.min(N - 1, (site.z() + rr + HALF) / GRID); j++) {
                for (int i = Math.max(0, (site.x() - rr + HALF) / GRID);
                     i <= Math.min(N - 1, (site.x() + rr + HALF) / GRID); i++) {
                    pen[j][i] += 400.0;
                }
            }
        }

        // Only towns at least one cell inside the grid edge are linked.
        List<CitySites.City> towns = new ArrayList<>();
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            if (c.town() && Math.abs(c.cx()) < HALF - GRID && Math.abs(c.cz()) < HALF - GRID)
                towns.add(c);
        }
        // Undirected edge keys put the smaller index in the high word, so A-B and B-A collapse
        // into one; towns 5 and 2 give (2 << 32) | 5.
        Set<Long> edges = new HashSet<>();
        for (int a = 0; a < towns.size(); a++) {
            Integer[] order = new Integer[towns.size()];
            for (int b = 0; b < towns.size(); b++) order[b] = b;
            int aa = a;
            Arrays.sort(order, (p, q) -> Double.compare(d2(towns, aa, p), d2(towns, aa, q)));
            // k starts at 1 to pass the entry at distance zero, normally town a itself, and takes
            // up to CONNECT_K further entries; the loop stops at the first entry beyond MAX_EDGE
            // because later entries are farther.
            for (int k = 1, linked = 0; k < order.length && linked < CONNECT_K; k++, linked++) {
                int b = order[k];
                if (Math.sqrt(d2(towns, aa, b)) > MAX_EDGE) break;
                edges.add(aa < b ? ((long) aa << 32) | b : ((long) b << 32) | aa);
            }
        }

        List<Seg> segs = new ArrayList<>();
        List<Long> edgeList = new ArrayList<>(edges);

        // One plan per town, built in parallel and shared by the routing and road-building steps
        // below.
        CityPlan[] tplans = new CityPlan[towns.size()];
        IntStream.range(0, towns.size()).parallel()
                .forEach(i -> tplans[i] = CityPlan.of(towns.get(i), seed));
        // Gates reached by a trunk road; every other town gate gets a spur below.
        Set<CityPlan.Gate> served = ConcurrentHashMap.newKeySet();

        // Each edge is routed between the approach points of the two gates facing each other,
        // converted to clamped grid cells; paths are computed in parallel and stored by edge
        // index.
        List<int[]>[] mainPaths = routeParallel(edgeList.size(), k -> {
            long e = edgeList.get(k);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            CityPlan.Gate ga = tplans[a].gateToward(towns.get(b).cx(), towns.get(b).cz());
            CityPlan.Gate gb = tplans[b].gateToward(towns.get(a).cx(), towns.get(a).cz());
            return astar(gh, pen, clampCell((ga.approachX() + HALF) / GRID), clampCell((ga.approachZ() + HALF) / GRID),
                    clampCell((gb.approachX() + HALF) / GRID), clampCell((gb.approachZ() + HALF) / GRID));
        });
        // Roads are built sequentially in edge-list order; an unreachable edge (null path) or a
        // single-cell path yields no road. The gates are recomputed from the same inputs the
        // routing step used.
        for (int k = 0; k < edgeList.size(); k++) {
            List<int[]> grid = mainPaths[k];
            if (grid == null || grid.size() < 2) continue;
            long e = edgeList.get(k);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            CityPlan.Gate ga = tplans[a].gateToward(towns.get(b).cx(), towns.get(b).cz());
            CityPlan.Gate gb = tplans[b].gateToward(towns.get(a).cx(), towns.get(a).cz());
            served.add(ga); served.add(gb);
            // The road starts and ends at the exact approach coordinates, and both town plans are
            // passed to the ground-height sampling.
            buildRoad(segs, grid, ga.approachX(), ga.approachZ(), gb.approachX(), gb.approachZ(),
                    HALF_WIDE, HALF_NARROW, tdf, false, List.of(tplans[a], tplans[b]));
        }

        // Everything added so far is trunk road.
        int trunkCount = segs.size();
        // Villages are listed per square cell vc blocks wide, over cells g0 to g1 on both axes.
        int vc = 1500;
        int g0 = Math.floorDiv(-HALF, vc), g1 = Math.floorDiv(HALF, vc);
        List<double[]> branchReq = new ArrayList<>();
        List<CityPlan> branchPlan = new ArrayList<>();

        List<CitySites.City> allVillages = new ArrayList<>();
        for (int gx = g0; gx <= g1; gx++)
            for (int gz = g0; gz <= g1; gz++)
                allVillages.addAll(CitySites.villagesIn(seed, gx, gz, tdf));
        allVillages.parallelStream().forEach(v -> CityPlan.of(v, seed));

        // Each town gate without a trunk queues a spur toward the nearest trunk point ahead of the
        // gate.
        for (int t = 0; t < towns.size(); t++)
            for (CityPlan.Gate g : tplans[t].ways())
                if (!served.contains(g)) spur(g, tplans[t], segs, trunkCount, branchReq, branchPlan);

        // A village gets a spur from each of its gates only if some trunk segment lies within
        // MAX_BRANCH of its centre; with no trunks at all, every village is skipped.
        for (int gx = g0; gx <= g1; gx++)
            for (int gz = g0; gz <= g1; gz++)
                for (CitySites.City v : CitySites.villagesIn(seed, gx, gz, tdf)) {
                    double bestD = Double.MAX_VALUE, tx = 0, tz = 0;
                    for (int si = 0; si < trunkCount; si++) {
                        double[] pr = nearestOnSeg(v.cx(), v.cz(), segs.get(si));
                        if (pr[0] < bestD) { bestD = pr[0]; tx = pr[1]; tz = pr[2]; }
                    }
                    if (trunkCount == 0 || bestD > MAX_BRANCH) continue;
                    CityPlan vp = CityPlan.of(v, seed);
                    for (CityPlan.Gate vg : vp.ways())
                        spur(vg, vp, segs, trunkCount, branchReq, branchPlan);
                }

        // Each spur request is {gate x, gate z, trunk x, trunk z}; branchPlan holds the matching
        // plan at the same index.
        List<int[]>[] branchPaths = routeParallel(branchReq.size(), k -> {
            double[] r = branchReq.get(k);
            return astar(gh, pen, clampCell(((int) r[0] + HALF) / GRID), clampCell(((int) r[1] + HALF) / GRID),
                    clampCell(((int) r[2] + HALF) / GRID), clampCell(((int) r[3] + HALF) / GRID));
        });
        for (int k = 0; k < branchReq.size(); k++) {
            List<int[]> grid = branchPaths[k];
            if (grid == null || grid.size() < 2) continue;
            double[] r = branchReq.get(k);
            // Spurs use the branch widths and only the originating plan for ground height.
            buildRoad(segs, grid, r[0], r[1], r[2], r[3], HALF_BRANCH_WIDE,
                    HALF_BRANCH_NARROW, tdf, false, List.of(branchPlan.get(k)));
        }

        buildAbandoned(segs, gh, pen, seed, tdf);

        // Keeps the first trunkCount entries as they are, so it must run while trunks still lead
        // the list.
        pruneOverlaps(segs, trunkCount);

        long tD = System.nanoTime();
        dedupExact(segs);

        // Each segment is listed in every bucket its axis-aligned bounding box overlaps, so a long
        // diagonal segment also appears in buckets it never crosses.
        Map<Long, List<Seg>> idx = new HashMap<>();
        for (Seg s : segs) {
            int bx0 = Math.floorDiv(Math.min(s.x1, s.x2), BUCKET), bx1 = Math.floorDiv(Math.max(s.x1, s.x2), BUCKET);
            int bz0 = Math.floorDiv(Math.min(s.z1, s.z2), BUCKET), bz1 = Math.floorDiv(Math.max(s.z1, s.z2), BUCKET);
            for (int bx = bx0; bx <= bx1; bx++)
                for (int bz = bz0; bz <= bz1; bz++)
                    idx.computeIfAbsent(key(bx, bz), kk -> new ArrayList<>()).add(s);
        }
        long t2 = System.nanoTime();
        // The routing figure also covers spurs, abandoned roads and pruning, since tD is taken
        // after them.
        AlviDor.LOGGER.info("[RoadNetwork] built {} segments: height grid {} ms, routing {} ms, dedup+index {} ms, total {} ms (parallel)",
                segs.size(), (t1 - t0) / 1_000_000, (tD - t1) / 1_000_000, (t2 - tD) / 1_000_000, (t2 - t0) / 1_000_000);
        // The segment list is wrapped read-only; the index map and survey arrays are handed out as
        // they are.
        return new Snapshot(seed, java.util.Collections.unmodifiableList(segs), idx, new Survey(gh, spread, bio));
    }

    /**
     * Lays a polyline from the exact start through cell corners to the exact end and smooths it.
     * It then samples the ground and derives a road height that follows the ground within cut and
     * fill limits, plus a width that narrows on steep ground.
     */
    private static void buildRoad(List<Seg> out, List<int[]> grid, double sx, double sz, double ex, double ez,
                                  double wideHalf, double narrowHalf,
                                  KenshiTerrainDensityFunction tdf,
                                  boolean abandoned, List<CityPlan> platforms) {
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{sx, sz});
        // The first and last grid cells are replaced by the exact end points.
        for (int n = 1; n < grid.size() - 1; n++)
            pts.add(new double[]{-HALF + grid.get(n)[0] * GRID, -HALF + grid.get(n)[1] * GRID});
        pts.add(new double[]{ex, ez});
        // Each Chaikin pass turns n points into 2n, so 3 points become 6 and then 12; corners are
        // rounded and both end points are kept.
        pts = chaikin(chaikin(pts));

        int np = pts.size();
        double[] ter = new double[np];
        {
            // Copies for the lambda; each point's ground height goes into its own slot, so the
            // parallel writes do not overlap.
            List<double[]> fpts = pts;
            List<CityPlan> fplans = platforms;
            IntStream.range(0, np).parallel().forEach(n -> {
                int px = (int) fpts.get(n)[0], pz = (int) fpts.get(n)[1];
                ter[n] = CityPlan.platformGroundY(fplans, px, pz,
                        tdf.surfaceHeightAt(px, pz));
            });
        }
        double[] hy = new double[np];
        boolean[] bridge = new boolean[np];
        for (int n = 0; n < np; n++) {
            // Points at or below sea level become bridge points at SEA + 1; the others start one
            // block below ground.
            bridge[n] = ter[n] <= SEA;
            hy[n] = bridge[n] ? SEA + 1 : ter[n] - 1.0;
        }

        // Alternating smoothing and trodClamp removes small bumps while keeping land points one to
        // MAX_CUT blocks below ground.
        hy = movingAverage(hy);
        trodClamp(hy, ter);
        hy = movingAverage(hy);
        trodClamp(hy, ter);

        // cut is the road's depth below ground; smoothing it and limiting its change to 0.35
        // blocks per block of run avoids abrupt trenches, and the road height is then re-derived
        // from it.
        double[] cut = new double[np];
        for (int n = 0; n < np; n++) cut[n] = bridge[n] ? 0.0 : Math.max(0.0, ter[n] - hy[n]);
        cut = movingAverage(movingAverage(cut));
        rateLimit(cut, pts, 0.35);
        for (int n = 0; n < np; n++) if (!bridge[n]) hy[n] = ter[n] - cut[n];

        // slopeLimit caps the grade, then the band [ter - MAX_CUT, ter + MAX_FILL] is applied
        // again; three rounds let the two limits settle. Bridge points are held fixed. Example:
        // ter = 80 keeps hy between 74 and 84.
        for (int pass = 0; pass < 3; pass++) {
            slopeLimit(hy, pts, bridge);
            for (int n = 0; n < np; n++)
                if (!bridge[n]) hy[n] = Math.max(ter[n] - MAX_CUT, Math.min(ter[n] + MAX_FILL, hy[n]));
        }

        double[] w = new double[np];
        // Width blends from wideHalf at a ground grade of 0.08 or less to narrowHalf at 0.58 or
        // more. A grade of 0.33 gives t = 0.5, so a trunk gets 8 + (1.5 - 8) * 0.5 = 4.75; water
        // points stay wide.
        for (int n = 0; n < np; n++) {
            if (ter[n] <= SEA) {
                w[n] = wideHalf;
            } else {
                double g = slopeAt(pts, ter, n);
                double t = Math.max(0.0, Math.min(1.0, (g - 0.08) / 0.5));
                w[n] = wideHalf + (narrowHalf - wideHalf) * t;
            }
        }
        // Width is then smoothed and its change capped at 0.25 per block of run.
        w = movingAverage(movingAverage(w));
        rateLimit(w, pts, 0.25);

        // One segment per pair of consecutive points; x and z are truncated and y rounded the same
        // way at each shared point, so neighbouring segments meet exactly.
        for (int n = 0; n + 1 < np; n++)
            out.add(new Seg((int) pts.get(n)[0], (int) pts.get(n)[1], (int) Math.round(hy[n]), w[n],
                    (int) pts.get(n + 1)[0], (int) pts.get(n + 1)[1], (int) Math.round(hy[n + 1]), w[n + 1], abandoned));
    }

    /**
     * Picks seeded waypoints on a coarse lattice of land points, links each to its nearest
     * waypoints and routes those links over the same cost grid, emitting segments marked
     * abandoned.
     */
    private static void buildAbandoned(List<Seg> out, int[][] gh, double[][] pen, long seed,
                                       KenshiTerrainDensityFunction tdf) {
        int nAxis = 0;
        // Counts and then fills the lattice coordinates, from -HALF + GRID in ABANDONED_STRIDE
        // steps; the same axis serves for x and z.
        for (int x = -HALF + GRID; x < HALF; x += ABANDONED_STRIDE) nAxis++;
        int[] axis = new int[nAxis];
        int k = 0;
        for (int x = -HALF + GRID; x < HALF; x += ABANDONED_STRIDE) axis[k++] = x;

        int nA = nAxis;
        int[][] hs = new int[nA][nA];
        IntStream.range(0, nA).parallel().forEach(ix -> {
            for (int iz = 0; iz < nA; iz++)
                hs[ix][iz] = tdf.surfaceHeightAt(axis[ix], axis[iz]);
        });
        EnumMap<KenshiBiomeType, List<int[]>> byBiome = new EnumMap<>(KenshiBiomeType.class);
        for (int ix = 0; ix < nAxis; ix++)
            for (int iz = 0; iz < nAxis; iz++) {
                int x = axis[ix], z = axis[iz], h = hs[ix][iz];
                // Skips ground within two blocks of sea level, sea biomes and extreme biomes.
                if (h <= SEA + 2) continue;
                KenshiBiomeType b = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z);
                if (b.isSea() || EXTREME.contains(b)) continue;
                byBiome.computeIfAbsent(b, kk -> new ArrayList<>()).add(new int[]{x, z});
            }

        // pick a few seeded waypoints per biome
        List<int[]> wp = new ArrayList<>();
        for (var e : byBiome.entrySet()) {
            List<int[]> cand = e.getValue();
            // Starts a per-biome random stream from the seed and the biome ordinal, so the picks
            // are stable for a given seed.
            long s = mix(seed ^ ((long) e.getKey().ordinal() * 0x9E3779B97F4A7C15L));
            for (int k2 = 0; k2 < ABANDONED_PER_BIOME && !cand.isEmpty(); k2++) {
                s = mix(s);
                // Removing the pick stops the same spot from being chosen twice; >>> 1 makes the
                // value non-negative before the modulo.
                wp.add(cand.remove((int) ((s >>> 1) % cand.size())));
            }
        }
        // Same nearest-neighbour linking as for towns, using ABANDONED_K and ABANDONED_MAX_EDGE.
        Set<Long> edges = new HashSet<>();
        for (int a = 0; a < wp.size(); a++) {
            Integer[] order = new Integer[wp.size()];
            for (int b = 0; b < wp.size(); b++) order[b] = b;
            int aa = a;
            Arrays.sort(order, (p, q) -> Double.compare(d2wp(wp, aa, p), d2wp(wp, aa, q)));
            for (int k2 = 1, linked = 0; k2 < order.length && linked < ABANDONED_K; k2++, linked++) {
                int b = order[k2];
                if (Math.sqrt(d2wp(wp, aa, b)) > ABANDONED_MAX_EDGE) break;
                edges.add(aa < b ? ((long) aa << 32) | b : ((long) b << 32) | aa);
            }
        }
        List<Long> edgeList = new ArrayList<>(edges);
        List<int[]>[] paths = routeParallel(edgeList.size(), k2 -> {
            long e = edgeList.get(k2);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            int[] pa = wp.get(a), pb = wp.get(b);
            return astar(gh, pen, clampCell((pa[0] + HALF) / GRID), clampCell((pa[1] + HALF) / GRID),
                    clampCell((pb[0] + HALF) / GRID), clampCell((pb[1] + HALF) / GRID));
        });
        for (int k2 = 0; k2 < edgeList.size(); k2++) {
            List<int[]> grid = paths[k2];
            if (grid == null || grid.size() < 2) continue;
            long e = edgeList.get(k2);
            int a = (int) (e >> 32), b = (int) (e & 0xFFFFFFFFL);
            int[] pa = wp.get(a), pb = wp.get(b);
            // No city plans are passed for these roads.
            buildRoad(out, grid, pa[0], pa[1], pb[0], pb[1], ABANDONED_WIDE, ABANDONED_NARROW, tdf, true,
                    List.of());
        }
    }

    /**
     * Runs route for indexes 0 to n - 1 in parallel and stores each result at its own index, so
     * the output order matches the input order whatever the scheduling.
     */
    private static List<int[]>[] routeParallel(int n, IntFunction<List<int[]>> route) {
        @SuppressWarnings("unchecked")
        List<int[]>[] out = new List[n];
        IntStream.range(0, n).parallel().forEach(k -> out[k] = route.apply(k));
        return out;
    }

    private static double d2wp(List<int[]> wp, int a, int b) {
        double dx = wp.get(a)[0] - wp.get(b)[0], dz = wp.get(a)[1] - wp.get(b)[1];
        return dx * dx + dz * dz;
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the output, so nearby inputs
     * give unrelated values.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // drops non-trunk segments whose midpoint lies on an existing trunk road
    private static void pruneOverlaps(List<Seg> segs, int trunkCount) {
        // Trunks are bucketed by midpoint only; the 3 by 3 search below finds trunks whose
        // midpoint is within about one bucket of the tested midpoint.
        final int B = 128;
        Map<Long, List<Seg>> grid = new HashMap<>();
        for (int i = 0; i < trunkCount; i++) {
            Seg s = segs.get(i);
            int bx = Math.floorDiv((s.x1() + s.x2()) / 2, B);
            int bz = Math.floorDiv((s.z1() + s.z2()) / 2, B);
            grid.computeIfAbsent(((long) bx << 32) ^ (bz & 0xFFFFFFFFL), k -> new ArrayList<>()).add(s);
        }
        List<Seg> keep = new ArrayList<>(segs.size());
        for (int i = 0; i < segs.size(); i++) {
            Seg s = segs.get(i);
            if (i < trunkCount) { keep.add(s); continue; }
            double mx = (s.x1() + s.x2()) / 2.0, mz = (s.z1() + s.z2()) / 2.0;
            int bx = Math.floorDiv((int) mx, B), bz = Math.floorDiv((int) mz, B);
            boolean covered = false;
            for (int dx = -1; dx <= 1 && !covered; dx++)
                for (int dz = -1; dz <= 1 && !covered; dz++) {
                    List<Seg> cell = grid.get(((long) (bx + dx) << 32) ^ ((bz + dz) & 0xFFFFFFFFL));
                    if (cell == null) continue;
                    for (Seg m : cell)
                        if (nearestOnSeg(mx, mz, m)[0] <= Math.max(m.w1(), m.w2()) + 3.0) {
                            covered = true;
                            break;
                        }
                }
            if (!covered) keep.add(s);
        }
        // Rebuilt in place in the original order, so trunks still lead.
        segs.clear();
        segs.addAll(keep);
    }

    /**
     * Returns {distance, closest x, closest z} by projecting the point onto the segment with t
     * clamped to [0, 1]; a zero-length segment uses its first end. The segment (0,0)-(10,0) and
     * the point (15,3) give t = 1.5, clamped to 1, so the closest point is (10,0) at about 5.83.
     */
    private static double[] nearestOnSeg(double px, double pz, Seg s) {
        double dx = s.x2 - s.x1, dz = s.z2 - s.z1;
        double len2 = dx * dx + dz * dz;
        double t = len2 <= 0 ? 0 : (((px - s.x1) * dx + (pz - s.z1) * dz) / len2);
        t = Math.max(0, Math.min(1, t));
        double cx = s.x1 + dx * t, cz = s.z1 + dz * t;
        return new double[]{Math.hypot(px - cx, pz - cz), cx, cz};
    }

    /**
     * Queues one spur from the gate's approach point to the closest point, among trunk points
     * ahead of the gate, on any trunk segment. Nothing is queued when that point is beyond
     * MAX_BRANCH, which includes the case where every trunk lies behind the gate.
     */
    private static void spur(CityPlan.Gate g, CityPlan plan, List<Seg> segs, int trunkCount,
                             List<double[]> req, List<CityPlan> reqPlan) {
        double bd = Double.MAX_VALUE, tx = 0, tz = 0;
        // ox and oz are taken from g.dir() through m_122429_ and m_122431_ and are used only for
        // the sign of the dot product below.
        int ox = g.dir().m_122429_(), oz = g.dir().m_122431_();
        for (int si = 0; si < trunkCount; si++) {
            double[] pr = nearestOnSeg(g.approachX(), g.approachZ(), segs.get(si));
            double ddx = pr[1] - g.approachX(), ddz = pr[2] - g.approachZ();
            // skip trunk points behind the gate
            if (ddx * ox + ddz * oz < 0) continue;
            if (pr[0] < bd) { bd = pr[0]; tx = pr[1]; tz = pr[2]; }
        }
        if (bd > MAX_BRANCH) return;
        req.add(new double[]{g.approachX(), g.approachZ(), tx, tz});
        reqPlan.add(plan);
    }

    /**
     * Squared distance between two town centres, used for sorting and, after sqrt, for the
     * MAX_EDGE test.
     */
    private static double d2(List<CitySites.City> t, int a, int b) {
        double dx = t.get(a).cx() - t.get(b).cx(), dz = t.get(a).cz() - t.get(b).cz();
        return dx * dx + dz * dz;
    }

    /**
     * Keeps a cell index in [0, N - 1]; callers compute (world + HALF) / GRID, so world x = -HALF
     * + 40 maps to cell 2.
     */
    private static int clampCell(int c) {
        return Math.max(0, Math.min(N - 1, c));
    }

    // weighted A* over the height grid; cost grows with penalty and slope
    private static List<int[]> astar(int[][] gh, double[][] pen, int si, int sj, int ti, int tj) {
        // g holds the best known cost per cell and prev the packed predecessor ci * N + cj, or -1;
        // both are allocated per call, so parallel calls share only the read-only gh and pen.
        double[][] g = new double[N][N];
        for (double[] row : g) Arrays.fill(row, Double.POSITIVE_INFINITY);
        int[][] prev = new int[N][N];
        for (int[] row : prev) Arrays.fill(row, -1);
        // Entries are {packed cell, priority stored as double bits}; the priority is g plus HEUR_W
        // times the straight-line distance, and a weight above 1 trades a strictly cheapest path
        // for fewer expansions.
        PriorityQueue<long[]> open = new PriorityQueue<>((p, q) -> Double.compare(
                Double.longBitsToDouble(p[1]), Double.longBitsToDouble(q[1])));
        final double HEUR_W = 1.6;
        g[sj][si] = 0;
        open.add(new long[]{((long) si << 32) | sj, Double.doubleToLongBits(HEUR_W * h(si, sj, ti, tj))});
        int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
        int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};
        while (!open.isEmpty()) {
            long[] cur = open.poll();
            int ci = (int) (cur[0] >> 32), cj = (int) (cur[0] & 0xFFFFFFFFL);
            // Stops as soon as the target is dequeued.
            if (ci == ti && cj == tj) break;
            for (int d = 0; d < 8; d++) {
                int ni = ci + DX[d], nj = cj + DZ[d];
                if (ni < 0 || nj < 0 || ni >= N || nj >= N) continue;
                // A straight move spans 16 blocks and a diagonal 16 times the square root of 2.
                double base = d < 4 ? GRID : GRID * 1.41421356;
                double dh = Math.abs(gh[nj][ni] - gh[cj][ci]);
                double grade = dh / base;
                // Scales distance by 1 + penalty + SLOPE_K * grade squared and adds the climb; a
                // straight step rising 8 blocks into a zero-penalty cell has grade 0.5 and costs
                // 16 * (1 + 22.5) + 8 = 384.
                double step = base * (1.0 + pen[nj][ni] + SLOPE_K * grade * grade) + SLOPE_W * dh;
                double ng = g[cj][ci] + step;
                if (ng < g[nj][ni]) {
                    g[nj][ni] = ng;
                    prev[nj][ni] = ci * N + cj;
                    open.add(new long[]{((long) ni << 32) | nj, Double.doubleToLongBits(ng + HEUR_W * h(ni, nj, ti, tj))});
                }
            }
        }
        // Null when the target was never reached, unless start and target are the same cell.
        if (prev[tj][ti] == -1 && !(si == ti && sj == tj)) return null;
        List<int[]> path = new ArrayList<>();
        int ci = ti, cj = tj;
        // Walks predecessors back from the target, decoding p / N as i and p % N as j, then
        // reverses the list into start-to-target order.
        while (true) {
            path.add(new int[]{ci, cj});
            if (ci == si && cj == sj) break;
            int p = prev[cj][ci];
            if (p < 0) break;
            ci = p / N;
            cj = p % N;
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Straight-line distance in blocks between two cells.
     */
    private static double h(int i, int j, int ti, int tj) {
        double dx = (i - ti) * (double) GRID, dz = (j - tj) * (double) GRID;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * One corner-cutting pass: each edge adds points at 1/4 and 3/4 of its length, and the two end
     * points are kept; (0,0)-(16,0) gives (4,0) and (12,0). Lists of fewer than three points come
     * back unchanged.
     */
    private static List<double[]> chaikin(List<double[]> p) {
        if (p.size() < 3) return p;
        List<double[]> out = new ArrayList<>();
        out.add(p.get(0));
        for (int i = 0; i + 1 < p.size(); i++) {
            double[] a = p.get(i), b = p.get(i + 1);
            out.add(new double[]{a[0] * 0.75 + b[0] * 0.25, a[1] * 0.75 + b[1] * 0.25});
            out.add(new double[]{a[0] * 0.25 + b[0] * 0.75, a[1] * 0.25 + b[1] * 0.75});
        }
        out.add(p.get(p.size() - 1));
        return out;
    }

    /**
     * Limits the change between neighbours to maxDelta per block of distance, counting gaps under
     * one block as one; a forward sweep and a backward sweep bound rises and drops in both
     * directions. maxDelta 0.35 over 4 blocks allows 1.4.
     */
    private static void rateLimit(double[] a, List<double[]> pts, double maxDelta) {
        for (int n = 1; n < a.length; n++) {
            double d = Math.max(1.0, dist(pts.get(n - 1), pts.get(n))) * maxDelta;
            a[n] = Math.max(a[n - 1] - d, Math.min(a[n - 1] + d, a[n]));
        }
        for (int n = a.length - 2; n >= 0; n--) {
            double d = Math.max(1.0, dist(pts.get(n), pts.get(n + 1))) * maxDelta;
            a[n] = Math.max(a[n + 1] - d, Math.min(a[n + 1] + d, a[n]));
        }
    }

    /**
     * Same two-sweep clamp with SLOPE_W per block, repeated three times; fixed points are not
     * changed but still bound their neighbours.
     */
    private static void slopeLimit(double[] hy, List<double[]> pts, boolean[] fixed) {
        for (int pass = 0; pass < 3; pass++) {
            for (int n = 1; n < hy.length; n++) {
                if (fixed[n]) continue;
                double d = Math.max(1.0, dist(pts.get(n - 1), pts.get(n))) * SLOPE_W;
                hy[n] = Math.max(hy[n - 1] - d, Math.min(hy[n - 1] + d, hy[n]));
            }
            for (int n = hy.length - 2; n >= 0; n--) {
                if (fixed[n]) continue;
                double d = Math.max(1.0, dist(pts.get(n), pts.get(n + 1))) * SLOPE_W;
                hy[n] = Math.max(hy[n + 1] - d, Math.min(hy[n + 1] + d, hy[n]));
            }
        }
    }

    /**
     * Keeps land points between MAX_CUT blocks and one block below the terrain, so ter 80 gives
     * [74, 79]; water points are reset to SEA + 1.
     */
    private static void trodClamp(double[] hy, double[] ter) {
        for (int n = 0; n < hy.length; n++) {
            if (ter[n] > SEA) hy[n] = Math.max(ter[n] - MAX_CUT, Math.min(ter[n] - 1.0, hy[n]));
            else hy[n] = SEA + 1;
        }
    }

    /**
     * Steepest absolute ground grade toward either neighbour, with the distance floored at one
     * block.
     */
    private static double slopeAt(List<double[]> pts, double[] ter, int n) {
        double g = 0;
        if (n > 0) g = Math.max(g, Math.abs(ter[n] - ter[n - 1]) / Math.max(1, dist(pts.get(n), pts.get(n - 1))));
        if (n < ter.length - 1)
            g = Math.max(g, Math.abs(ter[n + 1] - ter[n]) / Math.max(1, dist(pts.get(n), pts.get(n + 1))));
        return g;
    }

    /**
     * Mean over a five-point window centred on each index that shrinks at the ends: for [0, 0, 10,
     * 0, 0], index 0 gives 10 / 3 and index 2 gives 2. Returns a new array.
     */
    private static double[] movingAverage(double[] h) {
        int n = h.length, r = 2;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0;
            int c = 0;
            for (int k = -r; k <= r; k++) {
                int j = i + k;
                if (j >= 0 && j < n) {
                    s += h[j];
                    c++;
                }
            }
            out[i] = s / c;
        }
        return out;
    }

    private static double dist(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    // removes later segments whose endpoints match an earlier one of the same kind
    private static void dedupExact(List<Seg> segs) {
        // Lists every segment under the 8-block cells (x >> 3, z >> 3) of both of its end points.
        final int n = segs.size();
        final int TOL = 3;
        HashMap<Long, List<Integer>> cells = new HashMap<>();
        for (int j = 0; j < n; j++) {
            Seg s = segs.get(j);
            endCell(cells, s.x1(), s.z1()).add(j);
            endCell(cells, s.x2(), s.z2()).add(j);
        }
        boolean[] drop = new boolean[n];
        // Each segment is compared with earlier ones listed near its first end point; i starts at
        // 1 because segment 0 has nothing earlier, and each task writes only its own drop slot.
        IntStream.range(1, n).parallel().forEach(i -> {
            Seg a = segs.get(i);
            int cx = a.x1() >> 3, cz = a.z1() >> 3;
            for (int ox = -1; ox <= 1 && !drop[i]; ox++)
                for (int oz = -1; oz <= 1 && !drop[i]; oz++) {
                    List<Integer> cand = cells.get(cellKey(cx + ox, cz + oz));
                    if (cand == null) continue;
                    for (int j : cand) {
                        if (j >= i) continue;
                        Seg b = segs.get(j);
                        if (a.abandoned() != b.abandoned()) continue;
                        // End points are matched in the same and in the reversed direction, taking
                        // the worse end of each; (0,0)-(10,0) against (10,1)-(1,0) gives rev = 1,
                        // which is under TOL, so the later segment is dropped.
                        double fwd = Math.max(Math.hypot(a.x1() - b.x1(), a.z1() - b.z1()),
                                Math.hypot(a.x2() - b.x2(), a.z2() - b.z2()));
                        double rev = Math.max(Math.hypot(a.x1() - b.x2(), a.z1() - b.z2()),
                                Math.hypot(a.x2() - b.x1(), a.z2() - b.z1()));
                        if (Math.min(fwd, rev) < TOL) {
                            drop[i] = true;
                            break;
                        }
                    }
                }
        });
        // The kept segments stay in their original order.
        List<Seg> kept = new ArrayList<>(n);
        for (int i = 0; i < n; i++) if (!drop[i]) kept.add(segs.get(i));
        segs.clear();
        segs.addAll(kept);
    }

    /**
     * Same packing as key.
     */
    private static long cellKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /**
     * Returns the list for the 8-block cell holding (x, z), creating it if needed; >> 3 rounds
     * negative coordinates down.
     */
    private static List<Integer> endCell(HashMap<Long, List<Integer>> cells, int x, int z) {
        return cells.computeIfAbsent(cellKey(x >> 3, z >> 3), k -> new ArrayList<>());
    }
}
