/*
 * Picks desert surface and layered subsurface blocks for KenshiSurfaceFeature from the column's
 * distance to the region edge plus several seeded noises. Interior columns are red sand. Past a
 * noisy threshold, plain sand takes over, with gravel slivers growing more common towards the
 * edge. Underneath, depth-jittered bands of sandstone, red sandstone and a gravel or smooth layer
 * lie over stone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class GreatDesertSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_PATCH = 5135334273407271752L;
    private static final long N_GRAIN = 5135334235036535118L;
    private static final long N_STRATA = 5135334286610809172L;

    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState SMOOTH = Blocks.f_50471_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public GreatDesertSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Red sand fills the interior; towards the region edge a noisy fringe of sand takes over,
        // so the boundary reads as organic patches rather than a hard contour.
        double dist = KenshiTerrainDensityFunction.regionEdgeDist(0L, WorldScale.ISLAND_SCALE, x, z);
        double blobDist = dist + fbm(N_PATCH, x, z, WorldScale.stretchD(1100), 2) * 0.11;
        if (blobDist < 0.86) return RED_SAND; // interior
        // edge runs from 0 at blobDist 0.86 to 1 at 1.0 and is capped there. At 0.93 edge is 0.5,
        // so gravel needs |grain| below 0.5 × 0.5 × 0.45 ≈ 0.11.
        double edge = Math.min(1, (blobDist - 0.86) / 0.14); // fringe wear ramp
        double grain = fbm(N_GRAIN, x, z, 11, 2);
        if (Math.abs(grain) < (edge * edge) * 0.45) return GRAVEL; // gravel slivers, fringe only
        return SAND;
    }

    @Override
    protected BlockState strata(BlockState top, int depth, int x, int y, int z) {
        // Depth is shifted by 2.2 times a noise value so band borders undulate: depth 2 with noise
        // 0.3 gives dd 2.66, which is already red sandstone. The top argument is not used.
        double dd = depth + fbm(N_STRATA, x, z, 34, 2) * 2.2;
        if (dd < 2.5) return SANDSTONE;
        if (dd < 5.5) return RED_SANDSTONE;
        if (dd < 6.7) return Math.abs(fbm(N_GRAIN, x, z, 9, 2)) < 0.5 ? GRAVEL : SMOOTH;
        return STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 9; }
}
