/*
 * Generates a flesh plant at one column, either a small blob ringed by two-segment tentacle arms
 * (BRANCHES) or a layered pod with a maw, teeth and tentacles that reach the ground (BODY). The
 * feature entry point finds the column's surface height and passes it to the static spawnAt, which
 * can also be called directly with a chosen base height.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * <b>Monster Plant</b> in two kinds:
 *
 * <ul>
 *   <li>{@link Kind#BODY}: a rounded flesh pod with a maw on top.</li>
 *   <li>{@link Kind#BRANCHES}: a small flesh mass with arms tipped with maws.</li>
 * </ul>
 */
public final class OrigMonsterPlantFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Selects the shape spawnAt builds; each feature instance keeps one fixed kind.
     */
    public enum Kind { BRANCHES, BODY }

    private static final BlockState FLESH   = Blocks.f_50451_.m_49966_();
    private static final BlockState FLESH2  = Blocks.f_50692_.m_49966_();
    private static final BlockState SINEW   = Blocks.f_220855_.m_49966_();
    private static final BlockState TENTA   = Blocks.f_50695_.m_49966_();
    private static final BlockState MAW     = Blocks.f_50701_.m_49966_();
    private static final BlockState TOOTH   = Blocks.f_50453_.m_49966_();

    private final Kind kind;

    public OrigMonsterPlantFeature(Codec<NoneFeatureConfiguration> codec) { this(codec, Kind.BODY); }

    public OrigMonsterPlantFeature(Codec<NoneFeatureConfiguration> codec, Kind kind) {
        super(codec);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        // Only the x and z of the context's position are used; the base height comes from the
        // surface heightmap at that column.
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, OrigGen.ground(ctx.m_159774_(), bx, bz), bz, kind);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz, Kind kind) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // OrigGen.line writes each segment's end point here, so the second segment of an arm
        // starts where the first one ended.
        int[] end = new int[3];

        if (kind == Kind.BRANCHES) {
            placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, baseY, bz, 1.8D, 1.1D, FLESH, 0.9D);
            int arms = 4 + rand.m_188503_(4);
            for (int i = 0; i < arms; i++) {
                double angle = (i * 2 * Math.PI / arms) + (rand.m_188501_() * 0.5D);
                int rise = 4 + rand.m_188503_(4);
                int reach = 2 + rand.m_188503_(3);
                int mx = bx + (int) Math.round(reach * 0.6D * Math.cos(angle));
                int mz = bz + (int) Math.round(reach * 0.6D * Math.sin(angle));
                // line moves along x, then y, then z, so each arm runs out sideways before
                // climbing. Example: reach 4, rise 5 and angle 0 end the first segment at (bx+2,
                // baseY+5, bz).
                OrigGen.line(level, bx, bz, mp, bx, baseY + 1, bz, mx, baseY + rise, mz, TENTA, null, end);
                int ex = bx + (int) Math.round(reach * Math.cos(angle));
                int ez = bz + (int) Math.round(reach * Math.sin(angle));
                // Continuing that example, the second segment ends at (bx+4, baseY+3, bz), two
                // blocks below the peak, and its last block is the maw; both segments fill only
                // air.
                OrigGen.line(level, bx, bz, mp, end[0], end[1], end[2], ex, baseY + rise - 2, ez, TENTA, MAW, end);
            }
        } else {
            // BODY: a solid rounded pod of mixed flesh -> a maw on the top layer -> teeth ring -> tentacles
            // reaching for the ground.
            int r = 2 + rand.m_188503_(2);
            for (int dy = 0; dy <= r + 1; dy++) {
                // Layer radius follows a half sine over r+3 steps. For r = 2 the layers dy = 0..3
                // round to radii 1, 2, 2, 1, which gives the rounded pod.
                double rr = r * Math.sin(Math.PI * (dy + 1) / (r + 3));
                int ir = (int) Math.round(rr);
                for (int dx = -ir; dx <= ir; dx++) {
                    for (int dz = -ir; dz <= ir; dz++) {
                        if (dx * dx + dz * dz <= ir * ir) {
                            BlockState s = rand.m_188503_(5) == 0 ? SINEW : (rand.m_188499_() ? FLESH : FLESH2);
                            // solid is not limited to air, so the pod overwrites whatever is
                            // already there.
                            placed |= OrigGen.solid(level, bx, bz, mp, bx + dx, baseY + dy, bz + dz, s);
                        }
                    }
                }
            }
            // This is the pod's last layer, so the maw replaces the flesh block at its centre.
            int mawY = baseY + r + 1;                    // the top layer of the pod carries the central maw
            placed |= OrigGen.solid(level, bx, bz, mp, bx, mawY, bz, MAW);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) == 1) {                       // teeth ring
                        // Teeth go into air only, on the four side neighbours one block above the
                        // maw.
                        placed |= OrigGen.leaf(level, bx, bz, mp, bx + dx, mawY + 1, bz + dz, TOOTH);
                    }
                }
            }
            int arms = 2 + rand.m_188503_(2);
            for (int i = 0; i < arms; i++) {             // tentacles from the pod to the ground
                double angle = rand.m_188500_() * 2.0D * Math.PI;
                int ex = bx + (int) Math.round((r + 2) * Math.cos(angle));
                int ez = bz + (int) Math.round((r + 2) * Math.sin(angle));
                int eg = OrigGen.ground(level, ex, ez);
                // Each tentacle starts inside the pod at baseY+1, and line fills only air, so its
                // first steps leave the flesh alone. It then leaves along x, moves to the end
                // column's ground height, and finishes along z with a maw at the tip.
                OrigGen.line(level, bx, bz, mp, bx, baseY + 1, bz, ex, eg, ez, TENTA, MAW, end);
            }
        }
        return placed;
    }
}
