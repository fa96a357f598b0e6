/*
 * Places procedural ruin rubble: one broken wall at the feature origin, an optional shorter
 * perpendicular wall, and an optional pillar stump nearby. The feature's random source picks
 * sizes, direction and the optional pieces. Crumbling and block choice per column come from a
 * deterministic hash of the column's coordinates. Nothing is placed unless the block under the
 * origin's surface is one of the accepted ground blocks.
 */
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
 * Border Zone ruins — procedural rubble rather than an authored structure:
 * a broken wall, often a second shorter wall off it, and sometimes a lone
 * pillar stump. Only placed on natural ground blocks.
 */
public final class BorderZoneRuinFeature extends Feature<NoneFeatureConfiguration> {

    // Base seed for the per-column hash.
    private static final long RUIN_SEED = 0x5255494E52554E00L;

    public BorderZoneRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();
        int bx = origin.m_123341_(), bz = origin.m_123343_();
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        // Checks the block just below the first open position reported by the WORLD_SURFACE_WG
        // heightmap, which is the top ground block of the origin column.
        BlockState ground = level.m_8055_(new BlockPos(bx, topY - 1, bz));
         if (!isGroundValid(ground)) return false;

        int wallLength = 6 + random.m_188503_(8);
         int wallHeight = 2 + random.m_188503_(3);
         // dir 0 lays the wall along +z from the origin; dir 1 lays it along +x.
         int dir = random.m_188503_(2);
         buildWall(level, random, bx, bz, wallLength, wallHeight, dir);

         // ~70%: a second, shorter wall forming an L or T off the first.
         if (random.m_188503_(10) < 7) {
             // The offset starts at wallLength / 2, so the side wall branches from the midpoint or
             // further along the first wall; the Math.max keeps the bound at least 1 for very
             // short walls.
             int offset = wallLength / 2 + random.m_188503_(Math.max(1, wallLength / 2));
             int ox = (dir == 0) ? bx : bx + offset;
             int oz = (dir == 0) ? bz + offset : bz;
             int sLength = 4 + random.m_188503_(6);
             int sHeight = Math.max(1, wallHeight - 1);
             // Passing 1 - dir turns the side wall perpendicular to the first one; its height is
             // one less, but never below 1.
             buildWall(level, random, ox, oz, sLength, sHeight, 1 - dir);
         }

         // ~25%: a single intact pillar stump nearby.
         if (random.m_188503_(4) == 0) {
             // The pillar base lands within three blocks of the origin on each axis and sits on
             // that spot's own surface height.
             int px = bx + random.m_188503_(7) - 3;
             int pz = bz + random.m_188503_(7) - 3;
             int py = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px, pz);
             buildPillar(level, new BlockPos(px, py, pz), 2 + random.m_188503_(3));
         }

         return true;
    }

    private void buildWall(WorldGenLevel level, RandomSource random, int startX, int startZ, int length, int height, int dir) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < length; i++) {
             int bx = (dir == 0) ? startX : startX + i;
             int bz = (dir == 0) ? startZ + i : startZ;
             // Surface height is read again for every column, so the wall follows the terrain
             // instead of keeping one base level.
             int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
             long colHash = columnHash(bx * 7919L + bz);
             int colH = height;
             // The low byte of the hash (0..255) decides crumbling: below 15 the column is empty
             // (about 6%), 15 to 50 drops one block but keeps at least one (about 14%), and
             // anything higher stands at full height.
             int crumbleRoll = (int) (colHash & 0xFF);
             if (crumbleRoll < 15) colH = 0;
             else if (crumbleRoll < 51) colH = Math.max(1, height - 1);

             for (int dy = 0; dy < colH; dy++) {
                 mpos.m_122178_(bx, surfaceY + dy, bz);
                 BlockState cur = level.m_8055_(mpos);
                 // Only writes where the current state passes m_60795_ or is the same block type
                 // that isGroundValid accepts first.
                 if (cur.m_60795_() || cur.m_60734_() == Blocks.f_50440_) {
                     level.m_7731_(mpos, ruinBlock(colHash, dy, height), 2);
                 }
             }

             // Crumbled columns may drop a piece of rubble beside the wall.
             if (colH < height && random.m_188499_()) {
                 int rx = bx + random.m_188503_(3) - 1;
                 int rz = bz + random.m_188503_(3) - 1;
                 int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
                 mpos.m_122178_(rx, ry, rz);
                 if (level.m_8055_(mpos).m_60795_()) {
                     level.m_7731_(mpos, Blocks.f_50652_.m_49966_(), 2);
                 }
             }
        }
    }

    private static void buildPillar(WorldGenLevel level, BlockPos base, int height) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            mpos.m_122178_(base.m_123341_(), base.m_123342_() + dy, base.m_123343_());
            BlockState cur = level.m_8055_(mpos);
            if (cur.m_60795_() || cur.m_60734_() == Blocks.f_50440_) {
                // The top block of the stump uses a different block from the blocks beneath it.
                BlockState bs = (dy == height - 1) ? Blocks.f_50225_.m_49966_() : Blocks.f_50222_.m_49966_();
                level.m_7731_(mpos, bs, 2);
            }
        }
    }

    private static BlockState ruinBlock(long hash, int dy, int totalHeight) {
        // At dy 0 the XOR term is zero, so the roll equals the column's crumble roll; since
        // columns rolling below 15 build nothing, a base block only takes the first choice when
        // the roll is 15 to 34.
        int roll = (int) ((hash ^ (dy * 2654435769L)) & 0xFF);
        if (dy == 0) return (roll < 35) ? Blocks.f_50652_.m_49966_() : Blocks.f_50222_.m_49966_();

        if (roll < 28) return Blocks.f_50223_.m_49966_();
        if (roll < 58) return Blocks.f_50224_.m_49966_();
        if (roll < 72) return Blocks.f_50652_.m_49966_();
        return Blocks.f_50222_.m_49966_();
    }

    private static boolean isGroundValid(BlockState state) {
        Block b = state.m_60734_();
        // Matches on block type alone, ignoring block state properties.
        return b == Blocks.f_50440_ || b == Blocks.f_50493_ || b == Blocks.f_50546_ || b == Blocks.f_49994_ || b == Blocks.f_50069_ || b == Blocks.f_49992_ || b == Blocks.f_50062_ || b == Blocks.f_50599_;
    }

    private static long columnHash(long v) {
        // Mixes the column key with the seed, then applies the SplitMix64 finalizer steps so
        // neighbouring columns get unrelated bytes; the same column always yields the same hash.
        long h = RUIN_SEED ^ (v * 5871781006564002453L);
        h ^= (h >>> 30); h *= 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 27); h *= 0x94D049BB133111EBL;
        h ^= (h >>> 31);
        return h;
    }
}
