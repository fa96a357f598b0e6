package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the surface columns inside a Great Heng zone with desert ground:
 * <ul>
 *   <li><b>Dunes</b> — a mix of golden and plain sand, with grey sand drifts
 *       in the low zone noise.</li>
 *   <li><b>Calcite flats</b> — pale calcite in the upper zone noise.</li>
 *   <li><b>Cobbled washes</b> — cobblestone at the top of the zone noise.</li>
 * </ul>
 * Below the surface it lays a shallow sandstone/stone underlay.
 */
public final class HengSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 20352348107719937L; // dune personality
    private static final long N_MIX  = 79501141301250L;    // golden/plain within dunes

    private static final BlockState SAND      = Blocks.f_49992_.m_49966_();
    private static final BlockState COBBLE    = Blocks.f_50652_.m_49966_();
    private static final BlockState CALCITE   = Blocks.f_152497_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE     = Blocks.f_50069_.m_49966_();
    private volatile BlockState golden;   // resolved from the registry on first use
    private BlockState grey;

    /**
     * Only golden is tested; grey is set before the volatile write of golden, so grey is set whenever golden is.
     */
    private void init() {
        if (golden != null) return;
        grey   = KenshiBlocks.GREY_SAND.get().m_49966_();
        golden = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
    }

    public HengSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int bx, int by, int bz) {
        init();
        // Thresholds run high to low: above 0.45 cobble, 0.2 to 0.45 calcite, below -0.45 grey
        // sand. The rest is split golden/plain by a second noise.
        double dune = fbm(N_ZONE, bx, bz, 26.0, 3);
        if (dune > 0.45)  return COBBLE;    // cobbled washes
        if (dune > 0.2)   return CALCITE;   // calcite flats
        if (dune < -0.45) return grey;      // grey sand drifts
        // Its own seed and a smaller scale (11) make the golden/plain mix finer than the zone
        // bands.
        return fbm(N_MIX, bx, bz, 11.0, 2) > 0.0 ? golden : SAND;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int bx, int by, int bz) {
        // Depths 0–2 are sandstone and deeper is stone, whatever the top block.
        return depthBelow < 3 ? SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
