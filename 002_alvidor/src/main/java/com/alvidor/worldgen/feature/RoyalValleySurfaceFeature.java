package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface for the {@code royal_valley} biome.
 *
 * <p>Mostly grass with cobblestone and stone patches and gravel paths. Under grass the
 * subsurface is dirt above stone; under the other blocks it is stone above cobblestone.
 */
public final class RoyalValleySurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23175893967848705L;
    private static final long N_VEIN = 23175876619881986L;

    private static final BlockState GRASS    = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE    = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE   = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL   = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT     = Blocks.f_50493_.m_49966_();

    public RoyalValleySurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Mostly grass; cobblestone courtyards in patches; a soft path vein.
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return GRAVEL;
        // The vein test comes first, so gravel paths cut through courtyards. A path is the thin
        // band where the noise is near zero.
        double zn = fbm(N_ZONE, x, z, 26.0, 3);
        // Nested thresholds: above 0.5 is cobblestone, 0.3 to 0.5 is a stone ring around it, and
        // the rest is grass.
        if (zn > 0.5) return COBBLE;
        if (zn > 0.3) return STONE;
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Compared by identity with the GRASS constant. Depths 0..2 get the upper layer, and
        // deeper cells get the lower one.
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
