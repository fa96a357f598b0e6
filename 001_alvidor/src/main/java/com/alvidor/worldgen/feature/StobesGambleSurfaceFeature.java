/*
 * Picks the top block of a column from its height and a zone noise value, then derives each deeper
 * block from that top and its depth. The repair pass calls pickSurface and then strata for up to
 * the five layers that subsurfaceDepth reports.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The bandits' paintjob: broken gravel and scrap-cobble over grass, basalt on
 * high ground and gravel below sea level.
 */
public final class StobesGambleSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23440876235803649L;
    private static final long N_VEIN = 23440858922176002L;

    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();

    public StobesGambleSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Height decides before noise. Anything above 80 is basalt and anything at or below 62 is
        // gravel, so the noise only shapes tops from 63 to 80.
        if (y > 80) return BASALT;
        if (y <= 62) return GRAVEL;
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        // With zone noise n, values above 0.5 give gravel, values below -0.48 give cobble, and the
        // wide middle band stays grass.
        if (n > 0.5) return GRAVEL;          // broken ground
        if (n < -0.48) return COBBLE;        // salvage patches
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Tops are compared by reference, which works because pickSurface only returns these
        // shared constants. Under grass, depth 2 is dirt and depth 3 is stone. Gravel and cobble
        // tops fall through to stone and then cobble.
        if (top == BASALT) return depthBelow < 3 ? BASALT : STONE;
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
