package com.alvidor.alife.route;

import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

/**
 * Weighted A* over a {@link TravelGrid} for one walker locomotion, returning a
 * polyline with a speed multiplier per segment, simplified to few points.
 *
 * <p>Cost is time, not distance: a step costs its length times the mean of
 * the inverse terrain multipliers of the two cells.
 *
 * <p>Search arrays are reused through a thread-local arena stamped by a
 * generation counter, so repeated queries do not reallocate.
 */
public final class PathFinder {

    /** Hard expansion cap per query; when hit, the best partial path is returned. */
    static final int MAX_EXPAND = 40_000;
    /** Heuristic inflation (weighted A*). */
    static final double HEUR_W = 1.2;
    /** Ramer–Douglas–Peucker tolerance (blocks). */
    static final double SIMPLIFY_EPS = 12.0;
    /** Speed multiplier for the final leg to a goal the search did not reach. */
    static final double PARTIAL_MULT = 0.5;
    /** Multiplier applied to cells flagged by the {@code bad} predicate —
     *  see {@link #cellMult(TravelGrid, int, Terrain.Walker, IntPredicate)}. */
    static final double BAD_MULT = 0.05;

    private PathFinder() {
    }

    public enum Status { OK, PARTIAL, UNREACHABLE }

    /**
     * A polyline for one locomotion. {@code mult[i]} is the speed multiplier
     * for segment {@code i} ({@code i} in {@code [0, xs.length-2]}).
     */
    public record Path(double[] xs, double[] zs, double[] mult, Status status,
                       int expanded /* number of expanded cells */) {
        /**
         * For paths built without a search, expanded is 0.
         */
        Path(double[] xs, double[] zs, double[] mult, Status status) {
            this(xs, zs, mult, status, 0);
        }
    }

    /**
     * Route ({@code x0,z0}) → ({@code x1,z1}) for one walker. Each endpoint is
     * snapped to the nearest passable cell.
     */
    public static Path find(TravelGrid g, double x0, double z0, double x1,
                            double z1, Terrain.Walker w) {
        return find(g, x0, z0, x1, z1, w, MAX_EXPAND, null);
    }

    /** As {@link #find(TravelGrid, double, double, double, double, Terrain.Walker)} but
     *  cells matching {@code bad} stay traversable at {@link #BAD_MULT} times
     *  their normal multiplier. */
    public static Path find(TravelGrid g, double x0, double z0, double x1,
                            double z1, Terrain.Walker w,
                            @Nullable IntPredicate bad) {
        return find(g, x0, z0, x1, z1, w, MAX_EXPAND, bad);
    }

    /** With an explicit expansion cap. */
    static Path find(TravelGrid g, double x0, double z0, double x1, double z1,
                     Terrain.Walker w, int maxExpand) {
        return find(g, x0, z0, x1, z1, w, maxExpand, null);
    }

    static Path find(TravelGrid g, double x0, double z0, double x1, double z1,
                     Terrain.Walker w, int maxExpand,
                     @Nullable IntPredicate bad) {
        // A negative result means no passable cell was found near the point.
        int s = g.nearestPassable(g.cellOf(x0), g.cellOf(z0), 4);
        int t = g.nearestPassable(g.cellOf(x1), g.cellOf(z1), 4);
        // In this case no search runs. The walker gets the straight line at PARTIAL_MULT.
        if (s < 0 || t < 0 || g.comp[s] != g.comp[t]) {
            return new Path(new double[]{x0, x1}, new double[]{z0, z1},
                    new double[]{PARTIAL_MULT}, Status.UNREACHABLE);
        }
        // Start and goal share a cell, so one straight segment at that cell's plain multiplier is
        // returned; bad is not applied.
        if (s == t) {
            return new Path(new double[]{x0, x1}, new double[]{z0, z1},
                    new double[]{cellMult(g, s, w)}, Status.OK);
        }

        // The grid is n × n with cell index j * n + i. Bumping the stamp makes every seen/done
        // entry from earlier queries read as unset without clearing the arrays.
        Work k = WORK.get().fit(g.n * g.n);
        int stamp = ++k.stamp;
        int n = g.n;
        int ti = t % n;
        int tj = t / n;
        k.heapSize = 0;
        k.g[s] = 0f;
        k.seen[s] = stamp;
        k.parent[s] = -1;
        // Priority is g + HEUR_W * h. The inflation reaches the goal with fewer expansions, at the
        // price of paths that may cost more than the cheapest.
        push(k, s, (float) (HEUR_W * h(s, n, ti, tj)));

        int best = s;
        double bestH = h(s, n, ti, tj);
        int expanded = 0;
        boolean found = false;
        while (k.heapSize > 0) {
            int c = pop(k);
            // Improving a cell pushes a duplicate heap entry. Stale copies are skipped here once
            // the cell is done.
            if (k.done[c] == stamp) {
                continue;
            }
            k.done[c] = stamp;
            if (c == t) {
                found = true;
                break;
            }
            // The goal test runs before this cap, so a goal popped at the limit still counts as
            // found. When the cap stops the search, expanded ends at maxExpand + 1.
            if (++expanded > maxExpand) {
                break;
            }
            int ci = c % n;
            int cj = c / n;
            double hc = h(c, n, ti, tj);
            // The expanded cell closest to the goal by heuristic. A partial path ends there.
            if (hc < bestH) {
                bestH = hc;
                best = c;
            }
            double mc = cellMult(g, c, w, bad);
            for (int d = 0; d < 8; d++) {
                if (!TravelGrid.canStep(n, g.cls, ci, cj, d)) {
                    continue;
                }
                int m = (cj + TravelGrid.DJ[d]) * n + ci + TravelGrid.DI[d];
                if (k.done[m] == stamp) {
                    continue;
                }
                double mm = cellMult(g, m, w, bad);
                if (mm <= 0.0) {
                    continue; // impassable for this locomotion
                }
                // Cells are 32 blocks, so a diagonal step is 32√2 ≈ 45.25.
                double len = d < 4 ? 32.0 : 32.0 * Math.sqrt(2.0);
                // cost = time = length * symmetric average of (1/mult_u, 1/mult_v)
                float ng = (float) (k.g[c] + len * 0.5 * (1.0 / mc + 1.0 / mm));
                // Example: a 32-block step from mult 1.0 into mult 0.5 costs 32 · 0.5 · (1 + 2) =
                // 48.
                if (k.seen[m] != stamp || ng < k.g[m]) {
                    k.seen[m] = stamp;
                    k.g[m] = ng;
                    k.parent[m] = c;
                    push(k, m, (float) (ng + HEUR_W * h(m, n, ti, tj)));
                }
            }
        }

        // A partial path ends at the closest cell reached.
        int end = found ? t : best;
        int len = 0;
        // The parent chain ends at s, whose parent is -1. One pass counts the cells and a second
        // fills them start-first.
        for (int c = end; c >= 0; c = k.parent[c]) {
            len++;
        }
        int[] cells = new int[len];
        int q = len - 1;
        for (int c = end; c >= 0; c = k.parent[c]) {
            cells[q--] = c;
        }
        Path p = build(g, cells, x0, z0, x1, z1, w, found);
        // The path is rebuilt only to attach the expansion count.
        return new Path(p.xs(), p.zs(), p.mult(), p.status(), expanded);
    }

    // ---- helpers ---------------------------------------------------------

    private static double cellMult(TravelGrid g, int c, Terrain.Walker w) {
        return Terrain.of(g.cls[c]).mult(w);
    }

    private static double cellMult(TravelGrid g, int c, Terrain.Walker w,
                                   @Nullable IntPredicate bad) {
        double m = cellMult(g, c, w);
        // Only positive multipliers are scaled, so impassable cells stay impassable. Example: a
        // ROAD cell drops to 0.05, so crossing it takes 20 times as long.
        return bad != null && m > 0 && bad.test(c) ? m * BAD_MULT : m;
    }

    /** Octile distance heuristic, scaled to the 32-block cell size. */
    private static double h(int c, int n, int ti, int tj) {
        // Example: dx = 3, dz = 1 gives 32 · (3 + 0.414) ≈ 109.25. Every multiplier is at most 1,
        // so travel time is never below distance, and h never overestimates.
        int dx = Math.abs(c % n - ti);
        int dz = Math.abs(c / n - tj);
        return 32.0 * (Math.max(dx, dz)
                + (Math.sqrt(2.0) - 1.0) * Math.min(dx, dz));
    }

    /** Turn the cell chain into world points, compute per-segment speed
     *  multipliers, then RDP-simplify. */
    private static Path build(TravelGrid g, int[] cells, double x0, double z0,
                              double x1, double z1, Terrain.Walker w, boolean found) {
        int k = cells.length;
        int n = g.n;
        // points: start + each interior cell centre + end
        int pts = found ? Math.max(2, k) : k + 1;
        double[] xs = new double[pts];
        double[] zs = new double[pts];
        double[] m = new double[pts - 1];
        xs[0] = x0;
        zs[0] = z0;
        for (int q = 1; q < k; q++) {
            xs[q] = g.centre(cells[q] % n);
            zs[q] = g.centre(cells[q] / n);
        }
        xs[pts - 1] = x1;
        zs[pts - 1] = z1;
        for (int q = 0; q < pts - 1; q++) {
            // Only that extra leg, present when the goal was not reached, takes PARTIAL_MULT.
            if (q >= k - 1) {
                m[q] = found ? cellMult(g, cells[k - 1], w) : PARTIAL_MULT;
            } else {
                double a = cellMult(g, cells[q], w);
                double b = cellMult(g, cells[q + 1], w);
                // This matches the search's step cost, since len / harmonic mean = len · 0.5 ·
                // (1/a + 1/b). Example: a = 1, b = 0.5 gives 0.667. These use plain terrain
                // values, so bad affects only which cells are chosen.
                m[q] = 2.0 / (1.0 / a + 1.0 / b); // harmonic: slow in = slow total
            }
        }
        return simplify(xs, zs, m, found ? Status.OK : Status.PARTIAL);
    }

    /**
     * Ramer–Douglas–Peucker simplification. A kept segment's multiplier is its
     * length divided by the total travel time of the segments it replaced.
     */
    static Path simplify(double[] xs, double[] zs, double[] m, Status st) {
        int n = xs.length;
        boolean[] keep = new boolean[n];
        // Neither endpoint is ever dropped, so the start and goal points survive simplification.
        keep[n - 1] = true; // endpoints always survive
        keep[0] = true;
        int[] stack = new int[2 * n];
        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = n - 1;
        while (sp > 0) {
            sp--;
            int b = stack[sp];
            sp--;
            int a = stack[sp];
            // Only a point farther than SIMPLIFY_EPS (12 blocks) from the chord splits it.
            double best = SIMPLIFY_EPS;
            int bi = -1;
            for (int i = a + 1; i < b; i++) {
                double d = distToSeg(xs[i], zs[i], xs[a], zs[a], xs[b], zs[b]);
                if (d > best) {
                    best = d;
                    bi = i;
                }
            }
            if (bi < 0) {
                continue;
            }
            keep[bi] = true;
            stack[sp++] = a;
            stack[sp++] = bi;
            stack[sp++] = bi;
            stack[sp++] = b;
        }
        int cnt = 0;
        for (boolean b : keep) {
            if (b) {
                cnt++;
            }
        }
        double[] ox = new double[cnt];
        double[] oz = new double[cnt];
        double[] om = new double[cnt - 1];
        int o = 0;
        int prev = 0;
        ox[0] = xs[0];
        oz[0] = zs[0];
        for (int i = 1; i < n; i++) {
            if (!keep[i]) {
                continue;
            }
            // speed mult = chord length / total time   (time = d / mult)
            double time = 0.0;
            for (int q = prev; q < i; q++) {
                time += Math.hypot(xs[q + 1] - xs[q], zs[q + 1] - zs[q]) / m[q];
            }
            double len = Math.hypot(xs[i] - xs[prev], zs[i] - zs[prev]);
            // This keeps the travel time over the chord equal to that of the segments it replaces.
            // Example: 32 blocks at 1.0 plus 32 at 0.5 take 96, so a 64-block chord gets 0.667. A
            // zero-length chord or zero time falls back to the last replaced segment's multiplier.
            om[o] = time > 1e-9 && len > 1e-9 ? len / time : m[i - 1];
            o++;
            ox[o] = xs[i];
            oz[o] = zs[i];
            prev = i;
        }
        return new Path(ox, oz, om, st);
    }

    private static double distToSeg(double px, double pz, double ax, double az,
                                    double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double l2 = dx * dx + dz * dz;
        // The projection is clamped to the segment. A zero-length segment is measured as the point
        // a.
        double t = l2 < 1e-9 ? 0.0
                : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / l2));
        return Math.hypot(px - (ax + dx * t), pz - (az + dz * t));
    }

    // ---- reusable arena --------------------------------------------------

    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);

    private static final class Work {
        float[] g = new float[0];
        int[] parent = new int[0];
        int[] seen = new int[0];
        int[] done = new int[0];
        int stamp;
        /**
         * The heap starts at 1024 entries and doubles in push when full.
         */
        int[] heap = new int[1024];
        float[] key = new float[1024];
        int heapSize;

        Work fit(int cells) {
            if (g.length < cells) {
                g = new float[cells];
                parent = new int[cells];
                seen = new int[cells];
                done = new int[cells];
                // New arrays are all zero, and stamps start at 1 after the increment, so a zero
                // entry never matches.
                stamp = 0;
            }
            return this;
        }
    }

    // ---- binary min-heap over (cell, f) ---------------------------------

    private static void push(Work k, int node, float f) {
        if (k.heapSize == k.heap.length) {
            k.heap = Arrays.copyOf(k.heap, k.heap.length * 2);
            k.key = Arrays.copyOf(k.key, k.key.length * 2);
        }
        int i = k.heapSize++;
        while (i > 0) {
            int p = (i - 1) >> 1;
            if (k.key[p] <= f) {
                break;
            }
            k.heap[i] = k.heap[p];
            k.key[i] = k.key[p];
            i = p;
        }
        k.heap[i] = node;
        k.key[i] = f;
    }

    private static int pop(Work k) {
        int top = k.heap[0];
        // Callers pop only while heapSize > 0. The last entry is sifted down from the root.
        int last = k.heap[--k.heapSize];
        float lf = k.key[k.heapSize];
        int i = 0;
        while (true) {
            int c = 2 * i + 1;
            if (c >= k.heapSize) {
                break;
            }
            if (c + 1 < k.heapSize && k.key[c + 1] < k.key[c]) {
                c++;
            }
            if (k.key[c] >= lf) {
                break;
            }
            k.heap[i] = k.heap[c];
            k.key[i] = k.key[c];
            i = c;
        }
        if (k.heapSize > 0) {
            k.heap[i] = last;
            k.key[i] = lf;
        }
        return top;
    }
}
