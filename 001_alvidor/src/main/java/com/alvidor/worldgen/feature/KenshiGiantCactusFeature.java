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
 * <b>Giant Cactus Feature</b>.
 *
 * <p>Places a single giant cactus built from a weighted pool of trunk blocks.
 *
 * <p>The cactus grows in three phases:
 * <ol>
 *   <li><b>Trunk</b> — tapered column, 30-55 blocks high</li>
 *   <li><b>Horizontal + vertical arms</b> — 2-4 arms split at 30-60% of trunk height,
 *       each extending horizontally then growing vertically, with bone blocks
 *       around the tip</li>
 *   <li><b>Radiating spines</b> — bone-tipped spines at trunk top</li>
 * </ol>
 */
public final class KenshiGiantCactusFeature extends Feature<NoneFeatureConfiguration> {

    /** Weighted trunk block pool used by {@link #cactusBlock}. */
    private static final BlockState TRUNK_A  = Blocks.f_50394_.m_49966_();
    private static final BlockState TRUNK_B  = Blocks.f_50062_.m_49966_();
    private static final BlockState TRUNK_C  = Blocks.f_50473_.m_49966_();
    private static final BlockState SMOOTH   = Blocks.f_50471_.m_49966_();
    private static final BlockState BONE     = Blocks.f_50453_.m_49966_();
    private static final BlockState CUT      = Blocks.f_50064_.m_49966_();

    public KenshiGiantCactusFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // Only place on solid ground
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        if (!ground.m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /**
     * Places a single giant cactus at (bx, baseY, bz).
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
            int bx, int baseY, int bz) {

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── Trunk ────────────────────────────────────────────────────────────
        int trunkH = 30 + rand.m_188503_(26);  // 30-55 blocks
        int trunkR = 1 + rand.m_188503_(2);    // 1-2 block radius

        for (int dy = 0; dy < trunkH; dy++) {
            // Taper: full radius at y<trunkH/5, then randomly full or reduced, then single column at top
            int r = (dy < trunkH / 5) ? trunkR
                    : (dy > trunkH * 4 / 5) ? 0
                    : (rand.m_188503_(3) == 0 ? trunkR : Math.max(0, trunkR - 1));
            // Example with trunkH 30: dy 0-5 use full radius, dy 25-29 are a single column, and
            // the middle is full radius 1 time in 3. With trunkR 1, the reduced radius is 0.
            for (int dx = -r; dx <= r; dx++) {
                // The circle test keeps a 5-block plus for r 1 and 13 of 25 cells for r 2. r 0
                // skips the test and keeps one block.
                for (int dz = -r; dz <= r; dz++) {
                    // Round off the corners of the cross-section
                    if (r > 0 && dx * dx + dz * dz > r * r) continue;
                    int wy = baseY + dy;
                    // The break only leaves the dz loop. Later iterations hit the same cap and
                    // break too.
                    if (wy >= 319) break;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Replace air anywhere; in the lowest three layers also replace solid blocks except the excluded one
                    if (cur.m_60795_() || (dy < 3 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                        level.m_7731_(mp, cactusBlock(rand), 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Horizontal arms + vertical arm tips ──────────────────────────────
        // 2-4 arms split at 30-60 % of trunkH so they're below the trunk top.
        // Each arm: horizontal run, then 8-19 segments going up,
        // with bone blocks around the tip.
        int numArms = 2 + rand.m_188503_(3);  // 2-4 arms
        for (int arm = 0; arm < numArms; arm++) {
            double angle = (2 * Math.PI * arm / numArms) + rand.m_188501_() * 0.5;
            // Example: trunkH 30 gives attachH 9 to 17. Because trunkH is at least 30, the random
            // bound is never below 9.
            int attachH  = (int) (trunkH * 0.30f) + rand.m_188503_((int) (trunkH * 0.30f)); // 30-60 %
            int attachY  = baseY + attachH;
            int horizLen = 4 + rand.m_188503_(6);   // horizontal arm length 4-9
            int vertLen  = 8 + rand.m_188503_(12);  // vertical arm-tip height 8-19 blocks

            // Horizontal segment
            for (int step = 1; step <= horizLen; step++) {
                int wx = bx + (int) Math.round(step * Math.cos(angle));
                int wz = bz + (int) Math.round(step * Math.sin(angle));
                mp.m_122178_(wx, attachY, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, cactusBlock(rand), 2);
                    placed = true;
                }
            }

            // Vertical segment at horizontal end
            int elbowX = bx + (int) Math.round(horizLen * Math.cos(angle));
            // This is the same point as the last horizontal step, so the vertical run starts
            // directly above the arm end.
            int elbowZ = bz + (int) Math.round(horizLen * Math.sin(angle));
            for (int dy = 1; dy <= vertLen; dy++) {
                int wy = attachY + dy;
                if (wy >= 319) break;
                mp.m_122178_(elbowX, wy, elbowZ);
                BlockState here = level.m_8055_(mp);
                if (here.m_60795_()) {
                    level.m_7731_(mp, cactusBlock(rand), 2);
                    placed = true;
                }
                // Bone-block crown 1-wide around the tip
                if (dy == vertLen) {
                    // cx 0-3 map to the +x, -x, +z and -z neighbours.
                    for (int cx = 0; cx < 4; cx++) {
                        int tx = elbowX + (cx < 2 ? (cx == 0 ? 1 : -1) : 0);
                        int tz = elbowZ + (cx >= 2 ? (cx == 2 ? 1 : -1) : 0);
                        // The crown sits one above the tip. It is never placed if the 319 cap
                        // stops the arm before vertLen.
                        mp.m_122178_(tx, wy + 1, tz);
                        BlockState crown = level.m_8055_(mp);
                        if (crown.m_60795_()) { level.m_7731_(mp, BONE, 2); placed = true; }
                    }
                }
            }
        }

        // ── Central crown + radiating spines ─────────────────────────────────
        int topY = baseY + trunkH;
        // Small cross at the trunk top, only into air
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (Math.abs(dx) + Math.abs(dz) == 2) continue; // skip very corners
            // topY is one above the highest trunk layer, which is baseY + trunkH - 1.
            mp.m_122178_(bx + dx, topY, bz + dz);
            BlockState curTop = level.m_8055_(mp);
            if (curTop.m_60795_()) {
                placed |= SafeGen.setBlock(level, bx, bz, mp, bx+dx, topY, bz+dz, cactusBlock(rand));
            }
        }
        // Radiating spines with bone tips, 2-5 steps long
        int numSpikes = 6 + rand.m_188503_(5);  // 6-10 spines
        for (int spike = 0; spike < numSpikes; spike++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            // Vertical rise per step is 1 - 0.4*elev, from 0.88 at elev 0.3 to 0.64 at 0.9.
            // Example: step 5 at elev 0.9 is 4.5 out and round(3.2) = 3 up.
            double elev  = 0.3 + rand.m_188500_() * 0.6;  // 0.3-0.9 horizontal spread
            int len = 2 + rand.m_188503_(4);
            // Each spine starts at the trunk-top centre and joins successive rounded points.
            int prevX = bx, prevY = topY, prevZ = bz;
            for (int step = 1; step <= len; step++) {
                int wx = bx + (int) Math.round(step * elev * Math.cos(angle));
                int wy = topY + (int) Math.round(step * (1.0 - elev * 0.4));
                int wz = bz + (int) Math.round(step * elev * Math.sin(angle));
                if (wy >= 319) break;
                BlockState spineBlock = (step == len) ? BONE : CUT;
                // Steps that round to the previous point add no blocks.
                placed |= fillSpine(level, bx, bz, mp, prevX, prevY, prevZ, wx, wy, wz, spineBlock);
                prevX = wx; prevY = wy; prevZ = wz;
            }
        }

        return placed;
    }

    /** Walk axis by axis from (x0,y0,z0) to (x1,y1,z1), placing CUT into air and the tip block at the end. */
    private static boolean fillSpine(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState tip) {
        // Moves one axis at a time: x fully, then y, then z. So consecutive blocks always share a
        // face and the path forms an L or staircase.
        int x = x0, y = y0, z = z0;
        boolean placed = false;
        // The start point is never placed, and if start equals end nothing is placed.
        while (x != x1 || y != y1 || z != z1) {
            if (x != x1) x += Integer.signum(x1 - x);
            else if (y != y1) y += Integer.signum(y1 - y);
            else z += Integer.signum(z1 - z);
            mp.m_122178_(x, y, z);
            if (level.m_8055_(mp).m_60795_()) {
                // tip is used only at the exact end point. Every other block is CUT.
                placed |= SafeGen.setBlock(level, ox, oz, mp, x, y, z, x==x1&&y==y1&&z==z1 ? tip : CUT);
            }
        }
        return placed;
    }

    private static BlockState cactusBlock(RandomSource rand) {
        // SMOOTH is picked 1-in-8
        int r = rand.m_188503_(8);
        // Weights: TRUNK_A 3/8, TRUNK_B 3/8, TRUNK_C 1/8, SMOOTH 1/8.
        if (r < 3) return TRUNK_A;
        if (r < 6) return TRUNK_B;
        if (r < 7) return TRUNK_C;
        return SMOOTH;
    }
}
