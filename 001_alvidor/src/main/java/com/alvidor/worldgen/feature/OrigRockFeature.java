/*
 * Builds single rock formations during world generation. An instance is fixed to one Kind, finds
 * the ground height at its origin column and calls the static spawnAt. spawnAt maps most kinds to
 * an OrigGen.boulder call with its own size numbers and a palette from pal, and sends CLIFFNAIL
 * and IRON_ROCK to their own builders. Every write goes through OrigGen with one shared mutable
 * position, and the result is true when any collected call reports true.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places one rock body on the ground via {@link OrigGen}; the shape is chosen by {@link Kind}.
 * CLIFFNAIL is a spike topped with a pointed dripstone tip.
 */
public final class OrigRockFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Five constants share a single boulder call in spawnAt and differ only in palette; CLIFFNAIL
     * and IRON_ROCK each have a builder of their own.
     */
    public enum Kind {
        BLACK_ROCK,
        BOULDER,
        AKAKUS_NODULE,
        AKAKUS_ROCK,
        CLIFFNAIL,     // spike with a pointed dripstone tip
        DESERT_ROCK,
        ROCK_OUTCROP,  // wide and flat boulder
        IRON_ROCK,     // boulder with a randomly mixed palette
        MONU_ROCK,
        PITROCK
    }

    /**
     * Set at construction, so each placement through this instance builds the same kind.
     */
    private final Kind kind;

    public OrigRockFeature(Codec<NoneFeatureConfiguration> codec) { this(codec, Kind.BOULDER); }
    public OrigRockFeature(Codec<NoneFeatureConfiguration> codec, Kind kind) {
        super(codec);
        this.kind = kind;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The height handed to spawnAt is recomputed with OrigGen.ground at the origin column
        // rather than taken from the context position.
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, OrigGen.ground(ctx.m_159774_(), bx, bz), bz, this.kind);
    }

    /** Places one rock body of the given kind at (bx, bz). */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz,
                                   Kind kind) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        switch (kind) {
            // These five kinds use identical size numbers; their palette is looked up per kind.
            case BLACK_ROCK, BOULDER, AKAKUS_NODULE, DESERT_ROCK, PITROCK ->
                    placed |= OrigGen.boulder(level, bx, bz, mp, rand, bx, bz,
                            1.6 + rand.m_188500_() * 1.6, 0.8, 1, pal(kind));
            case AKAKUS_ROCK -> placed |= OrigGen.boulder(level, bx, bz, mp, rand, bx, bz,
                    2.5 + rand.m_188500_() * 1.5, 1.0, 2, pal(kind));
            case ROCK_OUTCROP -> placed |= OrigGen.boulder(level, bx, bz, mp, rand, bx, bz,
                    3.0 + rand.m_188500_() * 2.0, 0.45, 2, pal(kind));
            case MONU_ROCK -> placed |= OrigGen.boulder(level, bx, bz, mp, rand, bx, bz,
                    2.5 + rand.m_188500_() * 1.5, 1.3, 2, pal(kind));
            case CLIFFNAIL -> placed |= spike(level, rand, mp, bx, bz);
            case IRON_ROCK -> placed |= ironRock(level, rand, mp, bx, bz);
        }
        return placed;
    }

    // Builds the weighted material palette for a boulder kind.
    private static OrigGen.Palette pal(Kind k) {
        // The switch expression must be exhaustive, and the default covers CLIFFNAIL and
        // IRON_ROCK, which have no entry of their own here.
        return switch (k) {
            case BLACK_ROCK -> OrigGen.weighted(b(Blocks.f_50730_), b(Blocks.f_50137_), b(Blocks.f_50734_));
            case BOULDER -> OrigGen.weighted(b(Blocks.f_50069_), b(Blocks.f_50334_), b(Blocks.f_50652_));
            case AKAKUS_NODULE -> OrigGen.weighted(b(Blocks.f_50062_), b(Blocks.f_50471_), b(Blocks.f_50064_));
            case AKAKUS_ROCK -> OrigGen.weighted(b(Blocks.f_50394_), b(Blocks.f_50473_), b(Blocks.f_50396_));
            case DESERT_ROCK -> OrigGen.weighted(b(Blocks.f_50062_), b(Blocks.f_50471_), b(Blocks.f_50352_));
            case ROCK_OUTCROP -> OrigGen.weighted(b(Blocks.f_50069_), b(Blocks.f_152496_), b(Blocks.f_50334_));
            case MONU_ROCK -> OrigGen.weighted(b(Blocks.f_152550_), b(Blocks.f_152551_), b(Blocks.f_152555_));
            case PITROCK -> OrigGen.weighted(b(Blocks.f_50730_), b(Blocks.f_50137_), b(Blocks.f_152496_));
            default -> OrigGen.weighted(b(Blocks.f_50069_), b(Blocks.f_50334_));
        };
    }

    private static BlockState b(Block block) {
        return block.m_49966_();
    }

    private static boolean spike(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                 int bx, int bz) {
        boolean placed = false;
        // Columns are built over a disc of radius baseR and bounded by the square of half-width ri
        // = ceil(baseR). Each column rises from one below its own ground.
        int h = 5 + rand.m_188503_(6);
        double baseR = 1.6 + rand.m_188500_();
        OrigGen.Palette pal = OrigGen.weighted(Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_(),
                Blocks.f_152496_.m_49966_(), Blocks.f_152550_.m_49966_());
        int ri = (int) Math.ceil(baseR), topY = 0;
        for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > baseR) continue;
            int wx = bx + dx, wz = bz + dz, g = OrigGen.ground(level, wx, wz);
            // Height tapers linearly with distance, and the +0.5 keeps rim columns above zero. For
            // example, with h=8 and baseR=2.0 the centre gets 8, distance 1 gives round(4.8)=5 and
            // distance 2 gives round(1.6)=2.
            int colH = (int) Math.round(h * (1.0 - dist / (baseR + 0.5)));
            for (int dy = -1; dy <= colH; dy++) {
                int y = g + dy;
                // dy+1 makes the buried block at g-1 palette layer 0.
                placed |= OrigGen.solid(level, bx, bz, mp, wx, y, wz, pal.get(rand, dy + 1));
                // The centre column has distance 0, so it is always inside the disc and always
                // sets topY to g+colH there.
                if (wx == bx && wz == bz) topY = Math.max(topY, y);
            }
        }
        // Upward pointed dripstone tip on the apex.
        BlockState tip = Blocks.f_152588_.m_49966_()
                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP)
                .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP);
        placed |= OrigGen.solid(level, bx, bz, mp, bx, topY + 1, bz, tip);
        return placed;
    }

    /** Boulder whose blocks are rolled per placement from a fixed 5/2/2/1 split. */
    private static boolean ironRock(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                    int bx, int bz) {
        // The lambda ignores its layer argument and rolls again on every call, so neighbouring
        // blocks vary independently whatever their depth.
        OrigGen.Palette pal = (r, layer) -> {
            int roll = r.m_188503_(10);
            return roll < 5 ? Blocks.f_50069_.m_49966_() : roll < 7 ? Blocks.f_50652_.m_49966_()
                    : roll < 9 ? Blocks.f_49996_.m_49966_() : Blocks.f_152598_.m_49966_();
        };
        return OrigGen.boulder(level, bx, bz, mp, rand, bx, bz, 2.2 + rand.m_188500_() * 1.4, 1.0, 2, pal);
    }
}
