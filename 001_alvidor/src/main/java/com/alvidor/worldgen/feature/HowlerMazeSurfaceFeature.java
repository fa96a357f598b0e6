package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the surface columns inside a Howler Maze zone.
 * <ul>
 *   <li><b>Channel beds</b> — where the channel net is strong, the surface is
 *       cobblestone or andesite.</li>
 *   <li><b>Maze rock</b> — elsewhere red and brown terracotta, andesite in the
 *       high zone noise and small grass pockets in the low zone noise.</li>
 * </ul>
 * Rock surfaces get stone/andesite below, grass gets dirt over terracotta, and
 * terracotta gets more terracotta over stone.
 */
public final class HowlerMazeSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 20351248596092161L; // rock beds / grass pockets

    private static final BlockState RED_TERRA  = Blocks.f_50301_.m_49966_();
    private static final BlockState BROWN_TERRA = Blocks.f_50299_.m_49966_();
    private static final BlockState ANDESITE   = Blocks.f_50334_.m_49966_();
    private static final BlockState COBBLE     = Blocks.f_50652_.m_49966_();
    private static final BlockState STONE      = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS      = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT       = Blocks.f_50493_.m_49966_();

    public HowlerMazeSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int bx, int by, int bz) {
        // Strong channel net: coarse stone beds.
        double garden = KenshiTerrainDensityFunction.channelNet(
                WorldScale.ISLAND_SCALE, bx, bz, 1213159217L, 0.16, 0.08);
        // A strong channel overrides the zone noise. Inside it, the sign of N_ZONE at scale 24
        // picks cobble or andesite.
        if (garden > 0.55) {
            return fbm(N_ZONE, bx, bz, 24.0, 2) > 0.0 ? COBBLE : ANDESITE;
        }

        // Order matters here: -0.5 is tested before -0.15. The deepest noise gives grass, and -0.5
        // to -0.15 gives brown terracotta.
        double mesa = fbm(N_ZONE, bx, bz, 26.0, 3);
        if (mesa > 0.45)  return ANDESITE;  // cut rock showing through
        if (mesa < -0.5)  return GRASS;     // small grass pockets
        if (mesa < -0.15) return BROWN_TERRA;
        return RED_TERRA;                   // reddish maze rock (bulk)
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int bx, int by, int bz) {
        // Identity match against the constants returned above. Channel beds and andesite tops
        // share stone at depths 0–2, then andesite.
        if (top == COBBLE || top == ANDESITE) {
            return depthBelow < 3 ? STONE : ANDESITE;
        }
        if (top == GRASS) {
            // Grass sits on two dirt layers, then brown terracotta.
            return depthBelow < 2 ? DIRT : BROWN_TERRA;
        }
        // Terracotta tops get brown terracotta at depths 0–2, then stone.
        return depthBelow < 3 ? BROWN_TERRA : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
