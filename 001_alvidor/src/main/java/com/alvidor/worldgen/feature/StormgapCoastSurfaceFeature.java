/*
 * Paints a shore by height and two noise fields. The floor at or below 63 is sand, headlands are
 * stone, and above that a mix noise splits grass from golden sand. strata then layers dirt or
 * golden sand, sandstone and stone beneath.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Stormgap coast — the tropical shore: golden sand on the shore, plain sand on the underwater floor. */
public final class StormgapCoastSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23440876270142721L;
    private static final long N_MIX  = 91565704435714L;

    private static final BlockState SAND      = Blocks.f_49992_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE     = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS     = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT      = Blocks.f_50493_.m_49966_();
    private BlockState golden;
    /**
     * strata reads golden without calling init, so it relies on pickSurface having run first, as
     * it does in the repair pass.
     */
    private void init() { if (golden == null) golden = KenshiBlocks.GOLDEN_SAND.get().m_49966_(); }

    public StormgapCoastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // At or below 63 the top is sand, regardless of either noise field.
        if (y <= 63) return SAND;                    // underwater floor
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return STONE;                  // karrik headlands
        // This is reached only where zone noise is at most 0.45. Mix above -0.25 gives grass, so
        // golden sand fills only the low end of mix.
        double mix = fbm(N_MIX, x, z, 20.0, 3);
        if (mix > -0.25) return GRASS;               // inland green
        return golden;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Under grass, depth 1 is dirt, depth 2 golden sand, depths 3 and 4 sandstone, and depth 5
        // stone. Other tops get golden sand at depths 1 and 2.
        if (top == GRASS && depthBelow < 2) return DIRT;
        if (depthBelow < 3) return golden;
        if (depthBelow < 5) return SANDSTONE;
        return STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
