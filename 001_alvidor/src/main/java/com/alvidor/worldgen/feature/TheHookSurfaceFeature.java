/*
 * Surfaces the hook with stone, switching to gravel at low heights and along thin wash veins and
 * to cobblestone where a zone noise runs high; below lie stone, then cobblestone.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheHookSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = 20349049572836609L;
    private static final long N_VEIN = 20349032224869890L;
    private static final net.minecraft.world.level.block.state.BlockState STONE = Blocks.f_50069_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState COBBLE = Blocks.f_50652_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState GRAVEL = Blocks.f_49994_.m_49966_();

    public TheHookSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        // Any column at y 64 or lower is gravel before either noise is sampled.
        if (y <= 64) return GRAVEL;
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return GRAVEL;   // wash gravel
        // Only reached off the veins; n above 0.45 yields cobblestone, all else stone.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return COBBLE;
        return STONE;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // depthBelow 0 to 2 are stone, deeper layers cobblestone.
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
