package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Watchers' Rim — stripped to the gravel pan: the rim is gravel,
 * with cobble patches, grey sand in the hollows and thin seams of
 * dusty dirt, over coarse earth and stone.
 */
public final class WatchersRimSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 24578870804890881L;
    private static final long N_VEIN = 24578853456924162L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private volatile BlockState dusty;
    private BlockState grey;

    private void init() {
        // Only dusty is checked, but grey is set before dusty is published, so grey is set
        // whenever dusty is.
        if (dusty != null) return;
        grey = KenshiBlocks.GREY_SAND.get().m_49966_();
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public WatchersRimSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        double p = fbm(N_ZONE, x, z, 26.0, 3);
        // Zones come first, so dusty seams appear only where p lies between -0.45 and 0.45.
        if (p > 0.45) return COBBLE; // wind-scoured to stone
        if (p < -0.45) return grey;  // sand drifted in the hollows
        double m = fbm(N_VEIN, x, z, 13.0, 2);
        if (Math.abs(m) < 0.05) return dusty; // what little soil clung on
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // Same layering under every surface block, including grey sand.
        return depth < 3 ? COARSE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
