package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Okran's Gulf surface: red sandstone and orange elevations, gravel and
 * stone gully floors.
 *
 * <p>At low elevations (below y=76) the gully floors are gravel and stone
 * rather than sandstone; above that, thin gravel streaks cross the
 * sandstone/orange mix.
 */
public final class OkransGulfSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_MIX = 22314920428699649L;   // mix: red sandstone vs orange
    private static final long N_STR = 22314946382659586L;   // streaks: gravel veins at elevation
    private static final long N_LOW = 22314916234330115L;   // low-flat noise: gravel vs stone floors

    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState ORANGE        = Blocks.f_50288_.m_49966_();
    private static final BlockState GRAVEL        = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE         = Blocks.f_50069_.m_49966_();

    // Below this y, the gulf floors turn gravel+stone rather than sandstone.
    private static final int LOW_Y = 76;

    public OkransGulfSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Gully floors: below the low elevation threshold, sandstone gives
        // way to gravel+stone.
        if (y < LOW_Y) {
            // y=75 and below take this rule. The sign of a 16-block noise picks gravel or stone.
            return fbm(N_LOW, x, z, 16f, 2) > 0 ? GRAVEL : STONE;
        }
        // Tested before the mix so streaks show over both sandstone and orange. The 0.03 band
        // keeps them thin.
        if (Math.abs(fbm(N_STR, x, z, 36f, 2)) < 0.03) return GRAVEL;
        return fbm(N_MIX, x, z, 22f, 3) > 0.0 ? RED_SANDSTONE : ORANGE;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Floor tops sit directly on stone. Elevated tops, ORANGE included, get 3 red sandstone,
        // then stone.
        if (top == GRAVEL || top == STONE) return STONE;
        return depthBelow < 3 ? RED_SANDSTONE : STONE;
    }

    @Override protected int subsurfaceDepth() { return 6; }
}
