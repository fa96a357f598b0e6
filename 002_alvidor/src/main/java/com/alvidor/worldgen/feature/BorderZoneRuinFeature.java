package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places scattered stone-brick ruins: crumbled walls and broken boundary markers.
 *
 * <p>Each feature call builds a ruined wall segment, often a second shorter
 * perpendicular segment, and sometimes a boundary-marker pillar, using a
 * ruin-flavored stone palette:
 * <ul>
 *   <li>STONE_BRICKS — primary wall structure</li>
 *   <li>CRACKED_STONE_BRICKS / MOSSY_STONE_BRICKS — decay variant</li>
 *   <li>CHISELED_STONE_BRICKS — pillar caps</li>
 *   <li>COBBLESTONE — foundation debris</li>
 * </ul>
 */
public final class BorderZoneRuinFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Salt mixed into every column hash. Changing it reshuffles which columns collapse and which
     * palette block each layer gets.
     */
    private static final long RUIN_SEED = 0x5255494E52554E00L;

    public BorderZoneRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();
        // The heightmap gives the first free block above the surface, so the ground tested is one
        // below it. Only the origin column is tested; the other wall columns are not.
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        BlockState ground = level.m_8055_(new BlockPos(bx, topY - 1, bz));
        if (!isGroundValid(ground)) return false;

        // Place a primary ruined wall segment
        int wallLength = 6 + random.m_188503_(8);   // 6-13 blocks horizontal
        int wallHeight = 2 + random.m_188503_(3);   // 2-4 blocks vertical
        int dir = random.m_188503_(2);              // 0=N-S, 1=E-W

        buildWall(level, random, bx, bz, wallLength, wallHeight, dir);

        // 70% chance of a second shorter wall segment perpendicular
        if (random.m_188503_(10) < 7) {
            // The perpendicular wall starts between half the primary wall's length and its last
            // block. For example, length 13 gives 6 plus 0-5, so 6-11.
            int offset = wallLength / 2 + random.m_188503_(Math.max(1, wallLength / 2));
            int ox = (dir == 0) ? bx : bx + offset;
            int oz = (dir == 0) ? bz + offset : bz;
            int sLength = 4 + random.m_188503_(6);
            // One block lower than the primary wall, but never below 1.
            int sHeight = Math.max(1, wallHeight - 1);
            // 1 - dir swaps the axis, so the second wall runs perpendicular to the first.
            buildWall(level, random, ox, oz, sLength, sHeight, 1 - dir);
        }

        // 25% chance of a boundary marker pillar nearby
        if (random.m_188503_(4) == 0) {
            // The pillar lands within 3 blocks of the origin on each axis. It sits on its own
            // column's surface, not on topY.
            int px = bx + random.m_188503_(7) - 3;
            int pz = bz + random.m_188503_(7) - 3;
            int py = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px, pz);
            buildPillar(level, new BlockPos(px, py, pz), 2 + random.m_188503_(3));
        }

        return true;
    }

    // ── Ruined wall segment ────────────────────────────────────────────────

    private void buildWall(WorldGenLevel level, RandomSource random,
                           int startX, int startZ, int length, int height, int dir) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int i = 0; i < length; i++) {
            int bx = (dir == 0) ? startX : startX + i;
            int bz = (dir == 0) ? startZ + i : startZ;

            int gy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

            // Column integrity: some columns are fully collapsed
            long colHash = columnHash(bx * 7919L + bz);
            int colH = height;
            // The low byte runs 0-255. Below 15 (15/256, about 6%) the column collapses fully.
            // From 15 to 50 (36/256, about 14%) it loses one block, and height 2 stays 1.
            int crumbleRoll = (int)(colHash & 0xFF);
            if (crumbleRoll < 15) { colH = 0; }       // completely collapsed
            else if (crumbleRoll < 51) { colH = Math.max(1, height - 1); } // partial

            // Stack the column up to its surviving height, only into air or grass
            for (int dy = 0; dy < colH; dy++) {
                mpos.m_122178_(bx, gy + dy, bz);
                BlockState cur = level.m_8055_(mpos);
                // Anything other than air or this one block is left in place. The level still
                // counts toward the column height, so existing terrain is never overwritten.
                if (!cur.m_60795_() && cur.m_60734_() != Blocks.f_50440_) continue;
                level.m_7731_(mpos, ruinBlock(colHash, dy, height), 2);
            }

            // 50% chance of scattered rubble beside a shortened column
            if (colH < height && random.m_188499_()) {
                int rx = bx + random.m_188503_(3) - 1;
                int rz = bz + random.m_188503_(3) - 1;
                int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
                mpos.m_122178_(rx, ry, rz);
                if (level.m_8055_(mpos).m_60795_()) {
                    level.m_7731_(mpos, Blocks.f_50652_.m_49966_(), 2); // cobblestone rubble
                }
            }
        }
    }

    // ── Boundary marker pillar ────────────────────────────────────────────

    private static void buildPillar(WorldGenLevel level, BlockPos base, int height) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            mpos.m_122178_(base.m_123341_(), base.m_123342_() + dy, base.m_123343_());
            BlockState cur = level.m_8055_(mpos);
            if (!cur.m_60795_() && cur.m_60734_() != Blocks.f_50440_) continue;
            BlockState state = (dy == height - 1)
                    ? Blocks.f_50225_.m_49966_()      // chiseled stone bricks top
                    : Blocks.f_50222_.m_49966_();      // stone bricks
            level.m_7731_(mpos, state, 2);
        }
    }

    // ── Ruin block palette ────────────────────────────────────────────────

    private static BlockState ruinBlock(long hash, int dy, int totalHeight) {
        // Mixing dy in gives each layer of a column its own roll from the same column hash.
        int roll = (int)((hash ^ (dy * 2654435769L)) & 0xFF);
        if (dy == 0) {
            return roll < 35 ? Blocks.f_50652_.m_49966_()  // cobblestone foundation
                             : Blocks.f_50222_.m_49966_(); // stone bricks
        }
        // Above the foundation, rolls split 28, 30, 14 and 184 out of 256 across the four outcomes
        // in order. About 72% fall through to the last.
        if (roll < 28) return Blocks.f_50223_.m_49966_();    // cracked
        if (roll < 58) return Blocks.f_50224_.m_49966_();     // mossy
        if (roll < 72) return Blocks.f_50652_.m_49966_(); // cobble rubble
        return Blocks.f_50222_.m_49966_();                     // intact
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static boolean isGroundValid(BlockState state) {
        Block block = state.m_60734_();
        return block == Blocks.f_50440_ || block == Blocks.f_50493_
                || block == Blocks.f_50546_ || block == Blocks.f_49994_
                || block == Blocks.f_50069_ || block == Blocks.f_49992_
                || block == Blocks.f_50062_ || block == Blocks.f_50599_;
    }

    private static long columnHash(long v) {
        // The xor-shift and multiply rounds spread every input bit, so neighbouring columns get
        // unrelated low bytes.
        long h = RUIN_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30; h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27; h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
