/*
 * Chooses the top and subsurface blocks for the coast biome through the pickSurface, strata and
 * subsurfaceDepth overrides of KenshiSurfaceFeature. Each column is first classed as hill or low
 * ground by isHill; hills get horizontal bands cycled through HILL by bandAt, with pink and purple
 * overrides on streaks from y=69 up, while low ground indexes LOW from a domain-warped noise
 * field. strata reuses the same hill test, so hill bands carry on below the surface.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Coast surface: domain-warped noise-blob pattern on low ground,
 * height bands on the hill ring.
 *
 * <p>Hill ring membership comes from
 * {@link KenshiTerrainDensityFunction#leviHillSel} via {@link #isHill}.
 */
public final class LeviathanCoastSurfaceFeature extends KenshiSurfaceFeature {

    // Noise seeds.
    private static final long N_W1 = 327547836209L, N_W2 = 327547836210L;
    private static final long N_F  = 327547831857L;
    private static final long N_J  = 327547832881L;

    private static final BlockState[] LOW = {
        Blocks.f_50579_.m_49966_(),
        Blocks.f_152490_.m_49966_(),
        Blocks.f_50377_.m_49966_(),
        Blocks.f_50379_.m_49966_(),
        Blocks.f_50580_.m_49966_(),
        Blocks.f_50378_.m_49966_(),
        Blocks.f_50440_.m_49966_(),
        Blocks.f_50069_.m_49966_()
    };

    // Hill bands: cycled by height.
    private static final BlockState[] HILL = {
        Blocks.f_50069_.m_49966_(),
        Blocks.f_50579_.m_49966_(),
        Blocks.f_152490_.m_49966_(),
        Blocks.f_50377_.m_49966_(),
        Blocks.f_50297_.m_49966_(),
        Blocks.f_50379_.m_49966_(),
        Blocks.f_50293_.m_49966_(),
        Blocks.f_50290_.m_49966_(),
    };
    private static final BlockState PURPLE  = Blocks.f_50297_.m_49966_();
    private static final BlockState DARK_PRIS = Blocks.f_50379_.m_49966_();
    private static final BlockState STONE   = Blocks.f_50069_.m_49966_();
    /**
     * Filled on first use by init(), not at class load; only pickSurface calls init(), and only
     * pickSurface returns this value.
     */
    private BlockState pink;

    private void init() {
        if (pink == null) pink = KenshiBlocks.PINK_SAND.get().m_49966_();
    }

    public LeviathanCoastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * Hill-ring membership from the terrain density function's hill selector.
     */
    private boolean isHill(int x, int z) {
        // Threshold 0.5 on the selector; pickSurface and strata both call this, so surface and
        // subsurface agree on hill membership for the same column.
        return KenshiTerrainDensityFunction.leviHillSel(0L, WorldScale.ISLAND_SCALE, x, z) >= 0.5;
    }

    private int bandAt(int x, int y, int z) {
        double j = fbm(N_J, x, z, 26.0f, 2) * 2.5;
        // Bands are five blocks thick and the eight-entry cycle repeats every 40 blocks; the fbm
        // term shifts band edges. Example: y=72, j=1.3 gives floor(73.3/5)=14, floorMod(14,8)=6,
        // HILL[6]. floorMod keeps the index in 0..7 for negative values.
        return Math.floorMod((int) Math.floor((y + j) / 5.0), HILL.length);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        if (isHill(x, z)) {
            // Streak field from the terrain density function.
            double st = KenshiTerrainDensityFunction.leviStreak(0L, WorldScale.ISLAND_SCALE, x, z);
            // Above y=69: pink on strong streaks, purple on weaker ones;
            // height bands everywhere else.
            if (y >= 69 && st > 0.5) return pink;
            // Pink is checked first, so streak values above 0.5 never reach the purple test; below
            // y=69 streaks are ignored.
            if (y >= 69 && st > 0.2) return PURPLE;
            return HILL[bandAt(x, y, z)];
        }

        // Low ground: domain-warped noise blobs.
        double wx = KenshiBiomeComputer.fbm(N_W1, x / 51.2, z / 51.2, 2) * 40.0;
        double wz = KenshiBiomeComputer.fbm(N_W2, x / 51.2, z / 51.2, 2) * 40.0;
        // Two low-frequency fields offset the sample point by 40 times their value before the main
        // field is read at a 92-block scale, which bends the blob edges.
        double field = KenshiBiomeComputer.fbm(N_F, (x + wx) / 92.0, (z + wz) / 92.0, 3);
        // Scaling by 9 before floorMod makes the eight entries cycle as the field rises. Example:
        // field 0.3 gives floor(2.7)=2, LOW[2]; field -0.3 gives floor(-2.7)=-3, floorMod to 5,
        // LOW[5].
        return LOW[Math.floorMod((int) Math.floor(field * 9.0), LOW.length)];
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        if (isHill(x, z)) return HILL[bandAt(x, y, z)];
        // Low ground ignores top: the first three layers below are stone, deeper ones DARK_PRIS.
        return depthBelow < 3 ? STONE : DARK_PRIS;
    }

    @Override protected int subsurfaceDepth() { return 8; }
}
