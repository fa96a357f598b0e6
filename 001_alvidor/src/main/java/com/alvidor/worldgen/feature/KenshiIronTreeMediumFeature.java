/*
 * Builds a tall structure on a 2x2 footprint: a trunk of BARS with JOINT on every fifth layer and
 * CHAIN under some joints, then several straight arms from the trunk, and a COBBLE ring at the
 * foot. m_142674_ finds the surface height at the origin column and checks the block below it
 * before calling spawnAt. Each arm is an interpolated segment ending in TERM, with NODE on every
 * fourth step and CHAIN hanging below. Apart from the low trunk layers and the ring, blocks go
 * only onto cells passing m_60795_.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiIronTreeMediumFeature extends Feature<NoneFeatureConfiguration>
{
    private static final BlockState BARS   = Blocks.f_50183_.m_49966_();
    private static final BlockState JOINT  = Blocks.f_152504_.m_49966_();
    private static final BlockState NODE   = Blocks.f_152503_.m_49966_();
    private static final BlockState TERM   = Blocks.f_152502_.m_49966_();
    private static final BlockState CHAIN  = Blocks.f_50184_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();

    public KenshiIronTreeMediumFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx)
    {
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // baseY is the WORLD_SURFACE_WG height at the origin column; the site is rejected unless
        // the block just below it passes m_280296_.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_())
            return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz)
    {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Tall trunk, 23-42
        int trunkH = 23 + rand.m_188503_(20);
        for (int dy = 0; dy < trunkH; dy++)
        {
            int wy = baseY + dy;
            if (wy >= 319) break;
            boolean joint = (dy % 5 == 0);
            BlockState bs = joint ? JOINT : BARS;
            // The trunk covers bx..bx+1 by bz..bz+1, so the origin is its lowest-x, lowest-z
            // corner.
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++)
                {
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // For dy under 5, a cell that passes m_280296_ and is not Blocks.f_50752_ is
                    // overwritten too.
                    if (cur.m_60795_() || (dy < 5 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)))
                    { level.m_7731_(mp, bs, 2); placed = true; }
                }

            // Chains hanging from joints above ground
            if (joint && dy > 5 && rand.m_188503_(3) == 0)
            {
                // Trunk chains hang from joints at dy 10 and up, in a column just outside one
                // side of the 2x2 footprint.
                int cLen = 2 + rand.m_188503_(5);
                // Unlike the arm chains below, a trunk chain skips occupied cells and keeps going,
                // so it can have gaps.
                int chx = bx + (rand.m_188503_(2) == 0 ? -1 : 2);
                int chz = bz + rand.m_188503_(2);
                for (int c = 1; c <= cLen; c++)
                {
                    mp.m_122178_(chx, wy - c, chz);
                    if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, CHAIN, 2); placed = true; }
                }
            }
        }

        // 7-13 angled pipe arms, various angles
        int branches = 7 + rand.m_188503_(7);
        for (int b = 0; b < branches; b++)
        {
            double angle = rand.m_188500_() * 2 * Math.PI;
            // Take trunkH 30: (int)(10.5) is 10, and an m_188503_(15) result of 7 gives 17. That
            // is floored to 15, matching the dy % 5 JOINT spacing, and the min keeps it at most
            // trunkH - 5.
            int relH = (int)(trunkH * 0.35f) + rand.m_188503_((int)(trunkH * 0.5f));
            relH = (relH / 5) * 5;
            relH = Math.min(relH, trunkH - 5);

            // The start is one of the four trunk columns, so step 0 is a trunk cell and is written
            // only if the trunk left it unfilled.
            int ax = bx + rand.m_188503_(2);
            int ay = baseY + relH;
            int az = bz + rand.m_188503_(2);

            int len = 8 + rand.m_188503_(13);
            int rise = rand.m_216332_(-3, 5);
            // The end point is only 0.9 * len away horizontally, while the loop takes len + 1
            // steps, so each step moves less than a block horizontally.
            int ex = ax + (int) Math.round(len * 0.9 * Math.cos(angle));
            int ez = az + (int) Math.round(len * 0.9 * Math.sin(angle));
            int ey = ay + rise;

            for (int step = 0; step <= len; step++)
            {
                float t = (float) step / len;
                int wx = ax + Math.round((ex - ax) * t);
                int wy = ay + Math.round((ey - ay) * t);
                int wz = az + Math.round((ez - az) * t);
                if (wy >= 319) break;
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_())
                {
                    // For len 10 this gives NODE at steps 4 and 8, TERM at 10 and BARS elsewhere.
                    BlockState bs = step == len ? TERM : (step % 4 == 0 ? NODE : BARS);
                    level.m_7731_(mp, bs, 2); placed = true;
                }
                // More chains on side arms
                if (step > 0 && rand.m_188503_(6) == 0)
                {
                    int cLen = 1 + rand.m_188503_(5);
                    for (int c = 1; c <= cLen; c++)
                    {
                        mp.m_122178_(wx, wy - c, wz);
                        // Arm chains stop at the first cell below that fails m_60795_.
                        if (level.m_8055_(mp).m_60795_())
                        { level.m_7731_(mp, CHAIN, 2); placed = true; }
                        else break;
                    }
                }
            }
        }

        for (int i = 0; i < 4; i++)
        {
            // The offsets (-1,0), (2,1), (0,-1) and (1,2) put one cell beside each side of the 2x2
            // trunk.
            int dx = (i < 2) ? (i == 0 ? -1 : 2) : (i == 2 ? 0 : 1);
            int dz = (i < 2) ? (i == 0 ? 0 : 1) : (i == 2 ? -1 : 2);
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx + dx, bz + dz);
            for (int dy = 0; dy < 2; dy++)
            {
                mp.m_122178_(bx + dx, ry + dy, bz + dz);
                // Each ring cell is stacked two high from its own column's surface height, and
                // replaces Blocks.f_50440_ as well as m_60795_ cells.
                if (level.m_8055_(mp).m_60795_() ||
                    level.m_8055_(mp).m_60713_(Blocks.f_50440_))
                { level.m_7731_(mp, COBBLE, 2); placed = true; }
            }
        }

        return placed;
    }
}
