/*
 * Builds a partly buried, tapering stone column with platform rings at intervals up its height and
 * scattered rubble around its foot. The entry point reads the surface height at the origin column
 * and refuses to build unless the block below passes m_280296_; otherwise it hands off to spawnAt.
 * spawnAt can also be called directly with any level and position. It draws the pillar height,
 * radius and burial depth once, then runs three passes in order: column, ledges and rubble. The
 * result reports whether any block was written.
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

public final class KenshiDeepslateMonumentFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Shared block states: the column body mixes the first four, CHIS also forms support rings,
     * COBB appears only in rubble and IRON only as ledge railing.
     */
    private static final BlockState POL    = Blocks.f_152555_.m_49966_();
    private static final BlockState TILES  = Blocks.f_152559_.m_49966_();
    private static final BlockState CRACK  = Blocks.f_152595_.m_49966_();
    private static final BlockState CHIS   = Blocks.f_152593_.m_49966_();
    private static final BlockState COBB   = Blocks.f_152551_.m_49966_();
    private static final BlockState IRON   = Blocks.f_50075_.m_49966_();

    public KenshiDeepslateMonumentFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The origin's y is ignored; baseY comes from the WORLD_SURFACE_WG heightmap at the
        // origin's x and z.
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        if (!ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz)).m_280296_()) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // pillarH also sets the ledge heights and the taper fraction, and pillarR sets the ledge
        // and rubble offsets.
        int pillarH = 30 + rand.m_188503_(31); // 30-60 blocks
        int pillarR = 3 + rand.m_188503_(3);   // 3-5 block radius
        int burial = 5 + rand.m_188503_(10);   // 5-14 blocks underground

        // === CENTRAL PILLAR (tapers as it goes up, like ruins) ===
        for (int dy = -burial; dy < pillarH; dy++) {
            int wy = baseY + dy;
            if (wy < level.m_141937_() || wy >= 319) continue;

            // t is 0 for every buried row and stays below 1 because dy never reaches pillarH. With
            // pillarR 5 the radius is 5 at t 0, round(3.5) = 4 at t 0.5, and about 2 near the top.
            float t = (float) Math.max(0, dy) / pillarH; // 0 at base, 1 at top
            // Taper: wider at bottom, narrower at top (broken top)
            int r = Math.max(1, Math.round(pillarR - (pillarR - 2) * t));
            // Upper 30% of the pillar gets increasingly damaged
            float damage = t > 0.7f ? (t - 0.7f) * 0.4f : 0;

            // damage is 0 up to t 0.7 and rises to just under 0.12 near the top, for example 0.1
            // at t 0.95. Only the upper rows lose random cells.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r) continue;
                    // Damaged sections: randomly skip blocks near top
                    if (t > 0 && rand.m_188501_() < damage) continue;

                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // From dy 2 upward, only cells where m_60795_ holds are filled. In lower rows,
                    // blocks passing m_280296_ are also overwritten, except f_50752_.
                    if (cur.m_60795_() || (dy < 2 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                        // Random mix of wall blocks
                        int roll = rand.m_188503_(10);
                        // A roll below 4 gives POL, 4 to 6 gives TILES, 7 or 8 gives CRACK, and
                        // anything higher gives CHIS.
                        BlockState bs = roll < 4 ? POL : roll < 7 ? TILES : roll < 9 ? CRACK : CHIS;
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                }
            }

            // Support ring every 8 blocks
            if (dy > 0 && dy % 8 == 0) {
                // The ring runs after the row fill, so it turns that row's outer non-m_60795_
                // cells into CHIS. It covers cells with (r-1)² < dx²+dz² ≤ r², which for r 1 means
                // every cell but the centre. It fires at dy 8, 16, 24 and so on.
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dz * dz > r * r) continue;
                        // Only on the ring (edge)
                        boolean edge = dx * dx + dz * dz > (r - 1) * (r - 1);
                        if (!edge) continue;
                        mp.m_122178_(bx + dx, wy, bz + dz);
                        if (!level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, CHIS, 2);
                            placed = true;
                        }
                    }
            }
        }

        // === HORIZONTAL LEDGES (like Kenshi monuments with platforms) ===
        int levelCount = 3 + rand.m_188503_(4); // 3-6 platform levels
        for (int lev = 0; lev < levelCount; lev++) {
            // Integer division spaces the ledges evenly below the top. For example, pillarH 40
            // with 3 levels gives heights 10, 20 and 30.
            int levH = pillarH * (lev + 1) / (levelCount + 1);
            int wy = baseY + levH;
            if (wy >= 319) continue;

            // Platform extends 3-7 blocks from pillar
            int levelR = pillarR + 3 + rand.m_188503_(5);
            float levelDamage = (float) lev / levelCount * 0.25f;

            // Each radius is sampled at 72 angles 5 degrees apart. On small radii several samples
            // round to one cell, and the m_60795_ check keeps the first block written there.
            for (int dr = pillarR; dr <= levelR; dr++) {
                // Walk the perimeter of this outer ring
                for (int angle = 0; angle < 360; angle += 5) {
                    double rad = Math.toRadians(angle);
                    int wx = bx + (int) Math.round(dr * Math.cos(rad));
                    int wz = bz + (int) Math.round(dr * Math.sin(rad));
                    if (rand.m_188501_() < levelDamage) continue;

                    mp.m_122178_(wx, wy, wz);
                    if (level.m_8055_(mp).m_60795_()) {
                        BlockState bs = rand.m_188503_(5) < 2 ? CRACK : (rand.m_188499_() ? POL : TILES);
                        level.m_7731_(mp, bs, 2);
                        placed = true;
                    }
                    // Railing/border at outer edge
                    if (dr == levelR && rand.m_188503_(10) == 0) {
                        mp.m_122178_(wx, wy + 1, wz);
                        if (level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, IRON, 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // === RUBBLE at the base (broken foundation pieces) ===
        for (int i = 0, n = 20 + rand.m_188503_(15); i < n; i++) {
            // Each pile lies at least pillarR + 1 from the centre, outside the base disc. Its
            // height is read from the heightmap at its own column.
            double rad = rand.m_188500_() * 2 * Math.PI;
            int dist = pillarR + 1 + rand.m_188503_(7);
            int rx = bx + (int) Math.round(dist * Math.cos(rad));
            int rz = bz + (int) Math.round(dist * Math.sin(rad));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            int rubH = 1 + rand.m_188503_(3);

            for (int dy = 0; dy < rubH; dy++) {
                mp.m_122178_(rx, ry + dy, rz);
                if (level.m_8055_(mp).m_60795_()) {
                    level.m_7731_(mp, rand.m_188499_() ? CRACK : COBB, 2);
                    placed = true;
                }
            }
        }

        return placed;
    }
}
