/*
 * Builds a tall tree from block states in three passes that share one mutable position: a tapering
 * trunk whose centre drifts, straight branches attached to the recorded trunk centres, then short
 * rubble columns around the base. m_142674_ takes the surface height of the origin column, checks
 * the block beneath it and calls spawnAt, which can also be called directly with a chosen base
 * height. Every write uses flag 2, and the result reports whether any block was set.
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
 * Obsidian mega-tree towering 25–45 blocks.
 *
 * Trunk tapers from a 2–4 block radius at the base to a thin spire.
 * Between 40% and 90% of the trunk height, 8–15 branches reach outward —
 * straight obsidian columns ending in crying obsidian tips.
 * Some branches droop downward, others rise.
 * Rubble columns scatter around the base.
 */
public final class KenshiObsidianTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState OBS      = Blocks.f_50080_.m_49966_();
    private static final BlockState PBS      = Blocks.f_50734_.m_49966_();
    private static final BlockState PBB      = Blocks.f_50735_.m_49966_();
    private static final BlockState CRY      = Blocks.f_50723_.m_49966_();
    private static final BlockState BASALT   = Blocks.f_50137_.m_49966_();
    private static final BlockState IRON     = Blocks.f_50075_.m_49966_();
    public KenshiObsidianTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // The origin's own Y is ignored, and the tree stands at the WORLD_SURFACE_WG height of its
        // column.
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Returns false without writing anything when the block just under that height is not
        // solid. spawnAt never makes this check itself.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /**
     * Public entry point for forced placement.
     * Identical logic to {@link #m_142674_} but skips the solid-surface check.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── 1. Colossal lean trunk ────────────────────────────────────────
        int trunkH  = 25 + rand.m_188503_(21);
        int baseR   = 2  + rand.m_188503_(3);         // 2–4 block radius at base
        // trunkH ranges from 25 to 45. tx and tz record the trunk centre for every level from 0 to
        // trunkH inclusive, so branches can later attach where the drifted trunk actually stands.
        int[] tx = new int[trunkH + 1], tz = new int[trunkH + 1];
        int lx = bx, lz = bz;

        for (int dy = 0; dy <= trunkH; dy++) {
            tx[dy] = lx; tz[dy] = lz;
            // The centre is recorded before it moves, so a drift at dy 7, 15 or 23 first shows on
            // the next level. The clamp keeps the centre within 3 blocks of the base column.
            if (dy % 8 == 7) {
                lx = clamp(lx + rand.m_216332_(-1, 1), bx - 3, bx + 3);
                lz = clamp(lz + rand.m_216332_(-1, 1), bz - 3, bz + 3);
            }
            float t = (float) dy / trunkH;
            // The radius shrinks linearly from baseR toward 1. With baseR 4 and trunkH 30, dy 0
            // gives 4, dy 15 gives round(2.5) = 3 and dy 30 gives 1.
            int r = Math.max(0, Math.round(baseR - (baseR - 1) * t)); // taper baseR → 1
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only offsets inside the circle of radius r, so each level is a rough
                    // disc rather than a square.
                    if (r > 0 && dx*dx + dz*dz > r*r) continue;
                    int wy = baseY + dy; if (wy >= 319) continue;
                    mp.m_122178_(lx + dx, wy, lz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Fills cells that m_60795_ accepts. In the lowest four levels it also
                    // replaces solid ground other than f_50752_, which sinks the trunk foot into
                    // the terrain.
                    if (cur.m_60795_() || (dy < 4 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                        int roll = rand.m_188503_(10);
                        // A roll of 0–4 gives OBS (50%), 5–6 gives PBS and 7–8 gives PBB (20%
                        // each), and 9 gives BASALT (10%).
                        BlockState bs = roll < 5 ? OBS : roll < 7 ? PBS : roll < 9 ? PBB : BASALT;
                        level.m_7731_(mp, bs, 2); placed = true;
                    }
                }
        }

        // ── 2. Many straight angular branches ────────────────────────────
        int branches = 8 + rand.m_188503_(8);
        for (int b = 0; b < branches; b++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            // Attachment height: between 40% and 90% of the trunk
            int relH = (int)(trunkH * 0.4f) + rand.m_188503_((int)(trunkH * 0.5f));
            // Keeps the tx/tz index from running past trunkH.
            relH = Math.min(relH, trunkH);
            // The branch starts one block out from the recorded centre, rounded toward the branch
            // direction.
            int ax = tx[relH] + (int) Math.round(  1.0 * Math.cos(angle));
            int az = tz[relH] + (int) Math.round(  1.0 * Math.sin(angle));
            int ay = baseY + relH;
            int len = 5 + rand.m_188503_(12);
            // Outward along the angle, with a random vertical offset
            int ex = ax + (int) Math.round(len * 0.9 * Math.cos(angle));
            int ez = az + (int) Math.round(len * 0.9 * Math.sin(angle));
            // len ranges from 5 to 16, and the end lies 0.9·len blocks out. The offset from
            // m_216332_(-2, 5) tilts the branch, so some branches droop and others rise.
            int ey = ay + rand.m_216332_(-2, 5);

            for (int step = 0; step <= len; step++) {
                float t = (float) step / len;
                int wx = ax + Math.round((ex-ax) * t);
                int wy = ay + Math.round((ey-ay) * t);
                int wz = az + Math.round((ez-az) * t);
                if (wy >= 319) break;
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    // The final step places CRY as the tip. Other steps place PBS one time in
                    // four, else OBS, and only into cells that m_60795_ accepts.
                    BlockState bs = step == len ? CRY : (rand.m_188503_(4)==0 ? PBS : OBS);
                    level.m_7731_(mp, bs, 2); placed = true;
                }
                // Drip below the branch
                if (step > 0 && rand.m_188503_(4) == 0) {
                    // From the second step on, one step in four drips 1 to 3 CRY cells straight
                    // down. The drip ends early at the first cell that m_60795_ rejects.
                    for (int drip = 1, n = 1 + rand.m_188503_(3); drip <= n; drip++) {
                        mp.m_122178_(wx, wy - drip, wz);
                        if (!level.m_8055_(mp).m_60795_()) break;
                        level.m_7731_(mp, CRY, 2); placed = true;
                    }
                }
            }
        }

        // ── 3. Rubble columns around the base ────────────────────────────
        for (int i = 0, n = 12 + rand.m_188503_(8); i < n; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // Between 12 and 19 rubble columns stand 1 to 4 blocks beyond the base radius. Each
            // column starts at its own WORLD_SURFACE_WG height, so the rubble follows uneven
            // ground.
            int dist = baseR + 1 + rand.m_188503_(4);
            int rx = bx + (int) Math.round(dist * Math.cos(a));
            int rz = bz + (int) Math.round(dist * Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            int rubH = 1 + rand.m_188503_(3);
            for (int dy = 0; dy < rubH; dy++) {
                mp.m_122178_(rx, ry + dy, rz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188499_() ? OBS : PBB, 2); placed = true;
                }
            }
        }
        return placed;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
