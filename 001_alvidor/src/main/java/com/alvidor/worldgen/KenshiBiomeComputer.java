package com.alvidor.worldgen;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Biome computer for the world generator.
 *
 * <p>With {@link #CONTINENTS} on, the world is divided into {@link WorldScale#CONTINENT_GRID}
 * cells, and each cell holds one copy of the baked 256x256 biome layout
 * ({@code /kenshi_layout.bin}) scaled to {@link WorldScale#CONTINENT_SIZE} blocks. The
 * coastline is domain-warped with fractal noise, and cells farther from the origin are
 * mirrored, transposed and increasingly scrambled with random biomes. With it off, biomes
 * come from a hash of a domain-warped cell grid.</p>
 *
 * <p>Everything is deterministic in (seed, block).</p>
 */
public final class KenshiBiomeComputer {

    /** Enum values for index-to-biome lookup. */
    private static final KenshiBiomeType[] BIOME_VALUES = KenshiBiomeType.values();

    /** Number of ordinary biome types (everything ordered before KIRIGIRI_ISLE). */
    private static final int RANDOM_BIOMES = KenshiBiomeType.KIRIGIRI_ISLE.ordinal();

    /** When false the computer uses the hashed cell-grid biomes instead of the layout. */
    private static volatile boolean CONTINENTS = false;

    /** Enables or disables the continental layout model. */
    public static void setContinents(boolean enabled) {
        // The field is volatile, so a change is seen by generator threads without extra locking.
        CONTINENTS = enabled;
    }

    /** Whether the continental layout model is active. */
    public static boolean isContinents() {
        return CONTINENTS;
    }

    /** Layout mask resolution in pixels per side. */
    private static final int LAYOUT_W = 256;

    /** Side length in blocks covered by one layout. */
    private static final int CONT_SIZE = WorldScale.CONTINENT_SIZE;

    /** Continent grid cell size in blocks (matches {@link WorldScale#CONTINENT_GRID}). */
    private static final int CONT_GRID = WorldScale.CONTINENT_GRID;

    /** Continent-grid Chebyshev distance at which the scramble factor reaches 1. */
    private static final double SURR_FULL = 2_000_000.0 / CONT_GRID;

    /** Ordinal of the ocean biome in the layout data. */
    private static final int OCEAN_ORD = KenshiBiomeType.OCEAN.ordinal();

    /** Baked layout grids, loaded once at class initialisation; null if missing or malformed. */
    private static final byte[] LAYOUT = loadBin("/kenshi_layout.bin", LAYOUT_W * LAYOUT_W);
    private static final byte[] CONT_DIR = loadBin("/kenshi_dir.bin", LAYOUT_W * LAYOUT_W);
    private static final byte[] CONT_CENT = loadBin("/kenshi_centroid.bin", LAYOUT_W * LAYOUT_W * 3);

    private static byte[] loadBin(String name, int len) {
        try (InputStream in = KenshiBiomeComputer.class.getResourceAsStream(name)) {
            if (in == null) return null;
            byte[] b = in.readAllBytes();
            // Anything other than the exact expected size yields null. Callers then skip the
            // feature that needs this grid.
            return b.length == len ? b : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Distance from the ocean (layout pixels) at which a point counts as fully inland. */
    private static final int INLAND_FULL_PX = 6;

    /** Inland-distance field over the layout: pixels from the nearest ocean pixel, capped at 255. */
    private static volatile byte[] INLAND;

    private static byte[] inlandMap() {
        byte[] m = INLAND;
        if (m != null) return m;
        synchronized (KenshiBiomeComputer.class) {
            // Rechecked under the lock, so two threads racing past the first check build the map
            // only once.
            if (INLAND != null) return INLAND;
            byte[] lay = LAYOUT;
            byte[] dist = new byte[LAYOUT_W * LAYOUT_W];
            ArrayDeque<Integer> q = new ArrayDeque<>();
            Arrays.fill(dist, (byte) -1);
            if (lay == null) {
                INLAND = dist;
                return dist;
            }
            for (int i = 0; i < dist.length; i++) {
                if ((lay[i] & 0xFF) == OCEAN_ORD) {
                    dist[i] = 0;
                    q.add(i);
                }
            }
            // Multi-source BFS from every ocean pixel, so each pixel gets its 4-neighbour step
            // distance to the nearest ocean. Distances stop at 254, and 255 (the -1 fill) marks
            // pixels that were never reached.
            while (!q.isEmpty()) {
                int i = q.poll();
                int px = i % LAYOUT_W, py = i / LAYOUT_W;
                int nd = (dist[i] & 0xFF) + 1;
                if (nd > 254) continue;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = px + d[0], ny = py + d[1];
                    if (nx < 0 || ny < 0 || nx >= LAYOUT_W || ny >= LAYOUT_W) continue;
                    int ni = ny * LAYOUT_W + nx;
                    if ((dist[ni] & 0xFF) > nd) {
                        dist[ni] = (byte) nd;
                        q.add(ni);
                    }
                }
            }
            // The array is published only after it is fully filled. A reader of the volatile field
            // never sees a partial map.
            INLAND = dist;
            return dist;
        }
    }

    /**
     * 0..1 blend: 1 = at least {@link #INLAND_FULL_PX} pixels from the ocean, 0 = at the coast.
     * Bilinear-sampled and smoothstepped. Always 1 when the continent model is off.
     */
    public static double inlandFactor(long seedOffset, int islandScale, int x, int z) {
        if (!CONTINENTS) return 1.0;
        byte[] m = inlandMap();
        int[] p = contPx(x, z);
        // Outside the layout the block counts as coast, giving 0.
        if (p == null) return 0.0;
        int HALF = CONT_GRID / 2, CHALF = CONT_SIZE / 2;
        int ci = Math.floorDiv(x + HALF, CONT_GRID);
        int cj = Math.floorDiv(z + HALF, CONT_GRID);
        // The -0.5 puts pixel centres on integer coordinates for bilinear sampling. Clamping below
        // repeats the edge pixels at the layout border.
        double u = ((x - (double) ci * CONT_GRID) + CHALF) / CONT_SIZE * LAYOUT_W - 0.5;
        double v = ((z - (double) cj * CONT_GRID) + CHALF) / CONT_SIZE * LAYOUT_W - 0.5;
        int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
        double tx = u - x0, tz = v - y0, acc = 0;
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = 0; dx <= 1; dx++) {
                int sx = Math.max(0, Math.min(LAYOUT_W - 1, x0 + dx));
                int sy = Math.max(0, Math.min(LAYOUT_W - 1, y0 + dy));
                double wgt = (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - tz : tz);
                acc += wgt * Math.min(m[sy * LAYOUT_W + sx] & 0xFF, INLAND_FULL_PX);
            }
        }
        // Each sample is capped at INLAND_FULL_PX before blending. A blended distance of 3 pixels
        // gives t = 0.5, and smoothstep keeps it at 0.5.
        double t = acc / INLAND_FULL_PX;
        return t <= 0 ? 0 : (t >= 1 ? 1 : t * t * (3 - 2 * t));
    }

    /** Layout pixel coords and continent cell for a block, or null when outside the layout. */
    private static int[] contPx(int x, int z) {
        int HALF = CONT_GRID / 2, CHALF = CONT_SIZE / 2;
        int ci = Math.floorDiv(x + HALF, CONT_GRID);
        int cj = Math.floorDiv(z + HALF, CONT_GRID);
        double lx = x - (double) ci * CONT_GRID;
        double lz = z - (double) cj * CONT_GRID;
        double u = (lx + CHALF) / CONT_SIZE;
        double v = (lz + CHALF) / CONT_SIZE;
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return null;
        return new int[]{(int) (u * LAYOUT_W), (int) (v * LAYOUT_W), ci, cj};
    }

    /** Like {@link #contPx} but pixel-center fractional coords for bilinear sampling. */
    private static double[] fracPx(int x, int z) {
        int HALF = CONT_GRID / 2, CHALF = CONT_SIZE / 2;
        int ci = Math.floorDiv(x + HALF, CONT_GRID);
        int cj = Math.floorDiv(z + HALF, CONT_GRID);
        double u = ((x - (double) ci * CONT_GRID) + CHALF) / CONT_SIZE;
        double v = ((z - (double) cj * CONT_GRID) + CHALF) / CONT_SIZE;
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return null;
        return new double[]{u * LAYOUT_W - 0.5, v * LAYOUT_W - 0.5, ci, cj};
    }

    private static int clampPx(int p) { return Math.max(0, Math.min(LAYOUT_W - 1, p)); }

    private static double bilin(byte[] data, int comp, int off, double fx, double fy) {
        int px = (int) Math.floor(fx), py = (int) Math.floor(fy);
        double tx = fx - px, ty = fy - py, sum = 0;
        for (int oy = 0; oy <= 1; oy++) {
            for (int ox = 0; ox <= 1; ox++) {
                int sx = clampPx(px + ox), sy = clampPx(py + oy);
                double w = (ox == 0 ? 1 - tx : tx) * (oy == 0 ? 1 - ty : ty);
                // CONT_CENT holds interleaved 3-byte records per pixel, and off picks the
                // component: 0 for centroid x, 1 for centroid y, 2 for radius.
                sum += (data[(sy * LAYOUT_W + sx) * comp + off] & 0xFF) * w;
            }
        }
        return sum;
    }

    /**
     * Downhill direction (radians) at this block, bilinearly blended from the baked direction
     * map as unit vectors so it varies smoothly. 0 when the map is missing or outside the layout.
     */
    public static double downhillAngleAt(int x, int z) {
        if (CONT_DIR == null) return 0;
        double[] f = fracPx(x, z);
        if (f == null) return 0;
        int px = (int) Math.floor(f[0]), py = (int) Math.floor(f[1]);
        double tx = f[0] - px, ty = f[1] - py, cs = 0, sn = 0;
        for (int oy = 0; oy <= 1; oy++) {
            for (int ox = 0; ox <= 1; ox++) {
                int sx = clampPx(px + ox), sy = clampPx(py + oy);
                // A byte maps onto a full turn in steps of 2π/256, so 64 gives π/2. The angles are
                // blended as cos/sin vectors because a plain average of 250 and 5 would give about
                // 127, the opposite direction, although both lie near 0.
                double a = (CONT_DIR[sy * LAYOUT_W + sx] & 0xFF) / 256.0 * Math.PI * 2.0;
                double w = (ox == 0 ? 1 - tx : tx) * (oy == 0 ? 1 - ty : ty);
                cs += Math.cos(a) * w;
                sn += Math.sin(a) * w;
            }
        }
        // The result lies in (-π, π], not the 0..2π range of the stored bytes.
        return Math.atan2(sn, cs);
    }

    /**
     * World position of the region center baked for this block: the continent cell's origin
     * plus the bilinearly sampled centroid offset. Returns null outside layouts.
     */
    public static double[] regionCenterWorld(int x, int z) {
        if (CONT_CENT == null) return null;
        double[] f = fracPx(x, z);
        if (f == null) return null;
        int CHALF = CONT_SIZE / 2;
        double cx = bilin(CONT_CENT, 3, 0, f[0], f[1]);
        double cy = bilin(CONT_CENT, 3, 1, f[0], f[1]);
        // (cx + 0.5) moves from the pixel index to the pixel centre before scaling to blocks.
        // Subtracting CHALF makes the offset relative to the cell centre at f[2]*CONT_GRID.
        double wcx = f[2] * CONT_GRID + ((cx + 0.5) / LAYOUT_W * CONT_SIZE - CHALF);
        double wcz = f[3] * CONT_GRID + ((cy + 0.5) / LAYOUT_W * CONT_SIZE - CHALF);
        return new double[]{wcx, wcz};
    }

    /**
     * Region center of a biome relative to a continent cell's origin. Finds the pixel of
     * {@code b} nearest its mean position in the layout, then returns that pixel's baked
     * centroid. Returns null if the data is missing or the layout has no such biome.
     */
    public static double[] regionCenterFromLayout(KenshiBiomeType b) {
        if (LAYOUT == null || CONT_CENT == null) return null;
        int ord = b.ordinal(), n = 0;
        long sx = 0, sy = 0;
        for (int py = 0; py < LAYOUT_W; py++)
            for (int px = 0; px < LAYOUT_W; px++)
                if ((LAYOUT[py * LAYOUT_W + px] & 0xFF) == ord) { sx += px; sy += py; n++; }
        if (n == 0) return null;
        double ax = (double) sx / n, ay = (double) sy / n;
        int bx = 0, by = 0;
        // The mean position of a biome can fall outside it, for example with a ring-shaped region.
        // The nearest pixel that really carries the biome is used instead, and ties keep the first
        // one in row-major order.
        double bd = Double.MAX_VALUE;
        for (int py = 0; py < LAYOUT_W; py++)
            for (int px = 0; px < LAYOUT_W; px++)
                if ((LAYOUT[py * LAYOUT_W + px] & 0xFF) == ord) {
                    double d = (px - ax) * (px - ax) + (py - ay) * (py - ay);
                    if (d < bd) { bd = d; bx = px; by = py; }
                }
        int CHALF = CONT_SIZE / 2;
        double cx = CONT_CENT[(by * LAYOUT_W + bx) * 3] & 0xFF;
        double cy = CONT_CENT[(by * LAYOUT_W + bx) * 3 + 1] & 0xFF;
        return new double[]{((cx + 0.5) / LAYOUT_W * CONT_SIZE - CHALF), ((cy + 0.5) / LAYOUT_W * CONT_SIZE - CHALF)};
    }

    /** Baked region radius (blocks) at this block. 0 outside layouts. */
    public static double regionRadiusBlocks(int x, int z) {
        if (CONT_CENT == null) return 0;
        double[] f = fracPx(x, z);
        if (f == null) return 0;
        return bilin(CONT_CENT, 3, 2, f[0], f[1]) / LAYOUT_W * CONT_SIZE;
    }

    // ── Per-thread last-position cache: {seed, scale<<32|x, z, biome ordinal} ──
    private static final ThreadLocal<long[]> CACHE =
            ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, -1});

    /** How far (layout pixels) the coast flood fill spreads from land into the ocean. */
    private static final int COAST_PX = 9;
    /** Per ocean pixel: ordinal of the nearest land biome within COAST_PX, 255 otherwise. */
    private static volatile byte[] COAST_ORD;
    /** Per pixel: distance to the nearest land pixel (0 on land), 255 beyond COAST_PX. */
    private static volatile byte[] COAST_DIST;

    /**
     * Biome at a block, with the Kirigiri Isle overlaid on the base biome.
     * Deterministic; the last result is cached per thread.
     */
    public static KenshiBiomeType biomeAt(long seedOffset, int islandScale, int blockX, int blockZ) {
        long[] c = CACHE.get();
        // The mask keeps a negative blockX from sign-extending over the islandScale bits. The
        // initial sentinel never matches, because c[2] starts at Long.MIN_VALUE, which no int
        // blockZ can equal.
        long key1 = ((long) islandScale << 32) | (blockX & 0xFFFFFFFFL);
        if (c[0] == seedOffset && c[1] == key1 && c[2] == blockZ) {
            return BIOME_VALUES[(int) c[3]];
        }
        KenshiBiomeType type = baseBiomeAt(seedOffset, islandScale, blockX, blockZ);
        if (KirigiriIsle.inBiome(seedOffset, islandScale, blockX, blockZ)) {
            type = KenshiBiomeType.KIRIGIRI_ISLE;
        }
        c[0] = seedOffset;
        c[1] = key1;
        c[2] = blockZ;
        c[3] = type.ordinal();
        return type;
    }

    /** Biome before the Kirigiri Isle overlay. */
    public static KenshiBiomeType baseBiomeAt(long seedOffset, int islandScale, int blockX, int blockZ) {
        return CONTINENTS && LAYOUT != null
                ? continentCompute(seedOffset, blockX, blockZ)
                : compute(seedOffset, islandScale, blockX, blockZ);
    }

    /** Hashed ordinary biome for a grid cell. */
    public static KenshiBiomeType hashToBiome(long seedOffset, int gx, int gz) {
        long h = cellHash(seedOffset, gx, gz);
        // Clearing the sign bit keeps the remainder non-negative. Only ordinals below
        // KIRIGIRI_ISLE can come out. If KIRIGIRI_ISLE were ordinal 0, this would divide by zero.
        return BIOME_VALUES[(int) ((h & Long.MAX_VALUE) % RANDOM_BIOMES)];
    }

    /** Continent-layout biome at a block (see class doc). Deterministic. */
    private static KenshiBiomeType continentCompute(long seed, int x, int z) {
        int HALF = CONT_GRID / 2, CHALF = CONT_SIZE / 2;
        // floorDiv with a half-grid shift centres cell ci on ci*CONT_GRID, so lx lies in [-HALF,
        // HALF). With a grid of 1000, x=1499 gives ci=1, lx=499, and x=1500 gives ci=2, lx=-500.
        int ci = Math.floorDiv(x + HALF, CONT_GRID);
        int cj = Math.floorDiv(z + HALF, CONT_GRID);
        double lx = x - (double) ci * CONT_GRID;
        double lz = z - (double) cj * CONT_GRID;
        // Chebyshev distance in cells. The origin cell has surr 0, so it always shows the
        // unmirrored, unscrambled layout. surr reaches 1 about 2,000,000 blocks out, whatever
        // CONT_GRID is.
        double r = Math.max(Math.abs(ci), Math.abs(cj));
        double surr = Math.min(1.0, r / SURR_FULL);

        // Cells away from the origin get a per-cell mirror/transpose of the layout.
        long cseed = cellHash(seed ^ 0xC0A71A3EL, ci, cj);
        if (surr > 0.15) {
            // Mirroring and transposing act on the local offset before the warp is added. The warp
            // is sampled at world x and z, so the coastline noise stays continuous across cell
            // borders.
            if ((cseed & 1) != 0) lx = -lx;
            if ((cseed & 2) != 0) lz = -lz;
            if ((cseed & 4) != 0) { double t = lx; lx = lz; lz = t; }
        }

        // Coastline warp: large and mid-frequency fractal offsets, growing with distance
        // from the origin, plus a fixed fine-detail layer.
        double amp = 120 + surr * 1500;
        double fx = fbm(seed ^ 0x57415250L, x / 130.0, z / 130.0, 3) * amp * 0.12
                + fbm(seed ^ 0x57415251L, x / 320.0, z / 320.0, 2) * amp;
        double fz = fbm(seed ^ 0x57415252L, x / 130.0, z / 130.0, 3) * amp * 0.12
                + fbm(seed ^ 0x57415253L, x / 320.0, z / 320.0, 2) * amp;
        fx += fbm(seed ^ 0x57415254L, x / 58.0, z / 58.0, 2) * 30
                + fbm(seed ^ 0x57415256L, x / 155.0, z / 155.0, 2) * 62;
        fz += fbm(seed ^ 0x57415255L, x / 58.0, z / 58.0, 2) * 30
                + fbm(seed ^ 0x57415257L, x / 155.0, z / 155.0, 2) * 62;

        // The layout spans [-CHALF, CHALF) around the cell centre. Where CONT_SIZE is smaller than
        // CONT_GRID, the rest of the cell falls outside and becomes ocean.
        double u = (lx + fx + CHALF) / CONT_SIZE, v = (lz + fz + CHALF) / CONT_SIZE;
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return KenshiBiomeType.OCEAN;
        int px = (int) (u * LAYOUT_W), py = (int) (v * LAYOUT_W);
        int ord = LAYOUT[py * LAYOUT_W + px] & 0xFF;
        if (ord == OCEAN_ORD) {
            // Near-shore ocean takes the nearest land biome.
            int near = nearestLandOrd(px, py);
            if (near >= 0) ord = near;
        }
        // Farther from the origin, 16-pixel blocks of land are replaced by random biomes
        // with a chance of up to 70%.
        if (surr > 0 && ord != OCEAN_ORD) {
            // px >> 4 groups the 256-pixel side into 16 blocks of 16 pixels. cseed is the seed, so
            // the same block is scrambled differently in each continent cell.
            long rh = cellHash(cseed, px >> 4, py >> 4);
            // The low 16 bits give a value in [0, 1]. At surr 1 a block is replaced when it falls
            // below 0.7. The bits above 16 then pick the replacement, so the two choices stay
            // independent.
            if (((rh & 0xFFFF) / 65535.0) < surr * 0.7) {
                ord = (int) Math.floorMod(rh >> 16, (long) RANDOM_BIOMES);
            }
        }
        // A layout byte can hold any value from 0 to 255. Ordinals with no enum constant fall back
        // to ocean instead of throwing.
        return (ord >= 0 && ord < BIOME_VALUES.length) ? BIOME_VALUES[ord] : KenshiBiomeType.OCEAN;
    }

    /**
     * 0..1 offshore distance from the coast distance field: 0 on land, 1 at {@link #COAST_PX}
     * pixels or more from land, smoothstepped. 1 outside the layout; 0 when the continent
     * model is off or the layout is missing.
     */
    public static double shelfFactor(long seedOffset, int x, int z) {
        if (!CONTINENTS || LAYOUT == null) return 0;
        // buildCoast publishes COAST_DIST, and it returns at once if another thread already built
        // it.
        if (COAST_DIST == null) buildCoast();
        double[] f = fracPx(x, z);
        if (f == null) return 1;
        double u = f[0], v = f[1];
        int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
        double tx = u - x0, tz = v - y0, acc = 0;
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = 0; dx <= 1; dx++) {
                int sx = Math.max(0, Math.min(LAYOUT_W - 1, x0 + dx));
                int sy = Math.max(0, Math.min(LAYOUT_W - 1, y0 + dy));
                int dv = COAST_DIST[sy * LAYOUT_W + sx] & 0xFF;
                double val = (dv == 255) ? COAST_PX : Math.min(dv, COAST_PX);
                acc += (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - tz : tz) * val;
            }
        }
        double t = acc / COAST_PX;
        if (t > 1) t = 1;
        if (t <= 0) return 0;
        return t * t * (3 - 2 * t); // smoothstep
    }

    /** Land-biome ordinal nearest an ocean pixel within COAST_PX; -1 beyond it or on land. */
    private static int nearestLandOrd(int px, int py) {
        byte[] m = COAST_ORD;
        if (m == null) m = buildCoast();
        int v = m[py * LAYOUT_W + px] & 0xFF;
        return v == 255 ? -1 : v;
    }

    /**
     * Multi-source BFS over the layout: every land pixel seeds its biome label, which floods
     * up to {@code COAST_PX} steps into the ocean. Fills {@link #COAST_DIST} and
     * {@link #COAST_ORD}.
     */
    private static byte[] buildCoast() {
        synchronized (KenshiBiomeComputer.class) {
            if (COAST_ORD != null) return COAST_ORD;
            byte[] res = new byte[LAYOUT_W * LAYOUT_W];
            byte[] dst = new byte[LAYOUT_W * LAYOUT_W];
            Arrays.fill(res, (byte) -1);
            Arrays.fill(dst, (byte) -1);
            if (LAYOUT == null) { COAST_DIST = dst; COAST_ORD = res; return res; }
            int[] dist = new int[LAYOUT_W * LAYOUT_W];
            Arrays.fill(dist, Integer.MAX_VALUE);
            ArrayDeque<Integer> q = new ArrayDeque<>();
            for (int i = 0; i < res.length; i++) {
                if ((LAYOUT[i] & 0xFF) != OCEAN_ORD) {
                    dist[i] = 0;
                    dst[i] = 0;
                    res[i] = LAYOUT[i];
                    q.add(i);
                }
            }
            while (!q.isEmpty()) {
                int i = q.poll();
                int d = dist[i];
                // Spreading stops at COAST_PX, so offshore distances run 1..9. Pixels beyond that
                // keep 255 in both arrays.
                if (d >= COAST_PX) continue;
                int px = i % LAYOUT_W, py = i / LAYOUT_W;
                for (int[] dd : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = px + dd[0], ny = py + dd[1];
                    if (nx < 0 || ny < 0 || nx >= LAYOUT_W || ny >= LAYOUT_W) continue;
                    int ni = ny * LAYOUT_W + nx;
                    // The strict comparison means the first label to reach a pixel keeps it. Ties
                    // between equidistant land biomes go to whichever was queued first, which
                    // starts in row-major index order.
                    if (dist[ni] > d + 1) {
                        dist[ni] = d + 1;
                        dst[ni] = (byte) (d + 1);
                        res[ni] = res[i];
                        q.add(ni);
                    }
                }
            }
            // Only ocean pixels keep a label; land pixels keep their distance of 0.
            for (int i = 0; i < res.length; i++) {
                if ((LAYOUT[i] & 0xFF) != OCEAN_ORD) res[i] = -1;
            }
            // COAST_DIST is stored before COAST_ORD. Any thread that sees COAST_ORD non-null also
            // sees the finished COAST_DIST.
            COAST_DIST = dst;
            COAST_ORD = res;
            return res;
        }
    }

    /** Core hash-noise warp computation. */
    private static KenshiBiomeType compute(long seedOffset, int islandScale, int blockX, int blockZ) {
        // Clamping to 1 keeps every divisor below from becoming zero or negative when islandScale
        // is 0 or less.
        final double cs = Math.max(1, islandScale);

        // ── Three nested domain warps at large, medium and small scales, then the warped
        //    position picks a hashed biome from a grid of islandScale-sized cells.
        final double ls = cs * 3.0;

        final double ms = cs * 0.85;

        final double ss = cs * 0.28;

        final double nx = blockX / ls, nz = blockZ / ls;
        final double w1x = fbm(seedOffset ^ 0xA7F3E291L, nx, nz, 4);
        final double w1z = fbm(seedOffset ^ 0x3C1D8B04L, nx + 5.2, nz + 1.3, 4);
        // Rotate the large warp by ~37 degrees so it does not line up with the grid axes.
        final double w1xr = w1x * 0.7986 - w1z * 0.6018;
        final double w1zr = w1x * 0.6018 + w1z * 0.7986;
        final double wx1 = blockX + w1xr * (cs * 0.25);
        final double wz1 = blockZ + w1zr * (cs * 0.25);

        // Medium warp.
        final double mx = wx1 / ms, mz = wz1 / ms;
        final double w2x = fbm(seedOffset ^ 0xE5291AC7L, mx, mz, 3);
        final double w2z = fbm(seedOffset ^ 0x04B8D13CL, mx + 3.7, mz + 8.1, 3);
        final double wx2 = wx1 + w2x * (cs * 0.10);
        final double wz2 = wz1 + w2z * (cs * 0.10);

        // Fine ridged warp for small cell-edge perturbations.
        final double sx = wx2 / ss, sz = wz2 / ss;
        final double ridgeX = ridgedFbm(seedOffset ^ 0x9B2F447DL, sx, sz, 2);
        final double ridgeZ = ridgedFbm(seedOffset ^ 0x7D449F2BL, sx + 17.6, sz + 6.4, 2);
        final double finalX = wx2 + ridgeX * (cs * 0.035);
        final double finalZ = wz2 + ridgeZ * (cs * 0.035);
        // The warps move a point by at most about 0.25 + 0.10 + 0.035 of a cell, scaled by the fbm
        // output. Cell edges wobble without cells being skipped outright.
        final int gx = (int) Math.floor(finalX / cs);
        final int gz = (int) Math.floor(finalZ / cs);
        return hashToBiome(seedOffset, gx, gz);
    }

    /** Deterministic long hash of (seed, x, z) - splitmix64 finaliser over a polynomial mix. */
    public static long cellHash(long seed, int x, int z) {
        // x and z are promoted to long before multiplying, so the products wrap in 64 bits, not
        // 32.
        long h = seed ^ (x * 5871781006564002453L) ^ (z * 7809847782465536322L);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }

    /** Fractal Brownian motion on top of value noise. Output: roughly in [-1, 1]. */
    public static double fbm(long seed, double x, double z, int octaves) {
        double value = 0;
        double amplitude = 0.5;
        double frequency = 1.0;
        double ox = 0, oz = 0;
        for (int i = 0; i < octaves; i++) {
            value += valueNoise(seed + i * 1818371886L, x * frequency + ox, z * frequency + oz) * amplitude;
            // Shifting each octave keeps the lattices of the octaves from lining up at the origin.
            ox += 3.137 * frequency;
            oz += 1.618 * frequency;
            // Amplitudes halve from 0.5, so the octaves sum to less than 1. This keeps the output
            // within [-1, 1].
            amplitude *= 0.5;
            frequency *= 2.13;
        }
        return value;
    }

    /** Ridged fractal noise: r = 1 - |2n - 1| accumulated over octaves. */
    public static double ridgedFbm(long seed, double x, double z, int octaves) {
        double value = 0;
        double amplitude = 0.5;
        double frequency = 1.0;
        for (int i = 0; i < octaves; i++) {
            double n = valueNoise(seed + i * 2654435769L, x * frequency, z * frequency);
            double r = 1.0 - Math.abs(2.0 * n - 1.0);
            value += r * amplitude;
            amplitude *= 0.5;
            frequency *= 2.07;
        }
        return value;
    }

    /** Value noise: smoothly interpolated hash grid, roughly in [-1, 1]. */
    public static double valueNoise(long seed, double x, double z) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double fx = x - ix;
        double fz = z - iz;
        // The quintic fade 6t^5 - 15t^4 + 10t^3 has zero first and second derivatives at lattice
        // lines, so the noise has no visible creases there.
        fx = fx * fx * fx * (fx * (fx * 6.0 - 15.0) + 10.0);
        fz = fz * fz * fz * (fz * (fz * 6.0 - 15.0) + 10.0);
        double v00 = cellHash(seed, ix, iz);
        double v10 = cellHash(seed, ix + 1, iz);
        double v01 = cellHash(seed, ix, iz + 1);
        double v11 = cellHash(seed, ix + 1, iz + 1);
        final long M = Long.MAX_VALUE;
        // Dividing the signed hash by Long.MAX_VALUE maps it to about [-1, 1].
        return (v00 / M) * (1 - fx) * (1 - fz)
                + (v10 / M) * fx * (1 - fz)
                + (v01 / M) * (1 - fx) * fz
                + (v11 / M) * fx * fz;
    }

    /**
     * River channel value at a block: the absolute value of domain-warped fractal noise.
     * Low values mark a river channel.
     */
    public static double riverValue(long seedOffset, int islandScale, int blockX, int blockZ) {
        final double s = Math.max(1.0, islandScale) * 0.4;
        // Domain warp so the channels meander.
        final double wx = blockX + fbm(seedOffset ^ 0x52495645L, blockX / s, blockZ / s, 2) * s * 0.22;
        final double wz = blockZ + fbm(seedOffset ^ 0x52574154L, blockX / s + 4.3, blockZ / s + 7.8, 2) * s * 0.22;
        final double n = fbm(seedOffset ^ 0x4E524956L, wx / (s * 1.3), wz / (s * 1.3), 4);
        // |n| is near 0 only close to the zero crossings of the noise. A low threshold therefore
        // traces thin winding lines instead of patches.
        return Math.abs(n);
    }

    /** Whether a biome hosts rivers. */
    public static boolean hasRivers(KenshiBiomeType b) {
        return switch (b) {
            // These biomes stay channel-free.
            case ASHLANDS, DEADLANDS, GREAT_DESERT, GREY_DESERT, STENN_DESERT, VENGE,
                 FLAT_LAGOON, FLOODLANDS, THE_CRATER -> false;
            default -> true;
        };
    }

    private KenshiBiomeComputer() {}
}
