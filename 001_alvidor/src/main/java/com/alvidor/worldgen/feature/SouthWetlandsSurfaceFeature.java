/*
 * Replaces the per-column pass with its own loop over the 16x16 columns of the chunk holding the
 * feature origin. It keeps only columns whose biome is SOUTH_WETLANDS and takes the top block from
 * the OCEAN_FLOOR_WG heightmap. Tops at RIDGE_Y or above get up to 15 blocks of island bands tied
 * to absolute y. Lower tops get a noise-picked sand surface over a four-block crust. The result
 * reports whether any column was painted.
 */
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
 * THE SOUTHERN WETLANDS — sand floor with gravel grains and red-sand patches
 * over a sandstone/stone crust; columns that rise to the ridge height are
 * painted as banded island cores.
 */
public final class SouthWetlandsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_PATCH = 6_005_373_426_419_909_448L;
    private static final long N_GRAIN = 6_005_373_388_049_172_814L;

    private static final BlockState SAND   = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    /** Island-core palette, one entry per absolute y modulo 16. */
    private static final BlockState[] BANDS = {
        Blocks.f_50287_.m_49966_(), Blocks.f_50295_.m_49966_(), Blocks.f_50352_.m_49966_(),
        Blocks.f_50288_.m_49966_(), Blocks.f_50301_.m_49966_(), Blocks.f_50288_.m_49966_(),
        Blocks.f_50352_.m_49966_(), Blocks.f_50291_.m_49966_(), Blocks.f_50287_.m_49966_(),
        Blocks.f_152497_.m_49966_(), Blocks.f_50295_.m_49966_(), Blocks.f_50299_.m_49966_(),
        Blocks.f_50301_.m_49966_(), Blocks.f_50288_.m_49966_(), Blocks.f_50352_.m_49966_(),
        Blocks.f_50295_.m_49966_(),
    };

    /** Columns whose top is at or above this height are treated as islands. */
    private static final int RIDGE_Y = 65;

    public SouthWetlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * Returns null because m_142674_ below picks surface blocks itself and never calls this.
     */
    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) { return null; }

    /** Overrides the pass: paints every wetlands column of the chunk itself,
     *  banded island cores above the ridge height, sand floor below it. */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Shifting right then left by 4 rounds down to a multiple of 16, also for negatives: x =
        // -5 gives -16.
        int x0 = ctx.m_159777_().m_123341_() >> 4 << 4, z0 = ctx.m_159777_().m_123343_() >> 4 << 4;
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int lx = 0; lx < 16; lx++) {
            int wx = x0 + lx;
            for (int lz = 0; lz < 16; lz++) {
                int wz = z0 + lz;
                // The biome is checked per column, so a chunk straddling a border paints only its
                // wetlands columns.
                if (KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, wx, wz) != KenshiBiomeType.SOUTH_WETLANDS) continue;
                // One below the heightmap value is the column's top block; a top under minY means
                // nothing to paint.
                int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                if (floor < minY) continue;
                mutable.m_122178_(wx, floor, wz);
                BlockState head = level.m_8055_(mutable);
                // Tops that fail the m_280296_ check or are the f_50752_ block are left untouched.
                if (!head.m_280296_() || head.m_60713_(Blocks.f_50752_)) continue;
                if (floor >= RIDGE_Y) {
                    // Lifted islands: up to 15 blocks of bands tied to absolute y.
                    for (int y = floor; y >= minY && y >= floor - 14; y--) {
                        mutable.m_122178_(wx, y, wz);
                        BlockState bs = level.m_8055_(mutable);
                        if (!bs.m_280296_() || bs.m_60713_(Blocks.f_50752_)) break;
                        // The index is floorMod(y, 16), so a given height gets the same band in
                        // every column; y 70 maps to entry 6 and y -3 to entry 13.
                        level.m_7731_(mutable, BANDS[Math.floorMod(y, BANDS.length)], 2);
                    }
                    placed = true;
                    continue;
                }
                double grain = fbm(N_GRAIN, wx, wz, 6.0, 2);
                double patch = fbm(N_PATCH, wx, wz, 26.0, 3);
                // Gravel where the fine grain field is within 0.05 of zero, otherwise red sand
                // where patch exceeds 0.35, else sand.
                BlockState surf = Math.abs(grain) < 0.05 ? GRAVEL :
                    (patch > 0.35 ? RED_SAND : SAND);
                level.m_7731_(mutable, surf, 2);
                placed = true;
                // Depths 1 and 2 get SANDSTONE and 3 and 4 get STONE, stopping early at minY or at
                // a block failing the same check.
                for (int d = 1; d <= 4; d++) {
                    int y = floor - d;
                    if (y < minY) break;
                    mutable.m_122178_(wx, y, wz);
                    BlockState bs = level.m_8055_(mutable);
                    if (!bs.m_280296_() || bs.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mutable, d <= 2 ? SANDSTONE : STONE, 2);
                }
            }
        }
        return placed;
    }

}
