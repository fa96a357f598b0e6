package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface layer for Okran's Gulf. Above {@link #LOW_Y} the ground is red
 * sandstone mixed with orange patches and thin gravel streaks; below it the
 * surface is gravel and stone. Sandstone tops get a short red-sandstone layer
 * over stone. Fully deterministic, position-only.
 */
public final class OkransGulfSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_MIX = 22314920428699649L;
    private static final long N_STR = 22314946382659586L;
    private static final long N_LOW = 22314916234330115L;

    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState ORANGE = Blocks.f_50288_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    /** Below this the surface is gravel or stone instead of sandstone. */
    private static final int LOW_Y = 76;

    public OkransGulfSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    /**
     * Picks the top block from world position alone, so the same (x, z) at the same height always
     * gets the same block. For example, y 75 is always gravel or stone, and y 76 never is.
     */
    @Override
    protected BlockState pickSurface(int wx, int wy, int wz) {
        if (wy < LOW_Y) {
            // Low ground: a mix of gravel and bare stone.
            return fbm(N_LOW, wx, wz, 16.0, 2) > 0 ? GRAVEL : STONE;
        }
        // Red sandstone with orange patches, crossed by thin gravel streaks
        // where the streak noise is near zero.
        double str = fbm(N_STR, wx, wz, 36.0, 2);
        // Only a thin band around zero, |str| < 0.03, turns to gravel, so streaks stay narrow
        // lines rather than patches.
        if (Math.abs(str) < 0.03) return GRAVEL;
        return fbm(N_MIX, wx, wz, 22.0, 3) > 0 ? RED_SANDSTONE : ORANGE;
    }

    @Override
    protected BlockState strata(BlockState surface, int depthBelow, int wx, int wy, int wz) {
        // Identity comparison works because pickSurface only returns these shared constants.
        // Gravel streaks and low ground both sit on stone.
        if (surface == GRAVEL || surface == STONE) return STONE;
        // Red sandstone and orange tops get red sandstone at depthBelow 0 to 2, then stone.
        return depthBelow < 3 ? RED_SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
