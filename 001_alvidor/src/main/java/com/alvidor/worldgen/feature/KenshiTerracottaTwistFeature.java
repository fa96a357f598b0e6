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
 * Layered desert-canyon pillars — each a banded-terracotta column topped with a two-block cap, with a
 * footing extended down into any gap beneath it. Grounded with {@link SafeGen}.
 */
public final class KenshiTerracottaTwistFeature extends Feature<NoneFeatureConfiguration> {

    // Bands cycle through these terracotta colours going up the spire.
    private static final BlockState[] BANDS = {
        Blocks.f_50287_.m_49966_(), Blocks.f_50291_.m_49966_(), Blocks.f_50288_.m_49966_(),
        Blocks.f_50352_.m_49966_(), Blocks.f_50301_.m_49966_(), Blocks.f_50299_.m_49966_(),
        Blocks.f_50295_.m_49966_()
    };
    private static final BlockState CAP_A = Blocks.f_50471_.m_49966_();   // cap blocks, alternated
    private static final BlockState CAP_B = Blocks.f_50396_.m_49966_();   // by pillar column parity

    public KenshiTerracottaTwistFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // Placement is refused unless the block under the origin's surface passes m_280296_. The
        // other pillars of the group are not checked this way.
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    /** A small group of banded pillars, each rooted to the ground at its own column, with footings
     *  filled down beneath them — all placed through {@link SafeGen#setBlock}. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int numSpires = 3 + rand.m_188503_(3);                 // a small group of pillars, 3-5
        int bandThick = 1 + rand.m_188503_(2);                 // shared palette for the group
        // One offset serves the whole group, and bands are keyed to world y, so colours line up
        // across pillars at the same height.
        int bandOffset = rand.m_188503_(BANDS.length);
        for (int s = 0; s < numSpires; s++) {
            // Pillar 0 always stands on the origin column. The others are offset and take their
            // own ground height.
            int cx = bx + (s == 0 ? 0 : rand.m_188503_(13) - 6);   // pillars spread a few blocks apart
            int cz = bz + (s == 0 ? 0 : rand.m_188503_(13) - 6);
            int gy = SafeGen.groundY(level, cx, cz);               // each pillar roots to ITS column
            int height = 8 + rand.m_188503_(15);
            int baseR = 2 + rand.m_188503_(2);

            for (int dy = 0; dy < height; dy++) {
                int wy = gy + dy;
                // Rows at y 319 and above end this pillar's rise.
                if (wy >= 319) break;
                float t = (float) dy / height;
                // Take baseR 3 and height 10. This gives r 3 at dy 0 and r 2 at dy 5 (round 1.5).
                // At dy 9, round(0.3 − 1) = −1 is clamped to 0, leaving a single column.
                int r = Math.max(0, Math.round(baseR * (1f - t) - (t > 0.8f ? 1 : 0)));   // tapers upward, narrowing further near the crown
                // The top two rows are cap rows whatever their radius.
                boolean capLevel = dy >= height - 2;
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r + 1) continue;
                    // Parity uses the pillar centre rather than dx/dz, so a whole cap is one block
                    // type. A negative odd sum gives −1 and also takes CAP_B.
                    BlockState bs = capLevel ? ((cx + cz) % 2 == 0 ? CAP_A : CAP_B)
                                             : BANDS[Math.floorMod(wy / bandThick + bandOffset, BANDS.length)];
                    placed |= SafeGen.setBlock(level, bx, bz, mp, cx + dx, wy, cz + dz, bs);
                }
            }
            // Footing: fill air or water below the pillar, up to 4 blocks down.
            for (int dx = -baseR; dx <= baseR; dx++) for (int dz = -baseR; dz <= baseR; dz++) {
                // The footing disc has no +1 slack, so it is slightly narrower than the bottom
                // row. At baseR 2 the (±2,±1) points are covered by the pillar but get no footing.
                if (dx * dx + dz * dz > baseR * baseR) continue;
                for (int fy = gy - 1; fy >= gy - 4; fy--) {
                    mp.m_122178_(cx + dx, fy, cz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Descent stops at the first block that is neither air nor f_49990_, and
                    // nothing deeper in that column is filled.
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break;
                    // Footings always use the last band colour, whatever band the bottom row
                    // shows.
                    placed |= SafeGen.setBlock(level, bx, bz, mp, cx + dx, fy, cz + dz, BANDS[BANDS.length - 1]);
                }
            }
        }
        return placed;
    }
}
