package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the surface columns inside a Hidden Forest zone with forest ground:
 * <ul>
 *   <li><b>Grass</b> broken by <b>podzol</b> patches.</li>
 *   <li><b>Cobblestone veins</b> along the zero crossing of a second noise.</li>
 *   <li><b>Bare rock</b> in the high zone noise and on all high ground.</li>
 * </ul>
 * Grass and podzol get a shallow dirt underlay; rock surfaces get stone and
 * cobble below.
 */
public final class HiddenForestSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 20343552014697729L; // grass / podzol patches
    private static final long N_VEIN = 20343534666731010L; // cobblestone veins

    private static final BlockState GRASS  = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE  = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState DIRT   = Blocks.f_50493_.m_49966_();

    public HiddenForestSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    protected BlockState pickSurface(int bx, int by, int bz) {
        // Above y 145 only bare rock shows.
        if (by > 145) return STONE;

        // Cobblestone veins scattered on the forest floor.
        if (Math.abs(fbm(N_VEIN, bx, bz, 13.0, 2)) < 0.05) return COBBLE;

        // Height and veins are tested first. High ground is always stone, and below it veins cut
        // across grass and podzol zones alike.
        double cliff = fbm(N_ZONE, bx, bz, 26.0, 3);
        if (cliff > 0.45)  return STONE;    // rock showing through
        if (cliff < -0.45) return PODZOL;   // shaded hollows
        return GRASS;                       // forest floor
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int bx, int by, int bz) {
        // Identity match works only because pickSurface returns these exact constants. Any other
        // top, including the vein cobble, gets the rock underlay.
        if (top == GRASS || top == PODZOL) {
            // Grass and podzol sit on three dirt layers (depths 0–2), then stone.
            return depthBelow < 3 ? DIRT : STONE;
        }
        return depthBelow < 3 ? STONE : COBBLE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 5;
    }
}
