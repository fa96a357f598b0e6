/*
 * Builds small decorative plant structures during world generation. An instance is fixed to one
 * Kind, finds the ground height at its origin column and hands off to the static spawnAt, which is
 * public so it can also be called with any supplied height. spawnAt switches on the kind and draws
 * counts, heights and angles from the given RandomSource. Every block write goes through OrigGen,
 * either directly or through skirt, and one mutable position and one end-point buffer are reused
 * across those calls. The boolean result is true as soon as any collected placement call reports
 * true.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places one plant body on the ground via {@link OrigGen}; the shape is chosen by {@link Kind}.
 */
public final class OrigPlantFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Each constant selects one branch of spawnAt; the codec-only constructor falls back to FERN.
     */
    public enum Kind {
        THORNY,        // dark leaf blob + bone stumps
        SPONGE,        // sponge stumps + moss carpet skirt
        FERN,          // leaf fronds around a short leaf column
        GRASS_CLUMP,   // short straw tufts
        SWAMP_LEAF,    // moss carpet ring + green leaf
        LUCKY_LEAF,    // moss block + flowering leaf
        SHOOT_CLUSTER, // tall shoot columns with leaf tips
        LILY,          // moss stem + flowering leaf pad
        BANANA,        // wood stem + leaf rosette
        FLOATING_SEED, // wood stalk + leaf head + seed stalks
        SWAMP_BEARDS,  // two posts + bar above + dripping beards
        LICHEN_TOWER,  // mushroom stem + cap + moss carpet skirt
        FOLIAGE_ROCKS  // small boulders + ground moss/leaves mix
    }

    // Leaves are marked persistent so they do not decay after generation.
    private static BlockState leaf(BlockState state) {
        return state.m_61138_(LeavesBlock.f_54419_)
                ? state.m_61124_(LeavesBlock.f_54419_, Boolean.TRUE) : state;
    }
    /**
     * Shared states built once when the class loads; only the three leaf constants go through
     * leaf(), so the others keep their default properties.
     */
    private static final BlockState DARK_LEAF = leaf(Blocks.f_50051_.m_49966_());
    private static final BlockState GREEN_LEAF = leaf(Blocks.f_50053_.m_49966_());
    private static final BlockState FLOWER_LEAF = leaf(Blocks.f_152471_.m_49966_());
    private static final BlockState BONE = Blocks.f_50453_.m_49966_();
    private static final BlockState MOSS = Blocks.f_152544_.m_49966_();
    private static final BlockState MOSS_CARPET = Blocks.f_152543_.m_49966_();

    /**
     * Set at construction, so every placement made through this instance builds the same shape.
     */
    private final Kind kind;

    public OrigPlantFeature(Codec<NoneFeatureConfiguration> codec) { this(codec, Kind.FERN); }
    public OrigPlantFeature(Codec<NoneFeatureConfiguration> codec, Kind kind) {
        super(codec);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Only the x and z of the context position are used; the height handed to spawnAt is
        // recomputed with OrigGen.ground for that column.
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, OrigGen.ground(ctx.m_159774_(), bx, bz), bz, this.kind);
    }

    /** Places one plant body of the given kind at (bx, bz), based at {@code baseY}. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz,
                                   Kind kind) {
        // Scratch position reused by every helper call below instead of allocating a position per
        // block.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Combined with |= after each collected call, so it stays true once any of them returns
        // true.
        boolean placed = false;

        // Three-element buffer handed to OrigGen.line. BANANA starts each outer frond segment from
        // its contents, so that segment's inner line call must run first.
        int[] end = new int[3];
        switch (kind) {
            case THORNY -> { // dark leaf canopy + bone stumps
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, baseY, bz, 1.8, 1.1,
                        DARK_LEAF, 0.85);
                // Stumps go at random offsets around the centre, and each one re-queries ground
                // for its own column so it follows uneven terrain rather than baseY.
                for (int i = 0, n = 3 + rand.m_188503_(3); i < n; i++) {
                    int x = bx + rand.m_188503_(3) - 1, z = bz + rand.m_188503_(3) - 1;
                    placed |= OrigGen.solid(level, bx, bz, mp, x, OrigGen.ground(level, x, z), z, BONE);
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, OrigGen.ground(level, x, z) + 1, z, BONE);
                }
            }
            case SPONGE -> { // sponge stumps + moss carpet
                BlockState dry = Blocks.f_50056_.m_49966_();
                BlockState wet = Blocks.f_50057_.m_49966_();
                // Each stump starts at its own column's ground g and picks wet or dry separately
                // for every block, so one stump can mix both.
                for (int i = 0, n = 4 + rand.m_188503_(3); i < n; i++) {
                    int x = bx + rand.m_188503_(3) - 1, z = bz + rand.m_188503_(3) - 1;
                    int g = OrigGen.ground(level, x, z);
                    int h = 1 + rand.m_188503_(2);
                    for (int y = 0; y < h; y++)
                        placed |= OrigGen.solid(level, bx, bz, mp, x, g + y,
                                z, rand.m_188503_(4) == 0 ? wet : dry);
                }
                // The carpet skirt is centred on baseY with radius 2, the same call that
                // SWAMP_LEAF and LICHEN_TOWER use.
                placed |= skirt(level, mp, rand, bx, baseY, bz, 2, MOSS_CARPET);
            }
            case FERN -> { // fronds around a two-leaf base
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY, bz, GREEN_LEAF);
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY + 1, bz, GREEN_LEAF);
                // Fronds are spread at even angles i*2π/fronds plus a small random jitter; with 4
                // fronds the base angles are 0, π/2, π and 3π/2. The x and z reach are rolled
                // separately, so a frond's end can fall off the circle.
                for (int i = 0, fronds = 4 + rand.m_188503_(3); i < fronds; i++) {
                    double a = i * 2 * Math.PI / fronds + rand.m_188501_() * 0.4;
                    int ex = bx + (int) Math.round((2 + rand.m_188503_(2)) * Math.cos(a));
                    int ez = bz + (int) Math.round((2 + rand.m_188503_(2)) * Math.sin(a));
                    // Each frond runs from the upper base leaf at baseY+1 down to baseY at its end
                    // point.
                    OrigGen.line(level, bx, bz, mp, bx, baseY + 1, bz, ex, baseY, ez, GREEN_LEAF, null, end);
                }
            }
            case GRASS_CLUMP -> { // straw shoots with an axis
                BlockState straw = Blocks.f_50335_.m_49966_();
                for (int i = 0, n = 3 + rand.m_188503_(3); i < n; i++) {
                    int x = bx + rand.m_188503_(3) - 1, z = bz + rand.m_188503_(3) - 1;
                    int g = OrigGen.ground(level, x, z);
                    // The lower straw is forced to a vertical axis, while the optional straw above
                    // is placed with its default state.
                    placed |= OrigGen.solid(level, bx, bz, mp, x, g, z, OrigGen.axis(straw, Direction.Axis.Y));
                    if (rand.m_188499_()) placed |= OrigGen.leaf(level, bx, bz, mp, x, g + 1, z, straw);
                }
            }
            case SWAMP_LEAF -> { // moss ring + a green leaf
                // The ring is laid first and the green leaf then goes at the centre column, at
                // baseY.
                placed |= skirt(level, mp, rand, bx, baseY, bz, 2, MOSS_CARPET);
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY, bz, GREEN_LEAF);
            }
            case LUCKY_LEAF -> { // moss block + flowering leaf
                placed |= OrigGen.solid(level, bx, bz, mp, bx, baseY, bz, MOSS);
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY + 1, bz, FLOWER_LEAF);
            }
            case SHOOT_CLUSTER -> { // tall thin shoots + leaf tips
                BlockState shoot = Blocks.f_256831_.m_49966_();
                for (int i = 0, n = 4 + rand.m_188503_(4); i < n; i++) {
                    int x = bx + rand.m_188503_(3) - 1, z = bz + rand.m_188503_(3) - 1;
                    int g = OrigGen.ground(level, x, z);
                    int h = 2 + rand.m_188503_(3);
                    for (int y = 0; y < h; y++)
                        placed |= OrigGen.solid(level, bx, bz, mp, x, g + y, z,
                                OrigGen.axis(shoot, Direction.Axis.Y));
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, g + h, z, GREEN_LEAF);
                }
            }
            case LILY -> { // moss stem + flowering pad
                // The stem fills baseY to baseY+h-1 and the pad sits at baseY+h; for example h=2
                // gives stem blocks at baseY and baseY+1 and the pad at baseY+2.
                int h = 2 + rand.m_188503_(2);
                for (int y = 0; y < h; y++)
                    placed |= OrigGen.solid(level, bx, bz, mp, bx, baseY + y, bz, MOSS);
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY + h, bz, FLOWER_LEAF);
                // d from 0 to 3 maps to offsets (+1,0), (-1,0), (0,+1) and (0,-1), which makes the
                // pad a plus shape around the centre leaf.
                for (int d = 0; d < 4; d++) {
                    int x = bx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int z = bz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, baseY + h, z, FLOWER_LEAF);
                }
            }
            case BANANA -> { // wood stem + leaf rosette
                int h = 2 + rand.m_188503_(2);
                // The stem height comes from OrigGen.trunk's return value, and only bx and bz are
                // passed in, so baseY is not used here.
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, Blocks.f_50002_.m_49966_());
                for (int i = 0, fronds = 4 + rand.m_188503_(3); i < fronds; i++) {
                    double a = i * 2 * Math.PI / fronds + rand.m_188501_() * 0.3;
                    int reach = 2 + rand.m_188503_(2);
                    // Each frond is an arch. For example, with reach=2 and a=0 the inner segment
                    // runs from topY to bx+1 at topY+1, and the outer segment continues to bx+2 at
                    // topY-1.
                    int mx = bx + (int) Math.round(reach * 0.5 * Math.cos(a));
                    int mz = bz + (int) Math.round(reach * 0.5 * Math.sin(a));
                    OrigGen.line(level, bx, bz, mp, bx, topY, bz, mx, topY + 1, mz, GREEN_LEAF, null, end);
                    int ex = bx + (int) Math.round(reach * Math.cos(a));
                    int ez = bz + (int) Math.round(reach * Math.sin(a));
                    OrigGen.line(level, bx, bz, mp, end[0], end[1], end[2], ex, topY - 1, ez, GREEN_LEAF, null, end);
                }
            }
            case FLOATING_SEED -> { // wood stalk + leaf head + seed stalks around it
                int h = 3 + rand.m_188503_(2);
                // The leaf head is centred on the trunk's returned top, so it follows the rolled
                // height.
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, Blocks.f_220832_.m_49966_());
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY, bz, 1.6, 1.2, GREEN_LEAF, 0.8);
                BlockState seed = Blocks.f_220859_.m_49966_();
                for (int i = 0, n = 3 + rand.m_188503_(3); i < n; i++) {
                    double a = rand.m_188500_() * 2 * Math.PI;
                    // Seed stalks stand at a random angle around the trunk, and their x and z
                    // radii are rolled separately. Each stalk rises from its own ground g for drop
                    // blocks, with the seed block at g+drop.
                    int x = bx + (int) Math.round((1 + rand.m_188503_(2)) * Math.cos(a));
                    int z = bz + (int) Math.round((1 + rand.m_188503_(2)) * Math.sin(a));
                    int g = OrigGen.ground(level, x, z);
                    int drop = 2 + rand.m_188503_(2);
                    for (int y = 0; y < drop; y++)
                        placed |= OrigGen.solid(level, bx, bz, mp, x, g + y, z,
                                OrigGen.axis(Blocks.f_220833_.m_49966_(), Direction.Axis.Y));
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, g + drop, z, seed);
                }
            }
            case SWAMP_BEARDS -> { // two posts + bar above + dripping beards
                BlockState post = Blocks.f_220833_.m_49966_();
                // The two posts stand at bx and bx+span, and each measures ground separately;
                // baseY is not used.
                int span = 2, g1 = OrigGen.ground(level, bx, bz), g2 = OrigGen.ground(level, bx + span, bz);
                // Adding 3 to the higher ground makes the bar clear both posts. For example, g1=64
                // and g2=66 give topY=69, so the posts are 6 and 4 blocks tall.
                int topY = Math.max(g1, g2) + 3;
                for (int y = g1; y <= topY; y++)
                    placed |= OrigGen.solid(level, bx, bz, mp, bx, y, bz, post);
                for (int y = g2; y <= topY; y++)
                    placed |= OrigGen.solid(level, bx, bz, mp, bx + span, y, bz, post);
                for (int x = 0; x <= span; x++)
                    placed |= OrigGen.solid(level, bx, bz, mp, bx + x, topY, bz, post);
                BlockState beard = Blocks.f_220833_.m_49966_();
                // A beard of random length hangs from every bar block from bx to bx+span, using
                // the same state for both state arguments.
                for (int x = 0; x <= span; x++)
                    placed |= OrigGen.drip(level, bx, bz, mp, bx + x, topY, bz,
                            2 + rand.m_188503_(3), beard, beard);
            }
            case LICHEN_TOWER -> { // mushroom stem + cap disc + moss carpet
                int h = 3 + rand.m_188503_(3);
                BlockState stem = Blocks.f_50182_.m_49966_();
                for (int y = 0; y < h; y++)
                    placed |= OrigGen.solid(level, bx, bz, mp, bx, baseY + y, bz, stem);
                // The cap state is rolled once, so the whole cap is one block type.
                BlockState cap = rand.m_188499_() ? Blocks.f_50180_.m_49966_() : Blocks.f_50181_.m_49966_();
                // The 3x3 cap sits at baseY+h, directly on the last stem block at baseY+h-1, and
                // one more cap block is added above its centre.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        placed |= OrigGen.leaf(level, bx, bz, mp, bx + dx, baseY + h, bz + dz, cap);
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, baseY + h + 1, bz, cap);
                placed |= skirt(level, mp, rand, bx, baseY, bz, 2, MOSS_CARPET);
            }
            case FOLIAGE_ROCKS -> { // boulders + ground moss/leaves mix
                OrigGen.Palette pal = OrigGen.weighted(
                        Blocks.f_50652_.m_49966_(), Blocks.f_50079_.m_49966_(),
                        Blocks.f_50069_.m_49966_());
                // Three boulders go at random offsets around the centre, each followed by a moss
                // carpet one above the ground of its column.
                for (int i = 0; i < 3; i++) {
                    int x = bx + rand.m_188503_(5) - 2, z = bz + rand.m_188503_(5) - 2;
                    placed |= OrigGen.boulder(level, bx, bz, mp, rand, x, z,
                            1.4 + rand.m_188500_(), 0.7, 1, pal);
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, OrigGen.ground(level, x, z) + 1, z, MOSS_CARPET);
                }
                // Four loose green leaves are then scattered at ground level in the same area,
                // independently of the boulders.
                for (int i = 0; i < 4; i++) {
                    int x = bx + rand.m_188503_(5) - 2, z = bz + rand.m_188503_(5) - 2;
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, OrigGen.ground(level, x, z), z, GREEN_LEAF);
                }
            }
        }
        return placed;
    }

    /**
     * Covers the cells of a disc with dx*dx+dz*dz <= r*r; r=2 gives 13 of the 25 cells in the 5x5
     * square. A cell is skipped whenever the roll of 3 comes out 0, and each cell uses its own
     * ground height, so the skirt follows the terrain.
     */
    private static boolean skirt(WorldGenLevel level, BlockPos.MutableBlockPos mp, RandomSource rand,
                                 int bx, int baseY, int bz, int r, BlockState carpet) {
        boolean placed = false;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (dx * dx + dz * dz <= r * r && rand.m_188503_(3) != 0) {
                    int x = bx + dx, z = bz + dz;
                    placed |= OrigGen.leaf(level, bx, bz, mp, x, OrigGen.ground(level, x, z), z, carpet);
                }
        return placed;
    }
}
