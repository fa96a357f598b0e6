package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface pass for the Shem: red sand at low elevation, pink sand above, and pink
 * sandstone a few blocks down before stone.
 */
public final class ShemSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_PATCH = 6001151301769249608L;

    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private BlockState pink, pinkSandstone;
    /**
     * Registry states are resolved on the first surface call. Both overrides call this before
     * reading pink or pinkSandstone.
     */
    private synchronized void init() { if (pink != null) return;
        pink = KenshiBlocks.PINK_SAND.get().m_49966_();
        pinkSandstone = KenshiBlocks.PINK_SANDSTONE.get().m_49966_();
    }

    public ShemSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Low elevation runs red underfoot; the pink sand takes the broad top.
        init();
        // The threshold is 65 shifted by 1.5 times the noise. At noise 0, heights of 65 and below
        // get red sand.
        double thr = 65 + fbm(N_PATCH, x, z, 18.0, 2) * 1.5;
        return y <= thr ? RED_SAND : pink;
    }

    @Override
    protected BlockState strata(BlockState top, int depth, int x, int y, int z) {
        init();
        // Depth is jittered by twice a broader noise, so the sandstone boundary wanders around
        // depth 4. At noise 0, depths 0..3 are sandstone.
        double dd = depth + fbm(N_PATCH, x, z, 33.0, 2) * 2.0;
        return dd < 4 ? pinkSandstone : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
