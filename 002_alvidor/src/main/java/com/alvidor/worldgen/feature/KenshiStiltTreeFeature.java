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
 * A tree raised on stilt roots: curved roots arc from a knot above the ground
 * down to the surface around it, a straight trunk rises from the knot, a wide
 * flat canopy caps it, and vines hang from the canopy.
 *
 * <p>Each root is a quadratic Bezier curve from the trunk base out to the
 * ground 4–8 blocks away; its blocks are randomly mixed between two root
 * states so the roots don't all look identical.
 */
public final class KenshiStiltTreeFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState ROOT = Blocks.f_220833_.m_49966_();
    private static final BlockState MROOT = Blocks.f_220834_.m_49966_();
    private static final BlockState TRUNK = Blocks.f_220837_.m_49966_();
    private static final BlockState CANOPY = Blocks.f_152544_.m_49966_();
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();

    public KenshiStiltTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiStiltTreeFeature::spawnAt);
    }

    /** Places one stilt-tree at the surface base {@code (bx, baseY, bz)}. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        final int clearance = 3 + rand.m_188503_(4);     // 3..6 rise of the root knot above the ground
        final int trunkBase = baseY + clearance;
        final int trunkH = 7 + rand.m_188503_(10);       // trunk height 7..16 above the knot
        final int trunkTop = trunkBase + trunkH;

        // --- ROOTS: curved arcs from the trunk base down to the ground at a
        // 4-8 block reach. The control point lies further out and lower than
        // the trunk base, so each root bows outward as it descends.
        final int numRoots = 5 + rand.m_188503_(4);
        final int spread = 4 + rand.m_188503_(5);        // ground reach: 4..8 blocks
        for (int ri = 0; ri < numRoots; ri++) {
            // Roots are spaced evenly by 2π/numRoots, then jittered by under 0.35 rad. With 5
            // roots the spacing is about 1.26 rad, so the jitter never swaps neighbours.
            double angle = ri * 2 * Math.PI / numRoots + (rand.m_188501_() * 0.35);
            // end point on the ground
            int gx = bx + (int) Math.round(spread * Math.cos(angle));
            int gz = bz + (int) Math.round(spread * Math.sin(angle));
            // The ground height is read per root, so each end lands on the local surface.
            int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, gx, gz);

            // A quadratic Bezier curve never reaches its control point. At t = 0.5 the horizontal
            // reach is 0.25·0 + 0.5·1.8·spread + 0.25·spread = 1.15·spread, so the root swings
            // past its end point before curving back in.
            double ctrlX = bx + spread * 1.8 * Math.cos(angle);
            double ctrlY = baseY + clearance * 0.35;
            double ctrlZ = bz + spread * 1.8 * Math.sin(angle);

            // sample densely; consecutive samples are joined by straight lines
            int steps = Math.max(spread * 4, 30);
            // The first sample equals this start point, so its segment has zero length and
            // fillLine places a single block.
            int px = bx, py = trunkBase, pz = bz;
            for (int s = 0; s <= steps; s++) {
                float t = (float) s / steps;
                float u = 1f - t;
                double wx = u * u * bx + 2 * t * u * ctrlX + t * t * gx;
                double wy = u * u * trunkBase + 2 * t * u * ctrlY + t * t * groundY;
                double wz = u * u * bz + 2 * t * u * ctrlZ + t * t * gz;
                int wxi = (int) Math.round(wx), wyi = (int) Math.round(wy), wzi = (int) Math.round(wz);

                placed |= fillLine(level, mp, px, py, pz, wxi, wyi, wzi,
                        rand.m_188503_(3) == 0 ? MROOT : ROOT);
                px = wxi; py = wyi; pz = wzi;

                // near the trunk, thicken the root with a block beside it
                if (t < 0.18f) {
                    // (sin, -cos) is perpendicular to the outward direction. Rounding can give a
                    // diagonal neighbour.
                    int sx = wxi + (int) Math.round(Math.sin(angle));
                    int sz = wzi + (int) Math.round(-Math.cos(angle));
                    if (wyi >= 0 && wyi < 447) {
                        mp.m_122178_(sx, wyi, sz);
                        if (level.m_8055_(mp).m_60795_() || level.m_8055_(mp).m_60713_(Blocks.f_49990_)) {
                            level.m_7731_(mp, ROOT, 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // --- TRUNK: straight column from the root knot to the canopy
        for (int dy = 0; dy <= trunkH; dy++) {
            int wy = trunkBase + dy;
            // Later rows are only higher, so the loop stops here.
            if (wy >= 447) break;
            mp.m_122178_(bx, wy, bz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, TRUNK, 2);
                placed = true;
            }
        }

        // --- CANOPY: a wide, flat crown at trunk top
        int capR = 5 + rand.m_188503_(5);
        for (int dx = -capR; dx <= capR; dx++) {
            for (int dz = -capR; dz <= capR; dz++) {
                double h = dx * dx + dz * dz;
                if (h > (long) capR * capR) continue;
                for (int dy = -1; dy <= 3; dy++) {
                    double v = Math.sqrt(h) / capR;
                    // flattened ellipsoid: full radius horizontally, 4 blocks vertically
                    if (v * v + (dy / 4.0 * (dy / 4.0)) > 1.0) continue;
                    // Skipping 1 in 5 positions leaves the crown ragged.
                    if (rand.m_188503_(5) == 0) continue;
                    int wy = trunkTop + dy;
                    if (wy >= 447) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        // mostly canopy blocks, with some root blocks mixed in
                        level.m_7731_(mp, rand.m_188503_(4) == 0 ? MROOT : CANOPY, 2);
                        placed = true;
                    }
                }
            }
        }

        // --- VINES: hanging from the canopy
        int vineCount = 14 + rand.m_188503_(12);
        for (int i = 0; i < vineCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // r stays below capR - 1, so hang points fall inside the canopy disc.
            double r = rand.m_188500_() * (capR - 1);
            int hx = bx + (int) (r * Math.cos(a));
            int hz = bz + (int) (r * Math.sin(a));
            // lowest solid block around the canopy here
            int solidY = -1;
            // The scan runs up from five rows below the trunk top through the canopy rows. A hang
            // point truncated to (bx, bz) finds the trunk.
            for (int sy = trunkTop - 5; sy <= trunkTop + 3; sy++) {
                if (level.m_8055_(new BlockPos(hx, sy, hz)).m_280296_()) { solidY = sy; break; }
            }
            // No solid block was found in the scanned rows, so there is nothing to hang from.
            if (solidY < 0) continue;
            int hangLen = 2 + rand.m_188503_(7);
            for (int h = 1; h <= hangLen; h++) {
                mp.m_122178_(hx, solidY - h, hz);
                if (!level.m_8055_(mp).m_60795_()) break;
                // VINE_T goes only on the last block of a full-length hang. A hang cut short by a
                // non-air block ends on VINE_B.
                level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                placed = true;
            }
        }
        return placed;
    }

    /** Rasterizes a line of {@code bs} from (x0, y0, z0) to (x1, y1, z1), placing
     * only into air or water so existing blocks are never overwritten. */
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                            int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0), dz = Math.abs(z1 - z0);
        int steps = Math.max(dx, Math.max(dy, dz));
        // A zero-length line would divide by zero in the loop below, so it is handled as one
        // block.
        if (steps == 0) {
            mp.m_122178_(x0, y0, z0);
            BlockState cur = level.m_8055_(mp);
            if (y0 >= 0 && y0 < 447 && (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_))) {
                level.m_7731_(mp, bs, 2);
                return true;
            }
            return false;
        }
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = (float) s / steps;
            // Stepping by the longest axis moves each coordinate at most one block per sample, so
            // the rasterized line has no gaps.
            int wx = Math.round(x0 + (x1 - x0) * t);
            int wy = Math.round(y0 + (y1 - y0) * t);
            int wz = Math.round(z0 + (z1 - z0) * t);
            if (wy < 0 || wy >= 447) continue;
            mp.m_122178_(wx, wy, wz);
            BlockState cur = level.m_8055_(mp);
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }
        return placed;
    }
}
