/*
 * Lays a tilted hollow tube centred on (bx, bz) below baseY, then a square fill under its middle.
 * The tube is built ring by ring along a random axis. Each ring is 24 points on a circle in the
 * plane of two unit vectors u and v that are perpendicular to the axis. fillLine joins each point
 * to the same point of the previous ring, so the shell stays closed between rounded positions. Two
 * ranges of steps are skipped to leave gaps. Two angle ranges are left open, with their edges
 * drawn as IRON_BARS. Every write goes through SafeGen with (bx, bz) as the origin.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Ruined, partially buried pipeline.
 *
 * A tilted hollow copper cylinder with gaps along its length and two
 * quarter-arc cuts in its shell edged with iron bars, resting on a small
 * foundation.
 */
public final class KenshiRuinedPipeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState COPPER  = Blocks.f_152504_.m_49966_();
    private static final BlockState PDSLATE = Blocks.f_152555_.m_49966_();
    private static final BlockState IRON_BARS = Blocks.f_50183_.m_49966_();

    public KenshiRuinedPipeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiRuinedPipeFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                         int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Pipe tunnel radius
        int radius = 2 + rand.m_188503_(4);
        int length = 14 + rand.m_188503_(7);

        // Direction
        double yaw = rand.m_188500_() * 2 * Math.PI;
        double pitch = 0.1 + rand.m_188500_() * 0.5; // upward tilt of the pipe axis
        // This is a unit axis vector: cos²pitch·(sin²yaw + cos²yaw) + sin²pitch = 1.
        double dxf = Math.cos(pitch) * Math.sin(yaw);
        double dyf = Math.sin(pitch);
        double dzf = Math.cos(pitch) * Math.cos(yaw);

        // Perpendicular axes for ring generation
        double uxf, uyf, uzf, vxf, vyf, vzf;
        // u = cross(d, up)
        if (Math.abs(dxf) < 0.9) { double upx=0,upy=1,upz=0; double cx=dyf*upz-upy*dzf, cy=upx*dzf-dxf*upz, cz=dxf*upy-dyf*upx; uxf=cx;uyf=cy;uzf=cz; }
        else { uxf=dyf; uyf=-dxf; uzf=0; }
        // In the first branch, u is (-dzf, 0, dxf), whose length is cos(pitch); normalising
        // divides that out. The other branch, (dyf, -dxf, 0), is also orthogonal to d.
        double uLen = Math.sqrt(uxf*uxf+uyf*uyf+uzf*uzf);
        uxf/=uLen;uyf/=uLen;uzf/=uLen;
        // v = cross(d, u). Because d and u are orthogonal unit vectors, v is a unit vector too,
        // and u and v span the ring plane.
        vxf=dyf*uzf-dzf*uyf; vyf=dzf*uxf-dxf*uzf; vzf=dxf*uyf-dyf*uxf;

        // Damage: two quarter-arc cuts in the shell at random angles
        double dmgAng1Start = rand.m_188500_() * 2 * Math.PI;
        double dmgAng2Start = rand.m_188500_() * 2 * Math.PI;
        double dmgArcSize = Math.PI / 2; // quarter-circle open hole

        // These hold one block position per angle index, which becomes the start of the next
        // ring's line. They are sized to the 24 angles used below.
        int[] prevRingX = new int[24];
        int[] prevRingY = new int[24];
        int[] prevRingZ = new int[24];
        // While this is true, the next ring places isolated points and does not join them to old
        // positions.
        boolean firstRing = true;

        int dmgL1Start = rand.m_188503_(length);
        // Each gap covers steps from its start through start + 3 + a draw, inclusive. A draw of 0
        // skips four steps, and the end may run past length.
        int dmgL1End = dmgL1Start + 3 + rand.m_188503_(8);
        int dmgL2Start = rand.m_188503_(length);
        int dmgL2End = dmgL2Start + 3 + rand.m_188503_(8);

        int centerY = baseY - radius; // pipe centre sits one radius below the surface

        for (int step = 0; step <= length; step++) {
            // A skipped step resets firstRing, so the first ring after a gap starts fresh and is
            // not joined across the gap.
            if ((step >= dmgL1Start && step <= dmgL1End) || (step >= dmgL2Start && step <= dmgL2End)) {
                firstRing = true; // gap in tunnel
                continue;
            }

            // Subtracting length/2 along the axis centres the tube on (bx, centerY, bz). For
            // example, length 16 puts the steps at -8 to +8 units along d.
            double px = bx + step * dxf - (length/2.0) * dxf;
            double py = centerY + step * dyf - (length/2.0) * dyf;
            double pz = bz + step * dzf - (length/2.0) * dzf;

            for (int ai = 0; ai < 24; ai++) {
                double angle = 2 * Math.PI * ai / 24;
                // This is the angle relative to each cut's start, wrapped into [0, 2π). Java's %
                // keeps the sign of the dividend, so 2π is added and the mod taken again. For
                // example, angle 0.5 with start 6.0 gives about 0.78, which is inside the quarter
                // arc (π/2 ≈ 1.57).
                double a1 = ((angle - dmgAng1Start) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI);
                double a2 = ((angle - dmgAng2Start) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI);
                boolean inDmg1 = a1 < dmgArcSize;
                boolean inDmg2 = a2 < dmgArcSize;
                // Points within 0.3 rad of either edge of a cut become bars. The 24 points are
                // π/12 ≈ 0.26 apart, so each edge gets one or two of them.
                boolean nearDmg = (inDmg1 && (a1 < 0.3 || a1 > dmgArcSize - 0.3)) || (inDmg2 && (a2 < 0.3 || a2 > dmgArcSize - 0.3));

                double rx = px + radius * (Math.cos(angle) * uxf + Math.sin(angle) * vxf);
                double ry = py + radius * (Math.cos(angle) * uyf + Math.sin(angle) * vyf);
                double rz = pz + radius * (Math.cos(angle) * uzf + Math.sin(angle) * vzf);

                int wx = (int)Math.round(rx), wy = (int)Math.round(ry), wz = (int)Math.round(rz);
                // Out-of-range points skip the prevRing update too, so the next ring of that angle
                // joins back to the last point that was in range.
                if (wy >= 319 || wy < level.m_141937_()) continue;

                if (!firstRing) {
                    // Solid shell is COPPER and cut edges are IRON_BARS. null leaves the rest of a
                    // cut open.
                    BlockState bs = (!inDmg1 && !inDmg2) ? COPPER : (nearDmg ? IRON_BARS : null);
                    if (bs != null) {
                        placed |= fillLine(level, bx, bz, mp, prevRingX[ai], prevRingY[ai], prevRingZ[ai], wx, wy, wz, bs);
                    }
                } else {
                    // A fresh ring places only its copper points, so bars appear only on rings
                    // that are joined to a previous one.
                    if (!inDmg1 && !inDmg2) {
                        placed |= SafeGen.setBlockIfAir(level, bx, bz, mp, wx, wy, wz, COPPER);
                    }
                }
                prevRingX[ai] = wx; prevRingY[ai] = wy; prevRingZ[ai] = wz;
            }
            // This is cleared after every ring that is drawn, so the next step is linked to it.
            firstRing = false;
        }

        // Foundation under the pipe centre
        int hw = radius + 2;
        // The fill is a square with half-size radius + 2, starting one block below baseY. It does
        // not follow the tube's tilt.
        fillFoundation(level, bx, bz, mp, baseY, hw, hw, PDSLATE);
        return placed;
    }

    /**
     * Samples (largest axis difference + 1) points and rounds each one. For example, (0,0,0) to
     * (3,1,0) uses t = 0, 1/3, 2/3, 1, which gives x 0..3 and y 0,0,1,1. Equal endpoints give one
     * point. Returns true if any SafeGen write reported true.
     */
    static boolean fillLine(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
                                                  int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float)s / steps;
            int wx = Math.round(x0 + (x1-x0)*t), wy = Math.round(y0 + (y1-y0)*t), wz = Math.round(z0 + (z1-z0)*t);
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, wx, wy, wz, bs);
        }
        return placed;
    }

    /**
     * Does the same downward fill as the bunker's version, but through SafeGen.setBlock. It
     * returns nothing, so its writes never count toward placed.
     */
    static void fillFoundation(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
                                                  int fromY, int hw, int hl, BlockState fill) {
        for (int dx = -hw; dx <= hw; dx++)
            for (int dz = -hl; dz <= hl; dz++)
                for (int fy = fromY - 1; fy >= fromY - 12; fy--) {
                    mp.m_122178_(ox + dx, fy, oz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_))
                        SafeGen.setBlock(level, ox, oz, mp, ox + dx, fy, oz + dz, fill);
                    else break;
                }
    }
}
