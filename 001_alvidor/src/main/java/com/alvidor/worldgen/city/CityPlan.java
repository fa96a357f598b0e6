package com.alvidor.worldgen.city;

import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

/** Pure settlement footprint: wall ring, towers, gates, plaza, lots and streets. */
public final class CityPlan {

    // ── Named dimensions ────────────────────────────────────────────────────
    public static final int WALL_THICK = 7;
    public static final int WALL_H = 9;
    public static final int GATE_TOWER_H = WALL_H + 3;
    public static final int TREE_BAND = 24;
    public static final int LOT_ROOF_MARGIN = 16;
    public static final int PLATFORM_MARGIN = 8;  // fade width of platformWeight outside the hull
    public static final int MAIN_W = 5;
    public static final int AVENUE_W = 3;
    public static final int AVENUE_STEP = 38;
    public static final int SIDE_W = 3;
    public static final int CELL = 8;
    public static final int GATE_HALF_W = 3;
    /** Shortest approach a gate gets when no terrain probe is possible. */
    public static final int APPROACH_LEN = 12;
    /** Hard cap on how far the gate approach probe reaches outward. */
    public static final int APPROACH_MAX = 96;
    public static final int RAMP_LANDING = 4;
    /** How far beyond the hull a settlement holds a border: frontier grass, trees, camps. */
    public static final int TERRITORY_EXTRA = 20;
    public static final int TALUS_EXTRA = 44;
    private static final int SEA = 63;
    private static final int RELIEF_AMP = 4;          // max relief level, either sign
    private static final int PLAZA_WALK = 3;
    private static final int WALL_FLAT = 6;           // soft cells this close to hard ground stay level
    private static final int RELIEF_FADE = 20;        // fade distance past WALL_FLAT up to full relief
    private static final int RELIEF_CELL = CELL * 5;  // relief noise cell

    // ── Tower climbs: up to two ramps per city side ─────────────────────────
    private static final int CLIMB_RAMP_LEN = 13;
    private static final int CLIMB_HALF_W = 2;     // 5 wide
    private static final int CLIMBS_PER_SIDE = 2;
    private static final int CLIMB_SPACING = 28;   // min along-wall gap between one side's climbs

    public static final int FORMAT_VERSION = 1;
    public static final int MARCH_SPACING = 16;
    public static final int BASTION_HALF = 4;

    public static int reliefCell() { return RELIEF_CELL; }

    /** Inset of the packing area from the yard edge. */
    private static int blockMargin(boolean town) { return town ? 4 : 3; }

    /**
     * The longest pad among the town requirements and the variety buildings, never below 20. The
     * rank 128 only selects the requirement list.
     */
    private static int largestGuaranteed(boolean town) {
        int max = 0;
        for (Req r : required(town, 128)) max = Math.max(max, padLong(r.id()));
        for (String id : wantedVarietyStatic(FactionId.HOLY_NATION)) {
            if (town) max = Math.max(max, padLong(id));
        }
        return Math.max(max, 20);
    }

    /** The size every city quadrant must at least reach. */
    private static int quadrantTarget(boolean town) {
        // Town quadrants add a 4 margin past the avenue, and villages LOT_ROOF_MARGIN.
        return largestGuaranteed(town) + AVENUE_W + (town ? 4 : LOT_ROOF_MARGIN);
    }

    /** The smallest half-extent whose quadrants can hold {@link #quadrantTarget}. */
    public static int catalogHalfMin(boolean town) {
        // Example: a largest pad of 20 in a town gives a target of 27, then (27 + 4 + 2) / 0.95 =
        // 34.7, which rounds up to 35.
        return (int) Math.ceil((quadrantTarget(town) + blockMargin(town) + 2) / 0.95);
    }

    private static int planHalfBase(double rank, boolean town) {
        int halfMin = catalogHalfMin(town);
        int refHalf = town ? 36 : 31;
        // Rank only grows the city past refHalf / 0.7. For example, a town with halfMin 35 and
        // rank 100 gets 35 + 10 = 45, times 1.2 = 54.
        return (int) Math.round((halfMin + (int) (Math.max(0, rank * 0.7 - refHalf) * 0.3)) * SIZE_MULT);
    }

    /** One city's natural half-extent from {@code rank} alone. */
    public static int settlementRadius(int rank, boolean town) {
        return footprintHalfExtent(rank, town);
    }

    /** Max xz reach of this city's plan, raster margin incl. */
    public static int footprintHalfExtent(double rank, boolean town) {
        // Example: base 54 times 1.08 is 58, stretched by 1.45 for a town to 84, plus RASTER_EXT
        // 56 gives 140.
        int half = clampInt((int) (planHalfBase(rank, town) * JITTER_MAX), catalogHalfMin(town), HALF_CAP);
        // A town may take the TWIN silhouette, whose constructor stretches one axis by 1.45.
        if (town) half = Math.min(HALF_CAP, (int) (half * 1.45));
        return half + RASTER_EXT;
    }

    private static final double PLAZA_DRIFT = 0.05;
    private static final double SIZE_MULT = 1.2;  // global footprint multiplier
    private static final int MIN_LOT_DEPTH = 14;  // smallest lot side the packer fills
    private static final double JITTER_MIN = 0.92, JITTER_MAX = 1.08;
    private static final int HALF_CAP = 190;
    /**
     * Evaluates to 56.
     */
    private static final int RASTER_EXT = Math.max(20, 52) + 4;

    public enum Silhouette {
        RECT,
        OVAL,
        WEDGE,
        TWIN,
        PENTAGON,
        HEXAGON,
        LONG,
        ELL,
        CRESCENT,
        CROSS,
        TRIANGLE,
        DIAMOND,
        TEETH,
        HORSESHOE,
        SPIRAL,
        TERRACE,
        DOUBLE_RING,
        LOBES,
        ARROW,
        SHARD;

        public static final Silhouette[] TOWN_FORMS = values();
    }

    public enum Zone {OUT, YARD, STREET, PLAZA, WALL, GATE, TOWER, CLIMB, RESERVED}

    /**
     * Zone.values() returns a new array on every call, so the array is kept once for per-texel
     * lookups. Zones are stored as their ordinal in a byte.
     */
    private static final Zone[] ZONES = Zone.values();

    // ── Moat: a separation belt outside the wall — ditch / berm / bridge ────
    public static final int MOAT_START = 12;  // 12 b outside the hull
    public static final int MOAT_W = 14;      // 14 b wide ditch
    public static final int MOAT_D = 3;       // ditch depth at midfield
    public static final int BERM_W = 3;       // berm width past the ditch
    public static final int BERM_H = 2;       // berm height above terrain
    public static final int BRIDGE_HALF = 4;  // 9 b wide crossing in front of each gate

    public final CitySites.City city;
    public final List<Lot> lots;
    public final List<Gate> gates;
    public final int plazaX;
    public final int plazaZ;
    public final int plazaHalf;
    public final int[][] perimeterWps;
    public final List<int[]> scorpionTowers;
    public final List<int[]> wallTowers;
    public final List<int[]> climbs;
    public final List<int[]> streetSamples;

    public enum ShopType { BUILDING, BARMAN, WEAPONS, ARMOR, MIXED }

    /** Hash of the plan's layout constants, gates, wall towers and lots. */
    public long fingerprint() {
        // Order matters: the same values mixed in a different order give a different fingerprint.
        long h = 1125899906842597L;
        h = mix(h, FORMAT_VERSION);
        h = mix(h, city.radius());
        h = mix(h, city.town() ? 1 : 0);
        h = mix(h, WALL_THICK);
        h = mix(h, WALL_H);
        h = mix(h, GATE_TOWER_H);
        h = mix(h, GATE_HALF_W);
        h = mix(h, MAIN_W);
        h = mix(h, SIDE_W);
        h = mix(h, CELL);
        h = mix(h, TERRITORY_EXTRA);
        h = mix(h, PLATFORM_MARGIN);
        h = mix(h, plazaX);
        h = mix(h, plazaZ);
        h = mix(h, plazaHalf);
        h = mix(h, gates.size());
        for (Gate g : gates) {
            h = mix(h, g.x());
            h = mix(h, g.z());
        }
        h = mix(h, wallTowers.size());
        for (int[] t : wallTowers) {
            h = mix(h, t[0]);
            h = mix(h, t[1]);
        }
        h = mix(h, lots.size());
        for (Lot l : lots) {
            h = mix(h, l.x0());
            h = mix(h, l.z0());
            h = mix(h, l.x1());
            h = mix(h, l.z1());
            h = mix(h, l.shop());
            // Only the low 32 bits of each lot hash enter the fingerprint.
            h = mix(h, (int) l.hash());
        }
        return h;
    }

    private static long mix(long h, int v) {
        // v is sign-extended, so negative coordinates mix all 64 bits.
        return (h ^ v) * 1099511628211L;
    }

    public record Lot(int x0, int z0, int x1, int z1, Direction front, long hash, int shop, @Nullable String building) {
        public int w() { return x1 - x0 + 1; }

        public int d() { return z1 - z0 + 1; }

        /**
         * The shift floors toward negative infinity. For example, x0 = -5 and x1 = -2 give -4.
         */
        public int cx() { return (x0 + x1) >> 1; }

        public int cz() { return (z0 + z1) >> 1; }

        public ShopType shopType() {
            // A negative shop means no shop; otherwise it is a ShopType ordinal.
            return shop < 0 ? null : ShopType.values()[shop];
        }
    }

    /** Closed set of moat surface states carried through to the builder. */
    public enum Moat { NONE, DITCH, BERM, BRIDGE }

    /**
     * Vertical offset of the terrain surface for the moat belt: a sine dip of up to MOAT_D across the
     * ditch, then a sine rise of up to BERM_H across the berm. 0 outside the belt and on bridges.
     */
    public int moatOffset(int x, int z) {
        double d = moatDist(x, z);
        // The belt spans d in [12, 29): 14 of ditch from MOAT_START, then 3 of berm. moatAt uses
        // the same bounds, and the two methods must stay in step.
        if (d < MOAT_START || d >= MOAT_START + MOAT_W + BERM_W) return 0;
        if (onBridge(x, z)) return 0;
        if (d < MOAT_START + MOAT_W) {
            // DITCH: dip from 0 → -MOAT_D → 0 across [MOAT_START, MOAT_START+MOAT_W)
            double t = (d - MOAT_START) / MOAT_W;
            // Example: at d = 19, t = 0.5 and the sine is 1, giving -3. At d = 12 the sine is 0,
            // giving 0.
            return -(int) Math.round(Math.sin(Math.PI * t) * MOAT_D);  // zero at edges, -MOAT_D at mid
        } else {
            // BERM: rise from 0 → BERM_H → 0 across the BERM_W past the ditch
            double t = (d - (MOAT_START + MOAT_W)) / BERM_W;
            // Example: at d = 27.5, t = 0.5, giving +2.
            return (int) Math.round(Math.sin(Math.PI * t) * BERM_H);
        }
    }

    /**
     * Distance outward from the hull, rounded at the corners of the bounding box (Euclidean minus
     * Chebyshev excess) and jittered with noise. 255 far outside the raster.
     */
    private double moatDist(int x, int z) {
        // distOut is at most 63 inside the raster and 255 beyond it. The 250 test therefore only
        // catches columns outside the raster.
        int d = distOut(x, z);
        if (d >= 250) return 255;

        // Removing RASTER_EXT from the raster bounds gives the hull's bounding box. ex and ez are
        // how far (x, z) lies beyond that box on each axis.
        int cMinX = minX + RASTER_EXT;
        int cMaxX = minX + w - 1 - RASTER_EXT;
        int cMinZ = minZ + RASTER_EXT;
        int cMaxZ = minZ + h - 1 - RASTER_EXT;
        double ex = Math.max(0, Math.max(cMinX - x, x - cMaxX));
        double ez = Math.max(0, Math.max(cMinZ - z, z - cMaxZ));
        double euclid = Math.sqrt(ex * ex + ez * ez);
        double cheb = Math.max(ex, ez);
        // Off a box corner this adds the gap between Euclidean and Chebyshev distance. For
        // example, ex = ez = 10 adds about 4.14, which turns the square corner of the moat into an
        // arc.
        double rounded = d + (euclid - cheb);
        double jit = KenshiBiomeComputer.fbm(1297039700L, x / 19.0, z / 19.0, 2) * 3.5;
        return rounded + jit;
    }

    public Moat moatAt(int x, int z) {
        double d = moatDist(x, z);
        if (d < MOAT_START || d >= MOAT_START + MOAT_W + BERM_W) return Moat.NONE;
        if (onBridge(x, z)) return Moat.BRIDGE;
        return d < MOAT_START + MOAT_W ? Moat.DITCH : Moat.BERM;
    }

    /** True when (x, z) sits in front of a gate, within BRIDGE_HALF of its axis. */
    public boolean onBridge(int x, int z) {
        for (Gate g : gates) {
            int dx = g.dir().m_122429_();
            int dz = g.dir().m_122431_();
            int ox = x - g.x();
            int oz = z - g.z();
            // The first product is the offset along the gate direction and the second is the
            // offset across it. Only cells ahead of the gate and within 4 of its axis count, so
            // the crossing is 9 wide.
            if (ox * dx + oz * dz <= 0) continue;  // behind or at the gate centre
            if (Math.abs(ox * dz - oz * dx) <= BRIDGE_HALF) return true;
        }
        return false;
    }

    /** Receives territory-edge cells. */
    public interface EdgeSink {
        void accept(int x, int z);
    }

    /** An opening through the wall and the point its approach road leads out to. */
    public record Gate(int x, int z, Direction dir, int approachX, int approachZ) {}

    public boolean isOutsideWalls(int x, int z) {
        return zoneAt(x, z) == Zone.OUT;
    }

    /** Step toward an adjacent yard cell, or null when no neighbour is yard. */
    @Nullable
    public Direction innerDirection(int x, int z) {
        for (Direction d : new Direction[]{
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            // Tries N, S, W, E in that order and returns the first yard neighbour.
            if (zoneAt(x + d.m_122429_(), z + d.m_122431_()) == Zone.YARD) return d;
        }
        return null;
    }

    /** True when (x, z) lies within BASTION_HALF of a scorpion or wall tower. */
    public boolean inBastion(int x, int z) {
        for (int[] tw : scorpionTowers) if (Math.abs(x - tw[0]) <= BASTION_HALF && Math.abs(z - tw[1]) <= BASTION_HALF) return true;
        for (int[] tw : wallTowers) if (Math.abs(x - tw[0]) <= BASTION_HALF && Math.abs(z - tw[1]) <= BASTION_HALF) return true;
        return false;
    }

    private static boolean near(int[] p, int x, int z, int r) {
        long dx = p[0] - x, dz = p[1] - z;
        // Computed in long so large offsets cannot overflow. The test is strict, so a point
        // exactly r away is not near.
        return dx * dx + dz * dz < (long) r * r;
    }

    /** Toward the yard from any wall cell: walks up to 8 cells through wall in each direction and
     * returns the first direction that reaches a yard cell. */
    @Nullable
    public Direction innerDirectionAny(int x, int z) {
        for (Direction d : new Direction[]{
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            // The wall band is 7 thick, so 8 steps can cross it straight on. The walk stops at the
            // first cell that is neither wall nor yard.
            for (int k = 1; k <= 8; k++) {
                Zone zoneHere = zoneAt(x + d.m_122429_() * k, z + d.m_122431_() * k);
                if (zoneHere == Zone.YARD) return d;
                if (zoneHere != Zone.WALL) break;
            }
        }
        return null;
    }

    /** Axis of this wall run: {@code {t, perp}} — t is the along-wall world coord, perp is fixed. */
    @Nullable
    public int[] wallRunAxis(int x, int z) {
        Direction in = innerDirectionAny(x, z);
        if (in == null) return null;
        // Facing inward along Z means the wall runs along X, so t is x and perp is z.
        boolean ew = in.m_122434_() == Direction.Axis.Z;  // inward -Z/+Z → runs along x
        return ew ? new int[]{x, z} : new int[]{z, x};
    }

    /** The contiguous along-wall run that (x, z) sits in, cached per inner face and row. */
    @Nullable
    public int[] wallRunSpan(int x, int z) {
        Direction in = innerDirectionAny(x, z);
        if (in == null) return null;
        int[] axis = wallRunAxis(x, z);
        if (axis == null) return null;
        boolean ew = in.m_122434_() == Direction.Axis.Z;
        int perp = axis[1];
        int t = axis[0];
        // The key puts the inner face's ordinal above bit 40 and the row coordinate's low 32 bits
        // below it, so each face and row pair gets its own key, even for negative rows.
        long key = ((long) in.ordinal() << 40) ^ (perp & 0xffffffffL);
        // computeRuns must never touch runCache, because ConcurrentHashMap.computeIfAbsent forbids
        // recursive updates of the same map from inside the mapping function.
        int[][] runs = runCache.computeIfAbsent(key, k -> computeRuns(in, perp, ew));
        for (int[] r : runs) if (t >= r[0] && t <= r[1]) return r;
        return null;
    }

    /** Every maximal run of wall texels on one inner-facing row. */
    private final Map<Long, int[][]> runCache = new ConcurrentHashMap<>();

    /** Walks the row once; a gate in mid-run splits it into its two flanks. */
    private int[][] computeRuns(Direction in, int perp, boolean ew) {
        int lo = ew ? minX : minZ;
        int len = ew ? w : h;
        List<int[]> out = new ArrayList<>();
        int start = Integer.MIN_VALUE;
        // i runs one step past len, so a run that reaches the far raster edge is still closed and
        // recorded by that last iteration.
        for (int i = 0; i <= len; i++) {
            boolean ok = false;
            int t = lo + i;
            if (i < len) {
                int cx = ew ? t : perp, cz = ew ? perp : t;
                ok = zoneAt(cx, cz) == Zone.WALL && innerDirectionAny(cx, cz) == in;
            }
            if (ok) {
                if (start == Integer.MIN_VALUE) start = t;
            } else if (start != Integer.MIN_VALUE) {
                out.add(new int[]{start, t - 1}); start = Integer.MIN_VALUE;
            }
        }
        return out.toArray(new int[0][]);
    }

    /** A wall bay's facility module. */
    public enum WallModule { GALLERY, DEPOT, FIRING_POINT, BUNKER, WORKSHOP }

    /**
     * The module owning this wall cell. Bays next to a gate or tower are bunkers; all other bays
     * are MARCH_SPACING long and cycle a six-slot pattern whose phase is seeded by the row and the
     * city centre, so the call is a pure function of position.
     */
    public WallModule wallModuleAt(int x, int z) {
        int[] axis = wallRunAxis(x, z);
        // innerDirectionAny is known non-null from here on, because wallRunAxis returned an axis.
        if (axis == null) return WallModule.GALLERY;  // a cell on no reachable inner face
        int t = axis[0];
        int perp = axis[1];
        Direction in = innerDirectionAny(x, z);
        Direction runAxis = in.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;

        // Gate flanks are bunker space, not generic wall equipment.
        if (bayTouchesGateOrTower(x, z, runAxis, t)) return WallModule.BUNKER;
        // floorDiv keeps every bay MARCH_SPACING long across zero. For example, t = -1 falls in
        // bay -1, not bay 0.
        int bay = Math.floorDiv(t, MARCH_SPACING);
        long phaseHash = mix(perp * -4417276706812531889L ^ city.cx() * -7046029254386353131L ^ city.cz());
        // phase is 0..5, fixed per row and city centre. Slots 1, 3 and 5 get DEPOT, FIRING_POINT
        // and WORKSHOP, and the even slots get GALLERY. BUNKER comes only from the gate and tower
        // check above.
        int phase = (int) Math.floorMod(phaseHash, 6L);
        int slot = Math.floorMod(bay + phase, 6);
        WallModule module;
        switch (slot) {
            case 1 -> module = WallModule.DEPOT;
            case 3 -> module = WallModule.FIRING_POINT;
            case 5 -> module = WallModule.WORKSHOP;
            default -> module = WallModule.GALLERY;
        }
        return module;
    }

    /** True when a gate or tower cell lies within MARCH_SPACING along the run. */
    private boolean bayTouchesGateOrTower(int x, int z, Direction axis, int t) {
        boolean ew = axis == Direction.EAST;
        // Samples every 4 texels from -16 to +16 along the run, 9 probes in all.
        for (int k = -MARCH_SPACING; k <= MARCH_SPACING; k += 4) {
            int tx = ew ? t + k : x, tz = ew ? z : t + k;
            Zone zn = zoneAt(tx, tz);
            if (zn == Zone.GATE || zn == Zone.TOWER) return true;
        }
        return false;
    }

    /** Plans per city centre; the whole table is cleared when the world seed changes. */
    private static final ConcurrentHashMap<Long, CityPlan> CACHE = new ConcurrentHashMap<>();
    private static volatile long CACHE_SEED = Long.MIN_VALUE;

    public static CityPlan of(CitySites.City c, long seed) {
        // The seed is checked again under the lock, so only one thread clears the table for a new
        // seed. CACHE_SEED is volatile, so the unlocked check sees the latest value.
        if (CACHE_SEED != seed) synchronized (CACHE) {
            if (CACHE_SEED != seed) {
                CACHE.clear();
                CACHE_SEED = seed;
            }
        }
        // cx goes in the high 32 bits. cz is masked to its low 32 bits so that a negative cz
        // cannot overwrite them, which gives each centre its own key.
        long key = ((long) c.cx() << 32) ^ (c.cz() & 0xffffffffL);
        CityPlan p = CACHE.get(key);
        if (p == null) {
            p = new CityPlan(c, seed);
            synchronized (CACHE) {
                if (CACHE_SEED == seed) CACHE.put(key, p);
            }
        }
        return p;
    }

    /** Raster AABB and per-texel layers, row-major from (minX, minZ). */
    private final int minX, minZ, w, h;
    private final byte[] zone, dOut;
    @Nullable private final byte[] reliefMap; // signed relief level per texel, towns only
    private final Silhouette silhouette;
    /** Inside-the-wall distance field from the hull edge, read by {@link #wallDepth}. */
    private final byte[] dIn;

    public Silhouette silhouette() { return silhouette; }

    /** The placed zone at any world XZ; {@link Zone#OUT} beyond the raster. */
    public Zone zoneAt(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return Zone.OUT;
        return ZONES[zone[iz * w + ix]];
    }

    /** 1 inside the hull, smoothstep down to 0 at PLATFORM_MARGIN outside it. */
    public double platformWeight(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0.0;
        // dOut is 0 inside the hull and 1 on the first ring outside it.
        int d = dOut[iz * w + ix] & 0xff;
        if (d == 0) return 1.0;
        if (d >= PLATFORM_MARGIN) return 0.0;
        double t = 1.0 - d / (double) PLATFORM_MARGIN;
        // Smoothstep of the remaining fraction. For example, d = 4 gives t = 0.5 and weight 0.5,
        // and d = 2 gives about 0.84.
        return t * t * (3.0 - 2.0 * t);
    }

    public boolean touches(int x, int z) {
        // True inside the hull and on the first 7 rings outside it.
        return platformWeight(x, z) > 0.0;
    }

    /** Relief level offset at (x, z) relative to the flat level; 0 outside the raster or for villages. */
    public int relief(int x, int z) {
        if (reliefMap == null) return 0;
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0;
        return reliefMap[iz * w + ix];
    }

    /** Bilinear relief from the cell grid, sampled at a sine-warped position. */
    private int reliefLevelAt(int ix, int iz, int pd, int[] cv, int cw, int ch) {
        double amp = 18.0; // warp amplitude
        int wx = ix + minX, wz = iz + minZ;
        // Warping the sample point by up to about ±27 texels bends the relief cell edges so that
        // steps do not run in straight lines.
        double fx = ix + amp * Math.sin((wz + pd) / 23.0)
                       + amp * 0.5 * Math.sin((wx - pd) / 41.0);
        double fz = iz + amp * Math.cos((wx + pd) / 27.0)
                       + amp * 0.5 * Math.cos((wz - pd) / 37.0);

        // The -0.5 lines the bilinear grid up with the cell centres, where step 1 evaluated each
        // cell.
        double gx = fx / RELIEF_CELL - 0.5;
        double gz = fz / RELIEF_CELL - 0.5;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double tx = gx - x0, tz = gz - z0;
        int x1 = clampInt(x0 + 1, 0, cw - 1), z1 = clampInt(z0 + 1, 0, ch - 1);

        x0 = clampInt(x0, 0, cw - 1);
        z0 = clampInt(z0, 0, ch - 1);

        double v = cv[z0 * cw + x0] * (1 - tx) * (1 - tz)
                 + cv[z0 * cw + x1] * tx * (1 - tz)
                 + cv[z1 * cw + x0] * (1 - tx) * tz
                 + cv[z1 * cw + x1] * tx * tz;
        // Bilinear weights can give fractions, so the result is rounded and clamped back to
        // ±RELIEF_AMP.
        return clampInt((int) Math.round(v), -RELIEF_AMP, RELIEF_AMP);
    }

    /** Index of the relief cell holding raster texel (ix, iz). */
    private int reliefCellAt(int ix, int iz, int cw, int ch) {
        return clampInt(iz / RELIEF_CELL, 0, ch - 1) * cw + clampInt(ix / RELIEF_CELL, 0, cw - 1);
    }

    /**
     * Build the relief field: long-period noise per cell quantized to ±RELIEF_AMP levels, stretched
     * to the full range, smoothed to at most one step between neighbour cells, held level within
     * WALL_FLAT of hard ground, pinned to one level per lot, and propagated so neighbouring soft
     * texels differ by at most one.
     */
    private byte[] buildRelief(
            byte[] zn,
            int px, int pz, int pd,
            int half) {
        int n = w * h;
        boolean[] soft = new boolean[n]; // yard/street/plaza: free to carry relief
        for (int i = 0; i < n; i++) {
            Zone z = ZONES[zn[i]];
            soft[i] = z == Zone.YARD || z == Zone.STREET || z == Zone.PLAZA;
        }
        // 1) Cell values: one per RELIEF_CELL block.
        int cell = RELIEF_CELL;
        // The two extra cells cover relief samples that the warp in reliefLevelAt pushes past the
        // raster. For example, w = 300 gives cw = 9.
        int cw = w / cell + 2, ch = h / cell + 2;
        int[] cv = new int[cw * ch];
        // The wave period grows with the town so that its relief does not repeat within the hull.
        // Small hulls stay at 96.
        double period = Math.max(96.0, half * 2.0);
        for (int cz2 = 0; cz2 < ch; cz2++) {
            for (int cx2 = 0; cx2 < cw; cx2++) {
                int x = minX + cx2 * cell + cell / 2, z = minZ + cz2 * cell + cell / 2;
                double v = Math.sin((x + px) / period)
                        + Math.cos((z + pz) / (period * 1.13))
                        + 0.5 * Math.sin((x + z + pd) / (period * 0.71));
                // The sum lies in [-2.5, 2.5]. Scaled by 2, it rounds into [-5, 5] and is then
                // clamped to ±4.
                cv[cz2 * cw + cx2] = clampInt((int) Math.round(v * (RELIEF_AMP / 2.0)), -RELIEF_AMP, RELIEF_AMP);
            }
        }
        // 2) Stretch the levels of the cells the soft texels read to the full ±RELIEF_AMP.
        boolean[] cellUsed = new boolean[cv.length];
        for (int iz = 0; iz < h; iz++) for (int ix = 0; ix < w; ix++) {
            if (soft[iz * w + ix]) cellUsed[reliefCellAt(ix, iz, cw, ch)] = true;
        }
        int cvLo = Integer.MAX_VALUE, cvHi = Integer.MIN_VALUE;
        for (int i = 0; i < cv.length; i++) if (cellUsed[i]) { cvLo = Math.min(cvLo, cv[i]); cvHi = Math.max(cvHi, cv[i]); }
        // When no texel is soft the range is set to 0, and the stretch below is skipped.
        if (cvLo == Integer.MAX_VALUE) { cvLo = cvHi = 0; }
        int spread = cvHi - cvLo;
        if (spread > 0 && spread < RELIEF_AMP) {
            // This remaps the spread to RELIEF_AMP, anchored at cvLo. For example, levels -1..1
            // become -1..3. Cells outside the used range are remapped the same way and then
            // clamped.
            for (int i = 0; i < cv.length; i++)
                cv[i] = clampInt((cv[i] - cvLo) * RELIEF_AMP / spread + cvLo, -RELIEF_AMP, RELIEF_AMP);
        }
        // Neighbor-step clamp: in-place passes pull edge-adjacent cells within 1 of each other.
        for (int pass = 0; pass < 8; pass++) {
            boolean changed = false;
            for (int i = 0; i < cv.length; i++) {
                int cx2 = i % cw, cz2 = i / cw;
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = cx2 + d[0], nz = cz2 + d[1];
                    if (nx >= 0 && nz >= 0 && nx < cw && nz < ch) {
                        int v = cv[nz * cw + nx];
                        lo = Math.min(lo, v); hi = Math.max(hi, v);
                    }
                }
                if (lo != Integer.MAX_VALUE) {
                    // The cell is pulled into [hi - 1, lo + 1]. If its neighbours differ by more
                    // than 2, the result is hi - 1.
                    int want = clampInt(cv[i], hi - 1, lo + 1);
                    if (want != cv[i]) { cv[i] = want; changed = true; }
                }
            }
            if (!changed) break;
        }

        // 3) Per-texel value: level near hard ground, fading in to the full relief.
        byte[] hardDist = chamfer(soft, w, h, true);
        int[] val = new int[n];
        boolean[] fixed = new boolean[n];
        for (int iz = 0; iz < h; iz++) for (int ix = 0; ix < w; ix++) {
            int i = iz * w + ix;
            if (!soft[i]) { fixed[i] = true; continue; }
            int hd = hardDist[i] & 0xff;
            // Soft texels within 6 of hard ground are pinned at level 0. Hard texels are pinned
            // too, at 0.
            if (hd <= WALL_FLAT) { val[i] = 0; fixed[i] = true; continue; }
            double f = Math.min(1, (hd - WALL_FLAT) / (double) RELIEF_FADE);
            // The relief fades in over 20 beyond that. For example, hd = 16 gives f = 0.5 after
            // smoothstep, which is half relief.
            f = f * f * (3 - 2 * f);
            val[i] = (int) Math.round(reliefLevelAt(ix, iz, pd, cv, cw, ch) * f);
        }
        // 4) Lot pin: each lot takes the level at its centre, or 0 if it touches the level ring.
        boolean[] lotCol = new boolean[n];
        for (Lot l : lots) {
            int cix = clampInt(l.cx() - minX, 0, w - 1), ciz = clampInt(l.cz() - minZ, 0, h - 1);
            int lvl = val[ciz * w + cix];
            boolean touchesFlat = false;
            for (int z = l.z0(); z <= l.z1() && !touchesFlat; z++)
                for (int x = l.x0(); x <= l.x1(); x++) {
                    int ix = x - minX, iz = z - minZ;
                    if (ix >= 0 && iz >= 0 && ix < w && iz < h && (hardDist[iz * w + ix] & 0xff) <= WALL_FLAT) {
                        touchesFlat = true; break;
                    }
                }
            // A lot that reaches into the flat ring is held at 0 as a whole, so no lot straddles a
            // step.
            if (touchesFlat) lvl = 0;
            for (int z = l.z0(); z <= l.z1(); z++) for (int x = l.x0(); x <= l.x1(); x++) {
                int ix = x - minX, iz = z - minZ;
                if (ix >= 0 && iz >= 0 && ix < w && iz < h) {
                    int i = iz * w + ix;
                    val[i] = lvl; fixed[i] = true; lotCol[i] = true;
                }
            }
        }
        // 5) Propagate from the fixed texels: each free soft texel is pulled within ±1 of its neighbours.
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            // Border texels are skipped, so the j = i ± 1 and i ± w lookups always stay inside the
            // array.
            for (int iz = 1; iz < h - 1; iz++) for (int ix = 1; ix < w - 1; ix++) {
                int i = iz * w + ix;
                if (fixed[i] || !soft[i]) continue;
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int k = 0; k < 4; k++) {
                    int j = k == 0 ? i - 1 : k == 1 ? i + 1 : k == 2 ? i - w : i + w;
                    // Only soft or fixed neighbours constrain a texel, so hard ground counts at
                    // its pinned 0.
                    if (soft[j] || fixed[j]) { lo = Math.min(lo, val[j]); hi = Math.max(hi, val[j]); }
                }
                if (lo == Integer.MAX_VALUE) continue;
                int want = clampInt(val[i], hi - 1, lo + 1);
                if (want != val[i]) { val[i] = want; changed = true; }
            }
            if (!changed) break;
        }
        byte[] out = new byte[n];
        // Texels that are neither soft nor inside a lot stay 0. Civic lots sit on RESERVED ground
        // but still take their pinned level here.
        for (int i = 0; i < n; i++) if (soft[i] || lotCol[i]) out[i] = (byte) val[i];
        return out;
    }

    /** Nearest plan's ground level at (x, z), blended into {@code natural} over a jittered margin outside the hull. */
    public static int platformGroundY(List<CityPlan> plans, int x, int z, int natural) {
        int bestD = Integer.MAX_VALUE, bestFlat = 0;
        for (CityPlan p : plans) {
            // With several plans, the one with the smallest distOut wins. On a tie the earlier
            // plan in the list is kept.
            int d = p.distOut(x, z);
            if (d < bestD) {
                bestD = d;
                bestFlat = p.city.flatY() + p.relief(x, z);
            }
        }
        final int fullMargin = 52;
        // Both the 63 saturation and the 255 outside-raster value reach this branch, so far
        // columns keep their natural height.
        if (bestD >= fullMargin) return natural;
        // Inside the hull the column sits at the plan's flat level plus its relief.
        if (bestD <= 0) return bestFlat;
        // Ragged soft rim: margin [16, 52], noise grows in over the first 10 blocks.
        int drop = Math.abs(bestFlat - natural);
        // The blend widens with the height gap and stays between 16 and 52. For example, a drop of
        // 5 gives a margin of 20, and a drop of 20 gives 80, capped at 52.
        int margin = Math.max(16, Math.min(fullMargin, drop * 4));
        // edge is 0 at the hull and reaches 1 at 10 out, so the noise cannot pull the rim off the
        // platform right at the hull edge.
        double edge = smoothstep(0, 10, bestD);
        double jit = KenshiBiomeComputer.fbm(88288443778637L, x / 26.0, z / 26.0, 2) * margin * 0.35 * edge;
        double dEff = Math.max(0, bestD + jit);
        if (dEff >= margin) return natural;
        double tt = 1 - dEff / margin;
        double t = tt * tt * (3 - 2 * tt);  // smoothstep: zero slope at both margin ends
        return (int) Math.round(natural + (bestFlat - natural) * t);
    }

    private static double smoothstep(double a, double b, double v) {
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Per-column ground Y for a town; villages keep {@code natural}. */
    public int cityGroundY(int x, int z, int natural) {
        if (!city.town()) return natural;
        return platformGroundY(List.of(this), x, z, natural);
    }

    /** Chebyshev distance outward from the hull (0 inside, saturating at 63); 255 beyond the raster. */
    public int distOut(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 255;
        return dOut[iz * w + ix] & 0xff;
    }

    /** Faction territory band: within TERRITORY_EXTRA of the hull. */
    public boolean inTerritory(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return false;
        // Includes the hull itself, where dOut is 0.
        return (dOut[iz * w + ix] & 0xff) <= TERRITORY_EXTRA;
    }

    /** The placed lot under (x, z), or null. */
    public Lot lotAt(int x, int z) {
        for (Lot l : lots) {
            if (x >= l.x0() && x <= l.x1() && z >= l.z0() && z <= l.z1()) return l;
        }
        return null;
    }

    /** Visit every cell exactly TERRITORY_EXTRA outside the hull within {@code r} of (px, pz), inside the raster only. */
    public void forEachTerritoryEdge(int px, int pz, int r, EdgeSink sink) {
        int x0 = Math.max(minX, px - r), x1 = Math.min(minX + w - 1, px + r);
        int z0 = Math.max(minZ, pz - r), z1 = Math.min(minZ + h - 1, pz + r);
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                int d = dOut[(z - minZ) * w + (x - minX)] & 0xff;
                // Exactly the ring at chamfer distance 20, limited to the raster and the square of
                // side 2r + 1 around (px, pz).
                if (d == TERRITORY_EXTRA) sink.accept(x, z);
            }
        }
    }

    /**
     * The gate whose outward direction points closest to (tx, tz); a synthetic approach when the
     * plan has no gates.
     */
    public Gate gateToward(double tx, double tz) {
        if (gates.isEmpty()) return syntheticApproach(tx, tz);
        double dx = tx - city.cx(), dz = tz - city.cz();
        Gate best = gates.get(0);
        // Starting below any dot product means some gate is always chosen. Ties keep the earlier
        // gate, and a target at the centre picks the first gate.
        double bestDot = -Double.MAX_VALUE;
        for (Gate g : gates) {
            double dot = g.dir().m_122429_() * dx + g.dir().m_122431_() * dz;
            if (dot > bestDot) { bestDot = dot; best = g; }
        }
        return best;
    }

    /** Approach for a gateless hull: walk outward toward the target until the raster leaves the hull. */
    private Gate syntheticApproach(double tx, double tz) {
        double dx = tx - city.cx(), dz = tz - city.cz();
        double len = Math.hypot(dx, dz);
        // A target at the centre falls back to +X.
        double ux = len > 1e-6 ? dx / len : 1, uz = len > 1e-6 ? dz / len : 0;
        int maxT = Math.max(w, h);
        int edge = 6;
        // edge is the last step from 6 outward still inside the hull. It stays 6 when that point
        // is already outside.
        for (int t = 6; t <= maxT && zoneAt(city.cx() + (int) Math.round(t * ux),
                city.cz() + (int) Math.round(t * uz)) != Zone.OUT; t++) edge = t;
        int gx = city.cx() + (int) Math.round(edge * ux);
        int gz = city.cz() + (int) Math.round(edge * uz);
        int ax = city.cx() + (int) Math.round((edge + 6) * ux);
        int az = city.cz() + (int) Math.round((edge + 6) * uz);
        // Ties go to the Z axis.
        Direction dir = Math.abs(ux) > Math.abs(uz)
                ? (ux > 0 ? Direction.EAST : Direction.WEST)
                : (uz > 0 ? Direction.SOUTH : Direction.NORTH);
        return new Gate(gx, gz, dir, ax, az);
    }

    public boolean isOuterWallFace(int x, int z) {
        if (zoneAt(x, z) != Zone.WALL) return false;
        return zoneAt(x + 1, z) == Zone.OUT || zoneAt(x - 1, z) == Zone.OUT
                || zoneAt(x, z + 1) == Zone.OUT || zoneAt(x, z - 1) == Zone.OUT;
    }

    public boolean isInnerWallFace(int x, int z) {
        if (zoneAt(x, z) != Zone.WALL) return false;
        return zoneAt(x + 1, z) == Zone.YARD || zoneAt(x - 1, z) == Zone.YARD
                || zoneAt(x, z + 1) == Zone.YARD || zoneAt(x, z - 1) == Zone.YARD;
    }

    public boolean isWallInterior(int x, int z) {
        if (zoneAt(x, z) != Zone.WALL) return false;
        return zoneAt(x + 1, z) == Zone.WALL && zoneAt(x - 1, z) == Zone.WALL
                && zoneAt(x, z + 1) == Zone.WALL && zoneAt(x, z - 1) == Zone.WALL;
    }

    /** The inside-the-wall distance field — how many texels from the hull edge a cell sits. */
    public int wallDepth(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return 0;
        return dIn[iz * w + ix] & 0xff;
    }

    /** World angles (atan2) of up to {@code count} nearest sites by squared xz distance — spokes
     * point at neighbours by default. Null when {@code all} has no other site. */
    public static double[] nearestNeighborAngles(CitySites.City city, List<CitySites.City> all, int count) {
        List<double[]> cand = new ArrayList<>();
        for (CitySites.City o : all) {
            // Sites sharing this city's centre are skipped as itself.
            if (o.cx() == city.cx() && o.cz() == city.cz()) continue;
            double dx = o.cx() - city.cx(), dz = o.cz() - city.cz();
            cand.add(new double[]{dx * dx + dz * dz, Math.atan2(dz, dx)});
        }
        // Callers treat null as having no hints.
        if (cand.isEmpty()) return null;
        cand.sort((a, b) -> Double.compare(a[0], b[0]));
        int n = Math.min(count, cand.size());
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = cand.get(i)[1];
        return out;
    }

    private CityPlan(CitySites.City c, long seed) {
        city = c; int cx = c.cx(), cz = c.cz(); boolean town = c.town(); double R = c.rank();
        // Keyed by world seed and centre only, so a city's plan is the same on every call for the
        // same world.
        long hh = mix(seed ^ 0x43504c414e000000L/*CPLAN*/ ^ cx * -7046029254386353131L ^ cz * -4417276706812531889L);
        // Catalog-anchored extent with two independent jitter draws.
        int minHalf = catalogHalfMin(town), base = planHalfBase(R, town), rank = (int) R;
        silhouette = pickSilhouette(c, town, mix(hh ^ 0x5115L));
        hh = mix(hh);
        // Example: base 54 gives halfX in [49, 58] before clamping to [minHalf, 190]. halfX and
        // halfZ are drawn separately.
        int halfX = clampInt((int) (base * (JITTER_MIN + u01(hh, 0) * (JITTER_MAX - JITTER_MIN))), minHalf, HALF_CAP); hh = mix(hh);
        int halfZ = clampInt((int) (base * (JITTER_MIN + u01(hh, 0) * (JITTER_MAX - JITTER_MIN))), minHalf, HALF_CAP); hh = mix(hh);
        // Two-lobe needs extra span on one axis — otherwise the lobes fuse into an oval.
        if (silhouette == Silhouette.TWIN) {
            boolean alongZ = (hh & 1L) == 0; hh = mix(hh);
            // The 1.45 stretch is capped at HALF_CAP.
            if (alongZ) halfZ = Math.min(HALF_CAP, (int) (halfZ * 1.45));
            else halfX = Math.min(HALF_CAP, (int) (halfX * 1.45));
        }
        // Raster over the hull plus a RASTER_EXT margin on every side.
        int ext = RASTER_EXT;
        minX = cx - halfX - ext; minZ = cz - halfZ - ext;
        // The raster is odd-sized and centred on (cx, cz), with RASTER_EXT = 56 on every side of
        // the hull.
        w = 2 * (halfX + ext) + 1; h = 2 * (halfZ + ext) + 1;

        // Plaza: drifted slightly off centre.
        int rx0 = cx - halfX, rx1 = cx + halfX, rz0 = cz - halfZ, rz1 = cz + halfZ;
        // Drift is at most ±5% of the half-extent. For example, halfX = 60 moves plazaX by up to
        // ±3.
        plazaX = cx + (int) ((u01(hh, 0) - 0.5) * halfX * 2 * PLAZA_DRIFT); hh = mix(hh);
        plazaZ = cz + (int) ((u01(hh, 0) - 0.5) * halfZ * 2 * PLAZA_DRIFT); hh = mix(hh);
        // A town plaza is at least large enough to clear the keep building.
        int keepHalf = Math.max(padDims("tower")[0], padDims("tower")[1]) / 2 + 3;
        plazaHalf = town ? Math.max(keepHalf, Math.min(9 + (int) (hh & 3L), Math.min(halfX, halfZ) / 3))
                : 4 + (int) (hh & 1L);
        hh = mix(hh);

        // Gate sides face the nearest neighbouring sites when the terrain source is available.
        double[] hints = null;
        KenshiTerrainDensityFunction tdf = null;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs != null) {
            tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            hints = nearestNeighborAngles(c, CitySites.named(seed, tdf), town ? 2 : 1);
        }
        // Towns ask for 2 sides and villages for 1, although only towns carve gates. Without a
        // terrain source the sides come from the hash alone.
        Direction[] gateSides = pickGateSides(hints, town ? 2 : 1, hh);
        hh = mix(hh);

        // Dry pass: pack lots into an un-ragged yard, so the ragged edge insets can avoid them.
        int nCols = Math.max(1, (rx1 - rx0 + 1) / CELL), nRows = Math.max(1, (rz1 - rz0 + 1) / CELL);
        // Ragged edges go 2 cells deep only when both axes have at least 13 cells.
        int rag = Math.min(nCols, nRows) >= 13 ? 2 : 1;
        List<int[]> vMain = List.of(new int[]{plazaX, 2});
        // The wall band and main streets are stamped on the dry raster so that packing here sees
        // the same no-go cells as the final pass. Its lots are used only to limit the insets below
        // and are then thrown away.
        List<int[]> hMain = List.of(new int[]{plazaZ, 2});
        int[] rawT = raggedInsets(nCols, rag, mix(hh ^ 0x11L));
        int[] rawB = raggedInsets(nCols, rag, mix(hh ^ 0x22L));
        int[] rawL = raggedInsets(nRows, rag, mix(hh ^ 0x33L));
        int[] rawR = raggedInsets(nRows, rag, mix(hh ^ 0x44L));
        int[] zeroT = new int[nCols], zeroB = new int[nCols], zeroL = new int[nRows], zeroR = new int[nRows];
        YardRaster dry = rasterizeYard(nCols, nRows, rx0, rx1, rz0, rz1, zeroT, zeroB, zeroL, zeroR);
        byte[] dInDry = chamfer(dry.inside(), w, h, true);
        for (int i = 0; i < dry.zn().length; i++) {
            int d = dInDry[i] & 0xff;
            if (d >= 1 && d <= WALL_THICK) dry.zn()[i] = (byte) Zone.WALL.ordinal();
        }
        stampStreets(dry.zn(), dInDry, vMain, hMain);
        stampPlaza(dry.zn());
        // Passes a copy of required(), because subdivideAll sorts its list in place and removes
        // each requirement it places. It uses the seed mix(hh ^ 0x77L), the same as the final pass
        // further down.
        List<Lot> occupied = subdivideAll(dry.zn(), rx0, rx1, rz0, rz1, new ArrayList<>(required(town, rank)),
                wantedVariety(c.faction().toFactionId()), mix(hh ^ 0x77L));
        int[] insT = new int[nCols], insB = new int[nCols], insL = new int[nRows], insR = new int[nRows];
        for (int ci = 0; ci < nCols; ci++) {
            int colX0 = rx0 + ci * CELL, colX1 = Math.min(rx1, rx0 + (ci + 1) * CELL - 1);
            // Each ragged inset is cut back to the deepest strip that misses every dry-pass lot.
            // Trimming the hull therefore never cuts into ground the packer could already fill.
            insT[ci] = safeInset(rawT[ci], occupied, true, colX0, colX1, rz0, rz1, true);
            insB[ci] = safeInset(rawB[ci], occupied, true, colX0, colX1, rz0, rz1, false);
        }
        for (int cj = 0; cj < nRows; cj++) {
            int rowZ0 = rz0 + cj * CELL, rowZ1 = Math.min(rz1, rz0 + (cj + 1) * CELL - 1);
            insL[cj] = safeInset(rawL[cj], occupied, false, rowZ0, rowZ1, rx0, rx1, true);
            insR[cj] = safeInset(rawR[cj], occupied, false, rowZ0, rowZ1, rx0, rx1, false);
        }
        // No insets on the columns and rows through the plaza.
        int pcx = clampInt((plazaX - rx0) / CELL, 0, nCols - 1), pcz = clampInt((plazaZ - rz0) / CELL, 0, nRows - 1);
        // Clears the insets on the plaza's cell column and row and one cell either side. The main
        // streets then always reach the hull edge at full width.
        for (int d = -1; d <= 1; d++) {
            int ci = clampInt(pcx + d, 0, nCols - 1), cj = clampInt(pcz + d, 0, nRows - 1);
            insT[ci] = 0; insB[ci] = 0; insL[cj] = 0; insR[cj] = 0;
        }
        YardRaster fin = rasterizeYard(nCols, nRows, rx0, rx1, rz0, rz1, insT, insB, insL, insR);
        byte[] zn = fin.zn();
        byte[] dIn = chamfer(fin.inside(), w, h, true);
        // dOut must be built before carveGate runs, because the approach probe calls cityGroundY
        // and that reads distOut. reliefMap is still null at that point, so relief() returns 0 and
        // the probe compares against flatY alone.
        this.dIn = dIn;
        dOut = chamfer(fin.inside(), w, h, false);
        List<Gate> gs = new ArrayList<>();
        List<int[]> st = new ArrayList<>(4), wt = new ArrayList<>();
        List<int[]> wtw = new ArrayList<>();     // watchtowers carved into the wall
        List<int[]> climbList = new ArrayList<>();
        int ccx = (rx0 + rx1) / 2, ccz = (rz0 + rz1) / 2;
        int maxT = Math.max(rx1 - rx0, rz1 - rz0);

        // The wall band: the outer WALL_THICK rings of the hull, towns only.
        if (town) for (int i = 0; i < zn.length; i++) {
                int d = dIn[i] & 0xff;
                if (d >= 1 && d <= WALL_THICK) zn[i] = (byte) Zone.WALL.ordinal();
            }

        // zone and zn are the same array. zoneAt, innerDirectionAny and the tower and climb
        // searches below therefore see every cell carved after this line.
        zone = zn;
        stampStreets(zn, dIn, vMain, hMain);
        stampPlaza(zn);

        // Civic buildings first: barracks, and a keep tower unless the faction is robotic.
        List<Lot> civicLots = new ArrayList<>();
        if (town) {
            List<Req> civic = new ArrayList<>();
            civic.add(new Req("barak", padLong("barak"), -1, false));
            if (!c.faction().toFactionId().isRobotFaction())
                civic.add(new Req("tower", padLong("tower"), -1, false));
            placeLeftoverReqs(zn, civic, civicLots, mix(hh ^ 0xc171cL));
            // Civic lots become RESERVED. Later packing needs YARD under a lot (lotClear),
            // freePrefix counts only YARD, and carveStreets treats RESERVED as blocked.
            for (Lot l : civicLots) for (int x = l.x0(); x <= l.x1(); x++)
                for (int z = l.z0(); z <= l.z1(); z++) if (zoneRaw(zn, x, z) == Zone.YARD) setZone(zn, x, z, Zone.RESERVED);
        }

        if (town) {
            for (Direction side : gateSides) {
                Gate g = carveGate(zn, side, tdf, c.flatY());
                if (g != null) gs.add(g);
            }
            if (gs.isEmpty()) {
                // Fallback gate on the east side.
                Gate g = carveGate(zn, Direction.EAST, tdf, c.flatY());
                if (g != null) gs.add(g);
            }
            // Scorpion towers: on the wall along the four diagonals from the centre.
            for (int[] d : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
                int hit = -1;
                // The ray steps about 0.707 on each axis per t. Gate and tower cells are not WALL,
                // so a ray through a gate passes them and finds wall further on, or none.
                for (int t = 6; t <= maxT; t++)
                    if (zoneAt(ccx + (int) Math.round(t * 0.7071 * d[0]),
                            ccz + (int) Math.round(t * 0.7071 * d[1])) == Zone.WALL) {
                        hit = t; break;
                    }
                // Needs a hit at least 12 out. mid, 3 steps past the innermost wall ring, puts the
                // tower inside the band.
                if (hit >= 12) {
                    int mid = hit + 3;
                    st.add(new int[]{ccx + (int) Math.round(mid * 0.7071 * d[0]),
                            ccz + (int) Math.round(mid * 0.7071 * d[1])});
                }
            }
            // Wall towers: sampled around the ring, kept apart from other towers and gates.
            int nSamples = Math.max(8, (int) ((halfX + halfZ) * 4 / 48.0));
            for (int i = 0; i < nSamples; i++) {
                double ang = 2 * Math.PI * i / nSamples + 0.4, cosA = Math.cos(ang), sinA = Math.sin(ang);
                int hit = -1;
                for (int t = 6; t <= maxT; t++) {
                    if (zoneAt(ccx + (int) Math.round(t * cosA),
                               ccz + (int) Math.round(t * sinA)) == Zone.WALL) { hit = t; break; }
                }
                if (hit < 12) continue;
                int mid = hit + 3;
                int tx = ccx + (int) Math.round(mid * cosA), tz = ccz + (int) Math.round(mid * sinA);
                boolean tooClose = false;
                // Wall towers keep 40 from scorpion towers and from each other, and 24 from gates.
                // They are only recorded here; carving is left to the consumer.
                for (int[] s : st) if (near(s, tx, tz, 40)) { tooClose = true; break; }
                for (int[] s : wt) if (near(s, tx, tz, 40)) { tooClose = true; break; }
                for (Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 24)) { tooClose = true; break; }
                if (!tooClose) wt.add(new int[]{tx, tz});
            }
            // Watchtowers: fewer samples, carved into the wall as TOWER zones.
            int nTowerSamples = Math.max(1, (int) ((halfX + halfZ) * 4 / 150.0));
            for (int i = 0; i < nTowerSamples; i++) {
                double ang = 2 * Math.PI * i / nTowerSamples + 1.9, cosA = Math.cos(ang), sinA = Math.sin(ang);
                int hit = -1;
                for (int t = 6; t <= maxT; t++) {
                    if (zoneAt(ccx + (int) Math.round(t * cosA),
                               ccz + (int) Math.round(t * sinA)) == Zone.WALL) { hit = t; break; }
                }
                if (hit < 12) continue;
                int mid = hit + 3;
                int tx = ccx + (int) Math.round(mid * cosA), tz = ccz + (int) Math.round(mid * sinA);
                boolean tooClose = false;
                for (int[] s : st) if (near(s, tx, tz, 50)) { tooClose = true; break; }
                for (int[] s : wt) if (near(s, tx, tz, 50)) { tooClose = true; break; }
                for (int[] s : wtw) if (near(s, tx, tz, 60)) { tooClose = true; break; }
                for (Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 30)) { tooClose = true; break; }
                if (!tooClose) {
                    // Unlike wall towers, watchtowers are carved into zn as TOWER, so later zoneAt
                    // calls, wall runs and bunker checks see them.
                    carveWatchtower(zn, ccx, ccz, cosA, sinA, mid);
                    wtw.add(new int[]{tx, tz});
                }
            }
            // Climbs: ramps up the inner wall face, up to CLIMBS_PER_SIDE per side.
            Direction[] climbSides = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
            for (Direction side : climbSides) {
                // odx and odz step outward toward this side, and pdx and pdz run along the wall.
                int odx = side.m_122429_(), odz = side.m_122431_(), pdx = odz != 0 ? 1 : 0, pdz = odx != 0 ? 1 : 0;
                int span = odx != 0 ? halfZ : halfX, made = 0;
                int lastOff = Integer.MIN_VALUE;  // most recent accepted climb this side; ≥ CLIMB_SPACING apart
                // The fractions are tried in this order, each on both sides of the centre. The
                // first two that pass every check are kept.
                for (double frac : new double[]{0.45, -0.45, 0.62, -0.62, 0.28, -0.28, 0.75, -0.75}) {
                    int off = (int) Math.round(span * frac);
                    int sx = ccx + pdx * off, sz = ccz + pdz * off;
                    int hit = -1;
                    for (int t = 6; t <= maxT; t++)
                        if (zoneAt(sx + odx * t, sz + odz * t) == Zone.WALL) { hit = t; break; }
                    // A hit closer than 14 leaves no room for a full ramp inward.
                    if (hit < 14) continue;
                    int tx = sx + odx * hit, tz = sz + odz * hit;
                    boolean tooClose = false;
                    for (int[] s : st) if (near(s, tx, tz, 20)) { tooClose = true; break; }
                    for (int[] s : wt) if (near(s, tx, tz, 20)) { tooClose = true; break; }
                    for (int[] s : wtw) if (near(s, tx, tz, 20)) { tooClose = true; break; }
                    for (Gate g : gs) if (near(new int[]{g.x(), g.z()}, tx, tz, 16)) { tooClose = true; break; }
                    if (tooClose) continue;
                    // Skip spots within ±5 along the run of a corner (inner direction changes).
                    Direction inDir = innerDirectionAny(tx, tz);
                    if (inDir == null) continue;
                    boolean cornerHere = false;
                    for (int k = -5; k <= 5 && !cornerHere; k++) {
                        if (k == 0) continue;
                        Direction nd = innerDirectionAny(tx + pdx * k, tz + pdz * k);
                        if (nd != null && nd != inDir) cornerHere = true;
                    }
                    if (cornerHere) continue;
                    // With at most two climbs per side, the one previously accepted is the only
                    // one to check.
                    if (lastOff != Integer.MIN_VALUE && Math.abs(off - lastOff) < CLIMB_SPACING) continue;
                    climbList.add(carveClimbCardinal(zn, sx, sz, odx, odz, pdx, pdz, hit));
                    lastOff = off;
                    if (++made >= CLIMBS_PER_SIDE) break;
                }
            }
        }
        // Villages leave every one of these lists empty.
        gates = Collections.unmodifiableList(gs); scorpionTowers = Collections.unmodifiableList(st);
        wallTowers = Collections.unmodifiableList(wt);
        climbs = Collections.unmodifiableList(climbList);

        // 8 compass waypoints just outside the hull, walked out from the plaza.
        int[][] wps = new int[8][2];
        int[][] dirs = {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};
        for (int d = 0; d < 8; d++) {
            int x = plazaX, z = plazaZ;
            // Walks diagonals one block on both axes per step, for at most 300 steps, stopping at
            // the first OUT cell or the raster edge. The waypoint is then set 5 further on.
            for (int k = 0; k < 300; k++) {
                int ix = x - minX, iz = z - minZ;
                if (ix < 0 || iz < 0 || ix >= w || iz >= h) break;
                if (zn[iz * w + ix] == (byte) Zone.OUT.ordinal()) break;
                x += dirs[d][0]; z += dirs[d][1];
            }
            wps[d][0] = x + dirs[d][0] * 5; wps[d][1] = z + dirs[d][1] * 5;
        }
        perimeterWps = wps;

        // Required buildings (barracks already placed as civic), then variety, then housing.
        List<Req> pending = new ArrayList<>(required(town, rank));
        List<String> wanted = wantedVariety(c.faction().toFactionId());
        List<Lot> built = new ArrayList<>(civicLots);
        // The barracks was placed with the civic lots above and must not be placed again.
        pending.removeIf(r -> "barak".equals(r.id()));
        built.addAll(subdivideAll(zn, rx0, rx1, rz0, rz1, pending, wanted, mix(hh ^ 0x77L)));
        placeLeftoverReqs(zn, pending, built, mix(hh ^ 0x99L));
        if (town) fillGapsWithHousing(zn, built, mix(hh ^ 0xf111L));

        // Streets carved from the plaza to the gates and to scattered targets between the lots.
        if (town) carveStreets(zn, built, mix(hh ^ 0x51L));
        // lots must be set before buildRelief, which reads this.lots to pin each lot to one level.
        lots = Collections.unmodifiableList(built);

        // Street cells on the CELL grid.
        List<int[]> streetPts = new ArrayList<>();
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            int wx = minX + x, wz = minZ + z;
            if (zn[z * w + x] == (byte) Zone.STREET.ordinal()
                    && (wx & (CELL - 1)) == 0 && (wz & (CELL - 1)) == 0) {
                streetPts.add(new int[]{wx, wz});
            }
        }
        streetSamples = Collections.unmodifiableList(streetPts);
        reliefMap = town ? buildRelief(
                zn, (int) Math.floorMod(mix(hh ^ 0x5e11L), 4096L),
                    (int) Math.floorMod(mix(hh ^ 0x5e22L), 4096L),
                    (int) Math.floorMod(mix(hh ^ 0x5e33L), 4096L), Math.max(halfX, halfZ)) : null;
    }

    /** Larger hull half-extent (raster half-size minus RASTER_EXT). */
    public int wallHalfExtent() {
        // (w - 1) / 2 is halfX + RASTER_EXT, so this returns the larger of halfX and halfZ.
        return Math.max((w - 1) / 2, (h - 1) / 2) - RASTER_EXT;
    }

    /** A spot on a ring around the plaza centre, outside the keep when there is one. */
    public int[] plazaSpot(int idx) {
        Lot keep = lotFor("tower");
        // Points on a spiral of angles 0.7 rad apart, just clear of the keep's larger half-side.
        int r = keep == null ? Math.max(2, plazaHalf - 2) : Math.max(keep.w(), keep.d()) / 2 + 2;
        double a = idx * 0.7;
        return new int[]{plazaX + (int) Math.round(Math.cos(a) * r),
                plazaZ + (int) Math.round(Math.sin(a) * r)};
    }

    // ── Required buildings ───────────────────────────────────────────────────

    @Nullable
    public Lot lotFor(String building) {
        for (Lot l : lots) if (building.equals(l.building())) return l;
        return null;
    }

    private record Req(String id, int pad, int shop, boolean nearGate) {}

    /** Footprint + 2 on each axis; 15×15 for an id without a catalogue stub. */
    private static int[] padDims(String id) {
        BuildingCatalog.Stub s = BuildingCatalog.stub(BuildingCatalog.resolve(id));
        // Pads are footprint + 2 on both axes; lots built from catalogue stubs elsewhere use w + 2
        // by l + 1.
        return s != null ? new int[]{s.w() + 2, s.l() + 2} : new int[]{15, 15};
    }

    /** The pad's long side. */
    private static int padLong(String id) { int[] d = padDims(id); return Math.max(d[0], d[1]); }

    private static List<Req> required(boolean town, int rank) {
        List<Req> out = new ArrayList<>();
        if (!town) {
            // A village only gets a bar.
            out.add(new Req("saloon_bar", padLong("saloon_bar"), ShopType.BARMAN.ordinal(), false));
            return out;
        }
        out.add(new Req("saloon_bar", padLong("saloon_bar"), ShopType.BARMAN.ordinal(), false));
        out.add(new Req("shop", padLong("shop"), ShopType.WEAPONS.ordinal(), false));
        out.add(new Req("shop", padLong("shop"), ShopType.ARMOR.ordinal(), false));
        out.add(new Req("shop", padLong("shop"), ShopType.BUILDING.ordinal(), false));
        out.add(new Req("shop", padLong("shop"), ShopType.MIXED.ordinal(), false));
        // The barracks is placed first in the list. subdivideAll re-sorts the list by pad size
        // anyway.
        out.add(0, new Req("barak", padLong("barak"), -1, false));
        return out;
    }

    private int villageHouseBudget() {
        // Seeded by the centre only, giving 1 to 3 houses per village.
        return 1 + (int) Math.floorMod(mix(((long) city.cx() << 32) ^ city.cz()) >> 11, 3);
    }

    private static int countHouses(List<Lot> lots) {
        int n = 0; for (Lot l : lots) if (l.building() == null && l.shop() < 0) n++;
        return n;
    }

    private List<String> wantedVariety(FactionId faction) {
        if (!city.town()) return new ArrayList<>();
        return wantedVarietyStatic(faction);
    }

    /** Extra buildings a town wants; none for robot factions. */
    private static List<String> wantedVarietyStatic(FactionId faction) {
        return faction.isRobotFaction()
                ? new ArrayList<>()
                : new ArrayList<>(List.of("tower", "ulitka", "laba"));
    }

    // ── Packing ──────────────────────────────────────────────────────────────

    /** A rectangular area to pack lots into. */
	private record Block(int x0, int z0, int x1, int z1) {
		int w() { return x1 - x0 + 1; }
		int d() { return z1 - z0 + 1; }
	}

    /** Main yard: four quadrants around the plaza packed with lots; towns then pack leftover
     * empty pockets, up to three passes. */
    private List<Lot> subdivideAll(
            byte[] zn, int rx0, int rx1, int rz0, int rz1,
            List<Req> reqs, List<String> wanted, long seed) {
        List<Lot> out = new ArrayList<>();
            int mg = blockMargin(city.town());
        int mx0 = rx0 + mg, mx1 = rx1 - mg, mz0 = rz0 + mg, mz1 = rz1 - mg;
        // A half of 2 leaves a 5-wide cross around the plaza, matching the main streets'
        // half-width of 2 in vMain and hMain.
        int half = 2;
        int[][] quads = {
                {mx0, mz0, plazaX - half - 1, plazaZ - half - 1},
                {plazaX + half + 1, mz0, mx1, plazaZ - half - 1},
                {mx0, plazaZ + half + 1, plazaX - half - 1, mz1},
                {plazaX + half + 1, plazaZ + half + 1, mx1, mz1}
        };
        // Longest first.
        reqs.sort((a, b) -> Integer.compare(padLong(b.id()), padLong(a.id())));
        long s = seed;
        for (int[] q : quads) {
            s = mix(s);
            // Quadrants narrower than CELL on either axis are skipped.
            if (q[2] - q[0] + 1 < CELL || q[3] - q[1] + 1 < CELL) continue;
            packQuadrant(zn, new Block(q[0], q[1], q[2], q[3]), reqs, wanted, out, s, 0);
        }
        if (city.town()) {
            for (int pass = 0; pass < 3; pass++) {
                List<Block> holes = findEmptyPockets(zn, out, rx0, rx1, rz0, rz1);
                if (holes.isEmpty()) break;
                int before = out.size();
                for (Block hole : holes) {
                    s = mix(s);
                    packQuadrant(zn, hole, reqs, wanted, out, s, 0);
                }
                // Up to 3 passes, stopping when there are no pockets or a pass places nothing.
                if (out.size() == before) break;
            }
        }
        return out;
    }

	/** Rectangles of free yard cells (on the CELL grid, clear of lots by SIDE_W) at least MIN_LOT_DEPTH a side. */
	private List<Block> findEmptyPockets(
			byte[] zn,
			List<Lot> lots, int rx0, int rx1, int rz0, int rz1) {
		int cols = Math.max(1, (rx1 - rx0 + 1) / CELL),
			rows = Math.max(1, (rz1 - rz0 + 1) / CELL);
		boolean[][] free = new boolean[rows][cols];
		for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
			// Each cell is judged by its centre texel and is free when it is yard and more than
			// SIDE_W from every lot.
			int x = rx0 + i * CELL + CELL / 2, z = rz0 + j * CELL + CELL / 2;
			if (zoneRaw(zn, x, z) != Zone.YARD) continue;
			boolean taken = false;
			for (Lot l : lots) if (x >= l.x0() - SIDE_W && x <= l.x1() + SIDE_W && z >= l.z0() - SIDE_W && z <= l.z1() + SIDE_W) { taken = true; break; }
			free[j][i] = !taken;
		}
		// Grow each free cell run into a rectangle of cells.
		boolean[][] used = new boolean[rows][cols];
		List<Block> out = new ArrayList<>();
		for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
				if (!free[j][i] || used[j][i]) continue;
				// Greedy growth: take the free run to the right, then extend down while the whole
				// width stays free. Cells are marked used even when the rectangle is too small, so
				// they are not retried.
				int w; for (w = 0; i + w < cols && free[j][i + w] && !used[j][i + w]; w++) {}
				int d;
				grow:
				for (d = 1; j + d < rows; d++) {
					for (int k = 0; k < w; k++) if (!free[j + d][i + k] || used[j + d][i + k]) break grow;
				}
				for (int jj = j; jj < j + d; jj++) for (int ii = i; ii < i + w; ii++) used[jj][ii] = true;
				// With CELL 8 and MIN_LOT_DEPTH 14, a pocket needs at least 2 cells each way.
				if (w * CELL >= MIN_LOT_DEPTH && d * CELL >= MIN_LOT_DEPTH)
					out.add(new Block(rx0 + i * CELL, rz0 + j * CELL,
							rx0 + (i + w) * CELL - 1, rz0 + (j + d) * CELL - 1));
			}
		return out;
	}

    /**
     * Pack one block in rows: required buildings first, then wanted variety, then housing.
     * Each filled row gets a street band below it; shallow lots leave pockets that are packed
     * one level deep.
     */
    private void packQuadrant(byte[] zn, Block b,
							  List<Req> reqs, List<String> wanted,
							  List<Lot> out, long seed, int level) {
        long s = seed;
        int houseBudget = city.town() ? Integer.MAX_VALUE : villageHouseBudget();
        List<String> pool = BuildingCatalog.residentialPool(city.faction().toFactionId());
		List<Block> pockets = new ArrayList<>();
		for (int rowZ0 = b.z0(); rowZ0 + MIN_LOT_DEPTH - 1 <= b.z1(); ) {
		int cursorX = b.x0();
		int rowDepth = 0;
		boolean placedInRow = false;
		while (true) {
			int remainW = b.x1() - cursorX + 1;
			// The first lot in a row sets the row depth, and every later lot must fit within it.
			int remainD = rowDepth > 0 ? rowDepth : b.z1() - rowZ0 + 1;
			if (remainW < MIN_LOT_DEPTH || remainD < MIN_LOT_DEPTH) break;
			Req chosen = null;
			int padW = 0;
			int padD = 0;
			for (Req rq : reqs) {
				int[] d = padDims(rq.id());
				// Each requirement is tried upright, then turned. The first one that fits wins,
				// which after sorting is the longest.
				if (d[0] <= remainW && d[1] <= remainD) { chosen = rq; padW = d[0]; padD = d[1]; break; }
				if (d[1] <= remainW && d[0] <= remainD) { chosen = rq; padW = d[1]; padD = d[0]; break; }
			}
			String wantedId = null;
			int lw;
			int ld;
			if (chosen != null) {
				lw = padW;
				ld = padD;
			} else if (countHouses(out) < houseBudget
					&& (wantedId = pickWanted(wanted, remainD, remainW)) != null) {
				BuildingCatalog.Stub st = BuildingCatalog.stub(wantedId);
				// Catalogue lots are w + 2 along by l + 1 deep, turned when the upright form does
				// not fit.
				if (st.w() + 2 <= remainW && st.l() + 1 <= remainD) {
					lw = st.w() + 2;
					ld = st.l() + 1;
				} else {
					lw = st.l() + 2;
					ld = st.w() + 1;
				}
			} else {
				// Only villages have a finite budget. Towns always continue to the lot-size pick.
				if (countHouses(out) >= houseBudget) break;
				int[] fp = pickLotSize(remainD, remainW, s, pool, rowDepth > 0);
				s = mix(s);
				if (fp == null) break;
				lw = fp[0];
				ld = fp[1];
			}
			Lot lot = new Lot(cursorX, rowZ0, cursorX + lw - 1, rowZ0 + ld - 1,
					Direction.SOUTH, mix(s),
					chosen != null ? chosen.shop : -1, chosen != null ? chosen.id : null);
			if (lotClear(zn, lot)) {
				out.add(lot);
				if (chosen != null) reqs.remove(chosen);
				if (wantedId != null) wanted.remove(wantedId);
				placedInRow = true;
				if (rowDepth == 0) rowDepth = ld;
				else if (ld < rowDepth - SIDE_W - MIN_LOT_DEPTH + 1)
					pockets.add(new Block(cursorX, rowZ0 + ld + SIDE_W,
							cursorX + lw - 1, rowZ0 + rowDepth - 1));
				cursorX += lw + SIDE_W;
			} else {
				// A blocked spot advances one cell and tries again.
				cursorX += CELL;
			}
		}
		if (!placedInRow) {
			// An empty row moves down 17, which is MIN_LOT_DEPTH plus SIDE_W.
			rowZ0 += MIN_LOT_DEPTH + SIDE_W;
		} else {
			stampStreetBand(zn, b.x0(), b.x1(), rowZ0 + rowDepth,
					rowZ0 + rowDepth + SIDE_W - 1, false);
			rowZ0 += rowDepth + SIDE_W;
		}
	}
		// Pockets behind shallow lots, one level deep only.
		if (level == 0) for (Block p : pockets) {
			if (p.w() >= MIN_LOT_DEPTH && p.d() >= MIN_LOT_DEPTH) {
				s = mix(s);
				packQuadrant(zn, p, reqs, wanted, out, s, level + 1);
			}
		}
    }

    private void placeLeftoverReqs(byte[] zn, List<Req> reqs, List<Lot> out, long seed) {
        if (reqs.isEmpty()) return;
        long s = seed;
        int[] sum = freePrefix(zn, out);
        for (Iterator<Req> it = reqs.iterator(); it.hasNext(); ) {
            Req rq = it.next();
            int[] d = padDims(rq.id);
            Lot got = null;
            toward: {
                // Street frontage preferred, then anywhere; both orientations.
                for (boolean needStreet : new boolean[]{true, false}) {
                    got = scanFreeRect(zn, sum, d[0], d[1], rq, needStreet, s);
                    if (got == null && d[0] != d[1])
                        got = scanFreeRect(zn, sum, d[1], d[0], rq, needStreet, s);
                    if (got != null) break toward;
                }
            }
            // The prefix sums are rebuilt after each placement so the next search sees the new
            // lot. Unplaced requirements stay in the list.
            if (got != null) { out.add(got); it.remove(); s = mix(s);
                sum = freePrefix(zn, out); }
        }
    }

    /** 2D inclusive prefix-sum of free texels (yard minus placed lots). */
    private int[] freePrefix(byte[] zn, List<Lot> placed) {
        byte[] free = new byte[w * h];
        for (int i = 0; i < zn.length; i++)
            free[i] = (byte) (zn[i] == (byte) Zone.YARD.ordinal() ? 1 : 0);
        for (Lot l : placed)
            for (int z = Math.max(l.z0(), minZ); z <= Math.min(l.z1(), minZ + h - 1); z++)
                for (int x = Math.max(l.x0(), minX); x <= Math.min(l.x1(), minX + w - 1); x++)
                    free[(z - minZ) * w + (x - minX)] = 0;
        // One extra zero row and column, so freeCount needs no bounds checks.
        int[] sum = new int[(w + 1) * (h + 1)];
        int W = w + 1;
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++)
            sum[(z + 1) * W + (x + 1)] = free[z * w + x]
                    + sum[z * W + (x + 1)] + sum[(z + 1) * W + x] - sum[z * W + x];
        return sum;
    }

    private int freeCount(int[] sum, int x, int z, int pw, int pd) {
        int W = w + 1;
        // Inclusion-exclusion over the half-open box [x, x + pw) by [z, z + pd) in raster
        // coordinates.
        return sum[(z + pd) * W + x + pw] - sum[z * W + x + pw]
                - sum[(z + pd) * W + x] + sum[z * W + x];
    }

    /** First all-free rect in row-major order on a step-2 grid, optionally requiring street frontage. */
    @Nullable
    private Lot scanFreeRect(byte[] zn, int[] sum, int pw, int pd, Req rq, boolean needStreet, long s) {
        int need = pw * pd;
        // Raster coordinates on a step-2 grid. The first hit in row-major order is the
        // northernmost, then the westernmost.
        for (int z = 0; z + pd <= h; z += 2) for (int x = 0; x + pw <= w; x += 2) {
            if (freeCount(sum, x, z, pw, pd) != need) continue;
            int wx = minX + x, wz = minZ + z;
            Lot cand = new Lot(wx, wz, wx + pw - 1, wz + pd - 1,
                    frontToward(wx + pw / 2, wz + pd / 2), mix(s ^ ((long) wx << 24) ^ wz),
                    rq.shop, rq.id);
            if (!needStreet || nearStreet(zn, cand)) return cand;
        }
        return null;
    }

    /**
     * Fill remaining free yard with housing, largest footprint first, street frontage preferred;
     * at most 24 per building id and 60 in total.
     */
    private void fillGapsWithHousing(byte[] zn, List<Lot> built, long seed) {
        List<String> pool = new ArrayList<>(BuildingCatalog.residentialPool(city.faction().toFactionId()));
        // Largest housing first.
        pool.sort((a, b) -> {
            BuildingCatalog.Stub sa = BuildingCatalog.stub(BuildingCatalog.resolve(a));
            BuildingCatalog.Stub sb = BuildingCatalog.stub(BuildingCatalog.resolve(b));
            // Ids without a stub sort as area 0, after every other id.
            int wa = sa == null ? 0 : sa.w() * sa.l(), wb = sb == null ? 0 : sb.w() * sb.l();
            return Integer.compare(wb, wa);
        });
        long s = seed;
        int addedTotal = 0;
        for (String id : pool) for (int guard = 0; guard < 24; guard++) {
            int[] sum = freePrefix(zn, built);
            Req rq = new Req(id, padLong(id), -1, false);
            int[] d = padDims(id);
            Lot got = null;
            toward: {
                for (boolean needStreet : new boolean[]{true, false}) {
                    got = scanFreeRect(zn, sum, d[0], d[1], rq, needStreet, s);
                    if (got == null && d[0] != d[1])
                        got = scanFreeRect(zn, sum, d[1], d[0], rq, needStreet, s);
                    if (got != null) break toward;
                }
            }
            if (got == null) break;
            built.add(got); s = mix(s);
            // Stops after 60 lots in total, and each id stops at 24 or at its first failed fit.
            if (++addedTotal >= 60) return;
        }
    }

    /**
     * Carve 3-wide streets along BFS paths through the free ground from the plaza to each gate
     * and to 32 seeded targets spread around the plaza.
     */
    private void carveStreets(byte[] zn, List<Lot> built, long seed) {
        int n = w * h;
        boolean[] free = new boolean[n];
        for (int i = 0; i < n; i++) {
            Zone z = ZONES[zn[i]];
            // GATE counts as free so paths reach the gates. Lots, RESERVED, wall and tower are
            // blocked.
            free[i] = z == Zone.YARD || z == Zone.STREET || z == Zone.PLAZA || z == Zone.GATE;
        }
        for (Lot l : built)
            for (int z = Math.max(l.z0(), minZ); z <= Math.min(l.z1(), minZ + h - 1); z++)
                for (int x = Math.max(l.x0(), minX); x <= Math.min(l.x1(), minX + w - 1); x++)
                    free[(z - minZ) * w + (x - minX)] = false;

        int start = (plazaZ - minZ) * w + (plazaX - minX);
        // No streets are carved when the plaza centre is not free ground.
        if (start < 0 || start >= n || !free[start]) return;

        // BFS predecessor map over the free ground from the plaza.
        int[] prev = new int[n];
        // -2 marks unvisited and -1 the root. Each cell is queued at most once, so a queue of size
        // n is enough.
        Arrays.fill(prev, -2);
        prev[start] = -1;
        int[] queue = new int[n];
        int qh = 0, qt = 0;
        queue[qt++] = start;
        while (qh < qt) {
            int cur = queue[qh++];
            int cx = cur % w, cz = cur / w;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = cx + d[0], nz = cz + d[1];
                if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                int ni = nz * w + nx;
                if (prev[ni] != -2 || !free[ni]) continue;
                prev[ni] = cur;
                queue[qt++] = ni;
            }
        }

        // Targets: just inside each gate, then two rings of seeded rays around the plaza.
        List<int[]> targets = new ArrayList<>();
        for (Gate g : gates) {
            // The target sits 3 cells inside each gate.
            int gx = g.x() - g.dir().m_122429_() * 3;
            int gz = g.z() - g.dir().m_122431_() * 3;
            targets.add(new int[]{gx, gz});
        }
        long s2 = seed;
        int RAYS = 16;
        for (int k = 0; k < RAYS * 2; k++) {
            double a = 2 * Math.PI * (k % RAYS) / RAYS + (mix(s2 = mix(s2)) & 0xffL) / 255.0 * 0.5;
            // The first 16 rays reach 0.58 to 0.88 of the raster half-size and the next 16 reach
            // 0.30 to 0.60. The raster half-size includes RASTER_EXT.
            double rr = (k < RAYS ? 0.58 : 0.30) + (mix(s2 = mix(s2)) & 0xffL) / 255.0 * 0.30;
            targets.add(new int[]{plazaX + (int) (Math.cos(a) * (w / 2.0) * rr),
                    plazaZ + (int) (Math.sin(a) * (h / 2.0) * rr)});
        }
        int half = SIDE_W / 2;
        for (int[] t : targets) {
            int ix = t[0] - minX, iz = t[1] - minZ;
            if (ix < 0 || iz < 0 || ix >= w || iz >= h) continue;
            int cur = iz * w + ix;
            if (prev[cur] == -2) {
                // Unreached target: snap to the nearest reached cell within 12.
                int best = -1, bestD = Integer.MAX_VALUE;
                // Searches square rings of growing size and takes the closest reached cell in the
                // first ring that has one, up to 12 out.
                for (int r = 1; r <= 12 && best < 0; r++) for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                    int jx = ix + dx, jz = iz + dz;
                    if (jx < 0 || jz < 0 || jx >= w || jz >= h || prev[jz * w + jx] == -2) continue;
                    int dd = dx * dx + dz * dz;
                    if (dd < bestD) { bestD = dd; best = jz * w + jx; }
                }
                if (best < 0) continue;
                cur = best;
            }
            for (; cur >= 0; cur = prev[cur]) {
                int cx = cur % w, cz = cur / w;
                for (int dz = -half; dz <= half; dz++) for (int dx = -half; dx <= half; dx++) {
                    int jx = cx + dx, jz = cz + dz;
                    if (jx < 0 || jz < 0 || jx >= w || jz >= h) continue;
                    int j = jz * w + jx;
                    // The brush is 3 by 3 and only converts free YARD, so plaza, gate, lot and
                    // existing street cells keep their zone.
                    if (free[j] && zn[j] == (byte) Zone.YARD.ordinal()) zn[j] = (byte) Zone.STREET.ordinal();
                }
            }
        }
    }

    /** True when the ring two cells outside {@code l} touches a street, plaza or gate cell. */
    private boolean nearStreet(byte[] zn, Lot l) {
        for (int x = l.x0() - 2; x <= l.x1() + 2; x++)
            for (int z = l.z0() - 2; z <= l.z1() + 2; z++) {
                // Skips everything strictly inside the ring, so only cells exactly 2 out are
                // tested.
                if (x > l.x0() - 2 && x < l.x1() + 2
                        && z > l.z0() - 2 && z < l.z1() + 2) continue;
                Zone zz = zoneRaw(zn, x, z);
                if (zz == Zone.STREET || zz == Zone.PLAZA || zz == Zone.GATE) return true;
            }
        return false;
    }

    /** Door toward the plaza from footprint centre (lx, lz), by the dominant axis. */
    private Direction frontToward(int lx, int lz) {
        int dx = plazaX - lx, dz = plazaZ - lz;
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
        // Ties go to the Z axis.
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Nullable
    private String pickWanted(List<String> wanted, int maxDeep, int maxAlong) {
        for (String id : wanted) {
            BuildingCatalog.Stub st = BuildingCatalog.stub(id);
            if (st == null) continue;
            if (st.w() + 2 <= maxAlong && st.l() + 1 <= maxDeep) return id;
            if (st.l() + 2 <= maxAlong && st.w() + 1 <= maxDeep) return id;
        }
        return null;
    }

    private void stampStreetBand(byte[] zn, int a0, int a1, int b0, int b1, boolean vertical) {
        for (int p = a0; p <= a1; p++) for (int q = b0; q <= b1; q++) {
            int x = vertical ? p : q, z = vertical ? q : p;
            int ix = x - minX, iz = z - minZ;
            if (ix >= 0 && iz >= 0 && ix < w && iz < h && zn[iz * w + ix] == (byte) Zone.YARD.ordinal()) {
                zn[iz * w + ix] = (byte) Zone.STREET.ordinal();
            }
        }
    }

    /** Seeded per-cell edge insets (0 or 1, capped at {@code cap}) in runs of 4–7 cells. */
    private static int[] raggedInsets(int n, int cap, long seed) {
        int[] out = new int[n];
        long s = seed;
        for (int i = 0; i < n; ) {
            s = mix(s);
            // A low byte under 168 gives 0, about two thirds of runs. Every other run gives 1,
            // limited by cap.
            int val = Math.min(cap, (s & 0xffL) < 168 ? 0 : 1);
            // Runs are 4 to 7 cells long.
            s = mix(s); int runLen = 4 + (int) Math.floorMod(s >>> 8, 4L);
            for (int k = 0; k < runLen && i < n; k++, i++) out[i] = val;
        }
        return out;
    }

    private record YardRaster(byte[] zn, boolean[] inside) {}

    /** Rasterize inset blocks + silhouette — shared by dry pre-pass and final raster. */
    private YardRaster rasterizeYard(
            int nCols, int nRows,
            int rx0, int rx1, int rz0, int rz1,
            int[] insT, int[] insB, int[] insL, int[] insR) {
        byte[] zn = new byte[w * h];
        boolean[] inside = new boolean[w * h];
        for (int z = 0; z < h; z++) { int wz = minZ + z; for (int x = 0; x < w; x++) { int wx = minX + x;
            if (wx < rx0 || wx > rx1 || wz < rz0 || wz > rz1) continue;
            // The last column and row absorb any partial cell left over at the far edge.
            int ci = Math.min((wx - rx0) / CELL, nCols - 1), cj = Math.min((wz - rz0) / CELL, nRows - 1);
            boolean in = cj >= insT[ci] && cj <= nRows - 1 - insB[ci]
                      && ci >= insL[cj] && ci <= nCols - 1 - insR[cj];
            // Hull texels must also pass the silhouette test, so the silhouette can only remove
            // ground from the inset box.
            if (in && !inSilhouette(wx, wz, rx0, rx1, rz0, rz1)) in = false;
            if (in) { inside[z * w + x] = true; zn[z * w + x] = (byte) Zone.YARD.ordinal(); }
        } }
        return new YardRaster(zn, inside);
    }

    private static boolean insidePolygon(double nx, double nz, int sides, double rot) {
        // An apothem above 1 means the bounding box clips the polygon; the half-planes only trim
        // its corners.
        double r = 1.18;
        for (int k = 0; k < sides; k++) {
            double a = rot + k * (2 * Math.PI / sides);
            if (nx * Math.cos(a) + nz * Math.sin(a) > r) return false;
        }
        return true;
    }

    /** Seeded pick from the faction's silhouette palette; villages are always RECT. */
    private static Silhouette pickSilhouette(CitySites.City c, boolean town, long h) {
        if (!town) return Silhouette.RECT;
        Silhouette[] palette = switch (c.faction().toFactionId()) {
            case HOLY_NATION -> new Silhouette[]{Silhouette.PENTAGON, Silhouette.CROSS, Silhouette.HEXAGON};
            case SHEK_KINGDOM -> new Silhouette[]{Silhouette.TEETH, Silhouette.WEDGE, Silhouette.ARROW};
            case UNITED_CITIES -> new Silhouette[]{Silhouette.TWIN, Silhouette.RECT, Silhouette.OVAL};
            case HIVE_SWARM, SOUTHERN_HIVE, WESTERN_HIVE -> new Silhouette[]{Silhouette.HEXAGON, Silhouette.LOBES, Silhouette.OVAL};
            case SKELETON_KNIGHTS, SECOND_EMPIRE -> new Silhouette[]{Silhouette.SPIRAL, Silhouette.HEXAGON, Silhouette.PENTAGON};
            case TECH_HUNTERS -> new Silhouette[]{Silhouette.HORSESHOE, Silhouette.ELL, Silhouette.OVAL};
            case TRADERS_GUILD -> new Silhouette[]{Silhouette.CROSS, Silhouette.RECT, Silhouette.TWIN};
            case DUST_BANDITS, HOLY_NATION_OUTLAWS, SLAVE_TRADERS, BERSERKERS -> new Silhouette[]{Silhouette.ELL, Silhouette.TRIANGLE, Silhouette.WEDGE};
            case CANNIBALS, FOGMEN -> new Silhouette[]{Silhouette.LOBES, Silhouette.OVAL, Silhouette.HORSESHOE};
            case NOMADS, SWAMPERS, DEADCAT -> new Silhouette[]{Silhouette.HORSESHOE, Silhouette.OVAL, Silhouette.ELL};
            case TRADE_NINJAS -> new Silhouette[]{Silhouette.ELL, Silhouette.TRIANGLE, Silhouette.HORSESHOE};
            default -> new Silhouette[]{Silhouette.OVAL, Silhouette.RECT, Silhouette.TRIANGLE};
        };
        // Villages never reach the faction palette.
        return palette[Math.floorMod(h >> 7, palette.length)];
    }

    private boolean inSilhouette(int wx, int wz, int rx0, int rx1, int rz0, int rz1) {
        double halfX = (rx1 - rx0) / 2.0, halfZ = (rz1 - rz0) / 2.0;
        double mx = (rx0 + rx1) / 2.0, mz = (rz0 + rz1) / 2.0;
        // Coordinates are normalised to ±1 at the box edges. max(1, …) avoids division by zero on
        // a one-cell box.
        double nx = (wx - mx) / Math.max(1, halfX), nz = (wz - mz) / Math.max(1, halfZ);
        return switch (silhouette) {
            case RECT -> true;
            // A radius above 1 lets the ellipse run past the box edges, so only the corners are
            // cut.
            case OVAL -> nx * nx + nz * nz <= 1.20;
            case WEDGE -> Math.abs(nx) <= 1.0 - 0.38 * ((nz + 1.0) / 2.0);
            case TWIN -> {
                boolean splitAlongZ = halfZ >= halfX;
                double along = splitAlongZ ? nz : nx, across = splitAlongZ ? nx : nz;
                // Removes a band across the middle except a neck 0.20 wide, so the two lobes stay
                // joined.
                yield Math.abs(along) >= 0.26 || Math.abs(across) <= 0.20;
            }
            case PENTAGON -> insidePolygon(nx, nz, 5, 0.0);
            case HEXAGON -> insidePolygon(nx, nz, 6, 0.5);
			case DIAMOND -> Math.abs(nx) + Math.abs(nz) <= 1.45;
			case TRIANGLE -> insidePolygon(nx, nz, 3, 0.0);
			case LONG -> {
				boolean alongZ = halfZ >= halfX;
				double across = alongZ ? nx : nz;
				yield Math.abs(across) <= 0.78;
			}
			case ARROW -> {
				double t = (nz + 1.0) / 2.0;
				yield Math.abs(nx) <= 1.0 - 0.5 * t * t;
			}
			case ELL -> !(nx > 0.28 && nz > 0.28);
			case CRESCENT -> {
				double d = Math.hypot(nx, nz + 0.78);
				// A disc with a bite of radius 0.62 centred at (0, -0.78).
				yield nx * nx + nz * nz <= 1.15 && d > 0.62;
			}
			case HORSESHOE -> {
				double r = Math.hypot(nx, nz);
				// A notch opens toward +z, 0.30 either side of the axis.
				yield r <= 1.15 && !(nz > 0.42 && Math.abs(nx) < 0.30);
			}
			case CROSS -> Math.abs(nx) <= 0.62 || Math.abs(nz) <= 0.62;
			case LOBES -> {
				boolean in = false;
				for (int k = 0; k < 3; k++) {
					double a = k * 2.0944;
					double cx = Math.cos(a) * 0.52, cz = Math.sin(a) * 0.52;
					// Three discs of radius 0.78, centred 0.52 out at 0°, 120° and 240°.
					if (Math.hypot(nx - cx, nz - cz) <= 0.78) { in = true; break; }
				}
				yield in;
			}
			case DOUBLE_RING -> {
				double r = Math.hypot(nx, nz);
				// The inner disc is cut off from the ring by the gap between 0.55 and 0.72.
				yield r <= 0.55 || (r >= 0.72 && r <= 1.15);
			}
			case SPIRAL -> {
				double r = Math.hypot(nx, nz);
				if (r > 1.15) yield false;
				double a = Math.atan2(nz, nx);
				double arm = Math.sin(a * 2.0 + r * 5.0);
				// The centre disc stays whole, and two spiral grooves are cut where the sine falls
				// below -0.75.
				yield r < 0.45 || arm > -0.75;
			}
			case TERRACE -> {
				// Three steps along z, narrowing toward +z.
				double t = (nz + 1.0) / 2.0;
				int step = (int) Math.min(2, t * 3.0);
				// Half-widths are 1.08, 0.96 and 0.84 per step. Thin gaps fall where t * 3 is near
				// a whole number.
				double halfWidth = 1.08 - step * 0.12;
				boolean gap = (Math.abs(t * 3.0 - Math.round(t * 3.0)) < 0.015);
				yield !gap && Math.abs(nx) <= halfWidth;
			}
			case TEETH -> {
				double a = Math.atan2(nz, nx), r = Math.hypot(nx, nz);
				yield r <= 1.06 + 0.14 * Math.cos(a * 6.0);
			}
			case SHARD -> {
				// A thin diagonal crack cut through a disc.
				double crack = Math.abs(nx * 0.7 + nz * 0.7);
				// The band where nx ≈ -nz is removed, except near the nx ≈ nz line, which keeps a
				// bridge across the centre.
				yield nx * nx + nz * nz <= 1.15 && (crack > 0.10 || Math.abs(nx - nz) < 0.22);
			}
		};
    }

	private void stampPlaza(byte[] zn) {
		for (int z = 0; z < h; z++) { int wz = minZ + z;
			for (int x = 0; x < w; x++) { int i = z * w + x;
				if (zn[i] != (byte) Zone.YARD.ordinal()) continue;
				int wx = minX + x;
				// Runs after stampStreets and only converts YARD, so main streets keep their zone
				// through the plaza.
				if (Math.abs(wx - plazaX) <= plazaHalf && Math.abs(wz - plazaZ) <= plazaHalf)
					zn[i] = (byte) Zone.PLAZA.ordinal();
			} }
	}

	private void stampStreets(
			byte[] zn, byte[] dIn,
			List<int[]> vStreets, List<int[]> hStreets) {
		for (int z = 0; z < h; z++) { int wz = minZ + z;
			for (int x = 0; x < w; x++) { int i = z * w + x;
				// Only yard deeper than the wall band becomes street. Each entry is {centre,
				// half-width}.
				if (zn[i] != (byte) Zone.YARD.ordinal() || (dIn[i] & 0xff) <= WALL_THICK) continue;
				int wx = minX + x;
				boolean street = false;
				for (int[] s : vStreets) if (Math.abs(wx - s[0]) <= s[1]) { street = true; break; }
				if (!street) for (int[] s : hStreets) if (Math.abs(wz - s[0]) <= s[1]) { street = true; break; }
				if (street) zn[i] = (byte) Zone.STREET.ordinal();
			} }
	}

	/** Largest inset depth up to {@code desired} cells whose strip overlaps none of the occupied lots. */
	private static int safeInset(int desired,
			List<Lot> occupied,
			boolean edgeAxisX, int fixLo, int fixHi,
			int edgeLo, int edgeHi, boolean fromLo) {
		for (int k = desired; k >= 1; k--) {
			// A strip k cells deep at the low or high end of the edge axis, tested against lots
			// overlapping this column or row.
			int a = fromLo ? edgeLo : edgeHi - k * CELL + 1;
			int b = fromLo ? edgeLo + k * CELL - 1 : edgeHi;
			boolean free = true;
			for (Lot l : occupied) {
				int aLo = edgeAxisX ? l.x0() : l.z0(), aHi = edgeAxisX ? l.x1() : l.z1();
				int bLo = edgeAxisX ? l.z0() : l.x0(), bHi = edgeAxisX ? l.z1() : l.x1();
				if (aHi >= fixLo && aLo <= fixHi && bHi >= a && bLo <= b) { free = false; break; }
			}
			if (free) return k;
		}
		return 0;
	}

    /**
     * Cut a gate through the wall on {@code side} along the plaza axis, flank it with towers, and
     * find the approach length: the first distance at which the ground outside comes within
     * reach of the plaza level.
     */
    private Gate carveGate(byte[] zn, Direction side, @Nullable KenshiTerrainDensityFunction tdf, int flatY) {
        boolean ew = side == Direction.EAST || side == Direction.WEST;
        int step = side == Direction.EAST || side == Direction.SOUTH ? 1 : -1;
        int axis = ew ? plazaZ : plazaX;
        int pos = ew ? plazaX : plazaZ, edge = Integer.MIN_VALUE;
        // Walks from the plaza along its row or column for up to 300 cells. edge is the last hull
        // cell before OUT, and null is returned if the walk never leaves the hull.
        for (int k = 0; k < 300; k++, pos += step) {
            int x = ew ? pos : axis, z = ew ? axis : pos;
            if (zoneRaw(zn, x, z) == Zone.OUT) { edge = pos - step; break; }
        }
        if (edge == Integer.MIN_VALUE) return null;

        // Gate corridor: through the wall band, continuing inward only while it is still wall.
        int MAX_GATE_DEPTH = 21;
        for (int t = -GATE_HALF_W; t <= GATE_HALF_W; t++) {
                for (int r = 0; r < MAX_GATE_DEPTH; r++) {
                    int p = edge - r * step;
                    int x = ew ? p : axis + t, z = ew ? axis + t : p;
                    // The first WALL_THICK rows are always cut. Past them the corridor continues
                    // only while it is still in wall, to at most 21 rows.
                    if (r >= WALL_THICK && zoneRaw(zn, x, z) != Zone.WALL) break;
                    setZone(zn, x, z, Zone.GATE);
                }
            }

            // Flanking towers on both sides of the corridor.
            for (int sgn : new int[]{-1, 1}) for (int t = GATE_HALF_W + 1; t <= 8; t++)
                for (int r = -2; r < 9; r++) {
                    int p = edge - r * step;
                    int x = ew ? p : axis + sgn * t, z = ew ? axis + sgn * t : p;
                    if (zoneRaw(zn, x, z) != Zone.OUT) setZone(zn, x, z, Zone.TOWER);
                }

        int len = APPROACH_LEN;
        if (tdf != null) {
            len = 100; // no reachable ground found within APPROACH_MAX
            for (int k = 5; k <= APPROACH_MAX; k++) {
                int gx = ew ? edge + step * k : axis, gz = ew ? axis : edge + step * k;
                // Ground is read through cityGroundY, so the probe accounts for this plan's own
                // platform blend. The target is kept at least one above SEA.
                int target = Math.max(cityGroundY(gx, gz, tdf.surfaceHeightAt(gx, gz)) - 1, SEA + 1);
                // Reachable means a 1:1 slope over the distance left after a 4-block landing. For
                // example, with flatY 80 and ground 90 at k = 15, the target is 89 and the gap of
                // 9 is within 11, so len = max(12, 19) = 19.
                if (Math.abs(target - flatY) <= k - RAMP_LANDING) {
                    len = Math.max(APPROACH_LEN, k + RAMP_LANDING);
                    break;
                }
            }
        }
        int ax = ew ? edge + step * len : axis, az = ew ? axis : edge + step * len;
        // The gate sits on the last hull cell on the plaza axis, and the approach point lies len
        // further out.
        return new Gate(ew ? edge : axis, ew ? axis : edge, side, ax, az);
    }

    /** Stamp a 7 × 11 TOWER footprint centred {@code mid} out from the centre along the given angle. */
    private void carveWatchtower(byte[] zn, int ccx, int ccz, double cosA, double sinA, int mid) {
        double tanX = -sinA, tanZ = cosA;
        int rHalf = 5;
        for (int t = -3; t <= 3; t++) for (int r = -rHalf; r <= rHalf; r++) {
            double dist = mid + r;
            int x = (int) Math.round(ccx + dist * cosA + t * tanX);
            int z = (int) Math.round(ccz + dist * sinA + t * tanZ);
            // Cells outside the hull are skipped, so a tower never extends the hull.
            if (zoneRaw(zn, x, z) == Zone.OUT) continue;
            setZone(zn, x, z, Zone.TOWER);
        }
    }

    /**
     * Mark a 5-wide ramp of up to CLIMB_RAMP_LEN cells inward from the wall hit as CLIMB, over yard
     * and street only. Returns {groundX, groundZ, topX, topZ, dirX, dirZ} with the direction
     * pointing back inward.
     */
    private int[] carveClimbCardinal(byte[] zn, int sx, int sz, int odx, int odz, int pdx, int pdz, int hit) {
        // Capped at hit - 1 so the ramp never reaches back to the search start. Row r = 0 is the
        // wall cell itself and is left as wall, because only YARD and STREET become CLIMB.
        int rampLen = Math.min(CLIMB_RAMP_LEN, hit - 1);
        for (int r = 0; r <= rampLen; r++) {
            int dist = hit - r;
            int cx = sx + odx * dist, cz = sz + odz * dist;
            for (int t = -CLIMB_HALF_W; t <= CLIMB_HALF_W; t++) {
                int x = cx + pdx * t, z = cz + pdz * t;
                Zone cur = zoneRaw(zn, x, z);
                if (cur == Zone.YARD || cur == Zone.STREET) setZone(zn, x, z, Zone.CLIMB);
            }
        }
        int topX = sx + odx * hit, topZ = sz + odz * hit;
        int groundX = sx + odx * (hit - rampLen), groundZ = sz + odz * (hit - rampLen);
        // The direction points inward, opposite to the outward search step.
        return new int[]{groundX, groundZ, topX, topZ, -odx, -odz};
    }

    // ── Small helpers ────────────────────────────────────────────────────────

    private Zone zoneRaw(byte[] zn, int x, int z) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return Zone.OUT;
        return ZONES[zn[iz * w + ix]];
    }

    private void setZone(byte[] zn, int x, int z, Zone v) {
        int ix = x - minX, iz = z - minZ;
        if (ix < 0 || iz < 0 || ix >= w || iz >= h) return;
        zn[iz * w + ix] = (byte) v.ordinal();
    }

    @Nullable
	private static int[] pickLotSize(int maxDeep, int maxAlong, long s,
			List<String> pool, boolean preferDeep) {
		List<int[]> fit = new ArrayList<>(6);
		for (String id : pool) {
			BuildingCatalog.Stub st = BuildingCatalog.stub(id);
			if (st == null) continue;
			addLotSize(fit, st.w(), st.l(), maxDeep, maxAlong);
			if (st.w() != st.l()) addLotSize(fit, st.l(), st.w(), maxDeep, maxAlong);
		}
		if (fit.isEmpty()) return null;
		if (preferDeep) {
			int best = 0;
			for (int[] f : fit) best = Math.max(best, f[1]);
			// When preferring depth, sizes shallower than 3/4 of the deepest are dropped. For
			// example, a deepest lot of 20 drops everything under 15.
			int cut = best * 3 / 4;
			fit.removeIf(f -> f[1] < cut);
		}
		return fit.get((int) Math.floorMod(s >> 6, fit.size()));
	}

    private static void addLotSize(List<int[]> out, int w, int l, int maxDeep, int maxAlong) {
        int lw = w + 2, ld = l + 1;
        if (lw <= maxAlong && ld <= maxDeep) {
            out.add(new int[]{lw, ld});
        }
    }

    private boolean lotClear(byte[] zn, Lot l) {
        for (int z = l.z0(); z <= l.z1(); z++) for (int x = l.x0(); x <= l.x1(); x++)
            if (zoneRaw(zn, x, z) != Zone.YARD) return false;
        return true;
    }

    /** Stable spoke sides toward the nearest neighbours; unused sides fill with hashed E/S/W/N. */
    private static Direction[] pickGateSides(double[] hints, int count, long seed) {
        List<Direction> sides = new ArrayList<>();
        if (hints != null) for (double a : hints) {
            double dx = Math.cos(a), dz = Math.sin(a);
            Direction primary = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            Direction secondary = Math.abs(dx) > Math.abs(dz)
                    ? (dz > 0 ? Direction.SOUTH : Direction.NORTH)
                    : (dx > 0 ? Direction.EAST : Direction.WEST);
            // Adds the dominant-axis side, or the other axis if that is taken. A hint whose two
            // sides are both taken adds nothing.
            if (!sides.contains(primary)) sides.add(primary);
            else if (!sides.contains(secondary)) sides.add(secondary);
            if (sides.size() >= count) break;
        }
        Direction[] all = {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH};
        long s = seed;
        // Ends only when count is at most 4.
        while (sides.size() < count) {
            s = mix(s);
            Direction d = all[(int) (s & 3)];
            if (!sides.contains(d)) sides.add(d);
        }
        return sides.toArray(new Direction[0]);
    }

    /**
     * Two-pass chamfer distance (8-neighbour, unit steps) from each cell whose inside flag equals
     * {@code toInside} to the nearest cell where it differs, saturating at 63.
     */
    private static byte[] chamfer(boolean[] inside, int w, int h, boolean toInside) {
        byte[] d = new byte[w * h];
        // Cells whose flag equals toInside start at the 63 cap and all other cells start at 0. A
        // raster with no differing cell stays at 63 everywhere.
        for (int i = 0; i < d.length; i++) d[i] = inside[i] == toInside ? (byte) 63 : 0;
        // The forward pass takes the west, north, north-west and north-east neighbours, and the
        // backward pass the mirror four. Together they give an 8-neighbour step count, so the
        // first ring next to the boundary reads 1.
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            int i = z * w + x;
            if (d[i] == 0) continue;
            int best = d[i] & 0xff;
            if (x > 0) best = Math.min(best, (d[i - 1] & 0xff) + 1);
            if (z > 0) best = Math.min(best, (d[i - w] & 0xff) + 1);
            if (x > 0 && z > 0) best = Math.min(best, (d[i - w - 1] & 0xff) + 1);
            if (x < w - 1 && z > 0) best = Math.min(best, (d[i - w + 1] & 0xff) + 1);
            // Stored in a byte and read back with & 0xff. The 63 cap keeps every value below 128.
            d[i] = (byte) Math.min(63, best);
        }
        for (int z = h - 1; z >= 0; z--) for (int x = w - 1; x >= 0; x--) {
            int i = z * w + x;
            if (d[i] == 0) continue;
            int best = d[i] & 0xff;
            if (x < w - 1) best = Math.min(best, (d[i + 1] & 0xff) + 1);
            if (z < h - 1) best = Math.min(best, (d[i + w] & 0xff) + 1);
            if (x < w - 1 && z < h - 1) best = Math.min(best, (d[i + w + 1] & 0xff) + 1);
            if (x > 0 && z < h - 1) best = Math.min(best, (d[i + w - 1] & 0xff) + 1);
            d[i] = (byte) Math.min(63, best);
        }
        return d;
    }

    public static long hash2(long a, long b) {
        return mix(a * -7046029254386353131L ^ b * -4417276706812531889L);
    }

	private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

	/**
	 * 16 bits from shift upward, mapped into [0, 1].
	 */
	private static double u01(long h, int shift) { return ((h >>> shift) & 0xffffL) / 65535.0; }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

}
