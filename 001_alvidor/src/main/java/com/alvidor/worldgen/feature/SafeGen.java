package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Bounds-checked block placement helpers for surface features.
 */
public final class SafeGen {

    /** How many chunks away from the origin chunk a feature may write. */
    public static final int WRITE_CHUNK_RADIUS = 1;

    private SafeGen() {}

    /** True while (x,z)'s chunk is within {@link #WRITE_CHUNK_RADIUS} of the origin chunk. */
    public static boolean canWrite(WorldGenLevel level, int originX, int originZ, int x, int z) {
        // Only a WorldGenRegion is limited to nearby chunks. Any other level accepts writes
        // anywhere.
        if (!(level instanceof WorldGenRegion)) return true;   // non-region levels are not bounded
        // >> 4 rounds down, so x = -1 falls in chunk -1. With radius 1 the allowed area is the 3x3
        // chunks around the origin.
        int dcx = (x >> 4) - (originX >> 4);
        int dcz = (z >> 4) - (originZ >> 4);
        return Math.abs(dcx) <= WRITE_CHUNK_RADIUS && Math.abs(dcz) <= WRITE_CHUNK_RADIUS;
    }

    /** Place one block with the radius guard + build-limit check, skipping otherwise. */
    public static boolean setBlock(WorldGenLevel level, int originX, int originZ, BlockPos.MutableBlockPos mp,
                                   int x, int y, int z, BlockState state) {
        // A height outside the level's vertical range is dropped and reports false.
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return false;
        if (!canWrite(level, originX, originZ, x, z)) return false;
        mp.m_122178_(x, y, z);
        level.m_7731_(mp, state, 2);
        return true;
    }

    /** Like {@link #setBlock}, but only replaces air. */
    public static boolean setBlockIfAir(WorldGenLevel level, int originX, int originZ, BlockPos.MutableBlockPos mp,
                                        int x, int y, int z, BlockState state) {
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return false;
        if (!canWrite(level, originX, originZ, x, z)) return false;
        mp.m_122178_(x, y, z);
        // An occupied cell is left as it is and reports false.
        if (!level.m_8055_(mp).m_60795_()) return false;
        level.m_7731_(mp, state, 2);
        return true;
    }

    /** Height of the WG-phase world-surface heightmap at (x, z). */
    public static int groundY(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    /** A surface decoration spawner, called with the ground height at the origin column. */
    @FunctionalInterface
    public interface SurfaceSpawn {
        boolean spawn(WorldGenLevel level, RandomSource rand, int x, int baseY, int z);
    }

    /**
     * Runs a surface decoration at the feature origin, unless the origin lies on or near a
     * city or road.
     */
    public static boolean surfacePlace(FeaturePlaceContext<NoneFeatureConfiguration> ctx, SurfaceSpawn fn) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // Only the origin column is checked, so a decoration that spreads out from it can still
        // reach a road.
        if (blockedByCityOrRoad(ctx.m_159774_(), bx, bz)) return false;
        // The heightmap gives the height above the top block, which is why spawners read baseY - 1
        // as the ground.
        int baseY = groundY(ctx.m_159774_(), bx, bz);
        return fn.spawn(ctx.m_159774_(), ctx.m_225041_(), bx,
                baseY,
                bz);
    }

    public static boolean blockedByCityOrRoad(WorldGenLevel level, int x, int z) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Outside continents mode, or with no active biome source, nothing is blocked.
        if (bs == null || !KenshiBiomeComputer.isContinents()) return false;
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = terrainFn(bs.getSeedOffset(), bs.getIslandScale());
        // Blocked within a city's radius plus a margin, or near a road's half-width.
        for (CitySites.City c : CitySites.nearby(seed, x, z, tdf)) {
            double dx = x - c.cx(), dz = z - c.cz();
            // There is a six-block margin beyond the city radius. For radius 40, anything closer
            // than 46 is blocked. Comparing squares avoids a square root.
            double rr = c.radius() + 6;
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        for (RoadNetwork.Seg s : RoadNetwork.near(seed, tdf, x, z)) {
            double ddx = s.x2() - s.x1(), ddz = s.z2() - s.z1();
            double len2 = ddx * ddx + ddz * ddz;
            // This is the same clamped projection as RoadFeature.project. The three-block margin
            // is wider than the road's one-block rim.
            double t = len2 <= 0 ? 0 : ((x - s.x1()) * ddx + (z - s.z1()) * ddz) / len2;
            t = Math.max(0, Math.min(1, t));
            double cx = s.x1() + ddx * t, cz = s.z1() + ddz * t;
            double half = s.w1() + (s.w2() - s.w1()) * t;
            if (Math.hypot(x - cx, z - cz) <= half + 3) return true;
        }
        return false;
    }

    private static volatile KenshiTerrainDensityFunction TDF;
    private static volatile long TDF_KEY = Long.MIN_VALUE;

    // Cached terrain function, rebuilt when the seed offset or island scale changes.
    private static KenshiTerrainDensityFunction terrainFn(long seedOffset, int islandScale) {
        long key = seedOffset * 31L + islandScale;
        KenshiTerrainDensityFunction t = TDF;
        // The function is rebuilt only when the combined key differs from the cached one.
        if (t == null || TDF_KEY != key) { t = new KenshiTerrainDensityFunction(seedOffset, islandScale); TDF = t; TDF_KEY = key; }
        return t;
    }
}
