/*
 * Chooses shoreline surface blocks for KenshiSurfaceFeature by height and two seeded noises, then
 * fills the layers below according to which top was chosen.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Green shoreline surface: mud, gravel and broken cobblestone at or below the tide line,
 * grass worn through by coarse dirt and cobblestone above it.
 */
public final class GreenbeachSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_LOW = 20057618862505985L;
    private static final long N_HI = 78350006157314L;

    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState MUD = Blocks.f_220864_.m_49966_();

    public GreenbeachSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Here noise under -0.4 gives mud, noise above 0.35 gives gravel, and the range between
        // gives cobblestone.
        if (y <= 65) { // shallow shelf / tide line — broken stone and mud
            double n = fbm(N_LOW, x, z, 16, 2);
            if (n < -0.4) return MUD;
            return n > 0.35 ? GRAVEL : COBBLE;
        }
        // Above the tide line a separate noise wears through the grass: below -0.45 gives
        // cobblestone, -0.45 to -0.1 gives coarse dirt, and higher values give grass.
        double p = fbm(N_HI, x, z, 16, 3);
        if (p < -0.45) return COBBLE;
        if (p < -0.1) return COARSE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Grass and coarse dirt sit on three dirt layers, while mud, gravel and cobblestone tops
        // get three cobblestone layers; deeper is stone. Identity comparison works because
        // pickSurface returns these shared constants.
        if (top == GRASS || top == COARSE) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? COBBLE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
