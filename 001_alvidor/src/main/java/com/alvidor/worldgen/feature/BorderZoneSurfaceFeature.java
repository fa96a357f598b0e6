/*
 * Covers the surface with repeating two-block stripes from an eight-entry palette, indexed by
 * height. A 2D noise value offsets the height before indexing, so stripes drift across slopes.
 * Blocks below the surface use the same rule at their own depth, so the banding runs through the
 * subsurface.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Border Zone drift — striped banking: short repeating bands of different
 * terracotta layers, following height and shifted by noise so the stripes
 * wander across the slopes.
 */
public final class BorderZoneSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_BAND = 72955426065988L;

    private static final BlockState[] BANDS = {
            Blocks.f_50288_.m_49966_(), Blocks.f_50352_.m_49966_(),
            Blocks.f_50288_.m_49966_(), Blocks.f_50301_.m_49966_(),
            Blocks.f_50288_.m_49966_(), Blocks.f_50291_.m_49966_(),
            Blocks.f_50288_.m_49966_(), Blocks.f_50299_.m_49966_(),
    };

    public BorderZoneSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private BlockState band(int x, int y, int z) {
        // The noise sample is doubled before it is added to y, so wherever the noise is nonzero
        // the stripe boundaries are pushed up or down.
        double j = fbm(N_BAND, x, z, 22.0, 2) * 2.0;
        // Dividing by 2 gives two-block bands, and floorMod keeps indices in 0..7 for negative
        // values; e.g. y=70, j=0.6 gives floor(35.3)=35, and 35 mod 8 = 3.
        int b = Math.floorMod((int) Math.floor((y + j) / 2.0), BANDS.length);
        return BANDS[b];
    }

    @Override protected BlockState pickSurface(int x, int y, int z) { return band(x, y, z); }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Shifting y down by depthBelow continues the same stripe sequence below the surface.
        return band(x, y - depthBelow, z);
    }

    @Override
    protected int subsurfaceDepth() { return 8; }
}
