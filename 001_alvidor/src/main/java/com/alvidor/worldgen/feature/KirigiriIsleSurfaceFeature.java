/*
 * Picks surface blocks for the Kirigiri isle from height alone near sea level and from a noise
 * value above it. The base class calls pickSurface for the top block and
 * subsurface/subsurfaceDepth for the layers beneath.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Kirigiri isle: sand shelf, coarse dirt, grass, and podzol patches on higher ground. */
public final class KirigiriIsleSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_PATCH = 5424957700827138353L;
    private static final int SEA = 63;
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();

    public KirigiriIsleSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * The first two tests depend only on height. The podzol test runs before the coarse test, so
     * y=70 with p=0.3 gives PODZOL, while y=66 with the same p gives GRASS.
     */
    @Override protected BlockState pickSurface(int x, int y, int z) {
        if (y <= SEA) return SAND;
        if (y == SEA + 1) return COARSE;
        double p = fbm(N_PATCH, x, z, 9.0, 3);
        if (y >= SEA + 6 && p > 0.22) return PODZOL;
        return p < -0.42 ? COARSE : GRASS;
    }

    @Override protected BlockState subsurface(BlockState top) {
        // This compares by reference, so only the exact SAND instance that pickSurface returns
        // keeps sand below it.
        return top == SAND ? SAND : Blocks.f_50493_.m_49966_();
    }

    @Override protected int subsurfaceDepth() { return 4; }
}
