/*
 * Scatters a cluster of leaning, tapered stakes around a surface point: the placement entry hands
 * spawnAt to SafeGen.surfacePlace, and spawnAt rolls counts, sizes, offsets and leans for four
 * size classes and builds each stake through buildSpire. One MutableBlockPos is created per
 * spawnAt call and reused by every buildSpire call and SafeGen write. Each stake caches ground
 * heights for its footprint first, then stacks circular layers that drift along a random lean
 * vector, and finally may add dry grass tufts on accepted soil.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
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
 * Kenshi Arach thorn spire — shared static helper.
 *
 * Clusters of procedurally built, leaning, tapered stakes in terracotta and red sandstone,
 * speckled with accent blocks, varying in size, lean direction and taper shape.
 */
public final class KenshiArachSpireFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState TERRACOTTA = Blocks.f_50352_.m_49966_();
    private static final BlockState RED_TERRACOTTA = Blocks.f_50301_.m_49966_();
    private static final BlockState ORANGE_TERRACOTTA = Blocks.f_50288_.m_49966_();
    private static final BlockState BROWN_TERRACOTTA = Blocks.f_50299_.m_49966_();
    private static final BlockState YELLOW_TERRACOTTA = Blocks.f_50291_.m_49966_();
    private static final BlockState RED_SANDSTONE = Blocks.f_50394_.m_49966_();
    private static final BlockState CUT_RED_SANDSTONE = Blocks.f_50396_.m_49966_();
    private static final BlockState CHISELED_RED_SS = Blocks.f_50395_.m_49966_();
    private static final BlockState NETHERRACK = Blocks.f_50134_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    /**
     * Looked up through KenshiBlocks.DRY_GRASS on each call, unlike the block states above, which
     * are resolved once when the class loads.
     */
    private static BlockState dryGrassState() { return KenshiBlocks.DRY_GRASS.get().m_49966_(); }

    /**
     * Each stake draws two entries from this pool independently, so both materials may be the same
     * state.
     */
    private static final BlockState[] PRIMARY = {
        TERRACOTTA, RED_TERRACOTTA, ORANGE_TERRACOTTA,
        BROWN_TERRACOTTA, YELLOW_TERRACOTTA, RED_SANDSTONE,
        CUT_RED_SANDSTONE, CHISELED_RED_SS
    };
    /**
     * One accent is drawn per stake and mixed into its layers at a low rate.
     */
    private static final BlockState[] ACCENT = {
        NETHERRACK, BASALT
    };

    /** Taper shape: uniform linear cone. */
    private static final int TAPER_LINEAR = 0;
    /** Taper shape: gentle cosine falloff — wide base, rounded dome tip. */
    private static final int TAPER_COSINE = 1;

    public KenshiArachSpireFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // SafeGen.surfacePlace receives spawnAt as the builder, so any extra placement checks live
        // there and not in this class.
        return SafeGen.surfacePlace(ctx, KenshiArachSpireFeature::spawnAt);
    }

    /**
     * Returns true if at least one stake reported a placed block; each class's result is OR-ed
     * into placed, so a failed stake does not clear an earlier success.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── LARGE curving spires (height 35-58, baseR 8-13, lean 3-14, taper cosine) ───────────
        if (rand.m_188499_()) {
            // The spread offsets this stake's centre from the cluster origin in a random
            // direction; the casts truncate toward zero, so a spread of 3 at 45 degrees gives an
            // offset of (2, 2).
            int spread = rand.m_188503_(4);
            double angle = rand.m_188500_() * 2 * Math.PI;
            // bx and bz are also passed as originX/originZ so every SafeGen write is made relative
            // to the cluster origin, not the offset stake centre.
            placed |= buildSpire(level, rand, bx, bz, bx + (int)(spread * Math.cos(angle)), bz + (int)(spread * Math.sin(angle)),
                    35 + rand.m_188503_(24), 8 + rand.m_188503_(6), 3f + rand.m_188501_() * 11f, TAPER_COSINE, mp);
        }
        // ── MEDIUM spires (height 7-22, baseR 5-9, lean 0-5, taper linear) ─────────────────────
        int wides = rand.m_188503_(3);
        for (int i = 0; i < wides; i++) {
            int spread = rand.m_188503_(10);
            double angle = rand.m_188500_() * 2 * Math.PI;
            placed |= buildSpire(level, rand, bx, bz, bx + (int)(spread * Math.cos(angle)), bz + (int)(spread * Math.sin(angle)),
                    7 + rand.m_188503_(16), 5 + rand.m_188503_(5), rand.m_188501_() * 5f, 0, mp);
        }
        // ── Sharp spires (height 14-38, baseR 2-5, lean 2-10, taper random) ─────────────────────
        int pillars = 2 + rand.m_188503_(4);
        // Sharp spires are the only class whose taper is picked per stake, with even odds between
        // the two shapes.
        for (int i = 0; i < pillars; i++) {
            int spread = rand.m_188503_(14);
            double angle = rand.m_188500_() * 2 * Math.PI;
            placed |= buildSpire(level, rand, bx, bz, bx + (int)(spread * Math.cos(angle)), bz + (int)(spread * Math.sin(angle)),
                    14 + rand.m_188503_(25), 2 + rand.m_188503_(4), 2f + rand.m_188501_() * 8f,
                    rand.m_188499_() ? TAPER_COSINE : TAPER_LINEAR, mp);
        }
        // ── Needle stakes (height 10-32, baseR 1-2, lean 5-18, taper linear) ────────────────────
        int needles = 2 + rand.m_188503_(3);
        for (int i = 0; i < needles; i++) {
            int spread = rand.m_188503_(13);
            double angle = rand.m_188500_() * 2 * Math.PI;
            placed |= buildSpire(level, rand, bx, bz, bx + (int)(spread * Math.cos(angle)), bz + (int)(spread * Math.sin(angle)),
                    10 + rand.m_188503_(23), 1 + rand.m_188503_(2), 5f + rand.m_188501_() * 13f, TAPER_LINEAR, mp);
        }
        return placed;
    }

    /**
     * The lean direction drawn here is independent of the spread angle the caller used, so a stake
     * may lean toward or away from the cluster origin.
     */
    private static boolean buildSpire(WorldGenLevel level, RandomSource rand, int originX, int originZ,
                                      int ox, int oz, int height, int baseR, float leanAmt, int taper, BlockPos.MutableBlockPos mp) {
        double leanDir = rand.m_188500_() * 2 * Math.PI;
        // The lean is the full horizontal drift reached at the top layer; for leanAmt 10 at 0
        // radians the top centre sits 10 blocks east of ox.
        float lx = (float)(leanAmt * Math.cos(leanDir));
        float lz = (float)(leanAmt * Math.sin(leanDir));

        BlockState mat1 = PRIMARY[rand.m_188503_(PRIMARY.length)];
        BlockState mat2 = PRIMARY[rand.m_188503_(PRIMARY.length)];
        BlockState acc = ACCENT[rand.m_188503_(ACCENT.length)];
        // Cache ground heights over the whole footprint the spire can cover, including its lean
        int spanR = baseR + (int)Math.ceil(Math.abs(lx)) + (int)Math.ceil(Math.abs(lz)) + 2;
        // spanR covers the base radius, the rounded-up drift on each axis and a 2-block margin;
        // for baseR 5, lx 3.2 and lz -1.5 it is 5 + 4 + 2 + 2 = 13, giving a 27x27 cache.
        int dim = 2 * spanR + 1;
        int[] surf = new int[dim * dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                // Row-major with i along x and j along z; index (i, j) holds the ground height at
                // (ox - spanR + i, oz - spanR + j).
                surf[i * dim + j] = SafeGen.groundY(level, ox - spanR + i, oz - spanR + j);
            }
        }

        boolean placed = false;
        // Each column is built upward from its own cached ground height, so the stake follows
        // uneven terrain rather than a single flat base.
        for (int dy = 0; dy < height; dy++) {
            float t = (float)dy / height;
            // For baseR 10 at t = 0.5, the cosine taper gives (int)(10 * cos(pi/4)) = 7 while the
            // linear taper gives 5; cosine stays wider longer and both can reach radius 0, leaving
            // a single-block column.
            int r = taper == TAPER_COSINE
                ? Math.max(0, (int)(baseR * Math.cos(t * Math.PI * 0.5)))
                : Math.max(0, (int)(baseR * (1f - t)));
            // The centre moves by lean times t, so the lean is linear with height and at t = 0.5
            // the centre has moved half the lean.
            int cx = ox + Math.round(lx * t);
            int cz = oz + Math.round(lz * t);
            for (int ddx = -r; ddx <= r; ddx++) {
                for (int ddz = -r; ddz <= r; ddz++) {
                    // Keeps only cells inside the disc of radius r, so each layer is a rounded
                    // rather than square slice.
                    if (ddx * ddx + ddz * ddz > r * r) continue;
                    int wx = cx + ddx, wz = cz + ddz;
                    int si = wx - ox + spanR, sj = wz - oz + spanR;
                    // Offsets outside the cache fall back to a live SafeGen.groundY lookup so the
                    // layer is still placed correctly.
                    int localY = (si >= 0 && si < dim && sj >= 0 && sj < dim) ? surf[si * dim + sj] : SafeGen.groundY(level, wx, wz);
                    // The bottom layer also writes mat1 into the two blocks under each column's
                    // ground level, giving the stake a footing; these writes do not count toward
                    // placed.
                    if (dy == 0) {
                        SafeGen.setBlock(level, originX, originZ, mp, wx, localY - 1, wz, mat1);
                        SafeGen.setBlock(level, originX, originZ, mp, wx, localY - 2, wz, mat1);
                    }
                    int roll = rand.m_188503_(256);
                    // Out of 256: rolls 0-24 give the accent (about 10%), 25-94 give mat2 (about
                    // 27%) and the rest give mat1 (about 63%).
                    BlockState bs = roll < 25 ? acc : roll < 95 ? mat2 : mat1;
                    if (SafeGen.setBlockIfAir(level, originX, originZ, mp, wx, localY + dy, wz, bs)) placed = true;
                }
            }
        }
        // Sprinkle dry grass tufts around the spire base (only on suitable soil)
        int bushes = rand.m_188503_(3);
        for (int b = 0; b < bushes; b++) {
            // Offsets run from -3 to 3 around the stake centre; since callers pass baseR of at
            // least 1, spanR is at least 5, so these tufts always read heights from the cache.
            int bax = ox + rand.m_188503_(7) - 3, baz = oz + rand.m_188503_(7) - 3;
            int si = bax - ox + spanR, sj = baz - oz + spanR;
            int bay = (si >= 0 && si < dim && sj >= 0 && sj < dim) ? surf[si * dim + sj] : SafeGen.groundY(level, bax, baz);
            // The soil test reads the block one below the tuft's ground height, reusing mp for the
            // lookup.
            BlockState below = level.m_8055_(mp.m_122178_(bax, bay - 1, baz));
            if (isValidSoil(below)) SafeGen.setBlockIfAir(level, originX, originZ, mp, bax, bay, baz, dryGrassState());
        }
        return placed;
    }

    /**
     * Accepts the two leading blocks plus every terracotta state in PRIMARY and the plain red
     * sandstone block; cut and chiseled red sandstone are not listed.
     */
    private static boolean isValidSoil(BlockState s) {
        return s.m_60713_(Blocks.f_49993_) || s.m_60713_(Blocks.f_49992_)
            || s.m_60713_(Blocks.f_50352_) || s.m_60713_(Blocks.f_50301_)
            || s.m_60713_(Blocks.f_50288_) || s.m_60713_(Blocks.f_50299_)
            || s.m_60713_(Blocks.f_50291_) || s.m_60713_(Blocks.f_50394_);
    }
}
