/*
 * Chooses each Sniper Valley surface block from two fbm fields. The N_ZONE field puts calcite on
 * its highs, gravel on its lows, and podzol or grass in between by sign. The N_VEIN field cuts
 * thin cobble lines through that middle band. The block beneath then depends on whether the top is
 * soil.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * SNIPER VALLEY — grass and podzol floor with cobble veins, calcite slabs on
 * the noise highs and gravel pans on the lows.
 */
public final class SniperValleySurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23_457_368_944_559_361L;
    private static final long N_VEIN = 23_457_351_596_592_642L;

    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();

    public SniperValleySurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        double n = fbm(N_ZONE, wx, wz, 26.0, 3);
        if (n > 0.45)  return CALCITE;          // the rock slabs
        if (n < -0.45) return GRAVEL;           // a thin pan
        // Veins only reach the middle band, zone values from -0.45 to 0.45, and only where the
        // vein value is within 0.05 of zero, a narrow strip along its zero crossing.
        if (Math.abs(fbm(N_VEIN, wx, wz, 13.0, 2)) < 0.05) return COBBLE;
        return n > 0.0 ? PODZOL : GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // The identity check works because pickSurface returns these same shared constants. Grass
        // or podzol sits on DIRT for depths 0 to 2. Other tops sit on STONE, then COBBLE.
        if (top == GRASS || top == PODZOL) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
