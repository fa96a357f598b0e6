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
 * Plateau — flat elevated elliptical shelf.
 *
 * Solid raised table 5–15 blocks high, 17–27 blocks across.
 * Fill block: smooth sandstone, stone, or sandstone.
 * Top surface: smooth sandstone, stone, or sand.
 * Steep walls with some erosion at the edges.
 * No vegetation — open barren rock platform.
 */
public final class KenshiPlateauFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState STONE    = Blocks.f_50069_.m_49966_();
    private static final BlockState SSTONE   = Blocks.f_50470_.m_49966_();
    private static final BlockState SAND     = Blocks.f_49992_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    public KenshiPlateauFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiPlateauFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── 1. Flat plateau slab (elliptical) ────────────────────────────
        int rx   = 9 + rand.m_188503_(5);    // 9–13 block radius x
        // Together with rx this gives 19–27 blocks across in x and 17–23 in z.
        int rz   = 8 + rand.m_188503_(4);    // 8–11 block radius z
        int plateauH = 5 + rand.m_188503_(11); // 5–15 blocks above baseY

        // A single roll picks fill and surface together, so they always match.
        int matChoice = rand.m_188503_(3);
        final BlockState fill = matChoice == 0 ? SSTONE : matChoice == 1 ? STONE : SANDSTONE;
        final BlockState surface = matChoice == 0 ? SSTONE : matChoice == 1 ? STONE : SAND;

        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                // This is the normalised ellipse distance: 0 at the centre and 1 on the rim.
                // Example: dx = rx, dz = 0 gives exactly 1.
                double distRatio = (double)(dx*dx)/(rx*rx) + (double)(dz*dz)/(rz*rz);
                if (distRatio > 1.0) continue;

                // Edge erosion: skip some columns near the ellipse boundary
                boolean isEdge = distRatio > 0.8;
                // In the outer band (ratio > 0.8), 30% of columns are left out entirely, which
                // ragged the rim.
                if (isEdge && rand.m_188501_() < 0.3f) continue;

                // Column: fill from the local surface up to topY, top block is the surface block
                int colX = bx + dx, colZ = bz + dz;
                // Each column starts at its own surface height, so fill depth varies while the top
                // stays flat. If the surface is already above topY, that column gets nothing.
                int colBaseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, colX, colZ);
                int topY = baseY + plateauH;
                if (topY >= 319) topY = 318;

                for (int wy = colBaseY; wy <= topY; wy++) {
                    mp.m_122178_(colX, wy, colZ);
                    // Positions outside the build range are skipped.
                    if (mp.m_123342_() >= 319 || mp.m_123342_() < level.m_141937_()) continue;
                    // Blocks of type f_50752_ are never overwritten.
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    BlockState bs = wy == topY ? surface : fill;
                    level.m_7731_(mp, bs, 2); placed = true;
                }
            }
        }
        // This is false when every column was skipped.
        return placed;
    }
}
