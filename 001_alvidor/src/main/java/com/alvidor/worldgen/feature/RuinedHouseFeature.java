/*
 * Builds a small ruined house at a surface spot: 5 to 7 blocks wide and deep and 3 to 4 tall, with
 * its blocks picked from the ground block under the origin. SafeGen.surfacePlace skips origins
 * near cities or roads and passes in the ground height. Each write goes through SafeGen.setBlock,
 * which drops blocks outside the build height or beyond the allowed chunk radius. Inner columns
 * get a patchy floor and edge columns get walls that thin out with height, with one doorway left
 * open.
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
 * A small collapsed dwelling: partial walls that thin out with height, a patchy floor and
 * one doorway. Sandy ground gets a sandstone variant.
 */
public final class RuinedHouseFeature extends Feature<NoneFeatureConfiguration> {

    public RuinedHouseFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, RuinedHouseFeature::spawnAt);
    }

    /**
     * Returns true if at least one block was placed. Ground height is read again for each column,
     * so the ruin follows uneven ground, while (bx, bz) stays the origin for the write guard.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        int w = 5 + rand.m_188503_(3), d = 5 + rand.m_188503_(3), h = 3 + rand.m_188503_(2);
        BlockState ground = level.m_8055_(new BlockPos(bx, baseY - 1, bz));
        boolean sandy = ground.m_60713_(Blocks.f_49992_) || ground.m_60713_(Blocks.f_49993_)
                || ground.m_60713_(Blocks.f_50062_) || ground.m_60713_(Blocks.f_50394_);
        BlockState wall = sandy ? Blocks.f_50062_.m_49966_() : Blocks.f_50652_.m_49966_();
        BlockState worn = sandy ? Blocks.f_50471_.m_49966_() : Blocks.f_50079_.m_49966_();
        BlockState floor = sandy ? Blocks.f_50064_.m_49966_()
                : Blocks.f_50222_.m_49966_();
        // One doorway, centred on one wall.
        int doorSide = rand.m_188503_(4), doorAt = (doorSide < 2 ? w : d) / 2;

        boolean placedAny = false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < w; dx++) {
            for (int dz = 0; dz < d; dz++) {
                int x = bx + dx, z = bz + dz;
                boolean edge = dx == 0 || dz == 0 || dx == w - 1 || dz == d - 1;
                int gy = SafeGen.groundY(level, x, z);
                // Skips columns whose surface sits at the very bottom of the world, where there is
                // no ground to build on.
                if (gy <= level.m_141937_() + 1) continue;
                if (!edge) {
                    // About 7 in 10 inner columns get floor, which replaces the top ground block.
                    if (rand.m_188503_(10) < 7) placedAny |= SafeGen.setBlock(level, bx, bz, mp, x, gy - 1, z, floor);
                    continue;
                }
                boolean corner = (dx == 0 || dx == w - 1) && (dz == 0 || dz == d - 1);
                for (int dy = 0; dy < h; dy++) {
                    if (isDoorway(doorSide, dx, dz, w, d, doorAt, dy)) continue;
                    // Side walls keep 85, 59, 33 and then 7 percent per layer, and max lifts the 7
                    // to 8. Corners keep 92, 80, 68 and 56, so they stand tallest.
                    int keep = corner ? (92 - dy * 12) : (85 - dy * 26);
                    if (rand.m_188503_(100) >= Math.max(8, keep)) continue;
                    BlockState st = rand.m_188503_(4) == 0 ? worn : wall;
                    placedAny |= SafeGen.setBlock(level, bx, bz, mp, x, gy + dy, z, st);
                }
            }
        }
        return placedAny;
    }

    /** The single gap cut in the wall: the low section of one middle column. */
    private static boolean isDoorway(int side, int dx, int dz, int w, int d, int at, int dy) {
        if (dy > 1) return false; // the doorway is two blocks tall
        // Sides 0 and 1 are the z walls, so their door sits at dx = w/2 (for w = 7 that is dx =
        // 3). Sides 2 and 3 are the x walls and use d/2, as doorAt chose.
        return switch (side) {
            case 0 -> dz == 0 && dx == at;
            case 1 -> dz == d - 1 && dx == at;
            case 2 -> dx == 0 && dz == at;
            default -> dx == w - 1 && dz == at;
        };
    }
}
