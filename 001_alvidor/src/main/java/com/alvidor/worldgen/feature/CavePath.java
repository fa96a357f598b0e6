package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pre-computed cave centrelines. A cave starts at a mouth on the surface,
 * descends through a short mouth tunnel into the hill, then continues as a
 * main run with a few branches; runs occasionally swell into chambers. Each
 * node carries the tunnel's half-width and arch height at that point.
 */
public final class CavePath {

    /** Narrowest width a run is meant to pinch to. */
    public static final int MIN_WIDTH = 9;
    /** Max dip per step so the floor never puts the player out of jump reach. */
    public static final int MAX_DROP = 1;
    /** Solid blocks always left over the crown. */
    public static final int MIN_COVER = 6;
    /** Per-cell jitter grid (blocks). */
    public static final int CELL = 590;
    /** Steps of mouth tunnel driven into the hill before the main run. */
    public static final int MOUTH = 26;

    public record Node(int x, int y, int z, int halfWidth, int arch) {}

    private CavePath() {}

    public static boolean cellHasCave(int cx, int cz) {
        // Only cells whose hash falls below 0.55 get a cave.
        return RelictGenome.h01(1128355397L, cx, cz, 1) < 0.55;
    }

    /** The cave mouth for cell (cx,cz): a seeded point inside the cell. */
    public static int[] cellMouth(int cx, int cz) {
        // If h01 lies in 0..1, the mouth sits 0.2..0.8 of the way across the cell, which is
        // 118..472 blocks in on each axis.
        double jx = 0.2 + RelictGenome.h01(1128355397L, cx, cz, 2) * 0.6;
        double jz = 0.2 + RelictGenome.h01(1128355397L, cx, cz, 3) * 0.6;
        return new int[] { cx * CELL + (int) (jx * CELL), cz * CELL + (int) (jz * CELL) };
    }

    /** Tiny cache: many chunks across one cave call build() with the same mouth. */
    private static final Map<Long, List<Node>> CACHE = new ConcurrentHashMap<>();
    private static final int CACHE_CAP = 96;

    public static List<Node> build(KenshiTerrainDensityFunction tdf, int mx, int mz) {
        // mx goes in the high 32 bits and mz in the low 32. The mask stops a negative mz from
        // sign-extending over mx.
        long key = (((long) mx) << 32) ^ (mz & 0xffff_ffffL);
        List<Node> hit = CACHE.get(key);
        if (hit != null) return hit;
        List<Node> built = compute(tdf, mx, mz);
        // When full, the cache is dropped wholesale rather than evicting one entry. Two threads
        // may build the same path, and the later put wins.
        if (CACHE.size() >= CACHE_CAP) CACHE.clear();
        CACHE.put(key, built);
        return built;
    }

    private static List<Node> compute(KenshiTerrainDensityFunction tdf, int mx, int mz) {
        List<Node> out = new ArrayList<>();
        int surf = tdf.surfaceHeightAt(mx, mz);
        // A mouth on terrain at or below 64, or at or above 200, yields an empty path.
        if (surf <= 64 || surf >= 200) return out;

        double heading = RelictGenome.h01(1346458696L, mx, mz, 1) * Math.PI * 2;
        // If h01 lies in 0..1, the forced depth is 26..51 and the main run is 140..329 steps.
        int depth = MOUTH + (int) (RelictGenome.h01(1346458696L, mx, mz, 2) * 26); // forced descent
        int mainLen = 140 + (int) (RelictGenome.h01(1346458696L, mx, mz, 3) * 190);

        // Mouth tunnel — wide at the entrance, narrowing and sinking as it goes in,
        // never chamber-dressed.
        double x = mx, z = mz;
        int y = surf;
        for (int i = 0; i < MOUTH; i++) {
            heading += (RelictGenome.h01(1212498993L, (int) x, (int) z, i) - 0.5) * 0.12;
            x += Math.cos(heading);
            z += Math.sin(heading);
            int here = tdf.surfaceHeightAt((int) x, (int) z);
            double t = i / (double) MOUTH; // 0..1 down the mouth
            // The target sinks quadratically: 4 blocks at t 0.5 and about 16 at the last step.
            int want = surf - (int) Math.round(t * t * 17);
            // The target never exceeds the current y, so the mouth never climbs.
            int target = Math.min(Math.min(y, here), want);
            // Once more than 20 blocks below the local surface, stop sinking
            // any deeper than that.
            if (y < here - 20) {
                target = Math.max(target, here - 20);
            }
            // The floor drops at most MAX_DROP per step, so at most 26 blocks over the whole
            // mouth.
            y = Math.max(target, y - MAX_DROP);
            // Half-width goes from 12 at the entrance to about 5 at the end, and the arch from 9
            // to about 6.
            out.add(new Node((int) x, y, (int) z, /*half*/ Math.max(4, (int) Math.round(4.5 * (2.6 - 1.6 * t))),
                    /*arch*/ (int) Math.round(9 - 3 * t)));
        }
        // Main run.
        out.addAll(tunnel(tdf, x, z, y, heading, mainLen, depth, mx, mz, 0));

        // Branches off random points of the main run.
        int branches = 1 + (int) (RelictGenome.h01(1112687432L, mx, mz, 1) * 3);
        // The mouth loop always adds exactly MOUTH nodes, so the trunk starts there. Branches need
        // more than 20 trunk nodes, sit 6 deeper, and use salt b+1 so they wander differently from
        // the main run (salt 0).
        int trunkFrom = MOUTH, trunkSize = out.size() - trunkFrom; // main-run nodes only (not the mouth)
        for (int b = 0; b < branches && trunkSize > 20; b++) {
            Node start = out.get(trunkFrom
                    + (int) (RelictGenome.h01(1112687433L, mx, mz, b) * (trunkSize - 1)));
            out.addAll(tunnel(tdf, start.x(), start.z(), start.y(),
                    RelictGenome.h01(1112687434L, mx, mz, b) * Math.PI * 2,
                    40 + (int) (RelictGenome.h01(1112687435L, mx, mz, b) * 90),
                    depth + 6, mx, mz, b + 1));
        }
        // Read-only because the same list is handed out again from the cache.
        return Collections.unmodifiableList(out);
    }

    /**
     * One tunnel. The path wanders by noise; width and arch height vary per
     * step and swell into occasional chambers. The floor is kept at least
     * {@code depth} below the terrain and {@link #MIN_COVER} under the crown,
     * and changes by at most one block per step.
     */
    private static List<Node> tunnel(KenshiTerrainDensityFunction tdf, double sx, double sz, int sy,
                                     double heading, int len, int depth, int mx, int mz, int salt) {
        int n = Math.max(1, len);
        int[] px = new int[n], pz = new int[n];
        int[] arch = new int[n], half = new int[n], cap = new int[n], ter = new int[n], want = new int[n];
        double x = sx, z = sz;
        // Chambers: occasional steps swell into a room, then the tube
        // collapses back to the running width.
        int sinceChamber = 0;
        int chamberLeft = 0, chamberLen = 1;
        for (int i = 0; i < n; i++) {
            heading += KenshiBiomeComputer.fbm(1463897163L + salt, x / 110, z / 110, 2) * 0.085;
            x += Math.cos(heading);
            z += Math.sin(heading);
            px[i] = (int) x;
            pz[i] = (int) z;

            sinceChamber++;
            // A chamber starts only after more than 30 steps since the last one, and lasts 6..12
            // steps.
            if (chamberLeft == 0 && sinceChamber > 30
                    && RelictGenome.h01(1128811842L, px[i], pz[i], i) < 0.14) {
                chamberLeft = chamberLen = 6 + (int) (RelictGenome.h01(1128811844L, px[i], pz[i], i) * 7);
                sinceChamber = 0;
            }
            if (chamberLeft > 0) { // swelling arc: ramp up to mid-chamber, then back down
                // chamberLeft counts down from chamberLen, so t goes 0 to 1 to 0. For length 8
                // with 4 left, t is 1 and bell peaks at 1; at the start, bell is 0.45.
                double t = 1.0 - Math.abs(2.0 * chamberLeft / chamberLen - 1.0); // 0→1→0
                double bell = 0.45 + 0.55 * t;
                half[i] = (int) (4 + bell * (7 + RelictGenome.h01(1128811843L, px[i], pz[i], i) * 8));
                arch[i] = (int) (7 + bell * (7 + RelictGenome.h01(1095910216L, px[i], pz[i], i) * 9));
                chamberLeft--;
            } else {
                half[i] = 4 + (int) (RelictGenome.h01(1464419400L, px[i], pz[i], i) * 3);
                arch[i] = 6 + (int) (RelictGenome.h01(1095910217L, px[i], pz[i], i) * 3);
            }

            ter[i] = tdf.surfaceHeightAt(px[i], pz[i]);
            int terrain = ter[i];
            want[i] = arch[i];
            // The highest allowed floor leaves depth below the terrain and room for the arch plus
            // MIN_COVER, and is never under y 8. Terrain 120, depth 30 and arch 8 give min(90,
            // 106) = 90.
            cap[i] = Math.max(8, Math.min(terrain - depth, terrain - MIN_COVER - arch[i]));
        }
        int[] y = new int[n];
        for (int i = 0; i < n; i++) y[i] = cap[i];
        // Pulls earlier nodes down ahead of a low cap, so the floor never has to drop more than
        // one block to reach it.
        for (int i = n - 2; i >= 0; i--) y[i] = Math.min(y[i], y[i + 1] + 1); // limit the climb between steps
        y[0] = Math.min(y[0], sy);
        // Forward pass: the floor climbs at most one block per step.
        for (int i = 1; i < n; i++) y[i] = Math.min(y[i], y[i - 1] + 1);
        y[0] = Math.max(y[0], sy - 1);
        // This pass can lift a node above its cap. The arch below is then trimmed to keep
        // MIN_COVER.
        for (int i = 1; i < n; i++) y[i] = Math.max(y[i], y[i - 1] - MAX_DROP);

        List<Node> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Terrain 100, floor 88 and wanted arch 8 give min(8, 6) = 6. The arch never goes
            // below 3, even where that leaves less than MIN_COVER.
            int a = Math.max(3, Math.min(want[i], ter[i] - MIN_COVER - y[i]));
            out.add(new Node(px[i], y[i], pz[i], half[i], a));
        }
        return out;
    }

    /** The zone a cave point keys off — 2D. */
    public static KenshiBiomeType zoneAt(int x, int z) {
        // Always queried with seed 0 and ISLAND_SCALE.
        return KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z);
    }
}
