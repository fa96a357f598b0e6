package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface pass for Shun: gravel and dirt in the lowlands, grass on higher ground with
 * gravel seams and coarse-dirt patches, over dirt and stone.
 */
public final class ShunSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23441975781770497L, N_VEIN = 23441958433803778L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public ShunSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Lowlands are gravel or dirt; higher up grass, with gravel seams and coarse-dirt patches.
        if (y <= 64) {
            return fbm(N_ZONE, x, z, 15.0, 2) > 0.0 ? GRAVEL : DIRT;
        }
        // Seams and coarse patches appear only above 64.
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return GRAVEL;
        // This uses the same N_ZONE seed as the lowland test, but with a broader scale and an
        // extra octave, so the patches do not line up.
        double n = fbm(N_ZONE, x, z, 24.0, 3);
        if (n > 0.50) return COARSE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // top is ignored: every surface, gravel included, sits on three dirt layers, then stone.
        return depthBelow < 3 ? DIRT : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
