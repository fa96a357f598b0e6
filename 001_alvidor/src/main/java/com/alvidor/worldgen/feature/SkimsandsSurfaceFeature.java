/*
 * Paints the Skimsands surface by thresholding the fishmanStreak field at each column, then fills
 * beneath with a red sandstone crust over a deeper block. The rust sand state is fetched on the
 * first pick rather than held in a static field like the others.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * THE SKIMSANDS — mostly RED sand, with rust sand and terracotta along the
 * Fishman streaks.
 */
public final class SkimsandsSurfaceFeature extends KenshiSurfaceFeature {

    private static final BlockState RED_SAND   = Blocks.f_49993_.m_49966_();
    private static final BlockState ORANGE_DRY = Blocks.f_50507_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private BlockState rust;

    private void init() {
        if (rust == null) rust = KenshiBlocks.RUST_SAND.get().m_49966_();
    }

    public SkimsandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        init();
        double streak = KenshiTerrainDensityFunction.fishmanStreak(
            0L, WorldScale.ISLAND_SCALE, wx, wz);
        // Thresholds run high to low: above 0.25 gives ORANGE_DRY, above -0.1 gives rust, and
        // anything lower gives RED_SAND; a streak of 0.1 gives rust.
        if (streak > 0.25) return ORANGE_DRY;
        if (streak > -0.1) return rust;
        return RED_SAND;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // depthBelow 0 to 3 gives RED_SANDSTONE, and 4 or deeper gives the f_50069_ default state.
        return depthBelow < 4 ? RED_SANDSTONE : Blocks.f_50069_.m_49966_();
    }

    @Override
    protected int subsurfaceDepth() { return 7; }
}
