/*
 * Grows a large willow-like tree from a base column: a tapering round trunk, a ring of arched
 * branches starting at the trunk top with CROWN above and hanging VINE strands below, a CROWN disc
 * on the trunk-top layer, and scattered BASE blocks on the ground around the foot. Every read and
 * write goes through one MutableBlockPos, which each step moves before use. Writes land only on
 * cells passing m_60795_, apart from the low trunk layers, so later stages fill around earlier
 * ones. spawnAt reports whether any block was set, and m_142674_ passes it to SafeGen.surfacePlace
 * as a callback.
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

public final class KenshiGiantWillowFeature extends Feature<NoneFeatureConfiguration>
{
    private static final BlockState TRUNK  = Blocks.f_50010_.m_49966_();
    private static final BlockState BRANCH = Blocks.f_50009_.m_49966_();
    private static final BlockState CROWN  = Blocks.f_152544_.m_49966_();
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();
    private static final BlockState BASE   = Blocks.f_220843_.m_49966_();

    public KenshiGiantWillowFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx)
    {
        // Placement is left to SafeGen.surfacePlace; spawnAt is public and static, so it can also
        // be called directly with a chosen base.
        return SafeGen.surfacePlace(ctx, KenshiGiantWillowFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz)
    {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Massive trunk: 15-30 high, 3-4 radius at base tapering to 1
        int trunkH = 15 + rand.m_188503_(16);
        int baseR = 3 + rand.m_188503_(2);
        // The trunk fills baseY to trunkTop - 1, so trunkTop is the first free layer above it;
        // branches and the canopy disc start there.
        int trunkTop = baseY + trunkH;

        for (int dy = 0; dy < trunkH; dy++)
        {
            int wy = baseY + dy;
            if (wy >= 319) break;
            float t = (float) dy / trunkH;
            // The radius shrinks linearly from baseR toward 1. For baseR 4 and trunkH 20, dy 10
            // gives t 0.5 and round(2.5) = 3, and dy 19 gives round(1.15) = 1; Math.max keeps it
            // at 1 or more.
            int r = Math.max(1, Math.round(baseR - (baseR - 1) * t));
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                {
                    // This keeps only cells inside the circle of radius r, so r 1 gives a plus of
                    // five blocks.
                    if (dx * dx + dz * dz > r * r) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Cells passing m_60795_ are always filled; in the lowest five layers a cell
                    // that passes m_280296_ and is not Blocks.f_50752_ is overwritten too.
                    if (cur.m_60795_() || (dy < 5 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)))
                    {
                        level.m_7731_(mp, rand.m_188503_(6) == 0 ? BRANCH : TRUNK, 2);
                        placed = true;
                    }
                }
        }

        // Branching crown with weeping strands
        int numBranches = 8 + rand.m_188503_(7);
        int crownR = 6 + rand.m_188503_(5);

        for (int bi = 0; bi < numBranches; bi++)
        {
            // Branches are spaced evenly around the axis, and each is nudged by a random offset
            // scaled by 0.35.
            double angle = bi * 2 * Math.PI / numBranches + rand.m_188501_() * 0.35;
            int bLen = crownR + rand.m_188503_(3);

            for (int step = 0; step <= bLen; step++)
            {
                float t = (float) step / bLen;
                // Horizontal with a slight upward arch
                int wx = bx + (int)(bLen * Math.cos(angle) * t);
                int wz = bz + (int)(bLen * Math.sin(angle) * t);
                // At step 0 the branch sits right above the trunk axis. At t 0.625 the sine peaks
                // and the branch is two above trunkTop; at the tip sin(0.8 pi) is about 0.59, so
                // it drops back to one above.
                int wy = trunkTop + (int)(2.5 * Math.sin(t * Math.PI * 0.8));
                if (wy >= 319) break;

                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_())
                {
                    level.m_7731_(mp, rand.m_188503_(4) == 0 ? TRUNK : BRANCH, 2);
                    placed = true;
                }

                // Leaf canopy
                if (rand.m_188503_(4) == 0)
                {
                    mp.m_122178_(wx, wy + 1, wz);
                    if (level.m_8055_(mp).m_60795_())
                    {
                        level.m_7731_(mp, CROWN, 2);
                        placed = true;
                    }
                }

                // WEEPING STRANDS — long vines hanging below branches
                int hangLen = step < bLen / 2
                    ? 2 + rand.m_188503_(5)      // Short near trunk
                    : 5 + rand.m_188503_(16);     // Long at branch tips (5-20 blocks)

                // Integer division splits the branch: for bLen 9, steps 0 to 3 take the short
                // length.
                for (int h = 1; h <= hangLen; h++)
                {
                    mp.m_122178_(wx, wy - h, wz);
                    BlockState below = level.m_8055_(mp);
                    // Strands start one block below the branch, and near the trunk that cell is
                    // often trunk, so the strand ends at once; any occupied cell stops it.
                    if (!below.m_60795_()) break;
                    // Only a strand that reaches full length ends in VINE_T; one cut short ends in
                    // VINE_B.
                    level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                    placed = true;
                }
            }
        }

        // Canopy top fill
        for (int dx = -crownR; dx <= crownR; dx++)
            for (int dz = -crownR; dz <= crownR; dz++)
            {
                // This is the distance from the axis as a fraction of crownR; cells past the rim
                // are skipped, and a random check thins the rest.
                double rd = Math.sqrt(dx * dx + dz * dz) / crownR;
                if (rd > 1.0 || rand.m_188503_(5) == 0) continue;
                mp.m_122178_(bx + dx, trunkTop, bz + dz);
                // The disc is filled after the branches, so branch blocks already on this layer
                // are kept.
                if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, CROWN, 2); placed = true; }
            }

        // Root feelers around the base
        for (int i = 0, n = 14 + rand.m_188503_(10); i < n; i++)
        {
            // The feeler count is one draw from 14-23. The distance d runs from 1 to baseR + 2.
            double a = rand.m_188500_() * 2 * Math.PI;
            int d = 1 + rand.m_188503_(baseR + 3);
            int rx = bx + (int)(d * Math.cos(a));
            int rz = bz + (int)(d * Math.sin(a));
            // Each feeler uses the WORLD_SURFACE_WG height of its own column, so it follows the
            // local ground instead of baseY.
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_())
            { level.m_7731_(mp, BASE, 2); placed = true; }
        }

        // This is false only when no stage managed to write a single block.
        return placed;
    }
}
