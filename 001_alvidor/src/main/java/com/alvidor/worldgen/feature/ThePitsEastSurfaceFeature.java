/*
 * Chooses the top block of each column for The Pits (East) and the blocks beneath it, through the
 * pickSurface, strata and subsurfaceDepth hooks of KenshiSurfaceFeature. Height picks the beach
 * first, one noise field splits the rest into grass or coarse dirt, and strata keys off whichever
 * block was picked.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Pits (East) — a sandy coast with patches of grass and worn
 * coarse earth, over plain stone.
 */
public final class ThePitsEastSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23720152223597825L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public ThePitsEastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Checked before any noise is sampled, so every column at or below y 64 is sand whatever
        // the noise says.
        if (y <= 64) return SAND; // the beach
        double p = fbm(N_ZONE, x, z, 26.0, 3);
        if (p < -0.30) return COARSE; // worn, trampled earth
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        if (surface == GRASS) {
            return depth < 2 ? DIRT : STONE;
        }
        // Sand and coarse surfaces both land here, so the beach is underlain by coarse dirt rather
        // than sand.
        return depth < 3 ? COARSE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
