package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface palette for the Arach plateau.
 *
 * <p>Narrow veins follow the zero crossings of one noise field. Elsewhere the
 * block is chosen from height bands, shading from {@code RED} at low altitude
 * through {@code RUST}, {@code TERRA} and {@code GREY} to {@code DARK} up high,
 * with a second noise field blurring the band edges.
 */
public final class ArachSurfaceFeature extends KenshiSurfaceFeature {

    /** Noise seeds. */
    private static final long N_VEIN  = 4706896318021585201L;
    private static final long N_PATCH = 4706896317920662577L;

    /** Band limits: the palette runs from RED at LOW up to DARK at HIGH. */
    private static final int HIGH = 106;
    private static final int LOW  = 66;

    private static final BlockState RED      = Blocks.f_50301_.m_49966_();
    private static final BlockState RUST     = Blocks.f_50288_.m_49966_();
    private static final BlockState TERRA    = Blocks.f_50352_.m_49966_();
    private static final BlockState GREY     = Blocks.f_50069_.m_49966_();
    private static final BlockState DARK     = Blocks.f_152550_.m_49966_();
    private static final BlockState VEIN     = Blocks.f_50134_.m_49966_();

    public ArachSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Veins: narrow bands where the noise crosses zero.
        double v = fbm(N_VEIN, x, z, 11.0, 4);
        // |v| under 0.045 keeps only thin strips where the noise changes sign; a larger limit
        // widens every vein.
        if (Math.abs(v) < 0.045) return VEIN;

        // Height band blurred by patch noise, then quantised.
        double h = Math.max(0, Math.min(1, (HIGH - y) / (double)(HIGH - LOW)));
        double b = h + fbm(N_PATCH, x, z, 22.0, 3) * 0.18;
        if (b > 0.74) return RED;
        if (b > 0.52) return RUST;
        if (b > 0.34) return TERRA;
        if (b > 0.16) return GREY;
        return DARK;
    }

    /** RED beneath the red bands and veins, TERRA everywhere else. */
    @Override
    protected BlockState subsurface(BlockState top) {
        // Compares by reference, so only the exact state objects held in these constants count as
        // red.
        return (top == RED || top == RUST || top == VEIN) ? RED : TERRA;
    }

    @Override
    protected int subsurfaceDepth() { return 12; }
}
