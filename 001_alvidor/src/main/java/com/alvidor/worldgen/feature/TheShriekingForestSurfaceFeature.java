package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Shrieking Forest — a carpet of grass threaded with a braided
 * network of cobblestone trails, with gravel and coarse dirt patches.
 */
public final class TheShriekingForestSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23439776758514945L;
    private static final long N_VEIN = 23439759410548226L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public TheShriekingForestSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // the braided trail network
        double veins = fbm(N_VEIN, x, z, 13.0, 2);
        // Checked before the zones, so trails run unbroken through grass, gravel and coarse
        // patches.
        if (Math.abs(veins) < 0.05) return COBBLE;
        double p = fbm(N_ZONE, x, z, 26.0, 3);
        if (p > 0.50) return COBBLE;  // ground worked down to stone
        // Order matters here. The -0.45 test has to come before -0.15 or gravel would never be
        // returned.
        if (p < -0.45) return GRAVEL; // washed-out runs through the trees
        if (p < -0.15) return COARSE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // Only grass gets dirt beneath it. Cobble, gravel and coarse surfaces sit on stone, then
        // cobble.
        if (surface == GRASS) {
            return depth < 3 ? DIRT : STONE;
        }
        return depth < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
