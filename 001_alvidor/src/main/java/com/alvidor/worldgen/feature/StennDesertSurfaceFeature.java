package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * STENN DESERT — sand on the low ground, sandstone on the mesa slopes, and a
 * cap of gravel/stone on the mesa tops.
 */
public final class StennDesertSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 6_004_523_499_853_774_849L;
    private static final long N_VEIN = 6_004_519_058_774_294_530L;

    private static final BlockState SAND    = Blocks.f_49992_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState COARSE  = Blocks.f_50546_.m_49966_();
    private static final BlockState GRAVEL  = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE   = Blocks.f_50069_.m_49966_();

    public StennDesertSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        // The mesas: blocks graded by mesa level (low = sand with coarse-dirt
        // patches, middle = sandstone with stone veins, top = gravel/stone).
        double lvl = KenshiTerrainDensityFunction
            .stennMesaLevel(0, WorldScale.ISLAND_SCALE, wx, wz);
        // Above 0.72 is the mesa top, (0.34, 0.72] is the slope, and anything lower is low ground.
        if (lvl > 0.72) {
            return fbm(N_ZONE, wx, wz, 20.0, 2) > 0.15 ? GRAVEL : STONE;
        }
        if (lvl > 0.34) {
            // Stone veins follow the near-zero contour, where |noise| is under 0.06, through the
            // sandstone.
            return Math.abs(fbm(N_VEIN, wx, wz, 18.0, 2)) < 0.06 ? STONE : SANDSTONE;
        }
        // The low ground uses N_ZONE at a coarser scale and one more octave than the top's 20 with
        // 2.
        return fbm(N_ZONE, wx, wz, 24.0, 3) < -0.42 ? COARSE : SAND;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // Mesa caps sit on plain stone; elsewhere a sandstone crust over stone.
        if (top == GRAVEL || top == STONE) return STONE;
        return depthBelow < 3 ? SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
