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
 * Ancient obsidian ruins on the deadlands.
 * Crumbling walls made mostly of obsidian mixed with other blocks,
 * with a stone-brick floor and occasional iron bars set into the walls.
 * Some wall columns are missing entirely. A lone pillar sometimes
 * stands in the interior.
 */
public final class DeadlandsObsidianRuinFeature extends Feature<NoneFeatureConfiguration> {

    private static final long RUIN_SEED = 0x4F425349444941L;

    public DeadlandsObsidianRuinFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();
        // baseY is the first layer above the surface. The floor goes one layer below it.
        int baseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        BlockState ground = level.m_8055_(new BlockPos(bx, baseY - 1, bz));
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_)) return false;

        // Room dimensions: width × length × internal height
        int width  = 6 + random.m_188503_(5);
        int length = 6 + random.m_188503_(5);
        int maxH   = 13 + random.m_188503_(9); // 13–21 tall

        int halfW = width / 2;
        int halfL = length / 2;

        buildRuin(level, random, bx, baseY, bz, halfW, halfL, maxH);
        return true;
    }

    private void buildRuin(WorldGenLevel level, RandomSource random,
                            int cx, int baseY, int cz, int halfW, int halfL, int maxH) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // ── Floor (single layer of stone bricks) ──────────────────────────────
        for (int dx = -halfW + 1; dx <= halfW - 1; dx++) {
            for (int dz = -halfL + 1; dz <= halfL - 1; dz++) {
                mpos.m_122178_(cx + dx, baseY - 1, cz + dz);
                BlockState cur = level.m_8055_(mpos);
                if (!cur.m_280296_()) continue;
                level.m_7731_(mpos, Blocks.f_50222_.m_49966_(), 2);
            }
        }

        // ── Walls ──────────────────────────────────────────────────────────────
        // North wall (dz = -halfL) and South wall (dz = +halfL)
        for (int dx = -halfW; dx <= halfW; dx++) {
            buildWallColumn(level, random, cx + dx, baseY, cz - halfL, maxH, dx, -halfL);
            buildWallColumn(level, random, cx + dx, baseY, cz + halfL, maxH, dx, halfL);
        }
        // East wall (dx = +halfW) and West wall (dx = -halfW)
        for (int dz = -halfL + 1; dz <= halfL - 1; dz++) {
            buildWallColumn(level, random, cx - halfW, baseY, cz + dz, maxH, -halfW, dz);
            buildWallColumn(level, random, cx + halfW, baseY, cz + dz, maxH, halfW, dz);
        }

        // ── Pillar in the interior (50% chance) ───────────────────────────────
        if (random.m_188499_()) {
            // Offsets run from -(halfW - 1) to halfW - 2. Example: halfW 3 gives -2..1, always
            // inside the walls.
            int ox = cx + random.m_188503_(halfW * 2 - 2) - (halfW - 1);
            int oz = cz + random.m_188503_(halfL * 2 - 2) - (halfL - 1);
            // The pillar is 2 to 6 blocks shorter than maxH.
            int pillarH = maxH - 2 - random.m_188503_(5);
            buildPillar(level, ox, baseY, oz, pillarH);
        }
    }

    private void buildWallColumn(WorldGenLevel level, RandomSource random,
                                   int x, int baseY, int z, int maxH,
                                   int dxSeed, int dzSeed) {
        // Whether a column is missing, and its damage class, come from a position hash rather than
        // the random source. The same coordinates and offsets always give the same gaps.
        long hash = ruinHash(x * 1009L + z * 7919L + dxSeed * 3517L + dzSeed * 6143L);

        // About 38% chance the wall column is fully missing (opening)
        int roll = (int)(hash & 0xFF);
        // Out of 256 roll values: 0–96 (about 38%) leave no column, 97–159 (about 25%) moderate
        // damage, 160–255 (about 37.5%) near full height.
        if (roll < 97) return;

        int colH;
        if (roll < 160) {
            // Moderate columns are maxH-6 to maxH-1 tall, near-full ones maxH-2 to maxH. The floor
            // of 2 keeps every standing column at least two blocks high.
            colH = maxH - 1 - random.m_188503_(6); // moderate damage
        } else {
            colH = maxH - random.m_188503_(3); // near full height, just a few holes
        }
        colH = Math.max(2, colH);

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < colH; dy++) {
            mpos.m_122178_(x, baseY + dy, z);
            BlockState cur = level.m_8055_(mpos);
            // Existing terrain is kept. Only cells that are m_60795_ or f_49990_ get a wall block.
            if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) continue;

            BlockState block = pickWallBlock(x, dy, z, colH, hash);
            level.m_7731_(mpos, block, 2);

            // Embedded iron bars at layers 4, 9 and 14 (one in four columns by hash)
            if ((dy == 4 || dy == 9 || dy == 14) && colH > dy + 2) {
                if ((hash >>> (dy + 4) & 3L) == 0L) {
                    level.m_7731_(mpos, Blocks.f_50183_.m_49966_(), 2);
                }
            }
        }
    }

    private void buildPillar(WorldGenLevel level, int x, int baseY, int z, int height) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            mpos.m_122178_(x, baseY + dy, z);
            // Cells that fail m_60795_ are kept, so a pillar can end up with gaps.
            if (level.m_8055_(mpos).m_60795_()) {
                // Top block uses the same cap block as the wall tops
                level.m_7731_(mpos,
                        dy == height - 1 ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_(), 2);
            }
        }
    }

    /** Pick a wall block based on hash, weighted toward obsidian. */
    private static BlockState pickWallBlock(int x, int dy, int z, int totalH, long hash) {
        // Top row always uses the cap block
        if (dy >= totalH - 1) return Blocks.f_50723_.m_49966_();

        // Out of 256 roll values: 38 cap blocks, 26 f_152593_, 38 f_152555_, and the other 154
        // (about 60%) obsidian.
        int roll = (int)(ruinHash(x * 2003L + dy * 8111L + z * 4007L + hash) & 0xFF);
        if (roll < 38) return Blocks.f_50723_.m_49966_();
        if (roll < 64) return Blocks.f_152593_.m_49966_();
        if (roll < 102) return Blocks.f_152555_.m_49966_();
        return Blocks.f_50080_.m_49966_();                    // obsidian base (fallback)
    }

    /**
     * 64-bit mixer: the input is multiplied, xored with RUIN_SEED, then run through xor-shift and
     * multiply rounds. Low bits come out well mixed, so masks like & 0xFF give even rolls.
     */
    private static long ruinHash(long v) {
        long h = RUIN_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        return h;
    }
}
