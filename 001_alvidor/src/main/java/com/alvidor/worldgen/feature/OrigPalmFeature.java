/*
 * Grows a palm at one column: a vertical log trunk shifted toward a random lean, a heart block
 * above its top, and fronds that rise from the heart and droop back down. spawnAt keeps the last
 * trunk block in tx, topY and tz, and every later placement is positioned from it.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * <b>Palm</b>: a leaning log trunk topped with a heart block and a ring of drooping fronds.
 */
public final class OrigPalmFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState TRUNK   = Blocks.f_50002_.m_49966_();
    private static final BlockState FROND   = Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState HEART   = Blocks.f_256831_.m_49966_();

    public OrigPalmFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, OrigPalmFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int[] end = new int[3];
        int h = 4 + rand.m_188503_(4);
        // The trunk leans by at most one block in a random direction.
        double lean = rand.m_188500_() * 2.0D * Math.PI;
        int leanX = (int) Math.round(Math.cos(lean));
        // Rounding cos and sin gives leanX and leanZ each a value from -1 to 1, so diagonal leans
        // occur; an angle of π/4 gives (1, 1).
        int leanZ = (int) Math.round(Math.sin(lean));
        int tx = bx;
        int topY = baseY;
        int tz = bz;
        // The trunk starts at the base column's surface height, not at baseY.
        int g = OrigGen.ground(level, bx, bz);
        for (int dy = 0; dy < h; dy++) {
            // The offset grows with dy/h and rounds half up. For h = 5 and leanX = 1, the offsets
            // for dy = 0..4 are 0, 0, 0, 1, 1.
            tx = bx + (int) Math.round((double) leanX * dy / h);
            tz = bz + (int) Math.round((double) leanZ * dy / h);
            topY = g + dy;
            placed |= OrigGen.solid(level, bx, bz, mp, tx, topY, tz, OrigGen.axis(TRUNK, Direction.Axis.Y));
        }
        placed |= OrigGen.leaf(level, bx, bz, mp, tx, topY + 1, tz, HEART);   // heart above the trunk top
        int fronds = 5 + rand.m_188503_(4);
        for (int i = 0; i < fronds; i++) {
            double angle = (i * 2 * Math.PI / fronds) + (rand.m_188501_() * 0.3D);
            int reach = 3 + rand.m_188503_(3);
            int mx = tx + (int) Math.round(reach * 0.5D * Math.cos(angle));
            int mz = tz + (int) Math.round(reach * 0.5D * Math.sin(angle));
            // line moves along x before y, so the frond runs out at heart height and then rises
            // one block at its half-reach point.
            OrigGen.line(level, bx, bz, mp, tx, topY + 1, tz, mx, topY + 2, mz, FROND, null, end);
            int ex = tx + (int) Math.round(reach * Math.cos(angle));
            int ez = tz + (int) Math.round(reach * Math.sin(angle));
            // From there the frond goes to full reach and falls two blocks to topY. For reach 4
            // and angle 0 it runs from tx+2 to tx+4 at topY+2, then drops to topY.
            OrigGen.line(level, bx, bz, mp, end[0], end[1], end[2], ex, topY, ez, FROND, null, end);
            placed |= OrigGen.leaf(level, bx, bz, mp, mx, topY + 2, mz, FROND);
        }
        return placed;
    }
}
