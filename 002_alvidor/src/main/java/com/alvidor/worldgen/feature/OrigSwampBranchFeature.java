package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A swamp branch: a crooked limb that lifts from the ground and bends out in a random direction,
 * two leaf canopies along it, and vine drapes hanging from the branch.
 */
public final class OrigSwampBranchFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState LIMB   = Blocks.f_220832_.m_49966_();
    private static final BlockState LEAVES = Blocks.f_220838_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState VINE   = Blocks.f_220833_.m_49966_();

    public OrigSwampBranchFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, OrigSwampBranchFeature::spawnAt);
    }

    /** The reusable branch body; the base height is taken from the ground at (bx,bz). */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int[] end = new int[3];
        double a = rand.m_188500_() * 2.0 * Math.PI;
        int rise = 4 + rand.m_188503_(3);
        int reach = 4 + rand.m_188503_(4);
        // baseY is not used. The height comes from the ground at the base column.
        int g = OrigGen.ground(level, bx, bz);
        // main arching branch lifts then bends out
        int ex = bx + (int) Math.round(reach * 0.4 * Math.cos(a));
        int ez = bz + (int) Math.round(reach * 0.4 * Math.sin(a));
        OrigGen.line(level, bx, bz, mp, bx, g, bz, ex, g + rise, ez, LIMB, null, end);
        // The tip is at full reach and 2 below the peak. With rise 5, the peak is at g+5 and the
        // tip at g+3.
        int tx = bx + (int) Math.round(reach * Math.cos(a));
        int tz = bz + (int) Math.round(reach * Math.sin(a));
        OrigGen.line(level, bx, bz, mp, end[0], end[1], end[2], tx, g + rise - 2, tz, LIMB, null, end);
        // two leaf canopies along the branch
        placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 2.4, 1.4, LEAVES, 0.8);
        // The second canopy sits midway between the bend and the tip, at peak height.
        placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, (ex + tx) / 2, g + rise, (ez + tz) / 2, 2.0, 1.2, LEAVES, 0.7);
        // vine drapes from the leaves / limb
        int drips = 8 + rand.m_188503_(6);
        for (int i = 0; i < drips; i++) {
            // The +1 keeps the bound at least 1 when ex == tx, and likewise for z.
            int ox = Math.min(ex, tx) + rand.m_188503_(Math.abs(tx - ex) + 1);
            int oz = Math.min(ez, tz) + rand.m_188503_(Math.abs(tz - ez) + 1);
            int oy = g + rise - 1;
            placed |= OrigGen.drip(level, bx, bz, mp, ox, oy, oz, 2 + rand.m_188503_(4), VINE, VINE);
        }
        // Only the canopies and drapes set the result. The limb lines do not count.
        return placed;
    }
}
