/*
 * Grows a giant swamp tree in separate stages around (bx, baseY, bz). The stages are a tapering
 * trunk, curved buttress roots, three branch-and-canopy layers, a large apex dome, hanging vines
 * under the apex and ground patches around the base. The entry point passes `spawnAt` to
 * `SafeGen.surfacePlace` as a callback. The stages share one mutable position and depend on their
 * order. Branches, canopy and apex only fill air, so they wrap around the trunk already built. The
 * vines search downward through the apex blocks placed just before them. The return value is true
 * if any stage wrote a block.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Гигантское болотное дерево: ствол 100-150 блоков, с корнями и свисающими лианами. */
public final class KenshiSwampMegaTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState TRUNK   = Blocks.f_50002_.m_49966_();
    private static final BlockState WOOD    = Blocks.f_220837_.m_49966_();
    private static final BlockState ROOT    = Blocks.f_220833_.m_49966_();
    private static final BlockState MROOT   = Blocks.f_220834_.m_49966_();
    /**
     * Leaves are built with the `LeavesBlock.f_54419_` property set to true instead of the default
     * state.
     */
    private static final BlockState LEAF    = Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState MOSS    = Blocks.f_152544_.m_49966_();
    private static final BlockState MUD     = Blocks.f_220864_.m_49966_();
    private static final BlockState VINE_B  = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T  = Blocks.f_152538_.m_49966_();

    public KenshiSwampMegaTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiSwampMegaTreeFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // The trunk is 100..150 rows tall, and its base radius is 6..9.
        int trunkH = 100 + rand.m_188503_(51);
        int baseR = 6 + rand.m_188503_(4);

        // === СТВОЛ: в нижних 8 блоках замещает и твёрдые блоки, выше — только воздух и воду ===
        for (int dy = 0; dy < trunkH; dy++) {
            int wy = baseY + dy;
            // Rows only go upward from here, so the first row at 319 ends the trunk loop.
            if (wy >= 319) break;
            float t = (float) dy / trunkH;
            // Расширение к основанию
            int r = Math.max(2, Math.round(baseR - (baseR - 2) * t));
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx*dx + dz*dz > r*r) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Воздух, вода или твёрдый блок у основания
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)
                            && !(dy < 8 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) continue;
                    // Cells outside radius r-1 form an outer ring of ROOT around a TRUNK core.
                    boolean edge = dx*dx+dz*dz > (r-1)*(r-1);
                    level.m_7731_(mp, edge ? ROOT : TRUNK, 2);
                    placed = true;
                }
            }
            // Мох на коре в нижней половине ствола
            if (dy < trunkH/2 && rand.m_188503_(12) == 0) {
                double a = rand.m_188500_() * 2 * Math.PI;
                int mx = bx + (int)Math.round(r * Math.cos(a));
                int mz = bz + (int)Math.round(r * Math.sin(a));
                mp.m_122178_(mx, wy, mz);
                if (!level.m_8055_(mp).m_60795_()) {
                    mp.m_122178_(mx + (int)Math.round(Math.cos(a)), wy, mz + (int)Math.round(Math.sin(a)));
                    if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, MOSS, 2); placed = true; }
                }
            }
        }

        // === ОПОРНЫЕ КОРНИ (контрафорсы) — 6-10 корней расходятся от ствола ===
        int numRoots = 6 + rand.m_188503_(5);
        for (int ri = 0; ri < numRoots; ri++) {
            // Roots are spread evenly around the circle, each offset by up to 0.3 radians of
            // jitter.
            double angle = ri * 2 * Math.PI / numRoots + rand.m_188501_() * 0.3;
            int rootSpan = 10 + rand.m_188503_(12);
            int ex = bx + (int)(rootSpan * Math.cos(angle));
            int ez = bz + (int)(rootSpan * Math.sin(angle));
            // A root ends one block below the surface height reported at its tip, so it digs into
            // the ground there.
            int ey = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ex, ez) - 1;
            // Each root is a quadratic Bézier curve from the trunk base to the tip. The control
            // point sits 40% of the way out and 3 rows above baseY, which makes the root arch
            // before it descends.
            double ctrlX = bx + rootSpan * 0.4 * Math.cos(angle);
            double ctrlZ = bz + rootSpan * 0.4 * Math.sin(angle);
            double ctrlY = baseY + 3;
            // Three samples per block of span keep the rounded points close together, so the curve
            // stays unbroken.
            int steps = rootSpan * 3;
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps;
                float u = 1.0f - t;
                int wx = (int) Math.round(u*u*bx + 2*t*u*ctrlX + t*t*ex);
                int wy = (int) Math.round(u*u*baseY + 2*t*u*ctrlY + t*t*ey);
                int wz = (int) Math.round(u*u*bz + 2*t*u*ctrlZ + t*t*ez);
                if (wy < level.m_141937_() || wy >= 319) continue;
                // Корень заполняет только воздух и воду
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        // Each sample fills a 13-cell disc of radius 2. Only air or water is
                        // replaced, so roots never carve terrain.
                        if (dx*dx + dz*dz > 4) continue;
                        mp.m_122178_(wx + dx, wy, wz + dz);
                        BlockState cur = level.m_8055_(mp);
                        if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                            level.m_7731_(mp, rand.m_188503_(3)==0 ? MROOT : ROOT, 2);
                            placed = true;
                        }
                    }
            }
        }

        // === КРОНА: 3 тёмных пышных слоя разной высоты + верхушка ===
        // На 35%, 60%, 82% высоты ствола
        int[] crownLevels = { trunkH * 35 / 100, trunkH * 60 / 100, trunkH * 82 / 100 };
        // These three arrays are indexed by layer, so lower layers get more branches, longer
        // branches and wider canopy discs.
        int[] branchCounts = { 8, 9, 7 };
        int[] branchLens   = { 16, 13, 10 };
        int[] crownRads    = { 12, 10, 8 };

        for (int li = 0; li < 3; li++) {
            int layerY = baseY + crownLevels[li];
            // A layer whose base row is 318 or higher is skipped entirely.
            if (layerY >= 318) continue;
            int numBranches = branchCounts[li] + rand.m_188503_(3);
            int brLen = branchLens[li] + rand.m_188503_(8);
            int crownR = crownRads[li];

            // Ветки с изгибом кверху
            for (int bi = 0; bi < numBranches; bi++) {
                double angle = bi * 2 * Math.PI / numBranches + rand.m_188501_() * 0.4;
                int bex = bx + (int)(brLen * Math.cos(angle));
                int bez = bz + (int)(brLen * Math.sin(angle));
                // The branch end lands 2..7 above the layer. The Bézier control point sits midway
                // out and 8..13 above the layer, so each branch bows upward before settling.
                int bey = layerY + 2 + rand.m_188503_(6);
                int steps = brLen * 3;
                double ctrlX = (bx+bex) * 0.5;
                double ctrlZ = (bz+bez) * 0.5;
                double ctrlY = layerY + 8 + rand.m_188503_(6); // выгиб вверх
                for (int step = 0; step <= steps; step++) {
                    float t = (float) step / steps;
                    float u = 1.0f - t;
                    int wx = (int) Math.round(u*u*bx + 2*t*u*ctrlX + t*t*bex);
                    int wy = (int) Math.round(u*u*layerY + 2*t*u*ctrlY + t*t*bey);
                    int wz = (int) Math.round(u*u*bz + 2*t*u*ctrlZ + t*t*bez);
                    // Samples below the trunk base or at 319 and above are dropped.
                    if (wy >= 319 || wy < baseY) continue;
                    // The first third of a branch is a radius-2 disc and the rest is radius 1, so
                    // branches thin toward the tip.
                    int br = step < steps/3 ? 2 : 1;
                    for (int dx = -br; dx <= br; dx++)
                        for (int dz = -br; dz <= br; dz++) {
                            if (dx*dx + dz*dz > br*br) continue;
                            mp.m_122178_(wx + dx, wy, wz + dz);
                            // Branches write only into air, which leaves the trunk and earlier
                            // branches intact.
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, rand.m_188503_(4)==0 ? ROOT : WOOD, 2);
                                placed = true;
                            }
                        }
                }
            }

            // Тёмный пышный лиственный слой
            for (int dx = -crownR; dx <= crownR; dx++)
                for (int dz = -crownR; dz <= crownR; dz++) {
                    double rd2 = dx*dx+dz*dz;
                    if (rd2 > crownR*crownR) continue;
                    for (int dy = -3; dy <= 5; dy++) {
                        double rd = Math.sqrt(rd2) / crownR;
                        // Cells form an ellipsoid with horizontal radius crownR and vertical
                        // semi-axis 6.5, clipped to dy -3..5.
                        if (rd*rd + (dy/6.5)*(dy/6.5) > 1.0) continue;
                        // About one cell in four is left empty, which makes gaps in the canopy.
                        if (rand.m_188503_(4)==0) continue; // пробелы = просвет
                        int wy = layerY + dy;
                        if (wy >= 319) continue;
                        mp.m_122178_(bx+dx, wy, bz+dz);
                        if (level.m_8055_(mp).m_60795_()) {
                            // Material mix: 1 in 5 is MROOT, then 1 in 3 of the rest is MOSS, and
                            // the remainder is LEAF.
                            level.m_7731_(mp, rand.m_188503_(5)==0 ? MROOT
                                    : rand.m_188503_(3)==0 ? MOSS : LEAF, 2);
                            placed = true;
                        }
                    }
                }
        }

        // === ВЕРХУШКА ===
        int apexY = baseY + trunkH;
        int apexR = 14 + rand.m_188503_(8);
        for (int dx = -apexR; dx <= apexR; dx++)
            for (int dz = -apexR; dz <= apexR; dz++) {
                double rd2 = dx*dx+dz*dz;
                if (rd2 > apexR*apexR) continue;
                for (int dy = -6; dy <= 8; dy++) {
                    double rd = Math.sqrt(rd2)/apexR;
                    if (rd*rd + (dy/9.0)*(dy/9.0) > 1.0) continue;
                    if (rand.m_188503_(4)==0) continue;
                    int wy = apexY+dy;
                    if (wy >= 319 || wy < baseY) continue;
                    mp.m_122178_(bx+dx, wy, bz+dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, rand.m_188503_(5)==0 ? MROOT
                                : rand.m_188503_(4)==0 ? MOSS : LEAF, 2);
                        placed = true;
                    }
                }
            }

        // === СВИСАЮЩИЕ ЛИАНЫ — 80-150 штук из-под верхушки ===
        int numVines = 80 + rand.m_188503_(70);
        for (int i = 0; i < numVines; i++) {
            // Случайная точка под верхушкой
            double a = rand.m_188500_() * 2 * Math.PI;
            // Vine origins fall within apexR-3 of the axis, so they start under the apex dome
            // rather than at its edge.
            double r = rand.m_188500_() * (apexR - 3);
            int hx = bx + (int)(r * Math.cos(a));
            int hz = bz + (int)(r * Math.sin(a));
            // Спускаемся сквозь крону до первого воздуха
            int startY = apexY + 5;
            while (startY > apexY - 10 && !level.m_8055_(new BlockPos(hx, startY, hz)).m_60795_()) startY--;
            int hangLen = 10 + rand.m_188503_(31); // 10-40 блоков вниз
            // A vine grows downward until it meets a non-air block. The VINE_T end block appears
            // only if the full 10..40 length is reached.
            for (int h = 1; h <= hangLen; h++) {
                mp.m_122178_(hx, startY - h, hz);
                if (!level.m_8055_(mp).m_60795_()) break;
                level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                placed = true;
            }
        }

        // === ГРЯЗЬ/КОРНИ НА ПОВЕРХНОСТИ ВОКРУГ СТВОЛА ===
        int numPatches = 30 + rand.m_188503_(20);
        for (int i = 0; i < numPatches; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // Patch distance is 0..baseR+4, which puts patches on the trunk footprint and just
            // beyond it. Only cells where the heightmap position is air are written.
            int d = rand.m_188503_(baseR + 5);
            int rx = bx + (int)(d*Math.cos(a)), rz = bz + (int)(d*Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188499_() ? MUD : MROOT, 2);
                placed = true;
            }
        }
        // True if any stage wrote a block.
        return placed;
    }
}
