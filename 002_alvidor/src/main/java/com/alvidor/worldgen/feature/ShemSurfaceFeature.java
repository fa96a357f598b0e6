package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface palette for Shem: red sand in low ground, pink sand above, over pink sandstone and stone.
 */
public final class ShemSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_PATCH = 6001151301769249608L;

    private static final BlockState RED_SAND       = Blocks.f_49993_.m_49966_();
    private static final BlockState STONE          = Blocks.f_50069_.m_49966_();
    /**
     * Looked up on first use rather than at construction. init sets both together, so a non-null
     * PINK_SAND means both are ready.
     */
    private volatile BlockState PINK_SAND;
    private BlockState PINK_SANDSTONE;

    private synchronized void init() {
        if (PINK_SAND != null) return;
        PINK_SANDSTONE = KenshiBlocks.PINK_SANDSTONE.get().m_49966_();
        PINK_SAND      = KenshiBlocks.PINK_SAND.get().m_49966_();
    }

    public ShemSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // Red sand at or below a noise-jittered height around y=65, pink sand above.
        double zone = 65.0 + fbm(N_PATCH, x, z, 18.0, 2) * 1.5;
        // Example: fbm 0.4 gives zone 65.6, so a surface at y 65 is red sand and one at y 66 is
        // pink.
        return (y <= zone) ? RED_SAND : PINK_SAND;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        init();
        // Pink-sandstone shallow strata; stone below.
        double jitter = fbm(N_PATCH, x, z, 33.0, 2) * 2.0;
        // Same noise at a coarser scale shifts the sandstone depth. Example: depthBelow 4 with
        // jitter -0.6 gives dd 3.4, which is still sandstone.
        double dd = depthBelow + jitter;
        return (dd < 4) ? PINK_SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
