/*
 * Chooses surface and subsurface blocks for Venge from a ridge value t, given by
 * KenshiTerrainDensityFunction.vengeRidgeT, and three noise fields. A fine grain noise overrides
 * everything with a cobble speckle. After that, t picks ridge, slope or valley, and a patch noise
 * splits the ridge and the valley into two blocks each. strata adds a noise offset to depth, so
 * its layer boundaries wobble instead of lying flat.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Venge: two-tone ground on the high ridges, exposed stone on the
 * middle slopes and red sand in the valleys, with a cobble speckle
 * everywhere.
 */
public final class VengeSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_PATCH = 6217042608906322760L;
    private static final long N_GRAIN = 6217042570535586126L;
    private static final long N_STRATA = 6217042622109860180L;

    private static final BlockState TAN = Blocks.f_50352_.m_49966_();
    private static final BlockState BROWN = Blocks.f_50299_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState DEEP = Blocks.f_152550_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();

    public VengeSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        double t = KenshiTerrainDensityFunction.vengeRidgeT(0L, WorldScale.ISLAND_SCALE, x, z);
        double patch = fbm(N_PATCH, x, z, 22.0, 3);
        double grain = fbm(N_GRAIN, x, z, 6.0, 2);

        // fine cobble speckle
        if (Math.abs(grain) < 0.045) return COBBLE;

        // For example, t = 0.7 with patch 0.3 gives BROWN, and with patch 0.1 gives TAN. t of
        // exactly 0.62 falls through to STONE.
        if (t > 0.62) return patch > 0.2 ? BROWN : TAN;  // high ridge
        if (t > 0.30) return STONE;
        return patch < -0.35 ? RED_SANDSTONE : RED_SAND; // valley floor
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // The noise shifts the effective depth by twice its value. Depth 3 with noise -0.6 gives
        // dd 1.8, which is RED_SANDSTONE under red ground and STONE elsewhere.
        double dd = depth + fbm(N_STRATA, x, z, 30.0, 2) * 2.0;
        if (surface == RED_SAND || surface == RED_SANDSTONE) {
            if (dd < 3) return RED_SANDSTONE;
            if (dd < 5) return STONE;
            return DEEP;
        }
        if (dd < 2) return STONE;
        if (dd < 4) return ANDESITE;
        // Reuses the grain seed at scale 8 to split this band between gravel and cobble.
        if (dd < 5.5) return Math.abs(fbm(N_GRAIN, x, z, 8.0, 2)) < 0.5 ? GRAVEL : COBBLE;
        return DEEP;
    }

    @Override
    protected int subsurfaceDepth() { return 8; }
}
