/*
 * Paints a ruin surface from two noise fields. A zone noise splits gravel, coarse and cobble
 * areas, and a thin vein band inside the cobble becomes dusty dirt. Every top gets the same
 * cobble-then-stone layers beneath it.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Stobe's Garden — the hidden city: broken cobble ruins reclaimed by dusty green. */
public final class StobesGardenSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE  = 23440876270142721L;
    private static final long N_VEIN  = 23440858922176002L;
    private static final long N_FLECK = 23440790319745795L;

    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    private BlockState dusty;
    /**
     * The mod block is looked up on first use, and pickSurface calls this before it reads dusty.
     */
    private void init() { if (dusty == null) dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_(); }

    public StobesGardenSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return GRAVEL;                       // ruin checker
        if (n < -0.45) return COARSE;
        // This is reached only when zone noise lies between -0.45 and 0.45. Only where the vein
        // noise is within 0.05 of zero does the top become dusty dirt, which gives narrow winding
        // strips.
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return dusty; // dusty reclaimed green
        return COBBLE;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // The top is ignored here: depths 1 and 2 are cobble, and depth 3 and below are stone.
        return depthBelow < 3 ? COBBLE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
