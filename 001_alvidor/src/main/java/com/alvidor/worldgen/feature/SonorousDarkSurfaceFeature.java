package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * THE SONOROUS DARK — lava and basalt around the volcano craters, with a
 * deepslate / cobbled deepslate / blackstone plain and gravel veins elsewhere.
 */
public final class SonorousDarkSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 6_003_102_978_092_713_216L;
    private static final long N_VEIN = 6_003_102_960_744_746_496L;

    private static final BlockState LAVA   = Blocks.f_49991_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState DEEP   = Blocks.f_152550_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState COBBLED_DEEP = Blocks.f_152551_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();

    public SonorousDarkSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        // The dark is anchored to the volcanoes: lava at the crater cores,
        // then basalt, then a deepslate plain broken by gravel veins.
        double ct = KenshiTerrainDensityFunction
            .volcanoCraterT(0, WorldScale.ISLAND_SCALE, wx, wz);
        // The checks run from the crater outward. Above 0.55 gives lava and (0.20, 0.55] gives
        // basalt. Veins and the plain appear only where ct is 0.20 or less.
        if (ct > 0.55) return LAVA;                                     // crater core
        if (ct > 0.20) return BASALT;                                   // crater fields
        // A near-zero contour of noise makes thin gravel lines that cut across the plain.
        if (Math.abs(fbm(N_VEIN, wx, wz, 14.0, 2)) < 0.05) return GRAVEL; // gravel vein
        double n = fbm(N_ZONE, wx, wz, 24.0, 3);
        // Above 0.3 gives cobbled deepslate, below -0.3 gives blackstone, and plain deepslate
        // fills the range between.
        return n > 0.3 ? COBBLED_DEEP : (n < -0.3 ? BLACKSTONE : DEEP);
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // Comparing with == relies on the top being one of the static states above. Crater tops
        // keep basalt under them before deepslate.
        if (top == LAVA || top == BASALT) return depthBelow < 3 ? BASALT : DEEP;
        return depthBelow < 3 ? DEEP : BLACKSTONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
