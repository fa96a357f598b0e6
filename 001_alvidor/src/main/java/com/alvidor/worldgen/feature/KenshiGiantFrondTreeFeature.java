/*
 * Grows one tall tree on a surface column: m_142674_ reads the column top from the
 * WORLD_SURFACE_WG heightmap, gives up unless the block beneath passes m_280296_, then calls
 * spawnAt. spawnAt stacks a slowly wandering stalk, then radiates evenly spaced drooping fronds
 * with paired side leaves from the stalk's top. The stalk's final x/z offset carries into the
 * frond pass, so the crown sits on the bent top rather than over the base. It returns true if any
 * block was written.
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

/**
 * Kenshi: giant tropical frond tree ("spike grass" stalk + palm-style fronds).
 */
public final class KenshiGiantFrondTreeFeature extends Feature<NoneFeatureConfiguration> {

    // stalk (lower trunk analogue)
    private static final BlockState STALK_A =
            Blocks.f_50734_.m_49966_();
    private static final BlockState STALK_B =
            Blocks.f_50197_.m_49966_();
    // frond blocks (mixed so fronds don't look uniform)
    private static final BlockState FROND_A =
            Blocks.f_50288_.m_49966_();
    private static final BlockState FROND_B =
            Blocks.f_50299_.m_49966_();
    private static final BlockState FROND_C =
            Blocks.f_50352_.m_49966_();
    private static final BlockState FROND_D =
            Blocks.f_50301_.m_49966_();
    // frond tip blooms
    private static final BlockState[] TIPS = {
        Blocks.f_50580_.m_49966_(),
        Blocks.f_50583_.m_49966_(),
        Blocks.f_50582_.m_49966_(),
        Blocks.f_50453_.m_49966_()
    };

    public KenshiGiantFrondTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Only the origin's x and z are used; the base height always comes from the heightmap.
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        if (!ctx.m_159774_().m_8055_(new net.minecraft.core.BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int stalkH = 20 + rand.m_188503_(16); // 20–35
        int sx = bx, sz = bz;

        // slightly curved stalk
        for (int dy = 0; dy < stalkH; dy++) {
            // periodic gentle lean
            if (dy > 3 && dy % 8 == 0) {
                // From dy 8, every 8th layer may nudge the stalk sideways, clamped to two blocks
                // from the base; a 35-layer stalk can shift at dy 8, 16, 24 and 32.
                sx = clamp(sx + rand.m_216332_(-1, 1), bx - 2, bx + 2);
                sz = clamp(sz + rand.m_216332_(-1, 1), bz - 2, bz + 2);
            }
            // radius: 1 (3×3) near the base, 0 (single column) above
            int r = (dy < stalkH / 5) ? 1 : 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    mp.m_122178_(sx + dx, baseY + dy, sz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Cells passing m_60795_ are always filled; in the lowest four layers cells
                    // passing m_280296_ are replaced too, except Blocks.f_50752_, so the stalk's
                    // base cuts into the ground. One block in six is STALK_B.
                    if (cur.m_60795_() || (dy < 4 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                        level.m_7731_(mp, rand.m_188503_(6) == 0 ? STALK_B : STALK_A, 2);
                        placed = true;
                    }
                }
            }
        }

        // The crown starts one layer above the top stalk block, centred on the leaned sx, sz.
        int crownY = baseY + stalkH;
        // frond count: 6–10
        int numFronds = 6 + rand.m_188503_(5);
        float aBase = rand.m_188501_() * (float) (Math.PI * 2);
        // The main frond block is fixed once per tree; the accent block replaces about one leaf in
        // four.
        BlockState frondMain = switch (rand.m_188503_(4)) {
            case 0  -> FROND_A;
            case 1  -> FROND_B;
            case 2  -> FROND_C;
            default -> FROND_D;
        };
        BlockState frondAcc = rand.m_188499_() ? FROND_B : FROND_C;

        for (int f = 0; f < numFronds; f++) {
            // Spacing is 2π / numFronds from a random start, e.g. 45 degrees apart for 8 fronds.
            double angle = aBase + f * 2 * Math.PI / numFronds;
            int frondLen = 12 + rand.m_188503_(11); // 12–22 blocks
            // fronds droop: spread outward and downward at the end
            double endR  = frondLen * 0.85;
            int    endDY = -(4 + rand.m_188503_(8)); // droop factor 4–11

            for (int step = 0; step <= frondLen; step++) {
                float t = (float) step / frondLen;
                // horizontal: linear spread; vertical: quadratic droop (fronds hang more the further out)
                int wx  = sx + (int) Math.round(endR * t * Math.cos(angle));
                // At the tip t is 1, so the drop is endDY × 1.5 − 0.5: endDY −4 gives round(−6.5)
                // = −6 and −11 gives −17 layers below crownY, while reach ends at 0.85 of the
                // length, 17 blocks for a 20-step frond.
                int wy  = crownY + (int) Math.round(endDY * t * t * 1.5 - t * 0.5);
                int wz  = sz + (int) Math.round(endR * t * Math.sin(angle));

                // A step outside this height range skips its leaf and its side leaves too.
                if (wy >= 319 || wy < -64) continue;
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    // tip is the bloom, middle is alternating leaves
                    BlockState bs = step == frondLen
                            ? TIPS[rand.m_188503_(TIPS.length)]
                            : (rand.m_188503_(4) == 0 ? frondAcc : frondMain);
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
                // lateral sub-fronds along the main frond (every 3rd step)
                if (step > 2 && step % 3 == 0 && step < frondLen - 2) {
                    // Side leaves stop three steps before the tip, so a 12-step frond gets them at
                    // steps 3, 6 and 9, two blocks out on each side and one layer down.
                    for (int side : new int[]{-1, 1}) {
                        double perpAngle = angle + side * Math.PI / 2;
                        int lx = wx + (int) Math.round(2 * Math.cos(perpAngle));
                        int lz = wz + (int) Math.round(2 * Math.sin(perpAngle));
                        int ly = wy - 1;
                        if (ly < 319) {
                            mp.m_122178_(lx, ly, lz);
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, frondMain, 2);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }
        return placed;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
