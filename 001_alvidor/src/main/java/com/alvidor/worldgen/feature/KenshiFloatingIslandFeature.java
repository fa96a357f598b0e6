/*
 * Builds an elliptical slab hovering above the ground, with short log stumps on top and curved
 * root strands reaching down to the terrain. The entry point passes its context and spawnAt to
 * SafeGen.surfacePlace. spawnAt samples the ground under the origin to pick the slab materials and
 * draws all sizes once. It then places the slab, stumps and roots in that order, routing every
 * write through SafeGen with the origin x and z. fillLine joins consecutive root points so each
 * strand stays continuous.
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

public final class KenshiFloatingIslandFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState DIRT       = Blocks.f_50493_.m_49966_();
    private static final BlockState GRASS      = Blocks.f_50440_.m_49966_();
    private static final BlockState STONE      = Blocks.f_50069_.m_49966_();
    private static final BlockState GRAVEL     = Blocks.f_49994_.m_49966_();
    private static final BlockState MOSS       = Blocks.f_152544_.m_49966_();
    private static final BlockState MNG_ROOT   = Blocks.f_220833_.m_49966_();
    private static final BlockState MUDDY_ROOT = Blocks.f_220834_.m_49966_();
    private static final BlockState OAK_LOG    = Blocks.f_49999_.m_49966_();

    public KenshiFloatingIslandFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiFloatingIslandFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int islandRX = 5 + rand.m_188503_(6);  // radius X: 5-10
        int islandRZ = 4 + rand.m_188503_(5);  // radius Z: 4-8
        int thickness = 4 + rand.m_188503_(5); // 4-8 blocks thick
        int floatH = 8 + rand.m_188503_(13);   // 8-20 blocks above surface
        // The slab's lowest layer sits floatH rows above baseY, and its top layer is at
        // islandBaseY + thickness - 1.
        int islandBaseY = baseY + floatH;

        // === THE ISLAND (elliptical slab) ===
        BlockState surfTop = level.m_8055_(mp.m_122178_(bx, baseY - 1, bz));
        // The top layer copies the block one below baseY, falling back to GRASS if that block
        // passes m_60795_ or is f_49990_. The fill copies the block three below, falling back to
        // DIRT if it fails m_280296_ or is f_49990_.
        if (surfTop.m_60795_() || surfTop.m_60713_(Blocks.f_49990_)) surfTop = GRASS;
        BlockState surfSub = level.m_8055_(mp.m_122178_(bx, baseY - 3, bz));
        if (!surfSub.m_280296_() || surfSub.m_60713_(Blocks.f_49990_)) surfSub = DIRT;

        // grassy is tested after the substitution, so it is also true when the GRASS fallback was
        // taken.
        boolean grassy = surfTop.m_60713_(Blocks.f_50440_);
        BlockState topBlock = surfTop, subBlock = surfSub;

        for (int dx = -islandRX; dx <= islandRX; dx++) {
            for (int dz = -islandRZ; dz <= islandRZ; dz++) {
                // Ellipse check
                double distRatio = (double) (dx * dx) / (islandRX * islandRX)
                        + (double) (dz * dz) / (islandRZ * islandRZ);
                // Cells are kept when dx²/RX² + dz²/RZ² ≤ 1. With RX 5 and RZ 4, (3,3) gives 0.92
                // and is kept, while (4,3) gives 1.2025 and is dropped.
                if (distRatio > 1.0) continue;

                for (int dy = 0; dy < thickness; dy++) {
                    int wy = islandBaseY + dy;
                    BlockState bs;
                    // dy 0 is the underside and thickness - 1 is the top, where MOSS replaces
                    // topBlock on a grassy slab when the roll is 0. The rows between use subBlock,
                    // with STONE on a roll of 0.
                    if (dy == thickness - 1) {
                        bs = (grassy && rand.m_188503_(4) == 0) ? MOSS : topBlock;
                    } else if (dy == 0) {
                        bs = rand.m_188499_() ? STONE : GRAVEL;
                    } else {
                        bs = rand.m_188503_(3) == 0 ? STONE : subBlock;
                    }
                    placed |= SafeGen.setBlock(level, bx, bz, mp, bx + dx, wy, bz + dz, bs);
                }
            }
        }

        // === TREES on the island ===
        int treeCount = rand.m_188503_(3);
        for (int ti = 0; ti < treeCount; ti++) {
            double treeAngle = rand.m_188500_() * 2 * Math.PI;
            double treeFrac = rand.m_188500_();
            // Stumps are placed within an ellipse shrunk by 2 on each radius, and the int cast
            // truncates toward the centre, so they stand over the slab.
            int tx = bx + (int) (Math.cos(treeAngle) * treeFrac * (islandRX - 2));
            int tz = bz + (int) (Math.sin(treeAngle) * treeFrac * (islandRZ - 2));
            int treeH = 2 + rand.m_188503_(2); // short stunted trees

            // Logs start one row above the top layer; no leaves are placed.
            int topSurf = islandBaseY + thickness;
            for (int lh = 0; lh < treeH; lh++) {
                placed |= SafeGen.setBlock(level, bx, bz, mp, tx, topSurf + lh, tz, OAK_LOG);
            }
        }

        // === MANGROVE ROOTS hanging down from the island ===
        int rootCount = 4 + rand.m_188503_(5);
        for (int ri = 0; ri < rootCount; ri++) {
            // Base angles are spread evenly around the circle, for example 0, 90, 180 and 270
            // degrees for 4 roots, plus a jitter of the draw × 0.4 radians.
            double rootAngle = 2 * Math.PI * ri / rootCount + rand.m_188500_() * 0.4;
            // Root starts partway out from the island centre
            double rootR = islandRX * (0.5 + rand.m_188500_() * 0.4);
            // A root leaves the underside at half of rootR from the centre and ends rootR out, at
            // the height SafeGen.groundY gives for that column.
            int startX = bx + (int) (rootR * 0.5 * Math.cos(rootAngle));
            int startZ = bz + (int) (rootR * 0.5 * Math.sin(rootAngle));
            int startY = islandBaseY;

            // Endpoint — reaches toward ground
            int endX = bx + (int) (rootR * Math.cos(rootAngle));
            int endZ = bz + (int) (rootR * Math.sin(rootAngle));
            int endY = SafeGen.groundY(level, endX, endZ);

            // Bezier control for curving roots
            int ctrlX = (startX + endX) / 2 + (int) (rootR * 0.3 * Math.cos(rootAngle));
            // The control point is the midpoint pushed 0.3 × rootR further outward at mid-height,
            // so each strand bows away from the island.
            int ctrlZ = (startZ + endZ) / 2 + (int) (rootR * 0.3 * Math.sin(rootAngle));
            int ctrlY = (startY + endY) / 2;

            // There are at least 30 samples, or twice floatH if that is larger. Each sample is
            // joined to the previous one by fillLine, and rs starts at 1 because the start point
            // seeds prev.
            int rootSteps = Math.max(floatH * 2, 30);
            int prevRx = startX, prevRy = startY, prevRz = startZ;
            for (int rs = 1; rs <= rootSteps; rs++) {
                float t = (float) rs / rootSteps;
                float mt = 1 - t;
                int rx = Math.round(mt * mt * startX + 2 * mt * t * ctrlX + t * t * endX);
                int ry = Math.round(mt * mt * startY + 2 * mt * t * ctrlY + t * t * endY);
                int rz = Math.round(mt * mt * startZ + 2 * mt * t * ctrlZ + t * t * endZ);
                BlockState rootBs = rand.m_188503_(3) == 0 ? MUDDY_ROOT : MNG_ROOT;
                placed |= fillLine(level, bx, bz, mp, prevRx, prevRy, prevRz, rx, ry, rz, rootBs);
                prevRx = rx; prevRy = ry; prevRz = rz;
            }
            // Root tip markers at the ground endpoints
            for (int ry = endY - 1; ry <= endY + 1; ry++) {
                // Three cells at the end column, from endY - 1 to endY + 1, mark each strand's
                // tip.
                placed |= SafeGen.setBlockIfAir(level, bx, bz, mp, endX, ry, endZ, MNG_ROOT);
            }
        }

        return placed;
    }

    /**
     * Steps equal the largest axis difference, so each step moves at most one cell per axis and
     * both ends are included. From (0,0,0) to (3,1,0) the line visits (0,0,0), (1,0,0), (2,1,0)
     * and (3,1,0). Equal ends give a single cell, and ox and oz are only passed on to SafeGen.
     */
    private static boolean fillLine(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
                                     int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, wx, wy, wz, bs);
        }
        return placed;
    }
}
