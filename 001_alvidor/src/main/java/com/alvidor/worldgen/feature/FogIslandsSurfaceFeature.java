/*
 * Chooses surface and subsurface blocks per column for KenshiSurfaceFeature. At y 64 or below the
 * top is gravel. Otherwise a narrow band around zero in one noise gives blackstone veins, and a
 * second, coarser noise picks grey sand above 0.45, grass below -0.15 and gravel between. Beneath
 * the top, grass sits on dirt and every other top on gravel, both over stone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class FogIslandsSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = 19781701572904193L;
    private static final long N_VEIN = 19781684224937474L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private BlockState grey;

    private void init() {
        // The grey sand state is fetched from KenshiBlocks on the first pickSurface call rather
        // than held in a static field.
        if (grey != null) return;
        grey = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public FogIslandsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        if (y <= 64) return GRAVEL;

        // Thin blackstone veins where the vein noise crosses zero.
        double vein = fbm(N_VEIN, x, z, 12.0, 2);
        if (Math.abs(vein) < 0.05) return BLACKSTONE;

        double zone = fbm(N_ZONE, x, z, 26.0, 3);
        if (zone > 0.45) return grey;
        if (zone < -0.15) return GRASS; // occasional green pocket
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Identity comparison works because pickSurface returns the shared GRASS constant. Grass
        // gets two dirt layers and other tops three gravel layers, then stone.
        if (top == GRASS) return depthBelow < 2 ? DIRT : STONE;
        return depthBelow < 3 ? GRAVEL : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
