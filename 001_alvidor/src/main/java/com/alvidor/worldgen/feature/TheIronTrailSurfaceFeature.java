/*
 * Picks surface blocks for the iron trail: gravel on low ground, then a zone noise splits the rest
 * into deepslate ridges, grey sand flats, and flats mixed between dusty dirt and coarse dirt by a
 * second noise. Two of these states come from the mod's block registry and are resolved once,
 * under a lock, on the first pickSurface call.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TheIronTrailSurfaceFeature extends KenshiSurfaceFeature {
    private static final long N_ZONE = 20640420154197249L;
    private static final long N_MIX  = 80626422732802L;
    private static final long N_FLECK = 20640334203800323L;
    private static final net.minecraft.world.level.block.state.BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState DEEPSLATE = Blocks.f_152550_.m_49966_(); private static final net.minecraft.world.level.block.state.BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private net.minecraft.world.level.block.state.BlockState dusty, grey;
    private synchronized void init() {
        // dusty serves as the done flag for both fields, which are assigned together inside this
        // synchronized method.
        if (dusty != null) return;
        dusty = KenshiBlocks.DUSTY_DIRT.get().m_49966_();
        grey  = KenshiBlocks.GREY_SAND.get().m_49966_();
    }
    public TheIronTrailSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected net.minecraft.world.level.block.state.BlockState pickSurface(int x, int y, int z) {
        init();
        // y 65 or lower returns gravel without sampling any noise.
        if (y <= 65) return GRAVEL;                                          // low ground
        double n = fbm(N_ZONE, x, z, 24.0, 3);
        if (n > 0.5) return DEEPSLATE;                                       // severe ridges
        if (n < -0.42) return grey;                                          // ash flats
        // Positive mix noise gives dusty dirt; zero or negative gives coarse dirt.
        return (fbm(N_MIX, x, z, 12.0, 2) > 0 ? dusty : COARSE);             // dusty bench flats
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState strata(net.minecraft.world.level.block.state.BlockState top,
                                                 int depthBelow, int x, int y, int z) {
        // depthBelow 0 to 2 are coarse dirt, deeper layers stone.
        return depthBelow < 3 ? COARSE : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
