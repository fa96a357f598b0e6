package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Burning Forest — the forest floor: grass, podzol and coarse dirt, with
 * broad stretches of exposed cobble and calcite where the noise runs high.
 */
public final class BurningForestSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 18654702154433793L, N_BONE = 18654599075218690L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState BONE = Blocks.f_50453_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public BurningForestSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Tests run high to low: above 0.5 is cobble, 0.3 to 0.5 is calcite, below -0.45 is
        // coarse, -0.45 to -0.2 is podzol, and everything else is grass.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        // Exposed cobble only where the noise runs high — broad patches.
        if (n > 0.50) return COBBLE;
        // A pale calcite fringe around the cobble patches.
        if (n > 0.30) return CALCITE;

        if (n < -0.45) return COARSE;
        if (n < -0.20) return PODZOL;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Compared by identity, which holds because pickSurface returns these same instances.
        // Grass and podzol sit on 3 dirt then stone; every other top sits on 3 stone then cobble.
        if (top == GRASS || top == PODZOL) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
