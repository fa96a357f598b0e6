package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Rebirth — a grass meadow broken by bare stone plates, dusty-dirt pockets and gravel
 * veins, with stone and thin calcite veins above y 150. Below the surface run
 * noise-jittered bands of dirt, stone, sandstone, then red sandstone, terracotta and
 * orange terracotta (see {@link #strata}).
 */
public final class RebirthSurfaceFeature extends KenshiSurfaceFeature {
    // distinct noise streams for the biome's fields
    private static final long N_ZONE   = 23153903735293185L;   // stone/dusty/grass zones
    private static final long N_VEIN   = 23153886387326466L;   // calcite and gravel veins
    private static final long N_STRA   = 90444819354177L;      // depth-band jitter field

    private static final BlockState GRASS    = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE    = Blocks.f_50069_.m_49966_();
    private static final BlockState CALCITE  = Blocks.f_152497_.m_49966_();
    private static final BlockState GRAVEL   = Blocks.f_49994_.m_49966_();
    private static final BlockState DIRT     = Blocks.f_50493_.m_49966_();
    private static final BlockState SANDSTONE       = Blocks.f_50062_.m_49966_();
    private static final BlockState RED_SANDSTONE   = Blocks.f_50394_.m_49966_();
    private static final BlockState TERRACOTTA      = Blocks.f_50352_.m_49966_();
    private static final BlockState ORANGE_TERRA    = Blocks.f_50288_.m_49966_();

    /**
     * This stays null until the first pickSurface call, so init must run before it is read.
     */
    private BlockState dusty;
    private void init() {
        if (dusty == null) dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
    }

    public RebirthSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        // above y=150: bare stone with thin calcite veins
        if (y > 150) {
            // This returns before the zone and gravel tests, so above y 150 there is never grass,
            // dusty dirt or gravel.
            return Math.abs(fbm(N_VEIN, x, z, 13, 2)) < 0.05 ? CALCITE : STONE;
        }
        double n = fbm(N_ZONE, x, z, 26, 3);
        if (n > 0.45) return STONE;      // bare stone plates
        if (n < -0.42) return dusty;     // dusty dirt pockets
        // Gravel veins only cut through grass, because stone plates and dusty pockets have already
        // returned.
        if (Math.abs(fbm(N_VEIN, x, z, 14, 2)) < 0.05) return GRAVEL;   // gravel veins
        return GRASS;                    // the meadow
    }

    /**
     * Depth bands, noise-jittered so the boundaries wander: dirt under grass, stone,
     * sandstone, then red sandstone, orange terracotta or terracotta deeper down.
     */
    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // j depends only on x and z, so every depth in a column shifts its band edges by the same
        // amount.
        double j = fbm(N_STRA, x, z, 22, 2);   // shared wander for the band edges
        // The jitter is scaled by 2.5. depthBelow 1 with j = 0.4 gives dd = 2.0, which is already
        // stone. depthBelow 3 with j = -0.6 gives dd = 1.2, which is still dirt under grass.
        double dd = depthBelow + j * 2.5;      // effective depth
        // This is an identity test, so dirt appears only when top is this exact GRASS state. Every
        // other top goes straight to stone.
        if (top == GRASS && dd < 2.0) return DIRT;       // dirt layer directly under grass
        if (dd < 4.0) return STONE;
        if (dd < 7.0) return SANDSTONE;
        // deep bands: red-sandstone and orange-terracotta patches, terracotta in between
        double v = fbm(N_STRA, x, z, 18, 2);
        if (v > 0.25) return RED_SANDSTONE;
        if (v < -0.25) return ORANGE_TERRA;
        return TERRACOTTA;
    }

    @Override
    protected int subsurfaceDepth() { return 10; }
}
