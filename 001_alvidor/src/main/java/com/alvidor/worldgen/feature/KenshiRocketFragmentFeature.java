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
 * A crashed rocket fragment: a mostly buried, slightly leaning hull with a tapered nose,
 * fin stubs at the engine end and a scorched crater around its base. Some fragments are
 * exploded, with the tip missing and debris scattered around it.
 */
public final class KenshiRocketFragmentFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState HULL   = Blocks.f_50470_.m_49966_();
    private static final BlockState PANEL  = Blocks.f_50387_.m_49966_();
    private static final BlockState GCON   = Blocks.f_50497_.m_49966_();
    private static final BlockState IRON   = Blocks.f_152504_.m_49966_();
    private static final BlockState INNER  = Blocks.f_50183_.m_49966_();
    private static final BlockState SCORCH = Blocks.f_50137_.m_49966_();
    private static final BlockState CHAR   = Blocks.f_50730_.m_49966_();

    public KenshiRocketFragmentFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiRocketFragmentFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        int bodyLen   = 20 + rand.m_188503_(16);               // 20..35
        int bodyR     = 2 + rand.m_188503_(3);                  // 2..4
        // Worked example: bodyLen 25 with factor 0.65 gives 16 buried (16.25 truncated) and 9
        // above ground, so burialLen never exceeds bodyLen.
        int burialLen = (int)(bodyLen * (0.6 + rand.m_188501_() * 0.12)); // 60-72% buried — mostly buried
        int aboveGround = bodyLen - burialLen;                  // part of the rocket above terrain

        boolean exploded   = rand.m_188503_(3) == 0;
        double  leanAngle  = rand.m_188500_() * 2 * Math.PI;
        float   leanPerBlock = rand.m_188501_() * 0.18f;

        // ── Body: engine at BOTTOM (-burialLen), nose cone at TOP (+aboveGround) ──
        // baseY = terrain surface. Positive dy = above terrain. Negative dy = below.
        for (int dy = -burialLen; dy < aboveGround; dy++) {
            float t = (float)(dy + burialLen) / bodyLen; // 0=engine(deep), 1=nose(high)

            // The lean offset is signed and grows with dy. The buried engine end therefore shifts
            // opposite to the nose, and row dy=0 stays centred on bx,bz. With leanPerBlock 0.1,
            // dy=-20 shifts 2 blocks back.
            int cx = bx + (int) Math.round(dy * leanPerBlock * Math.cos(leanAngle));
            int cz = bz + (int) Math.round(dy * leanPerBlock * Math.sin(leanAngle));
            int wy = baseY + dy;

            // Rows outside the height range are skipped rather than clamped, so a deep engine end
            // can lose its lowest rows.
            if (wy < level.m_141937_() || wy >= 319) continue;
            // This drops rows aboveGround-3 to aboveGround-1, the top three, but the debris
            // scatter below still centres on where the tip would be.
            if (exploded && dy > aboveGround - 4) continue; // exploded: truncate visible tip

            int r = bodyR;
            // Nose cone: tapers in top 8 blocks
            if (dy > aboveGround - 8) {
                // The taper covers the last 8 rows below aboveGround. If aboveGround is under 8,
                // it reaches negative dy and buried rows narrow too. On the top row nosePct is
                // 7/8, so bodyR 2 or 3 rounds to r=0, a single block.
                float nosePct = (float)(dy - (aboveGround - 8)) / 8f;
                r = Math.max(0, Math.round(bodyR * (1f - nosePct)));
            }

            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx*dx + dz*dz > r*r) continue;
                    mp.m_122178_(cx + dx, wy, cz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Skip spawners; OK to fill air, or natural terrain for the buried part
                    if (cur.m_60713_(Blocks.f_50752_) || (!cur.m_60795_() && dy >= 0)) continue;

                    // Cells beyond r-1 are always shell. With r<=1 every cell counts as edge, so
                    // thin nose rows get no INNER.
                    boolean edge = dx*dx + dz*dz > (r-1)*(r-1) || r <= 1;
                    if (edge || rand.m_188503_(4) != 0) {
                        int roll = rand.m_188503_(7);
                        BlockState bs = roll < 3 ? HULL : roll < 5 ? PANEL : roll < 6 ? GCON : IRON;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    } else {
                        level.m_7731_(mp, INNER, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Exploded: sparse debris scatter at the tip ─────────────────────
        if (exploded) {
            int topCx = bx + (int) Math.round(aboveGround * leanPerBlock * Math.cos(leanAngle));
            int topCz = bz + (int) Math.round(aboveGround * leanPerBlock * Math.sin(leanAngle));
            int debrisR = bodyR + 4 + rand.m_188503_(4);
            for (int i = 0, n = 40 + rand.m_188503_(30); i < n; i++) {
                double a = rand.m_188500_() * 2 * Math.PI;
                int d = 1 + rand.m_188503_(debrisR);
                int rx = topCx + (int)(d * Math.cos(a));
                int rz = topCz + (int)(d * Math.sin(a));
                // Debris drops onto each column's surface height, not the tip height, so it
                // follows the terrain.
                int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
                mp.m_122178_(rx, ry, rz);
                BlockState cur = level.m_8055_(mp);
                if (cur.m_60795_() || cur.m_60713_(Blocks.f_50440_)) {
                    level.m_7731_(mp, rand.m_188499_() ? HULL : PANEL, 2);
                    placed = true;
                }
            }
        }

        // ── Fin stubs: at the engine end, radiate outward ────────────────
        int finY = baseY - burialLen; // engine depth
        for (int fi = 0; fi < 4; fi++) {
            double fa = fi * Math.PI / 2.0;
            // The fins are centred on the same lean offset as body row dy=-burialLen, so they meet
            // the engine end. Fin arms reach two blocks past the hull radius.
            int fcx = bx + (int) Math.round(-burialLen * leanPerBlock * Math.cos(leanAngle));
            int fcz = bz + (int) Math.round(-burialLen * leanPerBlock * Math.sin(leanAngle));
            for (int step = 0; step <= bodyR + 2; step++) {
                int fx = fcx + (int) Math.round(step * Math.cos(fa));
                int fz = fcz + (int) Math.round(step * Math.sin(fa));
                for (int fh = 0; fh < 4; fh++) {
                    int wy = finY + fh;
                    if (wy < level.m_141937_() || wy >= 319) continue;
                    mp.m_122178_(fx, wy, fz);
                    // Only air is written, so in solid ground the fins appear only in open cells.
                    if (level.m_8055_(mp).m_60795_() && !level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, rand.m_188499_() ? HULL : GCON, 2);
                        placed = true;
                    }
                }
            }
        }

        // ── Crater scorch at surface (sparse — spread over surface area, not stacked) ─
        // Scatter scorch blocks randomly across a disc around the rocket base
        int craterR = bodyR + 3 + rand.m_188503_(4);
        for (int i = 0, n = 60 + rand.m_188503_(40); i < n; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // The crater is centred on bx,bz with no lean. The distance runs from 0 up to
            // craterR-1.
            int d = rand.m_188503_(craterR);
            int rx = bx + (int)(d * Math.cos(a));
            int rz = bz + (int)(d * Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188499_() ? SCORCH : CHAR, 2);
                placed = true;
            }
        }

        // True when at least one block was written anywhere.
        return placed;
    }
}
