package com.alvidor.war.siege;

import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Chooses where a siege camp stands: a point just outside the city's territory on one of a
 *  ring of bearings, scored by height, flatness, danger, distance to an entry and machine range. */
public final class CampSite {

    private CampSite() {}

    /** Bearing step in degrees, and how far past the territory edge the camp stands. */
    static final int STEP_DEG = 15, OUTSET = 15;

    /** A chosen site, the entry it faces, and whether its ground was actually surveyed. */
    public record Site(int x, int y, int z, CityAnalysis.Entry entry, boolean scored) {
        public BlockPos pos() { return new BlockPos(x, y, z); }
    }

    /** The entry with the lowest cost plus distance from (x, z); the analysis' best if none. */
    static CityAnalysis.Entry entryFor(CityAnalysis a, int x, int z) {
        // With no entries the analysis' best is returned. On equal cost the earlier entry wins.
        CityAnalysis.Entry best = a.best();
        double bc = Double.MAX_VALUE;
        for (CityAnalysis.Entry e : a.entries) {
            double c = a.cost(e) + Math.hypot(e.wallX() - x, e.wallZ() - z);
            if (c < bc) { bc = c; best = e; }
        }
        return best;
    }

    /**
     * 24 bearings at 15 degrees. The highest utility wins, and the first bearing wins a tie.
     */
    public static Site choose(ServerLevel level, CityAnalysis a, List<CatapultTier> machines) {
        CityAnalysis.Entry fallback = a.best();
        Site best = null;
        double bestUtil = -Double.MAX_VALUE;
        for (int deg = 0; deg < 360; deg += STEP_DEG) {
            double rad = Math.toRadians(deg);
            double dx = Math.cos(rad), dz = Math.sin(rad);
            // walk outward until leaving the territory, at most 400 blocks past the radius
            int t = a.radius;
            while (t < a.radius + 400 && a.inTerritory(
                    a.cx + (int) Math.round(dx * t), a.cz + (int) Math.round(dz * t))) t += 2;
            // The site stands OUTSET blocks past the first point found outside.
            int tx = a.cx + (int) Math.round(dx * (t + OUTSET));
            int tz = a.cz + (int) Math.round(dz * (t + OUTSET));
            CityAnalysis.Entry e = entryFor(a, tx, tz);
            double u = 0;
            boolean scored = false;
            int y = a.flatY;
            if (LoadedChunks.column(level, tx, tz)) {
                // sample the ground around the site: height spread, and any fluid at or just
                // below the surface rules the bearing out
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                boolean unpassable = false;
                // 25 samples, 3 apart, covering 13x13 blocks.
                for (int ox = -6; ox <= 6; ox += 3)
                    for (int oz = -6; oz <= 6; oz += 3) {
                        int g = LoadedChunks.surfaceOr(level,
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx + ox, tz + oz,
                                a.flatY);
                        lo = Math.min(lo, g); hi = Math.max(hi, g);
                        if (!level.m_6425_(new BlockPos(tx + ox, g, tz + oz)).m_76178_()) unpassable = true;
                        if (!level.m_6425_(new BlockPos(tx + ox, g - 1, tz + oz)).m_76178_()) unpassable = true;
                    }
                y = LoadedChunks.surfaceOr(level,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz, a.flatY);
                // Skipped only after the centre height is read. Such a bearing can never be
                // chosen.
                if (unpassable) continue;
                // Each block above the wall top adds 2, and each block of height spread costs 3.
                // Example: 5 above with a spread of 2 gives 4.
                u = 2.0 * (y - a.wallTop) - 3.0 * (hi - lo);
                scored = true;
            } else u += 2.0 * (a.flatY - a.wallTop); // unloaded: scored on the flat height only
            // privately owned land is never a camp site
            if (Territories.privateOwnerAt(level, tx, tz) != null) continue;
            // Outweighed by a single out-of-range machine.
            if (a.underFire(tx, tz)) u -= 100.0;
            double standoff = Math.hypot(e.wallX() - tx, e.wallZ() - tz);
            // Example: 100 blocks of standoff plus cost lose 5.
            u -= 0.05 * (standoff + a.cost(e));
            // a heavy penalty for every machine that cannot reach the entry from here
            for (CatapultTier c : machines) {
                double range = SiegeBallistics.effectiveRange(level, c,
                        new Vec3(tx, y + 2, tz));
                // Each machine that cannot reach the entry costs 200, more than being under fire.
                if (standoff > range) u -= 200.0;
            }
            if (best == null || u > bestUtil) {
                best = new Site(tx, y, tz, e, scored);
                bestUtil = u;
            }
        }
        // no usable bearing: fall back to the best entry at the flat height, unscored
        if (best == null) return new Site(fallback.x(), a.flatY, fallback.z(), fallback, false);
        return best;
    }
}
