package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A skeletal remnant: a bone heap, a ribcage, a row of ribs or a single bone,
 * laid onto the ground around the origin.
 */
public final class OrigBonesFeature extends Feature<NoneFeatureConfiguration> {

    /** Which skeletal remnant to grow. */
    public enum Kind {
        /** A heap of loose bones, some stacked a block or two high. */
        CLUSTER,
        /** A ribcage: a bone spine with rib arches on both sides of every other segment. */
        TOWN_RIBS,
        /** A row of rib arches, all leaning out to the same side. */
        WALL_RIBS,
        /** A single bone lying flat, with pale knobs at both ends. */
        SINGLE
    }

    private static final BlockState BONE = Blocks.f_50453_.m_49966_();
    private static final BlockState PALE = Blocks.f_152497_.m_49966_();

    private final Kind kind;

    /** Defaults to {@link Kind#CLUSTER}. */
    public OrigBonesFeature(Codec<NoneFeatureConfiguration> c) { this(c, Kind.CLUSTER); }

    public OrigBonesFeature(Codec<NoneFeatureConfiguration> c, Kind kind) {
        super(c);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int ox = ctx.m_159777_().m_123341_(), oz = ctx.m_159777_().m_123343_();
        // oy is the ground height at the origin. Shapes that follow the terrain still re-read the
        // ground for each column.
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), ox, OrigGen.ground(ctx.m_159774_(), ox, oz), oz, kind);
    }

    /**
     * One roll in five gives the pale block.
     */
    private static BlockState bone(RandomSource r) {
        // sun-bleached variation
        return r.m_188503_(5) == 0 ? PALE : BONE;
    }

    /** Places the given kind of remnant at {@code (ox, oz)}; returns whether anything was placed. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int ox, int oy, int oz, Kind kind) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        switch (kind) {
            case SINGLE -> {
                // A single clean bone laid along a horizontal axis.
                boolean alongX = rand.m_188499_();
                // len is 2 to 4 and the loop is inclusive, so the bone spans 3 to 5 blocks.
                int len = 2 + rand.m_188503_(3);
                BlockState b = OrigGen.axis(BONE, alongX ? Direction.Axis.X : Direction.Axis.Z);
                for (int s = 0; s <= len; s++) {
                    int px = alongX ? ox + s : ox, pz = alongX ? oz : oz + s;
                    placed |= OrigGen.solid(level, ox, oz, mp, px, OrigGen.ground(level, px, pz), pz, b);
                }
                int ex = alongX ? ox + len : ox, ez = alongX ? oz : oz + len;
                // Knobs sit one block above ground at both ends: at the origin and at offset len.
                placed |= OrigGen.leaf(level, ox, oz, mp, ox, OrigGen.ground(level, ox, oz) + 1, oz, PALE);
                placed |= OrigGen.leaf(level, ox, oz, mp, ex, OrigGen.ground(level, ex, ez) + 1, ez, PALE);
            }
            case CLUSTER -> {
                // A heap of loose bones scattered within three blocks of the origin,
                // some stacked a block or two above grade.
                for (int i = 0, bones = 10 + rand.m_188503_(10); i < bones; i++) {
                    // Offsets run -3 to 3 on each axis, a 7 by 7 area around the origin.
                    int px = ox + rand.m_188503_(7) - 3, pz = oz + rand.m_188503_(7) - 3;
                    int py = OrigGen.ground(level, px, pz);
                    // One bone in three gets 1 or 2 more blocks above it. These share the base
                    // bone's axis, but each rolls its own pale chance.
                    int stack = rand.m_188503_(3) == 0 ? 1 + rand.m_188503_(2) : 0; // some rise up
                    // Each axis is equally likely, so about a third of the bones stand upright.
                    Direction.Axis a = switch (rand.m_188503_(3)) {
                        case 0 -> Direction.Axis.X; case 1 -> Direction.Axis.Z; default -> Direction.Axis.Y; };
                    placed |= OrigGen.solid(level, ox, oz, mp, px, py, pz, OrigGen.axis(bone(rand), a));
                    for (int k = 1; k <= stack; k++)            // bones stacked on top
                        placed |= OrigGen.solid(level, ox, oz, mp, px, py + k, pz, OrigGen.axis(bone(rand), a));
                }
            }
            case TOWN_RIBS -> {
                // A ribcage: a spine of bone one block above grade along one axis, with
                // a rib arching out to each side at every other spine block.
                boolean alongX = rand.m_188499_();
                // The spine is 9 to 13 blocks, since s runs 0 to spineLen inclusive. The span is 5
                // to 7 and the rise 5 to 8, shared by every rib.
                int spineLen = 8 + rand.m_188503_(5), span = 5 + rand.m_188503_(3), riseH = 5 + rand.m_188503_(4);
                for (int s = 0; s <= spineLen; s++) {
                    int sx = alongX ? ox + s : ox, sz = alongX ? oz : oz + s;
                    placed |= OrigGen.solid(level, ox, oz, mp, sx, OrigGen.ground(level, sx, sz) + 1, sz, bone(rand));
                    if (s % 2 == 0) {                       // a rib each side (every other vertebra)
                        // (px, pz) is the unit step perpendicular to the spine, and the second
                        // call negates it for the opposite side.
                        int px = alongX ? 0 : 1, pz = alongX ? 1 : 0;
                        placed |= rib(level, rand, mp, ox, oz, sx, sz, px, pz, span, riseH);
                        placed |= rib(level, rand, mp, ox, oz, sx, sz, -px, -pz, span, riseH);
                    }
                }
            }
            case WALL_RIBS -> {
                // Several rib arches spaced two blocks apart along a line, all
                // arching out to the same side.
                boolean alongX = rand.m_188499_();
                // 4 to 6 ribs share one rise of 4 to 6, and each rib rolls its own span of 3 or 4.
                int n = 4 + rand.m_188503_(3), riseH = 4 + rand.m_188503_(3);
                int px = alongX ? 0 : 1, pz = alongX ? 1 : 0;
                for (int i = 0; i < n; i++) {
                    int sx = alongX ? ox + i * 2 : ox, sz = alongX ? oz : oz + i * 2;
                    // Always the positive perpendicular side, so every rib leans the same way.
                    placed |= rib(level, rand, mp, ox, oz, sx, sz, px, pz, 3 + rand.m_188503_(2), riseH);
                }
            }
        }
        return placed;
    }

    /**
     * One rib: an arch of bone from the spine at {@code (sx,sz)} out along
     * {@code (dirX,dirZ)} by {@code span}, rising {@code height} at mid-arch back to
     * grade, drawn as connected segments via {@link OrigGen#line}.
     */
    private static boolean rib(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp, int ox, int oz,
                               int sx, int sz, int dirX, int dirZ, int span, int height) {
        boolean placed = false;
        // At least four samples, so short, flat ribs still step. For example, span 5 and height 5
        // give ten samples, with f = 0.1, 0.2 … 1.0.
        int samples = Math.max(4, span + height);
        int prx = sx, pry = OrigGen.ground(level, sx, sz), prz = sz;
        // One array is shared by every segment line of this rib.
        int[] reached = new int[3];
        for (int t = 1; t <= samples; t++) {
            double f = (double) t / samples;
            int rx = sx + (int) Math.round(dirX * span * f), rz = sz + (int) Math.round(dirZ * span * f);
            // With height 5 and ten samples, t = 1 rises round(5·sin(0.1π)) = 2, and the rise
            // peaks at 5 when t = 5.
            int rise = (int) Math.round(height * Math.sin(Math.PI * f));   // arches up then returns to grade
            int gnd = OrigGen.ground(level, rx, rz);
            // Rise above the ground (never dropping more than one block below the
            // previous point to chase the ground) and only come down to grade near
            // the tip so it still anchors.
            int ry = f > 0.85 ? gnd : Math.max(gnd + rise, pry - 1);
            if (t == samples) ry = gnd;                    // anchor at the tip
            placed |= OrigGen.line(level, ox, oz, mp, prx, pry, prz, rx, ry, rz, BONE, null, reached);
            prx = rx; pry = ry; prz = rz;
        }
        return placed;
    }
}
