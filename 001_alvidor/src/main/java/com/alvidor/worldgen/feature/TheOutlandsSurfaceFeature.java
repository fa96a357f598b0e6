package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Outlands — a flat, sandy waste. The western side of the cell is
 * sand with gravel and red sand patches; the eastern flats are dusty
 * earth with gravel seams, andesite and coarse dirt showing through.
 */
public final class TheOutlandsSurfaceFeature extends KenshiSurfaceFeature {

    /**
     * The zone noise below uses the same seed and scale on both sides of the cell, so its patches
     * run on across the east–west split.
     */
    private static final long N_ZONE = 22330369526088961L;
    private static final long N_VEIN = 22330352178122242L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private BlockState dusty;

    /**
     * Resolved on first use rather than in a static field. The mod's block lookup waits until a
     * surface is actually picked, and later calls return at once.
     */
    private void init() {
        if (dusty != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public TheOutlandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // dx < 0: the western side of the cell
        double dx = KenshiTerrainDensityFunction.cellOffset(0L, WorldScale.ISLAND_SCALE, x, z)[0];
        // Only the sign of the first cell offset is used, so the split is a straight line through
        // the cell.
        if (dx < 0) {
            // The waterline test comes before the noise, so nothing but sand sits at y ≤ 66 on
            // this side.
            if (y <= 66) return SAND; // sand at the waterline
            double p = fbm(N_ZONE, x, z, 24.0, 3);
            if (p > 0.45) return GRAVEL;
            if (p < -0.40) return RED_SAND;
            return SAND;
        }
        // thin gravel seams along the vein noise
        if (Math.abs(fbm(N_VEIN, x, z, 15.0, 2)) < 0.06) return GRAVEL;
        double p = fbm(N_ZONE, x, z, 24.0, 3);
        if (p > 0.40) return ANDESITE;
        if (p < -0.30) return COARSE;
        return dusty; // the open-field earth
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // Identity comparison works because pickSurface only ever returns these exact shared
        // instances.
        if (surface == SAND || surface == RED_SAND) {
            // Gives three layers of sandstone, then stone down to subsurfaceDepth.
            return depth < 3 ? SANDSTONE : STONE; // sandstone under the sand
        }
        return depth < 3 ? STONE : ANDESITE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
