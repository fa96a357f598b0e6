/*
 * Builds a leaning limb from the ground at the base column, adds two leaf clusters and hangs a row
 * of drips under the outer limb. The limb is drawn in two straight segments along one random
 * heading. The first climbs steeply to 40% of the reach. The second continues from where the first
 * ended out to the full reach, 2 blocks below the peak. The return value reflects only whether
 * leaves or drips were placed.
 */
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
 * Hanging branch: a limb leaning out from the ground, leaf blobs along its tip,
 * and drips hanging from under the limb.
 */
public final class OrigSwampBranchFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState LIMB = Blocks.f_220832_.m_49966_();
    private static final BlockState LEAVES =
            Blocks.f_220838_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState VINE = Blocks.f_220833_.m_49966_();

    public OrigSwampBranchFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // SafeGen.surfacePlace receives spawnAt and handles the placement context.
        return SafeGen.surfacePlace(ctx, OrigSwampBranchFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int[] end = new int[3];
        double a = rand.m_188500_() * 2.0 * Math.PI;
        int rise = 4 + rand.m_188503_(3);
        int reach = 4 + rand.m_188503_(4);

        int g = OrigGen.ground(level, bx, bz);
        // The limb climbs steeply a short way out in a random direction.
        int ex = bx + (int) Math.round(reach * 0.4 * Math.cos(a));
        int ez = bz + (int) Math.round(reach * 0.4 * Math.sin(a));
        OrigGen.line(level, bx, bz, mp, bx, g, bz, ex, g + rise, ez, LIMB, null, end);
        // Second segment pushing further out and a little lower — the drooping tip.
        int tx = bx + (int) Math.round(reach * Math.cos(a));
        int tz = bz + (int) Math.round(reach * Math.sin(a));
        // end holds the coordinates left by the first line call, so the two segments join.
        OrigGen.line(level, bx, bz, mp, end[0], end[1], end[2], tx, g + rise - 2, tz, LIMB, null, end);

        placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 2.4, 1.4, LEAVES, 0.8);
        placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, (ex + tx) / 2, g + rise, (ez + tz) / 2, 2.0, 1.2, LEAVES, 0.7);

        // Drips hanging from random spots within the outer limb's span.
        int drips = 8 + rand.m_188503_(6);
        for (int i = 0; i < drips; i++) {
            // Drip columns are drawn from the bounding box between the bend and the tip, hanging
            // from one block below the peak height.
            int ox = Math.min(ex, tx) + rand.m_188503_(Math.abs(tx - ex) + 1);
            int oz = Math.min(ez, tz) + rand.m_188503_(Math.abs(tz - ez) + 1);
            int oy = g + rise - 1;
            placed |= OrigGen.drip(level, bx, bz, mp, ox, oy, oz, 2 + rand.m_188503_(4), VINE, VINE);
        }
        return placed;
    }
}
