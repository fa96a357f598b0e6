/*
 * Builds a tilted, partly collapsed wall or low slab from a random size, lean and heading, then
 * backfills the ground beneath it. m_142674_ hands spawnAt to SafeGen.surfacePlace and returns its
 * result; spawnAt can also be called directly with a level, random source and base position. The
 * wall is laid out row by row along a rotated axis, two blocks thick, with window gaps, bulkhead
 * rows every fifth row and occasional chains hanging from them. A foundation pass then fills cells
 * under a rectangle around the base, and the returned flag reflects only the wall blocks.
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
 * Generates a collapsed space-station hull fragment:
 *  - tilted grid wall (or low floor slab) with window gaps and polished-deepslate bulkhead rows
 *  - optional hanging chains under bulkheads
 *  - foundation filled in below the fragment
 */
public final class KenshiSpaceStationWallFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Block states are fetched once and shared by every placement.
     */
    private static final BlockState GCONCRETE = Blocks.f_50497_.m_49966_();
    private static final BlockState PDSLATE   = Blocks.f_152555_.m_49966_();
    private static final BlockState CHAIN     = Blocks.f_50184_.m_49966_();
    private static final BlockState COPPER    = Blocks.f_152504_.m_49966_();
    private static final BlockState DSLATE_BR = Blocks.f_152589_.m_49966_();

    public KenshiSpaceStationWallFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiSpaceStationWallFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                   int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int wallW  = 14 + rand.m_188503_(7);
        int wallH  = 10 + rand.m_188503_(6);
        double leanAngle = Math.toRadians(10 + rand.m_188503_(11));
        // A floor keeps only rows 0..3 and skips the lean, giving a low flat slab instead of a
        // wallH-high wall.
        boolean isFloor  = rand.m_188503_(4) == 0;
        int effectiveH   = isFloor ? 3 : wallH;

        // (perpX, perpZ) is the axis the columns run along, and (forwX, forwZ) is that axis turned
        // 90°, used for thickness and foundation depth; both come from the same yaw, so they stay
        // perpendicular.
        double yaw  = rand.m_188500_() * 2 * Math.PI;
        double perpX = Math.cos(yaw);
        double perpZ = Math.sin(yaw);
        double forwX = -Math.sin(yaw);
        double forwZ =  Math.cos(yaw);

        double tanLean = Math.tan(leanAngle);
        double collapseRatio = 0.35 + rand.m_188500_() * 0.15;
        // Example: effectiveH 12 and collapseRatio 0.4 give (int) 7.2 = 7. Rows 8..12 then survive
        // only when m_188503_(3) returns 0, and windows exist only in rows below 7.
        int collapseFromY = (int)(effectiveH * (1.0 - collapseRatio));

        for (int row = 0; row <= effectiveH; row++) {
            if (row > collapseFromY && rand.m_188503_(3) != 0) continue;
            int wy = baseY + row;
            // Rows only go upward, so once one reaches 319 every later row would too.
            if (wy >= 319) break;
            // The shift grows linearly with height, along the same axis the columns run on. With a
            // 15° lean, tan ≈ 0.268, so row 10 is moved by round(2.68 × perpX) and round(2.68 ×
            // perpZ).
            double leanOffset = isFloor ? 0.0 : row * tanLean;
            int leanDX = (int)Math.round(leanOffset * perpX);
            int leanDZ = (int)Math.round(leanOffset * perpZ);
            // Bulkhead rows are 0, 5, 10 and 15. They still lose their window cells, because the
            // window test runs before the material choice.
            boolean isBulkhead = (row % 5 == 0);

            for (int col = 0; col <= wallW; col++) {
                int colMod = col % 7;
                int rowMod = row % 7;
                // Window gaps are columns 3–4, 10–11 and 17–18 crossed with rows 2–4 and 9–11,
                // making openings two wide and three tall.
                boolean isWindowCol = colMod == 3 || colMod == 4;
                boolean isWindowRow = rowMod >= 2 && rowMod <= 4;
                boolean isWindow = isWindowCol && isWindowRow && row < collapseFromY;

                for (int depth = 0; depth < 2; depth++) {
                    // Subtracting wallW / 2.0 centres the wall on (bx, bz): for wallW 16, the
                    // offsets run -8..8 along the column axis, and depth steps one block along the
                    // forward axis.
                    int wx = bx + leanDX + (int)Math.round((col - wallW / 2.0) * perpX + depth * forwX);
                    int wz = bz + leanDZ + (int)Math.round((col - wallW / 2.0) * perpZ + depth * forwZ);
                    if (wx < -30_000_000 || wz < -30_000_000) continue;
                    mp.m_122178_(wx, wy, wz);
                    if (mp.m_123342_() >= 319 || mp.m_123342_() < level.m_141937_()) continue;
                    // Existing f_50752_ blocks are left in place.
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    if (isWindow) continue;
                    BlockState bs;
                    if (isBulkhead) {
                        bs = PDSLATE;
                    } else if (col == 0 || col == wallW || depth == 0) {
                        bs = (col % 4 == 0 && depth == 0) ? COPPER : GCONCRETE;
                    } else {
                        bs = GCONCRETE;
                    }
                    level.m_7731_(mp, bs, 2);
                    placed = true;

                    // Chains hang only from the front face of bulkhead rows, for up to three
                    // blocks. They stop below y 0 or at the first cell that fails m_60795_.
                    if (isBulkhead && depth == 0 && rand.m_188503_(5) == 0) {
                        for (int ch = 1; ch <= 3; ch++) {
                            mp.m_122178_(wx, wy - ch, wz);
                            if (mp.m_123342_() < 0) break;
                            if (!level.m_8055_(mp).m_60795_()) break;
                            level.m_7731_(mp, CHAIN, 2);
                        }
                    }
                }
            }
        }

        // The foundation extends 3 blocks past each wall end and 3 to either side along the
        // forward axis: wallW 16 gives hw 11, a 23 × 7 patch in the rotated frame.
        int hw = wallW / 2 + 3;
        for (int dx = -hw; dx <= hw; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                int wx = bx + (int)Math.round(dx * perpX + dz * forwX);
                int wz = bz + (int)Math.round(dx * perpZ + dz * forwZ);
                // Each column is filled downward for at most 12 blocks, replacing cells that pass
                // m_60795_ or are f_49990_. It stops at the first other block, and these writes
                // leave placed unchanged.
                for (int fy = baseY - 1; fy >= baseY - 12; fy--) {
                    mp.m_122178_(wx, fy, wz);
                    BlockState cur = level.m_8055_(mp);
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(mp, DSLATE_BR, 2);
                    } else break;
                }
            }
        return placed;
    }
}
