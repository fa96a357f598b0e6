/*
 * Grows a tall stalk topped by a hollow, gap-riddled sphere, with a few small hollow buds below
 * the sphere's centre. m_142674_ reads the WORLD_SURFACE_WG height at the origin column, returns
 * false unless the block beneath passes m_280296_, and otherwise calls spawnAt. spawnAt builds the
 * stalk bottom-up while its centre drifts, and the final drift position (sx, sz) becomes the
 * sphere's centre; bud centres are then set relative to that sphere. Blocks go only into cells
 * passing m_60795_, except at the stalk foot, and the result says whether anything was set.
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
 * Spore-giant structure: tall, slightly wandering stalk topped with a hollow spherical
 * spore pod of mixed blocks, with a few smaller buds hanging off its lower side.
 */
public final class KenshiSporeGiantFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState STALK_A = Blocks.f_220844_.m_49966_();
    private static final BlockState STALK_B = Blocks.f_50352_.m_49966_();
    private static final BlockState SHELL_A = Blocks.f_50287_.m_49966_();
    private static final BlockState SHELL_B = Blocks.f_50056_.m_49966_();
    private static final BlockState SHELL_C = Blocks.f_50453_.m_49966_();
    private static final BlockState SHELL_D = Blocks.f_50228_.m_49966_();

    public KenshiSporeGiantFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Reads the block just under the surface height; if it fails m_280296_, nothing is built.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int stalkH  = 20 + rand.m_188503_(21);
        int sphereR = 7  + rand.m_188503_(5);

        int sx = bx, sz = bz;
        for (int dy = 0; dy < stalkH; dy++) {
            // The centre moves at most one block per axis, on rows 7, 14, 21 and so on, and clamp
            // keeps it within 2 of (bx, bz), so the stalk leans but never leaves a 5 × 5 area.
            if (dy > 3 && dy % 7 == 0) {
                sx = clamp(sx + rand.m_216332_(-1, 1), bx - 2, bx + 2);
                sz = clamp(sz + rand.m_216332_(-1, 1), bz - 2, bz + 2);
            }
            // The radius steps down with height. For stalkH 28, rows 0–6 use 2 and rows 7–13 use
            // 1; higher rows use 1 when m_188503_(4) returns 0, and a single block otherwise.
            int stalkR = dy < stalkH / 4 ? 2 : (dy < stalkH / 2 ? 1 : (rand.m_188503_(4) == 0 ? 1 : 0));
            for (int dx = -stalkR; dx <= stalkR; dx++)
            for (int dz = -stalkR; dz <= stalkR; dz++) {
                // Radius 2 keeps the 13 cells where dx² + dz² ≤ 4. Radius 0 skips the test because
                // its only cell is the centre.
                if (stalkR > 0 && dx * dx + dz * dz > stalkR * stalkR) continue;
                mp.m_122178_(sx + dx, baseY + dy, sz + dz);
                BlockState cur = level.m_8055_(mp);
                // In the bottom four rows, the stalk may also replace cells that pass m_280296_
                // and are not f_50752_, so its foot sinks into the ground instead of sitting on
                // top.
                if (cur.m_60795_() || (dy < 4 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                    level.m_7731_(mp, rand.m_188503_(4) == 0 ? STALK_B : STALK_A, 2);
                    placed = true;
                }
            }
        }

        // Putting the centre sphereR above the stalk end places the sphere's lowest point at baseY
        // + stalkH, the row right after the last stalk row.
        int sphereCX = sx, sphereCY = baseY + stalkH + sphereR, sphereCZ = sz;
        for (int dx = -sphereR; dx <= sphereR; dx++)
        for (int dy = -sphereR; dy <= sphereR; dy++)
        for (int dz = -sphereR; dz <= sphereR; dz++) {
            // Only cells between radius sphereR - 2 and sphereR are kept, which gives a thick
            // shell; sphereR 9 keeps 49 ≤ d2 ≤ 81 and leaves the inside hollow.
            int d2 = dx * dx + dy * dy + dz * dz, outerR2 = sphereR * sphereR, innerR2 = (sphereR - 2) * (sphereR - 2);
            if (d2 > outerR2 || d2 < innerR2) continue;
            // A cell is dropped whenever m_188503_(100) is below 22, which punches holes in the
            // shell.
            if (rand.m_188503_(100) < 22) continue;
            int wy = sphereCY + dy;
            if (wy >= 319 || wy < -64) continue;
            mp.m_122178_(sphereCX + dx, wy, sphereCZ + dz);
            if (level.m_8055_(mp).m_60795_()) {
                int roll = rand.m_188503_(10);
                // Rolls 0–4 give SHELL_A, 5–6 SHELL_B, 7–8 SHELL_C and 9 SHELL_D, a 5:2:2:1 split
                // of ten values.
                BlockState bs = roll < 5 ? SHELL_A : roll < 7 ? SHELL_B : roll < 9 ? SHELL_C : SHELL_D;
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }

        int budCount = 1 + rand.m_188503_(3);
        for (int bud = 0; bud < budCount; bud++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            double elev  = -0.3 - rand.m_188500_() * 0.5;
            // sphereR 9 gives budR 3, or 4 when m_188503_(2) returns 1.
            int budR = sphereR / 3 + rand.m_188503_(2);
            // The bud centre lies sphereR + budR from the pod centre, so the bud sits against the
            // shell. Example: sphereR 9, budR 3 and elev -0.5 give a horizontal reach of 12 ×
            // cos(-0.5) ≈ 10.5, and budCY = sphereCY + round(12 × -0.479) = sphereCY - 6.
            int budCX = sphereCX + (int)Math.round((sphereR + budR) * Math.cos(angle) * Math.cos(elev));
            int budCZ = sphereCZ + (int)Math.round((sphereR + budR) * Math.sin(angle) * Math.cos(elev));
            int budCY = sphereCY + (int)Math.round((sphereR + budR) * Math.sin(elev));
            for (int dx = -budR; dx <= budR; dx++)
            for (int dy = -budR; dy <= budR; dy++)
            for (int dz = -budR; dz <= budR; dz++) {
                // Each bud shell is one block thick; for budR 3, the kept cells satisfy 4 ≤ d2 ≤
                // 9.
                int d2 = dx * dx + dy * dy + dz * dz, outerR2 = budR * budR, innerR2 = (budR - 1) * (budR - 1);
                if (d2 > outerR2 || d2 < innerR2) continue;
                // A bud cell is skipped whenever m_188503_(5) returns 0.
                if (rand.m_188503_(5) == 0) continue;
                int wy = budCY + dy;
                if (wy >= 319 || wy < -64) continue;
                mp.m_122178_(budCX + dx, wy, budCZ + dz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188499_() ? SHELL_A : SHELL_C, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /**
     * Keeps v inside [lo, hi]; it is used only for the stalk drift.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
