package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the surface columns inside a High Bonefields zone:
 * <ul>
 *   <li><b>Tuff flats</b> — the bulk of the ground.</li>
 *   <li><b>Calcite ledges</b> in the high zone noise.</li>
 *   <li><b>Basalt</b> in the low zone noise.</li>
 *   <li><b>Dusty veins</b> along the zero crossing of a second noise.</li>
 * </ul>
 * Below the surface it lays a shallow tuff/stone underlay.
 */
public final class HighBonefieldsSurfaceFeature extends KenshiSurfaceFeature {

    /**
     * Same value as N_ZONE in HengSurfaceFeature.
     */
    private static final long N_ZONE = 20352348107719937L; // calcite ledges / basalt plates
    private static final long N_BONE = 20352245028504834L;
    private static final long N_VEIN = 20352330759753219L; // dusty veins

    private static final BlockState TUFF    = Blocks.f_152496_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState BASALT  = Blocks.f_50137_.m_49966_();
    private static final BlockState BONE    = Blocks.f_50453_.m_49966_();
    private static final BlockState STONE   = Blocks.f_50069_.m_49966_();
    private BlockState dusty; // resolved from the registry on first use

    /**
     * The registry lookup is deferred to the first generation call. Later calls return at once.
     */
    private void init() {
        if (dusty == null) {
            dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
        }
    }

    public HighBonefieldsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int bx, int by, int bz) {
        init();

        // Ledges and plates are checked before the veins, so dusty veins only show in the tuff
        // band from -0.45 to 0.45.
        double ledge = fbm(N_ZONE, bx, bz, 26.0, 3);
        if (ledge > 0.45)  return CALCITE;  // calcite ledges
        if (ledge < -0.45) return BASALT;   // basalt plates

        // |noise| < 0.05 traces a thin line along the zero crossing.
        if (Math.abs(fbm(N_VEIN, bx, bz, 13.0, 2)) < 0.05) return dusty;

        return TUFF; // tuff flats (bulk)
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int bx, int by, int bz) {
        // One underlay for every top: tuff at depths 0–2, stone below.
        return depthBelow < 3 ? TUFF : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
