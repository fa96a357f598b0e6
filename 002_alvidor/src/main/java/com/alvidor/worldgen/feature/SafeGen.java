package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.landmark.LandmarkSites;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Write helpers for custom features: bounds- and region-checked block writes, ground lookup, and a
 * surface placement driver that keeps features off towns, roads and landmark cores.
 */
public final class SafeGen {

    /** Maximum chunk distance from the region centre that may be written. */
    public static final int WRITE_CHUNK_RADIUS = 1;
    /**
     * Shared by all callers. volatile makes a newly built function visible to other generation
     * threads.
     */
    private static volatile KenshiTerrainDensityFunction TDF;

    /** Spawn body: footprint at ({@code bx},{@code bz}) standing on the ground surface {@code baseY}. */
    @FunctionalInterface
    public interface SurfaceSpawn {
        boolean spawn(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz);
    }

    private SafeGen() {}

    /** True when (x,z) may be written while a region generates. */
    public static boolean canWrite(WorldGenLevel level, int originX, int originZ, int x, int z) {
        // A region only holds chunks near its centre, so writes are limited to the 3x3 chunks
        // around it. Example: centre chunk 5 allows x = 100 (chunk 6) and refuses x = 112 (chunk
        // 7).
        if (level instanceof WorldGenRegion region) {
            ChunkPos center = region.m_143488_();
            int dcx = (x >> 4) - center.f_45578_;
            int dcz = (z >> 4) - center.f_45579_;
            return Math.abs(dcx) <= WRITE_CHUNK_RADIUS && Math.abs(dcz) <= WRITE_CHUNK_RADIUS;
        }
        // Other levels are not restricted.
        return true;
    }

    /** Bounds- and region-checked write; returns whether the block was set. */
    public static boolean setBlock(WorldGenLevel level, int originX, int originZ,
                                   BlockPos.MutableBlockPos mp, int x, int y, int z, BlockState state) {
        // Heights outside the level's vertical bounds are rejected before the region check.
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return false;
        if (!canWrite(level, originX, originZ, x, z)) return false;
        mp.m_122178_(x, y, z);
        level.m_7731_(mp, state, 2);
        return true;
    }

    /** Like {@link #setBlock}, but writes only into an air cell. */
    public static boolean setBlockIfAir(WorldGenLevel level, int originX, int originZ,
                                        BlockPos.MutableBlockPos mp, int x, int y, int z, BlockState state) {
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return false;
        if (!canWrite(level, originX, originZ, x, z)) return false;
        mp.m_122178_(x, y, z);
        if (!level.m_8055_(mp).m_60795_()) return false;
        level.m_7731_(mp, state, 2);
        return true;
    }

    /** World-surface heightmap at (x,z): the first free y above the highest non-air block. */
    public static int groundY(WorldGenLevel level, int x, int z) {
        // This heightmap counts water and foliage, so spawns stand on top of them.
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    /**
     * Runs {@code spawn} at the feature origin on the ground surface, unless the origin is blocked by a
     * town, road or landmark core.
     */
    public static boolean surfacePlace(FeaturePlaceContext<NoneFeatureConfiguration> ctx,
                                       SurfaceSpawn spawn) {
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        // Only the origin column is tested, not the whole footprint.
        if (blockedByCityOrRoad(ctx.m_159774_(), bx, bz)) return false;
        int baseY = groundY(ctx.m_159774_(), bx, bz);
        return spawn.spawn(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /**
     * True when (x,z) lies within a town's radius plus a margin, near a road, or inside a landmark's
     * core. Only applies to continents worlds with an active biome source.
     */
    public static boolean blockedByCityOrRoad(WorldGenLevel level, int x, int z) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Other world types, or a missing biome source, never block.
        if (bs == null || !KenshiBiomeComputer.isContinents()) return false;
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = terrainFn(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.nearby(seed, x, z, tdf)) {
            // The town exclusion is a circle of radius + 6. Comparing squared distances avoids a
            // square root.
            double dx = x - c.cx(), dz = z - c.cz(), rr = c.radius() + 6.0;
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        for (RoadNetwork.Seg s : RoadNetwork.near(seed, tdf, x, z)) {
            double ddx = s.x2() - s.x1(), ddz = s.z2() - s.z1();
            double len2 = ddx * ddx + ddz * ddz;
            // Same clamped projection as the road feature. A zero-length segment projects onto its
            // start.
            double t = len2 <= 0 ? 0 : ((x - s.x1()) * ddx + (z - s.z1()) * ddz) / len2;
            t = Math.max(0, Math.min(1, t));
            double cx = s.x1() + ddx * t, cz = s.z1() + ddz * t;
            double half = s.w1() + (s.w2() - s.w1()) * t;
            // Keep a margin of 3 blocks beyond the road's half width.
            if (Math.hypot(x - cx, z - cz) <= half + 3.0) return true;
        }
        // Stay out of every landmark's core square.
        for (LandmarkSites.Site lm : LandmarkSites.sites(seed, tdf))
            if (lm.landmark() != null && Math.max(Math.abs(lm.x() - x), Math.abs(lm.z() - z)) <= lm.landmark().core())
                return true;
        return false;
    }

    // Terrain function cached per seed offset and island scale.
    private static volatile long TDF_KEY = Long.MIN_VALUE;

    private static KenshiTerrainDensityFunction terrainFn(long seedOffset, int islandScale) {
        // The function is rebuilt only when the seed offset or island scale changes. Otherwise the
        // one cached instance is returned.
        long key = seedOffset * 31L + islandScale;
        KenshiTerrainDensityFunction t = TDF;
        if (t == null || TDF_KEY != key) {
            t = new KenshiTerrainDensityFunction(seedOffset, islandScale);
            TDF = t;
            TDF_KEY = key;
        }
        return t;
    }
}
