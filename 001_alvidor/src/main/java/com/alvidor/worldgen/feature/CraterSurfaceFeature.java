/*
 * Chooses crater ground blocks for the KenshiSurfaceFeature base through three overrides.
 * pickSurface picks a top block for each column from two-dimensional noise of x and z plus a
 * height threshold. strata picks what lies beneath that top by depth, and subsurfaceDepth gives
 * the base class a fixed depth value. Both noise lookups use the same fbm helper with different
 * seeds and scales.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Crater surface: BASALT/ANDESITE below y 80, GRAVEL with ANDESITE and COARSE patches above. */
public final class CraterSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 18949371270677761L;
    private static final long N_VEIN = 18949353922711042L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public CraterSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        if (y < 80) {
            return fbm(N_ZONE, x, z, 16.0, 2) > 0.0 ? BASALT : ANDESITE;
        }
        // A thin band where the vein noise is near zero (|n| < 0.05) draws coarse lines. It is
        // tested first, so veins cut across both the andesite and the gravel zones.
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return COARSE;
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return ANDESITE;
        if (n < -0.45) return COARSE;
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Basalt tops keep basalt for three layers (depthBelow 0 to 2). Every other top, including
        // gravel and coarse, gets andesite before stone.
        if (top == BASALT) return depthBelow < 3 ? BASALT : STONE;
        return depthBelow < 3 ? ANDESITE : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
