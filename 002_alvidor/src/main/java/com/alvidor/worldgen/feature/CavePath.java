package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;

/**
 * The serpentine walker: cave corridors through the terrain density function.
 *
 * <p>The main trunk starts with an entrance run of {@link #MOUTH} nodes that dips
 * gently below the surface from the mouth, then continues as a tunnel whose floor
 * is kept under the terrain with at least {@value #MIN_COVER} blocks of cover and
 * changes by at most {@link #MAX_DROP} block per step.
 *
 * <p>Branches fork off the trunk and dead-end underground. Tunnel width and height
 * vary with noise, and occasional chambers swell the corridor.
 */
public final class CavePath {

    public static final int MIN_WIDTH = 9;
    /** Max height change per step, in blocks. */
    public static final int MAX_DROP = 1;
    /** Minimum rock between a tunnel ceiling and the overlying surface. */
    public static final int MIN_COVER = 6;
    /** Side length of a cave cell, in blocks. */
    public static final int CELL = 590;
    /** Number of nodes in the entrance run before the tunnel proper. */
    public static final int MOUTH = 26;

    /** One point along the spine: center, local passable half-width, local air height,
     *  and whether this stretch is open to the surface. */
    public record Node(int x, int y, int z, int halfWidth, int arch, boolean open) {}

    private CavePath() {}

    /** Does this cell host a cave spine? (~55%) */
    public static boolean cellHasCave(int cx, int cz) {
        return RelictGenome.h01(1128355397L, cx, cz, 1) < 0.55;
    }

    /** The cell's spine anchor: a seeded point inside the cell's central 20-80%. */
    public static int[] cellMouth(int cx, int cz) {
        double jx = 0.20 + RelictGenome.h01(1128355397L, cx, cz, 2) * 0.60;
        double jz = 0.20 + RelictGenome.h01(1128355397L, cx, cz, 3) * 0.60;
        // This also holds for negative cells. For example, cx=-1 with jx=0.2 gives -590 + 118 =
        // -472, which is inside [-590, -1].
        return new int[]{cx * CELL + (int) (jx * CELL), cz * CELL + (int) (jz * CELL)};
    }

    /** Bounded cache of built spines keyed by mouth column; cleared wholesale when full. */
    private static final java.util.Map<Long, java.util.List<Node>> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int CACHE_CAP = 96;

    /** Build (or fetch) the spine for mouth column (mx,mz) — empty if the surface there is
     *  outside the 65-199 height band. */
    public static java.util.List<Node> build(KenshiTerrainDensityFunction tdf, int mx, int mz) {
        // mx fills the high 32 bits. Masking mz stops a negative mz from sign-extending over them.
        long k = ((long) mx << 32) ^ (mz & 0xFFFFFFFFL);
        java.util.List<Node> hit = CACHE.get(k);
        if (hit != null) return hit;
        java.util.List<Node> built = compute(tdf, mx, mz);
        // The whole cache is dropped at 96 entries rather than evicting one. A dropped spine is
        // rebuilt on its next request.
        if (CACHE.size() >= CACHE_CAP) CACHE.clear();
        CACHE.put(k, built);
        return built;
    }

    private static java.util.List<Node> compute(KenshiTerrainDensityFunction tdf, int mx, int mz) {
        java.util.List<Node> out = new java.util.ArrayList<>();
        int surf = tdf.surfaceHeightAt(mx, mz);
        if (surf <= 64 || surf >= 200) return out;

        double heading = RelictGenome.h01(1346458696L, mx, mz, 1) * Math.PI * 2.0;
        // Tunnel depth below the surface is 26-51 blocks.
        int depth = 26 + (int) (RelictGenome.h01(1346458696L, mx, mz, 2) * 26.0);
        // Trunk length: 140-330 nodes
        int mainLen = 140 + (int) (RelictGenome.h01(1346458696L, mx, mz, 3) * 190.0);

        // Entrance run: start at the surface and dip in with a slowly narrowing corridor.
        double x = mx, z = mz;
        int y = surf;
        for (int i = 0; i < MOUTH; i++) {
            // The heading drifts at most 0.06 radians per step, and each step moves one block.
            heading += (RelictGenome.h01(1212498993L, (int) x, (int) z, i) - 0.5) * 0.12;
            x += Math.cos(heading);
            z += Math.sin(heading);
            int here = tdf.surfaceHeightAt((int) x, (int) z);
            double t = i / (double) MOUTH;
            // Quadratic descent, never below 20 under the local surface and at most one block per step
            int want = surf - (int) Math.round(t * t * 17.0);
            int target = Math.min(Math.min(y, here), want);
            // This can lift target above y, so the floor may rise by more than one where the local
            // surface climbs. Descent stays at one block per step.
            if (y < here - 20) target = Math.max(target, here - 20);
            y = Math.max(target, y - 1);
            // Half-width shrinks from 12 at the mouth to about 5 at the last node; the arch
            // shrinks from 9 to 6.
            int half = (int) Math.round(4.5 * (2.6 - 1.6 * t));
            int arch = (int) Math.round(9.0 - 3.0 * t);
            // With too little rock overhead the node is open, and its air height reaches up to the
            // local surface.
            boolean open = ((here - (y + arch)) < MIN_COVER);
            out.add(new Node((int) x, y, (int) z,
                    Math.max(4, half), open ? Math.max(0, here - y) : arch, open));
        }
        // Continue the same corridor from where the entrance run ended.
        out.addAll(tunnel(tdf, x, z, y, heading, mainLen, depth, mx, mz, 0));

        // Branches fork off anywhere past the entrance run and dead-end underground.
        int branches = 1 + (int) (RelictGenome.h01(1112687432L, mx, mz, 1) * 3);
        final int trunkFrom = MOUTH;
        int trunkSize = out.size() - trunkFrom;
        // trunkSize is fixed before any branch is appended, so branches fork only from trunk
        // nodes, never from other branches.
        for (int b = 0; b < branches && trunkSize > 20; b++) {
            Node start = out.get(trunkFrom
                    + (int) (RelictGenome.h01(1112687433L, mx, mz, b) * (trunkSize - 1)));
            out.addAll(tunnel(tdf, start.x(), start.z(), start.y(),
                    RelictGenome.h01(1112687434L, mx, mz, b) * Math.PI * 2.0,
                    40 + (int) (RelictGenome.h01(1112687435L, mx, mz, b) * 90),
                    depth + 6, mx, mz, b + 1));
        }
        // The list is read-only because the cache hands the same list to every caller.
        return java.util.Collections.unmodifiableList(out);
    }

    /** A tunnel strictly under the surface: each node's floor is capped below the terrain,
     *  then smoothed so neighboring floors differ by at most {@link #MAX_DROP} and the
     *  first node joins the start height. */
    private static java.util.List<Node> tunnel(KenshiTerrainDensityFunction tdf,
                                              double sx, double sz, int sy,
                                              double heading, int len, int depth,
                                              int mx, int mz, int salt) {
        // There is at least one node, so y[0] below always exists.
        int max = Math.max(1, len);
        int[] px = new int[max];
        int[] pz = new int[max];
        int[] arch = new int[max];
        int[] half = new int[max];
        int[] cap = new int[max];
        int[] ter = new int[max];
        int[] want = new int[max];

        double x = sx;
        double z = sz;
        int sinceChamber = 0;
        int chamberLeft = 0;
        int chamberLen = 1;
        double hallW = 0;
        double hallH = 0;
        for (int i = 0; i < max; i++) {
            // Heading wanders with low-frequency noise.
            heading += KenshiBiomeComputer.fbm(1463897163L + salt, x / 110.0, z / 110.0, 2) * 0.085;
            x += Math.cos(heading);
            z += Math.sin(heading);
            px[i] = (int) x;
            pz[i] = (int) z;

            // Chambers: at least 30 nodes apart, 6-12 nodes long.
            sinceChamber++;
            // Chambers are 6-12 nodes long, with peak width 7-15 and peak height 7-16.
            if (chamberLeft == 0 && sinceChamber > 30
                    && RelictGenome.h01(1128811842L, px[i], pz[i], i) < 0.14) {
                chamberLeft = 6 + (int) (RelictGenome.h01(1128811844L, px[i], pz[i], i) * 7);
                chamberLen = chamberLeft;
                sinceChamber = 0;
                hallW = 7 + RelictGenome.h01(1128811843L, px[i], pz[i], i) * 8;
                hallH = 7 + RelictGenome.h01(1095910216L, px[i], pz[i], i) * 9;
            }

            // Autocorrelated corridor width/height from noise along the path.
            double wv = 0.5 + 0.5 * KenshiBiomeComputer.fbm(1464419400L + salt, i / 23.0, 0.5, 2);
            double av = 0.5 + 0.5 * KenshiBiomeComputer.fbm(1095910217L + salt, i / 29.0, 0.5, 2);
            int baseHalf = 4 + (int) Math.round(Math.max(0, Math.min(1, wv)) * 3);
            int baseArch = 6 + (int) Math.round(Math.max(0, Math.min(1, av)) * 3);
            if (chamberLeft > 0) {
                // t is 0 at a chamber's first node, 1 at its middle, and falls back toward 0, so
                // the swell peaks mid-chamber. max() keeps a chamber no narrower than the
                // corridor.
                double t = 1.0 - Math.abs(2.0 * chamberLeft / chamberLen - 1.0);
                double bell = smooth01(t);
                half[i] = Math.max(baseHalf, (int) Math.round(4 + bell * hallW));
                arch[i] = Math.max(baseArch, (int) Math.round(7 + bell * hallH));
                chamberLeft--;
            } else {
                half[i] = baseHalf;
                arch[i] = baseArch;
            }

            ter[i] = tdf.surfaceHeightAt(px[i], pz[i]);
            int terrain = ter[i];
            // Floor cap: at least `depth` below the surface and leaving MIN_COVER above the arch.
            want[i] = arch[i];
            int minCap = 8;
            // For example, terrain 120, depth 30 and arch 8 give min(90, 106) = 90. The floor
            // never goes below 8.
            cap[i] = Math.max(minCap, Math.min(terrain - depth, terrain - MIN_COVER - arch[i]));
        }

        int[] y = new int[max];
        for (int i = 0; i < max; i++) {
            y[i] = cap[i];
        }
        // Backward pass: the floor descends at most MAX_DROP per step going forward and never
        // exceeds any cap.
        for (int i = max - 2; i >= 0; i--) {
            y[i] = Math.min(y[i], y[i + 1] + MAX_DROP);
        }
        y[0] = Math.min(y[0], sy);
        // This pass bounds rises the same way. Both min passes only lower floors, so the caps
        // still hold.
        for (int i = 1; i < max; i++) {
            y[i] = Math.min(y[i], y[i - 1] + MAX_DROP);
        }
        // This pulls the first node to within one block of sy and ramps down one block per step
        // from there. The ramp can push floors above their caps near the start.
        y[0] = Math.max(y[0], sy - MAX_DROP);
        for (int i = 1; i < max; i++) {
            y[i] = Math.max(y[i], y[i - 1] - MAX_DROP);
        }

        java.util.List<Node> out = new java.util.ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            // Tuck the arch back under MIN_COVER where the smoothed floor rose, keeping at least 3.
            int a = Math.max(3, Math.min(want[i], ter[i] - MIN_COVER - y[i]));
            out.add(new Node(px[i], y[i], pz[i], half[i], a, false));
        }
        return out;
    }

    private static double smooth01(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Biome type at the given block position. */
    public static KenshiBiomeType zoneAt(int x, int z) {
        return KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z);
    }
}
