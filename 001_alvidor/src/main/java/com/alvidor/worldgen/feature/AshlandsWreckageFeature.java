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
 * Scatters metallic shipwreck hulks, wing sections, and engine pods
 * across the Ashlands.
 */
public final class AshlandsWreckageFeature extends Feature<NoneFeatureConfiguration> {

    private enum PieceType { HULL, WING, ENGINE }

    private static final BlockState IRON   = Blocks.f_152504_.m_49966_();
    private static final BlockState PBSLT  = Blocks.f_50138_.m_49966_();
    private static final BlockState SBSLT  = Blocks.f_152597_.m_49966_();
    private static final BlockState GCRETE = Blocks.f_50497_.m_49966_();
    private static final BlockState LGCRETE= Blocks.f_50498_.m_49966_();
    private static final BlockState BARS   = Blocks.f_50183_.m_49966_();
    private static final BlockState CHAIN  = Blocks.f_50184_.m_49966_();
    private static final BlockState DS     = Blocks.f_152559_.m_49966_();
    private static final BlockState CDS    = Blocks.f_152595_.m_49966_();
    private static final BlockState OBS    = Blocks.f_50080_.m_49966_();
    private static final BlockState PBS    = Blocks.f_50734_.m_49966_();
    private static final BlockState NETH   = Blocks.f_50721_.m_49966_();

    public AshlandsWreckageFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Places one or two wreck pieces near the origin. Returns true if any piece's placement calls
     * reported success.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource rand = ctx.m_225041_();
        int ox = origin.m_123341_(), oz = origin.m_123343_();

        int count = 1 + rand.m_188503_(2); // 1..2 pieces
        boolean placed = false;

        for (int i = 0; i < count; i++) {
            // The piece centre moves but ox and oz stay the origin, so every SafeGen call in this
            // feature uses the same origin.
            int px = ox + rand.m_216332_(-4, 4);
            int pz = oz + rand.m_216332_(-4, 4);
            // Wing, upright engine and debris use this one surface height; hull and lying-engine
            // slices re-read the ground per column.
            int surfY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px, pz);

            float r = rand.m_188501_();
            // Splits the draw at 0.4 and 0.72, giving HULL, WING and ENGINE shares of 0.40, 0.32
            // and 0.28.
            PieceType type = r < 0.4f ? PieceType.HULL
                          : r < 0.72f ? PieceType.WING
                          : PieceType.ENGINE;

            // Compound OR always evaluates the right side, so every piece is generated even after
            // an earlier one succeeded.
            placed |= switch (type) {
                case HULL   -> generateHull(level, ox, oz, rand, px, pz, surfY);
                case WING   -> generateWing(level, ox, oz, rand, px, pz, surfY);
                case ENGINE -> generateEngine(level, ox, oz, rand, px, pz, surfY);
            };
        }

        return placed;
    }

    // ── Hull hulk ────────────────────────────────────────────────────────────

    /**
     * A fuselage section: an elliptical shell laid along one horizontal axis.
     * The nose end is buried deeper and crushed narrower than the aft end,
     * the shell has random holes (more toward the nose), and the aft end is
     * partly closed by a wall.
     */
    private boolean generateHull(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                  int cx, int cz, int surfY) {
        int length   = 16 + rand.m_188503_(8);    // 16..23 along axis
        boolean alongX = rand.m_188499_();
        int half     = length / 2;
        int deepBurial  = 15 + rand.m_188503_(14); // nose/broken end: heavily buried
        int shallowBurial = 2 + rand.m_188503_(7); // aft end: only shallowly buried
        int outerA   = 7 + rand.m_188503_(3);
        int outerB   = 5 + rand.m_188503_(3);
        int wallT    = 2;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int l = 0; l < length; l++) {
            // length is at least 16, so the divisor is never zero and t reaches exactly 1 on the
            // last slice.
            double t = (double) l / (length - 1);  // 0=nose, 1=aft
            // Linear blend from nose to aft. For example, deep 20, shallow 4, length 16 and l = 8
            // give 20*0.467 + 4*0.533 = 11 after truncation.
            int burial = (int)(deepBurial * (1.0 - t) + shallowBurial * t);
            // Slices run from cx - half to cx - half + length - 1. For even lengths that ends one
            // short of cx + half.
            int slx = alongX ? cx - half + l : cx;
            int slz = alongX ? cz            : cz - half + l;
            int sliceSurf = SafeGen.groundY(level, slx, slz);
            int baseY = sliceSurf - burial;

            // Nose is broken: taper cross-section to 55% size over the first quarter
            double crushFactor = l < length * 0.25
                ? 1.0 - (1.0 - (double) l / (length * 0.25)) * 0.45
                : 1.0;
            // With outerA 8 and length 16: l = 0 gives 8*0.55 = 4.4, so 4; l = 2 gives 8*0.775 =
            // 6.2, so 6. The floor of 2 keeps a cross-section.
            int effA = Math.max(2, (int)(outerA * crushFactor));
            int effB = Math.max(2, (int)(outerB * crushFactor));

            for (int da = -effA; da <= effA; da++) {
                for (int db = -effB; db <= effB; db++) {
                    double outerTest = (double)(da*da)/(effA*effA) + (double)(db*db)/(effB*effB);
                    // Hollow interior; a too-thin section stays solid
                    double innerA = effA - wallT, innerB = effB - wallT;
                    // When effA or effB is 2 or less, 2.0 can never pass the < 1 test, so the
                    // whole ellipse is kept solid.
                    double innerTest = (innerA > 0 && innerB > 0)
                        ? (da*da)/(innerA*innerA) + (db*db)/(innerB*innerB)
                        : 2.0;

                    // Keeps only cells inside the outer ellipse and outside the inner one, which
                    // gives a shell about wallT thick.
                    if (outerTest > 1.0 || innerTest < 1.0) continue;

                    // Scorch/break scatter
                    float dmg = 0.06f + (float)(1.0 - t) * 0.12f;

                    // The skip chance runs from 0.18 at the nose down to 0.06 at the aft.
                    if (rand.m_188501_() < dmg) continue;

                    // da spans the horizontal width and db spans the height. baseY is the ellipse
                    // centre, so the top rises effB above it.
                    int wy = baseY + db;
                    int wx, wz;
                    if (alongX) { wx = cx - half + l; wz = cz + da; }
                    else        { wx = cx + da;       wz = cz - half + l; }

                    placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz, hullBlock(rand, (float)(1.0-t)));
                }
            }
        }

        // Debris field around the middle of the hull
        placed |= debrisField(level, ox, oz, rand, cx, cz, surfY, outerA + 4);

        // Aft end wall: fill air in a vertical line at the open end
        int openLx = alongX ? cx + half : cx;
        // For even lengths this column lies just past the last slice, and for odd lengths it is
        // the last slice itself.
        int openLz = alongX ? cz        : cz + half;
        int openBase = SafeGen.groundY(level, openLx, openLz) - shallowBurial;
        // The aft slice is never crushed, so the full outerB is used here. Only air is filled, so
        // existing shell blocks stay.
        for (int db = -outerB + 1; db <= outerB - 1; db++) {
            int wy = openBase + db;
            mp.m_122178_(openLx, wy, openLz);
            if (level.m_8055_(mp).m_60795_()) {
                placed |= SafeGen.setBlock(level, ox, oz, mp, openLx, wy, openLz,
                    db == 0 ? NETH : BARS); // center block is NETH, the rest BARS
            }
        }
        return placed;
    }

    // ── Wing section ─────────────────────────────────────────────────────────

    /**
     * Wing section: a leaning slab standing out of the ground, narrowing
     * toward its tip, with random gaps in its interior.
     */
    private boolean generateWing(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                   int cx, int cz, int surfY) {
        int baseWidth  = 12 + rand.m_188503_(8);   // root width: 12..19
        int height     = 18 + rand.m_188503_(13);  // 18..30 blocks tall
        int burial     = 8 + rand.m_188503_(8);    // 8..15 blocks buried
        // Magnitude 0.12..0.30 with a random sign; leanZ gets 0.08..0.22.
        float leanX    = (rand.m_188499_() ? 1 : -1) * (0.12f + rand.m_188501_() * 0.18f);
        float leanZ    = (rand.m_188499_() ? 1 : -1) * (0.08f + rand.m_188501_() * 0.14f);
        boolean orientNS = rand.m_188499_();
        int thickness  = 1 + rand.m_188503_(2);    // front-to-back thickness

        int baseY = surfY - burial;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int y = 0; y < height; y++) {
            int wy = baseY + y;
            // y only rises, so break ends all remaining rows once 319 is reached.
            if (wy >= 319) break;

            float progress = (float) y / height;
            // Cross-section half-width: parabolic taper, narrowing faster toward the tip
            int halfW = Math.max(1, (int)((1.0f - progress * progress) * baseWidth / 2.0f + 1));
            int offX  = (int)(leanX * y);
            int offZ  = (int)(leanZ * y);

            for (int w = -halfW; w <= halfW; w++) {
                // Edges stay solid; the interior gets occasional gaps
                boolean isEdge = Math.abs(w) >= halfW - 1;
                if (!isEdge && rand.m_188501_() < 0.08f) continue;

                for (int th = 0; th < thickness; th++) {
                    int wx, wz;
                    if (orientNS) {
                        // Wing spreads N-S, thickness goes E-W
                        wx = cx + offX + th;
                        wz = cz + offZ + w;
                    } else {
                        // Wing spreads E-W, thickness goes N-S
                        wx = cx + offZ + w;
                        wz = cz + offX + th;
                    }
                    placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, wz,
                        wingBlock(rand, y, height, isEdge));
                }
            }
        }

        placed |= debrisField(level, ox, oz, rand, cx, cz, surfY, baseWidth / 2 + 4);
        return placed;
    }

    // ── Engine pod ───────────────────────────────────────────────────────────

    /**
     * Engine pod: a cylindrical shell with a grate across its interior every
     * fourth layer, buried either upright or lying along the X axis.
     * Upright pods get a core block near the bottom with a chain column above;
     * lying pods get a core block at their deeper end.
     */
    private boolean generateEngine(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                    int cx, int cz, int surfY) {
        int radius   = 5 + rand.m_188503_(3);     // 5..7: massive engine pods
        int podLen   = 14 + rand.m_188503_(7);    // 14..20
        boolean vertical = rand.m_188501_() < 0.45f;
        int half     = podLen / 2;
        // Upright burial is 12..23 and lying burial is 5..12.
        int burial   = vertical ? 12 + rand.m_188503_(12) : 5 + rand.m_188503_(8);

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        if (vertical) {
            int baseY = surfY - burial;
            for (int y = 0; y < podLen; y++) {
                int wy = baseY + y;
                if (wy >= 319) break;
                boolean isRing = (y % 4 == 0);

                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        double dist = Math.sqrt(dx*dx + dz*dz);
                        // With radius 5, the wall covers distances 3.5..5 and the grate covers
                        // less than 2.5. The 2.5..3.5 band stays open.
                        boolean isWall  = dist >= radius - 1.5 && dist <= radius;
                        boolean isInner = dist < radius - 2.5 && isRing;

                        if (!isWall && !isInner) continue;
                        // The 7% gaps apply to grate cells as well as wall cells.
                        if (rand.m_188501_() < 0.07f) continue;

                        BlockState b = isInner ? BARS : engineBlock(rand, y, podLen);
                        placed |= SafeGen.setBlock(level, ox, oz, mp, cx + dx, wy, cz + dz, b);
                    }
                }
            }
            // Central core block with a chain column above it, filling only air
            placed |= SafeGen.setBlock(level, ox, oz, mp, cx, baseY + 1, cz, NETH);
            // podLen 14 gives chain at y 2..11, and podLen 20 gives y 2..14. Grate layers at y 4,
            // 8 and 12 already hold BARS at the centre, so they get no chain unless that cell was
            // a gap.
            for (int y = 2; y < Math.min(podLen - 2, 15); y++) {
                mp.m_122178_(cx, baseY + y, cz);
                if (level.m_8055_(mp).m_60795_()) {
                    placed |= SafeGen.setBlock(level, ox, oz, mp, cx, baseY + y, cz, CHAIN);
                }
            }
        } else {
            // The deep end is 8..15 blocks below the shallow end.
            int deepBurial  = burial + 8 + rand.m_188503_(8);
            int shallowBurial = burial;

            for (int l = 0; l < podLen; l++) {
                double t = (double) l / (podLen - 1);
                int bur = (int)(deepBurial * (1.0 - t) + shallowBurial * t);
                // Lying pods always run along X, with dy vertical and dz across.
                int wx  = cx - half + l;
                int baseY = SafeGen.groundY(level, wx, cz) - bur;
                boolean isRing = (l % 4 == 0);

                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        double dist = Math.sqrt(dy*dy + dz*dz);
                        boolean isWall  = dist >= radius - 1.5 && dist <= radius;
                        boolean isInner = dist < radius - 2.5 && isRing;

                        if (!isWall && !isInner) continue;
                        if (rand.m_188501_() < 0.07f) continue;

                        int wy = baseY + dy;
                        BlockState b = isInner ? BARS : engineBlock(rand, l, podLen);
                        placed |= SafeGen.setBlock(level, ox, oz, mp, wx, wy, cz + dz, b);
                    }
                }
            }
            // Central core at the deep end
            int deepX = cx - half;
            int coreBaseY = SafeGen.groundY(level, deepX, cz) - deepBurial;
            placed |= SafeGen.setBlock(level, ox, oz, mp, deepX, coreBaseY, cz, NETH);
        }

        placed |= debrisField(level, ox, oz, rand, cx, cz, surfY, radius + 6);
        return placed;
    }

    // ── Shared debris field ───────────────────────────────────────────────────

    /**
     * Place loose wreckage debris blocks in a radius around the crash site.
     * Each chosen column gets a pile 1..3 blocks high on the ground.
     */
    private boolean debrisField(WorldGenLevel level, int ox, int oz, RandomSource rand,
                                  int cx, int cz, int surfY, int radius) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.sqrt(dx*dx + dz*dz);
                if (d > radius) continue;
                // Scatter probability falls off with distance
                float prob = 0.35f * (float)(1.0 - d / radius) + 0.05f;
                if (rand.m_188501_() > prob) continue;

                int wx = cx + dx, wz = cz + dz;
                int sy = SafeGen.groundY(level, wx, wz);
                int rubH = 1 + rand.m_188503_(3);

                for (int y = 0; y < rubH; y++) {
                    float r = rand.m_188501_();
                    // Shares are IRON 0.30, SBSLT 0.25, GCRETE 0.17, DS 0.13, PBS 0.09 and CDS
                    // 0.06.
                    BlockState b = r < 0.30f ? IRON
                               : r < 0.55f ? SBSLT
                               : r < 0.72f ? GCRETE
                               : r < 0.85f ? DS
                               : r < 0.94f ? PBS
                               : CDS;
                    placed |= SafeGen.setBlock(level, ox, oz, mp, wx, sy + y, wz, b);
                }
            }
        }
        return placed;
    }

    // ── Block palettes ────────────────────────────────────────────────────────

    private static BlockState hullBlock(RandomSource rand, float damageFrac) {
        // Higher damage raises the share of IRON and PBSLT
        float r = rand.m_188501_();
        // damageFrac is 1 - t, which lies in 0..1. At 1 the first two bounds become 0.45 and 0.58,
        // still below 0.62. Thresholds must stay rising or later blocks lose their share.
        if (r < 0.30f + damageFrac * 0.15f) return IRON;
        if (r < 0.48f + damageFrac * 0.10f) return PBSLT;
        if (r < 0.62f) return GCRETE;
        if (r < 0.73f) return SBSLT;
        if (r < 0.82f) return DS;
        if (r < 0.89f) return CDS;
        if (r < 0.94f) return LGCRETE;
        if (r < 0.98f) return PBS;
        return OBS;
    }

    private static BlockState wingBlock(RandomSource rand, int y, int maxH, boolean edge) {
        if (edge) {
            // Edges use only the two plating blocks
            return rand.m_188501_() < 0.5f ? PBSLT : SBSLT;
        }
        float r = rand.m_188501_();
        if (r < 0.35f) return IRON;
        if (r < 0.55f) return GCRETE;
        if (r < 0.70f) return PBSLT;
        if (r < 0.82f) return SBSLT;
        if (r < 0.92f) return DS;
        return CDS;
    }

    private static BlockState engineBlock(RandomSource rand, int pos, int total) {
        // pos is below total, so wearFrac stays under 1. At most the IRON and PBSLT bounds reach
        // 0.42 and 0.60, which stays below 0.64.
        float wearFrac = (float) pos / total; // grows along the pod
        float r = rand.m_188501_();
        if (r < 0.32f + wearFrac * 0.10f) return IRON;
        if (r < 0.50f + wearFrac * 0.10f) return PBSLT;
        if (r < 0.64f) return SBSLT;
        if (r < 0.76f) return DS;
        if (r < 0.86f) return CDS;
        if (r < 0.93f) return GCRETE;
        if (r < 0.98f) return PBS;
        return OBS;
    }
}
