/*
 * Chooses the surface and subsurface blocks for the crags. The surface comes from one zone noise
 * split into talus, outcrop and gully bands, with thin brown terracotta veins on the remaining
 * ground and black terracotta elsewhere. Below it, a noise-jittered depth picks coarse dirt, brown
 * terracotta and granite bands before a second noise mixes the deep fill.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheCragsSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE  = 23717953200342273L;
    private static final long N_VEIN  = 23717935852375554L;
    private static final long N_FLECK = 23717867249945347L;
    private static final long N_STRA  = 23717923219718404L;
    private static final net.minecraft.world.level.block.state.BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState GRANITE = Blocks.f_50122_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState BROWN_TERRA = Blocks.f_50299_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState TERRACOTTA = Blocks.f_50352_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState BLACK_TERRA = Blocks.f_50302_.m_49966_();

    public TheCragsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        // Tested from high to low, so granite covers only 0.22 < n <= 0.50 and coarse dirt only n
        // below -0.45.
        if (n > 0.50) return GRAVEL;           // talus
        if (n > 0.22) return GRANITE;          // outcrop
        if (n < -0.45) return COARSE;          // eroded gully
        // Only reached for n from -0.45 to 0.22; a vein is where the second noise stays within
        // 0.05 of zero.
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return BROWN_TERRA;  // thin veins
        return BLACK_TERRA;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // Shifts the band edges per column; e.g. depthBelow 3 with noise 0.4 gives 4.0, so granite
        // instead of brown terracotta.
        double d = depthBelow + fbm(N_STRA, x, z, 20.0, 2) * 2.5;
        if (d < 2) return COARSE;
        if (d < 4) return BROWN_TERRA;
        if (d < 7) return GRANITE;
        // Same seed as the jitter but a different scale, so the deep mix follows its own pattern;
        // y never affects these layers.
        double v = fbm(N_STRA, x, z, 18.0, 2);
        if (v > 0.20) return TERRACOTTA;
        if (v < -0.20) return BROWN_TERRA;
        return STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 10;
    }
}
