/*
 * Builds a straight row of bone posts at the placement origin. Every choice comes from a hash of a
 * fixed seed and coordinates, not from the context's random source. The origin's hash sets post
 * count, spacing and direction. Each post's own hash sets its height and whether a bar joins it to
 * the next post. Posts stand at the highest motion-blocking, non-leaf block of their column and
 * only fill air.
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
 * A row of capped bone-block posts on bone-block footings, some neighbours
 * joined by a short bone-block bar.
 */
public final class BonefieldsSkeletonRuinFeature extends Feature<NoneFeatureConfiguration> {

    private static final long RUIN_SEED = 4778123789304417792L;

    public BonefieldsSkeletonRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();

        int cx = origin.m_123341_();
        int cz = origin.m_123343_();

        // Origin hash: bit 0 picks the axis, bits 4-5 add 0..3 posts to the base of 4, and bit 7
        // adds 1 to a spacing of 2.
        long h0 = hash(RUIN_SEED, cx, cz);
        // Rows of 4-7 posts, 2 or 3 blocks apart.
        int numPosts = 4 + (int) ((h0 >>> 4) & 3);
        boolean alongX = (h0 & 1) == 0L;
        int spacing = 2 + (int) ((h0 >>> 7) & 1);

        // Half the row length, used to start the row before the origin. Five posts at spacing 3
        // give halfLen 7 and posts at -7, -4, -1, 2 and 5, so the row sits slightly off-centre.
        int halfLen = (numPosts * spacing) / 2;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        boolean placed = false;
        for (int i = 0; i < numPosts; i++) {
            int px = cx + (alongX ? -halfLen + i * spacing : 0);
            int pz = cz + (alongX ? 0 : -halfLen + i * spacing);

            int surfaceY = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            // solidY is the top block under the heightmap height. Posts that close to the world's
            // bottom are skipped so the footing two blocks lower stays inside the world.
            int solidY = surfaceY - 1;
            if (solidY < level.m_141937_() + 3) continue;

            // Bone-block footing below the post
            for (int d = 1; d <= 2; d++) {
                mpos.m_122178_(px, solidY - d, pz);
                BlockState cur = level.m_8055_(mpos);
                // Replaces only solid blocks other than the block that BastRuinFeature also leaves
                // alone.
                if (cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mpos, Blocks.f_50453_.m_49966_(), 2);
                }
            }

            // Bone-block post with a cap block on top
            long ph = hash(RUIN_SEED, i, px ^ pz);
            int height = 2 + (int) (ph & 3);  // cap 2-5 above the ground block
            // dy starts at solidY, which the heightmap makes non-air, so it is kept. Only air
            // cells up to solidY + height are filled, with the cap at the top.
            for (int dy = 0; dy <= height; dy++) {
                mpos.m_122178_(px, solidY + dy, pz);
                if (level.m_8055_(mpos).m_60795_()) {
                    BlockState block = (dy == height)
                        ? Blocks.f_152497_.m_49966_()
                        : Blocks.f_50453_.m_49966_();
                    level.m_7731_(mpos, block, 2);
                }
            }

            // Horizontal connector to the next post, one or two above the ground.
            if (i < numPosts - 1 && ((ph >>> 4) & 1) == 1L) {
                int nx = cx + (alongX ? -halfLen + (i + 1) * spacing : 0);
                int nz = cz + (alongX ? 0 : -halfLen + (i + 1) * spacing);
                // The bar sits 1 or 2 above this post's ground; the next post's ground is never
                // checked.
                int connY = solidY + 1 + (int)((ph >>> 5) & 1);
                // k runs 1..spacing - 1, filling only the gap between posts: one cell for spacing
                // 2, two for spacing 3.
                for (int k = 1; k < spacing; k++) {
                    int bx = px + (alongX ? k : 0);
                    int bz = pz + (alongX ? 0 : k);
                    mpos.m_122178_(bx, connY, bz);
                    if (level.m_8055_(mpos).m_60795_()) {
                        level.m_7731_(mpos, Blocks.f_50453_.m_49966_(), 2); // bone block
                    }
                }
            }
            // A post counts once it passes the height check, even if every cell it tried was
            // occupied. false comes back only when all posts were skipped.
            placed = true;
        }
        return placed;
    }

    /**
     * Xors the seed with x and z, each times a large constant, then applies the same
     * xor-shift/multiply mix as the other features.
     */
    private static long hash(long seed, int x, int z) {
        long h = seed ^ (x * 5871781006564002453L) ^ (z * 7809847782465536322L);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
