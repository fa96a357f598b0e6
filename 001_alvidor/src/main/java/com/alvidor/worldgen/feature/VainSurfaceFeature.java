package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Vain — dry red ground over red sandstone and red terracotta, with
 * a streak of grass showing through the red and wobbling netherrack
 * lines. The low shore is banded by height.
 */
public final class VainSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 24278704130508033L;
    private static final long N_VEIN = 24278686782541314L;
    private static final long N_STRA = 24278674149884163L;

    private static final BlockState RED_DRY = Blocks.f_50573_.m_49966_();
    private static final BlockState PINK_DRY = Blocks.f_50512_.m_49966_();
    private static final BlockState PURPLE_DRY = Blocks.f_50516_.m_49966_();
    private static final BlockState NETHERRACK = Blocks.f_50134_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState RED_TERRA = Blocks.f_50301_.m_49966_();

    public VainSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // the shore bands by height
        if (y <= 63) return PURPLE_DRY;
        if (y <= 66) return PINK_DRY;
        // netherrack lines, wobbled along x by a second noise
        double wob = fbm(N_VEIN, x, z, 9.0, 2) * 30.0;
        double h = fbm(N_ZONE, (int) (x + wob), z, 22.0, 3);
        if (Math.abs(h) < 0.06) return NETHERRACK;
        // grass where the streak field is high enough
        double g = KenshiTerrainDensityFunction.fishmanStreak(0L, WorldScale.ISLAND_SCALE, x, z);
        // Tested after the netherrack lines, so they cross the grass streak too.
        if (g > -0.25) return GRASS;
        return RED_DRY;
    }

    @Override
    protected BlockState strata(BlockState surface, int depth, int x, int y, int z) {
        // Shore bands sit on three sandstone layers, then terracotta.
        if (surface == PURPLE_DRY || surface == PINK_DRY) {
            return depth < 3 ? RED_SANDSTONE : RED_TERRA;
        }
        // Grass sits on two red layers before the noise-shifted layering below.
        if (surface == GRASS && depth < 2) return RED_DRY;
        // Noise moves the layer boundaries. For example, depth 2 with noise 0.5 gives dd 3, so
        // sandstone starts one block higher.
        double dd = depth + fbm(N_STRA, x, z, 20.0, 2) * 2.0;
        if (dd < 3) return RED_DRY;
        if (dd < 6) return RED_SANDSTONE;
        return RED_TERRA;
    }

    @Override
    protected int subsurfaceDepth() { return 8; }
}
