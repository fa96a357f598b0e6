package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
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

/** Surface for the flat lagoon biome: sand beds with red sand streaks below sea level; above it
 * VRED near water and in noise blobs, otherwise height bands of sand and red sand. Under the top
 * block go two layers of sand, then sandstone. */
public final class FlatLagoonSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_GRAIN = 5065528440812292430L;
    private static final long N_J = 5065528453428760132L;
    private static final long N_BLOB = 5065528419237708288L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState VRED = Blocks.f_49993_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();

    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private static final int SEA = 63;

    private BlockState red;

    private void init() {
        if (red == null) {
            red = KenshiBlocks.RED_SAND.get().m_49966_();
        }
    }

    public FlatLagoonSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        return null; // unused, we place our own blocks
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Rounds down to the chunk's minimum corner, including for negatives: x = -5 gives -16.
        int startX = ctx.m_159777_().m_123341_() >> 4 << 4;
        int startZ = ctx.m_159777_().m_123343_() >> 4 << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            int x = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int z = startZ + dz;
                // Only FLAT_LAGOON columns are changed. Other columns in the same chunk are left
                // as they are.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z)
                        != KenshiBiomeType.FLAT_LAGOON) continue;
                int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                if (y < level.m_141937_()) continue;
                mp.m_122178_(x, y, z);
                BlockState solid = level.m_8055_(mp);
                // Columns whose top block fails this test are skipped entirely, with nothing
                // written.
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;
                level.m_7731_(mp, lagoonTop(level, x, y, z), 2);
                placed = true;
                // Rewrites up to six blocks below the top: depths 1-2 SAND, 3-6 SANDSTONE. It
                // stops at the first block that fails the same test as the top, so nothing under
                // that block changes.
                for (int d = 1; d <= 6; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) break;
                    mp.m_122178_(x, by, z);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, d <= 2 ? SAND : SANDSTONE, 2);
                }
            }
        }
        return placed;
    }

    private BlockState lagoonTop(WorldGenLevel level, int x, int y, int z) {
        init();
        double grain = fbm(N_GRAIN, x, z, 7.0, 2);

        // below sea level: sand with thin red sand streaks
        if (y < SEA) return Math.abs(grain) < 0.06 ? red : SAND;

        // above sea level: VRED close to water and in scattered blobs
        int distToWater = distToWater(level, x, z);
        // Only hits at radius 3 or 5 pass here. A radius-8 hit returns 8 and falls through, as
        // does the 99 for no hit.
        if (distToWater <= 6) return VRED;
        if (fbm(N_BLOB, x, z, 26.0, 3) > 0.42) return VRED;

        // elsewhere: jittered 4-block height bands, every third band mostly red sand
        double j = fbm(N_J, x, z, 24.0, 2) * 2.0;
        // Bands are 4 blocks tall, shifted by j. Example: y 72 with j 0 gives band 18, and 18 mod
        // 3 = 0, a red band; y 70 with j 1.5 gives band 17, not red. floorMod keeps negative bands
        // in 0 to 2.
        int band = (int) Math.floor((y + j) / 4.0);
        if (Math.floorMod(band, 3) == 0) return grain > -0.2 ? red : SAND;
        return Math.abs(grain) < 0.05 ? red : SAND;
    }

    /** Smallest probe radius (3, 5 or 8) at which a neighbouring column lies below sea level, else 99. */
    private int distToWater(WorldGenLevel level, int x, int z) {
        int best = 99;
        // Radii are tried smallest first and the first hit returns at once, so larger radii are
        // probed only when nearer ones find nothing.
        for (int r : new int[]{3, 5, 8}) {
            for (int[] d : DIRS) {
                int hy = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + d[0] * r, z + d[1] * r) - 1;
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
