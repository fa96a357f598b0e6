/*
 * Builds a tall structure on a 2x2 footprint with the same plan as KenshiIronTreeMediumFeature but
 * its own blocks and constants: a CHAIN trunk with JOINT on every fifth layer, chains under some
 * joints, straight arms, and a one-layer ring at the foot. m_142674_ accepts a site only when the
 * block below the origin's surface height passes m_280296_, then calls spawnAt, which reports
 * whether any block was set. NODE serves both as the fourth-step arm block and as the foot ring
 * block.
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

public final class KenshiIronTreePoorFeature extends Feature<NoneFeatureConfiguration>
{
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();
    private static final BlockState JOINT = Blocks.f_152501_.m_49966_();
    private static final BlockState NODE = Blocks.f_50652_.m_49966_();
    private static final BlockState TERM = Blocks.f_152502_.m_49966_();

    public KenshiIronTreePoorFeature(
        Codec<NoneFeatureConfiguration> codec)
    {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx)
    {
        int bx = ctx.m_159777_()
            .m_123341_();
        int bz = ctx.m_159777_()
            .m_123343_();
        int baseY = ctx.m_159774_()
            .m_6924_(
                Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // The site is rejected when the block just under the WORLD_SURFACE_WG height at (bx, bz)
        // fails m_280296_; nothing is placed then.
        if (!ctx.m_159774_()
            .m_8055_(
                new BlockPos(bx, baseY - 1, bz))
            .m_280296_())
        {
            return false;
        }
        return spawnAt(ctx.m_159774_(),
            ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(
        WorldGenLevel level,
        RandomSource rand, int bx,
        int baseY, int bz)
    {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int trunkH = 20 + rand.m_188503_(18);
        for (int dy = 0; dy < trunkH; dy++)
        {
            int wy = baseY + dy;
            if (wy >= 319)
            {
                break;
            }
            // JOINT falls on dy 0, 5, 10 and so on, and the arms below take their start heights on
            // the same multiples of five.
            boolean joint = (dy % 5 == 0);
            BlockState bs = joint ? JOINT : CHAIN;
            for (int dx = 0; dx <= 1; dx++)
            {
                for (int dz = 0; dz <= 1; dz++)
                {
                    mp.m_122178_(bx + dx, wy,
                        bz + dz);
                    BlockState cur = level
                        .m_8055_(mp);
                    // Cells passing m_60795_ are filled at any height; in the lowest five layers a
                    // cell that passes m_280296_ and is not Blocks.f_50752_ is overwritten as
                    // well.
                    if (cur.m_60795_() || (dy < 5 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)))
                    {
                        level.m_7731_(mp, bs,
                            2);
                        placed = true;
                    }
                }
            }
            // Chains hang from joints at dy 10 and up, each 2-7 links long, on a random column just
            // outside the footprint.
            if (joint && dy > 5
                && rand.m_188503_(3) == 0)
            {
                int cLen = 2
                    + rand.m_188503_(6);
                for (int c = 1; c <= cLen; c++)
                {
                    mp.m_122178_(bx - 1 + 3 * rand.m_188503_(2), wy - c, bz + rand.m_188503_(2));
                    if (level.m_8055_(mp)
                        .m_60795_())
                    {
                        level.m_7731_(mp,
                            CHAIN, 2);
                        placed = true;
                    }
                }
            }
        }

        int branches = 6 + rand.m_188503_(7);
        for (int b = 0; b < branches; b++)
        {
            double angle = rand.m_188500_()
                * 2 * Math.PI;
            // Take trunkH 20: (int)(7.0) is 7, and an m_188503_(10) result of 6 gives 13. That is
            // floored to 10, within the cap of trunkH - 5 = 15, so the arm leaves at joint layer
            // dy 10.
            int relH = (int)(trunkH * 0.35f) + rand.m_188503_((int)(trunkH * 0.5f));
            relH = (relH / 5) * 5;
            relH = Math.min(relH, trunkH - 5);
            // The start is one of the trunk's own columns, so the arm's first cell is normally
            // already trunk and the m_60795_ check leaves it alone.
            int ax = bx + rand.m_188503_(2);
            int ay = baseY + relH;
            int az = bz + rand.m_188503_(2);
            int len = 7 + rand.m_188503_(13);
            int rise = rand
                .m_216332_(-2, 4);
            // The far end lies len * 0.85 away horizontally, short of len, and rise sets how far
            // above or below the start it ends.
            int ex = ax
                + (int)Math.round(len * 0.85
                    * Math.cos(angle));
            int ez = az
                + (int)Math.round(len * 0.85
                    * Math.sin(angle));
            int ey = ay + rise;

            for (int step = 0; step <= len; step++)
            {
                float t = (float)step
                    / len;
                // With len 10, angle 0 and rise 0, ex - ax is Math.round(8.5) = 9, so step 5 lands
                // Math.round(4.5) = 5 along x.
                int wx = ax + Math.round((ex - ax) * t);
                int wy = ay + Math.round((ey - ay) * t);
                int wz = az + Math.round((ez - az) * t);
                if (wy >= 319)
                {
                    break;
                }
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp)
                    .m_60795_())
                {
                    // The last step is TERM even when it is a multiple of four; every other
                    // multiple of four, step 0 included, uses NODE.
                    BlockState bs = step == len ? TERM
                        : (step % 4 == 0 ? NODE : CHAIN);
                    level.m_7731_(mp, bs,
                        2);
                    placed = true;
                }
                // Chains start only from step 1, so none hang from the arm's first cell inside the
                // trunk.
                if (step > 0
                    && rand.m_188503_(5) == 0)
                {
                    int cLen = 1
                        + rand.m_188503_(4);
                    for (int c = 1; c <= cLen; c++)
                    {
                        mp.m_122178_(wx, wy - c,
                            wz);
                        // A chain stops at the first occupied cell below rather than skipping it,
                        // so it never continues past an obstacle.
                        if (level.m_8055_(mp)
                            .m_60795_())
                        {
                            level.m_7731_(
                                mp, CHAIN,
                                2);
                            placed = true;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 4; i++)
        {
            // The offsets (-1,0), (2,1), (0,-1) and (1,2) give one cell beside each side of the
            // 2x2 footprint, each at its own column's surface height.
            int dx = (i < 2)
                ? (i == 0 ? -1 : 2)
                : (i == 2 ? 0 : 1);
            int dz = (i < 2)
                ? (i == 0 ? 0 : 1)
                : (i == 2 ? -1 : 2);
            int ry = level
                .m_6924_(
                    Heightmap.Types.WORLD_SURFACE_WG,
                    bx + dx, bz + dz);
            mp.m_122178_(bx + dx, ry, bz + dz);
            if (level.m_8055_(mp)
                .m_60795_())
            {
                // Here the ring is a single NODE per side and only replaces cells passing
                // m_60795_.
                level.m_7731_(mp, NODE, 2);
                placed = true;
            }
        }

        // This is false only if no trunk, chain, arm or ring cell was written.
        return placed;
    }
}
