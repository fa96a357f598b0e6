package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Surface for the fishman islands: dirt at and below sea level; above it the streak field of
 * {@link KenshiTerrainDensityFunction} picks dry brown streaks, grass or dirt, each over a
 * shallow crust and then stone. */
public final class FishmanIslandSurfaceFeature extends KenshiSurfaceFeature {

    private static final BlockState BROWN_DRY = Blocks.f_50518_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public FishmanIslandSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Columns at or below y 63 are always dirt, whatever the streak value.
        if (y <= 63) return DIRT;
        double f = KenshiTerrainDensityFunction.fishmanStreak(0L, WorldScale.ISLAND_SCALE, x, z);
        // Thresholds are tested from high to low, so 0.2 < f <= 0.55 gives grass.
        if (f > 0.55) return BROWN_DRY;   // strong streak
        if (f > 0.2) return GRASS;        // weaker streak
        return DIRT;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // a crust of the top material, then stone
        if (top == BROWN_DRY) return depthBelow < 3 ? BROWN_DRY : STONE;
        return depthBelow < 3 ? DIRT : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
