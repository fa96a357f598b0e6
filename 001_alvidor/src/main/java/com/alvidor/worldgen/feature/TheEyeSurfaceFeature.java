/*
 * Gives the sub-desert a uniform red sand top with red sandstone for the first layers beneath and
 * stone below that; subsurfaceDepth is fixed at 6.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheEyeSurfaceFeature extends KenshiSurfaceFeature {
    private static final net.minecraft.world.level.block.state.BlockState RED_SAND = Blocks.f_49993_.m_49966_();      // the baking sub-desert
    private static final net.minecraft.world.level.block.state.BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState STONE = Blocks.f_50069_.m_49966_();

    public TheEyeSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * x, y and z are unused, so no noise or height rule ever changes the top block.
     */
    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        return RED_SAND;   // one solid surface for the whole sub-desert
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // depthBelow 0 to 2 give red sandstone; any greater value gives stone.
        return depthBelow < 3 ? RED_SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
