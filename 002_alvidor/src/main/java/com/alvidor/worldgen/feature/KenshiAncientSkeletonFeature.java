/*
 * Places one of two skeleton shapes, picked by a random boolean in spawnAt. The ribcage path lays
 * a tilted, wavy spine along x, adds an ellipsoid skull shell at the low-x end, then sweeps
 * quadratic curves for the ribs. The sea creature path lays a spine that sways in z, with discs
 * that shrink toward the tail and flat fins. Both paths write through setIfAir using one shared
 * mutable position, and they return true once any cell within the height limits was visited.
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
 * Ancient Skeleton — a gigantic skeletal remnant.
 *
 * Ribcage mode (50%): a spine with a skull and paired rib arcs.
 * Sea creature mode (50%): a vertebral column with fin spines.
 */
public final class KenshiAncientSkeletonFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BONE     = Blocks.f_50453_.m_49966_();
    private static final BlockState CALCITE  = Blocks.f_152497_.m_49966_();

    public KenshiAncientSkeletonFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }
    
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Passes spawnAt to SafeGen.surfacePlace as the callback, and returns whatever that call
        // returns.
        return SafeGen.surfacePlace(ctx, KenshiAncientSkeletonFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        boolean ribcage = rand.m_188499_();
        return ribcage
                ? placeRibcage(level, rand, bx, baseY, bz)
                : placeSeaCreature(level, rand, bx, baseY, bz);
    }

    // ── Ribcage ──────────────────────────────────────────────────────────────
    private static boolean placeRibcage(WorldGenLevel level, RandomSource rand,
                                         int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int vertebrae  = 9 + rand.m_188503_(5);
        double tilt    = (rand.m_188500_() - 0.5) * 0.3;
        // The spine starts 4 or more blocks below baseY, so parts of it end up buried.
        int spineBaseY = baseY - 4 - rand.m_188503_(5);
        int ribPairs   = 4 + rand.m_188503_(5);
        int archH      = 8 + rand.m_188503_(9);
        double ribWidth = 5.0 + rand.m_188500_() * 4.0;

        // Spine
        for (int v = 0; v <= vertebrae; v++) {
            double progress = (double) v / vertebrae;
            // Vertebrae sit two blocks apart along x, centred on bx. For vertebrae 10 they run
            // from bx-10 to bx+10.
            int sx = bx + v * 2 - vertebrae;
            int sy = spineBaseY + (int)(v * tilt * 0.3)
                    + (int)(Math.sin(v * 0.4) * 1.5);
            sy = (int)(sy + tilt * v);
            int sz = bz;
            if (sy >= 447 || sy < level.m_141937_()) continue;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // For offsets -1 to 1, dx² + dz² is at most 2, so the full 3×3 square is
                    // filled, two layers high.
                    if (dx*dx + dz*dz <= 2) {
                        // Each column rolls once, so both of its layers get the same block.
                        BlockState bs = (rand.m_188503_(4) == 0) ? CALCITE : BONE;
                        setIfAir(level, mp, sx + dx, sy,     sz + dz, bs);
                        setIfAir(level, mp, sx + dx, sy + 1, sz + dz, bs);
                        // The flag means a cell in range was attempted, not that setIfAir changed
                        // that cell.
                        placed = true;
                    }
                }
            }
        }

        // Skull at head end
        int skullX = bx - vertebrae + (int)(tilt * vertebrae);
        int skullY = spineBaseY + (int)(tilt * (-vertebrae) * 0.3) + 2;
        int skullR = 4 + rand.m_188503_(4);
        for (int dx = -skullR; dx <= skullR; dx++) {
            for (int dy = -skullR + 2; dy <= skullR + 2; dy++) {
                for (int dz = -(skullR - 1); dz <= skullR - 1; dz++) {
                    // The shell is an ellipsoid with half-axes skullR in x, skullR+2 in y and
                    // skullR-1 in z. Keeping only dist between 0.6 and 1.0 leaves it hollow. The
                    // dy loop starts at -skullR+2, so the lower part of the shell below that is
                    // never visited.
                    double dist = (double)(dx*dx)/(skullR*skullR)
                               + (double)(dy*dy)/((skullR+2)*(skullR+2))
                               + (double)(dz*dz)/((skullR-1)*(skullR-1));
                    if (dist > 1.0 || dist < 0.6) continue;
                    int wy = skullY + dy;
                    if (wy >= 447 || wy < level.m_141937_()) continue;
                    setIfAir(level, mp, skullX + dx, wy, bz + dz, BONE);
                    placed = true;
                }
            }
        }

        // Rib arcs
        for (int rp = 0; rp < ribPairs; rp++) {
            double rpProgress = (double) rp / ribPairs;
            // Example: ribPairs 4 and vertebrae 10 put the ribs at bx-10, bx-5, bx and bx+5.
            int spineX = bx + (int)(rpProgress * vertebrae * 2.0) - vertebrae;
            // Integer division truncates toward zero, so this offset is -1 only when spineX is
            // exactly bx - vertebrae; every other rib gets 0.
            int spineY = spineBaseY + (spineX - bx) / vertebrae;
            for (int side : new int[]{ -1, 1 }) {
                int x0 = spineX, y0 = spineY,       z0 = bz;
                // This is a quadratic Bézier curve. It starts at the spine, bends around a control
                // point archH above and half the rib width out, and ends at baseY-1 a full width
                // out.
                int x1 = spineX, y1 = spineY + archH, z1 = bz + side * (int)(ribWidth * 0.5);
                int x2 = spineX + rand.m_188503_(5) - 2, y2 = baseY - 1,
                    z2 = bz + side * (int) ribWidth;
                int ribThick = 1 + rand.m_188503_(2);
                // The curve is sampled at 25 evenly spaced points, from t = 0 to t = 1.
                for (int bt = 0; bt <= 24; bt++) {
                    float t = bt / 24.0f, mt = 1.0f - t;
                    int bx2 = Math.round(mt*mt*x0 + 2*mt*t*x1 + t*t*x2);
                    int by2 = Math.round(mt*mt*y0 + 2*mt*t*y1 + t*t*y2);
                    int bz2 = Math.round(mt*mt*z0 + 2*mt*t*z1 + t*t*z2);
                    if (by2 >= 447 || by2 < level.m_141937_()) continue;
                    // Thickness spreads only along x and along z, so each sample forms a plus
                    // shape 2*ribThick+1 wide.
                    for (int rt = -ribThick; rt <= ribThick; rt++) {
                        setIfAir(level, mp, bx2 + rt, by2, bz2, BONE);
                        setIfAir(level, mp, bx2, by2, bz2 + rt, BONE);
                        placed = true;
                    }
                }
            }
        }

        return placed;
    }

    // ── Sea creature ─────────────────────────────────────────────────────────
    private static boolean placeSeaCreature(WorldGenLevel level, RandomSource rand,
                                             int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int spineLen   = 10 + rand.m_188503_(6);
        int spineBaseY = baseY - 3 - rand.m_188503_(5);

        for (int s = 0; s <= spineLen; s++) {
            double progress = (double) s / spineLen;
            int sx = bx + s * 2 - spineLen;
            int sy = spineBaseY;
            // The spine sways up to 4 blocks either side in z, while its height stays fixed at
            // spineBaseY.
            int sz = bz + (int)(Math.sin(s * 0.3) * 4.0);
            if (sy >= 447 || sy < level.m_141937_()) continue;

            // The disc radius shrinks from 4 at the head to 2 at the tail; for example, progress
            // 0.5 gives 3.
            int discR = (int)(2.0 + (1.0 - progress) * 2.0);
            for (int dx = -discR; dx <= discR; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // With dz limited to ±1, the test always holds, so each disc is a full
                    // rectangle 2*discR+1 by 3, two layers high.
                    if (dx*dx + dz*dz <= discR*discR + 1) {
                        setIfAir(level, mp, sx + dx, sy,     sz + dz, BONE);
                        setIfAir(level, mp, sx + dx, sy + 1, sz + dz, BONE);
                        placed = true;
                    }
                }
            }

            // Fin spines
            if (s % 4 == 0 && s < (int)(spineLen * 0.75)) {
                // Example: s 4 with spineLen 10 gives progress 0.4, so the fin length is int(3.6 +
                // 3) = 6.
                int finLen = (int)(6.0 * (1.0 - progress) + 3.0);
                for (int side : new int[]{ -1, 1 }) {
                    for (int fi = 1; fi <= finLen; fi++) {
                        int fz = sz + side * fi;
                        // The outer half of each fin sits one block higher; with finLen 6, cells 4
                        // to 6 are raised.
                        int fy = sy + (fi > finLen / 2 ? 1 : 0);
                        if (fy >= 447 || fy < level.m_141937_()) continue;
                        setIfAir(level, mp, sx, fy, fz, BONE);
                        placed = true;
                    }
                }
            }
        }

        return placed;
    }

    // Replaces any block except bedrock within the build limits
    private static void setIfAir(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                  int x, int y, int z, BlockState bs) {
        // Both bounds are checked before the lookup, so nothing outside them is read or written.
        if (y >= 447 || y < level.m_141937_()) return;
        mp.m_122178_(x, y, z);
        if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
            level.m_7731_(mp, bs, 2);
        }
    }

    /**
     * Walks the largest axis difference like the spire's version. It checks a fixed lower bound of
     * 0 rather than the level's, and it only fills cells where m_60795_ holds, returning true if
     * any was filled.
     */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0f : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            if (wy < 0 || wy >= 447) continue;
            mp.m_122178_(wx, wy, wz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }
        return placed;
    }
}
