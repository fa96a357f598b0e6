/*
 * Grows a sparse stand of leaning stalks from one surface column. The placement entry reads the
 * surface height at the context origin and rejects some ground states. It then hands off to
 * spawnAt, which lays a patchy 3x3 pad and sweeps several stalks outward from radius startR to
 * endR around a random starting angle while climbing. It also sprouts short twigs from the last
 * point of each stalk. Every writer reports whether it set anything, so the result is true only if
 * at least one block was placed.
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
 * A sparse stand of dead bone-coral stalks: a rough bone/stone basal pad,
 * several leaning stalks fanning outward to a staggered apex, and short off-shoot
 * twigs — all organic dispersed blocks (bone, calcite, coral skeletons),
 * never bare trunk columns.
 */
public final class KenshiCoralFossilTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BONE = Blocks.f_50453_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState[] TIPS = {
            Blocks.f_50580_.m_49966_(), Blocks.f_50579_.m_49966_(),
            Blocks.f_50581_.m_49966_(), Blocks.f_50582_.m_49966_(),
            Blocks.f_50583_.m_49966_(), Blocks.f_50453_.m_49966_(),
            Blocks.f_50287_.m_49966_(),
    };

    /**
     * Fixed at construction. It selects the larger parameters for pad density, stalk count,
     * spread, height and twig length.
     */
    private final boolean large;

    public KenshiCoralFossilTreeFeature(Codec<NoneFeatureConfiguration> codec, boolean large) {
        super(codec);
        this.large = large;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        // The block just below this height is the ground the stand sits on.
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        BlockState ground = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        // Refusing here returns false without touching the world.
        if (!ground.m_280296_() || ground.m_60713_(Blocks.f_50752_) || ground.m_60713_(Blocks.f_49991_)) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz, large);
    }

    /** Places one fossil tree rooted at the given surface position. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz, boolean large) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Rough basal pad: a small patchy disc settling the stalks into the sand.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A cell is skipped when the draw exceeds the threshold, so the lower large
                // threshold gives a sparser pad than the small one.
                if (rand.m_188501_() > (large ? 0.55f : 0.75f)) continue;
                mp.m_122178_(bx + dx, baseY, bz + dz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188499_() ? BONE : STONE, 2);
                    placed = true;
                }
            }
        }

        int numStalks = large ? 5 + rand.m_188503_(5) : 3 + rand.m_188503_(3);
        float startR = large ? 1.0f : 0.6f;
        float endR = large ? 3.5f + rand.m_188501_() * 5.0f : 1.2f + rand.m_188501_() * 2.0f;
        // The rotation applies to the whole fan, and stalks are then spaced by 2π/numStalks. For
        // example, 4 stalks with aOff 0 point at 0, 90, 180 and 270 degrees.
        float aOff = rand.m_188501_() * ((float) Math.PI * 2);

        for (int s = 0; s < numStalks; s++) {
            double angle = aOff + (s * 2 * Math.PI / numStalks);
            // Start and end share the stalk's angle, so each stalk leans straight outward. For
            // example, startR 1.0 and endR 4.0 at angle 0 give offsets (1,0) and (4,0).
            int startX = bx + (int) Math.round(startR * Math.cos(angle));
            int startZ = bz + (int) Math.round(startR * Math.sin(angle));
            int endX = bx + (int) Math.round(endR * Math.cos(angle));
            int endZ = bz + (int) Math.round(endR * Math.sin(angle));
            int stalkH = large ? 12 + rand.m_188503_(14) : 5 + rand.m_188503_(6);

            int prevSX = startX, prevSY = baseY, prevSZ = startZ;
            for (int step = 0; step <= stalkH; step++) {
                // t runs from 0 to 1, so the column drifts linearly from start to end while rising
                // one block per step.
                float t = (float) step / stalkH;
                int wx = startX + Math.round((endX - startX) * t);
                int wy = baseY + step;
                int wz = startZ + Math.round((endZ - startZ) * t);
                // The stalk stops here, and its twigs then sprout from the last point it actually
                // placed.
                if (wy >= 319) break;

                BlockState bs = (step == stalkH) ? tip(rand)
                        : (rand.m_188503_(9) == 0 ? CALCITE : BONE);
                // Joining each point to the previous one fills the gaps left by the sideways
                // drift. On step 0 both ends are the start point, so a single block is written.
                placed |= fillLine(level, mp, prevSX, prevSY, prevSZ, wx, wy, wz, bs);
                prevSX = wx;
                prevSY = wy;
                prevSZ = wz;
            }

            // Dead off-shoot twigs from the stalk's top, kept short so the
            // clutter never reads as a tree trunk.
            int fanCount = 2 + rand.m_188503_(3);
            for (int f = 0; f < fanCount; f++) {
                int fdx = rand.m_216332_(-2, 2);
                int fdz = rand.m_216332_(-2, 2);
                // Nudging a zero offset to x = 1 makes every twig move sideways.
                if (fdx == 0 && fdz == 0) fdx = 1;
                int fLen = 1 + rand.m_188503_(large ? 3 : 2);
                int fx0 = prevSX, fy0 = prevSY, fz0 = prevSZ;
                for (int fs = 1; fs <= fLen; fs++) {
                    // Each twig point is the fraction fs/fLen of the full offset, and it rises one
                    // block in the later half. For example, with fLen 3 and fdx 2: fs 1 gives x+1
                    // (0.67 rounded), fs 2 gives x+1 and a rise, and fs 3 gives x+2.
                    int fx = prevSX + (int) Math.round((double) fdx * fs / fLen);
                    int fz = prevSZ + (int) Math.round((double) fdz * fs / fLen);
                    int fy = prevSY + (fs > fLen / 2 ? 1 : 0);
                    if (fy >= 319) break;
                    placed |= fillLine(level, mp, fx0, fy0, fz0, fx, fy, fz, fs == fLen ? tip(rand) : BONE);
                    fx0 = fx;
                    fy0 = fy;
                    fz0 = fz;
                }
            }
        }
        return placed;
    }

    private static BlockState tip(RandomSource rand) {
        return TIPS[rand.m_188503_(TIPS.length)];
    }

    /** Fills the voxel line between two points, overwriting air only. */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        // The step count is the largest axis difference, so each step moves at most one block per
        // axis and the line has no holes. For example, (0,0,0) to (3,1,0) visits (0,0,0), (1,0,0),
        // (2,1,0) and (3,1,0).
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            // A zero-length line fills only its start point.
            float t = steps == 0 ? 0.0F : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            // Out-of-range points are skipped rather than ending the loop, so the rest of the line
            // still fills.
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx, wy, wz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }
        return placed;
    }
}
