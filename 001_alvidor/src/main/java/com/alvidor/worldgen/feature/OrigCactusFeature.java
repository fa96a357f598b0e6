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
 * A fleshy cactus-like growth built from mixed flesh blocks and topped with
 * blooms, in one of several shapes. Fully deterministic for a given random source.
 */
public final class OrigCactusFeature extends Feature<NoneFeatureConfiguration> {

    /** Which growth to grow. */
    public enum Kind {
        /** A straight upright column of flesh topped by a bloom. */
        COLUMNAR,
        /** A short trunk ringed by several two-block pads, each topped by a bloom. */
        BRANCHING,
        /** A stalk topped by a ring of flesh, with blooms over the ring and the centre. */
        TRUMPET,
        /** A tall column with side arms that run out and turn upward, each
         *  tipped with a bloom, capped with bone. */
        TALL,
        /** A short crop growth capped with a rib block. */
        CROP
    }

    /** Fleshy masses. */
    private static final BlockState FLESH_A = Blocks.f_152544_.m_49966_();
    private static final BlockState FLESH_B = Blocks.f_50577_.m_49966_();
    private static final BlockState RIB = Blocks.f_50300_.m_49966_();
    /** Persistent so the blooms never decay. */
    private static final BlockState BLOOM = Blocks.f_152471_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, Boolean.TRUE);
    private static final BlockState SPINE = Blocks.f_50453_.m_49966_();

    private final Kind kind;

    /** Defaults to {@link Kind#COLUMNAR}. */
    public OrigCactusFeature(Codec<NoneFeatureConfiguration> c) { this(c, Kind.COLUMNAR); }

    public OrigCactusFeature(Codec<NoneFeatureConfiguration> c, Kind kind) {
        super(c);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int ox = ctx.m_159777_().m_123341_(), oz = ctx.m_159777_().m_123343_();
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), ox, OrigGen.ground(ctx.m_159774_(), ox, oz), oz, kind);
    }

    private static BlockState flesh(RandomSource r) {
        // mostly ribbed flesh, with bone nodes and tinted masses
        int roll = r.m_188503_(6);
        // Of six outcomes, 0 to 3 give FLESH_A, 4 gives FLESH_B and 5 gives RIB, so two thirds of
        // the blocks are FLESH_A.
        return roll < 4 ? FLESH_A : (roll < 5 ? FLESH_B : RIB);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int ox, int oy, int oz, Kind kind) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        switch (kind) {
            case COLUMNAR -> {
                // a straight column of flesh with a bloom on top
                int h = 4 + rand.m_188503_(5);
                // Height is 4 to 8, and the bloom sits directly on the top block at oy + h.
                for (int dy = 0; dy < h; dy++)
                    placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + dy, oz, flesh(rand));
                placed |= OrigGen.leaf(level, ox, oz, mp, ox, oy + h, oz, BLOOM);
            }
            case CROP -> {
                // a short, thick rib-capped crop
                int h = 1 + rand.m_188503_(2);
                // Height is 1 or 2, plus the RIB cap one above, so 2 to 3 blocks in all.
                for (int dy = 0; dy < h; dy++)
                    placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + dy, oz, flesh(rand));
                placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + h, oz, RIB);
            }
            case TRUMPET -> {
                // A stalk topped by a ring of flesh around the centre, with blooms
                // over the ring and over the centre.
                int stalk = 4 + rand.m_188503_(3);
                // The stalk is 4 to 6 high. The ring at by sits one above the stalk top, leaving
                // the centre of that layer empty.
                for (int dy = 0; dy < stalk; dy++)
                    placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + dy, oz, flesh(rand));
                int by = oy + stalk;
                // Each of the eight ring blocks gets a bloom above it. The centre bloom at by + 1
                // makes nine.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    placed |= OrigGen.solid(level, ox, oz, mp, ox + dx, by, oz + dz, flesh(rand));
                    placed |= OrigGen.leaf(level, ox, oz, mp, ox + dx, by + 1, oz + dz, BLOOM);
                }
                placed |= OrigGen.leaf(level, ox, oz, mp, ox, by + 1, oz, BLOOM);
            }
            case BRANCHING -> {
                // A short trunk with several two-block pads spread around it,
                // each topped by a bloom.
                int trunk = 2 + rand.m_188503_(2);
                // The trunk is 2 or 3 high.
                for (int dy = 0; dy < trunk; dy++)
                    placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + dy, oz, flesh(rand));
                int arms = 3 + rand.m_188503_(3);                       // 3..5 pads
                for (int i = 0; i < arms; i++) {
                    // Arms are spread evenly around the circle, then each is nudged by up to 0.6
                    // radians.
                    double ang = 2 * Math.PI * i / arms + rand.m_188501_() * 0.6;
                    // The x and z radii are rolled separately, 1 or 2 each, so a pad can land off
                    // the exact angle.
                    int ax = ox + (int) Math.round((1 + rand.m_188503_(2)) * Math.cos(ang));
                    int az = oz + (int) Math.round((1 + rand.m_188503_(2)) * Math.sin(ang));
                    // The pad base lands from oy + 1 to oy + trunk. max keeps the bound above
                    // zero.
                    int ly = oy + 1 + rand.m_188503_(Math.max(1, trunk));
                    // a two-block pad, sometimes widened sideways
                    for (int dy = 0; dy <= 1; dy++) {
                        placed |= OrigGen.solid(level, ox, oz, mp, ax, ly + dy, az, flesh(rand));
                        // When the arm points mostly along z (|cos| < 0.5), widening goes along x,
                        // otherwise along z. This keeps the extra block beside the pad rather than
                        // farther out.
                        if (rand.m_188499_())
                            placed |= OrigGen.solid(level, ox, oz, mp, ax + (Math.abs(Math.cos(ang)) < 0.5 ? 1 : 0),
                                    ly + dy, az + (Math.abs(Math.cos(ang)) < 0.5 ? 0 : 1), flesh(rand));
                    }
                    // The bloom sits above the pad's two blocks, at ly + 2.
                    placed |= OrigGen.leaf(level, ox, oz, mp, ax, ly + 2, az, BLOOM); // tip pod
                }
            }
            case TALL -> {
                // A tall column with side arms that run out and turn upward,
                // capped with bone.
                int spine = 8 + rand.m_188503_(6);
                // The spine is 8 to 13 high.
                for (int dy = 0; dy < spine; dy++)
                    placed |= OrigGen.solid(level, ox, oz, mp, ox, oy + dy, oz, flesh(rand));
                int arms = 2 + rand.m_188503_(2);
                for (int i = 0; i < arms; i++) {
                    // Angles are spread evenly, with up to one radian of jitter each.
                    double ang = 2 * Math.PI * i / arms + rand.m_188501_();
                    // The attach height is floor(0.4 × spine) plus up to a third of the spine. For
                    // example, spine 10 gives 4 plus 0 to 2, so 4 to 6 above oy.
                    int attach = (int) (spine * 0.4) + rand.m_188503_(Math.max(1, spine / 3));
                    // Each arm runs 2 or 3 blocks out, then rises 3 to 6.
                    int stem = 2 + rand.m_188503_(2), rise = 3 + rand.m_188503_(4);
                    int ax = ox, az = oz, ay = oy + attach;
                    for (int s = 1; s <= stem; s++) {     // run out to a side node
                        ax = ox + (int) Math.round(s * Math.cos(ang));
                        az = oz + (int) Math.round(s * Math.sin(ang));
                        placed |= OrigGen.solid(level, ox, oz, mp, ax, ay, az, flesh(rand));
                    }
                    // The upright starts from the last run-out node, so it depends on ax and az
                    // keeping their final values from the loop above.
                    for (int s = 1; s <= rise; s++) {     // the arm reaches up
                        ay = oy + attach + s;
                        placed |= OrigGen.solid(level, ox, oz, mp, ax, ay, az, flesh(rand));
                    }
                    placed |= OrigGen.leaf(level, ox, oz, mp, ax, ay + 1, az, BLOOM);   // arm-end pod
                }
                // The cap sits at oy + spine, directly above the column's top block.
                placed |= OrigGen.leaf(level, ox, oz, mp, ox, oy + spine, oz, SPINE);   // crown cap
            }
        }
        return placed;
    }
}
