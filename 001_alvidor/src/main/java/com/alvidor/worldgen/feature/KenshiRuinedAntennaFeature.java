/*
 * Builds a tapering four-legged lattice tower on a surface point, then adds a footing disc, ring
 * and face braces, hanging cable runs and a partial dish on top. m_142674_ passes spawnAt to
 * SafeGen.surfacePlace, and spawnAt does all the block work and reports whether any block was set.
 * Legs, rings and dish spokes are drawn with fillLine, which steps a straight segment between two
 * points. One MutableBlockPos is reused for every read and write, so its position is set just
 * before each use.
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
 * A tall lattice antenna with visible ruin: leaning sections, severed cables,
 * collapsed legs and a broken dish at the top.
 */
public final class KenshiRuinedAntennaFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Default states shared by every call: legs use POST below 80% of the height and NODE above
     * it, rings and face braces use BRACE, hanging runs use CABLE, and the footing mixes FSCTR
     * (one roll in four) into FBASE.
     */
    private static final BlockState POST   = Blocks.f_152504_.m_49966_();
    private static final BlockState BRACE  = Blocks.f_50183_.m_49966_();
    private static final BlockState NODE   = Blocks.f_152503_.m_49966_();
    private static final BlockState CABLE  = Blocks.f_50184_.m_49966_();
    private static final BlockState FBASE  = Blocks.f_152555_.m_49966_();
    private static final BlockState FSCTR  = Blocks.f_152551_.m_49966_();

    public KenshiRuinedAntennaFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiRuinedAntennaFeature::spawnAt);
    }

    /**
     * baseY is the surface height at (bx, bz); placed becomes true after the first block is set,
     * and the whole result is built from the single RandomSource in a fixed order.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int height     = 40 + rand.m_188503_(31);   // 40..70 blocks
        int baseSpread = 5 + rand.m_188503_(4);      // 5..8 blocks radius at base

        // Ruin parameters
        double leanAngle = rand.m_188500_() * 2 * Math.PI;
        float leanMag    = rand.m_188501_() * 0.6f; // lean magnitude 0..0.6
        int collapseLegs = rand.m_188503_(4);          // first collapsed leg
        int numCollapsed = 1 + rand.m_188503_(2);      // 1-2 legs cut off near the top

        // ── Ground footing: disk of radius baseSpread + 2 around base centre ─────────
        int footingRad = baseSpread + 2;
        // The disc admits cells up to footingRad squared plus 3: with footingRad 7 the limit is
        // 52, so offset (7,1) at 50 is filled and (7,2) at 53 is not.
        for (int dx = -footingRad; dx <= footingRad; dx++) {
            for (int dz = -footingRad; dz <= footingRad; dz++) {
                if (dx*dx + dz*dz > footingRad*footingRad + 3) continue; // slight flare
                int fx = bx + dx, fz = bz + dz;
                int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, fx, fz);
                // Fill down from the surface to at most 3 below base while the ground is soft
                for (int fy = ry - 1; fy >= baseY - 3; fy--) {
                    mp.m_122178_(fx, fy, fz);
                    BlockState cur = level.m_8055_(mp);
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(mp, rand.m_188503_(4) == 0 ? FSCTR : FBASE, 2);
                        placed = true;
                    } else break; // hit solid ground
                }
                // Place footing just below base unless it is a spawner
                mp.m_122178_(fx, baseY - 1, fz);
                // This write does not depend on the downward fill stopping, so the layer just
                // under baseY is set across the whole disc, whatever it holds, unless it is
                // f_50752_.
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, rand.m_188503_(4) == 0 ? FSCTR : FBASE, 2);
                    placed = true;
                }
            }
        }

        // Leg directions: diagonals at PI/4 + k*PI/2
        double[] legAngles = {
            Math.PI / 4,
            Math.PI / 4 + Math.PI / 2,
            Math.PI / 4 + Math.PI,
            Math.PI / 4 + 3 * Math.PI / 2
        };

        // Previous leg positions, so each leg is drawn as connected segments
        int[] prevLX = new int[4], prevLZ = new int[4], prevWY = new int[4];
        for (int li = 0; li < 4; li++) {
            // Legs start on the diagonals at baseSpread: with baseSpread 6, round(6 × cos 45°) =
            // round(4.24) = 4, so the first leg starts at (bx+4, bz+4). prevWY starts at baseY, so
            // the dy 0 segment is a single block.
            prevLX[li] = bx + (int) Math.round(baseSpread * Math.cos(legAngles[li]));
            prevLZ[li] = bz + (int) Math.round(baseSpread * Math.sin(legAngles[li]));
            prevWY[li] = baseY;
        }

        // ── Main lattice ──────────────────────────────────────────────────
        for (int dy = 0; dy < height; dy++) {
            // t runs from 0 towards 1, so spread shrinks linearly: baseSpread 6, height 50, dy 25
            // gives t 0.5 and spread 3. Lean is zero up to t 0.4 and then grows linearly: with
            // leanMag 0.5 and a cosine of 1, dy 45 gives 0.5 × 50 × 0.5 / 10 = 1.25, rounded to 1
            // block.
            float t = (float) dy / height;
            // Taper: wide at base, narrow at top
            float spread = baseSpread * (1f - t);

            // Lean: accumulate lateral offset as antenna grows
            int leanX = t > 0.4f ? (int) Math.round((t - 0.4f) * height * leanMag * Math.cos(leanAngle) / 10) : 0;
            int leanZ = t > 0.4f ? (int) Math.round((t - 0.4f) * height * leanMag * Math.sin(leanAngle) / 10) : 0;
            int wy = baseY + dy;
            // Breaking here ends every later row as well, so legs, rings and cables all stop below
            // height 319.
            if (wy >= 319) break;

            for (int li = 0; li < 4; li++) {
                // Collapsed leg: terminates at 70% of the height
                boolean isCollapsedLeg = t > 0.7f && ((li - collapseLegs + 4) % 4) < numCollapsed;
                // The +4 keeps the difference non-negative before the modulo, so cut legs wrap
                // around: collapseLegs 3 with numCollapsed 2 removes legs 3 and 0 above 70% of the
                // height.
                if (isCollapsedLeg) continue; // stop drawing this leg above 70%

                int lx = bx + leanX + (int) Math.round(spread * Math.cos(legAngles[li]));
                int lz = bz + leanZ + (int) Math.round(spread * Math.sin(legAngles[li]));
                BlockState legBs = t > 0.8f ? NODE : POST;
                // Each row joins the leg's previous point to its new one, so jumps in the rounded
                // spread or lean still leave a connected leg.
                placed |= fillLine(level, mp, prevLX[li], prevWY[li], prevLZ[li], lx, wy, lz, legBs);
                prevLX[li] = lx; prevLZ[li] = lz; prevWY[li] = wy;
            }

            // Horizontal ring
            if (dy % 12 == 0 && spread > 1f) {
                // Full ring brace every 12 blocks
                int prevFX = Integer.MIN_VALUE, prevFZ = Integer.MIN_VALUE;
                // Stepping 0.35 radians up to 2π + 0.35 makes the last chord overlap the first
                // point and close the ring; the MIN_VALUE sentinel makes the first angle only
                // record its point.
                for (double a = 0; a < 2 * Math.PI + 0.35; a += 0.35) {
                    int fx = bx + leanX + (int) Math.round(spread * Math.cos(a));
                    int fz = bz + leanZ + (int) Math.round(spread * Math.sin(a));
                    if (prevFX != Integer.MIN_VALUE) placed |= fillLine(level, mp, prevFX, wy, prevFZ, fx, wy, fz, BRACE);
                    prevFX = fx; prevFZ = fz;
                }
                // Connector node at centre
                mp.m_122178_(bx + leanX, wy, bz + leanZ);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, NODE, 2);
                    placed = true;
                }
            }

            // Face braces every 6 blocks
            if (dy % 6 == 3 && spread > 1.5f) {
                // One vertical brace in the middle of each face
                for (int fi = 0; fi < 4; fi++) {
                    if (rand.m_188503_(4) == 0) continue; // randomly skip some
                    // For face 3 the next leg is leg 0 at π/4, so 2π is added: (7π/4 + 9π/4) / 2 =
                    // 2π, the +X face. Without it the average would be π, the opposite face.
                    double midA = (legAngles[fi] + legAngles[(fi + 1) % 4] + (fi == 3 ? 2 * Math.PI : 0)) / 2;
                    int bx2 = bx + leanX + (int) Math.round(spread * Math.cos(midA));
                    int bz2 = bz + leanZ + (int) Math.round(spread * Math.sin(midA));
                    // Place up to 5 blocks vertically around the brace height
                    for (int br = -2; br <= 2; br++) {
                        mp.m_122178_(bx2, wy + br, bz2);
                        if (level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, BRACE, 2); placed = true;
                        }
                    }
                }
            }

            // Severed cable hang — every 12 blocks, below the centre node
            if (dy % 12 == 0 && rand.m_188503_(3) == 0 && spread > 0) {
                mp.m_122178_(bx + leanX, wy, bz + leanZ);
                // Checked after this row's ring has set the centre NODE; the run hangs down from
                // wy - 1 and stops at the first cell failing m_60795_.
                if (level.m_8055_(mp).m_280296_()) {
                    int cableLen = 3 + rand.m_188503_(8);
                    for (int c = 1; c <= cableLen; c++) {
                        mp.m_122178_(bx + leanX, wy - c, bz + leanZ);
                        if (!level.m_8055_(mp).m_60795_()) break;
                        level.m_7731_(mp, CABLE, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Antenna head: dish of spokes ──────────────────────────────────
        int topY = baseY + height;
        // The factor 0.6 is t - 0.4 at t = 1, so the dish sits on the lean offset the lattice
        // formula reaches at full height.
        int leanXTop = (int) Math.round(0.6f * height * leanMag * Math.cos(leanAngle) / 10);
        int leanZTop = (int) Math.round(0.6f * height * leanMag * Math.sin(leanAngle) / 10);
        int dishR = 4 + rand.m_188503_(4);
        double dishFace = rand.m_188500_() * 2 * Math.PI;
        // Dish arc: partial flat arc on one side
        if (topY < 319) {
            // The -999 sentinel skips the first segment. prev carries over between radii and
            // between angles, so the chain zig-zags from each outer spoke end back to radius 1 of
            // the next angle; a skipped radius leaves prev unchanged, so the next segment starts
            // from the last drawn point.
            int prevDX = -999, prevDZ = -999;
            for (double a = dishFace - Math.PI * 0.6; a <= dishFace + Math.PI * 0.6; a += 0.25) {
                for (int r = 1; r <= dishR; r++) {
                    if (rand.m_188503_(5) == 0) continue; // ruined dish — some spokes missing
                    int dx = (int) Math.round(r * Math.cos(a));
                    int dz = (int) Math.round(r * Math.sin(a));
                    if (prevDX != -999) {
                        placed |= fillLine(level, mp,
                            bx+leanXTop+prevDX, topY, bz+leanZTop+prevDZ,
                            bx+leanXTop+dx,     topY, bz+leanZTop+dz, POST);
                    }
                    prevDX = dx; prevDZ = dz;
                }
            }
            // Feed node
            placed |= fillLine(level, mp, bx+leanXTop, topY, bz+leanZTop,
                bx+leanXTop, Math.min(318, topY + 3), bz+leanZTop, NODE);
        }

        return placed;
    }

    /**
     * steps is the largest axis distance, so each step moves at most one block per axis. From
     * (0,0,0) to (3,1,0): steps 3, y rounds 0, 0, 1, 1. Equal endpoints give steps 0 and set just
     * that one block.
     */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float) s / steps;
            int wx = Math.round(x0 + (x1-x0)*t);
            int wy = Math.round(y0 + (y1-y0)*t);
            int wz = Math.round(z0 + (z1-z0)*t);
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx, wy, wz);
            BlockState cur = level.m_8055_(mp);
            // Besides cells passing m_60795_ or matching f_49990_, cells passing m_280296_ (but
            // not f_50752_) are overwritten only up to one block above the start height y0.
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_) || (cur.m_280296_()
                && !cur.m_60713_(Blocks.f_50752_) && wy <= y0 + 1)) {
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }
        return placed;
    }
}
