package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * SKINNER'S ROAM — a mosaic of jittered cells, each painted plain sand,
 * golden sand or red sand by its hash, with a plain-sand seam along the cell
 * borders.
 */
public final class SkinnersRoamSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_CELL = 23_445_175_364_504_577L;
    private static final long N_JX   = 91_582_834_933_762L;
    private static final long N_JZ   = 91_582_835_064_835L;

    /**
     * Cells are 11 blocks wide. Jitter of ±0.425 cells (about ±4.7 blocks) keeps each seed inside
     * its own cell, which the 3x3 search below relies on.
     */
    private static final int CELL = 11;

    private static final BlockState SAND    = Blocks.f_49992_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState STONE   = Blocks.f_50069_.m_49966_();
    private BlockState golden;

    private void init() {
        // A non-null golden means the lookup has already run.
        if (golden != null) return;
        golden  = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
    }

    public SkinnersRoamSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /** Maps the top 53 bits of a hash to [0, 1). */
    private static double u01(long h) { return (h >>> 11 & 0x1F_FFFF_FFFF_FFFFL) / 9_007_199_254_740_992.0; }

    /** One 3x3 pass gives both the cell's hash and the border distance. */
    private static double[] mosaic(int wx, int wz) {
        // floorDiv puts negative coordinates in the right cell: wx -1 is cell -1, not 0.
        int gx = Math.floorDiv(wx, CELL), gz = Math.floorDiv(wz, CELL);
        // Both start far above any distance reachable inside a 3x3 block of 11-block cells.
        double f1 = 1.0e9, f2 = 1.0e9;
        long bestSeed = 0;
        for (int dj = -1; dj <= 1; dj++)
        for (int di = -1; di <= 1; di++) {
            int ci = gx + di, cj = gz + dj;
            long h = KenshiBiomeComputer.cellHash(N_CELL, ci, cj);
            // Each axis uses its own seed, so x and z jitter are independent.
            double jx = (u01(KenshiBiomeComputer.cellHash(N_JX, ci, cj)) - 0.5) * 0.85;
            double jz = (u01(KenshiBiomeComputer.cellHash(N_JZ, ci, cj)) - 0.5) * 0.85;
            double sx = (ci + 0.5 + jx) * CELL, sz = (cj + 0.5 + jz) * CELL;
            // The +0.5 measures from the block centre, so a block exactly on a border is not
            // biased toward either side.
            double d = Math.hypot(wx + 0.5 - sx, wz + 0.5 - sz);
            // This tracks the nearest and second-nearest seeds. Only the nearest cell's hash
            // decides the sand kind.
            if (d < f1) { f2 = f1; f1 = d; bestSeed = h; }
            else if (d < f2) f2 = d;
        }
        // f2 - f1 is 0 on a border and grows toward the cell centre, so it works as the distance
        // to the seam.
        return new double[]{u01(bestSeed), f2 - f1};
    }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        init();
        // Mosaic cells are areas, not lines: each cell picks one sand kind
        // by its hash, with a narrow plain-sand seam at the borders.
        double[] cell = mosaic(wx, wz);
        // A difference under 1.4 gives a seam about one block wide on each side of a border.
        if (cell[1] < 1.4) return SAND;                       // the seam
        double r = cell[0];
        // r is uniform in [0, 1), so these cuts give a split of about 34/33/33.
        if (r < 0.34) return SAND;                    // ~34% plain sand
        if (r < 0.67) return golden;                  // ~33% golden
        return RED_SAND;                                      // ~33% red
    }

    /** A sandstone crust over stone. */
    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        return depthBelow < 3 ? SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
