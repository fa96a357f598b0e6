/*
 * Cuts a curved trench into the terrain with a rubble floor and deepslate-lined sides, and
 * sometimes adds lava near its middle. The entry point passes its context and spawnAt to
 * SafeGen.surfacePlace. spawnAt draws the size, direction and a bend point once, then walks a
 * quadratic Bezier centreline. At each sample it clears a cross-section down from the local
 * surface, writes the floor and lining, and may add lava. f_50752_ cells are never replaced.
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

public final class KenshiFissureFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState LAVA   = Blocks.f_49991_.m_49966_();
    private static final BlockState DSLATE = Blocks.f_152550_.m_49966_();

    public KenshiFissureFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiFissureFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int length = 14 + rand.m_188503_(11);
        int width = 2 + rand.m_188503_(4);
        int depth = 8 + rand.m_188503_(13);

        double yaw = rand.m_188500_() * 2 * Math.PI;
        // forw points along the trench, and perp is forw turned 90 degrees; perp spreads each
        // cross-section sideways.
        double forwX = Math.cos(yaw), forwZ = Math.sin(yaw);
        double perpX = -Math.sin(yaw), perpZ = Math.cos(yaw);

        // Random bezier control point for curve
        double bendX = bx + (rand.m_188500_() - 0.5) * length * 0.4;
        // Each axis of the bend point is offset from the origin by (draw - 0.5) × 0.4 × length, so
        // the curve bows off the straight line.
        double bendZ = bz + (rand.m_188500_() - 0.5) * length * 0.4;

        boolean hasLava = rand.m_188501_() < 0.20f;
        // lavaY is fixed from baseY, not from each sample's surface. It is the lowest carved row
        // only where the surface equals baseY.
        int lavaY = baseY - depth + 1;

        // Three samples per block of length keep successive centreline points close together.
        int steps = length * 3;
        int[] prevCX = {bx}, prevCZ = {bz};

        for (int si = 0; si <= steps; si++) {
            float t = (float) si / steps;

            // Quadratic bezier: B(t) = (1-t)^2*start + 2(1-t)t*bend + t^2*end
            float mt = 1 - t;
            // The end points sit half a length on either side of the origin along forw. At t 0.5
            // the curve point is a quarter start, half bend and a quarter end.
            double startX = bx - forwX * length / 2, startZ = bz - forwZ * length / 2;
            double endX = bx + forwX * length / 2, endZ = bz + forwZ * length / 2;
            int curX = (int) Math.round(mt * mt * startX + 2 * mt * t * bendX + t * t * endX);
            int curZ = (int) Math.round(mt * mt * startZ + 2 * mt * t * bendZ + t * t * endZ);
            // Depth is measured from each sample's own surface, so the trench follows the terrain.
            int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, curX, curZ);
            int bottomY = surfY - depth;

            for (int wy = surfY; wy > bottomY; wy--) {
                int layerDepth = surfY - wy;
                // The half-width drops by one every 6 rows. With width 4, rows 0–5 span 9 cells,
                // rows 6–11 span 7, rows 12–17 span 5, and deeper rows span 3.
                int effectiveW = Math.max(1, width - layerDepth / 6);

                for (int pw = -effectiveW; pw <= effectiveW; pw++) {
                    int wx = curX + (int) Math.round(pw * perpX);
                    int wz = curZ + (int) Math.round(pw * perpZ);
                    if (wy >= 319 || wy < level.m_141937_()) continue;
                    mp.m_122178_(wx, wy, wz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    // Carve out the fissure, narrowing with depth
                    level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2);
                    placed = true;
                }
            }

            // Floor of the fissure, one block wider than its width
            for (int pw = -(width + 1); pw <= (width + 1); pw++) {
                // The floor extends one cell past width on each side, under the lining. An r3 of 0
                // gives BASALT, 1 gives COBBLE, and anything else gives GRAVEL.
                int wx = curX + (int) Math.round(pw * perpX);
                int wz = curZ + (int) Math.round(pw * perpZ);
                if (bottomY >= 319 || bottomY < level.m_141937_()) continue;
                mp.m_122178_(wx, bottomY, wz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    int r3 = rand.m_188503_(3);
                    BlockState bs = r3 == 0 ? BASALT : r3 == 1 ? COBBLE : GRAVEL;
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
                // Deepslate lining on the outer walls
                for (int wy2 = bottomY + 1; wy2 < surfY; wy2++) {
                    // Only the offsets ±(width + 1) are lined. Lining replaces non-m_60795_ blocks
                    // from just above the floor to one row below the surface, and it does not set
                    // placed.
                    if (Math.abs(pw) == width + 1) {
                        mp.m_122178_(wx, wy2, wz);
                        if (wy2 < 319 && wy2 >= level.m_141937_() && !level.m_8055_(mp).m_60795_()
                                && !level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                            level.m_7731_(mp, DSLATE, 2);
                        }
                    }
                }
            }

            // Lava in the middle section of the fissure
            if (hasLava && si > steps * 0.4 && si < steps * 0.6) {
                // Lava goes on the centreline only for samples strictly between 40% and 60% along
                // the trench. A lavaY outside 0 through 318 skips it.
                int wx = curX;
                int wz = curZ;
                if (lavaY < 0 || lavaY >= 319) continue;
                mp.m_122178_(wx, lavaY, wz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, LAVA, 2);
                    placed = true;
                }
            }

        }

        return placed;
    }
}
