/*
 * Chooses surface and subsurface blocks for The Unwanted Zone. One broad noise gives cobble where
 * it is high and gravel where it is low. Only between those thresholds does a finer vein noise lay
 * thin dusty-dirt seams over a default of coarse dirt. The dusty-dirt state is read from
 * KenshiBlocks and cached on first use.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Unwanted Zone — barren coarse earth over stone, with cobble and
 * gravel patches and thin seams of dusty dirt showing through.
 */
public final class TheUnwantedZoneSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 24024716944491777L;
    private static final long N_VEIN = 24024699596525058L;

    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private BlockState dusty;

    private void init() {
        if (dusty != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public TheUnwantedZoneSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        double p = fbm(N_ZONE, x, z, 26.0, 3);
        if (p > 0.45) return COBBLE;
        if (p < -0.45) return GRAVEL;
        // This noise is sampled only in the middle band of p, at half the zone noise's scale. The
        // narrow band |m| < 0.05 around its zero crossings traces thin, winding seams.
        double m = fbm(N_VEIN, x, z, 13.0, 2);
        if (Math.abs(m) < 0.05) return dusty; // thin dusty seams
        return COARSE;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // The surface block is ignored here, so cobble, gravel and dusty patches all sit on the
        // same coarse dirt and then stone.
        return depth < 3 ? COARSE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
