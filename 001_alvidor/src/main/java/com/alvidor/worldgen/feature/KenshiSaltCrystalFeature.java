/*
 * Grows a cluster of leaning spires around (bx, bz) and then sprinkles single blocks over a wider
 * disc. Each spire starts at the surface height of its own column. It is built layer by layer: the
 * radius shrinks quadratically, the centre drifts along a tilt direction, and a skewed hexagon
 * distance picks one of three states from core to rim. Both stages only write into air or
 * f_50440_, and the result is true if any block was set. baseY is not read; every height comes
 * from the WORLD_SURFACE_WG heightmap.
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
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * A cluster of salt crystal formations: tapered crystalline spires rising
 * from the ground. Spires lean and vary in height so the field reads as
 * natural rather than architectural.
 *
 * Also scatters a crust of surface blocks around the cluster.
 */
public final class KenshiSaltCrystalFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState CALC   = Blocks.f_152497_.m_49966_();
    private static final BlockState DIORI  = Blocks.f_50228_.m_49966_();
    private static final BlockState WCON   = Blocks.f_50542_.m_49966_();
    private static final BlockState SMOOTH = Blocks.f_50470_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();

    public KenshiSaltCrystalFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiSaltCrystalFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                  int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── Main crystal spires ───────────────────────────────────────────────
        int numSpires = 3 + rand.m_188503_(6);
        int clusterR  = 4 + rand.m_188503_(6);

        for (int si = 0; si < numSpires; si++) {
            double angle = rand.m_188500_() * 2 * Math.PI;
            int dist = rand.m_188503_(clusterR + 1);
            // The cast truncates toward zero, which pulls off-axis points slightly toward the
            // centre.
            int sx = bx + (int)(dist * Math.cos(angle));
            int sz = bz + (int)(dist * Math.sin(angle));
            int sy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, sx, sz);

            int spireH = 4 + rand.m_188503_(17);   // 4–20 blocks tall
            int baseR  = 2 + rand.m_188503_(4);    // 2–5 block radius at base
            double tiltAngle = rand.m_188500_() * 2 * Math.PI;
            // tiltSlope is the horizontal drift per layer. A slope of 0.1 on a 20-layer spire
            // moves the top layer round(19 × 0.1) = 2 blocks.
            double tiltSlope = rand.m_188501_() * 0.15f; // gentle lean

            for (int dy = 0; dy < spireH; dy++) {
                // dy stays below spireH, so t is under 1 and r stays positive on every layer.
                float t = (float) dy / spireH;
                // With baseR 4 and spireH 10, r is 4 at dy 0, 3 at dy 5 and about 0.76 at dy 9.
                // ceil then widens the scan box to at least 1.
                double r = baseR * (1.0 - t * t); // quadratic taper to a point
                int cx = sx + (int) Math.round(dy * tiltSlope * Math.cos(tiltAngle));
                int cz = sz + (int) Math.round(dy * tiltSlope * Math.sin(tiltAngle));
                int wy = sy + dy;
                if (wy >= 319) break;

                int ir = (int) Math.ceil(r);
                for (int dx = -ir; dx <= ir; dx++) {
                    for (int dz = -ir; dz <= ir; dz++) {
                        // A skewed hexagon metric. At r=2, the cell (2,2) scores 4/1.75 ≈ 2.29 and
                        // is trimmed, while (2,-2) scores 2 and stays, so two opposite corners are
                        // cut.
                        double hexDist = Math.max(Math.abs(dx),
                            Math.max(Math.abs(dz), Math.abs(dx + dz) / 1.75));
                        if (hexDist > r) continue;
                        mp.m_122178_(cx + dx, wy, cz + dz);
                        BlockState cur = level.m_8055_(mp);
                        // Skipping non-air cells keeps spires from replacing terrain or each
                        // other.
                        if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_50440_)) continue;

                        // Layered material by distance from centre
                        double edgeFrac = hexDist / r;
                        BlockState bs;
                        if (edgeFrac < 0.35)      bs = WCON;   // core
                        else if (edgeFrac < 0.75) bs = CALC;
                        else                      bs = DIORI;

                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Crust of surface blocks scattered around the cluster ──────────────
        int crustR = clusterR + 6;
        int crustCount = 30 + rand.m_188503_(25);
        for (int i = 0; i < crustCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            int d = rand.m_188503_(crustR + 1);
            int rx = bx + (int)(d * Math.cos(a));
            int rz = bz + (int)(d * Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);

            // Each crust block goes at the sampled heightmap value itself and only replaces air or
            // f_50440_.
            mp.m_122178_(rx, ry, rz);
            BlockState cur = level.m_8055_(mp);
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_50440_)) {
                // With crustR 10, d=7 gives 0.7 (SMOOTH or GRAVEL), but d=6 gives exactly 0.6 and
                // stays in the CALC/DIORI mix.
                float dist = (float) d / crustR;
                BlockState bs = dist > 0.6f
                    ? (rand.m_188499_() ? SMOOTH : GRAVEL)
                    : (rand.m_188503_(3) == 0 ? DIORI : CALC);
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }

        return placed;
    }
}
