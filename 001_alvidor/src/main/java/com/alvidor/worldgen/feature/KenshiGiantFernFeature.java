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
 * <b>Giant Fern Feature</b>.
 *
 * <p>Places a single giant fern built from stalk, leaf and hanging vine blocks.
 *
 * <p>Structure: fronds radiating up and outward from a common base.
 * Each frond is an arched sweep of stalk blocks with side leaf pinnae and
 * occasional hanging vines near the tip.
 */
public final class KenshiGiantFernFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState STALK   = Blocks.f_50007_.m_49966_();
    private static final BlockState PINNA   = Blocks.f_152544_.m_49966_();
    private static final BlockState PINNA2  = Blocks.f_220834_.m_49966_();
    private static final BlockState VINE_B  = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T  = Blocks.f_152538_.m_49966_();
    private static final BlockState BASE    = Blocks.f_220843_.m_49966_();

    public KenshiGiantFernFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiGiantFernFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
            int bx, int baseY, int bz) {

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int numFronds = 6 + rand.m_188503_(5); // 6-10 big fronds

        for (int fi = 0; fi < numFronds; fi++) {
            // Fronds are evenly spaced around the base, each turned by a random extra angle below
            // 0.4 rad.
            double frondAngle = (2 * Math.PI * fi / numFronds) + rand.m_188501_() * 0.4;
            int frondLen = 8 + rand.m_188503_(14);         // 8-21 block long fronds
            double tiltH = 0.55 + rand.m_188501_() * 0.35;  // more horizontal: 0.55-0.9
            double tiltUp = 0.75 + rand.m_188501_() * 0.4;  // arch up: 0.75-1.15

            // step stops at frondLen - 1, so t stays below 1 and the exact tip point is never
            // placed.
            for (int step = 0; step < frondLen; step++) {
                float t = (float) step / frondLen; // 0 at base, 1 at tip

                // Natural arch: rise fast then level out, with subtle droop at tip
                double curveX = Math.cos(frondAngle) * tiltH * frondLen * t * t;
                double curveZ = Math.sin(frondAngle) * tiltH * frondLen * t * t;
                // Height peaks near t 0.56 at about 0.63 of the scale, and ends near 0.25 of the
                // scale, which is the droop. Example: frondLen 20, tiltUp 1.0 gives a peak of
                // about 7 and a tip of about 4.
                double curveY = frondLen * tiltUp * 0.55 * (2 * t * (1 - t) + t * 0.25);

                // Outward distance grows with t squared, so near the tip consecutive stalk points
                // can be more than a block apart. Example: frondLen 21, tiltH 0.9 moves about 1.7
                // blocks between the last two steps.
                int wx = bx + (int) Math.round(curveX);
                int wy = baseY + (int) Math.round(curveY);
                int wz = bz + (int) Math.round(curveZ);

                // The rest of the frond is abandoned once a point reaches 319.
                if (wy >= 319) break;

                mp.m_122178_(wx, wy, wz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, STALK, 2);
                    placed = true;
                }

                // Side pinnae — leaf segments on both sides at every other step
                if (step % 2 == 1 && step < frondLen - 2) {
                    // Pinnae grow on odd steps, skip the last two steps, and run perpendicular to
                    // the frond's heading on both sides.
                    double perpAngle = frondAngle + Math.PI / 2;
                    // Example: frondLen 20 at step 1 (t 0.05) gives 1 + (int) 4.275 = 5. Near the
                    // tip it shrinks to 1.
                    int pinLen = 1 + (int) ((1 - t) * 4.5);  // widest at base
                    for (int side = -1; side <= 1; side += 2) {
                        for (int p = 1; p <= pinLen; p++) {
                            int px = wx + (int) Math.round(p * side * Math.cos(perpAngle));
                            int pz = wz + (int) Math.round(p * side * Math.sin(perpAngle));
                            // Integer division drops the leaf by one block from p 3 onward.
                            int py = wy - p / 3;  // slight downward drape
                            // The lower bound comes from the level, so leaves never go below its
                            // minimum height.
                            if (py < 319 && py >= level.m_141937_()) {
                                mp.m_122178_(px, py, pz);
                                if (level.m_8055_(mp).m_60795_()) {
                                    BlockState leaf = rand.m_188503_(3) == 0 ? PINNA2 : PINNA;
                                    level.m_7731_(mp, leaf, 2);
                                    placed = true;
                                }
                            }
                        }
                    }
                }

                // Hanging vines along the outer quarter of fronds
                if (t > 0.75f && rand.m_188503_(3) == 0) {
                    // Beyond t 0.75, each step has a 1-in-3 chance of a vine of 1 to 4 blocks
                    // hanging from the stalk point.
                    int hangLen = 1 + rand.m_188503_(4);
                    for (int h = 1; h <= hangLen; h++) {
                        mp.m_122178_(wx, wy - h, wz);
                        // A vine stops at the first non-air block. If it stops early, no VINE_T
                        // end is placed.
                        if (!level.m_8055_(mp).m_60795_()) break;
                        BlockState vine = (h < hangLen) ? VINE_B : VINE_T;
                        level.m_7731_(mp, vine, 2);
                        placed = true;
                    }
                }
            }
        }

        // Base patch around the fern's foot
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // About 1 in 4 cells of the 5 by 5 patch are left bare. Fronds are placed first, so
            // the centre cell already holds the step-0 stalk and keeps it.
            if (rand.m_188503_(4) == 0) continue;
            mp.m_122178_(bx + dx, baseY, bz + dz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, BASE, 2);
                placed = true;
            }
        }

        return placed;
    }
}
