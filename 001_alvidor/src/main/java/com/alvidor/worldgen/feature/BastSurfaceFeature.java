/*
 * Chooses Bast's top block and the blocks beneath it through three hooks of KenshiSurfaceFeature,
 * using its fbm noise at (x, z). pickSurface tests a vein noise first and a zone noise second, so
 * veins cut across every zone. strata picks by depth alone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface painter for Bast: dusty dirt with patches of gravel and coarse
 * dirt and thin veins of cobblestone, over coarse dirt and then stone.
 */
public final class BastSurfaceFeature extends KenshiSurfaceFeature {

    /**
     * Seeds for the zone and vein noise fields; different seeds keep the two fields apart.
     */
    private static final long N_ZONE = 4774188701746941519L;
    private static final long N_VEIN = 4774188701428502095L;

    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    /**
     * Stays null until init fills it on the first pickSurface call.
     */
    private BlockState dusty;

    /** Resolved lazily, on first use. */
    private void init() {
        if (dusty == null) dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public BastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // init must run before dusty is read. Below, only vein values within 0.05 of zero become
        // cobblestone, which is a narrow band.
        init();
        // Thin cobblestone veins.
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return COBBLE;

        // Zone bands: above 0.45 gravel, below -0.40 coarse dirt, anything between dusty dirt; n =
        // 0.1 gives dusty.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return GRAVEL;
        if (n < -0.40) return COARSE;
        return dusty;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // The four layers below the top (depths 0..3) are coarse dirt and deeper ones are stone.
        // The top block and x, y, z are ignored.
        return depthBelow < 4 ? COARSE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
