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
 * <b>Geometric Monolith</b> — a landmark structure with three randomly-selected designs.
 *
 * <ul>
 *   <li><b>Nested Cubes</b> — two concentric wireframe cubes, the inner one rotated 45°,
 *       on a filled foundation</li>
 *   <li><b>Supported Ring</b> — beams forming a suspended triangular ring supported
 *       by three corner columns</li>
 *   <li><b>Stepped Pyramid Frame</b> — a hollow pyramidal frame of alternating
 *       block layers with open interior</li>
 * </ul>
 */
public final class KenshiGeometricMonolithFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState SQUARTZ  = Blocks.f_50472_.m_49966_();
    private static final BlockState PANDESITE = Blocks.f_50387_.m_49966_();
    private static final BlockState CHIS_SB  = Blocks.f_50225_.m_49966_();
    private static final BlockState CRACKED  = Blocks.f_50224_.m_49966_();
    private static final BlockState WCONCRETE = Blocks.f_50542_.m_49966_();

    public KenshiGeometricMonolithFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiGeometricMonolithFeature::spawnAt);
    }

    /**
     * Picks one of the three designs with equal odds; the default branch takes the third value.
     * Returns true only if at least one design block was placed.
     */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        int type = rand.m_188503_(3);
        return switch (type) {
            case 0  -> placeNestedCubes(level, rand, bx, baseY, bz);
            case 1  -> placeSupportedRing(level, rand, bx, baseY, bz);
            default -> placeSteppedPyramidFrame(level, rand, bx, baseY, bz);
        };
    }

    // ── Nested Cubes ────────────────────────────────────────────────────────────
    private static boolean placeNestedCubes(WorldGenLevel level, RandomSource rand,
            int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Both cubes are centred at baseY plus their own half-size, so both bottom faces sit on
        // baseY. Example: outerR 10 gives an inner half-size of (int)(10 * 0.55..0.65), which is 5
        // or 6. outerR 6 gives 3.
        int outerR = 6 + rand.m_188503_(5);         // 6-10 block half-size
        int innerR = (int) (outerR * (0.55 + rand.m_188500_() * 0.1));
        double dmgFrac = 0.3 + rand.m_188500_() * 0.1;   // 0.3-0.4 damage chance

        // Outer cube centred at y baseY+outerR
        placed |= drawWireframeCube(level, rand, mp, bx, baseY + outerR, bz, outerR,
                0.0, SQUARTZ, dmgFrac);

        // Inner cube rotated 45° about Y
        placed |= drawWireframeCube(level, rand, mp, bx, baseY + innerR, bz, innerR,
                Math.PI / 4, PANDESITE, dmgFrac);

        // Foundation under the outer cube footprint
        fillFoundation(level, mp, bx, bz, baseY, outerR, outerR, PANDESITE);
        // Foundation blocks do not count toward the result, because fillFoundation returns
        // nothing.
        return placed;
    }

    /**
     * Draws the 12 edges of a cube with half-size r, centred at (cx, cy, cz) and turned by yRot
     * radians about the vertical axis. Corners are rounded to whole blocks.
     */
    private static boolean drawWireframeCube(WorldGenLevel level, RandomSource rand,
            BlockPos.MutableBlockPos mp, int cx, int cy, int cz, int r,
            double yRot, BlockState bs, double dmgFrac) {
        boolean placed = false;
        int[] signs = {-1, 1};
        // 8 corners, optionally Y-rotated
        int[][] corners = new int[8][3];
        int ci = 0;
        // The loop order fixes corner index = 4*sx + 2*sy + sz, with -1 as 0 and +1 as 1. The
        // edges table below depends on that order, so reordering these loops scrambles the edges.
        for (int sx : signs) for (int sy : signs) for (int sz : signs) {
            // Worked example: r 6 at 45° moves the corner (-6, -6) to x 0, z -8.49, which rounds
            // to -8. So the turned inner cube reaches about r*1.41 from the centre.
            double rx = cx + (sx * r * Math.cos(yRot) - sz * r * Math.sin(yRot));
            double ry = cy + sy * r;
            double rz = cz + (sx * r * Math.sin(yRot) + sz * r * Math.cos(yRot));
            corners[ci++] = new int[]{(int) Math.round(rx), (int) Math.round(ry), (int) Math.round(rz)};
        }
        // 12 edge pairs (corners indexed as [sx,sy,sz] in nested loops above)
        // First 8 edges are always drawn, each of the last 4 may be skipped
        int[][] edges = {
                {0,1},{4,5},{0,4},{1,5},  // bottom face
                {0,2},{1,3},{4,6},{5,7},  // vertical edges
                {2,3},{6,7},{2,6},{3,7}   // top face
        };
        // Only the four top-face edges can be dropped, each with chance dmgFrac. The bottom face
        // and verticals always stay.
        for (int i = 0; i < edges.length; i++) {
            boolean essential = i < 8;  // first 8 edges always complete
            if (!essential && rand.m_188500_() < dmgFrac) continue;
            int[] a = corners[edges[i][0]], b = corners[edges[i][1]];
            // Lines go only into air, so where the two cubes cross, the outer cube's block stays
            // because it is drawn first.
            placed |= fillLine(level, cx, cz, mp, a[0], a[1], a[2], b[0], b[1], b[2], bs);
        }
        return placed;
    }

    // ── Supported Ring ───────────────────────────────────────────────────────────
    private static boolean placeSupportedRing(WorldGenLevel level, RandomSource rand,
            int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // For an equilateral triangle, circumradius = side / sqrt(3). Example: beamLen 15 gives r
        // ≈ 8.66, and 25 gives ≈ 14.43.
        int beamLen = 15 + rand.m_188503_(11);   // 15-25 block side length
        int yBase   = baseY + 8 + rand.m_188503_(8);   // 8-15 blocks above terrain
        int thick   = 1 + rand.m_188503_(2);     // 1-2 block beam half-width
        double baseAngle = rand.m_188500_() * 2 * Math.PI;
        double r = beamLen / Math.sqrt(3.0);   // triangle circumradius

        // Triangular ring corners
        int[] cx = new int[3], cz = new int[3];
        for (int i = 0; i < 3; i++) {
            double a = baseAngle + i * (2 * Math.PI / 3.0);
            // The int cast truncates toward zero, so corners can sit up to a block closer to the
            // centre than r.
            cx[i] = bx + (int) (r * Math.cos(a));
            cz[i] = bz + (int) (r * Math.sin(a));
        }

        // Ring beams between corner pairs, widened along z and along x
        for (int side = 0; side < 3; side++) {
            // Each side is drawn 2*thick+1 lines wide in both z and x. At dt 0 both lines
            // coincide, and the first one wins because fillLine only fills air.
            int next = (side + 1) % 3;
            for (int dt = -thick; dt <= thick; dt++) {
                placed |= fillLine(level, bx, bz, mp,
                        cx[side], yBase, cz[side] + dt, cx[next], yBase, cz[next] + dt, CHIS_SB);
                placed |= fillLine(level, bx, bz, mp,
                        cx[side] + dt, yBase, cz[side], cx[next] + dt, yBase, cz[next], CRACKED);
            }
        }

        // 3 corner columns (2×2) from ground surface to ring beam height
        for (int i = 0; i < 3; i++) {
            // Each column runs from the ground height at its corner up to and including the beam
            // level. If the ground is above yBase, no column is built.
            int gy = SafeGen.groundY(level, cx[i], cz[i]);
            for (int y = gy; y <= yBase; y++) {
                for (int lx = 0; lx <= 1; lx++) for (int lz = 0; lz <= 1; lz++) {
                    // Columns grow toward +x and +z from the corner. The y % 4 banding uses world
                    // y, so bands line up across columns. Negative multiples of 4 also give 0 in
                    // Java.
                    placed |= SafeGen.setBlock(level, bx, bz, mp,
                            cx[i] + lx, y, cz[i] + lz,
                            y % 4 == 0 ? CHIS_SB : PANDESITE);
                }
            }
        }
        return placed;
    }

    // ── Stepped Pyramid Frame (hollow) ──────────────────────────────────────────
    private static boolean placeSteppedPyramidFrame(WorldGenLevel level, RandomSource rand,
            int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        int tiers   = 4 + rand.m_188503_(3);     // 4-6 tiers
        int tierH   = 2 + rand.m_188503_(2);     // 2-3 blocks per tier
        // The top tier's ring is 6 + 2*tiers - 2*(tiers - 1) = 8, so every ring is at least 8.
        int baseR   = 6 + tiers * 2;           // 14-18 block base radius

        for (int tier = 0; tier < tiers; tier++) {
            // Example with tiers 5: rings 16, 14, 12, 10, 8.
            int ringR   = baseR - tier * 2;
            if (ringR < 1) break;
            int yStart  = baseY + tier * tierH;
            // Skip chance grows 0.12 per tier, from 0.24 at tier 2 to 0.60 at tier 5. Tiers 0 and
            // 1 are always built.
            double dmgChance = tier * 0.12;

            // Tiers above the second may be missing entirely
            if (tier > 1 && rand.m_188500_() < dmgChance) continue;

            for (int dy = 0; dy < tierH; dy++) {
                int wy = yStart + dy;
                // Once a row reaches 319, every higher row in this tier would too.
                if (wy >= 319) break;
                // With tierH 2 both rows are solid, so open sides only appear when tierH is 3.
                boolean isSolidRow = dy == 0 || dy == tierH - 1;  // top/bottom of each tier

                for (int px = -ringR; px <= ringR; px++) {
                    for (int pz = -ringR; pz <= ringR; pz++) {
                        boolean onPerim = Math.abs(px) == ringR || Math.abs(pz) == ringR;
                        if (!onPerim) continue;
                        // Leave middle rows open (frame style)
                        if (!isSolidRow && !(Math.abs(px) == ringR && Math.abs(pz) == ringR)) continue;
                        // Each block may also be skipped, at half the tier's skip chance. At tier
                        // 0 this chance is 0.
                        if (rand.m_188500_() < dmgChance * 0.5) continue;
                        // Materials alternate by tier, starting with SQUARTZ at the base.
                        BlockState bs = (tier % 2 == 0) ? SQUARTZ : WCONCRETE;
                        placed |= SafeGen.setBlock(level, bx, bz, mp, bx + px, wy, bz + pz, bs);
                    }
                }
            }
        }

        // Foundation fill beneath the base footprint
        fillFoundation(level, mp, bx, bz, baseY, baseR + 1, baseR + 1, SQUARTZ);
        return placed;
    }

    // ── Base elements ────────────────────────────────────────────────────────────

    /** Draw a 3D line from (x0,y0,z0) to (x1,y1,z1) placing blocks only into air. */
    static boolean fillLine(WorldGenLevel level, int ox, int oz, BlockPos.MutableBlockPos mp,
            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        // Steps follow the longest axis, so each step moves at most one block per axis and the
        // line has no holes. Example: (0,0,0) to (3,1,0) takes 4 points, with y rising at the
        // third.
        int steps = Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            // Guards the division for a zero-length line, which places the single start point.
            float t = steps == 0 ? 0f : (float) s / steps;
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            placed |= SafeGen.setBlockIfAir(level, ox, oz, mp, wx, wy, wz, bs);
        }
        return placed;
    }

    /** Fill foundation from fromY down (at most 12 blocks) until the first block that is neither air nor water. */
    static void fillFoundation(WorldGenLevel level, BlockPos.MutableBlockPos mp,
            int bx, int bz, int fromY, int hw, int hl, BlockState fill) {
        // Each column is filled on its own, so the footprint is (2*hw+1) by (2*hl+1) columns.
        // Example: hw 10 gives 21 by 21.
        for (int dx = -hw; dx <= hw; dx++) {
            for (int dz = -hl; dz <= hl; dz++) {
                // Starts one block below fromY, so the layer at fromY is left to the structure.
                for (int fy = fromY - 1; fy >= fromY - 12; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break;
                    SafeGen.setBlock(level, bx, bz, mp, bx + dx, fy, bz + dz, fill);
                }
            }
        }
    }
}
