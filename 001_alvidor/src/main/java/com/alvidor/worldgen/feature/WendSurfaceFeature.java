/*
 * Picks the surface block and the layers under it for the Wend, filling three hooks of
 * KenshiSurfaceFeature. pickSurface chooses first by height band, then by fbm noise at (x, z).
 * strata maps a GRASS top to DIRT and then STONE, and any other top to STONE. subsurfaceDepth
 * gives 5.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Wend - scrub plain surface: dry grass, bare dusty earth and gravel washes.
 */
public final class WendSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 24563477642102017L;
    private static final long N_VEIN = 24563460294135298L;
    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();
    /**
     * Filled by init on each pickSurface call until set, instead of in a static field like the
     * others; strata never needs it because it only compares against GRASS.
     */
    private BlockState dusty;

    private void init() {
        if (dusty == null) dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public WendSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // y at or below 64 is decided before the y > 140 check, so the two bands never overlap.
        if (y <= 64) {
            return fbm(N_ZONE, x, z, 15.0, 2) > 0.0 ? GRAVEL : dusty; // river-bed scrub
        }
        if (y > 140) return STONE;
        // Example at y = 100: n = 0.5 gives STONE, n = -0.5 gives dusty, and n = 0 with a vein
        // value of 0.03 gives GRAVEL.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45)  return STONE;
        if (n < -0.42) return dusty;                       // baked bare earth
        if (Math.abs(fbm(N_VEIN, x, z, 14.0, 2)) < 0.05) return GRAVEL; // rocky washes
        return GRASS;                                      // dry savannah floor
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // The == test works because pickSurface returns the shared GRASS instance. depthBelow 0 to
        // 2 gives DIRT, and 3 or more gives STONE.
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return STONE;
    }

    @Override protected int subsurfaceDepth() { return 5; }
}
