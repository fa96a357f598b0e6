/*
 * Places one bone skeleton per call of spawnAt, which m_142674_ passes to SafeGen.surfacePlace.
 * spawnAt spends one random boolean to choose between placeRibcage and placeSeaCreature. Each
 * builder draws its own dimensions from the same RandomSource, then writes blocks through setIfAir
 * with one reused MutableBlockPos. Both shapes start several blocks below baseY, so the remains
 * come out sunk into the ground.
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
 * Half-buried giant skeleton of bone (with some calcite): either a ribcage body with
 * spine, hollow skull and arching ribs, or a flat sea-creature body with flippers.
 */
public final class KenshiAncientSkeletonFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState BONE    = Blocks.f_50453_.m_49966_();
    private static final BlockState CALCITE = Blocks.f_152497_.m_49966_();

    public KenshiAncientSkeletonFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiAncientSkeletonFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        // Choose skeleton silhouette archetype
        boolean ribcage = rand.m_188499_(); // 50/50 ribcage vs sea-creature

        return ribcage ? placeRibcage(level, rand, bx, baseY, bz)
                       : placeSeaCreature(level, rand, bx, baseY, bz);
    }

    // ------------------------------------------------------------------
    // Ribcage body: spine of vertebrae + hollow skull + curved rib arches
    // ------------------------------------------------------------------
    private static boolean placeRibcage(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // --- Spine: vertebrae spaced 2 blocks apart along X ---
        int vertebrae = 9 + rand.m_188503_(5);
        // tilt lies in [-0.15, 0.15). The spine starts 4–8 blocks below baseY, with 4–8 rib pairs,
        // arch height 8–16 and a rib width from 5 up to just under 9.
        double tilt   = (rand.m_188500_() - 0.5) * 0.3; // slight tilt
        int spineBaseY = baseY - 4 - rand.m_188503_(5);
        int ribPairs = 4 + rand.m_188503_(5);
        int archH    = 8 + rand.m_188503_(9);
        double ribWidth = 5 + rand.m_188500_() * 4;

        for (int v = 0; v <= vertebrae; v++) {
            double progress = (double) v / vertebrae;
            // sx steps by 2 from bx - vertebrae to bx + vertebrae, centring the spine on bx; e.g.
            // 9 vertebrae give x offsets -9, -7, and so on up to +9.
            int sx = bx + (int)(v * 2 - vertebrae);   // spread along X
            // Height adds a sine wobble of at most ±1 after truncation, plus tilt twice: once
            // scaled by 0.3 and truncated, then again through the compound +=, which casts back to
            // int. E.g. tilt 0.1 at v = 10 adds 0 from the first tilt term, 1 from the second, and
            // -1 from the sine.
            int sy = spineBaseY + (int)(v * tilt * 0.3) + (int)(Math.sin(v * 0.4) * 1.5);
            sy += tilt * v;
            int sz = bz;
            if (sy >= 319 || sy < level.m_141937_()) continue;

            // Centrum: 3-wide × 2-tall cylinder
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // The corners have dx² + dz² = 2, so all nine cells of the 3×3 square pass and
                    // each vertebra is a full 3×3×2 block. The block is drawn once per column, so
                    // both layers match.
                    if (dx*dx+dz*dz > 2) continue;
                    BlockState bs = rand.m_188503_(4) == 0 ? CALCITE : BONE;
                    setIfAir(level, mp, sx + dx, sy,     sz + dz, bs);
                    setIfAir(level, mp, sx + dx, sy + 1, sz + dz, bs);
                    placed = true;
                }
        }

        // --- Skull: hollow ellipsoid shell (radius 4–7) at the head end ---
        int skullX = bx - vertebrae + (int)(tilt * vertebrae);
        // The skull sits at the low-x end of the spine, shifted by truncated tilt terms, two
        // blocks above spineBaseY.
        int skullY = spineBaseY + (int)(tilt * -vertebrae * 0.3) + 2;
        int skullR = 4 + rand.m_188503_(4);
        // The ellipsoid's semi-axes are skullR in x, skullR + 2 in y and skullR - 1 in z. dy only
        // runs from 2 - skullR up to skullR + 2, so the part of the shell below that is never
        // visited.
        for (int dx = -skullR; dx <= skullR; dx++)
            for (int dy = -skullR+2; dy <= skullR+2; dy++)
                for (int dz = -(skullR-1); dz <= skullR-1; dz++) {
                    double dist = (dx*dx)/(double)(skullR*skullR)
                                + (dy*dy)/(double)((skullR+2)*(skullR+2))
                                + (dz*dz)/(double)((skullR-1)*(skullR-1));
                    // Keeping 0.6 ≤ dist ≤ 1 leaves a shell; e.g. with skullR 4 on the x axis,
                    // |dx| = 4 gives 1.0 and is kept, while |dx| = 3 gives 0.5625 and is dropped.
                    if (dist > 1.0 || dist < 0.6) continue;
                    int wy = skullY + dy;
                    if (wy >= 319 || wy < level.m_141937_()) continue;
                    setIfAir(level, mp, skullX+dx, wy, bz+dz, BONE);
                    placed = true;
                }

        // --- Rib arches: 4–8 pairs along the spine ---
        for (int rp = 0; rp < ribPairs; rp++) {
            // Rib roots step along the spine by 2·vertebrae / ribPairs, truncated; e.g. 10
            // vertebrae and 4 pairs give x offsets -10, -5, 0 and 5. spineY adds (spineX - bx) /
            // vertebrae in integer division, here -1, 0, 0 and 0.
            double rpProgress = (double) rp / ribPairs;
            int spineX = bx + (int)(rpProgress * vertebrae * 2) - vertebrae;
            int spineY = spineBaseY + (spineX - bx) / vertebrae;

            // Two arches per rib (left + right side)
            for (int side : new int[]{-1, 1}) {
                // Arch from the spine, curving up and out, ending just below the base
                int x0 = spineX, y0 = spineY, z0 = bz;
                // The control point lifts the arch by archH and pulls it out half the rib width.
                // The end point lies at baseY - 1, a full ribWidth to the side, with up to 2
                // blocks of x jitter.
                int x1 = spineX, y1 = spineY + archH, z1 = bz + side * (int)(ribWidth * 0.5);
                int x2 = spineX + rand.m_188503_(5) - 2, y2 = baseY - 1, z2 = bz + side * (int)ribWidth;
                int ribThick = 1 + rand.m_188503_(2);
                // Quadratic Bezier sample
                for (int bt = 0; bt <= 24; bt++) {
                    // Samples are taken at t = k/24 for k = 0 to 24. The curve touches only its
                    // end points, so its peak stays below y1; at t = 0.5 the height is (y0 + 2·y1
                    // + y2) / 4, e.g. (64 + 152 + 69) / 4 rounds to 71.
                    float t = bt / 24f;
                    float mt = 1 - t;
                    int bx2 = Math.round(mt*mt*x0 + 2*mt*t*x1 + t*t*x2);
                    int by2 = Math.round(mt*mt*y0 + 2*mt*t*y1 + t*t*y2);
                    int bz2 = Math.round(mt*mt*z0 + 2*mt*t*z1 + t*t*z2);
                    if (by2 >= 319 || by2 < level.m_141937_()) continue;
                    // Fill rib-thick cross section
                    for (int rt = -ribThick; rt <= ribThick; rt++) {
                        // Each sample writes a plus shape of 2·ribThick + 1 cells along both x and
                        // z, so a rib is 3 or 5 cells across.
                        setIfAir(level, mp, bx2 + rt, by2, bz2, BONE);
                        setIfAir(level, mp, bx2, by2, bz2 + rt, BONE);
                        placed = true;
                    }
                }
            }
        }

        return placed;
    }

    // ------------------------------------------------------------------
    // Sea-creature body: long flat elongated disc + flipper side bumps
    // ------------------------------------------------------------------
    private static boolean placeSeaCreature(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Flat body: 11–16 segments spaced 2 blocks apart along X, 2 tall, winding in Z
        int spineLen = 10 + rand.m_188503_(6);
        // spineLen is 10–15, so s covers 11–16 segments, all on one flat level 3–7 blocks below
        // baseY.
        int spineBaseY = baseY - 3 - rand.m_188503_(5);

        for (int s = 0; s <= spineLen; s++) {
            double progress = (double) s / spineLen;
            // x spreads from bx - spineLen to bx + spineLen in steps of 2, and z sways by up to ±4
            // along a sine with a period of about 21 segments.
            int sx = bx + s * 2 - spineLen;
            int sy = spineBaseY;
            int sz = bz + (int)(Math.sin(s * 0.3) * 4);
            if (sy >= 319 || sy < level.m_141937_()) continue;

            // Disc cross-section
            int discR = (int)(2.0 + (1.0 - progress) * 2.0); // wider at the first segments
            // discR falls from 4 at s = 0 to 2 at the last segment; e.g. spineLen 12 at s = 6
            // gives (int)(2 + 0.5 × 2) = 3. Each segment spans up to 2·discR + 1 cells in x and 3
            // in z, two layers tall.
            for (int dx = -discR; dx <= discR; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx*dx+dz*dz > discR*discR+1) continue;
                    setIfAir(level, mp, sx+dx, sy, sz+dz, BONE);
                    setIfAir(level, mp, sx+dx, sy+1, sz+dz, BONE);
                    placed = true;
                }

            // Flippers at spine divisions (every 4 segments)
            if (s % 4 != 0 || s >= (int)(spineLen * 0.75)) continue;
            // Flippers grow only at s = 0, 4, 8 and so on, below (int)(0.75 × spineLen); e.g.
            // spineLen 12 gives a cutoff of 9, so s = 0, 4 and 8. flipperLen shrinks from 9 at s =
            // 0, e.g. (int)(6 × 2/3 + 3) = 7 at s = 4.
            int flipperLen = (int)(6.0 * (1.0 - progress) + 3);
            for (int side : new int[]{-1, 1}) {
                for (int fi = 1; fi <= flipperLen; fi++) {
                    int fz = sz + side * fi;
                    // Cells past the integer half of the flipper rise one block, e.g. fi 4 to 7
                    // when flipperLen is 7.
                    int fy = sy + (fi > flipperLen/2 ? 1 : 0); // rise at tip
                    if (fy >= 319 || fy < level.m_141937_()) continue;
                    setIfAir(level, mp, sx, fy, fz, BONE);
                    placed = true;
                }
            }
        }

        return placed;
    }

    /** Places the block unless the target is bedrock or outside the build range. */
    private static void setIfAir(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                 int x, int y, int z, BlockState bs) {
        if (y >= 319 || y < level.m_141937_()) return;
        mp.m_122178_(x, y, z);
        // Existing terrain is replaced as well, which lets the sunk parts of both shapes cut into
        // the ground.
        if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
            level.m_7731_(mp, bs, 2);
        }
    }

    /** DDA line fill between two 3D points, placing only into air. */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                             int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        // The step count is the largest axis difference and t = s / steps; e.g. (0,0,0) to (4,2,0)
        // writes x 0 to 4 with y values 0, 1, 1, 2 and 2, since 0.5 and 1.5 round up.
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float)s / steps;
            int px = Math.round(x0 + (x1-x0)*t);
            int py = Math.round(y0 + (y1-y0)*t);
            int pz = Math.round(z0 + (z1-z0)*t);
            if (py < 0 || py >= 319) continue;
            mp.m_122178_(px, py, pz);
            // placed turns true only when a cell is actually written, so a line drawn entirely
            // through filled cells returns false.
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }
        return placed;
    }
}
