/*
 * Carves an impact crater into the terrain at a feature origin: a bowl dug column by column from
 * the world-surface heightmap, a raised ring of blocks around its edge, and a scatter of small
 * piles thrown outward. The placement hook passes spawnAt to SafeGen.surfacePlace, and spawnAt can
 * also be called directly with an explicit position. All three stages draw from one RandomSource
 * in a fixed order, so the same random sequence gives the same crater shape. A shared flag records
 * whether any block changed, and blocks of type f_50752_ are left in place by every stage.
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

public final class KenshiCraterFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BASALT    = Blocks.f_50137_.m_49966_();
    private static final BlockState BLKSTONE  = Blocks.f_50730_.m_49966_();
    private static final BlockState CDIRT     = Blocks.f_50546_.m_49966_();
    private static final BlockState STONE     = Blocks.f_50069_.m_49966_();

    public KenshiCraterFeature(Codec<NoneFeatureConfiguration> cfg) { super(cfg); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiCraterFeature::spawnAt);
    }

    /**
     * Returns true when at least one block was set. baseY is not read, because each column takes
     * its height from the heightmap instead.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // === BOWL SHAPE ===
        int craterR  = 7 + rand.m_188503_(7);   // radius 7–13
        int depth    = 4 + rand.m_188503_(9);    // depth 4–12 blocks

        // Impact direction for asymmetry
        double impactAngle = rand.m_188500_() * Math.PI * 2.0;
        // The cosine and sine of the impact direction are cached once, so each column can project
        // its offset onto that direction.
        double cosIA = Math.cos(impactAngle);
        double sinIA = Math.sin(impactAngle);

        // === FILL BOWL ===
        for (int dx = -craterR; dx <= craterR; dx++) {
            for (int dz = -craterR; dz <= craterR; dz++) {
                double dist = Math.sqrt((double)dx*dx + (double)dz*dz);
                // Only columns within the circle of radius craterR are dug, so the corners of the
                // square loop are skipped.
                if (dist > craterR) continue;

                int colX = bx + dx, colZ = bz + dz;
                int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, colX, colZ);

                // Asymmetric depth: deeper on the "impact side"
                double dotImpact = (dx * cosIA + dz * sinIA) / craterR; // -1 to 1
                double asymFactor = 1.0 + 0.4 * dotImpact; // slightly deeper on impact side

                // Linear depth profile: shallow at edge, deep at center
                int colDepth = (int)(depth * (1.0 - dist / craterR) * asymFactor);
                colDepth = Math.max(0, colDepth);

                // Dig down
                for (int dy = 0; dy < colDepth; dy++) {
                    int wy = surfY - dy;
                    // Heights above 318 and below the level's minimum height are skipped rather
                    // than ending the loop.
                    if (wy >= 319 || wy < level.m_141937_()) continue;
                    mp.m_122178_(colX, wy, colZ);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                        placed = true;
                    }
                }

                // Fill floor: basalt or blackstone at crater bottom
                int bottomY = surfY - colDepth;
                if (bottomY >= 0 && bottomY < 319 && colDepth > 0) {
                    mp.m_122178_(colX, bottomY, colZ);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, rand.m_188499_() ? BASALT : BLKSTONE, 2);
                        placed = true;
                    }
                }
            }
        }

        // === RIM (small raised ring around the bowl edge) ===
        int rimH = 2 + rand.m_188503_(2);
        for (int dx = -(craterR + 2); dx <= craterR + 2; dx++) {
            for (int dz = -(craterR + 2); dz <= craterR + 2; dz++) {
                double dist = Math.sqrt((double)dx*dx + (double)dz*dz);
                // Only place rim in a band around the crater edge
                if (dist < craterR - 1 || dist > craterR + 2) continue;

                int colX = bx + dx, colZ = bz + dz;
                int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, colX, colZ);

                // Height falls off linearly with distance from the edge: with rimH 3, a column at
                // exactly craterR gets 3 and one at craterR + 2 gets 0.
                int rimHeight = (int)(rimH * (1.0 - Math.abs(dist - craterR) / 2.0));
                rimHeight = Math.max(0, rimHeight);

                // Starting at dy -1 also overwrites the top terrain block. With rimHeight 3 this
                // places three blocks, from one below the surface to one above it; rimHeight 0
                // places nothing.
                for (int dy = -1; dy <= rimHeight - 2; dy++) {
                    int wy = surfY + dy;
                    if (wy >= 319) break;
                    mp.m_122178_(colX, wy, colZ);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, rand.m_188503_(3) == 0 ? BASALT : STONE, 2);
                        placed = true;
                    }
                }
            }
        }

        // === EJECTA BLOCKS SCATTERED AROUND CENTER ===
        // Sparse coarse dirt / stone blocks scattered in a ring just outside the crater
        int ejectaCount = 30 + rand.m_188503_(50);
        for (int ei = 0; ei < ejectaCount; ei++) {
            // The random value lies in [0, 1), so spread covers about -0.21π to 0.49π. Throws
            // therefore land mostly on one side of the impact angle rather than evenly around it.
            double spread = (rand.m_188500_() - 0.3) * Math.PI * 0.7; // skew toward impact direction
            double ejectaDir = impactAngle + spread;
            // Ejecta land one to five blocks beyond the crater radius. The int casts below
            // truncate toward zero.
            double ejectaDist = craterR + 1 + rand.m_188500_() * 4.0;

            int ex = bx + (int)(ejectaDist * Math.cos(ejectaDir));
            int ez = bz + (int)(ejectaDist * Math.sin(ejectaDir));
            int ey = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ex, ez);

            // Place 1–3 blocks in a small pile
            int pile = 1 + rand.m_188503_(3);
            for (int dy = 0; dy < pile; dy++) {
                int wy = ey + dy;
                if (wy >= 319) break;
                mp.m_122178_(ex, wy, ez);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    int r3 = rand.m_188503_(3);
                    // Each pile block is an independent one-in-three pick among CDIRT, STONE and
                    // BASALT.
                    level.m_7731_(mp, r3 == 0 ? CDIRT : (r3 == 1 ? STONE : BASALT), 2);
                    placed = true;
                }
            }
        }

        return placed;
    }
}
