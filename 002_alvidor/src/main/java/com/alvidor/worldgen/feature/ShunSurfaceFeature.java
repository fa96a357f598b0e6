/*
 * Chooses Shun surface blocks from surface height and two salted noise fields. pickSurface gives
 * the top block, and strata gives the block at each depth below it; SurfaceRepairFeature calls
 * strata for depths 1 up to subsurfaceDepth.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Shun surface: dirt and gravel at low ground, gravel veins and coarse-dirt patches
 * on grass above, with dirt over stone below.
 */
public final class ShunSurfaceFeature extends KenshiSurfaceFeature {

    // Noise salts.
    private static final long N_ZONE = 23441975781770497L;
    private static final long N_VEIN = 23441958433803778L;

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
        if (y <= 64) { // low ground: bare earth / gravel
            return fbm(N_ZONE, x, z, 15, 2) > 0 ? GRAVEL : DIRT;
        }
        // Vein noise near zero traces thin gravel lines. It is tested before the coarse check, so
        // veins cut through coarse patches too.
        if (Math.abs(fbm(N_VEIN, x, z, 14, 2)) < 0.05) return GRAVEL; // gravel veins
        double n = fbm(N_ZONE, x, z, 24, 3);
        if (n > 0.5) return COARSE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths 1 and 2 are dirt and deeper ones are stone, whatever the top block.
        return depthBelow < 3 ? DIRT : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        // With depth 5, a repaired column gets two dirt blocks, then three stone.
        return 5;
    }
}
