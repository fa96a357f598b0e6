/*
 * Paints grey desert surfaces for KenshiSurfaceFeature as meandering gravel stripes repeating
 * every STRIPE_PERIOD blocks along x. Calcite patches and grey sand fill the ground between
 * stripes. Below lie three cobblestone layers and then stone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class GreyDesertSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_WANDER = 5139274953145598976L;
    private static final long N_WIDTH  = 5139274953279165512L;
    private static final long N_ZONE   = 5139274966265382144L;

    /** Spacing of the gravel stripes along x. */
    private static final double STRIPE_PERIOD = 38.0;

    private static final BlockState GRAVEL       = Blocks.f_49994_.m_49966_();
    private static final BlockState CALCITE      = Blocks.f_152497_.m_49966_();
    private static final BlockState COBBLE       = Blocks.f_50652_.m_49966_();

    private BlockState grey;

    private void init() {
        if (grey == null) grey = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public GreyDesertSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();

        // The second coordinate is fixed, so the sideways shift depends only on z and bends each
        // stripe smoothly as z changes.
        double wander = KenshiBiomeComputer.fbm(N_WANDER, z / 85.0, 11.3, 2) * 4.0;
        double sx = x + wander;

        double period = STRIPE_PERIOD;
        double cell = Math.floor(sx / period);
        // Width comes from noise of the stripe index and z. With noise 0 the width is 5, so gravel
        // covers sx within 2.5 of the cell centre. At sx = 100 the cell is 2, its centre 95 and
        // dxc 5, so that column gets no gravel.
        double widthB = 0.5 + 0.5 * KenshiBiomeComputer.fbm(N_WIDTH, cell, z / 300.0, 1);
        double w = widthB * 10.0;
        double dxc = Math.abs(sx - (cell + 0.5) * period);

        if (dxc < w * 0.5) return GRAVEL;

        if (fbm(N_ZONE, x, z, 90.0, 3) > 0.52) return CALCITE;
        return grey;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        return depthBelow < 3 ? COBBLE : Blocks.f_50069_.m_49966_();
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
