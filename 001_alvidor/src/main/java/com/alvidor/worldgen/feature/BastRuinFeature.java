/*
 * Builds a randomly sized ruined compound on the surface at the placement origin. The placement
 * method checks the block under the origin, then draws half-width, half-length and wall height
 * from the context's random source. It builds the perimeter, an optional divider and the floor, in
 * that order, all at the surface height found at the origin. Wall gaps and block choices come from
 * ruinHash on each column's offset, while the sizes and the divider come from the random source.
 */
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
 * Ruined walled compound for Bast: a broken stone perimeter, an optional
 * inner dividing wall and a paved floor.
 */
public final class BastRuinFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Salt xored into every column hash before mixing.
     */
    private static final long RUIN_SEED = 0x42415354_52554E00L; // "BASTRUN\0"

    public BastRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int cx = origin.m_123341_();
        int cz = origin.m_123343_();
        // Surface height at the origin. Every wall, divider and floor block is laid relative to
        // this one value, even where the ground around it is higher or lower.
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);

        BlockState ground = level.m_8055_(new BlockPos(cx, topY - 1, cz));
        // Gives up without building when the block under the surface is not solid or is the block
        // that buildFloor also refuses to replace.
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_)) return false;

        // Half sizes run 3..6 and height 2..5, so each side spans 7 to 13 blocks; halfW 4 gives
        // nine columns from cx - 4 to cx + 4.
        int halfW = 3 + random.m_188503_(4);
        int halfL = 3 + random.m_188503_(4);
        int height = 2 + random.m_188503_(4);

        buildPerimeter(level, random, cx, topY, cz, halfW, halfL, height);

        // The divider is built in about half of the placements.
        if (random.m_188499_()) {
            buildDivider(level, random, cx, topY, cz, halfW, halfL, height);
        }

        buildFloor(level, cx, topY, cz, halfW, halfL);
        // Reports success once the ground check passes, whether or not any column was filled.
        return true;
    }

    /** All four perimeter walls; each column's fate is keyed on its position. */
    private void buildPerimeter(WorldGenLevel level, RandomSource random,
                                int cx, int baseY, int cz, int halfW, int halfL,
                                int height) {
        // The north and south walls span dx = -halfW..halfW, corners included. The east and west
        // loop stops one short at each end, so no corner is built twice.
        for (int dx = -halfW; dx <= halfW; dx++) {
            // Seeds use only the offset from the centre (dx × 7919 + dz), so two ruins with the
            // same half sizes get the same pattern of gaps.
            buildColumn(level, cx + dx, baseY, cz - halfL, height, dx * 7919L + (-halfL));
            buildColumn(level, cx + dx, baseY, cz + halfL, height, dx * 7919L + halfL);
        }
        for (int dz = -halfL + 1; dz <= halfL - 1; dz++) {
            buildColumn(level, cx - halfW, baseY, cz + dz, height, (-halfW) * 7919L + dz);
            buildColumn(level, cx + halfW, baseY, cz + dz, height, halfW * 7919L + dz);
        }
    }

    /** A column of wall blocks: missing, a single block, or full height. */
    private void buildColumn(WorldGenLevel level, int x, int baseY, int z,
                             int maxH, long seed) {
        // The low byte of the hash decides the column: below 89 (89 of 256) nothing, 89..139 a
        // single block, 140 and up the full maxH.
        long hash = ruinHash(seed);
        int crush = (int) (hash & 0xFF);
        if (crush < 89) return;                       // no wall (~35%)
        int colH = crush < 140 ? 1 : maxH;            // rubble-head or full

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < colH; dy++) {
            mpos.m_122178_(x, baseY + dy, z);
            BlockState cur = level.m_8055_(mpos);
            // Only air or that one other block is overwritten; flag 2 sends the change to clients.
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_50440_)) {
                level.m_7731_(mpos, pickBlock(hash, dy), 2);
            }
        }

        // ~10% of tall columns get a different block two above the base.
        if (maxH > 2 && colH >= 3 && ((hash >>> 16) & 0xFF) < 25) {
            // Bits 16..23 below 25 (25 of 256) trigger the swap. The colH >= 3 test keeps baseY +
            // 2 inside this column, and any non-air block found there is replaced.
            mpos.m_122178_(x, baseY + 2, z);
            BlockState cur = level.m_8055_(mpos);
            if (!cur.m_60795_()) level.m_7731_(mpos, Blocks.f_50183_.m_49966_(), 2);
        }
    }

    /** A lower inner wall, parallel to the longer side of the compound. */
    private void buildDivider(WorldGenLevel level, RandomSource random,
                              int cx, int baseY, int cz, int halfW, int halfL,
                              int height) {
        // A compound with halfW >= halfL, ties included, gets a wall along X at some z offset;
        // otherwise the wall runs along Z.
        boolean alongX = halfW >= halfL;
        // The divider is one block lower than the perimeter, but at least 1.
        int divH = Math.max(1, height - 1);

        if (alongX) {
            // The offset is 1..halfL - 1 on a random side: halfL 4 gives ±1, ±2 or ±3, never 0 and
            // never on the outer wall. max(1, ...) keeps the bound handed to the random source
            // positive.
            int dz = (random.m_188499_() ? 1 : -1)
                   * (1 + random.m_188503_(Math.max(1, halfL - 1)));
            for (int dx = -halfW + 1; dx <= halfW - 1; dx++) {
                // The divider's columns use multipliers different from the perimeter's, so their
                // gap pattern is separate from the perimeter's.
                buildColumn(level, cx + dx, baseY, cz + dz, divH, dx * 6143L + dz * 3517L);
            }
        } else {
            int dx = (random.m_188499_() ? 1 : -1)
                   * (1 + random.m_188503_(Math.max(1, halfW - 1)));
            for (int dz = -halfL + 1; dz <= halfL - 1; dz++) {
                buildColumn(level, cx + dx, baseY, cz + dz, divH, dx * 3517L + dz * 6143L);
            }
        }
    }

    /** Paves the solid interior ground, leaving bedrock alone. */
    private void buildFloor(WorldGenLevel level, int cx, int baseY, int cz,
                            int halfW, int halfL) {
        // Covers only the interior, one block inside each wall, at baseY - 1, the surface layer
        // the walls stand on.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dx = -halfW + 1; dx <= halfW - 1; dx++) {
            for (int dz = -halfL + 1; dz <= halfL - 1; dz++) {
                mpos.m_122178_(cx + dx, baseY - 1, cz + dz);
                BlockState cur = level.m_8055_(mpos);
                if (cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mpos, Blocks.f_50222_.m_49966_(), 2);
                }
            }
        }
    }

    /** Weathered wall block, chosen per column and height. */
    private static BlockState pickBlock(long hash, int dy) {
        // The high 32 bits, xored with dy times a fixed constant, give a new byte per height, so
        // one column can mix materials. The thresholds give about 10%, 15%, 25% and 50%; a roll of
        // 100 picks the third block.
        int roll = (int) (((hash >>> 32) ^ (dy * 0x9E3779B9L)) & 0xFF);
        if (roll < 25) return Blocks.f_50223_.m_49966_();
        if (roll < 64) return Blocks.f_50652_.m_49966_();          // cobble
        if (roll < 128) return Blocks.f_50224_.m_49966_();
        return Blocks.f_50222_.m_49966_();
    }

    private static long ruinHash(long v) {
        // The input is multiplied by an odd constant and xored with RUIN_SEED, then put through
        // the xor-shift/multiply mix also used in BanditCampFeature. This spreads small offsets
        // like dx × 7919 + dz across all 64 bits.
        long h = RUIN_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
