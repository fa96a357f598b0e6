/*
 * Builds one large plated structure sunk partly into the ground, picking an arm, a leg or a torso
 * with equal odds. Placement from a feature context goes through SafeGen.surfacePlace with spawnAt
 * as the callback. Arm and leg chain primitives: segment sweeps a horizontal disc up one layer per
 * step while drifting sideways, joint fills a ball where two pieces meet, and segmentSphere sweeps
 * a ball along any direction for fingers; the torso stacks square shell rings itself. Each builder
 * owns one MutableBlockPos that it lends to the primitives and ORs their results into placed.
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
 * Kenshi: huge derelict pre-Unification robot limb/carcass fused into the terrain.
 */
public final class KenshiGiantRobotLimbFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * hull() chooses among six of these by weight, while FRAME and CABLE go into segment
     * interiors, torso ribs and hanging cables.
     */
    private static final BlockState PLATE  = Blocks.f_152504_.m_49966_();
    private static final BlockState WEATH  = Blocks.f_152502_.m_49966_();
    private static final BlockState OXID   = Blocks.f_152501_.m_49966_();
    private static final BlockState EXPOS  = Blocks.f_152503_.m_49966_();
    private static final BlockState DARK   = Blocks.f_152555_.m_49966_();
    private static final BlockState CHIS   = Blocks.f_152593_.m_49966_();
    private static final BlockState FRAME  = Blocks.f_50183_.m_49966_();
    private static final BlockState CABLE  = Blocks.f_50184_.m_49966_();
    private static final BlockState RIRON  = Blocks.f_50075_.m_49966_();

    public KenshiGiantRobotLimbFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiGiantRobotLimbFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        return switch (rand.m_188503_(3)) {
            case 0  -> placeArm(level, rand, bx, baseY, bz);
            case 1  -> placeLeg(level, rand, bx, baseY, bz);
            default -> placeTorso(level, rand, bx, baseY, bz);
        };
    }

    // ── Materials ───────────────────────────────────────────────────────────────
    private static BlockState hull(RandomSource rand) {
        // Weights out of 20: PLATE 7, WEATH 5, OXID 3, DARK 2, EXPOS 2, RIRON 1.
        int r = rand.m_188503_(20);
        if (r < 7)  return PLATE;
        if (r < 12) return WEATH;
        if (r < 15) return OXID;
        if (r < 17) return DARK;
        if (r < 19) return EXPOS;
        return RIRON;
    }

    // ── Primitives ──────────────────────────────────────────────────────────────
    private static boolean segment(WorldGenLevel level, RandomSource rand,
                                   BlockPos.MutableBlockPos mp, int sx, int sy, int sz,
                                   int len, int r, double tx, double tz) {
        // Stacks discs of radius r, one per layer, with the centre drifting tx and tz per layer;
        // cells holding Blocks.f_50752_ are kept and all others overwritten. Since cy only rises,
        // the first layer at 319 or above ends the whole sweep.
        boolean placed = false;
        for (int step = 0; step <= len; step++) {
            int cx = sx + (int) Math.round(step * tx);
            int cy = sy + step;
            int cz = sz + (int) Math.round(step * tz);
            if (cy >= 319) break;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r) continue;
                    mp.m_122178_(cx + dx, cy, cz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    // Cells outside radius r − 1 are skin; for r = 3 that is d² from 5 to 9. With
                    // r at most 1 everything is skin, so thin segments get no FRAME or CABLE;
                    // inner cells get one of them one time in three.
                    boolean edge = (dx * dx + dz * dz > (r - 1) * (r - 1)) || r <= 1;
                    BlockState bs;
                    if (!edge && rand.m_188503_(3) == 0) bs = rand.m_188499_() ? FRAME : CABLE;
                    else bs = hull(rand);
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /** Sweeps a solid sphere of radius r along a 3D direction. */
    private static boolean segmentSphere(WorldGenLevel level, RandomSource rand,
                                         BlockPos.MutableBlockPos mp, int sx, int sy, int sz,
                                         int len, int r, double dx, double dy, double dz) {
        // The centre may move downward here, so out-of-range layers are skipped with continue
        // instead of ending the sweep, and the floor is 0. Each step stamps a whole ball, so
        // neighbouring steps overlap.
        boolean placed = false;
        for (int step = 0; step <= len; step++) {
            int cx = sx + (int) Math.round(step * dx);
            int cy = sy + (int) Math.round(step * dy);
            int cz = sz + (int) Math.round(step * dz);
            if (cy >= 319 || cy < 0) continue;
            for (int bx = -r; bx <= r; bx++) {
                for (int by = -r; by <= r; by++) {
                    for (int bz = -r; bz <= r; bz++) {
                        if (bx * bx + by * by + bz * bz > r * r) continue;
                        int wy = cy + by;
                        if (wy >= 319 || wy < 0) continue;
                        mp.m_122178_(cx + bx, wy, cz + bz);
                        if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                        level.m_7731_(mp, hull(rand), 2);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    private static boolean joint(WorldGenLevel level, RandomSource rand,
                                 BlockPos.MutableBlockPos mp, int cx, int cy, int cz, int r) {
        // Solid ball of radius r, placed where two segments meet.
        boolean placed = false;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    int wy = cy + dy;
                    if (wy >= 319 || wy < 0) continue;
                    mp.m_122178_(cx + dx, wy, cz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    level.m_7731_(mp, hull(rand), 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    // ── Arm: foreshaft → elbow → forearm → wrist/palm → 4 fingers + thumb ───────
    private static boolean placeArm(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Burial is 3–8 and foreLen is burial plus 5–9, so the elbow lands 5–9 layers above baseY;
        // arm radius is 2 or 3.
        int burial = 3 + rand.m_188503_(6);
        int startY = baseY - burial;
        int armR   = 2 + rand.m_188503_(2);

        double leanAngle = rand.m_188500_() * 2 * Math.PI;
        // Sideways drift per layer toward leanAngle; at 0.3 a 10-layer shaft ends 3 blocks over.
        double leanPerStep = 0.15 + rand.m_188501_() * 0.25;
        double lx = leanPerStep * Math.cos(leanAngle);
        double lz = leanPerStep * Math.sin(leanAngle);

        // Foreshaft up to the elbow.
        int foreLen = burial + 5 + rand.m_188503_(5);
        placed |= segment(level, rand, mp, bx, startY, bz, foreLen, armR, lx, lz);
        // Same rounding as segment's last step (step = foreLen), so the joint is centred on the
        // top disc.
        int elbowX = bx + (int) Math.round(foreLen * lx);
        int elbowY = startY + foreLen;
        int elbowZ = bz + (int) Math.round(foreLen * lz);
        placed |= joint(level, rand, mp, elbowX, elbowY, elbowZ, armR + 1);

        // Forearm bends off at the elbow.
        double ua = leanAngle + (rand.m_188499_() ? 0.7 : -0.7);
        // The forearm turns 0.7 radians left or right of the shaft's heading.
        double lx2 = 0.15 + rand.m_188501_() * 0.2;
        int upperLen = 6 + rand.m_188503_(5);
        placed |= segment(level, rand, mp, elbowX, elbowY, elbowZ, upperLen, armR, lx2 * Math.cos(ua), lx2 * Math.sin(ua));
        int wristX = elbowX + (int) Math.round(upperLen * lx2 * Math.cos(ua));
        int wristY = elbowY + upperLen;
        int wristZ = elbowZ + (int) Math.round(upperLen * lx2 * Math.sin(ua));
        placed |= joint(level, rand, mp, wristX, wristY, wristZ, armR + 1);

        // Palm disk at the wrist.
        int palmR = armR + 2;
        // The palm is one flat disc, two blocks wider than the arm, lying in the wrist's layer.
        for (int dx = -palmR; dx <= palmR; dx++) {
            for (int dz = -palmR; dz <= palmR; dz++) {
                if (dx * dx + dz * dz > palmR * palmR) continue;
                mp.m_122178_(wristX + dx, wristY, wristZ + dz);
                if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                level.m_7731_(mp, hull(rand), 2);
                placed = true;
            }
        }

        // 4 fingers fanning out from the palm, each swept as a sphere segment.
        int fingerLen = 4 + rand.m_188503_(3);
        double[] fanOffsets = {-0.5, -0.17, 0.17, 0.5}; // radians off ua
        for (int fi = 0; fi < 4; fi++) {
            double fa = ua + fanOffsets[fi];
            // The outer two fingers are 2 shorter; each starts palmR − 1 out from the wrist centre
            // along its own angle. With fingerLen at most 6, step × −0.07 never passes −0.42 and
            // rounds to 0, so fingers stay in the wrist layer.
            int fLen = fingerLen + ((fi == 0 || fi == 3) ? -2 : 0);
            int fsx = wristX + (int) Math.round((palmR - 1) * Math.cos(fa));
            int fsz = wristZ + (int) Math.round((palmR - 1) * Math.sin(fa));
            double fdx = Math.cos(fa), fdy = -0.07, fdz = Math.sin(fa);
            placed |= segmentSphere(level, rand, mp, fsx, wristY, fsz, fLen, 1, fdx, fdy, fdz);
        }

        // Thumb — offset sideways and angled across the fingers.
        double thumbAngle = ua - 1.3;
        // The thumb heads 1.3 radians off the forearm, starts on the palm rim one layer below the
        // wrist, runs level and is 2 shorter than fingerLen.
        int tsx = wristX + (int) Math.round(palmR * Math.cos(thumbAngle));
        int tsz = wristZ + (int) Math.round(palmR * Math.sin(thumbAngle));
        placed |= segmentSphere(level, rand, mp, tsx, wristY - 1, tsz, fingerLen - 2, 1,
                Math.cos(thumbAngle), 0.0, Math.sin(thumbAngle));

        return placed;
    }

    // ── Leg: thigh → knee → shin → foot pad ─────────────────────────────────────
    private static boolean placeLeg(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Burial 5–12 and thighLen is burial plus 7–12, so the knee sits 7–12 layers above baseY;
        // leg radius is 3 or 4.
        int burial = 5 + rand.m_188503_(8);
        int startY = baseY - burial;
        int legR   = 3 + rand.m_188503_(2);

        // Thigh rises from below the surface, bending at the knee.
        double leanAngle = rand.m_188500_() * 2 * Math.PI;
        // lx and lz each draw their own magnitude, so the real drift direction can stray from
        // leanAngle.
        double lx = (0.18 + rand.m_188501_() * 0.22) * Math.cos(leanAngle);
        double lz = (0.18 + rand.m_188501_() * 0.22) * Math.sin(leanAngle);
        int thighLen = burial + 7 + rand.m_188503_(6);
        placed |= segment(level, rand, mp, bx, startY, bz, thighLen, legR, lx, lz);
        int kx = bx + (int) Math.round(thighLen * lx);
        int ky = startY + thighLen;
        int kz = bz + (int) Math.round(thighLen * lz);
        placed |= joint(level, rand, mp, kx, ky, kz, legR + 1);

        // The shin heading is leanAngle plus π times 0.3 plus a random share of 0.4; the shin is
        // one block thinner than the thigh and drifts 0.22 per layer.
        double shinAngle = leanAngle + Math.PI * (0.3 + rand.m_188501_() * 0.4);
        int shinLen = 6 + rand.m_188503_(5);
        double sx = 0.22 * Math.cos(shinAngle), sz = 0.22 * Math.sin(shinAngle);
        placed |= segment(level, rand, mp, kx, ky, kz, shinLen, legR - 1, sx, sz);
        int footX = kx + (int) Math.round(shinLen * sx);
        int footY = ky + shinLen;
        int footZ = kz + (int) Math.round(shinLen * sz);

        // Foot pad — wide flat slab at the end of the shin.
        if (footY < 319) {
            int fr = legR + 2;
            for (int dx = -fr; dx <= fr; dx++) {
                for (int dz = -fr; dz <= fr; dz++) {
                    // The +2 slack widens the disc: with fr = 5 the cell at (5, 1) has d² = 26 and
                    // is kept, though it lies outside a strict radius-5 circle.
                    if (dx * dx + dz * dz > fr * fr + 2) continue;
                    mp.m_122178_(footX + dx, footY, footZ + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    level.m_7731_(mp, hull(rand), 2);
                    placed = true;
                }
            }
        }

        return placed;
    }

    // ── Torso: large pod/carcass shell, partly buried, with ribs + cables ───────
    private static boolean placeTorso(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Burial 3–7, half-width 4–8 (a 9 to 17 block square) and 10–18 layers above baseY.
        int burial = 3 + rand.m_188503_(5);
        int startY = baseY - burial;
        int torsoW = 4 + rand.m_188503_(5);
        int torsoH = 10 + rand.m_188503_(9);

        double leanAngle = rand.m_188500_() * 2 * Math.PI;
        double leanPerStep = rand.m_188501_() * 0.4;

        for (int dy = -burial; dy < torsoH; dy++) {
            // t is 0 at the lowest buried layer and stays below 1 at the top. The centre offset
            // scales with dy, so buried layers shift opposite to the exposed lean.
            float t = (float) (dy + burial) / (torsoH + burial); // 0 bottom .. 1 top
            // Lean with height.
            int cx = bx + (int) Math.round(dy * leanPerStep * Math.cos(leanAngle));
            int cz = bz + (int) Math.round(dy * leanPerStep * Math.sin(leanAngle));
            int wy = baseY + dy;
            if (wy < level.m_141937_() || wy >= 319) continue;

            // Shell ring at the edge, hollow interior braced by ribs; plating breaks up towards the top.
            float damage = t > 0.6f ? (t - 0.6f) * 2.8f : 0f;
            // damage is 0 up to t 0.6 and rises 2.8 per unit of t, reaching 0.98 at t 0.95; a ring
            // cell is skipped when a random float falls below it, and also one time in seven at
            // any height.
            for (int dx = -torsoW; dx <= torsoW; dx++) {
                for (int dz = -torsoW; dz <= torsoW; dz++) {
                    boolean ring = Math.abs(dx) == torsoW || Math.abs(dz) == torsoW;
                    if (!ring) {
                        // interior: a few "rib" braces instead of solid fill
                        if ((dy % 4 == 0) && (dx == 0 || dz == 0)) {
                            // Ribs form a plus-shaped FRAME cross on every layer with dy divisible
                            // by 4, negatives like −4 included, only into cells passing m_60795_.
                            mp.m_122178_(cx + dx, wy, cz + dz);
                            if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, FRAME, 2); placed = true; }
                        }
                        continue;
                    }
                    if (rand.m_188501_() < damage || rand.m_188503_(7) == 0) continue; // breach / missing plating
                    mp.m_122178_(cx + dx, wy, cz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    level.m_7731_(mp, hull(rand), 2);
                    placed = true;
                }
            }

            // Cables hanging down the shell sides above ground.
            if (dy > 0 && rand.m_188503_(7) == 0) {
                // The cable takes the +x or −x face at the layer's centre z and hangs from the
                // layer below, at most 9 blocks, stopping at the first cell failing m_60795_, at
                // once if the shell below is intact.
                int csx = cx + (rand.m_188499_() ? torsoW : -torsoW);
                for (int c = 1; c <= 3 + rand.m_188503_(7); c++) {
                    mp.m_122178_(csx, wy - c, cz);
                    if (!level.m_8055_(mp).m_60795_()) break;
                    level.m_7731_(mp, CABLE, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }
}
