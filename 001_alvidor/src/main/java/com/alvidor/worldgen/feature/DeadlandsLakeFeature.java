/*
 * Digs a roughly circular pool into the surface around the origin. It first checks that the block
 * under the origin's surface passes the m_280296_ check and is not the excluded block. It then
 * walks every column within the radius and rewrites the top depth layers: the bottom layer and the
 * rim get the lining block, and the rest becomes water. Finally it randomly raises parts of the
 * rim one block above the surface. Every column is carved from the origin's surface height, not
 * from its own ground.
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
 * 骷髅荒地的小湖特征
 *
 * 在骷髅荒地地表上挖出一个圆形浅坑，半径 5-9 格。
 *
 * 结构：
 *  - 坑内注水
 *  - 坑底和边缘用封边方块铺设
 *  - 边缘上方随机堆高一层
 */
public final class DeadlandsLakeFeature extends Feature<NoneFeatureConfiguration> {

    public DeadlandsLakeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        BlockState ground = level.m_8055_(new BlockPos(bx, surfaceY - 1, bz));
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_)) return false;

        // 半径 5-9，深度 2-3
        int radius = 5 + random.m_188503_(5);
        int depth = 2 + random.m_188503_(2);
        int topY = surfaceY - 1;

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // dist is the Euclidean distance from the origin column. With radius 5, (3, 4)
                // gives exactly 5 and is kept, while (4, 4) gives about 5.66 and is skipped.
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > radius) continue;

                int cx = bx + dx;
                int cz = bz + dz;
                // The rim is about one block wide: with radius 5, columns at distance 4 up to 5
                // count as edge.
                boolean isEdge = dist >= radius - 1;

                // 挖坑
                for (int d = 0; d < depth; d++) {
                    mpos.m_122178_(cx, topY - d, cz);
                    BlockState cur = level.m_8055_(mpos);
                    // Only cells that pass the state check or already hold water are rewritten, so
                    // air pockets and other blocks are left alone.
                    if (cur.m_280296_() || cur.m_60713_(Blocks.f_49990_)) {
                        // The deepest carved layer gets the lining block, which gives the water a
                        // floor.
                        if (d == depth - 1) {
                            level.m_7731_(mpos, Blocks.f_50080_.m_49966_(), 2);
                        } else if (isEdge) {
                            level.m_7731_(mpos, Blocks.f_50080_.m_49966_(), 2);
                        } else {
                            level.m_7731_(mpos, Blocks.f_49990_.m_49966_(), 2);
                        }
                    }
                }

                // 边缘堆高
                if (isEdge) {
                    mpos.m_122178_(cx, surfaceY, cz);
                    if (level.m_8055_(mpos).m_60795_()
                            && random.m_188503_(3) > 0) {
                        level.m_7731_(mpos, Blocks.f_50080_.m_49966_(), 2);
                    }
                }
            }
        }

        // Returns true whenever the ground check passes, whatever was actually rewritten.
        return true;
    }
}
