/*
 * Grows a cluster of tapered crystal spires from the surface, each with a scatter of debris around
 * its root. The placement hook takes the origin's x and z, finds the surface with the
 * world-surface heightmap, and rejects the spot when the block beneath fails m_280296_. Otherwise
 * it calls spawnAt, which can also be used directly. For each spire, spawnAt builds horizontal
 * layers of a diamond-shaped footprint whose radius shrinks over the top 60% of the height,
 * optionally shifted sideways to lean, and picks each block's material by its distance from the
 * layer's center. It returns true if any block was placed.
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

public final class KenshiCrystalSpireClusterFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState AMETHYST   = Blocks.f_152490_.m_49966_();
    private static final BlockState BUDDING    = Blocks.f_152491_.m_49966_();
    private static final BlockState CRY_OBS    = Blocks.f_50723_.m_49966_();
    private static final BlockState OBSIDIAN   = Blocks.f_50080_.m_49966_();
    private static final BlockState CALCITE    = Blocks.f_152497_.m_49966_();

    public KenshiCrystalSpireClusterFeature(Codec<NoneFeatureConfiguration> cfg) { super(cfg); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        if (!ground.m_280296_()) return false;

        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /**
     * baseY is not read: each spire finds its own surface height at its offset position.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int numSpires = 4 + rand.m_188503_(4); // 4–7 spires per cluster

        for (int s = 0; s < numSpires; s++) {
            // Spread spires around center but keep clustered (±8 blocks)
            int sx = bx + rand.m_216332_(-8, 8);
            int sz = bz + rand.m_216332_(-8, 8);
            int sy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, sx, sz);

            int spireH   = 15 + rand.m_188503_(26); // 15–40 blocks tall
            int baseRad  = 2 + rand.m_188503_(3);   // 2–4 radius at base

            // Some spires tilt (non-vertical)
            boolean tilt = rand.m_188499_();
            // Even when tilt is true, either lean component may roll 0, so a tilted spire can
            // still grow straight.
            int tiltDX   = tilt ? rand.m_216332_(-1, 1) : 0; // lateral lean direction
            int tiltDZ   = tilt ? rand.m_216332_(-1, 1) : 0;

            for (int dy = 0; dy < spireH; dy++) {
                float t = (float) dy / spireH;

                // Taper: wide base → narrow tip
                float curR = (t < 0.4f) ? baseRad
                           : baseRad * (float) Math.pow(1.0f - (t - 0.4f) / 0.6f, 1.5);
                int iR = Math.max(0, Math.round(curR));

                // Tilt offset
                int cx = sx + (tilt ? (int)Math.round(tiltDX * dy * 0.15) : 0);
                int cz = sz + (tilt ? (int)Math.round(tiltDZ * dy * 0.15) : 0);

                int wy = sy + dy;
                if (wy >= 319) break;

                // A zero radius places a single block. The spire's last layer gets CRY_OBS as a
                // cap and lower layers get AMETHYST. The block replaces air, or, in the bottom two
                // layers, any block passing m_280296_.
                if (iR == 0) {
                    mp.m_122178_(cx, wy, cz);
                    if (level.m_8055_(mp).m_60795_() || (dy < 2 && level.m_8055_(mp).m_280296_())) {
                        BlockState tip = (dy == spireH - 1) ? CRY_OBS : AMETHYST;
                        level.m_7731_(mp, tip, 2);
                        placed = true;
                    }
                    continue;
                }

                for (int dx = -iR; dx <= iR; dx++) {
                    for (int dz = -iR; dz <= iR; dz++) {
                        // The footprint is a diamond with |dx| + |dz| ≤ iR, widened by one for
                        // radii above 1 so larger layers look rounder. For example, iR 2 keeps
                        // cells whose sum is up to 3.
                        if (Math.abs(dx) + Math.abs(dz) > iR + (iR > 1 ? 1 : 0)) continue;

                        mp.m_122178_(cx + dx, wy, cz + dz);
                        BlockState cur = level.m_8055_(mp);
                        // Above the bottom three layers, blocks only fill air. In those first
                        // layers, blocks passing m_280296_ are replaced too unless they are
                        // f_50752_, which roots the spire into the ground.
                        if (!cur.m_60795_() && !(dy < 3 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)))
                            continue;

                        // Material: inner = amethyst/budding/calcite/crying obsidian; outer = amethyst/crying obsidian/obsidian
                        boolean isCore = (Math.abs(dx) + Math.abs(dz)) <= Math.max(0, iR - 1);
                        // Out of twelve equal outcomes, core cells take AMETHYST 6, BUDDING 3,
                        // CALCITE 2 and CRY_OBS 1. Outer cells take AMETHYST 7, CRY_OBS 3 and
                        // OBSIDIAN 2.
                        int roll = rand.m_188503_(12);
                        BlockState bs;
                        if (isCore) {
                            // Core: mostly amethyst, with budding amethyst and some calcite
                            bs = roll < 6 ? AMETHYST
                               : roll < 9  ? BUDDING
                               : roll < 11 ? CALCITE
                               :             CRY_OBS;
                        } else {
                            // Outer walls: mostly amethyst with crying obsidian and obsidian flecks
                            bs = roll < 7  ? AMETHYST
                               : roll < 10 ? CRY_OBS
                               :             OBSIDIAN;
                        }
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
            }

            // Base obsidian debris scatter at spire root
            for (int angle = 0; angle < 360; angle += 30) {
                double a = Math.toRadians(angle);
                int rx = sx + (int)Math.round((baseRad + 1 + rand.m_188503_(2)) * Math.cos(a));
                int rz = sz + (int)Math.round((baseRad + 1 + rand.m_188503_(2)) * Math.sin(a));
                int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
                mp.m_122178_(rx, ry, rz);
                // Debris goes at the heightmap height only if that block is air, so existing
                // blocks are kept.
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188499_() ? OBSIDIAN : CRY_OBS, 2);
                    placed = true;
                }
            }
        }

        return placed;
    }
}
