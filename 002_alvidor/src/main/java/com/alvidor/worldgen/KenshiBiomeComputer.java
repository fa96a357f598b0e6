package com.alvidor.worldgen;

import java.io.InputStream;

public final class KenshiBiomeComputer {

    private static final KenshiBiomeType[] BIOME_VALUES = KenshiBiomeType.values();
    /**
     * The random pool is every ordinal below KIRIGIRI_ISLE, so reordering the enum changes which
     * biomes can be picked.
     */
    private static final int RANDOM_BIOMES = KenshiBiomeType.KIRIGIRI_ISLE.ordinal();

    // Continent layout mode, switched at runtime.
    private static volatile boolean CONTINENTS = false;
    private static final int LAYOUT_W = 256;
    public static void setContinents(boolean v) { CONTINENTS = v; }
    public static boolean isContinents() { return CONTINENTS; }


    // ===== Kenshi continent layout ============================================
    //   kenshi_layout.bin   -- 256x256 biome-ordinal raster of the continent.
    //   kenshi_dir.bin      -- 256x256 1-byte angle map: the downhill direction.
    //   kenshi_centroid.bin -- 256x256x3: per-pixel region centroid (x, y) and
    //                          region radius, all in layout-pixel units.
    // Only the home grid cell (0,0) holds the continent; every other cell of
    // spacing CONT_GRID is ocean.
    private static final int CONT_SIZE = WorldScale.CONTINENT_SIZE;
    private static final int CONT_GRID = WorldScale.CONTINENT_GRID;
    private static final double SURR_FULL = 2_000_000.0 / CONT_GRID; // cells from origin where surrounding is max
    private static final int OCEAN_ORD = KenshiBiomeType.OCEAN.ordinal();
    private static final byte[] LAYOUT = frameOcean(loadBin("/kenshi_layout.bin", LAYOUT_W*LAYOUT_W));

    // Force a border ring of ocean around the whole map edge, so the
    // continent is always an island bounded by water.
    private static final int FRAME_PX = 8;

    private static byte[] frameOcean(byte[] lay) {
        if (lay == null) return null;
        final int ocean = KenshiBiomeType.OCEAN.ordinal();
        for (int py = 0; py < LAYOUT_W; py++)
            for (int px = 0; px < LAYOUT_W; px++)
                if (px < FRAME_PX || py < FRAME_PX || px >= LAYOUT_W - FRAME_PX || py >= LAYOUT_W - FRAME_PX)
                    lay[py * LAYOUT_W + px] = (byte) ocean;
        return lay;
    }
    private static final byte[] CONT_DIR = loadBin("/kenshi_dir.bin", LAYOUT_W*LAYOUT_W);
    private static final byte[] CONT_CENT = loadBin("/kenshi_centroid.bin", LAYOUT_W*LAYOUT_W*3);

    private static byte[] loadBin(String name, int len) {
        try (InputStream in = KenshiBiomeComputer.class.getResourceAsStream(name)) {
            if (in == null) return null;
            byte[] b = in.readAllBytes();
            return b.length == len ? b : null;
        } catch (Exception e) { return null; }
    }

    // Pixel distance to the nearest ocean pixel; inlandFactor saturates at
    // INLAND_FULL_PX pixels.
    private static final int INLAND_FULL_PX = 6;
    private static volatile byte[] INLAND;

    private static byte[] inlandMap() {
        // Double-checked lazy init. The volatile INLAND makes a published array fully visible to
        // other threads.
        byte[] m = INLAND; if (m != null) return m;
        synchronized (KenshiBiomeComputer.class) {
            if (INLAND != null) return INLAND;
            byte[] lay = LAYOUT;
            byte[] dist = new byte[LAYOUT_W*LAYOUT_W];
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
            java.util.Arrays.fill(dist, (byte) -1);
            if (lay == null) { INLAND = dist; return dist; }
            // This is a multi-source BFS: every ocean pixel starts at distance 0.
            for (int i = 0; i < dist.length; i++)
                if ((lay[i] & 0xFF) == OCEAN_ORD) { dist[i] = 0; q.add(i); }
            while (!q.isEmpty()) {
                int i = q.poll(), px = i % LAYOUT_W, py = i / LAYOUT_W, nd = (dist[i] & 0xFF) + 1;
                // The distance is capped at 254 so it never wraps. 255 (the -1 fill) keeps meaning
                // unreached.
                if (nd > 254) continue;
                for (int[] dxz : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                    int nx = px + dxz[0], ny = py + dxz[1];
                    if (nx < 0 || ny < 0 || nx >= LAYOUT_W || ny >= LAYOUT_W) continue;
                    int ni = ny * LAYOUT_W + nx;
                    // Unvisited pixels read 255, so they always accept the first distance that
                    // reaches them.
                    if ((dist[ni] & 0xFF) > nd) { dist[ni] = (byte) nd; q.add(ni); }
                }
            }
            INLAND = dist; return dist;
        }
    }

    /** Inland-ness 0 (ocean) .. 1 (deep interior), bilinear over the layout. */
    public static double inlandFactor(long seedOffset, int islandScale, int x, int z) {
        if (!CONTINENTS) return 1.0; // legacy: no sea
        byte[] m = inlandMap();
        double[] f = warpedFracPx(seedOffset, x, z);
        // Off the home cell is open sea.
        if (f == null) return 0;
        double acc = 0;
        double u = f[0], v = f[1];
        int x0 = (int)Math.floor(u), y0 = (int)Math.floor(v);
        double tx = u - x0, tz = v - y0;
        for (int dy = 0; dy <= 1; dy++) for (int dx = 0; dx <= 1; dx++) {
            int sx = Math.max(0, Math.min(255, x0 + dx));
            int sy = Math.max(0, Math.min(255, y0 + dy));
            double wgt = (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - tz : tz);
            // Each corner is capped at INLAND_FULL_PX before blending, so deep interior does not
            // outweigh the coast.
            acc += wgt * Math.min(m[sy*LAYOUT_W + sx] & 0xFF, INLAND_FULL_PX);
        }
        // Example: all four corners at 3 pixels gives t = 0.5, and smoothstep then gives 0.5.
        double t = acc / INLAND_FULL_PX; // normalize so the coast still reaches 0
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return t * t * (3 - 2 * t);
    }

    /** Warped layout-pixel coords for world (x,z), or null when the point is
     *  off the home continent (pure ocean). */
    private static double[] warpedFracPx(long seed, int x, int z) {
        double[] w = warpedUV(seed, x, z);
        if (w[0] < 0 || w[0] >= 1 || w[1] < 0 || w[1] >= 1) return null;
        // pixel-centre convention for bilinear sampling over the raw data
        return new double[]{ w[0]*LAYOUT_W - 0.5, w[1]*LAYOUT_W - 0.5 };
    }

    /** Fractional layout-pixel coords for world (x,z) WITHOUT the warp.
     *  Returns {px, py, cellX, cellZ}, or null off the home cell. */
    private static double[] fracPx(int x, int z) {
        final int HALF = CONT_GRID/2, CHALF = CONT_SIZE/2;
        // The +HALF offset centres cell 0 on the origin, so x in [-HALF, HALF) maps to ci = 0.
        int ci = Math.floorDiv(x + HALF, CONT_GRID);
        int cj = Math.floorDiv(z + HALF, CONT_GRID);
        if (ci != 0 || cj != 0) return null;
        double lx = x - (double) ci * CONT_GRID, lz = z - (double) cj * CONT_GRID;
        double u = (lx + CHALF) / CONT_SIZE, v = (lz + CHALF) / CONT_SIZE;
        // Points inside the home cell but outside the CONT_SIZE square are rejected too.
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return null;
        // The -0.5 puts integer coordinates on pixel centres for bilinear sampling.
        return new double[]{ u*LAYOUT_W - 0.5, v*LAYOUT_W - 0.5, ci, cj };
    }

    private static int clampPx(int p) { return Math.max(0, Math.min(255, p)); }

    /** Bilinear sample of byte {@code off} of a {@code comp}-byte-per-pixel field. */
    private static double bilin(byte[] data, int comp, int off, double fx, double fy) {
        int px = (int) Math.floor(fx), py = (int) Math.floor(fy);
        double tx = fx - px, ty = fy - py, sum = 0;
        for (int oy = 0; oy <= 1; oy++) for (int ox = 0; ox <= 1; ox++) {
            int sx = clampPx(px + ox), sy = clampPx(py + oy);
            double w = (ox == 0 ? 1 - tx : tx) * (oy == 0 ? 1 - ty : ty);
            sum += (data[(sy * LAYOUT_W + sx) * comp + off] & 0xFF) * w;
        }
        return sum;
    }

    /** Downhill direction (radians) at this point, bilinear over the angle
     *  field as unit vectors; 0 off the home cell or without the field. */
    public static double downhillAngleAt(int x, int z) {
        if (CONT_DIR == null) return 0;
        double[] f = fracPx(x, z); if (f == null) return 0;
        int px = (int) Math.floor(f[0]), py = (int) Math.floor(f[1]);
        double tx = f[0] - px, ty = f[1] - py;
        double cs = 0, sn = 0;
        // Angles are averaged as unit vectors so the wrap does no harm. Bytes 0 and 255 give a
        // result near 0, whereas averaging the raw angles would give about pi.
        for (int oy = 0; oy <= 1; oy++) for (int ox = 0; ox <= 1; ox++) {
            int sx = clampPx(px + ox), sy = clampPx(py + oy);
            // Byte 0..255 maps to [0, 2*pi).
            double a = (CONT_DIR[sy * LAYOUT_W + sx] & 0xFF) / 256.0 * 2 * Math.PI;
            double w = (ox == 0 ? 1 - tx : tx) * (oy == 0 ? 1 - ty : ty);
            cs += Math.cos(a) * w; sn += Math.sin(a) * w;
        }
        // atan2 yields (-pi, pi]. When the vectors cancel it returns 0.
        return Math.atan2(sn, cs);
    }

    /** Region center in world coords: the centroid of the zone pixel under
     *  (x, z) when one resolves, otherwise a bilinear sample of the centroid
     *  field; null off the home cell / no field. */
    public static double[] regionCenterWorld(int x, int z) {
        if (CONT_CENT == null) return null;
        // An exact zone pixel gives every point of a zone the same centre. The bilinear fallback
        // blends neighbouring zones' centroids.
        int k = zonePixel(x, z);
        if (k >= 0) {
            int CHALF = CONT_SIZE/2;
            int ci = Math.floorDiv(x + CONT_GRID/2, CONT_GRID), cj = Math.floorDiv(z + CONT_GRID/2, CONT_GRID);
            double cx = CONT_CENT[k*3] & 0xFF, cy = CONT_CENT[k*3+1] & 0xFF;
            // The +0.5 moves to the pixel centre, then pixels scale to blocks and are recentred on
            // the cell.
            return new double[]{ (double) ci*CONT_GRID + ((cx + 0.5)/LAYOUT_W * CONT_SIZE - CHALF), (double) cj*CONT_GRID + ((cy + 0.5)/LAYOUT_W * CONT_SIZE - CHALF) };
        }
        double[] f = fracPx(x, z); if (f == null) return null;
        int CHALF = CONT_SIZE/2;
        double cx = bilin(CONT_CENT, 3, 0, f[0], f[1]), cy = bilin(CONT_CENT, 3, 1, f[0], f[1]);
        double wcx = f[2]*CONT_GRID + ((cx + 0.5)/LAYOUT_W * CONT_SIZE - CHALF), wcz = f[3]*CONT_GRID + ((cy + 0.5)/LAYOUT_W * CONT_SIZE - CHALF);
        return new double[]{ wcx, wcz };
    }

    /** Region center for a biome found from the LAYOUT: the zone pixel nearest
     *  its area centroid, mapped through that pixel's own centroid entry. */
    public static double[] regionCenterFromLayout(KenshiBiomeType b) {
        if (LAYOUT == null || CONT_CENT == null) return null;
        int ord = b.ordinal();
        // area centroid of the zone, snapped to the nearest INSIDE pixel -- this
        // handles ring/U zones (centroid in the hole).
        long sx = 0, sy = 0; int n = 0;
        // This is the plain area mean, which can land outside a ring- or U-shaped zone.
        for (int py = 0; py < LAYOUT_W; py++) for (int px = 0; px < LAYOUT_W; px++)
            if ((LAYOUT[py*LAYOUT_W + px] & 0xFF) == ord) { sx += px; sy += py; n++; }
        if (n == 0) return null;
        double ax = sx/(double)n, ay = sy/(double)n;
        int bestX = 0, bestY = 0; double bestD = Double.MAX_VALUE;
        for (int py = 0; py < LAYOUT_W; py++) for (int px = 0; px < LAYOUT_W; px++)
            if ((LAYOUT[py*LAYOUT_W + px] & 0xFF) == ord) {
                double d = (px-ax)*(px-ax) + (py-ay)*(py-ay);
                // The strict < keeps the first pixel in row-major order on ties.
                if (d < bestD) { bestD = d; bestX = px; bestY = py; }
            }
        int CHALF = CONT_SIZE/2;
        double cx = CONT_CENT[(bestY*LAYOUT_W + bestX)*3] & 0xFF;
        double cy = CONT_CENT[(bestY*LAYOUT_W + bestX)*3 + 1] & 0xFF;
        // These are continent-local coords, with no cell offset.
        return new double[]{ (cx + 0.5)/LAYOUT_W * CONT_SIZE - CHALF, (cy + 0.5)/LAYOUT_W * CONT_SIZE - CHALF };
    }

    /** Region radius (blocks) at this point, or 0 off-cell / no field. */
    public static double regionRadiusBlocks(int x, int z) {
        if (CONT_CENT == null) return 0;
        int k = zonePixel(x, z);
        // A byte pixel radius is scaled to blocks as value / 256 * CONT_SIZE.
        if (k >= 0) return (CONT_CENT[k*3 + 2] & 0xFF) / 256.0 * CONT_SIZE;
        double[] f = fracPx(x, z); if (f == null) return 0;
        return bilin(CONT_CENT, 3, 2, f[0], f[1]) / 256.0 * CONT_SIZE;
    }

    // single-entry per-thread cache of the last (seed, scale, column) lookup:
    // seed / scale+x / z + the resolved ORDINAL, so a hit allocates nothing.
    private static final ThreadLocal<long[]> CACHE = ThreadLocal.withInitial(
            () -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, -1});

    public static KenshiBiomeType biomeAt(long seedOffset, int islandScale, int blockX, int blockZ) {
        // This is a single-entry cache per thread. blockZ is an int, so it can never equal the
        // Long.MIN_VALUE start key, and the -1 start ordinal is never read.
        long[] c = CACHE.get();
        // Scale goes in the high word and blockX in the low word. The 0xFFFFFFFFL mask stops a
        // negative blockX from sign-extending over the scale bits. For example, blockX = -1 fills
        // only the low 32 bits.
        long key1 = ((long) islandScale << 32) | (blockX & 0xFFFFFFFFL);
        if (c[0] == seedOffset && c[1] == key1 && c[2] == blockZ)
            return BIOME_VALUES[(int) c[3]];
        KenshiBiomeType t = baseBiomeAt(seedOffset, islandScale, blockX, blockZ);
        // Kirigiri Isle: an override layer on top of the base biome.
        if (com.alvidor.worldgen.KirigiriIsle.inBiome(seedOffset, islandScale, blockX, blockZ))
            t = KenshiBiomeType.KIRIGIRI_ISLE;
        // The Dark Waters override, only in continent mode.
        if (CONTINENTS && com.alvidor.worldgen.DarkWaters.inside(blockX, blockZ))
            t = KenshiBiomeType.DARK_WATERS;
        // The entry is stored after both overrides, so a hit returns the final biome.
        c[0] = seedOffset; c[1] = key1; c[2] = blockZ; c[3] = t.ordinal();
        return t;
    }

    /** The base biome before any special-island override (the region/ocean layer). */
    public static KenshiBiomeType baseBiomeAt(long seedOffset, int islandScale, int blockX, int blockZ) {
        return CONTINENTS && LAYOUT != null
                ? continentCompute(seedOffset, blockX, blockZ)
                : compute(seedOffset, islandScale, blockX, blockZ);
    }

    public static KenshiBiomeType hashToBiome(long seedOffset, int gx, int gz) {
        long h = cellHash(seedOffset, gx, gz);
        // Clearing the sign bit keeps the remainder in 0..RANDOM_BIOMES-1.
        return BIOME_VALUES[(int) ((h & Long.MAX_VALUE) % RANDOM_BIOMES)];
    }

    /** Layout pixel index of the zone under (x, z), resolved with the same
     *  warp (seed 0) and {@link #smoothOrd} vote as the biome lookup, or -1 off
     *  the home cell. */
    private static int zonePixel(int x, int z) {
        if (!(CONTINENTS && LAYOUT != null)) return -1;
        // Seed 0 is fixed, so the zone found here depends only on (x, z).
        double[] w = warpedUV(0L, x, z);
        // Also -1 where surrounding exceeds 0.15, the threshold above which warpedUV mirrors the
        // layout.
        if (w[0] < 0 || w[0] >= 1 || w[1] < 0 || w[1] >= 1 || w[2] > 0.15) return -1;
        int px = (int)(w[0]*LAYOUT_W), py = (int)(w[1]*LAYOUT_W);
        int want = smoothOrd(w[0]*LAYOUT_W, w[1]*LAYOUT_W, px, py);
        // usually the pixel itself; otherwise the nearest pixel of the voted
        // ordinal within the 5x5 window.
        int k = py*LAYOUT_W + px;
        if ((LAYOUT[k] & 0xFF) == want) return k;
        // 99 exceeds the largest 5x5 squared distance (8), so any match wins. The result is -1 if
        // no pixel of the voted ordinal is in the window.
        int best = -1; double bd = 99;
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
            int qx = clampPx(px+dx), qy = clampPx(py+dy);
            if ((LAYOUT[qy*LAYOUT_W+qx] & 0xFF) != want) continue;
            double d = dx*dx + dy*dy;
            if (d < bd) { bd = d; best = qy*LAYOUT_W + qx; }
        }
        return best;
    }

    // ===== per-zone edge / interior-spot field ==================================
    /** Per-pixel distance (pixels) to the nearest pixel of another zone or the
     *  map edge, capped at EDGE_CAP_PX, minus half a pixel. */
    private static final int EDGE_CAP_PX = 24;
    private static volatile float[] EDGE_PX;
    /** Per-zone-ORDINAL inradius in PIXELS = max edge value over that zone's
     *  pixels. Ordinals with no pixels read 0. */
    private static volatile float[] INRADIUS_PX;

    private static final int COAST_PX = 9; // coast station width in pixels

    /** COAST_ORD: for ocean pixels within COAST_PX of land, the ordinal of the
     *  nearest land pixel (BFS); 255 elsewhere, including on land.
     *  COAST_DIST: BFS distance to land in pixels (0 on land, 255 beyond
     *  COAST_PX). */
    private static volatile byte[] COAST_ORD;
    private static volatile byte[] COAST_DIST;

    private static final double VAR_L = 2.0;
    private static final double VAR_A = 0.25;
    private static final double VAR_GAIN = 0.08;
    private static final double VAR_CONTRAST = 0.12;

    private static float[] edgeField() {
        float[] f = EDGE_PX;
        // Returns null when there is no layout. Otherwise the field is built once under the class
        // lock.
        if (f == null && LAYOUT != null) synchronized (KenshiBiomeComputer.class) {
            if (EDGE_PX != null) return EDGE_PX;
            float[] out = new float[LAYOUT_W*LAYOUT_W];
            for (int y = 0; y < LAYOUT_W; y++)
                for (int x = 0; x < LAYOUT_W; x++) {
                    // ring search for the nearest foreign (or off-map) pixel
                    int c = LAYOUT[y*LAYOUT_W + x] & 0xFF;
                    double best = EDGE_CAP_PX;
                    // No point on ring r is nearer than r, so the search stops once r passes best.
                    for (int r = 1; r <= EDGE_CAP_PX && r < best + 1; r++)
                        for (int dy = -r; dy <= r; dy++) for (int dx = -r; dx <= r; dx++) {
                            if (Math.max(Math.abs(dx), Math.abs(dy)) != r) continue;
                            int qx = x+dx, qy = y+dy;
                            // Off-map neighbours count as foreign, so border pixels measure to the
                            // map edge.
                            boolean other = qx < 0 || qy < 0 || qx >= LAYOUT_W || qy >= LAYOUT_W ? true
                                    : (LAYOUT[qy*LAYOUT_W + qx] & 0xFF) != c;
                            if (other) best = Math.min(best, Math.hypot(dx, dy));
                        }
                    // The half-pixel shift measures from the boundary between pixels: a foreign
                    // neighbour 1 pixel away gives 0.5. Values top out at EDGE_CAP_PX - 0.5.
                    out[y*LAYOUT_W + x] = (float) Math.max(0, best - 0.5);
                }
            EDGE_PX = out;
            return out;
        }
        return f;
    }

    /** Deep interior points of a zone, ranked deepest-first and kept at least
     *  {@code spacingPx} pixels apart, returned as continent-local block coords
     *  {x, z, inradiusBlocks}. At most {@code count} points; empty without a
     *  layout. */
    public static java.util.List<int[]> interiorSpots(KenshiBiomeType b, int count, int spacingPx) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        float[] f = edgeField(); if (f == null) return out;
        int ord = b.ordinal();
        java.util.List<Integer> idx = new java.util.ArrayList<>();
        for (int i = 0; i < f.length; i++) if ((LAYOUT[i] & 0xFF) == ord) idx.add(i);
        // List.sort is stable, so equal depths keep raster order.
        idx.sort((a, c) -> Float.compare(f[c], f[a]));          // deepest first
        int CHALF = CONT_SIZE/2;
        java.util.List<int[]> taken = new java.util.ArrayList<>();
        for (int i : idx) {
            int px = i % LAYOUT_W, py = i / LAYOUT_W;
            boolean near = false;
            // Squared distances are compared against spacingPx squared. A spacing of 0 blocks
            // nothing.
            for (int[] t : taken) if ((t[0]-px)*(t[0]-px) + (t[1]-py)*(t[1]-py) < spacingPx*spacingPx) { near = true; break; }
            if (near) continue;
            taken.add(new int[]{px, py});
            // The pixel centre maps to continent-local blocks. The third value is the edge depth
            // in blocks, truncated.
            out.add(new int[]{ (int)((px + 0.5)/LAYOUT_W * CONT_SIZE) - CHALF,
                               (int)((py + 0.5)/LAYOUT_W * CONT_SIZE) - CHALF,
                               (int)(f[i] * CONT_SIZE / LAYOUT_W) });
            if (out.size() >= count) break;
        }
        return out;
    }

    /** Per-zone-ordinal inradius in PIXELS (max edge over each zone's pixels),
     *  computed lazily and cached. Derived from {@link #edgeField()}. */
    private static float[] inradius() {
        float[] r = INRADIUS_PX; if (r != null) return r;
        float[] f = edgeField(); if (f == null) return null;
        // The 256 slots cover every byte ordinal.
        float[] out = new float[256];
        for (int i = 0; i < f.length; i++) {
            int o = LAYOUT[i] & 0xFF;
            if (f[i] > out[o]) out[o] = f[i];
        }
        INRADIUS_PX = out;
        return out;
    }

    /** Closeness to the zone border relative to the zone's inradius: 1 at the
     *  border, 0 from 85% of the inradius inward; -1 without a continent layout. */
    public static double zoneEdgeFrac(long seed, int x, int z, KenshiBiomeType b) {
        double eb = zoneEdgeBlocks(seed, x, z);
        if (eb < 0) return -1;
        float[] ir = inradius();
        // Flooring at one pixel keeps rad above zero for ordinals with no pixels.
        double rad = ir == null ? 1.0 : Math.max(1.0, ir[b.ordinal()]) * (CONT_SIZE / 256.0);
        // Example: at a 10-pixel inradius, the fraction reaches 0 at 8.5 pixels of depth.
        double t = eb / (rad * 0.85);
        return t >= 1 ? 0 : 1 - t;
    }

    /** Bilinear distance (blocks) to the zone border at (x, z); 0 off the home
     *  continent, -1 without a continent layout. */
    public static double zoneEdgeBlocks(long seed, int x, int z) {
        if (!CONTINENTS || LAYOUT == null) return -1;
        float[] f = edgeField();
        double[] w = warpedUV(seed, x, z);
        // Off the home continent the distance is 0.
        if (w[0] < 0 || w[0] >= 1 || w[1] < 0 || w[1] >= 1) return 0;
        // bilinear with the same pixel-centre mapping as warpedFracPx
        double gx = w[0] * LAYOUT_W - .5, gy = w[1] * LAYOUT_W - .5;
        int px = (int) Math.floor(gx), py = (int) Math.floor(gy);
        double tx = gx - px, ty = gy - py;
        // The four corners are clamped into the raster, so edge pixels repeat outward.
        double a = f[clampPx(py)*LAYOUT_W + clampPx(px)], b = f[clampPx(py)*LAYOUT_W + clampPx(px + 1)];
        double c = f[clampPx(py + 1)*LAYOUT_W + clampPx(px)], d = f[clampPx(py + 1)*LAYOUT_W + clampPx(px + 1)];
        double v = (a*(1 - tx) + b*tx)*(1 - ty) + (c*(1 - tx) + d*tx)*ty;
        return v * (CONT_SIZE / 256.0);
    }

    /** Domain-warped UVs + surrounding-region metadata for world (x,z):
     *  {u, v, surrounding, cellSeedBits}. Off the home cell the result is
     *  {-1, -1, 1, cellSeedBits} (pure ocean). */
    private static double[] warpedUV(long seed, int x, int z) {
        final int HALF = CONT_GRID/2, CHALF = CONT_SIZE/2;
        int ci = Math.floorDiv(x + HALF, CONT_GRID), cj = Math.floorDiv(z + HALF, CONT_GRID);
        if (ci != 0 || cj != 0)
            return new double[]{ -1.0, -1.0, 1.0, Double.longBitsToDouble(cellHash(seed ^ 0xc0a71a3eL, ci, cj)) };
        double lx = x - (double) ci * CONT_GRID, lz = z - (double) cj * CONT_GRID;
        // distance in grid cells -> surrounding severity
        double r = Math.max(Math.abs(ci), Math.abs(cj));
        double surr = Math.min(1.0, r / SURR_FULL);
        long cseed = cellHash(seed ^ 0xc0a71a3eL, ci, cj);
        if (surr > 0.15) {
            // per-cell hashed mirror image of the layout
            if ((cseed & 1) != 0) lx = -lx;
            if ((cseed & 2) != 0) lz = -lz;
            if ((cseed & 4) != 0) { double t = lx; lx = lz; lz = t; } // diagonal mirror swap
        }
        // amp = 120 + 1500 * surr, which gives 120 blocks at surr 0 and 1620 at full surrounding.
        double amp = 120 + surr * 1500;
        // The noise is sampled on world x/z, not cell-local coords, so the warp stays continuous
        // across the whole plane.
        double fx = fbmRaw(seed ^ 0x57415250L, x / 130.0, z / 130.0, 3) * amp * 0.12
                  + fbmRaw(seed ^ 0x57415251L, x / 320.0, z / 320.0, 2) * amp;
        double fz = fbmRaw(seed ^ 0x57415252L, x / 130.0, z / 130.0, 3) * amp * 0.12
                  + fbmRaw(seed ^ 0x57415253L, x / 320.0, z / 320.0, 2) * amp;
        // small-scale warp on top
        fx += fbmRaw(seed ^ 0x57415254L, x / 58.0, z / 58.0, 2) * 30.0
            + fbmRaw(seed ^ 0x57415256L, x / 155.0, z / 155.0, 2) * 62.0;
        fz += fbmRaw(seed ^ 0x57415255L, x / 58.0, z / 58.0, 2) * 30.0
            + fbmRaw(seed ^ 0x57415257L, x / 155.0, z / 155.0, 2) * 62.0;
        // The warp offsets are in blocks. UV 0..1 spans CONT_SIZE, centred on the cell origin.
        double u = ((lx + fx) + CHALF) / CONT_SIZE, v = ((lz + fz) + CHALF) / CONT_SIZE;
        return new double[]{ u, v, surr, Double.longBitsToDouble(cseed) };
    }

    private static KenshiBiomeType continentCompute(long seed, int x, int z) {
        double[] w = warpedUV(seed, x, z);
        double u = w[0], v = w[1], surr = w[2];
        long cseed = Double.doubleToRawLongBits(w[3]);
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return KenshiBiomeType.OCEAN;
        int px = (int)(u * LAYOUT_W), py = (int)(v * LAYOUT_W);

        int ord = smoothOrd(u * LAYOUT_W, v * LAYOUT_W, px, py);
        // A point voted to OCEAN takes the nearest land ordinal within the
        // coast station, or its own raw pixel if that is land.
        if (ord == OCEAN_ORD) {
            // An ocean vote stays OCEAN only when no land lies within COAST_PX pixels and the raw
            // pixel is ocean too.
            int near = nearestLandOrd(px, py);
            if (near >= 0) ord = near; else if ((LAYOUT[py*LAYOUT_W+px] & 0xFF) != OCEAN_ORD)
                ord = LAYOUT[py*LAYOUT_W+px] & 0xFF;
        }
        // surrounding shell: random biomes in 16x16-pixel patches, more likely
        // with higher surrounding severity
        if (surr > 0 && ord != OCEAN_ORD) {
            // px >> 4 groups pixels into 16x16 patches, so one hash decides a whole patch.
            long rh = cellHash(cseed, px >> 4, py >> 4);
            // The low 16 bits act as a uniform 0..1 value, so a patch turns random with
            // probability surr * 0.7, at most 70%.
            if ((rh & 0xFFFFL)/65535.0 < surr * 0.7)
                ord = Math.floorMod(rh >> 16, RANDOM_BIOMES);
        }
        // A raster byte beyond the enum size falls back to OCEAN.
        return ord >= 0 && ord < BIOME_VALUES.length ? BIOME_VALUES[ord] : KenshiBiomeType.OCEAN;
    }

    /** Zone ordinal at fractional pixel (gx, gy): the pixel's own ordinal when
     *  its 5x5 neighbourhood is uniform, otherwise a distance-weighted vote of
     *  the pixels within 1.6 pixels. */
    private static int smoothOrd(double gx, double gy, int px, int py) {
        int c = LAYOUT[py*LAYOUT_W + px] & 0xFF;
        boolean uniform = true;
        // The fast path runs when all 25 pixels share the centre ordinal, with clamped neighbours
        // at the map edge.
        for (int dy = -2; dy <= 2 && uniform; dy++)
            for (int dx = -2; dx <= 2; dx++)
                if ((LAYOUT[clampPx(py+dy)*LAYOUT_W + clampPx(px+dx)] & 0xFF) != c) { uniform = false; break; }
        if (uniform) return c;
        // weight (1 - d^2/R^2)^2 per pixel centre, summed per ordinal
        final double R2 = 1.6 * 1.6;
        int[] ords = new int[25]; double[] ws = new double[25]; int n = 0;
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++) {
                int qx = px + dx, qy = py + dy;
                double ddx = qx + 0.5 - gx, ddy = qy + 0.5 - gy, d2 = ddx*ddx + ddy*ddy;
                if (d2 >= R2) continue;
                double w = 1 - d2/R2; w *= w;
                int o = LAYOUT[clampPx(qy)*LAYOUT_W + clampPx(qx)] & 0xFF;
                int k = 0; while (k < n && ords[k] != o) k++;
                if (k == n) { ords[n] = o; ws[n] = 0; n++; }
                ws[k] += w;
            }
        // On equal weights, the first ordinal met in scan order wins.
        int best = c; double bw = -1;
        for (int k = 0; k < n; k++) if (ws[k] > bw) { bw = ws[k]; best = ords[k]; }
        return best;
    }

    /** Coast-shelf ramp weight 0..1 over world (x,z): 0 on land, rising with
     *  the bilinear distance to land up to COAST_PX pixels (smoothstep). 1 off
     *  the home continent, 0 without a continent layout. */
    public static double shelfFactor(long seedOffset, int x, int z) {
        // COAST_DIST is built lazily by buildCoast together with COAST_ORD.
        if (!(CONTINENTS && LAYOUT != null)) return 0; if (COAST_DIST == null) buildCoast();
        double[] f = warpedFracPx(seedOffset, x, z); if (f == null) return 1.0;
        double u = f[0], v = f[1];
        int x0 = (int)Math.floor(u), y0 = (int)Math.floor(v);
        double tx = u - x0, tz = v - y0, acc = 0;
        for (int dy = 0; dy <= 1; dy++) for (int dx = 0; dx <= 1; dx++) {
            int sx = Math.max(0, Math.min(255, x0 + dx)), sy = Math.max(0, Math.min(255, y0 + dy));
            int dv = COAST_DIST[sy*LAYOUT_W + sx] & 0xFF;
            // 255 marks pixels beyond the band, and they count as full shelf depth.
            double val = dv == 255 ? COAST_PX : Math.min(dv, COAST_PX);
            acc += (dx == 0 ? 1 - tx : tx) * (dy == 0 ? 1 - tz : tz) * val;
        }
        // The ramp saturates at 1 from COAST_PX pixels out.
        double t = Math.min(1.0, acc / COAST_PX);
        if (t <= 0) return 0;
        return t * t * (3 - 2 * t); // smoothstep
    }

    private static int nearestLandOrd(int px, int py) {
        byte[] m = COAST_ORD; if (m == null) m = buildCoast();
        int v = m[py*LAYOUT_W + px] & 0xFF;
        return v == 255 ? -1 : v;
    }

    private static byte[] buildCoast() {
        synchronized (KenshiBiomeComputer.class) {
            if (COAST_ORD != null) return COAST_ORD;
            byte[] res = new byte[LAYOUT_W*LAYOUT_W], dst = new byte[LAYOUT_W*LAYOUT_W];
            java.util.Arrays.fill(res, (byte)255); java.util.Arrays.fill(dst, (byte)255);
            // Without a layout, every pixel reads 255: no land ordinal and no distance.
            if (LAYOUT == null) { COAST_DIST = dst; COAST_ORD = res; return res; }
            int[] dist = new int[LAYOUT_W*LAYOUT_W];
            java.util.Arrays.fill(dist, Integer.MAX_VALUE);
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<>();
            // This is a multi-source BFS from every land pixel. Each ocean pixel inherits the
            // ordinal of whichever land seed reaches it first in queue order.
            for (int i = 0; i < res.length; i++) if ((LAYOUT[i] & 0xFF) != OCEAN_ORD) {
                dist[i] = 0; dst[i] = 0; res[i] = LAYOUT[i]; q.add(i);
            }
            while (!q.isEmpty()) {
                int i = q.poll(), d = dist[i];
                // Pixels at distance COAST_PX do not expand, so distances run 0..COAST_PX and stay
                // 255 beyond.
                if (d >= COAST_PX) continue; // spread no farther than the station width
                int px = i % LAYOUT_W, py = i / LAYOUT_W;
                for (int[] dd : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                    int nx = px+dd[0], ny = py+dd[1];
                    if (nx < 0 || ny < 0 || nx >= LAYOUT_W || ny >= LAYOUT_W) continue;
                    int ni = ny*LAYOUT_W + nx;
                    if (dist[ni] > d + 1) { dist[ni] = d + 1; dst[ni] = (byte)(d + 1); res[ni] = res[i]; q.add(ni); }
                }
            }
            // land pixels carry no coast ordinal
            for (int i = 0; i < res.length; i++) if ((LAYOUT[i] & 0xFF) != OCEAN_ORD) res[i] = (byte)255;
            // COAST_DIST is published before COAST_ORD, so a thread that sees COAST_ORD set also
            // finds COAST_DIST set.
            COAST_DIST = dst; COAST_ORD = res;
            return res;
        }
    }

    // ===== biome computation ==================================================

    private static KenshiBiomeType compute(long seedOffset, int islandScale, int blockX, int blockZ) {
        // Domain-warped cellular: warp 3 levels to distort the cell grid,
        // then snap to the warped cell.

        double cs = Math.max(1, islandScale);

        // Warp level 1: large-scale
        double ls = cs * 3.0;
        double nx = blockX / ls, nz = blockZ / ls;
        double w1x = fbmRaw(seedOffset ^ 0xa7f3e291L, nx,       nz,       4);
        double w1z = fbmRaw(seedOffset ^ 0x3c1d8b04L, nx + 5.2, nz + 1.3, 4);
        // Rotate warp vectors about 37 degrees so shapes are diagonal
        double w1xr = w1x * 0.7986 - w1z * 0.6018;
        double w1zr = w1x * 0.6018 + w1z * 0.7986;
        // The first warp moves a point by about a quarter of a cell at most, since fbmRaw stays
        // inside (-1, 1).
        double wx1 = blockX + w1xr * (cs * 0.25);
        double wz1 = blockZ + w1zr * (cs * 0.25);

        // Warp level 2: mid-scale
        double ms = cs * 0.85;
        double mx = wx1 / ms, mz = wz1 / ms;
        double w2x = fbmRaw(seedOffset ^ 0xe5291ac7L, mx,       mz,       3);
        double w2z = fbmRaw(seedOffset ^ 0x4b8d13cL, mx + 3.7, mz + 8.1, 3);
        double wx2 = wx1 + w2x * (cs * 0.10);
        double wz2 = wz1 + w2z * (cs * 0.10);

        // Small ridged warp for coastline detail
        double ss = cs * 0.28;
        double sx = wx2 / ss, sz = wz2 / ss;
        double ridgeX = ridgedFbmRaw(seedOffset ^ 0x9b2f447dL, sx,        sz,        2);
        double ridgeZ = ridgedFbmRaw(seedOffset ^ 0x7d449f2bL, sx + 17.6, sz + 6.4,  2);
        double finalX = wx2 + ridgeX * (cs * 0.035);
        double finalZ = wz2 + ridgeZ * (cs * 0.035);

        // Snap to the cell of size islandScale
        int gx = (int) Math.floor(finalX / cs);
        int gz = (int) Math.floor(finalZ / cs);
        return hashToBiome(seedOffset, gx, gz);
    }

    public static long cellHash(long seed, int x, int z) {
        long h = seed ^ ((long) x * 5871781006564002453L)
                      ^ ((long) z * 0x6c62272e07bb0142L);
        // The xor-shift-multiply rounds spread every input bit across the whole 64-bit result.
        h ^= h >>> 30; h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 27; h *= 0x94d049bb133111ebL;
        h ^= h >>> 31;
        return h;
    }

    // ===== noise math ========================================================

    public static double fbm(long seed, double x, double z, int octaves) {
        // Per-region domain warp and octave gain, picked by coarse noise on
        // the raw coords.
        long ws = seed * -7046029254386353131L ^ 0x1234567L;
        double u = x / VAR_L, v = z / VAR_L;
        double wx = x + valueNoise(ws,                    u,        v      ) * VAR_A;
        double wz = z + valueNoise(ws ^ 0x2545f4914f6cdd1dL, u + 7.31, v + 3.17) * VAR_A;
        double m  = valueNoise(ws ^ 0x6a09e667f3bcc909L, u * 0.6 + 2.9, v * 0.6 + 5.3);

        // m lies in [-1, 1], so gain ranges from 0.42 to 0.58.
        double gain       = 0.5 + VAR_GAIN * m;         // per-region gain

        // The raw 0.5^i amplitude sum is divided by the gained sum, so the
        // fractal keeps the raw scale for every gain.
        double value = 0.0, amplitude = 0.5, frequency = 1.0;
        double norm = 0.0, normRaw = 0.0, aRaw = 0.5, ox = 0, oz = 0;
        for (int i = 0; i < octaves; i++) {
            value   += valueNoise(seed + i * 1_818_371_886L, wx * frequency + ox, wz * frequency + oz) * amplitude;
            norm    += amplitude;
            normRaw += aRaw;
            ox += 3.137 * frequency;
            oz += 1.618 * frequency;
            amplitude *= gain;
            aRaw      *= 0.5;                     // crisp, region-independent
            frequency *= 2.13;
        }
        double contrast = 1.0 - VAR_CONTRAST * (0.5 + 0.5 * m);
        // Example: gain 0.42 over 2 octaves gives norm 0.71 against normRaw 0.75, a rescale of
        // about 1.056. Contrast stays between 0.88 and 1.
        return value * (normRaw / norm) * contrast;
    }

    /** Raw fbm (no domain warp). Exposed for callers that want to chain warps. */
    public static double fbmRaw(long seed, double x, double z, int octaves) {
        double value = 0.0, amplitude = 0.5, frequency = 1.0;
        double ox = 0, oz = 0;
        for (int i = 0; i < octaves; i++) {
            value += valueNoise(seed + i * 1_818_371_886L, x * frequency + ox, z * frequency + oz) * amplitude;
            // The offset grows per octave, so the octaves' lattices do not all line up at the
            // origin.
            ox += 3.137 * frequency;
            oz += 1.618 * frequency;
            amplitude *= 0.5;
            frequency *= 2.13;
        }
        // The amplitudes sum to less than 1, so the result stays inside (-1, 1).
        return value;
    }

    /** Ridged multifractal for sharp ridges, with a small domain warp. */
    public static double ridgedFbm(long seed, double x, double z, int octaves) {
        long ws = seed * -7046029254386353131L ^ 0x52494447L; // 'RIDG'
        double u = x / VAR_L, v = z / VAR_L;
        x += valueNoise(ws,                    u,        v      ) * VAR_A;
        z += valueNoise(ws ^ 0x2545f4914f6cdd1dL, u + 7.31, v + 3.17) * VAR_A;
        return ridgedFbmRaw(seed, x, z, octaves);
    }

    /** Raw ridged multifractal (no domain warp). */
    public static double ridgedFbmRaw(long seed, double x, double z, int octaves) {
        double value = 0.0, amplitude = 0.5, frequency = 1.0;
        for (int i = 0; i < octaves; i++) {
            // Each octave gets its own seed step so the octaves are uncorrelated.
            double n = valueNoise(seed + i * 2654435769L, x * frequency, z * frequency);
            double r = 1.0 - Math.abs(2.0 * n - 1.0);
            value += r * amplitude;
            amplitude *= 0.5;
            frequency *= 2.07;
        }
        return value;
    }

    /** Value noise with quintic easing on both axes, range [-1, 1]. */
    public static double valueNoise(long seed, double x, double z) {
        // floor, not a cast, so negative coordinates interpolate toward the correct lattice
        // corner.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // quintic smoothstep easing
        fx = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        fz = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        // the four corner hashes, as signed values divided by Long.MAX_VALUE
        double v00 = (double) cellHash(seed, ix,     iz)     / Long.MAX_VALUE;
        double v10 = (double) cellHash(seed, ix + 1, iz)     / Long.MAX_VALUE;
        double v01 = (double) cellHash(seed, ix,     iz + 1) / Long.MAX_VALUE;
        double v11 = (double) cellHash(seed, ix + 1, iz + 1) / Long.MAX_VALUE;
        // bilinear interpolation of the four corners
        return v00 * (1 - fx) * (1 - fz)
             + v10 * (fx)     * (1 - fz)
             + v01 * (1 - fx) * (fz)
             + v11 * (fx)     * (fz);
    }

    public static double riverValue(long seedOffset, int islandScale, int blockX, int blockZ) {
        // Warp scaled to island size, then abs of low-frequency fbm.
        double s = Math.max(1, islandScale) * 0.4;
        double wx = blockX + fbmRaw(seedOffset ^ 0x52495645L, blockX / s,         blockZ / s,        2) * s * 0.22;
        double wz = blockZ + fbmRaw(seedOffset ^ 0x52574154L, blockX / s + 4.3, blockZ / s + 7.8, 2) * s * 0.22;
        double n = fbmRaw(seedOffset ^ 0x4e524956L, wx / (s * 1.3), wz / (s * 1.3), 4);
        // Values near 0 trace the zero lines of the warped noise.
        return Math.abs(n);
    }

    public static boolean hasRivers(KenshiBiomeType b) {
        return switch (b) {
            case ASHLANDS, DEADLANDS, DARK_WATERS, GREAT_DESERT,
                 GREY_DESERT, STENN_DESERT, VENGE,
                 FLAT_LAGOON, FLOODLANDS, THE_CRATER -> false;
            default -> true;
        };
    }

    private KenshiBiomeComputer() {}
}
