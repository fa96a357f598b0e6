/*
 * Covers the grid with gravel, broken by broad tuff zones from a large-scale noise and thin
 * calcite veins from a small-scale one; beneath, gravel fills three layers above tuff.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheGridSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = -8965755284660220979L;
    private static final long N_VEIN = 958284122931550606L;
    private static final net.minecraft.world.level.block.state.BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState TUFF = Blocks.f_152496_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState CALCITE = Blocks.f_152497_.m_49966_();

    public TheGridSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        double zone = fbm(N_ZONE, x, z, 110.0, 3);
        double vein = fbm(N_VEIN, x, z, 11.0, 2);
        // Tested before the vein, so no calcite vein shows inside a tuff zone.
        if (zone < -0.42) return TUFF;
        // A vein is where the scale-11 noise stays within 0.04 of zero, which yields thin lines
        // rather than patches.
        if (Math.abs(vein) < 0.04) return CALCITE;
        return GRAVEL;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // depthBelow 0 to 2 stay gravel; 3 and deeper become tuff.
        return depthBelow < 3 ? GRAVEL : TUFF;
    }

    @Override
    protected int subsurfaceDepth() {
        return 4;
    }
}
