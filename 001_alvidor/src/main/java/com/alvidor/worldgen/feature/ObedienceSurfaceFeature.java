/*
 * Chooses Obedience surface blocks from height and one zone noise value. strata puts dirt under
 * grass and gravel under every other top. The grey sand state comes from the mod's block registry.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Gravel steppe, grey-sand patches, grass pockets, sand washouts. */
public final class ObedienceSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 22309478805161217L;
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private BlockState grey;   // GREY_SAND's default state, fetched on first use
    /**
     * pickSurface calls this on each pick, so grey is set before it can be returned.
     */
    private void init() { if (grey == null) grey = ((SandBlock) KenshiBlocks.GREY_SAND.get()).m_49966_(); }

    public ObedienceSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override protected BlockState pickSurface(int x, int y, int z) {
        init();
        if (y <= 64) return SAND;
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        // The order of the tests matters: -0.5 is checked before -0.15. For example, n=-0.3 gives
        // SAND, n=-0.6 gives GRASS, and n=0.2 gives GRAVEL.
        if (n > 0.45) return grey;
        if (n < -0.5) return GRASS;
        if (n < -0.15) return SAND;
        return GRAVEL;
    }

    @Override protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Grass has two dirt layers. Every other top, including grey and sand, has three gravel
        // layers, then stone down to a depth of 5.
        if (top == GRASS) return depthBelow < 2 ? DIRT : STONE;
        return depthBelow < 3 ? GRAVEL : STONE;
    }

    @Override protected int subsurfaceDepth() { return 5; }
}
