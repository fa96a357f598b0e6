package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface pass for the Royal Valley: grass with patches of cobblestone and stone, and
 * gravel in thin seams.
 */
public final class RoyalValleySurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23175893967848705L, N_VEIN = 23175876619881986L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();

    public RoyalValleySurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Gravel in seams, cobble/stone/grass patchwork elsewhere.
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return GRAVEL;
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        // Order matters: above 0.50 is cobble, 0.30 to 0.50 is stone, and the rest is grass.
        if (n > 0.50) return COBBLE;
        if (n > 0.30) return STONE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Grass sits on dirt; everything else on stone over cobble.
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
