package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface for the Dregs: mostly gravel, with grey sand, dusty dirt and grass patches picked by a
 * zone noise, thin basalt veins, and a gravel crust over stone below.
 */
public final class DregSurfaceFeature extends KenshiSurfaceFeature {

    /**
     * The vein field and the zone field use separate seeds, so veins fall independently of the
     * zones.
     */
    private static final long N_ZONE = 19218751619482881L, N_VEIN = 19218734271516162L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    // Mod blocks are resolved lazily on first use.
    private volatile BlockState grey;
    private BlockState dusty;

    private void init() {
        // grey doubles as the resolved flag. It is set after dusty, so one null check
        // covers both.
        if (grey != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
        grey = KenshiBlocks.GREY_SAND.get().m_49966_();
    }

    public DregSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // Resolves the mod blocks before grey or dusty can be returned below.
        init();
        // thin basalt veins along the zero line of the vein noise
        if (Math.abs(fbm(N_VEIN, x, z, 12.0, 2)) < 0.05) return BASALT;
        // The vein test runs first, so veins cut across every zone. Zones: above 0.45 grey, -0.45
        // to -0.15 dusty, below -0.45 grass, otherwise gravel.
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return grey;
        // This must come before the dusty test, because anything under -0.45 is also under -0.15.
        if (n < -0.45) return GRASS;   // grass pockets
        if (n < -0.15) return dusty;
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // gravel crust, then stone
        return depthBelow < 3 ? GRAVEL : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
