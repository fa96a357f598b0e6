package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Raptor's Island — a gravel shelf with gravel shallows, grey-sand and dusty-dirt
 * patches, a few grassy flats and thin dark basalt flecks.
 */
public final class RaptorIslandSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = 23169296898082049L;
    private static final long N_VEIN = 23169279550115330L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();   // gravel base
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();   // dark flecks
    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();   // island flats
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();

    /**
     * Both stay null until the first pickSurface call. init checks only grey, so both must always
     * be set together.
     */
    private volatile BlockState grey, dusty;

    private void init() {
        if (grey != null) return;
        dusty  = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
        grey   = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public RaptorIslandSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // This is checked before any noise, so every column at or below y 63 is gravel, with no
        // basalt flecks or patches.
        if (y <= 63) return GRAVEL;                                  // the rocky shallows
        if (Math.abs(fbm(N_VEIN, x, z, 12, 2)) < 0.05) return BASALT; // dark flecks
        double n = fbm(N_ZONE, x, z, 26, 3);
        // The thresholds run in order. n = -0.5 gives grass, n = -0.3 gives dusty dirt, and
        // anything from -0.15 up to 0.45 gives gravel.
        if (n > 0.45)  return grey;
        if (n < -0.45) return GRASS;     // a few flat grassy patches
        if (n < -0.15) return dusty;
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Every surface block, grass included, has three layers of gravel beneath it, then stone.
        return depthBelow < 3 ? GRAVEL : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
