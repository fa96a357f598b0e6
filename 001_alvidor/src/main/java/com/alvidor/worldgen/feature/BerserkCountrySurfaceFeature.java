/*
 * Chooses Berserker country's top block and the blocks beneath it through the KenshiSurfaceFeature
 * hooks. pickSurface tests height first, then a vein noise, then a zone noise, and the first match
 * wins. strata depends on depth alone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface painter for the Berserker country: mostly basalt, with cobblestone
 * on low ground, in veins and in patches, plus scattered grass and dusty
 * dirt; basalt strata over stone.
 */
public final class BerserkCountrySurfaceFeature extends KenshiSurfaceFeature {

    /**
     * Seeds for the zone and vein noise fields.
     */
    private static final long N_ZONE = 18651403619550465L;
    private static final long N_VEIN = 18651386271583746L;

    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    /**
     * Stays null until init fills it on the first pickSurface call.
     */
    private BlockState dusty;

    private void init() {
        if (dusty == null) dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public BerserkCountrySurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // init fills dusty before it can be returned. The height test comes first, so at y = 64 or
        // below no noise is sampled.
        init();
        // Low ground is all cobblestone.
        if (y <= 64) return COBBLE;

        // Only vein values within 0.05 of zero give cobblestone.
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return COBBLE;

        // Zone bands: above 0.45 cobblestone, below -0.45 grass, -0.45 up to -0.15 dusty dirt,
        // otherwise basalt; n = -0.3 gives dusty and n = 0 gives basalt.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45)  return COBBLE;
        if (n < -0.45) return GRASS;
        if (n < -0.15) return dusty;
        return BASALT;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths 0..2 are basalt and deeper ones are stone.
        return depthBelow < 3 ? BASALT : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
