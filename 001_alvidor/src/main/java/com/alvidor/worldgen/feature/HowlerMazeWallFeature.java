/*
 * Places ruined masonry structures in the Howler Maze, driven only by the chunk coordinates. Each
 * chunk's hash decides how many structures to build, a second hash per structure picks its
 * position, shape type and size, and each builder writes its cells. pickMaterial chooses each
 * block from a hash of its own coordinates. The same chunk always gets the same layout, and every
 * builder reports whether it set at least one block.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Scatters ruined masonry structures across the Howler Maze: per chunk a hash
 * roll decides on zero, one or two structures, each a solid box, hollow
 * shell, pillar cluster or floating slab placed at the surface.
 */
public final class HowlerMazeWallFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Each decision uses its own seed, so the structure count, shape, holes, material and pillar
     * positions vary independently of one another.
     */
    private static final long SEED_CHUNK  = 5566829867934700878L;
    private static final long SEED_STRUCT = 5566829868203921998L;
    private static final long SEED_HOLE   = 5566829868019043397L;
    private static final long SEED_MATERIAL = 5566829868102014028L;
    private static final long SEED_PILLAR = 5566829868153061714L;

    public HowlerMazeWallFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // The shifts snap the origin to its chunk's minimum corner. An arithmetic shift rounds
        // negative coordinates down, so x = -5 gives chunk -1 and start -16.
        int chunkX = origin.m_123341_() >> 4;
        int chunkZ = origin.m_123343_() >> 4;
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;

        long h = hash(SEED_CHUNK, chunkX, chunkZ);
        // hash never returns a negative value, so roll is 0..15. Rolls 0-5 give no structure
        // (6/16), 6-12 give one (7/16), and 13-15 give two (3/16).
        int roll = (int) (h % 16);
        int count = roll < 6 ? 0 : (roll < 13 ? 1 : 2); // 0, 1 or 2 structures
        if (count == 0) return false;

        boolean placed = false;
        for (int i = 0; i < count; i++) {
            // Adding i to the x input gives each structure in the same chunk its own hash, and
            // with it a different position and shape.
            long sh = hash(SEED_STRUCT, chunkX * 31 + i, chunkZ * 37);
            placed |= placeStructure(level, sh, startX, startZ);
        }
        return placed;
    }

    private boolean placeStructure(WorldGenLevel level, long h, int startX, int startZ) {
        // The origin lands at offset 1..13 inside the chunk on each axis. The base height is the
        // surface height of that one column.
        int ox = startX + 1 + (int) (h % 13);
        int oz = startZ + 1 + (int) ((h >> 8) % 13);
        int oy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz);

        // Values 0..3 pick the shape, and 3 falls to the default branch. The size parameters come
        // from h shifted right 16.
        int type = (int) ((h >> 4) % 4);
        switch (type) {
            case 0:  return placeSolidBox(level, ox, oy, oz, h >> 16);
            case 1:  return placeHollowShell(level, ox, oy, oz, h >> 16);
            case 2:  return placePillarCluster(level, ox, oy, oz, h >> 16);
            default: return placeFloatingSlab(level, ox, oy, oz, h >> 16);
        }
    }

    /**
     * Solid mass with a few random holes.
     */
    private boolean placeSolidBox(WorldGenLevel level, int ox, int oy, int oz, long h) {
        int W = 3 + (int) (h % 4);        // 3-6
        int H = 3 + (int) ((h >> 4) % 6); // 3-8
        int D = 3 + (int) ((h >> 8) % 4); // 3-6
        // Sinks the box 0..2 blocks, so its bottom rows start below the surface height.
        int bury = (int) ((h >> 12) % 3);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < W; dx++) {
            for (int dy = -bury; dy < H; dy++) {
                for (int dz = 0; dz < D; dz++) {
                    // The hash is keyed on x plus dy*7, so holes differ from layer to layer. Cells
                    // whose low byte is below 31 are skipped, about 12% of them.
                    if ((hash(SEED_HOLE, ox + dx + dy * 7, oz + dz) & 0xFF) < 31) continue;
                    mpos.m_122178_(ox + dx, oy + dy, oz + dz);
                    if (isReplaceable(level, mpos)) {
                        level.m_7731_(mpos, pickMaterial(ox + dx, oy + dy, oz + dz), 2);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    /**
     * Hollow shell: full floor and roof, side walls with random gaps.
     */
    private boolean placeHollowShell(WorldGenLevel level, int ox, int oy, int oz, long h) {
        int W = 4 + (int) (h % 5);        // 4-8
        int H = 4 + (int) ((h >> 4) % 4); // 4-7
        int D = 4 + (int) ((h >> 8) % 5); // 4-8
        int bury = (int) ((h >> 12) % 2);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < W; dx++) {
            for (int dy = -bury; dy < H; dy++) {
                for (int dz = 0; dz < D; dz++) {
                    // Only cells on the outer faces of the box are built, which leaves the
                    // interior empty.
                    boolean onFace = dx == 0 || dx == W - 1
                            || dy == -bury || dy == H - 1
                            || dz == 0 || dz == D - 1;
                    if (!onFace) continue;
                    // The floor and roof rows are excluded here, so they stay complete. Only the
                    // walls between them can have gaps.
                    boolean sideFace = (dx == 0 || dx == W - 1 || dz == 0 || dz == D - 1)
                            && dy != -bury && dy != H - 1;
                    // Leaves a gap wherever the hash's low two bits are zero, roughly one wall
                    // cell in four.
                    if (sideFace && ((hash(SEED_HOLE, ox + dx + dy * 13, oz + dz) & 3) == 0)) continue;
                    mpos.m_122178_(ox + dx, oy + dy, oz + dz);
                    if (isReplaceable(level, mpos)) {
                        level.m_7731_(mpos, pickMaterial(ox + dx, oy + dy, oz + dz), 2);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    /**
     * Cluster of single-block pillars around a centre.
     */
    private boolean placePillarCluster(WorldGenLevel level, int cx, int cy, int cz, long h) {
        int count = 4 + (int) (h % 8); // 4-11
        int spread = 3 + (int) ((h >> 6) % 4); // 3-6

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int i = 0; i < count; i++) {
            long ph = hash(SEED_PILLAR, cx * 53 + i, cz * 47);
            // The remainder lies in 0..2*spread, and subtracting spread centres it. With spread 3,
            // for example, % 7 gives 0..6 and the offset runs -3..3.
            int px = cx + (int) (ph % (spread * 2 + 1)) - spread;
            int pz = cz + (int) ((ph >> 8) % (spread * 2 + 1)) - spread;
            // Each pillar uses the surface height of its own column, so pillars follow uneven
            // ground rather than the cluster centre.
            int py = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px, pz);

            int pH = 3 + (int) ((ph >> 16) % 10); // column height 3-12
            int bury = (int) ((ph >> 20) % 3);
            for (int dy = -bury; dy < pH; dy++) {
                mpos.m_122178_(px, py + dy, pz);
                if (isReplaceable(level, mpos)) {
                    level.m_7731_(mpos, pickMaterial(px, py + dy, pz), 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /**
     * Slab lifted above the surface; only fills air.
     */
    private boolean placeFloatingSlab(WorldGenLevel level, int ox, int oy, int oz, long h) {
        int W = 5 + (int) (h % 6); // 5-10
        int D = 5 + (int) ((h >> 4) % 6); // 5-10
        int thick = 1 + (int) ((h >> 8) % 2); // 1-2
        // The slab's bottom sits 2..5 blocks above the surface height taken at the origin column.
        int liftY = 2 + (int) ((h >> 12) % 4);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < W; dx++) {
            for (int dz = 0; dz < D; dz++) {
                // The hole test is made once per column, so a hole goes through both layers of a
                // two-thick slab. Columns whose low byte is below 38 are skipped, about 15% of
                // them.
                if ((hash(SEED_HOLE, ox + dx, oz + dz) & 0xFF) < 38) continue;
                for (int dy = 0; dy < thick; dy++) {
                    mpos.m_122178_(ox + dx, oy + liftY + dy, oz + dz);
                    // Unlike the other shapes, this one skips isReplaceable and uses only its
                    // first check.
                    if (level.m_8055_(mpos).m_60795_()) {
                        level.m_7731_(mpos, pickMaterial(ox + dx, oy + liftY + dy, oz + dz), 2);
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    /**
     * A cell may be overwritten when it passes the first check or holds one of the listed block
     * types. Anything else is left alone, so structures never cut into other blocks.
     */
    private static boolean isReplaceable(WorldGenLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60795_()
                || s.m_60713_(Blocks.f_50440_)
                || s.m_60713_(Blocks.f_50493_)
                || s.m_60713_(Blocks.f_50546_)
                || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_50069_)
                || s.m_60713_(Blocks.f_50470_)
                || s.m_60713_(Blocks.f_50652_)
                || s.m_60713_(Blocks.f_152496_);
    }

    private static BlockState pickMaterial(int bx, int by, int bz) {
        // The hash is shifted right one bit before the low byte is taken, giving 0..255. Because
        // the input is world coordinates, a given cell always gets the same material, whichever
        // shape places it.
        int roll = (int) ((hash(SEED_MATERIAL, bx * 131 + by * 7, bz) >>> 1) & 0xFF);
        // Weighted pick: 128/256, 62/256, 25/256, 25/256, 12/256, 4/256.
        if (roll < 128) return Blocks.f_50734_.m_49966_();
        if (roll < 190) return Blocks.f_50735_.m_49966_();
        if (roll < 215) return Blocks.f_50737_.m_49966_();
        if (roll < 240) return Blocks.f_50730_.m_49966_();
        if (roll < 252) return Blocks.f_50706_.m_49966_();
        return Blocks.f_50723_.m_49966_();
    }

    /**
     * Combines the seed with both coordinates through multiplications, then runs xor-shift and
     * multiply rounds so that nearby inputs give unrelated outputs.
     */
    private static long hash(long seed, int x, int z) {
        long h = seed ^ ((long) x * 5871781006564002453L) ^ ((long) z * 7809847782465536322L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        // Clearing the sign bit keeps every result non-negative, so the callers' % and &
        // operations always give non-negative offsets and rolls.
        return h & 0x7FFFFFFFFFFFFFFFL;
    }
}
