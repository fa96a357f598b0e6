/*
 * Builds one procedural tree per call at a column's ground height, with the shape chosen by a Kind
 * fixed per feature instance. Placement enters through m_142674_, which finds the ground with
 * OrigGen.ground and hands off to the public static spawnAt, so other code can also grow a given
 * Kind from a chosen base. spawnAt takes the trunk and foliage states from log and leaves, then
 * runs one species branch built from OrigGen trunk, line, leafBlob, leaf, drip and solid calls.
 * weep and flowers add extras for two of the species. The result is true when any call whose
 * result is collected reported true.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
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
 * Kenshi trees, each species sculpted procedurally from a trunk, limbs drawn as lines
 * and leaf blobs, with species-specific extras (weeping drips, flowers, ooze ropes,
 * bent snag trunks).
 *
 * Foliage blocks are made "persistent" where supported so they never decay when no log is near.
 */
public final class OrigTreeFeature extends Feature<NoneFeatureConfiguration> {

    public enum Kind {
        WILLOW, LEAFY, MULTILIMB, THIN_DEAD, CASCADER, GUNGE, FOLIAGE_TREE, BUSH_TREE, CRAGGY_DEAD
    }

    /**
     * The species this instance grows. It is set at construction, so each Kind needs its own
     * feature instance.
     */
    private final Kind kind;

    /** Defaults to the leafy species. */
    public OrigTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        // The codec-only form grows LEAFY trees.
        this(codec, Kind.LEAFY);
    }

    public OrigTreeFeature(Codec<NoneFeatureConfiguration> codec, Kind kind) {
        super(codec);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Only the origin's x and z are used. Its y is discarded and replaced by OrigGen.ground,
        // so the base follows the ground lookup rather than the placement height.
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        int baseY = OrigGen.ground(ctx.m_159774_(), bx, bz);
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz, kind);
    }

    /** Trunk block per species. */
    private static BlockState log(Kind k) {
        // This switch expression must cover every Kind, so a new constant fails to compile here
        // until it gets a trunk state. Several species share one state.
        return switch (k) {
            case WILLOW, FOLIAGE_TREE, BUSH_TREE -> Blocks.f_49999_.m_49966_();
            case LEAFY -> KenshiBlocks.COPPERWOOD_LOG.get().m_49966_();
            case MULTILIMB -> KenshiBlocks.DUSTWOOD_LOG.get().m_49966_();
            case THIN_DEAD, CRAGGY_DEAD -> Blocks.f_50009_.m_49966_();
            case CASCADER -> Blocks.f_50003_.m_49966_();
            case GUNGE -> Blocks.f_220832_.m_49966_();
        };
    }

    /** Marks leaves persistent so they never decay; other blocks pass through unchanged. */
    private static BlockState persist(BlockState s) {
        return s.m_61138_(LeavesBlock.f_54419_) ? s.m_61124_(LeavesBlock.f_54419_, true) : s;
    }

    private static BlockState leaves(Kind k) {
        // Every foliage state spawnAt uses goes through persist, so KenshiBlocks leaves get the
        // same treatment as vanilla ones whenever they carry the property.
        return persist(leavesRaw(k));
    }

    private static BlockState leavesRaw(Kind k) {
        return switch (k) {
            case WILLOW, BUSH_TREE -> Blocks.f_50050_.m_49966_();
            case FOLIAGE_TREE -> Blocks.f_152471_.m_49966_();
            case LEAFY -> KenshiBlocks.COPPERWOOD_LEAVES.get().m_49966_();
            case MULTILIMB -> KenshiBlocks.DUSTWOOD_LEAVES.get().m_49966_();
            case THIN_DEAD -> Blocks.f_50453_.m_49966_();
            case CRAGGY_DEAD -> Blocks.f_50016_.m_49966_();
            case CASCADER -> Blocks.f_50054_.m_49966_();
            case GUNGE -> Blocks.f_220838_.m_49966_();
        };
    }

    /**
     * Grows a tree of the given Kind with its base at baseY in column bx, bz. The RandomSource
     * drives every size, angle and offset. Trunk and limb line results are collected only in
     * CRAGGY_DEAD.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz, Kind kind) {
        // One mutable position is passed to every OrigGen call for this tree, including the calls
        // made inside weep and flowers.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        BlockState log = log(kind);
        BlockState leaf = leaves(kind);
        boolean placed = false;
        // Read back as x, y, z right after each OrigGen.line call and used as the limb tip. The
        // array is reused for every limb, so its values belong only to the latest line.
        int[] end = new int[3];
        // A statement switch: it covers all nine Kinds now, but a new constant without a case
        // would place nothing and return false.
        switch (kind) {
            case WILLOW, FOLIAGE_TREE, LEAFY -> {
                // wide-crowned weeping/broadleaf tree
                int h = (kind == Kind.FOLIAGE_TREE ? 6 : 8) + rand.m_188503_(5);
                // topY, the value trunk returns, anchors the crown blob and the start heights for
                // weep and flowers.
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                int limbs = 3 + rand.m_188503_(3);
                for (int i = 0; i < limbs; i++) {
                    // Limbs are spread evenly round the trunk, then nudged by a random amount.
                    // With 4 limbs the base angles are 0, π/2, π and 3π/2.
                    double a = i * 2 * Math.PI / limbs + rand.m_188501_();
                    int reach = 3 + rand.m_188503_(3);
                    // Converts polar to grid: reach 4 at angle 0 gives ax = bx + 4, az = bz.
                    // Rounding means nearby angles can land on the same tip.
                    int ax = bx + (int) Math.round(reach * Math.cos(a));
                    int az = bz + (int) Math.round(reach * Math.sin(a));
                    int ay = baseY + h - 1 - rand.m_188503_(2);
                    // Each limb runs from two below the trunk height out to ax, ay + 1, az. The
                    // blob is centered on the tip reported in end, not on ax, ay, az.
                    OrigGen.line(level, bx, bz, mp, bx, baseY + h - 2, bz, ax, ay + 1, az, log, null, end);
                    placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 3.0 + rand.m_188500_(), 2.0, leaf, 0.85);
                }
                // The crown blob at the trunk top uses fixed sizes 4.0 and 2.5, against the limb
                // blobs' 3-plus and 2.0.
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY, bz, 4.0, 2.5, leaf, 0.9);
                if (kind == Kind.WILLOW) {
                    placed |= weep(level, rand, mp, bx, bz, baseY, topY, leaf);
                } else if (kind == Kind.FOLIAGE_TREE) {
                    placed |= flowers(level, rand, mp, bx, bz, topY);
                }
            }
            case BUSH_TREE -> {
                // a sprawling shrub: short stem, broad low knob of foliage
                int h = 2 + rand.m_188503_(2);
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                // The crown sits one above topY, whereas the other species center it at topY.
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY + 1, bz, 3.4, 2.6, leaf, 0.95);
            }
            case MULTILIMB -> {
                // a sturdy trunk with many branch clumps
                int h = 5 + rand.m_188503_(4);
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                int limbs = 5 + rand.m_188503_(4);
                for (int i = 0; i < limbs; i++) {
                    // Unlike the evenly spaced species, limb angles here are fully random, so
                    // clumps can bunch on one side.
                    double a = rand.m_188500_() * 2 * Math.PI;
                    int reach = 4 + rand.m_188503_(4);
                    // Limbs leave the trunk at random heights from baseY + 2 upward. Math.max
                    // keeps the bound at least 1.
                    int fromY = baseY + 2 + rand.m_188503_(Math.max(1, h - 2));
                    int ax = bx + (int) Math.round(reach * Math.cos(a));
                    int az = bz + (int) Math.round(reach * Math.sin(a));
                    int ay = fromY + 2 + rand.m_188503_(3);
                    OrigGen.line(level, bx, bz, mp, bx, fromY, bz, ax, ay, az, log, null, end);
                    placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 2.2, 1.4, leaf, 0.55);
                }
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY, bz, 2.4, 1.6, leaf, 0.6);
            }
            case THIN_DEAD -> {
                // bare pole + scattered dead tufts
                int h = 9 + rand.m_188503_(7);
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                int tufts = 3 + rand.m_188503_(3);
                for (int i = 0; i < tufts; i++) {
                    // Tufts sit in the upper half of the pole. With h = 9, h / 2 is 4, so y starts
                    // at baseY + 4.
                    int y = baseY + h / 2 + rand.m_188503_(Math.max(1, h / 2));
                    int dir = rand.m_188499_() ? 1 : -1;
                    int len = 2 + rand.m_188503_(2);
                    // Each tuft steps len blocks along x in a random direction, takes a smaller
                    // random sideways z shift, and rises one block.
                    int ax = bx + dir * len, az = bz + (rand.m_188499_() ? 1 : -1) * rand.m_188503_(2);
                    OrigGen.line(level, bx, bz, mp, bx, y, bz, ax, y + 1, az, log, null, end);
                    // A single leaf caps each tuft one block above its tip, and another caps the
                    // pole at topY.
                    placed |= OrigGen.leaf(level, bx, bz, mp, end[0], end[1] + 1, end[2], leaf);
                }
                placed |= OrigGen.leaf(level, bx, bz, mp, bx, topY, bz, leaf);
            }
            case CRAGGY_DEAD -> {
                // gnarled snag: a bent trunk wandering sideways as it rises
                int h = 5 + rand.m_188503_(5);
                int lx = bx, lz = bz;
                // This branch ignores baseY and recomputes the ground, so a caller's base height
                // does not move a craggy snag.
                int g = OrigGen.ground(level, bx, bz);
                int prevY = g;
                for (int dy = 0; dy < h; dy++) {
                    // Each trunk block is the log passed through OrigGen.axis with
                    // Direction.Axis.Y. These solid results count toward placed.
                    placed |= OrigGen.solid(level, bx, bz, mp, lx, g + dy, lz, OrigGen.axis(log, Direction.Axis.Y));
                    prevY = g + dy;
                    // The column can shift only after odd steps. With h = 5 that is after the
                    // blocks at dy = 1 and dy = 3.
                    if (dy % 2 == 1) {
                        // the trunk bends — drift the next column, staying within 2 of the base
                        int nx = lx + rand.m_188503_(3) - 1, nz = lz + rand.m_188503_(3) - 1;
                        // A drift that would leave the square within 2 of the base is dropped, and
                        // the column stays put for that step.
                        if (Math.abs(nx - bx) <= 2 && Math.abs(nz - bz) <= 2) {
                            // A horizontal line at the same height joins the old and new columns,
                            // so the bend stays connected.
                            OrigGen.line(level, bx, bz, mp, lx, g + dy, lz, nx, g + dy, nz, log, null, end);
                            lx = nx; lz = nz;
                        }
                    }
                }
                // a few stubs jutting off the bent trunk
                int stubs = 3 + rand.m_188503_(3);
                for (int i = 0; i < stubs; i++) {
                    // Every stub starts at lx, lz, the column reached after the loop, at a height
                    // from g + 2 upward.
                    int y = g + 2 + rand.m_188503_(Math.max(1, h - 2));
                    int ax = lx + (rand.m_188499_() ? 1 : -1) * (1 + rand.m_188503_(2));
                    int az = lz + (rand.m_188499_() ? 1 : -1) * rand.m_188503_(2);
                    // Here line gets f_50453_ as its extra state where the other species pass
                    // null. It is the same state THIN_DEAD uses for foliage, and the result counts
                    // toward placed.
                    placed |= OrigGen.line(level, bx, bz, mp, lx, y, lz, ax, y + 1, az, log,
                            Blocks.f_50453_.m_49966_(), end);
                }
            }
            case CASCADER -> {
                // open vase with hanging streamers
                int h = 3 + rand.m_188503_(3);
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                int arms = 4 + rand.m_188503_(3);
                for (int i = 0; i < arms; i++) {
                    // Arm angles get half the random jitter of the willow-type limbs, which keeps
                    // the vase more regular.
                    double a = i * 2 * Math.PI / arms + rand.m_188501_() * 0.5;
                    int reach = 3 + rand.m_188503_(3);
                    int ax = bx + (int) Math.round(reach * Math.cos(a));
                    int az = bz + (int) Math.round(reach * Math.sin(a));
                    int ay = topY + 1 + rand.m_188503_(2);
                    // Arms rise from one below topY to above it, so the crown opens upward like a
                    // vase.
                    OrigGen.line(level, bx, bz, mp, bx, topY - 1, bz, ax, ay, az, log, null, end);
                    placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 2.4, 1.3, leaf, 0.8);
                    // Each arm tip gets a blob and then a streamer of length 2 or more, with leaf
                    // passed as both drip states.
                    placed |= OrigGen.drip(level, bx, bz, mp, end[0], end[1], end[2], 2 + rand.m_188503_(3), leaf, leaf);
                }
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY, bz, 2.6, 1.4, leaf, 0.85);
            }
            case GUNGE -> {
                // tree with drooping gunge ropes
                int h = 6 + rand.m_188503_(4);
                int topY = OrigGen.trunk(level, bx, bz, mp, bx, bz, h, log);
                int limbs = 3 + rand.m_188503_(3);
                for (int i = 0; i < limbs; i++) {
                    double a = i * 2 * Math.PI / limbs + rand.m_188501_();
                    int reach = 2 + rand.m_188503_(3);
                    int ax = bx + (int) Math.round(reach * Math.cos(a));
                    int az = bz + (int) Math.round(reach * Math.sin(a));
                    // Every limb ends at height topY, so the blobs ring the crown at one level.
                    OrigGen.line(level, bx, bz, mp, bx, baseY + h - 2, bz, ax, topY, az, log, null, end);
                    placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, end[0], end[1], end[2], 2.6, 1.6, leaf, 0.8);
                }
                placed |= OrigGen.leafBlob(level, bx, bz, mp, rand, bx, topY, bz, 3.2, 2.0, leaf, 0.85);
                // ooze ropes hanging from under the crown
                BlockState ooze = Blocks.f_50374_.m_49966_();
                for (int i = 0, ropes = 6 + rand.m_188503_(6); i < ropes; i++) {
                    int ox = bx + rand.m_188503_(7) - 3, oz = bz + rand.m_188503_(7) - 3;
                    // Ropes start one below topY at random offsets around the trunk and pass ooze
                    // as drip's last state. The rope count is drawn once when the loop starts.
                    placed |= OrigGen.drip(level, bx, bz, mp, ox, topY - 1, oz, 1 + rand.m_188503_(4), leaf, ooze);
                }
            }
        }
        return placed;
    }

    /** Dense willow weep: long cascades hanging around the trunk. */
    private static boolean weep(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                int bx, int bz, int baseY, int topY, BlockState leaf) {
        boolean placed = false;
        // The strand count is drawn once in the loop header. Each strand starts one below topY at
        // a random offset, with leaf as both drip states.
        for (int i = 0, strands = 14 + rand.m_188503_(10); i < strands; i++) {
            int ox = bx + rand.m_188503_(11) - 5;
            int oz = bz + rand.m_188503_(11) - 5;
            int len = 3 + rand.m_188503_(5);
            placed |= OrigGen.drip(level, bx, bz, mp, ox, topY - 1, oz, len, leaf, leaf);
        }
        return placed;
    }

    /** Foliage tree: flower blocks scattered just above the crown. */
    private static boolean flowers(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                   int bx, int bz, int topY) {
        boolean placed = false;
        // This is the same block as the foliage tree's leaves, and like them it is passed through
        // persist.
        BlockState fl = persist(Blocks.f_152471_.m_49966_());
        // Always eight attempts. Offsets can repeat, and the result is true if any leaf call
        // reported placing.
        for (int i = 0; i < 8; i++) {
            int ox = bx + rand.m_188503_(7) - 3, oz = bz + rand.m_188503_(7) - 3;
            placed |= OrigGen.leaf(level, bx, bz, mp, ox, topY + 1 + rand.m_188503_(2), oz, fl);
        }
        return placed;
    }
}
