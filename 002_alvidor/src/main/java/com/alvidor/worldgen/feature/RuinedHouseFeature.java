/*
 * Builds a randomly sized ruined house at the feature origin unless SafeGen.surfacePlace finds
 * that spot blocked. Size, palette and a door side are drawn once. Each footprint column then gets
 * either a patchy floor (interior) or a decaying wall stack (edge), each built from that column's
 * own ground height, so the ruin follows uneven terrain. Every write goes through
 * SafeGen.setBlock, which skips cells outside the height range or the writable region. The result
 * reports whether any block landed.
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
 * A ruined house: a patchy floor, partial walls and one doorway; everything written through
 * {@link SafeGen}.
 */
public final class RuinedHouseFeature extends Feature<NoneFeatureConfiguration> {

    public RuinedHouseFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, RuinedHouseFeature::spawnAt);
    }

    /**
     * Spawns the house with its footprint corner at ({@code bx},{@code bz}); {@code baseY} is the
     * ground surface used to pick the sandy or stone palette.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        // Width and depth fall in 5..7 and height in 3..4.
        int w = 5 + rand.m_188503_(3);
        int d = 5 + rand.m_188503_(3);
        int h = 3 + rand.m_188503_(2);
        BlockState ground = level.m_8055_(new BlockPos(bx, baseY - 1, bz));
        boolean sandy = ground.m_60713_(Blocks.f_49992_) || ground.m_60713_(Blocks.f_49993_)
                || ground.m_60713_(Blocks.f_50062_) || ground.m_60713_(Blocks.f_50394_);
        BlockState wall = sandy ? Blocks.f_50062_.m_49966_() : Blocks.f_50652_.m_49966_();
        BlockState worn = sandy ? Blocks.f_50471_.m_49966_() : Blocks.f_50079_.m_49966_();
        BlockState floor = sandy ? Blocks.f_50064_.m_49966_()
                : Blocks.f_50222_.m_49966_();

        // One doorway on a randomly chosen side.
        int doorSide = rand.m_188503_(4);
        // Sides 0 and 1 run along x, so they use the width. For example, w=7 gives doorAt 3, the
        // middle column, which is never a corner since w and d are at least 5.
        int doorAt = (doorSide < 2 ? w : d) / 2;

        boolean placedAny = false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < w; dx++) for (int dz = 0; dz < d; dz++) {
            int x = bx + dx, z = bz + dz;
            boolean edge = dx == 0 || dz == 0 || dx == w - 1 || dz == d - 1;
            int gy = SafeGen.groundY(level, x, z);
            // Skips columns with no terrain above the bottom of the world.
            if (gy <= level.m_141937_() + 1) continue;
            if (!edge) {
                // About 70% of interior cells are floored, replacing the topmost ground block at
                // gy-1.
                if (rand.m_188503_(10) < 7)
                    placedAny |= SafeGen.setBlock(level, bx, bz, mp, x, gy - 1, z, floor);
                continue;
            }
            // Partial walls: decay rises with height; corners survive better.
            boolean corner = (dx == 0 || dx == w - 1) && (dz == 0 || dz == d - 1);
            for (int dy = 0; dy < h; dy++) {
                if (isDoorway(doorSide, dx, dz, w, d, doorAt, dy)) continue;
                // For example, plain wall keep chances for dy 0..3 are 85, 59, 33 and 7, raised to
                // the 8% floor; corners get 92, 80, 68 and 56.
                int keep = corner ? 92 - dy * 12 : 85 - dy * 26;
                if (rand.m_188503_(100) >= Math.max(8, keep)) continue;
                BlockState st = rand.m_188503_(4) == 0 ? worn : wall;
                placedAny |= SafeGen.setBlock(level, bx, bz, mp, x, gy + dy, z, st);
            }
        }
        return placedAny;
    }

    /**
     * The doorway is two blocks tall (dy 0 and 1). Sides 0 and 1 are the low-z and high-z walls;
     * side 2 and the default are the low-x and high-x walls.
     */
    private static boolean isDoorway(int side, int dx, int dz, int w, int d, int at, int dy) {
        if (dy > 1) return false;
        return switch (side) {
            case 0 -> dz == 0 && dx == at;
            case 1 -> dz == d - 1 && dx == at;
            case 2 -> dx == 0 && dz == at;
            default -> dx == w - 1 && dz == at;
        };
    }
}
