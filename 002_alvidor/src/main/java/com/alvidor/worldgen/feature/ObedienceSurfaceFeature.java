/*
 * Chooses surface and subsurface blocks for a dry biome from one zone noise field sampled at a
 * 26-block scale with three octaves. Columns at or below y=64 are always sand; above that, the
 * zone value picks grey sand, grass, sand or gravel, and strata gives grass a dirt layer while
 * everything else sits on gravel and then stone.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Obedience (Protectorate): dry, open, sandy — almost no vegetation.
 * Gravel surfaces with grey sand and sand patches; grass exists only in pockets.
 */
public final class ObedienceSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 22309478805161217L;   // zone: grey sand vs gravel vs sand vs grass
    /**
     * Set on the first pickSurface call by init(); strata never uses it.
     */
    private BlockState grey;
    private void init() {
        if (grey == null) grey = KenshiBlocks.GREY_SAND.get().m_49966_();
    }
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState SAND   = Blocks.f_49992_.m_49966_();
    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();

    public ObedienceSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        init();
        if (y <= 64) return SAND;
        double z1 = fbm(N_ZONE, x, z, 26f, 3);
        if (z1 >  0.45) return grey;
        if (z1 < -0.50) return GRASS;
        // Order matters: grass takes values under -0.50, sand -0.50 to -0.15, gravel -0.15 to
        // 0.45, grey sand above 0.45; for example -0.3 gives sand.
        if (z1 < -0.15) return SAND;
        return GRAVEL;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        if (top == GRASS) return depthBelow < 2 ? DIRT : STONE;
        // Two dirt layers under grass, three gravel layers under every other top, stone below.
        return depthBelow < 3 ? GRAVEL : STONE;
    }

    @Override protected int subsurfaceDepth() { return 5; }
}
