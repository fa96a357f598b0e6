package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface layer for Okran's Valley. Low ground (below y 78) gets domain-warped
 * bands of red sand, sand and sandstone; the middle band (below y 90) is rooted
 * and coarse dirt; higher ground is grass crossed by thin warped lines of rooted
 * dirt and podzol. Fully deterministic, position-only.
 */
public final class OkransValleySurfaceFeature extends KenshiSurfaceFeature {

    private static final long PW = 87232132240471L;   // upland domain warp
    private static final long PF = 87232132240454L;   // upland hollow lines
    private static final long PD = 87232132240452L;   // rooted dirt break-up
    private static final long WA = 87232184008961L;   // lowland warp
    private static final long WB = 87232184009218L;
    private static final long SW = 87232184014595L;   // lowland banding

    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState ROOTED = Blocks.f_152549_.m_49966_();
    private static final BlockState PODZOL = Blocks.f_50599_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();

    public OkransValleySurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    protected BlockState pickSurface(int wx, int wy, int wz) {
        double s = WorldScale.ISLAND_SCALE;
        if (wy < 78) {
            // Low ground: domain-warped bands of red sand, sand and sandstone.
            double wax = KenshiBiomeComputer.fbm(WA, wx / (s * 0.06), wz / (s * 0.06), 2) * 40.0;
            double wbz = KenshiBiomeComputer.fbm(WB, wx / (s * 0.06), wz / (s * 0.06), 2) * 40.0;
            // Both warp fields shift the sample point by 40 times their fbm value in blocks, so
            // the bands bend instead of running straight.
            double sw = KenshiBiomeComputer.fbm(SW, (wx + wax) / (s * 0.05), (wz + wbz) / (s * 0.05), 3);
            // floorMod keeps negative noise in 0..2. For example, sw -0.2 gives floor(-1.4) = -2,
            // which maps to 1 (sand), whereas % would give -2 and fall through to sandstone. sw
            // 0.5 gives 3, which maps to 0 (red sand).
            int band = Math.floorMod((int) Math.floor(sw * 7.0), 3);
            return band == 0 ? RED_SAND : band == 1 ? SAND : SANDSTONE;
        }
        if (wy < 90) {
            // Middle ground: rooted dirt mixed with coarse dirt.
            return fbm(PD, wx, wz, 10.0, 2) > 0 ? ROOTED : COARSE;
        }
        // High ground: grass, crossed by thin warped lines where the noise is near zero.
        double wpx = KenshiBiomeComputer.fbm(PW, wx / (s * 0.05), wz / (s * 0.05), 2) * 20.0;
        // Only the x coordinate is warped here, by 20 times the fbm value.
        double plat = KenshiBiomeComputer.fbm(PF, (wx + wpx) / (s * 0.05), wz / (s * 0.05), 3);
        // |plat| < 0.05 marks the lines, and raising the threshold thickens every line. PD is
        // reused for the lines at a finer scale than in the middle band.
        if (Math.abs(plat) < 0.05) {
            // The lines themselves: rooted dirt or podzol.
            return fbm(PD, wx, wz, 7.0, 2) > 0 ? ROOTED : PODZOL;
        }
        return GRASS;
    }

    @Override
    protected BlockState strata(BlockState surface, int depthBelow, int wx, int wy, int wz) {
        if (surface == RED_SAND || surface == SAND || surface == SANDSTONE) {
            // Sand-family tops rest on sandstone for depthBelow 0 to 2, then stone.
            return depthBelow < 3 ? SANDSTONE : STONE;
        }
        // Every other top, including grass, podzol and coarse dirt, gets dirt at 0 to 1, rooted
        // dirt at 2 to 3 and stone from 4.
        return depthBelow < 2 ? DIRT : depthBelow < 4 ? ROOTED : STONE;
    }

    @Override
    protected int subsurfaceDepth() {
        return 6;
    }
}
