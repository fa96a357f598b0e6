package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Bonefields — a dead, dried lakebed.
 *
 * <p>The ground is calcite (powdery, bleached), coarse dirt where the silt is
 * thin, faint stretches of golden sand, and the occasional stubborn island of
 * grass. Below it: sandstone, then stone.
 */
public final class BonefieldsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 18663498247456001L, N_BONE = 18663395168240898L;

    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState BONE = Blocks.f_50453_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private BlockState golden;

    /**
     * Resolved on first use instead of in a static field, so KenshiBlocks.GOLDEN_SAND.get() is
     * only called once generation runs. There is no locking, so two threads may each resolve it
     * the first time.
     */
    private void init() {
        if (golden == null) golden = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
    }

    public BonefieldsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // Tests run high to low: above 0.45 is coarse, below -0.55 is grass, -0.55 to -0.2 is
        // golden sand, and the rest (-0.2 to 0.45) is calcite. The grass test must come before the
        // golden one because both ranges lie below -0.2.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return COARSE;
        if (n < -0.55) return GRASS;                 // the rare holdout
        if (n < -0.2) return golden;                 // faint trace of the old shoreline

        // Calcite dominates.
        return CALCITE;
    }

    /**
     * Depths 0–2 are sandstone and depth 3 and below is stone, whatever the top block is.
     */
    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // A few blocks of sandstone under the lakebed, then stone.
        return depthBelow < 3 ? SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
