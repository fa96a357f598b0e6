/*
 * Picks each column's top block from two noise fields and gives the blocks below fixed depth
 * bands. Veins from N_VEIN are tested first, then N_ZONE picks a zone by thresholds.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Purple Sands — a dark basalt field streaked with cobble flows, grey-sand and
 * coarse-dirt patches, and thin purple veins.
 */
public final class PurpleSandsSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = 22609645479544065L;
    private static final long N_VEIN = 22609628131577346L;

    private static final BlockState BASALT  = Blocks.f_50137_.m_49966_();
    private static final BlockState COBBLE  = Blocks.f_50652_.m_49966_();
    private static final BlockState COARSE  = Blocks.f_50546_.m_49966_();
    private static final BlockState PURPLE  = Blocks.f_50297_.m_49966_();
    private static final BlockState STONE   = Blocks.f_50069_.m_49966_();

    /**
     * Resolved on first use by init, which pickSurface calls first, unlike the static vanilla
     * states.
     */
    private BlockState grey;
    private void init() {
        if (grey == null) grey = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public PurpleSandsSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // Veins override zones: purple is chosen only where the vein field lies within 0.05 of
        // zero, a thin band.
        if (Math.abs(fbm(N_VEIN, x, z, 13, 2)) < 0.05) return PURPLE;   // thin purple veins
        double n = fbm(N_ZONE, x, z, 26, 3);
        // Zone example: n = 0.5 gives cobble, -0.5 grey sand, -0.3 coarse dirt and 0 basalt.
        if (n > 0.45)  return COBBLE;    // cobble flows
        if (n < -0.45) return grey;      // grey sand patches
        if (n < -0.15) return COARSE;
        return BASALT;                   // the basalt field
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths 0 to 2 below the top are basalt and deeper ones are stone, whatever the top block
        // is.
        return depthBelow < 3 ? BASALT : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
