/*
 * Builds a settlement layout on a square cell grid of side 2r+1 centred on cell (r, r). A plaza is
 * stamped at the centre and a jittered lattice of street nodes is laid out, with main roads marked
 * toward the exits. Each requested building is then placed beside a road, and new streets are
 * grown one lattice edge at a time whenever nothing fits. Streets that no lot fronts are pruned,
 * dead ends are closed, and a wall radius is fitted per angular bin, with a gate where each main
 * crosses it. The growth steps share the lattice arrays, the edge sets and the Layout cells, so
 * run() must call them in its fixed order.
 */
package com.alvidor.worldgen.city.growth;

import com.alvidor.alife.Settlement;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.Direction;

/**
 * Grows a settlement layout outward from a central plaza. A jittered lattice
 * of street nodes is laid over the radius, main roads run toward the exits,
 * further streets are added while lots still need room, lots are placed along
 * road frontage, streets that front nothing are pruned, and finally a wall is
 * fitted around what was built. The street pattern follows the owning faction
 * (grid, radial, fort, linear, clusters, waterfront, organic, slaver).
 */
public final class CityGrowth {

    /**
     * Cell codes stored in Layout.cells. at() returns -1 outside the grid, and free() treats that
     * as the world edge.
     */
    public static final byte FREE = 0, ROAD = 1, MAIN = 2, BLD = 3, PLAZA = 4;
    /** 72 angular bins of 5 degrees, used by Layout.wall, wallAt() and bin(). */
    static final int WALL_BINS = 72;
    /** Street width, and the clearance kept between lots and roads. */
    private static final int STREET = 3, GAP = 2;

    /**
     * Source of the centre, faction and rank; cx and cz also feed the seed mix.
     */
    private final CitySites.City city;
    /**
     * Mixed with the city centre so two cities grown from one seed still differ. hash01 reads it
     * directly, so lattice jitter, skips and street noise never depend on how many rng draws came
     * first.
     */
    private final long seed;
    /**
     * Draws the axis angle, the stretch, the exit side swap, the per-spot score noise and the
     * start of the house substitution loop.
     */
    private final SplittableRandom rng;
    private final Layout L;
    /**
     * Centre cell index on both axes, equal to r.
     */
    private final int c;
    private final Pattern pattern;
    private final Style st;
    /**
     * A negative value means margin() falls back to 7 for walled layouts or 4 for open ones.
     */
    private final int wallMargin;

    // the lattice: integer node grid over the radius, jittered positions
    private int K, B;
    /**
     * K is the lattice half-extent in nodes and B the node pitch in cells. nx and nz hold each
     * node's jittered cell position, indexed by idx(i, j). on marks nodes reached by a built edge,
     * plus the centre node.
     */
    private double[] nx, nz;
    private boolean[] on;

    // the street graph
    private final Set<Long> built = new HashSet<>();
    /**
     * Edges along the exit axes. They are never skipped, and street() scores them higher.
     */
    private final Set<Long> mainEdges = new HashSet<>();
    /**
     * Segment drawn for each built edge. prune() removes entries, and the roads list is repainted
     * from what remains.
     */
    private final Map<Long, Seg> edgeSeg = new HashMap<>();
    /**
     * Lattice endpoints of each built edge, used to rebuild on after pruning.
     */
    private final Map<Long, int[]> edgeEnds = new HashMap<>();
    /**
     * Lattice unit steps of the exits in the order chosen. toExit uses only the first.
     */
    private final List<int[]> mains = new ArrayList<>();
    /**
     * Cells inside the corridor of every non-skipped lattice edge, built or not. Lots may not
     * cover them, which keeps room for streets grown later.
     */
    private boolean[] reserved;
    /**
     * (ax, az) is the unit street axis. stretch multiplies the across-axis distance in street
     * scoring, so growth extends further along the axis.
     */
    private double ax, az, stretch;
    private final OutpostKind kind;

    // SNUG weighs how tightly a lot sits against neighbouring buildings.
    private static final double SNUG = 5.0, COMPACT = 3.0;



    // ============================================================
    // Pattern and per-pattern style.
    // ============================================================

    public enum Pattern { GRID, RADIAL, FORT, LINEAR, CLUSTER, WATER, ORGANIC, SLAVER }

    /**
     * A null faction, or any faction not listed, falls back to ORGANIC.
     */
    public static Pattern patternOf(WorldFaction f) {
        if (f == null) return Pattern.ORGANIC;
        return switch (f) {
            case UNITED_CITIES -> Pattern.GRID;
            case SLAVE_TRADERS -> Pattern.SLAVER;
            case HOLY_NATION, HOLY_NATION_OUTLAWS -> Pattern.RADIAL;
            case SHEK_KINGDOM, KRALS_CHOSEN, BERSERKERS -> Pattern.FORT;
            case NOMADS, DEADCAT, MERCENARY_GUILD, REBEL_FARMERS, FISHER -> Pattern.LINEAR;
            case SWAMPERS, CRAB_RAIDERS, SWAMP_NINJAS, RED_SABRES, HOUNDS, FISHMEN ->Pattern.WATER;
            case DUST_BANDITS, SKIN_BANDITS, REAVERS, CANNIBALS, BLACK_DRAGON_NINJAS,
                    YABUTA_OUTLAWS, BLOODRAIDERS, GUTTERS, SKELETON_BANDITS -> Pattern.CLUSTER;
            default -> Pattern.ORGANIC;
        };
    }

    /**
     * Jitter values are fractions of the pitch B, at the centre and at the rim. noise and mainPull
     * weight the street score, skip is the fraction of edges left out, and the three exit counts
     * apply to village, town and big tiers.
     */
    private record Style(double jitterCore, double jitterEdge, double noise, double stretchMin, double stretchMax,
                         double mainPull, double skip, int exitsVillage, int exitsTown, int exitsBig) {
        static Style of(Pattern p) {
            return switch (p) {
                case GRID     -> new Style(0.00, 0.18, 0.9, 1.0, 1.6, 0.8, 0.0,  2, 3, 4);
                case RADIAL   -> new Style(0.03, 0.12, 0.6, 1.0, 1.2, 1.8, 0.0,  2, 4, 4);
                case FORT     -> new Style(0.00, 0.06, 0.4, 1.0, 1.3, 0.6, 0.0,  2, 2, 3);
                case LINEAR   -> new Style(0.10, 0.22, 0.8, 2.6, 3.4, 2.2, 0.1,  2, 2, 3);
                case CLUSTER  -> new Style(0.22, 0.30, 1.6, 1.0, 1.8, 0.3, 0.22, 2, 2, 3);
                case WATER    -> new Style(0.18, 0.26, 1.2, 1.7, 2.4, 0.6, 0.15, 2, 2, 3);
                case ORGANIC  -> new Style(0.16, 0.26, 1.3, 1.0, 1.9, 0.6, 0.12, 2, 3, 4);
				// SLAVER gets one exit at every tier, which toExit then uses to pull the keep
				// toward it.
				case SLAVER   -> new Style(0.00, 0.05, 0.5, 1.0, 1.4, 0.4, 0.0,  1, 1, 1);
            };
        }
    }

    // ======================================
    // Data types.
    // ======================================

    public record Seg(double x1, double z1, double x2, double z2, int width, boolean main) {}

    /**
     * Corners are inclusive. cx() and cz() are the floor midpoint, e.g. x0 = 10, x1 = 15 gives 12.
     */
    public record Lot(int x0, int z0, int x1, int z1, Direction front, CityProgram.Req req) {
        public int cx() { return (x0 + x1) >> 1; }
        public int cz() { return (z0 + z1) >> 1; }
    }

    public record Gate(int x, int z, double angle, Direction dir) {}

    /**
     * The result returned by grow(). Cells are row-major with index z * size + x, and wall holds
     * one radius per 5-degree bin.
     */
    public static final class Layout {
        public final int r;
        public final byte[] cells;
        public final List<Seg> roads = new ArrayList<>();
        public final List<Lot> lots = new ArrayList<>();
        public final List<Gate> gates = new ArrayList<>();
        public final double[] wall = new double[WALL_BINS];
        public int plazaHalf;
        public Pattern pattern;
        public boolean walled;
        public int block;
        public int requested;

        Layout(int r) { this.r = r; this.cells = new byte[(2 * r + 1) * (2 * r + 1)]; }

        public int size() { return 2 * r + 1; }
        /**
         * Returns -1 off the grid, so callers can probe neighbours without bounds checks.
         */
        public byte at(int x, int z) { return x < 0 || z < 0 || x >= size() || z >= size() ? -1 : cells[z * size() + x]; }
        /**
         * Writes off the grid are dropped.
         */
        void set(int x, int z, byte v) { if (x >= 0 && z >= 0 && x < size() && z < size()) cells[z * size() + x] = v; }

        /** Wall radius at an angle, smoothly interpolated between bins */
        public double wallAt(double dx, double dz) {
            double a = Math.atan2(dz, dx);
            // atan2 lies in (-π, π]; adding 1 and taking mod 1 maps it to [0, 1). For example dx =
            // 0, dz = -1 gives -π/2, then 0.75, then f = 54.0.
            double f = (a / (2 * Math.PI) + 1) % 1 * WALL_BINS;
            int i = (int) f; double t = f - i;
            // i is at most 71, so only the upper neighbour needs the wrap back to bin 0.
            return wall[i % WALL_BINS] * (1 - t) + wall[(i + 1) % WALL_BINS] * t;
        }
    }

    // ================================
    // Entry points.
    // ================================

    public static Layout grow(CitySites.City city, int r, int population, long seed) {
        // The outpost kind comes from CityLook. When it is null, the full city program is used
        // instead.
        return grow(city, r, population, seed, CityLook.outpostKind(city));
    }

    public static Layout grow(CitySites.City city, int r, int population, long seed, OutpostKind kind) {
        // -1 selects the default wall margin.
        return grow(city, r, population, seed, kind, -1);
    }

    
    public static Layout grow(CitySites.City city, int r, int population,
                              long seed, OutpostKind kind, int wallMargin) {
        CityGrowth g = new CityGrowth(city, r, seed, kind, wallMargin);
        // A separate generator for the building program, so choosing the program consumes no draws
        // from the growth rng.
        SplittableRandom prng = new SplittableRandom(seed ^ 0x5deece66dL ^ city.cx());
        // With a kind, the outpost program is used; otherwise the program is sized by population.
        g.run(kind != null ? CityProgram.outpost(city, kind, prng)
                : CityProgram.of(city, population, prng));
        return g.L;
    }

    private CityGrowth(CitySites.City city, int r, long seed, OutpostKind kind, int wallMargin) {
    	this.wallMargin = wallMargin;
        this.city = city;
        // Multiplying each centre coordinate by its own large constant makes neighbouring cities
        // hash apart.
        this.seed = seed ^ ((long) city.cx() * 341873128712L) ^ ((long) city.cz() * 132897987541L);
        this.rng = new SplittableRandom(this.seed);
        this.L = new Layout(r);
        this.c = r;
        this.kind = kind;
        // An outpost kind sets the pattern directly and overrides the faction.
        this.pattern = kind != null ? kind.pattern : patternOf(city.faction());
        this.st = Style.of(pattern);
        L.pattern = pattern;
    }

    private void run(List<CityProgram.Req> program) {
        L.requested = program.size();
        // Outposts use tier -1, which plaza() and exits() read as the smallest size.
        int tier = kind != null ? -1 : Settlement.cityTier(city.rank());

        // && binds tighter than ||, so this reads (not an outpost and not CLUSTER) or FORT or
        // SLAVER. An outpost is therefore walled only in the FORT or SLAVER pattern.
        L.walled = kind == null && pattern != Pattern.CLUSTER || pattern == Pattern.FORT || pattern == Pattern.SLAVER;

        plaza(tier);
        lattice(program);
        exits(tier);

        // House requests, used as substitutes when a house doesn't fit.
        List<CityProgram.Req> houses = new ArrayList<>();
        for (CityProgram.Req q : program) {
			if (q.house()) houses.add(q);
		}
        // For each request, look for a spot and grow one street after each miss, up to 24 times.
        // The loop stops early once street() finds no edge it can build.
        for (CityProgram.Req req : order(program)) {
            Spot best = null;
            for (int tries = 0; (best = findSpot(req)) == null && tries < 24; tries++) {
                if (!street()) break;
            }
            // A house that doesn't fit tries the other house types in its place.
            if (best == null && req.house()) {
				// A random start index rotates which substitute is tried first. Because req itself
				// is a house, n is at least 1 here.
				int n = houses.size(), o = n == 0 ? 0 : rng.nextInt(n);
                for (int k = 0; k < n && best == null; k++) {
					CityProgram.Req alt = houses.get((o + k) % n);
					if (alt.id().equals(req.id())) continue;
					// The substitute keeps the original role but takes the other house's id and
					// footprint.
					var sub= new CityProgram.Req(req.role(), alt.id(), alt.w(), alt.l(),-1);
					if ((best = findSpot(sub)) != null) req = sub;
                }
            }
            // Requests that found no spot are dropped, so lots.size() can fall short of
            // L.requested.
            if (best != null) place(best, req);
        }

        prune();
        closeBlocks();
        walls();
    }

    // Central plaza; size by pattern and tier, round for the looser patterns.
    private void plaza(int tier) {
        // Half-width of the plaza. For example FORT at tier 1 gives 6, a 13-by-13 square, while
        // the default at tier 2 gives 11. Outposts (tier -1) get 5 by default and 4 for FORT.
        int h = switch (pattern) {
        case FORT     -> 5 + tier;
        case LINEAR   -> 5 + tier;
        case CLUSTER  -> 6;
        default       -> tier < 0 ? 5 : 7 + 2 * tier;
        };
        L.plazaHalf = h;
        boolean round = pattern == Pattern.RADIAL || pattern == Pattern.ORGANIC
                || pattern == Pattern.CLUSTER ||  pattern == Pattern.WATER;
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                // The h*h + h test rounds the disc slightly outward. For h = 5 it keeps offsets
                // with dx² + dz² ≤ 30, so the rim cells at (±3, ±4) stay in.
                if (round && dx * dx + dz * dz > h * h + h) {
					continue;
				}L.set(c + dx, c + dz, PLAZA);
            }
        }
    }

    // the jittered lattice, plus the street orientation and stretch for the pattern
    private void lattice(List<CityProgram.Req> program) {
        // Takes the shorter side of each request, sorted, so the median lot depth d and the
        // deepest lot dMax can be read off. With no requests, both default to 20.
        int[] depth = program.stream().mapToInt(q -> Math.min(q.w(), q.l())).sorted().toArray();
        int d = depth.length == 0 ? 20 : depth[depth.length / 2];
        int dMax = depth.length == 0 ? 20 : depth[depth.length - 1];
        // Pitch so an average lot plus streets fits between blocks
        B = Math.max(2 * d + 4 + STREET + GAP + (pattern == Pattern.FORT ? 0 : 2),
                (int) Math.ceil((dMax + 4 + STREET + 4) / (1.0 - st.jitterEdge())));
        L.block = B;
        // One node beyond the radius. For example r = 80 and B = 32 gives K = 3, a 7-by-7 lattice.
        K = L.r / B + 1;
        int n = 2 * K + 1;
        nx = new double[n * n];
        nz = new double[n * n];
        on = new boolean[n * n];
        for (int i = -K; i <= K; i++) {
            for (int j = -K; j <= K; j++) {
                // Normalised ring distance. The max with 1 avoids dividing by zero when K = 1.
                double dist = Math.hypot(i, j) / Math.max(1, K - 1);
                // Jitter amplitude grows from core to edge. ORGANIC with B = 32 gives ±5.12 cells
                // at the centre and ±8.32 from ring K-1 outward.
                double jit = (st.jitterCore() + (st.jitterEdge() - st.jitterCore()) * Math.min(1.0, dist)) * B;
                double jx = (hash01(i, j, 1) - 0.5) * 2 * jit;
                double jz = (hash01(i, j, 2) - 0.5) * 2 * jit;
                // The centre node is pinned to the exact centre so that mains start from the
                // plaza.
                if (i == 0 && j == 0) {
					jx = 0; jz = 0;
				}nx[idx(i, j)] = c + i * B + jx;
                nz[idx(i, j)] = c + j * B + jz;
            }
        }
        // GRID, FORT and RADIAL choose a 0 or 90 degree axis; the other patterns take any angle in
        // [0, π).
        double a = pattern == Pattern.GRID || pattern == Pattern.FORT
                || pattern == Pattern.RADIAL
                ? rng.nextInt(2) * Math.PI / 2 : rng.nextDouble() * Math.PI;
        ax = Math.cos(a); az = Math.sin(a);
        stretch = st.stretchMin() + rng.nextDouble() * (st.stretchMax() - st.stretchMin());
        reserved = new boolean[L.size() * L.size()];
        // Only the centre node is reached at the start; build() marks the rest.
        on[idx(0, 0)] = true;
    }

    /**
     * Row-major index, with i and j shifted by K so that -K maps to 0.
     */
    private int idx(int i, int j) { return (j + K) * (2 * K + 1) + (i + K); }
    private boolean inLattice(int i, int j) { return Math.abs(i) <= K && Math.abs(j) <= K; }
    /**
     * Packs i + 512 from bit 21 up, j + 512 into bits 2 to 20, and dir (0 for the +i edge, 1 for
     * the +j edge) into the low two bits.
     */
    private static long edge(int i, int j, int dir) { return ((long)(i + 512) << 21) | ((long)(j + 512) << 2) | dir; }

    /**
     * Gives a stable value in [0, 1) for a node and a salt, independent of rng. Salts 1 and 2
     * drive jitter, 10 + dir drives skips and 20 + dir drives street noise.
     */
    private double hash01(int i, int j, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL + j * 0x165667B19E3779B1L + salt * 0x27D4EB2D165667C5L;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 53 bits scaled by 2^-53, which is uniform in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private boolean usable(int i, int j) {
        if (!inLattice(i, j)) return false;
        int k = idx(i, j);
        // A node counts only if its jittered position lies at least 4 cells inside the radius.
        return Math.hypot(nx[k] - c, nz[k] - c) <= L.r - 4;
    }

    private boolean skipped(int i, int j, int dir) {
        // Decided by hash, so an edge gives the same answer every time it is asked. Main edges are
        // never skipped.
        return !mainEdges.contains(edge(i, j, dir)) && hash01(i, j, 10 + dir) < st.skip();
    }

    // ============================================================
    // The main approach roads.
    // ============================================================

    private void exits(int tier) {
        // A negative tier uses the village count, tier 0 the town count and higher tiers the big
        // count.
        int n = tier < 0 ? st.exitsVillage() : tier <= 0 ? st.exitsTown() : st.exitsBig();
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // The axis pair closest to the street orientation comes first, so exits one and two lie on
        // that axis.
        boolean alongX = Math.abs(ax) >= Math.abs(az);
        int[][] order = alongX ? new int[][]{dirs[0], dirs[1], dirs[2], dirs[3]}
                : new int[][]{dirs[2], dirs[3], dirs[0], dirs[1]};
        if (rng.nextBoolean()) { // shuffle side pair so orientations differ across cities
			var t = order[2]; order[2] = order[3]; order[3] = t;
		}
        // At most four exits. Each marks edges from the centre outward until the next node would
        // leave the lattice.
        for (int k = 0; k < Math.min(4, n); k++) {
            int[] d = order[k]; mains.add(d);
            for (int s = 0; s < K; s++) {
                int i = d[0] * s, j = d[1] * s;
                if (!inLattice(i + d[0], j + d[1])) break;
                mainEdges.add(edgeKey(i, j, i + d[0], j + d[1]));
            }
        }
        // reserve every edge's corridor, then build the first step of each main
        forEachEdge((i1, j1, dir, i2, j2) -> {
            // Corridor half-width is 5/2+1 = 3 for a 5-wide main and 3/2+1 = 2 for a street. It is
            // stamped for unbuilt edges too.
            int w = (mainEdges.contains(edge(i1, j1, dir)) ? mainWidth() : STREET) / 2 + 1;
            stamp(nx[idx(i1, j1)], nz[idx(i1, j1)], nx[idx(i2, j2)], nz[idx(i2, j2)], w);
        });
        // Only the first edge of each main is built now. The rest grow through street() or are
        // completed in walls().
        for (int[] d : mains) build(0, 0, d[0], d[1]);
    }

    /**
     * Canonical key taken from the lower endpoint, so both directions of an edge share one key.
     * For example (1,0)→(0,0) yields edge(0, 0, 0).
     */
    private long edgeKey(int i1, int j1, int i2, int j2) {
        if (i2 >= i1 && j2 >= j1) return edge(i1, j1, i1 != i2 ? 0 : 1);
        return edge(i2, j2, i1 != i2 ? 0 : 1);
    }

    /**
     * Samples about two points per cell of length and marks a square of half-width hw around each.
     * Off-grid cells are ignored.
     */
    private void stamp(double x1, double z1, double x2, double z2, int hw) {
        double len = Math.hypot(x2 - x1, z2 - z1);
        int steps = (int) Math.ceil(len * 2) + 1;
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t), z = (int) Math.round(z1 + (z2 - z1) * t);
            for (int dx = -hw; dx <= hw; dx++) {
                for (int dz = -hw; dz <= hw; dz++) {
                    int px = x + dx, pz = z + dz;
                    if (px >= 0 && pz >= 0 && px < L.size() && pz < L.size()) reserved[pz * L.size() + px] = true;
                }
            }
        }
    }

    /**
     * Mains are 5 wide, except CLUSTER, where they match street width.
     */
    private int mainWidth() { return pattern == Pattern.CLUSTER ?
			STREET : STREET + 2; }

    private void build(int i1, int j1, int i2, int j2) {
        long k = edgeKey(i1, j1, i2, j2);
        // A false add means the edge was already built, so no duplicate segment is drawn.
        if (!built.add(k)) return;
        on[idx(i1, j1)] = true; on[idx(i2, j2)] = true;
        boolean main = mainEdges.contains(k);
        double x1 = nx[idx(i1, j1)], z1 = nz[idx(i1, j1)], x2 = nx[idx(i2, j2)], z2 = nz[idx(i2, j2)];
        // Edges leaving the centre start at the plaza rim. With plazaHalf 7, the start moves 8
        // cells along the edge.
        if (i1 == 0 && j1 == 0) {
            double len = Math.hypot(x2 - x1, z2 - z1), o = L.plazaHalf + 1;
            x1 += (x2 - x1) / len * o; z1 += (z2 - z1) / len * o;
        }
        Seg s = new Seg(x1, z1, x2, z2, main ? mainWidth() : STREET, main);
        edgeSeg.put(k, s);
        edgeEnds.put(k, new int[]{i1, j1, i2, j2});
        road(s);
    }

    private void road(Seg s) {
        L.roads.add(s);
        draw(s);
    }

    private void draw(Seg s) {
        double len = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
        int steps = (int) Math.ceil(len * 2) + 1;
        // Width 3 gives hw 1, a 3-cell band; width 5 gives hw 2.
        int hw = s.width() / 2;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(s.x1() + (s.x2() - s.x1()) * t);
            int z = (int) Math.round(s.z1() + (s.z2() - s.z1()) * t);
            for (int dx = -hw; dx <= hw; dx++) {
                for (int dz = -hw; dz <= hw; dz++) {
                    byte cur = L.at(x + dx, z + dz);
                    // Only FREE cells are painted, except that a main upgrades ROAD to MAIN.
                    // Buildings, the plaza and existing mains are never overwritten.
                    if (cur == FREE || (cur == ROAD && s.main())) L.set(x + dx, z + dz, s.main() ? MAIN : ROAD);
                }
            }
        }
    }

    // ============================================================
    // Street growth.
    // ============================================================

    /** Build the best-scoring unbuilt edge next to a reached node: close to the
     *  centre along the stretched axis, pulled toward mains, with style noise,
     *  and favouring edges that join two reached nodes. */
    private boolean street() {
        // Scans every unbuilt edge leaving a reached node and keeps the highest-scoring one.
        double bestScore = -1e18; int[] best = null;
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int i = -K; i <= K; i++) {
            for (int j = -K; j <= K; j++) {
                if (!on[idx(i, j)]) continue;
                for (int[] s : steps) {
                    int i2 = i + s[0], j2 = j + s[1];
                    // Only the far node must be usable; the near node is already reached.
                    if (!usable(i2, j2)) continue;
                    long k = edgeKey(i, j, i2, j2);
                    if (built.contains(k)) continue;
                    int li = Math.min(i, i2), lj = Math.min(j, j2), dir = i != i2 ? 0 : 1;
                    // Skip is looked up by the lower corner, matching edgeKey. clear() rejects any
                    // edge whose line crosses a building.
                    if (skipped(li, lj, dir) || !clear(i, j, i2, j2)) continue;
                    double mx = (nx[idx(i, j)] + nx[idx(i2, j2)]) / 2 - c;
                    double mz = (nz[idx(i, j)] + nz[idx(i2, j2)]) / 2 - c;
                    // The midpoint is rotated into the street frame and the across part multiplied
                    // by stretch. For example across = 32 cells with B = 32 and stretch 2 gives dd
                    // = 2, a score of -4.
                    double along = mx * ax + mz * az, across = -mx * az + mz * ax;
                    double dd = Math.hypot(along, across * stretch) / B;
                    // +0.7 when the far node is already reached, which favours closing loops.
                    double sc = -dd * 2.0 + (mainEdges.contains(k) ? st.mainPull() : 0)
                            + hash01(li, lj, 20 + dir) * st.noise() + (on[idx(i2, j2)] ? 0.7 : 0);
                    if (sc > bestScore) { bestScore = sc; best = new int[]{i, j, i2, j2}; }
                }
            }
        }
        // Returning false tells run() that no more streets can grow.
        if (best == null) return false;
        build(best[0], best[1], best[2], best[3]);
        return true;
    }

    private boolean clear(int i1, int j1, int i2, int j2) {
        double x1 = nx[idx(i1, j1)], z1 = nz[idx(i1, j1)], x2 = nx[idx(i2, j2)], z2 = nz[idx(i2, j2)];
        double len = Math.hypot(x2 - x1, z2 - z1);
        // Samples the straight node-to-node line once per cell, endpoints included.
        for (double t = 0; t <= len; t += 1) {
            int x = (int) Math.round(x1 + (x2 - x1) * t / len), z = (int) Math.round(z1 + (z2 - z1) * t / len);
            if (L.at(x, z) == BLD) return false; // buildings block roads
        }
        return true;
    }

    // close blocks, but only with edges that touch a dead end
    private void closeBlocks() {
        // Runs the sweep twice, so the second pass sees the degrees left by edges built in the
        // first.
        for (int pass = 0; pass < 2; pass++)
        forEachEdge((i, j, dir, i2, j2) -> {
        	if (!on[idx(i, j)] || !on[idx(i2, j2)]) {
				return;
			}if (built.contains(edge(i, j, dir)) || !clear(i, j, i2, j2)) {
				return;
			}if (degree(i, j) != 1 && degree(i2, j2) != 1) {
				return;
			}build(i, j, i2, j2);
        });
    }

    private interface EdgeVisitor { void visit(int i, int j, int dir, int i2, int j2); }

    /**
     * Visits each non-skipped lattice edge once, from its lower endpoint, whether or not it is
     * built.
     */
    private void forEachEdge(EdgeVisitor v) {
        for (int i = -K; i <= K; i++) {
            for (int j = -K; j <= K; j++) {
                for (int dir = 0; dir < 2; dir++) {
                    int i2 = i + (dir == 0 ? 1 : 0), j2 = j + (dir == 1 ? 1 : 0);
                    if (!inLattice(i2, j2) || skipped(i, j, dir)) continue;
                    v.visit(i, j, dir, i2, j2);
                }
            }
        }
    }

    // remove streets that no lot fronts, farthest first, and only those whose
    // removal keeps every fronted street reachable from the plaza
    private void prune() {
        // Main edges always count as fronted. Other edges count when some lot's front probe point
        // lies within half the width + 2 + GAP of the segment, e.g. 5.5 for a 3-wide street.
        Set<Long> fronted = new HashSet<>();
        for (var e : edgeSeg.entrySet()) {
            Seg s = e.getValue();
            if (s.main()) { fronted.add(e.getKey()); continue; }
            for (Lot l : L.lots) {
                double fx = l.front().m_122429_() > 0 ? l.x1() + 1 : l.front().m_122429_() < 0 ? l.x0() - 1 : (l.x0() + l.x1()) / 2.0;
                double fz = l.front().m_122431_() > 0 ? l.z1() + 1 : l.front().m_122431_() < 0 ? l.z0() - 1 : (l.z0() + l.z1()) / 2.0;
                if (segDist(s, fx, fz) <= s.width() / 2.0 + 2.0 + GAP) { fronted.add(e.getKey()); break; }
            }
        }
        List<Long> empty = new ArrayList<>();
        for (Long k : edgeSeg.keySet()) {
			if (!fronted.contains(k)) {
				empty.add(k);
			}
		}empty.sort((a, b) -> Double.compare(edgeDist(b), edgeDist(a))); // outskirts first
        boolean changed = false;
        for (Long k : empty) {
            // Removes the edge tentatively and keeps the removal only if every fronted edge is
            // still reachable from the centre node.
            built.remove(k);
            if (connected(fronted)) {
                L.roads.remove(edgeSeg.remove(k)); edgeEnds.remove(k); changed = true;
            } else built.add(k);
        }
        if (!changed) return;
        // Repaints the road cells from the surviving segments and recomputes on from the surviving
        // edges. Buildings and the plaza are left untouched.
        for (int i = 0; i < L.cells.length; i++) if (L.cells[i] == ROAD || L.cells[i] == MAIN) L.cells[i] = FREE;
        for (Seg s : L.roads) draw(s);
        Arrays.fill(on, false); on[idx(0, 0)] = true;
        for (Long k : built) {
            int[] e = edgeEnds.get(k);
            on[idx(e[0], e[1])] = true; on[idx(e[2], e[3])] = true;
        }
    }

    /**
     * Breadth-first search from the centre over built edges. Fails if any built edge in need was
     * not traversed.
     */
    private boolean connected(Set<Long> need) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> q = new ArrayDeque<>();
        boolean[] vis = new boolean[on.length];
        vis[idx(0, 0)] = true; q.add(new int[]{0, 0});
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!q.isEmpty()) {
            int[] n = q.poll();
            for (int[] s : steps) {
                int i2 = n[0] + s[0], j2 = n[1] + s[1];
                if (!inLattice(i2, j2)) continue;
                long k = edgeKey(n[0], n[1], i2, j2);
                if (!built.contains(k)) continue;
                seen.add(k);
                if (!vis[idx(i2, j2)]) { vis[idx(i2, j2)] = true; q.add(new int[]{i2, j2}); }
            }
        }
        for (Long k : need) if (built.contains(k) && !seen.contains(k)) return false;
        return true;
    }

    /**
     * Distance from the centre to the midpoint of the edge's drawn segment.
     */
    private double edgeDist(long k) {
        Seg s = edgeSeg.get(k);
        return Math.hypot((s.x1() + s.x2()) / 2 - c, (s.z1() + s.z2()) / 2 - c);
    }

    private static double segDist(Seg s, double px, double pz) {
        double vx = s.x2() - s.x1(), vz = s.z2() - s.z1(), l2 = vx * vx + vz * vz;
        // Projection parameter clamped to [0, 1]. A zero-length segment measures from its start.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - s.x1()) * vx + (pz - s.z1()) * vz) / l2));
        return Math.hypot(s.x1() + vx * t - px, s.z1() + vz * t - pz);
    }

    /**
     * Counts built edges at a node, 0 to 4.
     */
    private int degree(int i, int j) {
        int n = 0;
        if (inLattice(i + 1, j) && built.contains(edgeKey(i, j, i + 1, j))) n++;
        if (inLattice(i - 1, j) && built.contains(edgeKey(i, j, i - 1, j))) n++;
        if (inLattice(i, j + 1) && built.contains(edgeKey(i, j, i, j + 1))) n++;
        if (inLattice(i, j - 1) && built.contains(edgeKey(i, j, i, j - 1))) n++;
        return n;
    }

    // ============================================================
    // The lot placer.
    // ============================================================

    private record Spot(int x0, int z0, int x1, int z1, Direction front, double score) {}

    /**
     * Anchors come first, then houses, dens, and fields and quarries last. Earlier lots shape
     * later scores through near(). The switch in kind() covers these twelve roles without a
     * default, so each request appears exactly once.
     */
    private List<CityProgram.Req> order(List<CityProgram.Req> program) {
        List<CityProgram.Req> out = new ArrayList<>();
        for (CityProgram.Role r : new CityProgram.Role[]{CityProgram.Role.KEEP, CityProgram.Role.LAW,
                CityProgram.Role.BAR, CityProgram.Role.SHOP, CityProgram.Role.STORE, CityProgram.Role.WORKS,
                CityProgram.Role.HEAVY}) for (CityProgram.Req q : program) if (q.role() == r) out.add(q);
        for (CityProgram.Req q : program) if (q.role() == CityProgram.Role.HOUSE_RICH
                || q.role() == CityProgram.Role.HOUSE_POOR) out.add(q);
        for (CityProgram.Req q : program) if (q.role() == CityProgram.Role.DEN) out.add(q);
        for (CityProgram.Req q : program) if (q.role() == CityProgram.Role.FIELD
                || q.role() == CityProgram.Role.QUARRY) out.add(q); // outermost, last
        return out;
    }

    /**
     * Tries every segment at least 4 long, sampling every 2 cells from t = 1, on both sides and in
     * both footprint rotations. The highest-scoring free rectangle is kept.
     */
    private Spot findSpot(CityProgram.Req req) {
        Spot best = null;
        for (Seg s : L.roads) {
            double len = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
            if (len < 4) continue;
            double ux = (s.x2() - s.x1()) / len, uz = (s.z2() - s.z1()) / len;
            for (double t = 1; t < len; t += 2) {
                double px = s.x1() + ux * t, pz = s.z1() + uz * t;
                for (int side = -1; side <= 1; side += 2) {
                    // The unit normal pointing to the chosen side. out is its dominant cardinal
                    // direction.
                    double nx = -uz * side, nz = ux * side;
                    Direction out = Math.abs(nx) > Math.abs(nz) ? (nx > 0 ? Direction.EAST : Direction.WEST)
                            : (nz > 0 ? Direction.SOUTH : Direction.NORTH);
                    for (int rot = 0; rot < 2; rot++) { // try both orientations of the footprint
                        int along = rot == 0 ? req.w() : req.l(), depth = rot == 0 ? req.l() : req.w();
                        // fw is the footprint's x extent and fd its z extent; the depth always
                        // runs away from the road.
                        int fw = out.m_122434_() == Direction.Axis.X ? depth : along;
                        int fd = out.m_122434_() == Direction.Axis.X ? along : depth;
                        // Distance from the road centreline to the lot's near face. A 3-wide
                        // street gives 1 + 1 + 2 = 4.
                        int off = s.width() / 2 + 1 + GAP;
                        int cx = (int) Math.round(px + out.m_122429_() * (off + fw / 2.0));
                        int cz = (int) Math.round(pz + out.m_122431_() * (off + fd / 2.0));
                        // Along the road, the lot is centred on the sample point.
                        cx = out.m_122434_() == Direction.Axis.Z ? (int) Math.round(px) : cx;
                        cz = out.m_122434_() == Direction.Axis.X ? (int) Math.round(pz) : cz;
                        // Inclusive corners, so the footprint is exactly fw by fd cells.
                        int x0 = cx - fw / 2, z0 = cz - fd / 2, x1 = x0 + fw - 1, z1 = z0 + fd - 1;
                        if (!free(x0, z0, x1, z1)) continue;
                        // Role interest, up to 0.3 of random noise, and up to 5 points for snug
                        // fit.
                        double sc = interest(req.role(), (x0 + x1) / 2.0, (z0 + z1) / 2.0, s.main())
                                + rng.nextDouble() * 0.3
                                + snug(x0, z0, x1, z1) * SNUG; // favor lots jammed against buildings
                        // Only a strictly higher score replaces the current best, so ties keep the
                        // earlier spot.
                        if (best == null || sc > best.score()) best = new Spot(x0, z0, x1, z1, out.m_122424_(), sc);
                    }
                }
            }
        }
        return best;
    }

    private boolean free(int x0, int z0, int x1, int z1) {
        // every corner stays within the radius, less the wall margin
        for (int[] p : new int[][]{{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}}) {
			// Each corner must lie within r - 3 - margin(). With r = 80 and a walled margin of 7,
			// that is 70 cells.
			if (Math.hypot(p[0] - c, p[1] - c) > L.r - 3 - margin()) {
				return false;
			}
		}for (int x = x0 - GAP; x <= x1 + GAP; x++) {
			for (int z = z0 - GAP; z <= z1 + GAP; z++) {
                byte v = L.at(x, z);
                if (v < 0 || v == BLD || v == PLAZA) return false; // world edge, building, plaza
                boolean inner = x >= x0 && x <= x1 && z >= z0 && z <= z1;
                // The footprint itself may not cover road cells or reserved corridors.
                if (inner && (v == ROAD || v == MAIN || reserved[z * L.size() + x])) return false;
            }
        }
        return true;
    }

    /** Fraction of the spot's four sides that have a building within four cells. */
    private double snug(int x0, int z0, int x1, int z1) {
        // Each side fires three probes, at both ends and the middle, looking 1 to 4 cells outward.
        // A side counts once, so the result is 0, 0.25, 0.5, 0.75 or 1.
        int hit = 0;
        for (int side = 0; side < 4; side++) {
            probes:
            for (int q = 0; q <= 2; q++) {
                int ax = side < 2 ? (side == 0 ? x0 : x1) : x0 + (x1 - x0) * q / 2;
                int az = side < 2 ? z0 + (z1 - z0) * q / 2 : (side == 2 ? z0 : z1);
                int sx = side == 0 ? -1 : side == 1 ? 1 : 0;
                int sz = side == 2 ? -1 : side == 3 ? 1 : 0;
                for (int k = 1; k <= 4; k++) {
                    if (L.at(ax + sx * k, az + sz * k) == BLD) { hit++; break probes; }
                }
            }
        }
        return hit / 4.0;
    }

    /**
     * d is 0 at the centre and 1 at the radius. The -3d term pulls every role inward on top of its
     * own preference.
     */
    private double interest(CityProgram.Role role, double x, double z, boolean onMain) {
        double d = Math.hypot(x - c, z - c) / L.r;
        return kind(role, x, z, onMain, d) - d * 3.0;
    }

    // role-specific pull from nearby law, works and rich houses, and main-road frontage
    private double kind(CityProgram.Role role, double x, double z, boolean onMain, double d) {
        // Nearby law, works and rich houses are summed once here and shared by several roles
        // below.
        double law = near(x, z, CityProgram.Role.LAW, 40) + near(x, z, CityProgram.Role.KEEP, 40);
        double works = near(x, z, CityProgram.Role.WORKS, 35) + near(x, z, CityProgram.Role.HEAVY, 35);
        double rich = near(x, z, CityProgram.Role.HOUSE_RICH, 30);
        double main = onMain ? 1.0 : 0.0;
        return switch (role) {
        // In SLAVER layouts the keep moves toward the first exit; otherwise it hugs the centre.
        case KEEP     -> pattern == Pattern.SLAVER && !mains.isEmpty()
				? toExit(x, z) * 6.0 + main * 3.0 : -d * 6.0;
        case LAW      -> -d * 3.0 + main;
        case SHOP, BAR -> main * 3.0 - d * 2.0 + near(x, z, CityProgram.Role.SHOP, 30) * 0.6;
        case STORE    -> main * 2.0 + d * 1.5;
        case WORKS, HEAVY -> d * 1.2 + near(x, z, CityProgram.Role.STORE, 40) * 1.5 + works * 0.5 - rich;
        case HOUSE_RICH -> -d * 2.0 - works - main * 0.8 - near(x, z, CityProgram.Role.DEN, 50) * 2.0
                + law * 0.3;
        case HOUSE_POOR -> works * 0.8 - d * 0.6 - law * 0.3 + rich * -0.5;
        case DEN      -> d * 3.0 - law * 2.5 - main;
        case FIELD, QUARRY -> d * 4.0 - main * 1.5 + near(x, z, role, 40) * 1.5 - rich;
        };
    }

    /** Projection onto the first main's direction, in units of the radius. */
    private double toExit(double x, double z) {
        // For example a main of (1, 0), x = c + 40 and r = 80 gives 0.5, worth 3 points to a
        // SLAVER keep.
        int[] d = mains.get(0);
        return ((x - c) * d[0] + (z - c) * d[1]) / L.r;
    }

    /**
     * Linear falloff: each placed lot of the role within r adds 1 - dd/r. At 10 cells with r = 40
     * that is 0.75.
     */
    private double near(double x, double z, CityProgram.Role role, double r) {
        double n = 0;
        for (Lot l : L.lots) {
            if (l.req().role() != role) continue;
            double dd = Math.hypot(l.cx() - x, l.cz() - z);
            if (dd < r) n += 1.0 - dd / r;
        }
        return n;
    }

    private void place(Spot s, CityProgram.Req req) {
        // Marking BLD blocks later lots in free() and later streets in clear().
        L.lots.add(new Lot(s.x0(), s.z0(), s.x1(), s.z1(), s.front(), req));
        for (int x = s.x0(); x <= s.x1(); x++)
			for (int z = s.z0(); z <= s.z1(); z++) {
				L.set(x, z, BLD);
			}
	}

    // ============================================================
    // The wall, fitted to what was built.
    // ============================================================

    /** Wall follows the outermost lot, plaza or street cell, smoothed and padded
     *  by the margin. Side streets near or beyond it are cleared, then each main
     *  is run out to the edge with a gate where it crosses the wall. */
    private void walls() {
        // Records, per bin, the farthest BLD, PLAZA or ROAD cell; MAIN cells are not counted.
        double[] rmax = new double[WALL_BINS];
        for (int z = 0; z < L.size(); z++) {
            for (int x = 0; x < L.size(); x++) {
                byte v = L.at(x, z);
                if (v != BLD && v != PLAZA && v != ROAD) {
					continue;
				}double dx = x - c, dz = z - c, d = Math.hypot(dx, dz);
				int i = bin(dx, dz); if (d > rmax[i]) {
					rmax[i] = d;
				}
            }
        }
        double[] m = new double[WALL_BINS];
        for (int i = 0; i < WALL_BINS; i++) {
			// Each bin takes the maximum of itself and its two neighbours, so the wall clears
			// corners that fall between bins.
			m[i] = Math.max(rmax[i], Math.max(rmax[(i + 1) % WALL_BINS], rmax[(i + WALL_BINS - 1) % WALL_BINS]));
		}
        double margin = margin();
        // The radius is the larger of the widened value and a 5-bin average, plus the margin,
        // clamped to at least plazaHalf + 10 and at most r - 3. For example m = 50, average 46,
        // margin 7 and r = 80 gives 57.
        for (int i = 0; i < WALL_BINS; i++) {
            double s = 0;
			for (int k = -2; k <= 2; k++) {
				s += m[(i + k + WALL_BINS) % WALL_BINS];
			}L.wall[i] = Math.min(L.r - 3, Math.max(L.plazaHalf + 10, Math.max(m[i], s / 5.0) + margin));
        }
        // Side-street cells within 3 of the wall or beyond it are cleared, but their segments stay
        // in L.roads. MAIN cells are kept.
        for (int z = 0; z < L.size(); z++) {
            for (int x = 0; x < L.size(); x++) {
				if (L.at(x, z) == ROAD
						&& Math.hypot(x - c, z - c) > L.wallAt(x - c, z - c) - 3) {
					L.set(x, z, FREE);
				}
			}
        }
        // Each main is completed outward while the next node is usable; build() ignores edges
        // already built. A final segment then runs to the grid border, and a gate is placed where
        // the path first meets the wall.
        for (int[] d : mains) {
            List<double[]> path = new ArrayList<>();
            int s = 0;
            while (inLattice(d[0] * (s + 1), d[1] * (s + 1)) && usable(d[0] * (s + 1), d[1] * (s + 1))) {
                build(d[0] * s, d[1] * s, d[0] * (s + 1), d[1] * (s + 1));
				s++;
			}
			for (int k = 0; k <= s; k++) {
				path.add(new double[]{nx[idx(d[0] * k, d[1] * k)], nz[idx(d[0] * k, d[1] * k)]});
			}
            // The path always holds at least the centre node.
            double[] last = path.get(path.size() - 1);
            double a = Math.atan2(d[1], d[0]), t = edgeT(last[0], last[1], Math.cos(a), Math.sin(a));
            road(new Seg(last[0], last[1], last[0] + Math.cos(a) * t, last[1] + Math.sin(a) * t, mainWidth(), true));
            path.add(new double[]{last[0] + Math.cos(a) * t, last[1] + Math.sin(a) * t});
            gate(path, d[0] > 0 ? Direction.EAST : d[0] < 0 ? Direction.WEST : d[1] > 0 ? Direction.SOUTH : Direction.NORTH);
        }
    }

    /**
     * Walks each leg in half-cell steps and adds one gate at the first point on or past the wall,
     * angled along that leg. No gate is added if no sample reaches the wall.
     */
    private void gate(List<double[]> path, Direction dir) {
        for (int k = 1; k < path.size(); k++) {
            double[] p = path.get(k - 1), q = path.get(k);
            double len = Math.hypot(q[0] - p[0], q[1] - p[1]);
            for (double t = 0; t <= len; t += .5) {
                double x = p[0] + (q[0] - p[0]) * t / len, z = p[1] + (q[1] - p[1]) * t / len;
                if (Math.hypot(x - c, z - c) >= L.wallAt(x - c, z - c)) {
                    L.gates.add(new Gate((int) Math.round(x), (int) Math.round(z),
                            Math.atan2(q[1] - p[1], q[0] - p[0]), dir));
                    return;
                }
            }
        }
    }

    /** Clearance between the outermost built cell and the wall. */
    private int margin() {
		// An explicit margin of 0 or more wins. free() calls this before the wall exists, so lots
		// already leave room for it.
		if (wallMargin >= 0) {
			return wallMargin;
		}return L.walled ? 7 : 4;
	}

    /**
     * Steps one cell at a time until the next point would touch the outer row or column. The 2 *
     * size cap bounds the loop.
     */
    private double edgeT(double x, double z, double ux, double uz) {
        double t = 0;
        while (t < L.size() * 2) {
            int px = (int) Math.round(x + ux * t), pz = (int) Math.round(z + uz * t);
            if (px <= 0 || pz <= 0 || px >= L.size() - 1 || pz >= L.size() - 1) break;
            t += 1;
        }
        return t;
    }

    static int bin(double dx, double dz) {
        double a = Math.atan2(dz, dx);
        // Same angle mapping as wallAt. The final modulo keeps a result that rounds up to 72
        // inside the table.
        return (int) ((a / (2 * Math.PI) + 1) % 1 * WALL_BINS) % WALL_BINS;
    }
}
