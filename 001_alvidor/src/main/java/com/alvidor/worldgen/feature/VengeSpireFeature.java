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
 * Venge's standing-stone spires.
 *
 * A small cluster of stone needles around the origin: each gets a collar
 * of replaced blocks around its foot, a column whose palette changes with
 * height, and, by a position hash, optionally a side block partway up and
 * a short second column beside it.
 */
public final class VengeSpireFeature extends Feature<NoneFeatureConfiguration> {

    private static final long SPIRE_SEED = 0x56454e47455350EEL; // "VENGESP" + salt

    public VengeSpireFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int cx = origin.m_123341_();
        int cz = origin.m_123343_();

        // 2–5 spires per placement
        int count = 2 + random.m_188503_(4);
        boolean any = false;
        // spread is 4–8. Each offset is nextInt(2·spread+1) − spread, so with spread 6 it falls in
        // −6..6.
        int spread = 4 + random.m_188503_(5);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int i = 0; i < count; i++) {
            int ox = cx + random.m_188503_(spread * 2 + 1) - spread;
            int oz = cz + random.m_188503_(spread * 2 + 1) - spread;
            // The worldgen surface heightmap gives the first free y above the top block. oy − 1 is
            // therefore the ground the needle stands on.
            int oy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz);

            // The shape depends only on the column, so two spires that land on the same column get
            // the same height and extras.
            long h = spireHash(ox, oz);
            // Four bits, 0–15, so the height is 5–20. This keeps height above zero for
            // pickSpireBlock.
            int height = 5 + (int) ((h >>> 4) & 0xF); // 5–20 block needle

            // 1. Collar: replace the solid blocks around the foot of the needle
            int[] dx = {+1, -1, 0, 0};
            int[] dz = {0, 0, +1, -1};
            for (int k = 0; k < 4; k++) {
                mpos.m_122178_(ox + dx[k], oy - 1, oz + dz[k]);
                BlockState collarCur = level.m_8055_(mpos);
                // Only solid blocks are replaced, so the collar never fills air or water. One
                // block type is left untouched.
                if (collarCur.m_280296_() && !collarCur.m_60713_(Blocks.f_50752_)) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(mpos, Blocks.f_50297_.m_49966_(), 2);
                }
            }
            // 2. The needle, filling only air
            for (int dy = 0; dy < height; dy++) {
                mpos.m_122178_(ox, oy + dy, oz);
                if (level.m_8055_(mpos).m_60795_()) {
                    level.m_7731_(mpos, pickSpireBlock(dy, height), 2);
                }
            }
            // 3. Hash-driven extras
            // 3a. ~30%: a side block a third of the way up
            if (((h >>> 8) & 0xFF) < 77) {
                // Bit 16 picks east or west. The side block is always on the x axis.
                int sideX = ox + (((h >>> 16) & 1) == 0 ? 1 : -1);
                int nodeY = oy + height / 3;
                mpos.m_122178_(sideX, nodeY, oz);
                if (level.m_8055_(mpos).m_60795_()) {
                    level.m_7731_(mpos, Blocks.f_50701_.m_49966_(), 2);
                }
            }
            // 3b. ~20%: a short second column on a diagonal neighbour
            if (((h >>> 24) & 0xFF) < 51) {
                int vox = ox + (((h >>> 32) & 1) == 0 ? 1 : -1);
                int voz = oz + (((h >>> 33) & 1) == 0 ? 1 : -1);
                // This column finds its own ground, so on a slope it can stand higher or lower
                // than the needle.
                int voy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, vox, voz);
                int jh = 2 + (int) ((h >>> 34) & 0x2); // 2 or 4 blocks
                for (int dy = 0; dy < jh; dy++) {
                    mpos.m_122178_(vox, voy + dy, voz);
                    if (level.m_8055_(mpos).m_60795_()) {
                        level.m_7731_(mpos, Blocks.f_50723_.m_49966_(), 2);
                    }
                }
            }
            any = true;
        }
        return any;
    }

    /** The needle's palette, chosen by relative height along the column. */
    private static BlockState pickSpireBlock(int dy, int height) {
        // height ≥ 5 and dy < height, so t is in [0, 1). For height 10, dy 0–4 get the first
        // block, 5–7 the second, 8 the third and 9 the top.
        double t = (double) dy / height;
        if (t < 0.5) return Blocks.f_50441_.m_49966_();
        if (t < 0.75) return Blocks.f_50492_.m_49966_();
        if (t < 0.9) return Blocks.f_152490_.m_49966_();
        return Blocks.f_152491_.m_49966_();
    }

    /** Position-only spire hash. */
    private static long spireHash(int x, int z) {
        // x and z are widened to long before multiplying, so the product wraps in 64 bits, not 32.
        long h = SPIRE_SEED ^ (x * 5871781006564002453L) ^ (z * 7809847782465536322L);
        // The xor-shift and multiply rounds spread every input bit across the result. The bit
        // fields read in placement then vary independently.
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        return h;
    }
}
