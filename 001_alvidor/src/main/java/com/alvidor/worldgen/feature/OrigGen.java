package com.alvidor.worldgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shared world-gen primitives for the procedural Orig plants and rocks. All placements go through
 * {@link SafeGen}, one block at a time.
 */
final class OrigGen {

    private OrigGen() {}

    /** Deterministic rim jitter in [0, 1] derived from the column offset. */
    private static double fade(int dx, int dz) {
        // sin and cos each lie in [-1, 1], so their product does too and the result stays in [0,
        // 1]. At (0, 0) it is about 0.72. It depends only on the offset, never on the random
        // source.
        double wave = Math.sin(dx * 1.7D + 0.5D) * Math.cos(dz * 1.3D - 0.4D);
        return 0.5D + 0.5D * wave;
    }

    static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    static boolean isAir(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int y, int z) {
        // Moves the shared mp to (x, y, z), so its previous position is lost.
        mp.m_122178_(x, y, z);
        return level.m_8055_(mp).m_60795_();
    }


    /** Places the block only into air. */
    static boolean leaf(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x, int y, int z, BlockState state) {
        return SafeGen.setBlockIfAir(level, ox, oz, mp, x, y, z, state);
    }

    /** Places the block through SafeGen.setBlock, not limited to air. */
    static boolean solid(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x, int y, int z, BlockState state) {
        return SafeGen.setBlock(level, ox, oz, mp, x, y, z, state);
    }

    static BlockState axis(BlockState log, Direction.Axis axis) {
        return log.m_61138_(RotatedPillarBlock.f_55923_) ? log.m_61124_(RotatedPillarBlock.f_55923_, axis) : log;
    }

    /** Log axis for a horizontal direction: X if |dx| >= |dz| else Z. */
    static BlockState forDir(BlockState log, int dx, int dz) {
        return Math.abs(dx) >= Math.abs(dz) ? axis(log, Direction.Axis.X) : axis(log, Direction.Axis.Z);
    }

    /** Vertical trunk from the ground surface up, returns the Y just above the topmost block. */
    static int trunk(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x, int z, int height, BlockState log) {
        // The trunk starts at this column's ground() height, not at a Y from the caller. Example:
        // ground 64 with height 5 fills 64..68 and returns 69. A height of 0 or less places
        // nothing and returns the ground height.
        int g = ground(level, x, z);
        BlockState up = axis(log, Direction.Axis.Y);
        for (int dy = 0; dy < height; dy++) {
            solid(level, ox, oz, mp, x, g + dy, z, up);
        }
        return g + height;
    }

    /**
     * Steps block by block from (x0,y0,z0) to (x1,y1,z1), finishing X first, then Y, then Z, placing logs
     * oriented by the overall horizontal direction (X if |dx| >= |dz| else Z) into air only. The final block
     * is tip if non-null. Returns whether anything was placed; writes the end position into out[0..2].
     */
    static boolean line(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState wood, BlockState tip, int[] out) {
        boolean placed = false;
        int x = x0;
        int y = y0;
        int z = z0;
        // The start block is never placed, and the path covers |x1-x0| + |y1-y0| + |z1-z0| blocks.
        // Example: (0,0,0) to (2,3,1) places 6 blocks. Equal endpoints place nothing, tip
        // included.
        while (x != x1 || y != y1 || z != z1) {
            if (x != x1) {
                x += Integer.signum(x1 - x);
            } else if (y != y1) {
                y += Integer.signum(y1 - y);
            } else {
                z += Integer.signum(z1 - z);
            }
            boolean last = (x == x1 && y == y1 && z == z1);
            // The orientation comes from the overall offset, so vertical steps also get an X or Z
            // log.
            BlockState s = (last && tip != null) ? tip : forDir(wood, x1 - x0, z1 - z0);
            placed |= leaf(level, ox, oz, mp, x, y, z, s);
        }
        // out receives the requested end even when occupied cells were skipped, so the next
        // segment can chain from it.
        if (out != null) {
            out[0] = x1;
            out[1] = y1;
            out[2] = z1;
        }
        return placed;
    }

    /**
     * Leaf ellipsoid around (cx, cy, cz), placed into air only. Blocks in the outer shell are kept with
     * probability {@code density}.
     */
    static boolean leafBlob(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp, RandomSource rand,
            int cx, int cy, int cz, double rx, double ry, BlockState leaves, double density) {
        boolean placed = false;
        int irx = (int) Math.ceil(rx);
        int iry = (int) Math.ceil(ry);
        for (int dx = -irx; dx <= irx; dx++) {
            for (int dz = -irx; dz <= irx; dz++) {
                for (int dy = -iry; dy <= iry; dy++) {
                    // Both horizontal axes use rx. Example with rx 1.8 and ry 1.1: offset (1, 0,
                    // 0) gives e = 0.31 and is always placed, while (1, 1, 0) gives 0.62 and falls
                    // in the shell.
                    double e = (dx * dx + dz * dz) / (rx * rx) + (dy * dy) / (ry * ry);
                    if (e > 1.0D) {
                        continue;
                    }
                    // A random value is drawn only for shell blocks, so changing the shape or the
                    // loop order changes what the same seed produces.
                    if (e > 0.45D && rand.m_188500_() > density) {
                        continue;
                    }
                    placed |= leaf(level, ox, oz, mp, cx + dx, cy + dy, cz + dz, leaves);
                }
            }
        }
        return placed;
    }

    /**
     * Hangs a strand of up to {@code len} blocks below y, stopping at the first non-air block. The block at
     * depth {@code len} is tipState, the others body. Returns whether anything was placed.
     */
    static boolean drip(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x, int y, int z, int len, BlockState body, BlockState tipState) {
        boolean placed = false;
        // Depth starts at 1, so (x, y, z) itself is never touched. A strand cut short by a non-air
        // block gets no tipState.
        for (int h = 1; h <= len; h++) {
            int wy = y - h;
            if (!isAir(level, mp, x, wy, z)) {
                break;
            }
            placed |= solid(level, ox, oz, mp, x, wy, z, h == len ? tipState : body);
        }
        return placed;
    }

    /**
     * Boulder dome around (cx, cz) with a jittered rim. Each column runs from {@code sink} blocks below its
     * ground level up to the dome height, scaled by heightFactor; blocks come from the palette by layer above
     * the column base. Returns whether anything was placed.
     */
    static boolean boulder(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp, RandomSource rand,
            int cx, int cz, double radius, double heightFactor, int sink, Palette pal) {
        boolean placed = false;
        // One block of margin beyond the radius. rEdge never exceeds radius, so the rim always
        // fits inside this bound.
        int ri = (int) Math.ceil(radius) + 1;
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double rEdge = radius * (0.8D + 0.2D * fade(dx, dz));
                if (dist > rEdge) {
                    continue;
                }
                int wx = cx + dx;
                int wz = cz + dz;
                // Example: radius 3 at the centre column with fade 0.72 gives rEdge about 2.83.
                // With heightFactor 1 the column then rises 3 above its ground.
                double dome = Math.sqrt(Math.max(0.0D, rEdge * rEdge - dist * dist)) * heightFactor;
                int h = (int) Math.round(dome);
                int g = ground(level, wx, wz);
                int base = g - sink;
                // Each column gets sink + h + 1 blocks, so rim columns with h = 0 still fill from
                // base up to ground. Layer 0 is the bottom block.
                for (int y = base; y <= g + h; y++) {
                    placed |= solid(level, ox, oz, mp, wx, y, wz, pal.get(rand, y - base));
                }
            }
        }
        return placed;
    }

    /** Block choice for a structure, given the random source and the layer above the column base. */
    @FunctionalInterface
    interface Palette {
        BlockState get(RandomSource rand, int layer);
    }

    /** Palette picking uniformly among the given states; repeat a state to weight it. */
    static Palette weighted(BlockState... states) {
        // layer is ignored. The array is used as passed, not copied, and an empty one cannot yield
        // a state.
        return (rand, layer) -> states[rand.m_188503_(states.length)];
    }
}
