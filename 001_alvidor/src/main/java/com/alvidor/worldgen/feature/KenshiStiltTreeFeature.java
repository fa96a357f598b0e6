/*
 * Builds one tree on curved stilt roots around the anchor (bx, baseY, bz) and reports whether it
 * placed any block. The trunk base is raised a random clearance above baseY. Several quadratic
 * Bézier roots are traced from the trunk base down to ground points around it, and fillLine joins
 * each pair of consecutive samples. The straight trunk, an ellipsoid crown centred on the trunk
 * top, and vines follow in that order. The crown must come before the vines, because the vine pass
 * hangs each vine under solid blocks it finds near the crown.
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
 * Stilt Tree — a trunk perched on long curved stilt roots, with a rounded
 * crown and hanging vines. Curved root polylines (not straight lines) give
 * it a leaning character.
 */
public final class KenshiStiltTreeFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Root materials: one root segment in three and one crown block in four use MROOT instead of
     * the main material.
     */
    private static final BlockState ROOT = Blocks.f_220833_.m_49966_();
    private static final BlockState MROOT = Blocks.f_220834_.m_49966_();
    private static final BlockState TRUNK = Blocks.f_220837_.m_49966_();
    private static final BlockState CANOPY = Blocks.f_152544_.m_49966_();
    /**
     * VINE_B fills the body of each vine; VINE_T goes only on the last block of a vine that
     * reaches its full length.
     */
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();

    public KenshiStiltTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // spawnAt is passed as the generator, and SafeGen.surfacePlace decides which base position
        // and random source it receives.
        return SafeGen.surfacePlace(ctx, KenshiStiltTreeFeature::spawnAt);
    }

    /**
     * Every random draw happens in a fixed order, so adding or removing a draw changes every tree
     * produced from the same seed.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Clearance is 3..6 and the trunk height is 7..16. For example, baseY 64 with clearance 5
        // and height 10 gives trunkBase 69 and trunkTop 79.
        int clearance = 3 + rand.m_188503_(4);
        int trunkBase = baseY + clearance;
        int trunkH = 7 + rand.m_188503_(10);
        int trunkTop = trunkBase + trunkH;

        // --- Stilt roots: curved polylines from the trunk base down to the
        //     ground, spread around the trunk at slightly jittered angles.
        int numRoots = 5 + rand.m_188503_(4);
        // The ground landing radius is 4..8. The Bézier control point sits at 1.8× this radius, so
        // each root bows out past the point where it lands.
        int spread = 4 + rand.m_188503_(5);
        for (int ri = 0; ri < numRoots; ri++) {
            // Roots are spaced evenly plus up to 0.35 rad of jitter; six roots start 60° apart.
            double angle = (ri * 2 * Math.PI / numRoots) + rand.m_188501_() * 0.35;
            int gx = bx + (int)Math.round(spread * Math.cos(angle));
            int gz = bz + (int)Math.round(spread * Math.sin(angle));
            // The root ends at the heightmap height of its landing column, so roots follow uneven
            // ground.
            int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, gx, gz);
            // Bezier: start at the trunk, bow outward to a control point, end at ground.
            double ctrlX = bx + spread * 1.8 * Math.cos(angle);
            // The control point is only 0.35×clearance above baseY, below trunkBase, so the root
            // drops steeply near the trunk before sweeping out. Clearance 5 puts it 1.75 blocks
            // above baseY.
            double ctrlY = baseY + clearance * 0.35;
            double ctrlZ = bz + spread * 1.8 * Math.sin(angle);
            // The curve gets at least 30 samples; spread 8 gives 32.
            int steps = Math.max(spread * 4, 30);
            // The first segment starts at the trunk base, so at step 0 it has zero length and
            // fillLine places a single block.
            int px = bx, py = trunkBase, pz = bz;
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps;
                float u = 1f - t;
                // B(t) = u²·P0 + 2tu·C + t²·P1 gives the trunk base at t=0 and the ground point at
                // t=1.
                int wx = (int)Math.round(u * u * bx + 2 * t * u * ctrlX + t * t * gx);
                int wy = (int)Math.round(u * u * trunkBase + 2 * t * u * ctrlY + t * t * groundY);
                int wz = (int)Math.round(u * u * bz + 2 * t * u * ctrlZ + t * t * gz);
                // After rounding, consecutive samples can be several blocks apart, so fillLine
                // bridges the gap. The material is drawn once per segment.
                placed |= fillLine(level, mp, px, py, pz, wx, wy, wz,
                        rand.m_188503_(3) == 0 ? MROOT : ROOT);
                // Near the trunk, a sideways stub thickens the root so the
                // roots visibly meet the trunk base.
                if (t < 0.18f) {
                    // The offset (sin a, −cos a) is perpendicular to the root's outward direction.
                    // For example, angle 0 adds the stub one block toward −z.
                    int sx = wx + (int)Math.round(Math.sin(angle));
                    int sz = wz + (int)Math.round(-Math.cos(angle));
                    if (wy >= 0 && wy < 319) {
                        mp.m_122178_(sx, wy, sz);
                        if (level.m_8055_(mp).m_60795_()
                                || level.m_8055_(mp).m_60713_(Blocks.f_49990_)) {
                            level.m_7731_(mp, ROOT, 2);
                            placed = true;
                        }
                    }
                }
                // Carrying the last sample forward makes each segment start where the previous one
                // ended, which keeps the root connected.
                px = wx; py = wy; pz = wz;
            }
        }

        // --- Trunk: a single straight spine into the canopy.
        for (int dy = 0; dy <= trunkH; dy++) {
            int wy = trunkBase + dy;
            // Break rather than continue here: every later dy is higher, so it would also be out
            // of range.
            if (wy >= 319) break;
            mp.m_122178_(bx, wy, bz);
            // The trunk fills only air, so any block already in the spine leaves a gap.
            if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, TRUNK, 2); placed = true; }
        }

        // --- Crown: a rounded, slightly flattened canopy blob on top of the trunk. ---
        int capR = 5 + rand.m_188503_(5);
        // The crown radius is 5..9.
        int capY = trunkTop + 0;
        for (int dx = -capR; dx <= capR; dx++)
            for (int dz = -capR; dz <= capR; dz++) {
                double d2 = dx * dx + dz * dz;
                if (d2 > capR * capR) continue;
                for (int dy = -1; dy <= 3; dy++) {
                    double rd = Math.sqrt(d2) / capR;
                    // This is an ellipsoid with a vertical semi-axis of 4, over dy −1..3. With
                    // capR 5 and dx 4, rd² = 0.64: dy 2 adds 0.25 and is kept, while dy 3 adds
                    // 0.5625 and is skipped.
                    if (rd * rd + (dy / 4.0) * (dy / 4.0) > 1.0) continue;
                    // One candidate in five is dropped. The draw happens before the height check,
                    // so the sequence of draws stays the same near the top limit.
                    if (rand.m_188503_(5) == 0) continue; // leave gaps in the canopy
                    int wy = capY + dy;
                    if (wy >= 319) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, rand.m_188503_(4) == 0 ? MROOT : CANOPY, 2);
                        placed = true;
                    }
                }
            }

        // --- Hanging vines: curtains from the canopy underside. ---
        int vineCount = 14 + rand.m_188503_(12);
        for (int i = 0; i < vineCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // The radius is below capR−1, so each vine column lies inside the crown disc.
            double r = rand.m_188500_() * (capR - 1);
            int hx = bx + (int)(r * Math.cos(a));
            int hz = bz + (int)(r * Math.sin(a));
            int solidY = -1;
            // The scan runs from 5 below to 3 above capY. The first block found is the anchor the
            // vine hangs under.
            for (int sy = capY - 5; sy <= capY + 3; sy++) {
                // Scanning upward means the anchor is the lowest solid block in the range,
                // typically the crown's dy −1 layer.
                if (level.m_8055_(new BlockPos(hx, sy, hz)).m_280296_()) { solidY = sy; break; }
            }
            if (solidY < 0) continue;
            // Vines are 2..8 long. A vine stops at the first non-air block, and then it has no
            // VINE_T tip.
            int hangLen = 2 + rand.m_188503_(7);
            for (int h = 1; h <= hangLen; h++) {
                mp.m_122178_(hx, solidY - h, hz);
                if (!level.m_8055_(mp).m_60795_()) break;
                level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                placed = true;
            }
        }

        return placed;
    }

    /** Blocky interpolated line, used for the root polylines. */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        // The step count is the largest axis delta, so each sample moves at most one block per
        // axis. For example, (0,0,0)→(3,1,0) takes 3 steps and 4 samples.
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0), dz = Math.abs(z1 - z0);
        int steps = Math.max(dx, Math.max(dy, dz));
        if (steps == 0) {
            mp.m_122178_(x0, y0, z0);
            var cur = level.m_8055_(mp);
            // For a zero-length line, one block is placed if it is in 0..318 and is air or the one
            // other listed block.
            if (y0 >= 0 && y0 < 319 && (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_))) {
                level.m_7731_(mp, bs, 2); return true;
            }
            return false;
        }
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            // Samples outside the height range are skipped, but the rest of the line is still
            // drawn.
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx, wy, wz);
            var cur = level.m_8055_(mp);
            // Only air or the one listed block is replaced. The method returns true if at least
            // one sample was written.
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) { level.m_7731_(mp, bs, 2); placed = true; }
        }
        return placed;
    }
}
