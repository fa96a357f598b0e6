/*
 * Snow-covers every column of the 16×16 chunk that holds the origin, reading the heightmap top and
 * the block just beneath it. Each column's hash is a pure function of its coordinates, so the same
 * world position always gets the same ground swap and snow depth. Its low 31 bits drive the ground
 * swap and bits 32–47 drive the depth, so the two choices don't follow each other.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Ashland snow: a snow layer on every open column over solid ground.
 *
 * <p>A deterministic hash per column decides the details: about 45% of
 * columns also get their ground block swapped, and roughly a third of the
 * snow layers are two deep.
 */
public final class AshlandSnowFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Odd multipliers that spread X and Z into the hash; the obsidian river feature's cell hash
     * uses the same pair.
     */
    private static final long MIX_X = 5871781006564002453L;
    private static final long MIX_Z = 7809847782465536322L;
    private static final long ASH_SEED = 4707185609487370325L;

    public AshlandSnowFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Rounds down to the chunk's corner; the arithmetic shift works for negatives too, e.g. x
        // = -5 gives -16, not 0.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);

                // The ground block sits one below the heightmap result; if that is below the
                // world's minimum Y, the column is skipped.
                int solidY = surfaceY - 1;
                if (solidY < level.m_141937_()) continue;

                BlockState solid = level.m_8055_(mpos.m_122178_(bx, solidY, bz));
                if (solid.m_60713_(Blocks.f_49991_) || solid.m_60713_(Blocks.f_50450_) || !solid.m_280296_()) continue;

                BlockState above = level.m_8055_(mpos.m_122178_(bx, surfaceY, bz));
                if (!above.m_60795_()) continue;

                long h = columnHash(bx, bz);
                // Low 31 bits over 2^31 gives a value in [0, 1), so roll < 0.45 picks about 45% of
                // columns.
                double roll = ((h & 0x7FFFFFFFL) / (double)0x80000000L);

                // ~45% of columns get their ground block swapped
                if (roll < 0.45 && !solid.m_60713_(Blocks.f_50136_)) {
                    // Swapped before the snow is placed, so the layer sits on the new block.
                    level.m_7731_(mpos.m_122178_(bx, solidY, bz), Blocks.f_50136_.m_49966_(), 2);
                }

                // ~35% of columns get 2-layer drifts
                boolean drift = ((h >>> 32) & 0xFFFF) < 22937;

                // 22937 / 65536 ≈ 0.35, so about 35% of columns get two layers and the rest get
                // one.
                level.m_7731_(mpos.m_122178_(bx, surfaceY, bz),
                    Blocks.f_50125_.m_49966_()
                        .m_61124_(SnowLayerBlock.f_56581_,
                                  drift ? 2 : 1), 2);
                placed = true;
            }
        }
        return placed;
    }

    /**
     * XORs the seed with both coordinate products, then runs a shift-multiply finaliser so
     * neighbouring columns get unrelated bits.
     */
    private static long columnHash(int x, int z) {
        long h = ASH_SEED ^ ((long)x * MIX_X) ^ ((long)z * MIX_Z);
        h ^= (h >>> 30);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
