package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Arm of Okran surface palette.
 *
 * <p>A warped crest field splits the land into three zones: the crest is
 * grass with sparse stone, the ribs below it are a stone/andesite/cobble mix,
 * and the valley floors are grass with coarse dirt and gravel patches.
 */
public final class ArmOfOkranSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_TOP = 4706909632387305473L;
    private static final long N_SID = 4706909632370131970L;
    private static final long N_VAL = 4706909632419941379L;

    private static final BlockState GRASS    = Blocks.f_50440_.m_49966_();
    private static final BlockState DIRT     = Blocks.f_50493_.m_49966_();
    private static final BlockState COARSE   = Blocks.f_50546_.m_49966_();
    private static final BlockState STONE    = Blocks.f_50069_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState COBBLE   = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL   = Blocks.f_49994_.m_49966_();

    /**
     * Crest field of the Arm's spine.
     * Returns a value in 0..1: 1 on a crest line, 0 midway between crests.
     * The crests repeat every 450 blocks along X, warped by noise.
     */
    private static double armCrest(int x, int z) {
        double s  = WorldScale.ISLAND_SCALE;
        // The warp is 40 times the noise value and shifts crest lines sideways; note the noise is
        // sampled with z before x.
        double warp = KenshiBiomeComputer.fbm(1095912706L, z / (s * 0.12), x / (s * 0.12), 2) * 40.0;
        // Wrap the warped position into 0..1, then fold it into a triangle wave.
        double frac = (x + warp) / 450.0;
        // Java's % keeps the sign of the dividend, so negative positions need the +1.0 second
        // pass: frac -0.222 becomes 0.778.
        double norm = frac % 1.0; frac = (norm + 1.0) % 1.0;
        // Triangle wave: 0 where x+warp is a multiple of 450, and 1 at 225 past one.
        return 1.0 - Math.abs(frac * 2.0 - 1.0);
    }

    public ArmOfOkranSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        double c = armCrest(x, z);
        // Spine crest → grass top.
        if (c > 0.52) {
            // On the crest ridge: grass with sparse stone peaks.
            return fbm(N_TOP, x, z, 18.0, 3) < -0.45 ? STONE : GRASS;
        }
        // Spine ribs → hard-eroded scarp slopes.
        if (c > 0.22) {
            double n = fbm(N_SID, x, z, 13.0, 2);
            return n > 0.30 ? ANDESITE : n < -0.30 ? COBBLE : STONE;
        }
        // Valley floors and far flanks: broad grass/gravel belts.
        double v = fbm(N_VAL, x, z, 18.0, 3);
        if (v > 0.45) return COARSE;
        if (v < -0.55) return GRAVEL;
        return GRASS;
    }

    /** Dirt cap on grassland, sturdier stone on eroded ribs. */
    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // depthBelow 0–2 gives a three-block cap. Under grass tops it is followed by stone; under
        // all other tops, by andesite.
        if (top == GRASS || top == COARSE) return depthBelow < 3 ? DIRT : STONE;
        return depthBelow < 3 ? STONE : ANDESITE;
    }

    @Override protected int subsurfaceDepth() { return 6; }
}
