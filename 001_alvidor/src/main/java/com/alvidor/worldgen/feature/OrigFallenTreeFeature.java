/*
 * Lays a fallen log from a stump at (bx, bz) in the positive X or Z direction, with the axis and
 * length chosen at random. Segments randomly swap bark for rot, get moss on top and sometimes a
 * side stub, each at its own column's ground height. Every write goes through an OrigGen helper
 * whose success is OR-ed into the result. The Feature entry point hands this same spawnAt to
 * SafeGen.surfacePlace, and the catalog calls it directly.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** "Fallen tree": a rotting tree lying on the ground — a long log laid along X or Z
 *  with moss patches, broken side stubs and a stump at its base. */
public final class OrigFallenTreeFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState BARK = Blocks.f_50000_.m_49966_();
    private static final BlockState ROT = Blocks.f_50005_.m_49966_();
    private static final BlockState MOSS = Blocks.f_152544_.m_49966_();
    private static final BlockState STUMP = Blocks.f_50010_.m_49966_();

    public OrigFallenTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, OrigFallenTreeFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        final var mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        boolean alongX = rand.m_188499_();
        // len is 7 plus the draw; a draw of 3 gives 10, and the log then covers offsets 1 through
        // 10.
        int len = 7 + rand.m_188503_(9);

        BlockState barkAxis = OrigGen.axis(BARK, alongX ? Direction.Axis.X : Direction.Axis.Z);
        BlockState rotAxis = OrigGen.axis(ROT, alongX ? Direction.Axis.X : Direction.Axis.Z);
        int g0 = OrigGen.ground(level, bx, bz);

        // stump at base
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Dropping |dx| + |dz| == 2 removes the four diagonals, leaving a plus shape of five
            // stump blocks.
            if (Math.abs(dx) + Math.abs(dz) == 2) continue;
            int gx = bx + dx, gz = bz + dz, g = OrigGen.ground(level, gx, gz);
            placed |= OrigGen.solid(level, bx, bz, mp, gx, g, gz, STUMP);
        }
        // This second block above the centre's ground makes the middle of the stump two high.
        placed |= OrigGen.solid(level, bx, bz, mp, bx, g0 + 1, bz, STUMP);

        // laid log along the ground
        for (int i = 1; i <= len; i++) {
            int wx = alongX ? bx + i : bx, wz = alongX ? bz : bz + i;
            int g = OrigGen.ground(level, wx, wz);
            BlockState s = rand.m_188503_(3) == 0 ? rotAxis : barkAxis;
            placed |= OrigGen.solid(level, bx, bz, mp, wx, g, wz, s);
            if (rand.m_188503_(4) == 0) // moss patches on the log
                placed |= OrigGen.leaf(level, bx, bz, mp, wx, g + 1, wz, MOSS);
            // broken side stubs
            if (rand.m_188503_(5) == 0) {
                // Only the side axis consumes a boolean draw, because the ternary on the log's
                // axis short-circuits, so each stub uses one draw and steps one block sideways.
                int sx = wx + (alongX ? 0 : (rand.m_188499_() ? 1 : -1));
                int sz = wz + (alongX ? (rand.m_188499_() ? 1 : -1) : 0);
                int sg = OrigGen.ground(level, sx, sz);
                placed |= OrigGen.solid(level, bx, bz, mp, sx, sg, sz, rotAxis);
            }
        }
        // False means no OrigGen call reported placing anything.
        return placed;
    }
}
