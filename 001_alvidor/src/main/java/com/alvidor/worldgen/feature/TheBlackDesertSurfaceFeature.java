/*
 * Picks the top block for each black desert column and the blocks beneath it, through three hooks
 * overridden from KenshiSurfaceFeature. pickSurface runs its checks in a fixed order: a debris
 * speckle, then a brick speckle, then a height band blended with mixing noise. The mod's black
 * sand state is resolved lazily into an instance field, so init() must run before any branch can
 * return it.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheBlackDesertSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_MIX   = 6071499219851106304L;
    private static final long N_ORE   = 6071499219885245696L;
    private static final long N_DEBRIS = 6071499219699843584L;
    private static final net.minecraft.world.level.block.state.BlockState TILES =
        net.minecraft.world.level.block.Blocks.f_152559_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState SMOOTH_BASALT = Blocks.f_152597_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState BRICKS = net.minecraft.world.level.block.Blocks.f_152589_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState SOUL = net.minecraft.world.level.block.Blocks.f_50135_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState DEBRIS = net.minecraft.world.level.block.Blocks.f_50722_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState DEEP = Blocks.f_152550_.m_49966_(); // deepslate folds underfoot
    private net.minecraft.world.level.block.state.BlockState black;
    /**
     * Fills black only once; later calls see it non-null and skip the registry lookup.
     */
    private void init() { if (black == null) black = KenshiBlocks.BLACK_SAND.get().m_49966_(); }

    public TheBlackDesertSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        init();
        // Sparse debris speckle: about one in twenty of these is DEBRIS, the rest SOUL.
        if (speckle(N_DEBRIS, x, z, 11, 0.010)) {
            long hh = KenshiBiomeComputer.cellHash(N_DEBRIS, x, z);
            // The low 16 bits span 0 to 65535, and 3277 of those values pick DEBRIS.
            return ((hh & 0xFFFF) < 3277) ? DEBRIS : SOUL;
        }
        // Brick speckle.
        if (speckle(N_ORE, x, z, 7, 0.018)) return BRICKS;
        // Maps height onto 0..1: y 72 or lower gives 0, y 86 or higher gives 1, and y 79 gives
        // 0.5.
        double f = Math.max(0, Math.min(1, (y - 72) / 14.0));
        double n = fbm(N_MIX, x, z, 12.0, 2);
        // f below 0.34 means y up to 76 and f above 0.66 means y 82 and up, so y 77 to 81 fall to
        // the middle rule.
        if (f < 0.34) {            // low carbonised flats
            if (n > 0.45) return TILES;
            if (n < -0.45) return BLACKSTONE;
            return black;
        }
        if (f > 0.66) {            // sharp volcanic ridges
            if (n > 0.38) return OBSIDIAN;
            if (n < -0.40) return SMOOTH_BASALT;
            return black;
        }
        return (n > 0.55) ? BLACKSTONE : black;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // depthBelow 0, 1 and 2 give blackstone; 3 and deeper give deepslate.
        return depthBelow < 3 ? BLACKSTONE : DEEP;
    }

    @Override
    protected int subsurfaceDepth() {
        return 8;
    }
}
