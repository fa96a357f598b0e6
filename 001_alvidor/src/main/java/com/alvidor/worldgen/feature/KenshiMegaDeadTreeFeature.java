/*
 * Builds a dead tree in three passes that share one mutable position and one placed flag: a
 * tapered trunk whose centre can drift sideways, a set of roughly horizontal branches attached to
 * that drifted centre, and a few short nubs near the top. The trunk pass records the centre for
 * every height in tx and tz, and both later passes read those arrays, so the trunk must be built
 * first. The entry point checks the block under the surface and then calls spawnAt, which is
 * public and static. Each branch is built from a log state whose axis follows the branch's main
 * direction.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Dead Megatree.
 *
 * A tall, tapering, slightly wandering trunk with many horizontal branches
 * and a few crown nubs at the top. Blocks are placed with flag 2.
 */
public final class KenshiMegaDeadTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState LOG_Y  = Blocks.f_50009_.m_49966_();
    /**
     * Same log with its axis property set, so a branch's logs can lie along its main direction.
     */
    private static final BlockState LOG_X  = Blocks.f_50009_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
    private static final BlockState LOG_Z  = Blocks.f_50009_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
    private static final BlockState NETHER = Blocks.f_50197_.m_49966_();
    private static final BlockState PBS    = Blocks.f_50734_.m_49966_();
    private static final BlockState BONE   = Blocks.f_50453_.m_49966_();

    public KenshiMegaDeadTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Only the state test on the block below the surface is applied; no block types are
        // excluded.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_())
            return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                   int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── 1. Main trunk ─────────────────────────────────────────────────────
        int trunkH = 40 + rand.m_188503_(41);
        int baseR  = 3  + rand.m_188503_(3);
        int topR   = 1;

        // Trunk centre per height, so branches can attach to the wandering trunk
        int[] tx = new int[trunkH + 1];
        int[] tz = new int[trunkH + 1];
        int lx = bx, lz = bz;

        // The centre is stored before it moves, and it moves only after layers 9, 19, 29 and so
        // on, by a random step from -1 to 1 on each axis, clamped to within 4 blocks of the
        // origin.
        for (int dy = 0; dy <= trunkH; dy++) {
            tx[dy] = lx; tz[dy] = lz;
            if (dy % 10 == 9) {
                lx = clamp(lx + rand.m_216332_(-1, 1), bx - 4, bx + 4);
                lz = clamp(lz + rand.m_216332_(-1, 1), bz - 4, bz + 4);
            }
            float t = (float) dy / trunkH;
            // The radius is interpolated and rounded: with baseR 5 and trunkH 40, it is 5 at the
            // base, 3 at dy 20 and 1 at the top.
            int r = Math.max(topR, Math.round(baseR - (baseR - topR) * t));
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (dx*dx + dz*dz > r*r) continue;
                    int wy = baseY + dy;
                    if (wy >= 319) break;
                    mp.m_122178_(lx + dx, wy, lz + dz);
                    BlockState cur = level.m_8055_(mp);
                    boolean ok = cur.m_60795_() || (dy < 5 && cur.m_280296_()
                            && !cur.m_60713_(Blocks.f_50752_));
                    if (ok) {
                        int roll = rand.m_188503_(10);
                        // Of the ten roll values, one gives NETHER, one gives PBS and the other
                        // eight give LOG_Y.
                        BlockState bs = roll < 1 ? NETHER : roll < 2 ? PBS : LOG_Y;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
        }

        // ── 2. Upper branches ─────────────────────────────────────────────────
        int branchCount = 15 + rand.m_188503_(11);
        for (int b = 0; b < branchCount; b++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            // Attachment runs from 38% of trunkH to just under 93%; with trunkH 40 it is 15 plus a
            // draw below 22, so 15 to 36, and the min keeps the index within tx and tz.
            int relH = (int)(trunkH * 0.38f) + rand.m_188503_((int)(trunkH * 0.55f));
            relH = Math.min(relH, trunkH);
            // The attach point sits topR blocks out from the recorded centre at that height, along
            // the branch angle.
            int ax = tx[relH] + (int) Math.round(topR * Math.cos(angle));
            int az = tz[relH] + (int) Math.round(topR * Math.sin(angle));
            int ay = baseY + relH;

            int len  = 7  + rand.m_188503_(7);
            int rise = 2  + rand.m_188503_(8);
            // The end lies 0.85 × len out along the angle and rise blocks up; x and z advance
            // linearly while height grows with t squared, so most of the rise comes near the tip.
            int ex   = ax + (int) Math.round(len * 0.85 * Math.cos(angle));
            int ez   = az + (int) Math.round(len * 0.85 * Math.sin(angle));
            int ey   = ay + rise;
            boolean wide = rand.m_188503_(3) == 0;

            // A branch heading mostly along x uses LOG_X; otherwise it uses LOG_Z.
            BlockState branchLog = Math.abs(Math.cos(angle)) > Math.abs(Math.sin(angle))
                    ? LOG_X : LOG_Z;

            double perp = angle + Math.PI / 2;
            for (int step = 0; step <= len; step++) {
                float t = step / (float) len;
                int wx = ax + Math.round((ex - ax) * t);
                int wy = ay + Math.round((ey - ay) * t * t);
                int wz = az + Math.round((ez - az) * t);
                if (wy >= 319) break;
                // A wide branch (one draw in three) gets one extra block on each side of the
                // perpendicular for its first third; with len 9, that covers steps 0 to 2.
                int widenW = (wide && step < len / 3) ? 1 : 0;
                for (int p = -widenW; p <= widenW; p++) {
                    int ppx = wx + (p != 0 ? (int) Math.round(p * Math.cos(perp)) : 0);
                    int ppz = wz + (p != 0 ? (int) Math.round(p * Math.sin(perp)) : 0);
                    mp.m_122178_(ppx, wy, ppz);
                    if (level.m_8055_(mp).m_60795_()) {
                        // Only the final step uses BONE. Because placement needs air, branches
                        // never replace trunk blocks.
                        level.m_7731_(mp, step == len ? BONE : branchLog, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── 3. Crown nubs ─────────────────────────────────────────────────────
        int crownBase = trunkH * 4 / 5;
        // Nubs start at four fifths of trunkH on the centre recorded there; each rises subH
        // blocks, leans up to three blocks out along its angle, and ends in BONE.
        for (int sub = 0, n = 2 + rand.m_188503_(4); sub < n; sub++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            int subH = 5 + rand.m_188503_(10);
            for (int dy = 0; dy <= subH; dy++) {
                float t = (float) dy / subH;
                int wx = tx[crownBase] + (int)Math.round(t * 3.0f * Math.cos(angle));
                int wy = baseY + crownBase + dy;
                int wz = tz[crownBase] + (int)Math.round(t * 3.0f * Math.sin(angle));
                if (wy >= 319) break;
                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, dy == subH ? BONE : LOG_Y, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
