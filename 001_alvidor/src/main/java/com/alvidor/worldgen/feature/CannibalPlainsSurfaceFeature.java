package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Cannibal Plains — a broad gravel wash with pale calcite stretches, dark
 * muddy patches and thin cobble pathways snaking through it.
 * Noise-thresholded base field rather than blind salt-and-pepper.
 */
public final class CannibalPlainsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = -4293186866935516044L, N_VEIN = 1692262791365515400L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState MUD = Blocks.f_220864_.m_49966_();
    private static final BlockState COBBL = Blocks.f_50652_.m_49966_();

    public CannibalPlainsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // The zones have a 100-block scale and the pathways 13. Zones are tested first, so calcite
        // and mud override pathways, and cobble appears only in the middle band.
        double zone = fbm(N_ZONE, x, z, 100.0, 3); // broad pale wash vs dark muddy patches
        double vein = fbm(N_VEIN, x, z, 13.0, 2);  // trampled pathways
        if (zone > 0.40) return CALCITE;
        if (zone < -0.38) return MUD;
        // A thin cobble line along the pathway cores.
        if (Math.abs(vein) < 0.05) return COBBL;
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths 0–2 are gravel and 3 and below are mud, for every top block.
        return depthBelow < 3 ? GRAVEL : MUD;
    }

    @Override
    protected int subsurfaceDepth() { return 4; }
}
