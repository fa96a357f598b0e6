package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * SIN'KUUN'J — horizontal strata banded every ~3 blocks, repeating through
 * golden sand / sand / rust sand / grey sand / gravel. Bands follow the
 * surface height with a small noise warp.
 *
 * Bands are on absolute world {@code y}, so they won't line up across
 * separately-cut adjacent disks.
 */
public final class SinkuunSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_BAND = 23_443_023_534_837_316L;

    private static final BlockState SAND   = Blocks.f_49992_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();

    /** The registered sand blocks used as band colours. */
    private BlockState golden, rust, grey;

    /**
     * The sand blocks are looked up on the first call, not at construction. A non-null golden
     * marks all three as set, so they must stay assigned together.
     */
    private synchronized void init() {
        if (golden != null) return;
        golden = KenshiBlocks.GOLDEN_SAND.get().m_49966_();
        rust   = KenshiBlocks.RUST_SAND.get().m_49966_();
        grey   = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public SinkuunSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        init();
        // The warp is fbm times 2.0, so band edges shift by a couple of blocks at most. A column
        // whose surface is at y 61 can land in a band as if it were at 59 or 63.
        double warpedY = surfaceY
            + fbm(N_BAND, wx, wz, 20.0, 2) * 2.0;     // gentle jog, not a slope
        // Math.floor keeps negative y in the right band. A warpedY of -1.5 gives band -1, not 0,
        // so no band is doubled at y 0.
        int floor = (int) Math.floor(warpedY / 3.0);   // band index, ~3-deep courses
        // floorMod keeps the course in 0..4 for negative bands. Band -1 gives course 4, which is
        // gravel.
        int course = Math.floorMod(floor, 5);          // the 5-course repeat
        return switch (course) {
            case 0 -> golden;
            case 1 -> SAND;
            case 2 -> rust;
            case 3 -> grey;
            default -> GRAVEL;
        };
    }

    /** A sandstone crust over stone. */
    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // The first three depths get a sandstone crust and anything deeper gets stone.
        return depthBelow < 3 ? SANDSTONE : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 5; }
}
