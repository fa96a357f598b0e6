/*
 * Builds a mushroom shape in three passes that share one mutable position and one placed flag: a
 * one-block-wide stalk that can shift sideways, a cap of stacked discs, and short drips hanging
 * under the cap. The stalk's final sx and sz become the centre for both the cap and the drips, so
 * the stalk must be built first. The entry point rejects floors that fail the state test or match
 * either excluded block, then calls spawnAt, which is public and static.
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
 * Mushroom-Cap Canopy Tree.
 *
 * A wandering stalk topped by a wide, slightly tapering cap with drips
 * hanging from its underside. Blocks are placed with flag 2.
 */
public final class KenshiMushroomCanopyTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState STALK   = Blocks.f_50734_.m_49966_();
    private static final BlockState STALK_B = Blocks.f_50197_.m_49966_();
    private static final BlockState CAP     = Blocks.f_50180_.m_49966_();
    private static final BlockState CAP_EDGE= Blocks.f_50182_.m_49966_();
    /**
     * Same block state as CAP_EDGE.
     */
    private static final BlockState DRIP    = Blocks.f_50182_.m_49966_();

    public KenshiMushroomCanopyTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY-1, bz));
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_) || ground.m_60713_(Blocks.f_49991_)) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                   int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int stalkH = 8 + rand.m_188503_(15);
        int capR   = 5 + rand.m_188503_(8);

        // Stalk: occasionally shifts sideways; the lowest layers get a root flare
        int sx = bx, sz = bz;
        for (int dy = 0; dy < stalkH; dy++) {
            // Only at layers 6, 12, 18 and so on, and then only on a coin flip, can the stalk move
            // by a step from -1 to 1 per axis, clamped to within 2 of the origin.
            if (dy > 2 && dy % 6 == 0 && rand.m_188499_()) {
                sx = clamp(sx + rand.m_216332_(-1, 1), bx-2, bx+2);
                sz = clamp(sz + rand.m_216332_(-1, 1), bz-2, bz+2);
            }
            mp.m_122178_(sx, baseY+dy, sz);
            // Layer 0 is written whatever occupies it; higher layers need air, and a non-air layer
            // is skipped without ending the stalk.
            if (level.m_8055_(mp).m_60795_() || dy <= 0) {
                level.m_7731_(mp, rand.m_188503_(5)==0 ? STALK_B : STALK, 2);
                placed = true;
                // Each of the lowest three layers adds one flare block beside the stalk: one block
                // to either side along x, or, on a second coin flip, the same offset moved onto z.
                if (dy < 3) {
                    int wx = sx + (rand.m_188499_() ? 1 : -1);
                    int wz = sz;
                    if (rand.m_188499_()) { wz = sz + (wx - sx); wx = sx; }
                    mp.m_122178_(wx, baseY+dy, wz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, STALK, 2);
                        placed = true;
                    }
                }
            }
        }

        // Cap: layered discs that shrink slightly with height
        int capY     = baseY + stalkH;
        int capThick = 2 + rand.m_188503_(2);
        for (int dy = 0; dy < capThick; dy++) {
            float tLayer  = (float) dy / capThick;
            // Layers shrink by 18% of capR across the full thickness: with capR 10 and capThick 3,
            // the radii are 10, 9.4 and 8.8.
            float layerR  = capR * (1.0f - tLayer * 0.18f);
            for (int dx = -(capR+2); dx <= (capR+2); dx++)
                for (int dz = -(capR+2); dz <= (capR+2); dz++) {
                    double dist = Math.sqrt(dx*dx + dz*dz);
                    // The square scan is wider than any disc; a cell counts if its distance is
                    // within layerR + 0.5.
                    if (dist > layerR + 0.5) continue;
                    int wy = capY + dy;
                    // Cells at 319 or above are skipped, while the rest of the layer is still
                    // placed.
                    if (wy >= 319) continue;
                    mp.m_122178_(sx+dx, wy, sz+dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        // Cells within 1.5 of the disc's radius get CAP_EDGE, which gives a rim
                        // band about two blocks wide.
                        BlockState bs = dist > layerR - 1.5 ? CAP_EDGE : CAP;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
        }

        // Drips hanging below the cap, stopping at the first non-air block
        int drips = capR * capR / 4;
        // Drip tries scale with cap area (capR 8 gives 16), and tries landing outside radius capR
        // - 1 are dropped, so some tries place nothing.
        for (int d = 0; d < drips; d++) {
            int dx = rand.m_216332_(-(capR-1), capR-1);
            int dz = rand.m_216332_(-(capR-1), capR-1);
            if (Math.sqrt(dx*dx + dz*dz) > capR - 1.0) continue;
            int dripLen = 1 + rand.m_188503_(3);
            // Each drip is 1 to 3 blocks long and starts one block below capY, the cap's lowest
            // layer.
            for (int dy = 1; dy <= dripLen; dy++) {
                mp.m_122178_(sx+dx, capY-dy, sz+dz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, DRIP, 2);
                    placed = true;
                } else break;
            }
        }
        return placed;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
