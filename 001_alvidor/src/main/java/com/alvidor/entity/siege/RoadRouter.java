package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Road-following grand route for siege columns, built on {@link RoadNetwork}'s segments:
 * <ol>
 *   <li>gather the road segments near the from→to corridor through {@link RoadNetwork#nearIfReady},</li>
 *   <li>snap both endpoints onto the nearest road node and run Dijkstra over the graph between them,</li>
 *   <li>and route <em>from → road nodes → to</em>.</li>
 * </ol>
 *
 * <p>If the corridor has no usable road graph (no roads nearby, endpoints too far off-road, or an unconnected graph),
 * {@link #route} falls back to a straight line that detours around the cities the corridor crosses.</p>
 */
public final class RoadRouter {

    /** Output spacing along the routed polyline. */
    private static final double RESAMPLE_STEP = 64.0;
    /** Clustering radius for turning segment endpoints into graph nodes. */
    private static final double NODE_MERGE = 4.0;
    /** Max distance to snap a column's from/to onto the road graph; beyond it the road route is skipped. */
    private static final double ROAD_SNAP_MAX = 250.0;
    /** Spacing of corridor samples used to gather the segment set through {@link RoadNetwork#nearIfReady}. */
    private static final double ROAD_SAMPLE_STEP = 300.0;

    private RoadRouter() {}

    /**
     * A route from {@code from} to {@code to}: along the roads when a road graph covers the corridor, otherwise a
     * straight line with city detours. The polyline is resampled at {@value #RESAMPLE_STEP}-block spacing, with
     * heights taken from the ground wherever the column's chunk is loaded.
     */
    public static List<Vec3> route(ServerLevel level, BlockPos from, BlockPos to) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        List<Vec3> raw = null;
        if (bs != null) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            raw = roadRoute(level.m_7328_(), tdf, from, to);
        }
        // Recorded before the fallback replaces raw, so the log can tell a graph route from a
        // straight line.
        boolean onRoad = raw != null;
        if (raw == null) {
            // No usable road graph: a straight line that still detours around any city footprint the corridor crosses.
            raw = new ArrayList<>();
            raw.add(Vec3.m_82539_(from));
            if (bs != null) {
                KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
                Vec3 f = Vec3.m_82512_(from), t = Vec3.m_82512_(to);
                // Detour around the cities the corridor crosses, sequenced by how far along from→to each lies.
                List<Vec3> detours = new ArrayList<>();
                for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
                    // This compares exact x and z, so only a target on the city's centre column
                    // skips its own detour. A target elsewhere inside a city still gets one.
                    if (c.cx() == to.m_123341_() && c.cz() == to.m_123343_()) continue;   // the destination — do not path around it
                    BlockPos d = SiegeWorks.detourAround(new BlockPos(c.cx(), c.flatY(), c.cz()), c.radius(), f, t);
                    if (d != null) detours.add(Vec3.m_82512_(d));
                }
                // Cities beside the ends can project outside 0..1 and sort before or after the
                // rest. List.sort is stable, so equal progress keeps the city order.
                detours.sort(java.util.Comparator.comparingDouble(p -> project(f, t, p)));
                raw.addAll(detours);
            }
            raw.add(Vec3.m_82539_(to));
        }
        logRoadShare(from, to, raw, onRoad);
        List<Vec3> out = new ArrayList<>();
        // Columns in unloaded chunks reuse the last ground height found, starting from from's Y.
        // The y of the raw points is never read.
        int lastY = from.m_123342_();
        for (int i = 0; i < raw.size() - 1; i++) {
            Vec3 a = raw.get(i), b = raw.get(i + 1);
            double d = a.m_82554_(b);
            // There is at least one step per leg, and spacing is d / steps. A 150-block leg gives
            // 2 steps of 75, a 127-block leg 1 step of 127, and a 40-block leg 1 step of 40.
            int steps = Math.max(1, (int) (d / RESAMPLE_STEP));
            // Only the first leg emits its start point. Later legs start at s = 1 so the shared
            // vertex is not added twice.
            for (int s = (i == 0 ? 0 : 1); s <= steps; s++) {
                double t = (double) s / steps;
                double x = Mth.m_14139_(t, a.f_82479_, b.f_82479_);
                double z = Mth.m_14139_(t, a.f_82481_, b.f_82481_);
                if (LoadedChunks.column(level, Mth.m_14107_(x), Mth.m_14107_(z))) {
                    lastY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
                }
                out.add(new Vec3(x, lastY, z));
            }
        }
        return out;
    }

    /** INFO-line stating how much of this route rides the road graph — on a road route the middle {@code raw}
     * segments are the graph leg, so their length over the whole polyline is the road share. */
    private static void logRoadShare(BlockPos from, BlockPos to, List<Vec3> raw, boolean onRoad) {
        double total = 0, roadDist = 0;
        for (int i = 0; i < raw.size() - 1; i++) total += raw.get(i).m_82554_(raw.get(i + 1));
        // A road route always has at least four points: from, two distinct nodes, and to. Skipping
        // the first and last legs keeps the off-road connectors out of the road share.
        if (onRoad && raw.size() >= 4) {
            for (int i = 1; i < raw.size() - 2; i++) roadDist += raw.get(i).m_82554_(raw.get(i + 1));
        }
        // A zero total, when from and to share a column, reports 0% instead of dividing by zero.
        double pct = total > 0 ? roadDist / total * 100 : 0;
        AlviDor.LOGGER.info("[RoadRouter] {} → {}: {}% по дорогам ({} из {} блоков), {}",
            from.m_123344_(), to.m_123344_(), String.format("%.0f", pct),
            String.format("%.0f", roadDist), String.format("%.0f", total),
            onRoad ? "дорога найдена" : "дорог рядом не нашлось, прямая");
    }

    /** Signed progress of {@code p} along the from→to axis (fraction; 0 = at {@code from}, 1 = at {@code to}) — sequences
     * detours in travel order. */
    private static double project(Vec3 from, Vec3 to, Vec3 p) {
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double len2 = dx * dx + dz * dz;
        // With under one block of horizontal separation, every point projects to 0 and detours
        // keep their city order.
        if (len2 < 1) return 0;
        return ((p.f_82479_ - from.f_82479_) * dx + (p.f_82481_ - from.f_82481_) * dz) / len2;
    }

    /** The road-following backbone (from, road nodes, to), or {@code null}. */
    @Nullable
    private static List<Vec3> roadRoute(long seed, KenshiTerrainDensityFunction tdf, BlockPos from, BlockPos to) {
        // (1) Collect the road segments near the corridor (de-duplicated).
        Set<RoadNetwork.Seg> candSet = new HashSet<>();
        double lineLen = Math.hypot(to.m_123341_() - from.m_123341_(), to.m_123343_() - from.m_123343_());
        // There is at least one step, so both endpoints are always queried. A 1000-block line
        // gives 3 steps: queries at t = 0, 1/3, 2/3 and 1, about 333 blocks apart.
        int samples = Math.max(1, (int) (lineLen / ROAD_SAMPLE_STEP));
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            int sx = (int) Mth.m_14139_(t, from.m_123341_(), to.m_123341_());
            int sz = (int) Mth.m_14139_(t, from.m_123343_(), to.m_123343_());
            // Overlapping query areas return the same segments, and the set keeps one copy of
            // each.
            candSet.addAll(RoadNetwork.nearIfReady(seed, tdf, sx, sz));
        }
        if (candSet.isEmpty()) {
            AlviDor.LOGGER.info("[RoadRouter] {} → {}: 0 сегментов дорог рядом с линией пути (RoadNetwork.near пуст)",
                from.m_123344_(), to.m_123344_());
            return null;
        }

        // (2) Cluster segment endpoints into graph nodes, merging endpoints within NODE_MERGE of each other.
        List<double[]> nodes = new ArrayList<>();
        Map<Long, List<Integer>> buckets = new HashMap<>();
        List<List<double[]>> adj = new ArrayList<>();             // adj[i] = {{nodeIdx, length}, …}
        for (RoadNetwork.Seg s : candSet) {
            int a = nodeFor(s.x1(), s.z1(), nodes, buckets);
            int b = nodeFor(s.x2(), s.z2(), nodes, buckets);
            while (adj.size() < nodes.size()) adj.add(new ArrayList<>());
            // Both ends fell into one cluster, so no self-loop edge is added.
            if (a == b) continue;
            // Abandoned roads cost more, so the route prefers maintained ones.
            double w = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1()) * (s.abandoned() ? 1.3 : 1.0);
            // Each edge is stored in both directions, which makes the graph undirected.
            adj.get(a).add(new double[]{b, w});
            adj.get(b).add(new double[]{a, w});
        }
        while (adj.size() < nodes.size()) adj.add(new ArrayList<>());

        // (3) Snap endpoints and travel the graph.
        int start = nearestNode(nodes, from.m_123341_(), from.m_123343_(), ROAD_SNAP_MAX);
        int goal = nearestNode(nodes, to.m_123341_(), to.m_123343_(), ROAD_SNAP_MAX);
        // If both ends snap to the same node there is no road leg to follow, so this also falls
        // back to the straight line.
        if (start < 0 || goal < 0 || start == goal) {
            AlviDor.LOGGER.info(
                "[RoadRouter] {} → {}: {} сегментов рядом с линией, но снап не удался "
                    + "(start={}, goal={}, ROAD_SNAP_MAX={})",
                from.m_123344_(), to.m_123344_(),
                candSet.size(), start, goal, (int) ROAD_SNAP_MAX
            );
            return null;
        }
        List<Integer> path = dijkstra(adj, start, goal);
        if (path == null) {
            AlviDor.LOGGER.info(
                "[RoadRouter] {} → {}: узлы снапнуты (start={}, goal={} из {} узлов), но граф не связан — dijkstra не нашёл путь",
                from.m_123344_(), to.m_123344_(), start, goal, nodes.size()
            );
            return null;
        }

        // (4) from, then the road nodes (at y = 0; heights are filled in on resampling), then to.
        List<Vec3> out = new ArrayList<>();
        out.add(Vec3.m_82539_(from));
        for (int idx : path) {
            double[] n = nodes.get(idx);
            out.add(new Vec3(n[0], 0, n[1]));
        }
        out.add(Vec3.m_82539_(to));
        return out;
    }

    /** Index of the cluster node at (x,z), merging within {@link #NODE_MERGE}; creates one if none nearby. */
    private static int nodeFor(int x, int z, List<double[]> nodes, Map<Long, List<Integer>> buckets) {
        // Bucket width equals NODE_MERGE, so any node within NODE_MERGE lies in the 3×3 buckets
        // around (x,z). The first match is returned, not necessarily the closest. A node keeps the
        // coordinates of the endpoint that created it, and which endpoint that is depends on set
        // iteration order.
        for (int dxb = -1; dxb <= 1; dxb++) for (int dzb = -1; dzb <= 1; dzb++) {
            List<Integer> b = buckets.get(bucketKey(x + dxb * NODE_MERGE, z + dzb * NODE_MERGE));
            if (b == null) continue;
            for (int idx : b) {
                double[] n = nodes.get(idx);
                if (Math.hypot(n[0] - x, n[1] - z) <= NODE_MERGE) return idx;
            }
        }
        int idx = nodes.size();
        nodes.add(new double[]{x, z});
        buckets.computeIfAbsent(bucketKey(x, z), k -> new ArrayList<>()).add(idx);
        return idx;
    }

    /** Grid key for the node bucket containing (x,z). */
    private static long bucketKey(double x, double z) {
        // Math.floor keeps negative coordinates in their own bucket. x = -1 gives bucket -1,
        // whereas a plain cast would give 0 and group it with x = 1.
        int gx = (int) Math.floor(x / NODE_MERGE), gz = (int) Math.floor(z / NODE_MERGE);
        // gz is masked to its low 32 bits. Without the mask a negative gz sign-extends: gx = 2, gz
        // = -1 would flip every bit of gx's half.
        return ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
    }

    /** Index of the node nearest (x,z) within {@code maxDist}, or -1 if none — used to snap the column's endpoints. */
    private static int nearestNode(List<double[]> nodes, int x, int z, double maxDist) {
        int best = -1;
        // Distances stay squared. Strict < skips a node at exactly maxDist, and on ties keeps the
        // lower index.
        double bd = maxDist * maxDist;
        for (int i = 0; i < nodes.size(); i++) {
            double[] n = nodes.get(i);
            double d = (n[0] - x) * (n[0] - x) + (n[1] - z) * (n[1] - z);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Dijkstra shortest path (by weighted length) on the cluster graph; {@code null} if {@code goal} is unreachable. */
    @Nullable
    private static List<Integer> dijkstra(List<List<double[]>> adj, int start, int goal) {
        int n = adj.size();
        double[] dist = new double[n];
        int[] prev = new int[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[start] = 0;
        // Entries are {node, distance}. A node may be queued several times, and stale copies are
        // skipped through done.
        PriorityQueue<double[]> pq = new PriorityQueue<>(java.util.Comparator.comparingDouble(e -> e[1]));
        pq.add(new double[]{start, 0});
        boolean[] done = new boolean[n];
        while (!pq.isEmpty()) {
            double[] cur = pq.poll();
            int u = (int) cur[0];
            if (done[u]) continue;
            done[u] = true;
            // Once the goal is polled its distance is final, so the search stops early.
            if (u == goal) break;
            for (double[] e : adj.get(u)) {
                int v = (int) e[0];
                if (done[v]) continue;
                double nd = dist[u] + e[1];
                if (nd < dist[v]) { dist[v] = nd; prev[v] = u; pq.add(new double[]{v, nd}); }
            }
        }
        if (dist[goal] == Double.MAX_VALUE) return null;
        List<Integer> path = new ArrayList<>();
        // prev[start] stays -1 and ends the walk. The path includes both start and goal.
        for (int v = goal; v != -1; v = prev[v]) path.add(v);
        Collections.reverse(path);
        return path;
    }
}
