/*
 * Paints Leviathan Coast columns in two ways, picked by a hill selector from the terrain density
 * code. Hill columns get 5-block contour bands from a fixed palette, the same bands below the
 * surface, and above height 68 streaks of pink sand or purple. Plain columns index a second
 * palette with a noise field whose sample point is first shifted by two other noise fields.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Leviathan Coast: <b>hills</b> of stepped contour bands of varied rock, streaked with pink sand and
 * purple on higher ground — set on a mottled plain whose surface is picked from a domain-warped noise field.
 */
public final class LeviathanCoastSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_W1 = 327547836209L, N_W2 = 327547836210L;   // plain domain warp
    private static final long N_F  = 327547831857L;   // plain field
    private static final long N_J  = 327547832881L;   // hill contour jitter

    /**
     * The plain palette is indexed by the warped field, so neighbouring palette entries border
     * each other where the field changes slowly.
     */
    private static final BlockState[] LOW  = {
        Blocks.f_50579_.m_49966_(), Blocks.f_152490_.m_49966_(), Blocks.f_50377_.m_49966_(),
        Blocks.f_50379_.m_49966_(), Blocks.f_50580_.m_49966_(), Blocks.f_50378_.m_49966_(),
        Blocks.f_50440_.m_49966_(), Blocks.f_50069_.m_49966_()
    };
    private static final BlockState[] HILL = {
        Blocks.f_50069_.m_49966_(), Blocks.f_50579_.m_49966_(), Blocks.f_152490_.m_49966_(),
        Blocks.f_50377_.m_49966_(), Blocks.f_50297_.m_49966_(), Blocks.f_50379_.m_49966_(),
        Blocks.f_50293_.m_49966_(), Blocks.f_50290_.m_49966_()
    };
    private static final BlockState PURPLE = Blocks.f_50297_.m_49966_();
    private static final BlockState DARK_PRIS = Blocks.f_50379_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private BlockState pink;   // PINK_SAND's default state, fetched on first use
    /**
     * pickSurface calls this before it can return pink. strata never returns pink, so it does not
     * need init. The cast requires the registered block to be a SandBlock.
     */
    private void init() { if (pink == null) pink = ((SandBlock) KenshiBlocks.PINK_SAND.get()).m_49966_(); }

    public LeviathanCoastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private boolean isHill(int x, int z) {
        return KenshiTerrainDensityFunction.leviHillSel(0, WorldScale.ISLAND_SCALE, x, z) >= 0.5;
    }

    /** Contour band of a hill column: jittered height quantised into 5-block terraces. */
    private int bandAt(int x, int y, int z) {
        double j = fbm(N_J, x, z, 26.0, 2) * 2.5;
        // The noise shifts each column's band edges by up to 2.5 times the fbm value. For y=72
        // with j=1.5, floor(73.5/5) is 14, and 14 mod 8 gives band 6. floorMod keeps negative rows
        // in range: y=-3 gives -1, which maps to 7.
        return Math.floorMod((int) Math.floor((y + j) / 5.0), HILL.length);
    }

    @Override protected BlockState pickSurface(int x, int y, int z) {
        init();
        if (isHill(x, z)) {
            double st = KenshiTerrainDensityFunction.leviStreak(0, WorldScale.ISLAND_SCALE, x, z);
            // The pink test comes first, so streak values above 0.5 give pink, values from 0.2 to
            // 0.5 give purple, and lower values fall through to the contour band.
            if (y >= 69 && st > 0.5) return pink;
            if (y >= 69 && st > 0.2) return PURPLE;
            return HILL[bandAt(x, y, z)];
        }
        // The field is sampled at a point moved by up to 40 times each warp value, which bends its
        // contours.
        double wx = KenshiBiomeComputer.fbm(N_W1, x / 51.2, z / 51.2, 2) * 40.0;
        double wz = KenshiBiomeComputer.fbm(N_W2, x / 51.2, z / 51.2, 2) * 40.0;
        double field = KenshiBiomeComputer.fbm(N_F, (x + wx) / 92.0, (z + wz) / 92.0, 3);
        // field*9 is floored and wrapped into 8 entries. For example, 0.3 becomes 2.7, then 2,
        // which selects LOW[2].
        return LOW[Math.floorMod((int) Math.floor(field * 9.0), LOW.length)];
    }

    @Override protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Reusing bandAt below the surface continues the terraces down through hill columns.
        if (isHill(x, z)) return HILL[bandAt(x, y, z)];
        return depthBelow < 3 ? STONE : DARK_PRIS;
    }

    @Override protected int subsurfaceDepth() { return 8; }
}
