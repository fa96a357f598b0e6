/*
 * Builds a tilted wreck around a surface point, with placement routed through
 * SafeGen.surfacePlace, which supplies spawnAt's arguments. spawnAt draws one disc radius, tilt
 * direction and slope, then runs four passes that share them. The passes are a hull fill under the
 * disc, the disc itself three layers thick with broken edges and holes, a dome raised along the
 * same tilt, and rubble columns on the surface heights around the centre. The result is true once
 * any pass writes a block.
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
 * A crashed saucer: a tilted disc half-buried in the ground, a dome on top
 * and scorched debris scattered around the wreck.
 */
public final class KenshiCrashedSaucerFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState HULL = Blocks.f_50470_.m_49966_();
    private static final BlockState PANEL = Blocks.f_50387_.m_49966_();
    private static final BlockState LGCON = Blocks.f_50498_.m_49966_();
    private static final BlockState WCON = Blocks.f_50542_.m_49966_();
    private static final BlockState RING = Blocks.f_152504_.m_49966_();
    private static final BlockState CORE = Blocks.f_50225_.m_49966_();
    private static final BlockState SCORCH = Blocks.f_50137_.m_49966_();
    private static final BlockState CHAR = Blocks.f_50730_.m_49966_();
    private static final BlockState DEBR = Blocks.f_50652_.m_49966_();

    public KenshiCrashedSaucerFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiCrashedSaucerFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // These values are drawn once and reused by every pass, so belly, disc and dome lie on one
        // plane.
        int discR = 7 + rand.m_188503_(5);
        double tiltAxisAngle = rand.m_188500_() * Math.PI * 2.0D;
        double tiltSlope = 0.35D + rand.m_188500_() * 0.55D;
        // The disc sinks by a third of its radius. For example, discR 9 puts the centre 3 blocks
        // below the surface.
        int centerY = baseY - discR / 3;

        // Buried belly: air and water under the disc is filled with hull,
        // anchoring the saucer into the ground.
        for (int dx = -discR; dx <= discR; dx++) {
            for (int dz = -discR; dz <= discR; dz++) {
                if (dx * dx + dz * dz > discR * discR) continue;
                // tiltY is the offset projected on the tilt direction, times the slope. For
                // example, angle 0 and slope 0.5 give +3 at dx 6 and -3 at dx -6.
                int tiltY = (int) Math.round((dx * Math.cos(tiltAxisAngle) + dz * Math.sin(tiltAxisAngle)) * tiltSlope);
                int floorY = centerY + tiltY - 1;
                // The fill starts at the disc's lowest layer, which the disc pass later
                // overwrites, and goes down at most nine blocks. It stops at the first block that
                // fails both checks.
                for (int fy = floorY; fy >= floorY - 8; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break;
                    level.m_7731_(mp, HULL, 2);
                    placed = true;
                }
            }
        }

        // Disc planking.
        for (int dx = -discR; dx <= discR; dx++) {
            for (int dz = -discR; dz <= discR; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > discR) continue;
                int tiltY = (int) Math.round((dx * Math.cos(tiltAxisAngle) + dz * Math.sin(tiltAxisAngle)) * tiltSlope);

                // Impact damage: the rim on the low side of the tilt is broken
                // away, plus a few random holes across the disc.
                double impactSign = -(dx * Math.cos(tiltAxisAngle) + dz * Math.sin(tiltAxisAngle)) / discR;
                // impactSign runs from -1 on the raised side to +1 on the lowered side. Past 0.25
                // the skip chance grows with it, so at 1.0 any draw under 0.55 removes the column.
                if (impactSign > 0.25D && rand.m_188501_() < impactSign * 0.55F) continue;
                // Independently of the rim damage, one roll in 18 drops the whole column as a
                // hole.
                if (rand.m_188503_(18) == 0) continue;

                for (int dy = -1; dy <= 1; dy++) {
                    int wy = centerY + tiltY + dy;
                    if (wy < level.m_141937_() || wy >= 319) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    // Positions holding this block keep it, and only that layer is skipped.
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;

                    BlockState bs;
                    // RING covers the outer 8% and CORE the inner 22%. For example, discR 10 gives
                    // RING where r > 9.2 and CORE where r < 2.2. Between them the roll thresholds
                    // 3, 5 and 7 split into HULL, PANEL, LGCON and WCON.
                    if (r > discR * 0.92D) {
                        bs = RING;
                    } else if (r < discR * 0.22D) {
                        bs = CORE;
                    } else {
                        int roll = rand.m_188503_(8);
                        bs = roll < 3 ? HULL : roll < 5 ? PANEL : roll < 7 ? LGCON : WCON;
                    }
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // Broken dome on top of the disc, following its tilt.
        int domeR = Math.max(3, (int) (discR * 0.38D));
        for (int dx = -domeR; dx <= domeR; dx++) {
            for (int dz = -domeR; dz <= domeR; dz++) {
                double r2 = dx * dx + dz * dz;
                if (r2 > domeR * domeR) continue;
                int tiltY = (int) Math.round((dx * Math.cos(tiltAxisAngle) + dz * Math.sin(tiltAxisAngle)) * tiltSlope);
                for (int ddy = 1; ddy <= domeR; ddy++) {
                    double normR = Math.sqrt(r2) / domeR;
                    double normY = ddy / (double) domeR;
                    // The normalised sphere test makes columns near the dome's edge shorter. The
                    // one-in-twelve break then cuts some columns early, leaving jagged gaps.
                    if (normR * normR + normY * normY > 1.0D) break;
                    if (rand.m_188503_(12) == 0) break;
                    // The dome starts one block above the disc's top layer and follows the same
                    // tilt.
                    int wy = centerY + tiltY + 1 + ddy;
                    if (wy >= 319) break;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    if (level.m_8055_(mp).m_60713_(Blocks.f_50752_)) continue;
                    level.m_7731_(mp, rand.m_188503_(4) == 0 ? CORE : HULL, 2);
                    placed = true;
                }
            }
        }

        // Scatter debris churned up around the pit.
        int scatterR = Math.min(12, discR + 2);
        int debrisCount = 50 + rand.m_188503_(40);
        for (int i = 0; i < debrisCount; i++) {
            double a = rand.m_188500_() * Math.PI * 2.0D;
            double biasFactor = 0.6D + rand.m_188500_() * 0.4D;
            // For example, biasFactor 0.8 and a draw of 0.5 with scatterR 12 give d = 4.
            int d = (int) (biasFactor * scatterR * rand.m_188500_());
            int rx = bx + (int) (d * Math.cos(a));
            int rz = bz + (int) (d * Math.sin(a));
            // Each pile starts at its own column's surface rather than baseY, so it follows uneven
            // ground.
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            int rubH = rand.m_188503_(3);
            for (int ddy = 0; ddy <= rubH; ddy++) {
                mp.m_122178_(rx, ry + ddy, rz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188503_(3) == 0 ? CHAR : (rand.m_188499_() ? SCORCH : DEBR), 2);
                    placed = true;
                }
            }
        }

        return placed;
    }
}
