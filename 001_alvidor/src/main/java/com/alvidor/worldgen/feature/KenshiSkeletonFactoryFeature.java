/*
 * Builds a large walled hall in a fixed order. It lays a foundation, a floor over a brick layer
 * and a wall ring with door gaps, slits and thinned upper rows. Then it adds a half-open roof,
 * beams with chains, pits cut below the floor with bar rims, hollow vats with pipe lines, a cross
 * wall and a ring of rubble outside. The roof, beams, chains, bars, pipes and cross wall only fill
 * air, so the earlier stages limit them. Pits and vats are inset 3 and 4 blocks from the floor
 * edge. The result is true once any counted placement happens; foundation fills are not counted.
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
 * A large ruined facility: a vast dark hall with tall walls, a partly
 * collapsed roof, timber beams with hanging chains, sunken pits with barred
 * rims, vats with pipe runs, and a partly fallen inner wall.
 */
public final class KenshiSkeletonFactoryFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState WALL   = Blocks.f_50497_.m_49966_();
    private static final BlockState DBRICK = Blocks.f_152589_.m_49966_();
    private static final BlockState CDEEP  = Blocks.f_152551_.m_49966_();
    private static final BlockState FLOOR  = Blocks.f_152555_.m_49966_();
    private static final BlockState CHAIN  = Blocks.f_50184_.m_49966_();
    private static final BlockState PIPE   = Blocks.f_152504_.m_49966_();
    private static final BlockState BEAM   = Blocks.f_50009_.m_49966_();
    private static final BlockState RUBBLE = Blocks.f_50513_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState BARS   = Blocks.f_50183_.m_49966_();

    public KenshiSkeletonFactoryFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Passes the static spawnAt to SafeGen.surfacePlace as a callback and returns its result.
        return SafeGen.surfacePlace(ctx, KenshiSkeletonFactoryFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                  int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // A large hall, the spine of the ruin
        int hw = 11 + rand.m_188503_(3);          // half-width
        int hl = 9 + rand.m_188503_(3);           // half-length
        int wallH = 12 + rand.m_188503_(4);       // lofty walls

        boolean rotated = rand.m_188499_();
        // rotated swaps which half-extent lies along x and which along z. Both start at 9 or more,
        // so W and L are always at least 9.
        int W = rotated ? hl : hw;
        int L = rotated ? hw : hl;

        // foundation under the floor
        fillFoundation(level, mp, bx, bz, baseY - 1, W + 2, L + 2, CDEEP);

        // ── Floor, with a brick layer beneath ─────────────────────────────────
        for (int dx = -W - 1; dx <= W + 1; dx++) {
            // The floor and brick extend to ±(W+1) under the wall ring. The foundation call above
            // passes baseY - 1, so its columns start at baseY - 2, directly beneath the brick.
            for (int dz = -L - 1; dz <= L + 1; dz++) {
                mp.m_122178_(bx + dx, baseY, bz + dz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, FLOOR, 2); placed = true;
                }
                mp.m_122178_(bx + dx, baseY - 1, bz + dz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(mp, DBRICK, 2); placed = true;
                }
            }
        }

        // ── Tall walls — solid shell with window slits and holes ──────────────
        for (int dy = 1; dy <= wallH; dy++) {
            int wy = baseY + dy;
            // Rows only rise, so breaking here skips everything at or above y 319.
            if (wy >= 319) break;
            for (int dx = -W - 1; dx <= W + 1; dx++) {
                for (int dz = -L - 1; dz <= L + 1; dz++) {
                    // Only the ring one block outside the floor is wall; with W=11 it stands at
                    // dx=±12.
                    boolean onWall = Math.abs(dx) == W + 1 || Math.abs(dz) == L + 1;
                    if (!onWall) continue;

                    // Doorways in the middle of each side
                    boolean isDoor =
                        (Math.abs(dx) == W + 1 && Math.abs(dz) <= 2 && dy <= 5) ||
                        (Math.abs(dz) == L + 1 && Math.abs(dx) <= 2 && dy <= 5);
                    // Each doorway is five blocks wide (offsets -2 to 2) and five rows tall.
                    if (isDoor) continue;

                    // high walls have fallen away in stretches
                    if (dy > wallH * 0.6f && rand.m_188501_() < 0.35f) continue;
                    // window slits at mid-height
                    if (dy == wallH / 2 && (Math.abs(dx) == W + 1 ? Math.abs(dz) : Math.abs(dx)) % 4 < 2) continue;

                    // The fall-away bound above is the float wallH*0.6f, so wallH=12 thins rows 8
                    // and up. Slits open where the offset along the wall (|dz| on the x-facing
                    // walls, |dx| on the z-facing walls) % 4 < 2, which covers columns 0, 1, 4,
                    // 5, 8, 9 and so on.
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    // Chained draws: the DBRICK check comes first, then the CDEEP check, otherwise
                    // WALL.
                    BlockState bs = rand.m_188503_(5) == 0 ? DBRICK
                                  : rand.m_188503_(4) == 0 ? CDEEP : WALL;
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // ── Hall roof, partly collapsed ───────────────────────────────────────
        int wy = baseY + wallH + 1;
        // The roof sits one row above the top wall row and is dropped entirely if that row reaches
        // 319.
        if (wy < 319) {
            for (int dx = -W; dx <= W; dx++) {
                for (int dz = -L; dz <= L; dz++) {
                    if (rand.m_188501_() < 0.5f) continue;   // collapsed skylight
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    // Roof blocks only fill air, leaving anything already there in place.
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, WALL, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Long ceiling beams with hanging chains ────────────────────────────
        for (int dz = -L + 2; dz < L; dz += 5) {
            // Beam rows start at dz -L+2 and step by 5, so L=10 gives -8, -3, 2 and 7. A row is
            // skipped when this draw is 0.
            if (rand.m_188503_(3) == 0) continue;
            for (int dx = -W; dx <= W; dx++) {
                // Beams run at the top wall row, one row under the roof.
                int bwy = baseY + wallH;
                if (bwy >= 319) break;
                mp.m_122178_(bx + dx, bwy, bz + dz);
                if (level.m_8055_(mp).m_60795_())
                    { level.m_7731_(mp, BEAM, 2); placed = true; }
                // Every column tries a chain, unlike the sparse chains in the warehouse. The bound
                // wallH - 4 is at least 8 because wallH starts at 12.
                int hangLen = 4 + rand.m_188503_(wallH - 4);
                for (int h = 1; h <= hangLen; h++) {
                    mp.m_122178_(bx + dx, bwy - h, bz + dz);
                    // A chain stops at the first non-air block, such as the floor or a pit rim.
                    if (!level.m_8055_(mp).m_60795_()) break;
                    level.m_7731_(mp, CHAIN, 2); placed = true;
                }
            }
        }

        // ── Sunken enclosures with barred rims ────────────────────────────────
        int numPits = 4 + rand.m_188503_(2);
        for (int pi = 0; pi < numPits; pi++) {
            // The inset of 3 keeps the range non-empty: with the smallest extent of 9 it spans -6
            // to 6.
            int px = bx + rand.m_216332_(-W + 3, W - 3);
            int pz = bz + rand.m_216332_(-L + 3, L - 3);
            int pitW = 2 + rand.m_188503_(2);
            int pitL = 3 + rand.m_188503_(3);
            int pitD = 3;
            for (int dx = -pitW; dx <= pitW; dx++) {
                for (int dz = -pitL; dz <= pitL; dz++) {
                    for (int dy = 1; dy <= pitD; dy++) {
                        // Digs three layers under the floor. The bottom layer becomes DBRICK and
                        // the two above take f_50016_'s default state; cells holding f_50752_ are
                        // left as they are.
                        mp.m_122178_(px + dx, baseY - dy, pz + dz);
                        if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                            level.m_7731_(mp, dy == pitD ? DBRICK : Blocks.f_50016_.m_49966_(), 2);
                            placed = true;
                        }
                    }
                    // The floor cell above the pit is also set to f_50016_'s state, opening the
                    // pit at floor level.
                    mp.m_122178_(px + dx, baseY, pz + dz);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 2); placed = true;
                    }
                }
            }
            // bar rim around the pit
            for (int dx = -pitW - 1; dx <= pitW + 1; dx++) {
                for (int dz = -pitL - 1; dz <= pitL + 1; dz++) {
                    // The rim is one cell outside the pit, at baseY + 1. A cell is skipped when
                    // the draw is 0 or the cell is not air.
                    boolean onEdge = Math.abs(dx) == pitW + 1 || Math.abs(dz) == pitL + 1;
                    if (!onEdge || rand.m_188503_(3) == 0) continue;
                    mp.m_122178_(px + dx, baseY + 1, pz + dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, BARS, 2); placed = true;
                    }
                }
            }
        }

        // ── Vats with pipe runs ───────────────────────────────────────────────
        int numVats = 3 + rand.m_188503_(3);
        for (int vi = 0; vi < numVats; vi++) {
            // An inset of 4 gives at least -5 to 5, since W and L are at least 9.
            int vx = bx + rand.m_216332_(-W + 4, W - 4);
            int vz = bz + rand.m_216332_(-L + 4, L - 4);
            int vatR = 2;
            int vatH = 5 + rand.m_188503_(4);
            for (int dy = 0; dy <= vatH; dy++) {
                int vwy = baseY + dy;
                if (vwy >= 319) break;
                for (int dx = -vatR; dx <= vatR; dx++) {
                    for (int dz = -vatR; dz <= vatR; dz++) {
                        // With vatR 2, d2 ≤ 4 keeps 13 cells: (2,0) stays but (2,1), with d2 5, is
                        // cut.
                        double d2 = dx * dx + dz * dz;
                        if (d2 > (double) vatR * vatR) continue;
                        // hollow vat interior between base and top
                        if (d2 < (double) (vatR - 1) * (vatR - 1) && dy > 0 && dy < vatH) continue;
                        // vatH × 0.7 is a double: vatH=6 gives 4.2, so only rows 5 and 6 can wear.
                        if (dy > vatH * 0.7 && rand.m_188501_() < 0.3f) continue; // rim worn away
                        mp.m_122178_(vx + dx, vwy, vz + dz);
                        if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                        level.m_7731_(mp,
                            rand.m_188503_(4) == 0 ? CDEEP : DBRICK,
                            2);
                        placed = true;
                    }
                }
            }
            // a pipe run from the vat outward
            double angle = rand.m_188500_() * 2 * Math.PI;
            // The length comes from W alone, even when the angle points along z. With W=11 the
            // pipe spans radius 3 to 9 from the vat centre.
            int pipeLen = W - vatR - 2;
            if (pipeLen > 0) {
                int startX = vx + (int) Math.round((vatR + 1) * Math.cos(angle));
                int startZ = vz + (int) Math.round((vatR + 1) * Math.sin(angle));
                int endX   = vx + (int) Math.round((vatR + pipeLen) * Math.cos(angle));
                int endZ   = vz + (int) Math.round((vatR + pipeLen) * Math.sin(angle));
                // Pipes run at baseY + 2, inside the vat's height range.
                int pwy = baseY + 2;
                if (pwy < 319)
                    placed |= fillLine(level, mp, startX, pwy, startZ, endX, pwy, endZ, PIPE);
            }
        }

        // ── A partly fallen inner wall across the north part of the hall ──────
        for (int dx = -W; dx <= W; dx++) {
            int dwy = baseY + 1;
            if (dwy >= 319) break;
            // cross wall with a doorway gap at the centre
            for (int dy = 1; dy <= wallH; dy++) {
                int wallY = baseY + dy;
                if (wallY >= 319) break;
                // This leaves a doorway five wide (|dx| ≤ 2) and four tall at the middle of the
                // cross wall.
                if (Math.abs(dx) > 2 || dy > 4) {
                    // The cross wall's z offset is integer L/3 toward negative z; L=10 puts it at
                    // bz - 3.
                    mp.m_122178_(bx + dx, wallY, bz - L / 3);
                    // Only air cells whose m_188501_ draw exceeds 0.2f get a block, so the wall
                    // comes out gappy.
                    if (level.m_8055_(mp).m_60795_() && rand.m_188501_() > 0.2f) {
                        level.m_7731_(mp, rand.m_188503_(4) == 0 ? CDEEP : WALL, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Rubble of fallen masonry scattered around the ruin ────────────────
        int rubble = 40 + rand.m_188503_(30);
        for (int i = 0; i < rubble; i++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            // The distance starts at max(W, L), but the truncating casts pull diagonal points
            // inward. At 45° with d=11, each offset is 7.78, which truncates to 7, inside the
            // hall.
            int d = Math.max(W, L) + rand.m_188503_(8);
            int rx = bx + (int)(d * Math.cos(angle));
            int rz = bz + (int)(d * Math.sin(angle));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            // Rubble only replaces air or f_50440_ at the sampled surface height.
            if (level.m_8055_(mp).m_60795_() ||
                level.m_8055_(mp).m_60713_(Blocks.f_50440_)) {
                level.m_7731_(mp, rand.m_188499_() ? RUBBLE : GRAVEL, 2);
                placed = true;
            }
        }

        return placed;
    }

    /**
     * Same column fill as the warehouse's: it scans from fromY - 1 down to fromY - 12 and stops at
     * the first block that is neither air nor f_49990_.
     */
    private static void fillFoundation(WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int bx, int bz, int fromY, int hw, int hl, BlockState fill) {
        for (int dx = -hw; dx <= hw; dx++) {
            for (int dz = -hl; dz <= hl; dz++) {
                for (int fy = fromY - 1; fy >= fromY - 12; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break;
                    level.m_7731_(mp, fill, 2);
                }
            }
        }
    }

    /**
     * Walks steps+1 points, where steps is the largest axis difference, and rounds each
     * interpolated coordinate. From (0,0) to (5,2) on x and z, z reads 0.4, 0.8, 1.2, 1.6 and 2.0
     * for s 1 to 5, giving 0, 1, 1, 2, 2. Only air is filled; the return is true if any block was
     * placed.
     */
    private static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1 - x0),
                    Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            // When the two ends coincide, steps is 0 and t is pinned to 0, which avoids dividing
            // by zero and places the single point.
            float t = steps == 0 ? 0f : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            // Skips points below y 0 or at 319 and above, without ending the line.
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
