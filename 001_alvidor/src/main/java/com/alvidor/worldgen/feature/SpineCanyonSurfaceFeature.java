package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * THE SPINE — surface of smooth sandstone, sandstone, rust sand, golden sand
 * and red terracotta; walls of horizontal red/orange terracotta strata.
 */
public final class SpineCanyonSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 23_436_478_223_631_617L;
    private static final long N_MIX  = 91_548_524_566_530L;
    private static final long N_BONE = 23_436_375_144_416_515L;
    private static final long N_STRA = 91_548_625_949_249L;   // strata band lean

    private static final BlockState RED_DRY = Blocks.f_50573_.m_49966_();
    private static final BlockState ORANGE_DRY = Blocks.f_50507_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState SMOOTH = Blocks.f_50471_.m_49966_();
    private static final BlockState BONE   = Blocks.f_50453_.m_49966_();
    private BlockState golden, rust;

    private synchronized void init() {
        if (golden != null) return;
        golden  = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
        rust    = KenshiBlocks.RUST_SAND.get().m_49966_();
    }

    public SpineCanyonSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        init();
        // Facies by noise: smooth sandstone on the highest values, then
        // sandstone benches, rust sand washes on the lows, and golden sand
        // mixed with red terracotta in between.
        double n = fbm(N_ZONE, wx, wz, 26.0, 3);
        // The order is high to low. Above 0.5 gives smooth sandstone, (0.25, 0.5] gives sandstone,
        // and below -0.45 gives rust. The rest is mixed.
        if (n > 0.5)   return SMOOTH;
        if (n > 0.25)  return SANDSTONE;
        if (n < -0.45) return rust;                                   // sand washes
        // A finer noise at scale 11 scatters golden sand and red terracotta within the middle
        // band.
        return fbm(N_MIX, wx, wz, 11.0, 2) > 0.0 ? golden : RED_DRY;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // Horizontal striation: depth bands with a little noise lean, red
        // then orange terracotta, mixed by noise further down.
        double dd = depthBelow + fbm(N_STRA, wx, wz, 20.0, 2) * 2.5;
        // The noise leans the band edges. At depth 2 a noise of 0.4 gives dd 3.0, which is already
        // orange.
        if (dd < 3.0) return RED_DRY;
        if (dd < 6.0) return ORANGE_DRY;
        // The same seed at scale 16 mixes red and orange below the two fixed bands.
        double v = fbm(N_STRA, wx, wz, 16.0, 2);
        return v > 0.0 ? RED_DRY : ORANGE_DRY;
    }

    /**
     * A depth of 9 leaves room below the two six-deep bands for the mixed layer.
     */
    @Override
    protected int subsurfaceDepth() { return 9; }
}
