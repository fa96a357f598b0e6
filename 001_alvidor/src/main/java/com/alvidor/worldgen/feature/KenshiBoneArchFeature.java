/*
 * Builds several bone arches near a surface point, each a parabola spanning two feet whose heights
 * come from the world-surface heightmap. For each arch, spawnAt picks an axis, span and height,
 * walks the curve step by step writing mixed bone-coloured blocks, randomly hangs short drips
 * below, and then reinforces both feet with a small cross of bone. All writes go through one
 * reused MutableBlockPos and, outside the foot footings, only fill m_60795_ cells.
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
 * Kenshi Skeleton bone arch — shared static helper.
 *
 * Builds 2-4 parabolic bone arches with dripping undersides and reinforced feet.
 */
public final class KenshiBoneArchFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BONE    = Blocks.f_50453_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState W_TERRA = Blocks.f_50287_.m_49966_();
    private static final BlockState DIORITE = Blocks.f_50228_.m_49966_();

    public KenshiBoneArchFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Placement only proceeds when the block below the surface passes m_280296_.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int numArches = 2 + rand.m_188503_(3);
        for (int arch = 0; arch < numArches; arch++) {
            // An axis in a half turn is enough because each arch runs symmetrically in both
            // directions from its centre.
            double axisAngle = rand.m_188500_() * Math.PI;
            int halfSpan = 6 + rand.m_188503_(5);
            int archH = 12 + rand.m_188503_(24);
            // The arch centre is jittered from the origin on each axis by the range the bounded
            // call allows, so arches spread across the site.
            int cOffX = bx + rand.m_216332_(-5, 5), cOffZ = bz + rand.m_216332_(-5, 5);
            int ax1 = cOffX + (int)Math.round(-halfSpan * Math.cos(axisAngle));
            int az1 = cOffZ + (int)Math.round(-halfSpan * Math.sin(axisAngle));
            int ax2 = cOffX + (int)Math.round(halfSpan * Math.cos(axisAngle));
            int az2 = cOffZ + (int)Math.round(halfSpan * Math.sin(axisAngle));
            // Each foot gets its own surface height, so arches on sloped ground run between uneven
            // ends.
            int foot1Y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ax1, az1);
            int foot2Y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ax2, az2);
            // Two steps per block of span plus two keeps each step under one block along the axis;
            // halfSpan 8 gives 18 steps across 16 blocks.
            int steps = halfSpan * 2 + 2;
            for (int step = 0; step <= steps; step++) {
                float t = (float)step / steps;
                int wx = ax1 + Math.round((ax2 - ax1) * t), wz = az1 + Math.round((az2 - az1) * t);
                int footY = foot1Y + Math.round((foot2Y - foot1Y) * t);
                // 4t(1 - t) is 0 at the feet and 1 at t = 0.5, so the crest sits archH above the
                // sloped foot line; with archH 20 it is 15 above at t = 0.25.
                int wy = footY + Math.round(archH * 4 * t * (1 - t));
                // Uses continue, not break, because steps past the crest descend and may come back
                // under the limit.
                if (wy >= 319) continue;
                // The outer 20% on each end is three blocks wide across the axis; the middle is
                // one block wide.
                int thick = (t < 0.2f || t > 0.8f) ? 1 : 0;
                double perpA = axisAngle + Math.PI / 2;
                for (int p = -thick; p <= thick; p++) {
                    int ppx = wx + (int)Math.round(p * Math.cos(perpA));
                    int ppz = wz + (int)Math.round(p * Math.sin(perpA));
                    mp.m_122178_(ppx, wy, ppz);
                    if (level.m_8055_(mp).m_60795_()) {
                        int roll = rand.m_188503_(8);
                        // Out of 8 rolls: half bone, a quarter calcite and an eighth each of
                        // W_TERRA and diorite.
                        BlockState bs = roll < 4 ? BONE : roll < 6 ? CALCITE : roll < 7 ? W_TERRA : DIORITE;
                        level.m_7731_(mp, bs, 2); placed = true;
                    }
                }
                // About one step in four hangs a bone drip of 1 to 4 blocks, stopping at the first
                // cell that fails m_60795_.
                if (rand.m_188503_(4) == 0) {
                    int dripLen = 1 + rand.m_188503_(4);
                    for (int d = 1; d <= dripLen; d++) {
                        mp.m_122178_(wx, wy - d, wz);
                        if (!level.m_8055_(mp).m_60795_()) break;
                        level.m_7731_(mp, BONE, 2); placed = true;
                    }
                }
            }
            // Each foot is a five-cell plus shape from two below to one above the surface; below
            // the surface it also replaces m_280296_ ground so the foot is embedded in the
            // terrain.
            for (int foot = 0; foot < 2; foot++) {
                int fx = foot == 0 ? ax1 : ax2, fz = foot == 0 ? az1 : az2;
                int fy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, fx, fz);
                for (int dy = -2; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            if (Math.abs(dx) + Math.abs(dz) > 1) continue;
                            mp.m_122178_(fx + dx, fy + dy, fz + dz);
                            BlockState cur = level.m_8055_(mp);
                            if (cur.m_60795_() || (dy < 0 && cur.m_280296_())) {
                                level.m_7731_(mp, BONE, 2); placed = true;
                            }
                        }
            }
        }
        return placed;
    }
}
