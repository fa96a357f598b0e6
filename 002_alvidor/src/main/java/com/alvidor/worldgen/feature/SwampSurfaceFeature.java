package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Swamp ground: clay and mud below sea level, a mud fringe near water, and grass,
 * podzol and dirt flats further away.
 */
public final class SwampSurfaceFeature extends KenshiSurfaceFeature {

    // Noise salts.
    private static final long N_ZONE = 6005340428605279823L;
    private static final long N_WET = 6005340428554882639L;
    private static final long N_MOSS = 6005340428387177299L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState MUD = Blocks.f_220864_.m_49966_();
    private static final BlockState CLAY = Blocks.f_50129_.m_49966_();
    private static final BlockState TUFF = Blocks.f_152496_.m_49966_();
    private static final BlockState ROOTS = Blocks.f_220834_.m_49966_();
    private static final BlockState MOSS_CARPET = Blocks.f_152543_.m_49966_();

    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
    };

    /** Sea level. */
    private static final int SEA = 63;

    public SwampSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** No per-block surface; resolved by swampTop in the full override below. */
    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        return null;
    }

    /** Mud up to one block above sea level; grass above that. */
    @Override
    protected BlockState farSurface(int x, int y, int z) {
        return y <= SEA + 1 ? MUD : GRASS;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        var mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz)
                        != com.alvidor.worldgen.KenshiBiomeType.SWAMP) continue;
                // The heightmap value minus one is the topmost block. Columns below the world
                // bottom are skipped.
                int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
                if (y < level.m_141937_()) continue;
                mp.m_122178_(bx, y, bz);
                BlockState solid = level.m_8055_(mp);
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;

                BlockState top = swampTop(level, bx, y, bz);
                level.m_7731_(mp, top, 2);
                placed = true;

                // Sparse moss carpet on dry ground.
                if (y >= SEA + 1 && (top == GRASS || top == PODZOL || top == DIRT)
                        && speckle(N_MOSS, bx, bz, 5, 0.12)) {
                    mp.m_122178_(bx, y + 1, bz);
                    if (level.m_8055_(mp).m_60795_()) level.m_7731_(mp, MOSS_CARPET, 2);
                }

                // Three blocks of mud or dirt, then tuff.
                BlockState soil = (top == MUD || top == CLAY || top == ROOTS) ? MUD : DIRT;
                // This lays six layers. With the top at Y70, Y69 to 67 take the soil and Y66 to 64
                // take tuff, stopping early at the world bottom or at a block that fails the solid
                // test.
                for (int d = 1; d <= 6; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, d <= 3 ? soil : TUFF, 2);
                }
            }
        }
        return placed;
    }

    /**
     * Surface by height and distance to water: clay and mud below sea level, grass
     * with scattered roots right by the water, a mud fringe further out, and podzol,
     * dirt or grass beyond.
     */
    private BlockState swampTop(WorldGenLevel level, int x, int y, int z) {
        // Y60 and below is clay and Y61 to 62 is mud. From sea level up, the distance to water
        // decides the surface.
        if (y <= SEA - 3) return CLAY;
        if (y < SEA) return MUD;
        // Zone noise above 0.58 gives podzol, below -0.58 gives dirt, and anything in between
        // gives grass.
        double n = fbm(N_ZONE, x, z, 20, 3);
        int dw = distToWater(level, x, z);
        if (dw <= 2) return Math.abs(fbm(N_WET, x, z, 8, 2)) < 0.07 ? ROOTS : GRASS;
        if (dw <= 8) return MUD;
        if (n > 0.58) return PODZOL;
        if (n < -0.58) return DIRT;
        return GRASS;
    }

    /**
     * Ring-sampled distance to a column whose ocean-floor height is below sea level,
     * checked at radii 3, 5 and 8 in eight directions; 99 if none is found.
     */
    private int distToWater(WorldGenLevel level, int x, int z) {
        int best = 99;
        // Radii grow outward, so the first ring with any hit is the smallest. The break leaves
        // only the direction loop, and the check after it returns before wider rings are sampled.
        for (int r : new int[]{3, 5, 8}) {
            for (int[] d : DIRS) {
                // Diagonal samples lie about r × 1.41 away, roughly 11 blocks at r = 8, so the
                // result counts rings rather than exact distance.
                int hy = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + d[0] * r, z + d[1] * r) - 1;
                // A hit is any column whose top block lies below Y63.
                if (hy < SEA) {
                    best = Math.min(best, r);
                    break;
                }
            }
            if (best < 99) return best;
        }
        return best;
    }
}
