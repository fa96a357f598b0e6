/*
 * Builds one large tree on terrain: a buttressed root ring, a tapering trunk with an ore core and
 * ore-flecked bark, then a ring of rising branches attached near the top. Sizes are rolled once in
 * spawnAt and shared by every stage, with crownH setting where branches can start. The stages run
 * in a fixed order and all write through one reused MutableBlockPos, so the later stages see
 * blocks placed by earlier ones and, where they only write into m_60795_ cells, leave them in
 * place.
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
 * Kenshi Baobab Tree — shared static helper.
 *
 * Huge trunk (baseR 3-5, topR 1-3, height 20-45) with an ore heart and ore cracks in
 * the bark cladding, a wide branching crown with branch tips, and stubby root
 * buttresses placed on the terrain around the base.
 */
public final class KenshiBaobabTreeFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * ROOT_A below uses the same block as BARK_C, so roots and part of the bark look identical.
     */
    private static final BlockState BARK_A  = Blocks.f_152555_.m_49966_();
    private static final BlockState BARK_B  = Blocks.f_152559_.m_49966_();
    private static final BlockState BARK_C  = Blocks.f_152551_.m_49966_();
    private static final BlockState ORE     = Blocks.f_49996_.m_49966_();
    private static final BlockState DS_ORE  = Blocks.f_152468_.m_49966_();
    private static final BlockState BRANCH  = Blocks.f_152598_.m_49966_();
    private static final BlockState BRANCH_THICK = Blocks.f_152589_.m_49966_();
    private static final BlockState TIP     = Blocks.f_50075_.m_49966_();
    private static final BlockState ROOT_A  = Blocks.f_152551_.m_49966_();
    private static final BlockState ROOT_B  = Blocks.f_152550_.m_49966_();

    public KenshiBaobabTreeFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // The base height comes from the WORLD_SURFACE_WG heightmap, so the trunk starts on the
        // top non-empty block column.
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        // Refuses placement when the ground below fails m_280296_ or is either of the two listed
        // blocks.
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_) || ground.m_60713_(Blocks.f_49991_)) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /**
     * Returns true if any root, trunk or branch block was written; the trunk and branch stages
     * stop at y 319.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int trunkH = 20 + rand.m_188503_(26);
        int baseR  = 3 + rand.m_188503_(3);
        // The top radius is two less than the base but never below 1, so baseR 3 gives topR 1 and
        // baseR 5 gives topR 3.
        int topR   = Math.max(1, baseR - 2);
        // Branches attach between this height and about two below the trunk top; for trunkH 40
        // that is 30 plus a roll bounded by 8.
        int crownH = trunkH * 3 / 4;

        // ── Root buttresses (4-6 bulges at base) ───────────────────────────────────────
        int buttCount = 4 + rand.m_188503_(3);
        for (int b = 0; b < buttCount; b++) {
            // Buttresses are spaced evenly around the trunk with up to 0.4 radians of jitter, so
            // neighbours do not overlap.
            double angle = 2 * Math.PI * b / buttCount + rand.m_188501_() * 0.4;
            int maxLen = 4 + rand.m_188503_(5);
            for (int step = 0; step <= maxLen; step++) {
                float t = (float)step / maxLen;
                int wx = bx + (int)Math.round((baseR + step) * Math.cos(angle));
                int wz = bz + (int)Math.round((baseR + step) * Math.sin(angle));
                int wy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
                // Buttress height drops with distance from the trunk: 3 at the start, 2 while t is
                // below one third, then 1 to the tip.
                int buttH = Math.max(1, (int)((1f - t) * 3));
                for (int dy = 0; dy < buttH; dy++) {
                    mp.m_122178_(wx, wy + dy, wz);
                    BlockState cur = level.m_8055_(mp);
                    // Roots only replace m_60795_ cells or the two listed ground blocks, so they
                    // do not carve into other terrain.
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_50440_) || cur.m_60713_(Blocks.f_50493_)) {
                        level.m_7731_(mp, rand.m_188499_() ? ROOT_A : ROOT_B, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Main trunk — bark skin with ore cracks around an ore heart ──────────────────
        for (int dy = 0; dy < trunkH; dy++) {
            float t = (float)dy / trunkH;
            // The radius narrows linearly from baseR to topR; over the lower half a sine bulge
            // adds up to 20% of baseR, peaking at t = 0.25.
            float curR = baseR - (baseR - topR) * t;
            if (t < 0.5f) curR += baseR * 0.2f * (float)Math.sin(t * Math.PI * 2);
            // For baseR 5 and topR 3 at t = 0.25, curR is 4.5 + 1.0 = 5.5, which rounds to 6; the
            // max keeps later layers from dropping under topR.
            int iR = Math.max(topR, Math.round(curR));
            // The ore core is two blocks narrower than the layer but at least radius 1, so even
            // the thinnest layers keep an ore centre.
            int coreR = Math.max(1, iR - 2);
            int wy = baseY + dy;
            if (wy >= 319) break;
            for (int dx = -iR; dx <= iR; dx++) {
                for (int dz = -iR; dz <= iR; dz++) {
                    if (dx * dx + dz * dz > iR * iR) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // The lowest four layers may also replace ground that passes m_280296_ (except
                    // the listed block), seating the trunk into the terrain; higher layers only
                    // fill m_60795_ cells.
                    boolean canPlace = cur.m_60795_() || (dy < 4 && cur.m_280296_()
                            && !cur.m_60713_(Blocks.f_50752_));
                    if (!canPlace) continue;
                    boolean isCore = (dx * dx + dz * dz) <= (coreR * coreR);
                    // Bark cells turn to ore with a chance rising from 9% at the base to just
                    // under 13% at the top.
                    boolean barkCrack = !isCore && rand.m_188501_() < 0.09f + 0.04f * t;
                    BlockState bs;
                    if (isCore) {
                        // Core cells below y 64 use DS_ORE and those above use ORE.
                        bs = wy < 64 ? DS_ORE : ORE;
                    } else if (barkCrack) {
                        bs = ORE;
                    } else {
                        float r = rand.m_188501_();
                        // Plain bark splits 55% BARK_A, 30% BARK_B and 15% BARK_C.
                        bs = r < 0.55f ? BARK_A : r < 0.85f ? BARK_B : BARK_C;
                    }
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // ── Massive branching crown ─────────────────────────────────────────────────
        int numBranches = 8 + rand.m_188503_(8);
        for (int b = 0; b < numBranches; b++) {
            double angle = rand.m_188501_() * 2 * Math.PI;
            // The max keeps the random bound at 1 or more when the trunk is short, such as trunkH
            // 20 where the bound is 3.
            int attachH = crownH + rand.m_188503_(Math.max(1, trunkH - crownH - 2));
            int attachX = bx + (int)Math.round(topR * Math.cos(angle));
            int attachZ = bz + (int)Math.round(topR * Math.sin(angle));
            int attachY = baseY + attachH;
            int branchLen = 6 + rand.m_188503_(8);
            // The end point lies further out along the same angle by three quarters of the branch
            // length, and rises 3 to 8 blocks above the attach point.
            int endX = bx + (int)Math.round((topR + branchLen * 0.75) * Math.cos(angle));
            int endZ = bz + (int)Math.round((topR + branchLen * 0.75) * Math.sin(angle));
            int endY  = attachY + 3 + rand.m_188503_(6);
            for (int step = 0; step <= branchLen; step++) {
                float t = (float)step / branchLen;
                int wx = attachX + Math.round((endX - attachX) * t);
                int wy = attachY + Math.round((endY  - attachY) * t);
                int wz = attachZ + Math.round((endZ  - attachZ) * t);
                if (wy >= 319) break;
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    BlockState bs;
                    // Only the final step gets the TIP block; the first 40% of the length uses the
                    // thick branch state.
                    if (step == branchLen) bs = TIP;
                    else bs = t < 0.4f ? BRANCH_THICK : BRANCH;
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
                // Steps in the first third (integer division, so steps 0-2 for a length of 10)
                // also get a thick block to one side, widening the branch near the trunk.
                if (step < branchLen / 3) {
                    double perp = angle + Math.PI / 2;
                    mp.m_122178_(wx + (int)Math.round(Math.cos(perp)), wy, wz + (int)Math.round(Math.sin(perp)));
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, BRANCH_THICK, 2); placed = true;
                    }
                }
            }
        }
        return placed;
    }
}
