/*
 * Builds a raised tree whose tapering trunk starts at baseY + 12 plus a draw, tied to the ground
 * by curved roots. m_142674_ passes spawnAt to SafeGen.surfacePlace. spawnAt works in a fixed
 * order: trunk, flattened dome canopy at trunkTop, vines, Bezier-curved roots from rootAttachY
 * down to heightmap ground points, and scattered debris at the base. The vine pass must run after
 * the canopy, because it hangs vines beneath blocks passing m_280296_ found near trunkTop. Each
 * pass writes into cells passing m_60795_, and the roots and debris also into f_49990_ cells; the
 * result is true if any block was set.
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
 * Stilt-root mangrove: elevated tree capped with a spreading canopy,
 * vine drapes, and arched stilt roots reaching the ground.
 */
public final class KenshiStiltMangroveFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState TRUNK  = Blocks.f_220837_.m_49966_();
    private static final BlockState ROOT   = Blocks.f_220833_.m_49966_();
    private static final BlockState MROOT  = Blocks.f_220834_.m_49966_();
    private static final BlockState MOSS   = Blocks.f_152544_.m_49966_();
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();
    private static final BlockState MUD    = Blocks.f_220864_.m_49966_(); // debris on ground

    public KenshiStiltMangroveFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiStiltMangroveFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // The trunk loop leaves the span from baseY up to rootAttachY empty; only the roots later
        // cross it.
        int rootAttachY = baseY + 12 + rand.m_188503_(11);
        int trunkTop    = rootAttachY + 8 + rand.m_188503_(12);
        int trunkR      = 2 + rand.m_188503_(2);

        // The loop also stops below y 319, so a trunk that would reach higher is cut short.
        for (int wy = rootAttachY; wy <= trunkTop && wy < 319; wy++) {
            float t = (float)(wy - rootAttachY) / (trunkTop - rootAttachY);
            // The radius shrinks linearly from trunkR at the bottom to 1 at the top. For trunkR 3,
            // t = 0 gives 3, t = 0.5 gives 2 and t = 1 gives 1.
            int r = Math.max(1, Math.round(trunkR - (trunkR - 1) * t));
            for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;
                mp.m_122178_(bx + dx, wy, bz + dz);
                if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, TRUNK, 2); placed = true; }
            }
        }

        int capR = 5 + rand.m_188503_(6);
        for (int dx = -capR; dx <= capR; dx++)
        for (int dz = -capR; dz <= capR; dz++) {
            double d2 = dx * dx + dz * dz;
            if (d2 > capR * capR) continue;
            // Only dy from -2 to 4 is tried, so the ellipsoid with semi-axes capR and 4.5 is cut
            // flat at both ends, more sharply underneath.
            for (int dy = -2; dy <= 4; dy++) {
                double rd = Math.sqrt(d2) / capR;
                // Example: capR 8 at dx 4, dz 0 gives rd² = 0.25. Then dy 3 passes (0.25 + 0.44 =
                // 0.69) but dy 4 fails (0.25 + 0.79 = 1.04).
                if (rd * rd + (dy / 4.5) * (dy / 4.5) > 1.0) continue;
                // A cell is dropped when m_188503_(5) returns 0; kept cells become MROOT when
                // m_188503_(4) returns 0, and MOSS otherwise.
                if (rand.m_188503_(5) == 0) continue;
                mp.m_122178_(bx + dx, trunkTop + dy, bz + dz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188503_(4) == 0 ? MROOT : MOSS, 2);
                    placed = true;
                }
            }
        }

        int vineCount = 25 + rand.m_188503_(20);
        for (int i = 0; i < vineCount; i++) {
            // Anchor points lie within capR - 1 of the trunk axis, inside the canopy's footprint;
            // the (int) casts truncate toward zero.
            double a = rand.m_188500_() * 2 * Math.PI, r = rand.m_188500_() * (capR - 1);
            int hx = bx + (int)(r * Math.cos(a)), hz = bz + (int)(r * Math.sin(a));
            int solidY = -1;
            // Finds the first block passing m_280296_, scanning up from 6 below to 4 above
            // trunkTop.
            for (int sy = trunkTop - 6; sy <= trunkTop + 4; sy++) {
                if (level.m_8055_(new BlockPos(hx, sy, hz)).m_280296_()) { solidY = sy; break; }
            }
            // -1 marks that no qualifying block was found, and that vine is skipped.
            if (solidY < 0) continue;
            int hangLen = 3 + rand.m_188503_(10);
            for (int h = 1; h <= hangLen; h++) {
                mp.m_122178_(hx, solidY - h, hz);
                if (!level.m_8055_(mp).m_60795_()) break;
                // VINE_T goes only on the final step, so a drape stopped early by a cell failing
                // m_60795_ ends in VINE_B.
                level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                placed = true;
            }
        }

        int numRoots = 5 + rand.m_188503_(4);
        for (int ri = 0; ri < numRoots; ri++) {
            // Roots are spread evenly around the trunk, so 6 roots start 60° apart. Each one then
            // turns by a further m_188501_() × 0.4 radians.
            double angle = ri * 2 * Math.PI / numRoots + rand.m_188501_() * 0.4;
            int span = 7 + rand.m_188503_(10);
            int gx = bx + (int)(span * Math.cos(angle)), gz = bz + (int)(span * Math.sin(angle));
            int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, gx, gz);
            // The control point sits 55 % of the way out, at half the sum of the attach height and
            // ground height, which pulls the curve into an arch.
            double ctrlX = bx + span * 0.55 * Math.cos(angle), ctrlY = (rootAttachY + groundY) * 0.5, ctrlZ = bz + span * 0.55 * Math.sin(angle);
            // At least 24 samples, or two per block of span when that is more: span 10 gives 24
            // steps and span 16 gives 32, which keeps consecutive points close.
            int steps = Math.max(span * 2, 24);
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps, u = 1f - t;
                // Quadratic Bezier interpolation: t = 0 yields (bx, rootAttachY, bz) and t = 1
                // yields (gx, groundY, gz).
                int wx = (int)Math.round(u * u * bx + 2*t*u * ctrlX + t*t * gx);
                int wy = (int)Math.round(u * u * rootAttachY + 2*t*u * ctrlY + t*t * groundY);
                int wz = (int)Math.round(u * u * bz + 2*t*u * ctrlZ + t*t * gz);
                if (wy < level.m_141937_() || wy >= 319) continue;
                mp.m_122178_(wx, wy, wz);
                BlockState cur = level.m_8055_(mp);
                if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(mp, rand.m_188503_(3) == 0 ? MROOT : ROOT, 2);
                    placed = true;
                }
                // In the quarter of the curve nearest the trunk, an extra ROOT goes beside the
                // path, offset by (round(sin a), round(-cos a)); angle 0 gives (0, -1), thickening
                // the root where it leaves the trunk.
                if (t < 0.25f) {
                    mp.m_122178_(wx + (int)Math.round(Math.sin(angle)), wy, wz + (int)Math.round(-Math.cos(angle)));
                    if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, ROOT, 2); placed = true; }
                }
            }
        }

        int debrisCount = 12 + rand.m_188503_(8);
        for (int i = 0; i < debrisCount; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            int d = rand.m_188503_(5);
            int rx = bx + (int)(d * Math.cos(a)), rz = bz + (int)(d * Math.sin(a));
            // Each debris block goes d blocks out in a random direction, at that column's
            // WORLD_SURFACE_WG height.
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            BlockState cur = level.m_8055_(mp);
            if (cur.m_60795_() || cur.m_60713_(Blocks.f_49990_)) {
                level.m_7731_(mp, rand.m_188499_() ? MUD : MROOT, 2);
                placed = true;
            }
        }
        return placed;
    }
}
