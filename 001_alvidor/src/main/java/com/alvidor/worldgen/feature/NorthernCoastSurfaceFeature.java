/*
 * Chooses northern-coast surface blocks: sand at low height, then cobble veins, then noise-driven
 * zones of cobble, sand or grass. strata gives grass a dirt layer and every other top stone over
 * cobble.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Sandy shoreline, grass zones with cobble and sand patches, thin cobble veins. */
public final class NorthernCoastSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 22029103340078337L;
    private static final long N_VEIN = 22029085992111618L;
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    public NorthernCoastSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override protected BlockState pickSurface(int x, int y, int z) {
        // Every column at height 64 or below is sand, before any noise is sampled.
        if (y <= 64) return SAND;
        // Veins are the narrow band where the noise is within 0.05 of zero. They are tested before
        // the zones, so they cut across grass, sand and cobble alike.
        if (Math.abs(fbm(N_VEIN, x, z, 13.0, 2)) < 0.05) return COBBLE;
        double n = fbm(N_ZONE, x, z, 26.0, 3);
        if (n > 0.45) return COBBLE;
        if (n < -0.45) return SAND;
        return GRASS;
    }

    @Override protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // This is a reference comparison with the cached GRASS state. Grass gets three dirt
        // layers, then stone, down to the depth of 5.
        if (top == GRASS) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override protected int subsurfaceDepth() { return 5; }
}
