/*
 * Builds one ruined spire per call of spawnAt, which m_142674_ hands to SafeGen.surfacePlace along
 * with the context. spawnAt first stacks circular layers from the burial depth up to spireH,
 * narrowing and thinning them with height and banding the rim with copper. It then adds ring
 * platforms at a quarter, half and three quarters of the height, each with a missing sector,
 * occasional border posts and several drooping arms drawn by fillLine. One MutableBlockPos is
 * reused for every read and write, and the shared placed flag reports whether any block was set.
 * Every shape choice is drawn from the passed RandomSource.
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

/**
 * Ancient empire spire: a tall, partly buried, tapering column (50–80 blocks) that
 * crumbles toward the top, with copper bands every 10 blocks and three ring platforms,
 * each missing a collapsed sector and carrying a few drooping, broken stone arms.
 */
public final class KenshiAncientEmpireSpireFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState QSMTH  = Blocks.f_50472_.m_49966_();
    /**
     * QPIL has its axis property set to Direction.Axis.Y, so the border posts stand vertical.
     */
    private static final BlockState QPIL   = Blocks.f_50283_.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
    private static final BlockState POLA   = Blocks.f_50387_.m_49966_();
    private static final BlockState WCON   = Blocks.f_50542_.m_49966_();
    private static final BlockState LGCON  = Blocks.f_50498_.m_49966_();
    private static final BlockState CCOPP  = Blocks.f_152501_.m_49966_();
    private static final BlockState WCOPP  = Blocks.f_152502_.m_49966_();
    private static final BlockState CRACK  = Blocks.f_50224_.m_49966_();
    private static final BlockState CHIS   = Blocks.f_50225_.m_49966_();

    public KenshiAncientEmpireSpireFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiAncientEmpireSpireFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // --- Tall main spire column ---
        // Height 50–80 blocks; taper from radius (spireR) at base to 1 at top.
        int spireH  = 50 + rand.m_188503_(31);
        int spireR  = 4 + rand.m_188503_(3); // 4–6 block base radius
        // Embedded foundation: bury 8–15 blocks into terrain
        int burial  = 8 + rand.m_188503_(8);

        // dy runs from -burial to spireH - 1, so the column starts 8–15 blocks below baseY. Each
        // layer below minY, or at 319 and above, is skipped on its own rather than ending the
        // loop.
        for (int dy = -burial; dy < spireH; dy++) {
            int wy = baseY + dy;
            if (wy < level.m_141937_() || wy >= 319) continue;
            // Clamping dy at 0 keeps t at 0 for the buried part, so the foundation keeps the full
            // base radius. The taper then shrinks the radius with t², e.g. spireR 5 at t = 0.5
            // gives round(5 - 4 × 0.25) = 4, falling to 1 near the top.
            float t = (float) Math.max(0, dy) / spireH; // 0 at ground → 1 at top
            // Taper radius quadratically: full at base, 1 block at top
            int r = Math.max(1, Math.round(spireR - (spireR - 1) * t * t));
            // Breaking: collapse from top; damaged randomly
            float damage = t > 0.75f ? (t - 0.75f) * 3.5f : 0f;

            // Damage starts above t = 0.75 at (t - 0.75) × 3.5, e.g. 0.525 at t = 0.9 and close to
            // 0.875 at the top layer. Each cell is dropped with that chance, so the upper quarter
            // crumbles, while the dy >= 0 check keeps the buried layers whole.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps the disc dx² + dz² ≤ r²; at r = 1 this is a five-cell plus shape.
                    if (dx * dx + dz * dz > r * r) continue;
                    // Skip broken voids near very top
                    if (dy >= 0 && rand.m_188501_() < damage) continue;

                    mp.m_122178_(bx + dx, wy, bz + dz);
                    // Because of the rule below, the part above baseY only fills empty cells and
                    // never overwrites terrain, while the buried part cuts into it.
                    BlockState cur = level.m_8055_(mp);
                    // Bury rule: below the base also replace solid terrain; from the base up require air
                    if (cur.m_60795_() || (dy < 0 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                        // Block variety
                        BlockState bs = pickSpireBlock(rand, dx, dz, r, dy);
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
            }

            // Copper band on the outer ring every 10 blocks
            if (dy > 0 && dy % 10 == 0) {
                // Bands fall at dy 10, 20, 30 and so on, and cover only the outer ring (r-1)² < d²
                // ≤ r², e.g. d² from 5 to 9 when r = 3. Empty cells are skipped, so gaps from
                // collapse stay open and the band follows the damaged rim.
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        boolean edge = dx*dx + dz*dz > (r-1)*(r-1);
                        if (!edge) continue;
                        if (dx*dx+dz*dz > r*r) continue;
                        mp.m_122178_(bx + dx, wy, bz + dz);
                        if (!level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, rand.m_188499_() ? CCOPP : WCOPP, 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // --- Ring platforms with arms at three levels ---
        int[] platLevels = { spireH / 4, spireH / 2, (int)(spireH * 0.75f) };
        // Platform heights are spireH / 4 with integer division, spireH / 2, and 0.75 × spireH
        // truncated; e.g. spireH 60 gives 15, 30 and 45.
        for (int plv : platLevels) {
            int wy = baseY + plv;
            if (wy >= 319) continue;
            // The platform radius is spireR plus 2 to 4, so the ring always reaches past the base
            // radius.
            int platR = spireR + 2 + rand.m_188503_(3);
            // Slice collapse: one sector missing
            double platCollapseStart = rand.m_188500_() * 2 * Math.PI;
            // The collapsed arc grows with height as plv / spireH × 0.8 × π; for spireH 60 the
            // three platforms lose about 0.2π, 0.4π and 0.6π (36°, 72° and 108°), each starting at
            // a random angle.
            double platCollapseSpan  = Math.PI * (plv / (float)spireH * 0.8f);

            // Main platform ring
            for (int dx = -platR; dx <= platR; dx++) {
                for (int dz = -platR; dz <= platR; dz++) {
                    double r2 = dx*dx + dz*dz;
                    // Only the annulus spireR² ≤ d² ≤ platR² around the column axis is visited.
                    if (r2 > platR*platR || r2 < spireR*spireR) continue;
                    double phase = Math.atan2(dz, dx);
                    // Java's % keeps the sign of a negative operand, so adding 2π and taking the
                    // modulo again brings the difference into [0, 2π); e.g. phase -π/2 with start
                    // π gives -3π/2, then π/2. Cells whose diff is below the span form the missing
                    // sector.
                    double diff = ((phase - platCollapseStart) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI);
                    if (diff < platCollapseSpan) continue;

                    mp.m_122178_(bx + dx, wy, bz + dz);
                    // Platform cells overwrite any block except Blocks.f_50752_. Of the six roll
                    // values, 0–1 give WCON, 2–3 LGCON, 4 POLA and 5 CRACK.
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        int roll = rand.m_188503_(6);
                        BlockState bs = roll < 2 ? WCON : roll < 4 ? LGCON : roll < 5 ? POLA : CRACK;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }

                    // Border pillars on edge blocks
                    if (r2 > (platR-1.5)*(platR-1.5) && rand.m_188503_(8) == 0) {
                        // A post goes on a cell whose d² exceeds (platR - 1.5)², the outermost
                        // band, with a one-in-eight chance. Its three cells above are filled only
                        // where empty, so a blocked post comes out shorter.
                        for (int ph = 1; ph <= 3; ph++) {
                            mp.m_122178_(bx + dx, wy + ph, bz + dz);
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, QPIL, 2);
                                placed = true;
                            }
                        }
                    }
                }
            }

            // Arm fractures: 3–5 arms jutting off the platform
            int numArms = 3 + rand.m_188503_(3);
            for (int ai = 0; ai < numArms; ai++) {
                // Arms are spread evenly by 2π / numArms, with up to 0.5 rad of jitter, and each
                // starts on the platform rim at distance platR.
                double armAngle = (ai * 2 * Math.PI / numArms) + rand.m_188501_() * 0.5;
                int armLen = 3 + rand.m_188503_(4);
                int prevAx = bx + (int)Math.round(platR * Math.cos(armAngle));
                int prevAy = wy;
                int prevAz = bz + (int)Math.round(platR * Math.sin(armAngle));
                // Check if arm lands in collapsed sector; skip if so
                double armPhase = Math.atan2(prevAz - bz, prevAx - bx);
                double armDiff = ((armPhase - platCollapseStart) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI);
                // An arm rooted inside the collapsed sector is dropped whole, so no arm hangs off
                // the missing arc.
                if (armDiff < platCollapseSpan) continue;

                for (int step = 1; step <= armLen; step++) {
                    float t = (float) step / armLen;
                    int ax = bx + (int)Math.round((platR + step) * Math.cos(armAngle));
                    int az = bz + (int)Math.round((platR + step) * Math.sin(armAngle));
                    // The droop is 3·t² truncated; e.g. armLen 4 gives drops of 0, 0, 1 and 3 at
                    // steps 1 to 4.
                    int ay = wy - (int)(3 * t * t); // slight downward droop
                    if (ay >= 319) continue;
                    // Broken tips toward end
                    float breakChance = t > 0.6f ? (t-0.6f) * 2.5f : 0f;
                    // Past t = 0.6 a step breaks with chance (t - 0.6) × 2.5, which comes close to
                    // 1 at the tip. A broken step still moves the previous point forward, so the
                    // next segment starts past the gap instead of bridging it.
                    if (rand.m_188501_() < breakChance) { prevAx=ax; prevAy=ay; prevAz=az; continue; }

                    BlockState bs = rand.m_188499_() ? QSMTH : POLA;
                    int finalAx = ax, finalAy = ay, finalAz = az;
                    // Each segment joins the previous point to the current one, so unbroken steps
                    // form a continuous arm; writes go through SafeGen.setBlockIfAir with bx and
                    // bz passed along.
                    placed |= fillLine(level, bx, bz, mp, prevAx, prevAy, prevAz, finalAx, finalAy, finalAz, bs);
                    // Second layer one block up
                    BlockState bs2 = rand.m_188503_(3) == 0 ? CRACK : WCON;
                    // A second segment one block higher, CRACK one time in three and otherwise
                    // WCON, makes the arm two blocks tall.
                    placed |= fillLine(level, bx, bz, mp, prevAx, prevAy+1, prevAz, finalAx, finalAy+1, finalAz, bs2);
                    prevAx = ax; prevAy = ay; prevAz = az;
                }
            }
        }

        return placed;
    }

    /** DDA line fill between two 3D points. */
    private static boolean fillLine(WorldGenLevel level, int ox, int oz,
                                    BlockPos.MutableBlockPos mp,
                                    int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        // The step count is the largest axis difference, so each step moves at most one block on
        // every axis and the line has no gaps; e.g. (0,0,0) to (3,1,-2) gives 3 steps at t = 0,
        // 1/3, 2/3 and 1. Equal endpoints give 0 steps and a single write.
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float) s / steps;
            int wx = Math.round(x0 + (x1-x0)*t);
            int wy = Math.round(y0 + (y1-y0)*t);
            int wz = Math.round(z0 + (z1-z0)*t);
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, wx, wy, wz, bs);
        }
        return placed;
    }

    private static BlockState pickSpireBlock(RandomSource rand, int dx, int dz, int r, int dy) {
        // Edge cells form the outermost ring, (r-1)² < d² ≤ r², and are CRACK one time in four,
        // otherwise QSMTH.
        boolean isEdge = dx*dx + dz*dz > (r-1)*(r-1);
        if (isEdge) {
            return rand.m_188503_(4) == 0 ? CRACK : QSMTH;
        }
        // Interior: weighted mix of the spire materials
        if (Math.abs(Math.abs(dx)-r) > 0 && Math.abs(Math.abs(dz)-r) > 0) {
            // Of the eight roll values, 0–2 give QSMTH, 3–4 POLA, 5–6 LGCON and 7 WCON.
            int roll = rand.m_188503_(8);
            return roll < 3 ? QSMTH : roll < 5 ? POLA : roll < 7 ? LGCON : WCON;
        }
        return QPIL;
    }
}
