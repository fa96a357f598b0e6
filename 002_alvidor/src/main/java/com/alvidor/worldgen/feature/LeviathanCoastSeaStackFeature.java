/*
 * Places a tapering stone column on shallow coastal sea floor, and sometimes a lower satellite
 * column a few blocks away. The placement method reads the ocean-floor heightmap at the origin
 * column, rejects it if too high, rolls a tip height and base radius, and hands them to
 * buildStack, which writes the column layer by layer. Each block's material comes from pickBlock,
 * whose choice depends only on the block's offset from the stack base through columnHash, so two
 * stacks of equal height get identical patterns.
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
 * A pyramidal stone sea stack rising from the coast sea floor.
 *
 * <p>The stack's base is accepted at any seabed at or below sea level + 4 (y=67).
 * The tip reaches sea level + 8..20 (y=71..83). 40% chance of a small
 * satellite stack nearby.
 */
public final class LeviathanCoastSeaStackFeature extends Feature<NoneFeatureConfiguration> {

    private static final long STACK_SEED = 0x534541535441434BL; // "SEASTACK"
    /**
     * Hardcoded rather than read from the level; the base limit of SEA_LEVEL + 4 and both tip
     * ranges are offsets from it.
     */
    private static final int  SEA_LEVEL  = 63;

    public LeviathanCoastSeaStackFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        final WorldGenLevel level  = ctx.m_159774_();
        final BlockPos      origin = ctx.m_159777_();
        final RandomSource  rand   = ctx.m_225041_();

        final int bx = origin.m_123341_();
        final int bz = origin.m_123343_();

        // The base height comes from this single column; every cell of the footprint uses the same
        // seabedY.
        final int seabedY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz);
        if (seabedY > SEA_LEVEL + 4) return false;

        final int tipY   = SEA_LEVEL + 8  + rand.m_188503_(13); // 71..83
        final int radius = 1 + rand.m_188503_(2);               // starting radius 1..2

        buildStack(level, new BlockPos(bx, seabedY, bz), tipY, radius);

        // The satellite position gets its own heightmap lookup and the same depth limit, and its
        // tip is lower than the main stack's with a fixed radius of 1, so buildStack's height
        // check can still drop it.
        if (rand.m_188503_(10) < 4) {
            final int sx = bx + rand.m_188503_(9) - 4;
            final int sz = bz + rand.m_188503_(9) - 4;
            final int sy = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz);
            if (sy <= SEA_LEVEL + 4) {
                buildStack(level, new BlockPos(sx, sy, sz), SEA_LEVEL + 3 + rand.m_188503_(9), 1);
            }
        }
        return true;
    }

    private void buildStack(WorldGenLevel level, BlockPos base, int tipY, int baseRadius) {
        final int height = tipY - base.m_123342_();
        // Columns shorter than four layers are skipped; this also keeps total (height - 1) at 3 or
        // more, so the division below never divides by zero.
        if (height < 4) return;

        final int total = height - 1;
        final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int dy = 0; dy < height; dy++) {
            // Radius shrinks to ~20% at tip — sharp pyramid taper
            final float t     = (float) dy / total;
            // t runs from 0 at the base to 1 at the top layer. Example: baseRadius 2, height 25:
            // dy 0 gives fR 2.0 and radius (int)2.55 = 2; dy 12 gives t 0.5, fR 1.2, radius 1; dy
            // 24 gives fR 0.4, radius 0, a single block.
            final float fR    = baseRadius * (1f - t * 0.80f);
            final int   radius = Math.max(0, (int)(fR + 0.55f));

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Disc test with a small slack: at radius 2, offsets with dx²+dz² up to 4 are
                    // kept, so (2,0) and (1,1) are in but (2,1) at 5 is left out.
                    if (dx * dx + dz * dz > radius * radius + 0.5f) continue;
                    mpos.m_122178_(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                    final BlockState cur = level.m_8055_(mpos);
                    // Only air and the three listed blocks are overwritten; any other existing
                    // block is kept, so the stack wraps around terrain instead of replacing it.
                    if (!cur.m_60795_() &&
                            cur.m_60734_() != Blocks.f_49990_ &&
                            cur.m_60734_() != Blocks.f_49994_ &&
                            cur.m_60734_() != Blocks.f_49992_) continue;
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(mpos, pickBlock(dx, dy, dz, height), 2);
                }
            }
        }
    }

    private static BlockState pickBlock(int dx, int dy, int dz, int totalHeight) {
        // Top two layers: one of two blocks, chosen by hash
        if (dy >= totalHeight - 2) {
            // Same key as the lower-layer hash, so a block's top-layer and lower-layer choice
            // share one hash; only its lowest bit picks between the two top blocks, roughly half
            // each.
            return (columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 1) == 0
                    ? Blocks.f_50470_.m_49966_()
                    : Blocks.f_50652_.m_49966_();
        }

        // Seven low bits give 0..127; the bands below take 8, 12, 10 and 8 of those values,
        // leaving 90 of 128 (about 70%) for the last block.
        final int h = (int)(columnHash(dx * 1009L + dy * 7919L + dz * 3517L) & 0x7F);

        return h < 8  ? Blocks.f_49994_.m_49966_()  :
               h < 20 ? Blocks.f_50334_.m_49966_()  :
               h < 30 ? Blocks.f_50228_.m_49966_()  :
               h < 38 ? Blocks.f_152497_.m_49966_() :
                        Blocks.f_50069_.m_49966_();
    }

    private static long columnHash(long v) {
        // The key is multiplied, xored with STACK_SEED, then passed through three xor-shift steps
        // and two multiplications, so neighbouring offsets get unrelated bits. Deterministic: the
        // same offset always yields the same hash.
        long h = STACK_SEED ^ (v * 5871781006564002453L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31; return h;
    }
}
