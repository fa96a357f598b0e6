/*
 * Builds a round ruin centred on (bx, baseY, bz) in a fixed order. First comes a stone disc below,
 * then a cylinder shell with a floor disc and a door cut, a dome with a wedge missing, a 3×3
 * central column, radial pipe rows, and finally surface blocks scattered in a ring outside. Sizes
 * drawn at the start (bodyR, bodyH, domeDamage) feed every later step, and every step shares one
 * mutable position. The result is true when any step other than the foundation writes.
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
 * Ruined reactor complex.
 *
 * A cylindrical containment vessel with cracked walls, a partly collapsed
 * dome, an exposed central core column, internal pipework and scorched
 * ground around it.
 */
public final class KenshiRuinedReactorFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState WALL    = Blocks.f_50497_.m_49966_();
    private static final BlockState INNER   = Blocks.f_152555_.m_49966_();
    private static final BlockState DEEP    = Blocks.f_152589_.m_49966_();
    private static final BlockState CORE    = Blocks.f_50499_.m_49966_(); // reactor core
    private static final BlockState COREALT = Blocks.f_50501_.m_49966_(); // alternate core block
    private static final BlockState PIPE    = Blocks.f_152504_.m_49966_();
    private static final BlockState CHAIN   = Blocks.f_50184_.m_49966_();
    private static final BlockState SCORCH  = Blocks.f_50137_.m_49966_();
    private static final BlockState ASH     = Blocks.f_50513_.m_49966_();
    private static final BlockState CHAR    = Blocks.f_50730_.m_49966_();
    private static final BlockState SSTONE  = Blocks.f_50470_.m_49966_();

    public KenshiRuinedReactorFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Passes spawnAt as the callback. spawnAt is also public and static, so it can be called
        // with explicit coordinates.
        return SafeGen.surfacePlace(ctx, KenshiRuinedReactorFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                         int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Containment vessel body — massive cylinder
        int bodyR  = 8 + rand.m_188503_(5);
        int bodyH  = 10 + rand.m_188503_(6);
        int domeR  = bodyR; // dome radius = body radius

        // Collapsed dome (cracked/broken)
        float domeDamage = 0.3f + rand.m_188501_() * 0.4f; // how much collapsed

        // Stone foundation under the vessel
        for (int dx = -bodyR - 1; dx <= bodyR + 1; dx++)
            for (int dz = -bodyR - 1; dz <= bodyR + 1; dz++) {
                // Only columns within bodyR+1 of the centre are kept, giving a disc one block
                // wider than the vessel. Each column fills downward from baseY-3, just under the
                // wall's lowest row, for up to 12 blocks. It continues while blocks pass m_60795_
                // or are f_49990_. These writes are not counted in placed.
                if (dx*dx + dz*dz > (bodyR + 1) * (bodyR + 1)) continue;
                for (int fy = baseY - 3; fy >= baseY - 14; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) level.m_7731_(mp, SSTONE, 2);
                    else break;
                }
            }

        // Main cylindrical walls
        for (int dy = -2; dy <= bodyH; dy++) {
            int wy = baseY + dy;
            if (wy < level.m_141937_() || wy >= 319) continue;
            for (int dx = -bodyR; dx <= bodyR; dx++)
                for (int dz = -bodyR; dz <= bodyR; dz++) {
                    double d2 = dx*dx + dz*dz;
                    if (d2 > (long) bodyR*bodyR) continue;
                    // The wall is the outer two-block ring. For example, bodyR 10 gives 64 < d2 <=
                    // 100.
                    boolean onWall = d2 > (double)(bodyR-2)*(bodyR-2);
                    // Entrance gap in wall at south
                    boolean isAccess = dy >= 0 && dy <= 3 && Math.abs(dx) <= 1 && dz == bodyR - 1;
                    if (isAccess) continue;

                    if (!onWall) {
                        // Inside the ring, only the dy -2 row is written, which forms the floor
                        // disc. Interior cells at other heights are left untouched.
                        if (dy == -2) { mp.m_122178_(bx+dx, wy, bz+dz); level.m_7731_(mp, INNER, 2); placed = true; }
                    } else {
                        // Cracked wall — random missing blocks near the top
                        if (dy > bodyH * 0.7 && rand.m_188501_() < 0.25f) continue;
                        mp.m_122178_(bx+dx, wy, bz+dz);
                        if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                            // Rows below dy 2 are always DEEP. Higher rows are DEEP when
                            // m_188503_(4) returns 0 and WALL otherwise.
                            level.m_7731_(mp, dy < 2 ? DEEP : (rand.m_188503_(4)==0 ? DEEP : WALL), 2);
                            placed = true;
                        }
                    }
                }
        }

        // Collapsed dome on top
        double collapseStart = rand.m_188500_() * 2 * Math.PI;
        // The missing wedge is π·(0.5 + domeDamage) radians wide. For example, domeDamage 0.5
        // removes half the dome.
        double collapseSpan = Math.PI * (0.5 + domeDamage); // how much of dome is missing
        for (int dx = -domeR; dx <= domeR; dx++)
            for (int dz = -domeR; dz <= domeR; dz++) {
                double rd2 = dx*dx + dz*dz;
                if (rd2 > (long) domeR*domeR) continue;
                // atan2 gives the column's angle around the centre. The next line turns its offset
                // from collapseStart into [0, 2π).
                double phase = Math.atan2(dz, dx);
                // If in the "missing" collapse span, skip
                double diff = ((phase - collapseStart) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI);
                if (diff < collapseSpan) continue;
                // Dome surface: only place the outermost dome shell
                for (int dy = 1; dy <= domeR; dy++) {
                    // A cell at horizontal distance r and height dy is inside the dome when
                    // (r/domeR)² + (dy/domeR)² ≤ 1. For example, domeR 10, r 6, dy 8 gives 0.36 +
                    // 0.64 = 1.0, so the cell is kept.
                    double rd = Math.sqrt(rd2) / domeR;
                    // Ellipsoid dome equation in normalised horizontal and vertical distance
                    double shellVal = rd*rd + (double)dy*dy/((double)domeR*domeR);
                    if (shellVal > 1.0) continue; // outside the dome
                    // Cells inside a smaller dome of radius domeR-2, lowered by one, are skipped,
                    // which leaves a crust. In the same example, 0.5625 + 49/64 ≈ 1.33, so that
                    // cell stays.
                    double innerRd = Math.sqrt(rd2) / (domeR-2);
                    double innerShell = innerRd*innerRd + (double)(dy-1)*(dy-1)/((double)(domeR-2)*(domeR-2));
                    if (innerShell < 1.0) continue; // inner shell, skip
                    // dy starts at 1, so the dome begins one row above the top wall row, baseY +
                    // bodyH.
                    int wy = baseY + bodyH + dy;
                    if (wy >= 319) continue;
                    mp.m_122178_(bx+dx, wy, bz+dz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, rand.m_188503_(5)==0 ? DEEP : WALL, 2);
                        placed = true;
                    }
                }
            }

        // Central reactor core — exposed tower sticking up
        for (int dy = -1; dy <= bodyH + domeR/2; dy++) {
            int wy = baseY + dy;
            if (wy >= 319 || wy < level.m_141937_()) continue;
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    mp.m_122178_(bx+dx, wy, bz+dz);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        // The centre block is COREALT where dy % 3 == 0, and CORE otherwise. dy -1
                        // gives -1 % 3 = -1 in Java, so that row is CORE. The eight blocks around
                        // it are INNER.
                        BlockState bs = (dx == 0 && dz == 0) ? (dy % 3 == 0 ? COREALT : CORE) : INNER;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
        }

        // Pipework running from the core out to the vessel wall
        int numPipes = 6 + rand.m_188503_(3);
        for (int pi = 0; pi < numPipes; pi++) {
            // Pipes are spaced evenly around the circle, for example 6 pipes at 60° steps. Each
            // pipe has its own height drawn from baseY + 2 upward, and Math.max keeps that bound
            // at least 1.
            double angle = pi * 2 * Math.PI / numPipes;
            int pipeY = baseY + 2 + rand.m_188503_(Math.max(1, bodyH - 2));
            // Each pipe runs horizontally from radius 2 out to radius bodyR - 1. The ends are
            // rounded to whole blocks.
            int p0x = bx + (int)Math.round(2 * Math.cos(angle));
            int p0z = bz + (int)Math.round(2 * Math.sin(angle));
            int p1x = bx + (int)Math.round((bodyR-1) * Math.cos(angle));
            int p1z = bz + (int)Math.round((bodyR-1) * Math.sin(angle));
            // Place the pipe line, alternating copper and chain
            int steps = Math.max(Math.abs(p1x-p0x), Math.abs(p1z-p0z));
            for (int s = 0; s <= steps; s++) {
                float t = steps==0 ? 0 : (float)s/steps;
                int px = Math.round(p0x + (p1x-p0x)*t), pz = Math.round(p0z + (p1z-p0z)*t);
                if (pipeY >= 319) break;
                mp.m_122178_(px, pipeY, pz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, s % 3 == 0 ? PIPE : CHAIN, 2);
                    placed = true;
                }
            }
        }

        // Surrounding scorched terrain — wide burn perimeter
        int scatterR = bodyR + 4;
        int scatterCount = 70 + rand.m_188503_(40);
        for (int i = 0; i < scatterCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // d is bodyR plus a draw bounded by scatterR - bodyR + 1, so it starts at the wall
            // radius.
            int d = bodyR + rand.m_188503_(scatterR - bodyR + 1);
            int rx = bx + (int)(d * Math.cos(a)), rz = bz + (int)(d * Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            // The block at the heightmap Y is replaced when it passes m_60795_ or is f_50440_.
            if (level.m_8055_(mp).m_60795_() || level.m_8055_(mp).m_60713_(Blocks.f_50440_)) {
                // dist is d's position across the ring from bodyR to scatterR, e.g. bodyR 8 gives
                // scatterR 12, and d 9 gives 0.25.
                float dist = (float)(d - bodyR) / (scatterR - bodyR);
                // With bodyR 8, d 8 gives 0 (CHAR), d 10 gives 0.5 (SCORCH), and d 11 gives 0.75,
                // which is a coin flip between ASH and SSTONE.
                BlockState bs = dist < 0.35f ? CHAR : (dist < 0.6f ? SCORCH : (rand.m_188499_() ? ASH : SSTONE));
                level.m_7731_(mp, bs, 2);
                placed = true;
            }
        }

        return placed;
    }
}
