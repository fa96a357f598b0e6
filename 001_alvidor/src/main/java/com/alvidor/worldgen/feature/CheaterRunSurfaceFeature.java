package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Cheater Run — exposed stone with cobble patches, grey sand and dusty dirt
 * in the low noise, cut by thin gravel runnels; gravel at low elevations.
 */
public final class CheaterRunSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 18949371270677761L, N_VEIN = 18949353922711042L;

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private BlockState grey;
    private BlockState dusty;

    private synchronized void init() {
        // Both fields are set together, so checking grey covers dusty too.
        if (grey != null) return;
        grey = KenshiBlocks.GREY_SAND.get().m_49966_();
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public CheaterRunSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // Elevation wins over all noise.
        if (y <= 64) return GRAVEL; // gravel at and below y 64

        // Thin gravel runnels along the noise's zero line.
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return GRAVEL;

        // Above 0.45 is cobble, below -0.45 is grey sand, -0.45 to -0.15 is dusty dirt, and the
        // rest is stone.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return COBBLE;
        if (n < -0.45) return grey;
        if (n < -0.15) return dusty;
        return STONE; // the run's exposed rock
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths 0–2 are stone and 3 and below are cobble, for every top block.
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
