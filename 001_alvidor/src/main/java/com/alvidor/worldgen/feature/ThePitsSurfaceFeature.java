package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Pits — harsh, rocky ground: gravel pan and cobble, with patches of
 * coarse earth or grass and dusty seams. The low ground mixes coarse
 * dirt with black terracotta.
 */
public final class ThePitsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23732246851503361L;
    private static final long N_MIX = 92703870769154L;
    private static final long N_VEIN = 23732229503536643L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState BLACK_TERRA = Blocks.f_50302_.m_49966_();
    private BlockState dusty;

    private void init() {
        if (dusty != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public ThePitsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // Low ground is decided before the zone noise, so cobble, grass and gravel only appear at
        // y ≥ 74.
        if (y < 74) {
            // low ground: coarse dirt mixed with black terracotta
            return fbm(N_MIX, x, z, 13.0, 2) > 0.0 ? COARSE : BLACK_TERRA;
        }
        double p = fbm(N_ZONE, x, z, 26.0, 3);
        if (p > 0.50) return COBBLE;
        // Must stay ahead of the -0.30 test. Swapped, every p below -0.55 would already be COARSE
        // and grass could never appear.
        if (p < -0.55) return GRASS; // the rare grass
        if (p < -0.30) return COARSE;
        // Only the middle zone band reaches the vein noise, so dusty seams never cross cobble,
        // grass or coarse patches.
        double m = fbm(N_VEIN, x, z, 13.0, 2);
        if (Math.abs(m) < 0.05) return dusty; // scrub clinging to the stone
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // Same layering whatever the surface block is.
        return depth < 3 ? COBBLE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
