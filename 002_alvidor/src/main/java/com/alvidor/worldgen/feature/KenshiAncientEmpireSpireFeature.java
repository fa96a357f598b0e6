/*
 * Builds a tall ruined spire that tapers as it rises and is partly sunk below the surface. Around
 * it sit three wider ring platforms, each with a collapsed gap, short upright stubs and drooping
 * broken arms. m_142674_ hands spawnAt to SafeGen.surfacePlace as a callback. spawnAt draws the
 * spire's size from the random source and builds the body layer by layer, bottom to top, then
 * builds the platforms, taking body blocks from pickSpireBlock and arm segments from fillLine. One
 * mutable position is reused for every lookup and write, and the returned flag becomes true once
 * any step reports a placement.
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
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiAncientEmpireSpireFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Block states are built once when the class loads, and every layer and platform picks among
     * them with random rolls.
     */
    private static final BlockState QSMTH = Blocks.f_50472_.m_49966_();
    /**
     * The axis is fixed to Y, so the platform stubs stand upright.
     */
    private static final BlockState QPIL = Blocks.f_50283_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
    private static final BlockState POLA = Blocks.f_50387_.m_49966_();
    private static final BlockState WCON = Blocks.f_50542_.m_49966_();
    private static final BlockState LGCON = Blocks.f_50498_.m_49966_();
    private static final BlockState CCOPP = Blocks.f_152501_.m_49966_();
    private static final BlockState WCOPP = Blocks.f_152502_.m_49966_();
    private static final BlockState CRACK = Blocks.f_50224_.m_49966_();
    private static final BlockState CHIS = Blocks.f_50225_.m_49966_();

    public KenshiAncientEmpireSpireFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }
    
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The result is whatever SafeGen.surfacePlace returns for this context, with spawnAt as
        // the builder it calls.
        return SafeGen.surfacePlace(ctx, KenshiAncientEmpireSpireFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int spireH = 50 + rand.m_188503_(31);  // 50–80 blocks tall
        int spireR = 4 + rand.m_188503_(3);  // base radius 4–6
        int burial = 8 + rand.m_188503_(8);  // buried 8–15 under ground

        // ── Spire body: tapered column, narrows as it rises ──────────────────
        for (int dy = -burial; dy < spireH; dy++) {
            // dy starts at -burial, so the lowest layers lie below baseY and anchor the spire in
            // the ground.
            int wy = baseY + dy;
            // Layers below the level's m_141937_ bound or at the fixed ceiling of 447 and above
            // are skipped, but the loop carries on with the rest.
            if (wy < level.m_141937_() || wy >= 447) continue;

            // Max(0, dy) gives every buried layer t = 0, so the underground part keeps the full
            // base radius.
            float t = (float) Math.max(0, dy) / spireH;   // 0 at base, 1 at top
            // Example: with spireR 5 and t 0.5, the radius is round(5 - 4 * 0.25) = 4; at t 1 it
            // is 1, and Math.max keeps it at 1 or more.
            int r = Math.max(1, Math.round(spireR - (spireR - 1) * t * t));   // quadratic taper

            // Solid disc per layer; upper quarter loses blocks to damage
            float damage = t > 0.75f ? (t - 0.75f) * 3.5f : 0f;
            // Damage is zero up to t 0.75 and climbs to 0.875 at the top. At t 0.9 it is 0.525,
            // roughly half the cells in that layer.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r) continue;
                    // Damage only removes cells at or above ground level; buried layers always
                    // stay complete.
                    if (dy >= 0 && rand.m_188501_() < damage) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Above ground only cells where m_60795_ holds are filled, so existing terrain
                    // is kept. Below ground, states where m_280296_ holds are replaced as well,
                    // except f_50752_.
                    if (cur.m_60795_() || (dy < 0 && cur.m_280296_()
                            && !cur.m_60713_(Blocks.f_50752_))) {
                        BlockState bs = pickSpireBlock(rand, dx, dz, r, dy);
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
            }

            // Band rings every 10 blocks
            if (dy > 0 && dy % 10 == 0) {
                // Bands fall at dy 10, 20, 30 and so on. They only replace cells that are already
                // non-empty, so gaps left by damage stay open.
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // The edge test keeps the outer shell, where (r-1)² < d² <= r². For r 4
                        // that means d² from 10 to 16.
                        boolean edge = dx * dx + dz * dz > (r - 1) * (r - 1);
                        if (edge && dx * dx + dz * dz <= r * r) {
                            mp.m_122178_(bx + dx, wy, bz + dz);
                            if (!level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, rand.m_188499_() ? CCOPP : WCOPP, 2);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }

        // ── Observation platforms at 25%, 50%, 75% height ────────────────────
        // Each platform ring is WIDER than the spire at that level (cantilevered)
        // with collapse edges and broken pillar stubs.
        int[] platLevels = {spireH / 4, spireH / 2, (int)(spireH * 0.75f)};
        // Example: spireH 60 gives platform heights 15, 30 and 45 above baseY.
        for (int plv : platLevels) {
            int wy = baseY + plv;
            // Only the upper ceiling is checked here; platform heights are never negative, because
            // plv is at least zero.
            if (wy >= 447) continue;
            // Filled cells satisfy innerR² <= d² <= platR², where innerR is the tapered spire
            // radius at this height, so the ring always reaches 2 to 4 blocks beyond the base radius.
            int platR = spireR + 2 + rand.m_188503_(3);  // platform wider than spire
            float pt = (float) plv / spireH;
            // This uses the same taper formula as the body. Cells exactly on the spire's outer
            // circle pass the r2 test and are overwritten by platform blocks.
            int innerR = Math.max(1, Math.round(spireR - (spireR - 1) * pt * pt));

            // Each platform has one collapsed edge (broken section)
            double platCollapseStart = rand.m_188500_() * 2.0 * Math.PI;
            // The gap widens with height: about 0.2π at a quarter of the height, 0.4π at half and
            // 0.6π at three quarters.
            double platCollapseSpan = Math.PI * ((float) plv / spireH * 0.8f);

            for (int dx = -platR; dx <= platR; dx++) {
                for (int dz = -platR; dz <= platR; dz++) {
                    double r2 = dx * dx + dz * dz;
                    if (r2 > platR * platR || r2 < innerR * innerR) continue;
                    double phase = Math.atan2(dz, dx);
                    // Java's % can return a negative value, so 2π is added and the modulo taken
                    // again, which puts diff in [0, 2π) before it is compared with the span.
                    double diff = ((phase - platCollapseStart) % (Math.PI * 2)
                            + Math.PI * 2) % (Math.PI * 2);
                    if (diff < platCollapseSpan) continue;  // collapsed gap

                    mp.m_122178_(bx + dx, wy, bz + dz);
                    // Platform cells overwrite anything except f_50752_, including spire blocks
                    // and terrain.
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        // Rolls 0–1 give WCON, 2–3 give LGCON, 4 gives POLA and anything higher
                        // gives CRACK.
                        int roll = rand.m_188503_(6);
                        BlockState bs = roll < 2 ? WCON
                                : roll < 4 ? LGCON
                                        : roll < 5 ? POLA : CRACK;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                    // Broken pillars at platform edge
                    if (r2 > (platR - 1.5) * (platR - 1.5) && rand.m_188503_(8) == 0) {
                        for (int ph = 1; ph <= 3; ph++) {
                            mp.m_122178_(bx + dx, wy + ph, bz + dz);
                            // Each stub is up to three blocks tall, and it only fills empty cells,
                            // so it stops short wherever something is already there.
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, QPIL, 2);
                                placed = true;
                            }
                        }
                    }
                }
            }

            // Broken arches radiating from platform edge (like bridges)
            int numArms = 3 + rand.m_188503_(3);
            for (int ai = 0; ai < numArms; ai++) {
                // Arms are spaced evenly around the circle, and each one is shifted by a random
                // amount scaled by 0.5 radians.
                double armAngle = (ai * 2 * Math.PI / numArms) + rand.m_188501_() * 0.5;
                int armLen = 3 + rand.m_188503_(4);
                // Arch arc — drops down from platform edge
                int prevAx = bx + (int) Math.round(platR * Math.cos(armAngle));
                int prevAy = wy;
                int prevAz = bz + (int) Math.round(platR * Math.sin(armAngle));
                // The angle is taken again from the rounded start cell, and the same wrap test as
                // the platform is applied. Arms that would start inside the collapsed gap are
                // dropped.
                double armPhase = Math.atan2(prevAz - bz, prevAx - bx);
                double armDiff = ((armPhase - platCollapseStart) % (Math.PI * 2)
                        + Math.PI * 2) % (Math.PI * 2);
                if (armDiff < platCollapseSpan) continue;
                for (int step = 1; step <= armLen; step++) {
                    float t = (float) step / armLen;
                    int ax = bx + (int) Math.round((platR + step) * Math.cos(armAngle));
                    int az = bz + (int) Math.round((platR + step) * Math.sin(armAngle));
                    // The droop grows with t squared. It is 0 blocks at t 0.5 (int of 0.75) and 3
                    // blocks at t 1.
                    int ay = wy - (int) (3f * t * t);  // arch droops downward
                    if (ay < 447) {
                        // Broken arch: random segments missing
                        if (rand.m_188501_() < (t > 0.6f ? (t - 0.6f) * 2.5f : 0f)) {
                            // A skipped step still moves the previous point forward, so the next
                            // segment starts past the hole instead of bridging it.
                            prevAx = ax;
                            prevAy = ay;
                            prevAz = az;
                            continue;
                        }
                        // Each segment is two lines stacked one above the other: the lower one is
                        // QSMTH or POLA, and the one above is CRACK or WCON.
                        placed |= fillLine(level, bx, bz, mp, prevAx, prevAy, prevAz, ax, ay,
                                az, rand.m_188499_() ? QSMTH : POLA);
                        placed |= fillLine(level, bx, bz, mp, prevAx, prevAy + 1, prevAz, ax,
                                ay + 1, az, rand.m_188503_(3) == 0 ? CRACK : WCON);
                        prevAx = ax;
                        prevAy = ay;
                        prevAz = az;
                    }
                }
            }
        }

        return placed;
    }

    /**
     * Walks the longest of the three axis differences one step at a time and rounds the
     * interpolated point at each step. Example: from (0,0,0) to (3,-1,1) takes 3 steps, and the
     * first step lands on (1,0,0). Each point is handed to SafeGen.setBlockIfAir along with the
     * origin ox, oz, and the method reports true if any call returned true.
     */
    private static boolean fillLine(WorldGenLevel level, int ox, int oz,
            BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            // When start and end are the same cell, steps is 0 and t stays at 0, so that single
            // cell is still visited and division by zero is avoided.
            float t = steps == 0 ? 0f : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, wx, wy, wz, bs);
        }
        return placed;
    }

    /**
     * Cells outside radius r-1 form the shell, and they are CRACK about one time in four,
     * otherwise QSMTH. Interior cells take the weighted mix below.
     */
    private static BlockState pickSpireBlock(RandomSource rand, int dx, int dz, int r, int dy) {
        boolean isEdge = dx * dx + dz * dz > (r - 1) * (r - 1);
        if (isEdge)
            return rand.m_188503_(4) == 0 ? CRACK : QSMTH;
        if (Math.abs(Math.abs(dx) - r) > 0 && Math.abs(Math.abs(dz) - r) > 0) {
            int roll = rand.m_188503_(8);
            // Rolls 0–2 give QSMTH, 3–4 give POLA, 5–6 give LGCON and 7 gives WCON.
            return roll < 3 ? QSMTH : roll < 5 ? POLA : roll < 7 ? LGCON : WCON;
        }
        return QPIL;
    }
}
