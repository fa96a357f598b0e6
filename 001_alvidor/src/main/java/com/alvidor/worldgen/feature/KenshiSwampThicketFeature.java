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
 * A thicket of low, gnarled trees rising from the mud, each winding its way up as a spiral stem
 * (wood, roots and mud), with open moss/root canopies, hanging vines, and moss &amp; mud scattered at their feet.
 * Grounded with {@link SafeGen}.
 */
public final class KenshiSwampThicketFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState WOOD   = Blocks.f_220837_.m_49966_();
    private static final BlockState ROOT   = Blocks.f_220834_.m_49966_();
    private static final BlockState MOSS   = Blocks.f_152544_.m_49966_();
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();
    private static final BlockState MUD    = Blocks.f_220844_.m_49966_();
    private static final BlockState PMUD   = Blocks.f_220843_.m_49966_();

    public KenshiSwampThicketFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Only the method reference is handed over; where the stems start is decided by
        // SafeGen.surfacePlace.
        return SafeGen.surfacePlace(ctx, KenshiSwampThicketFeature::spawnAt);
    }

    /** Spiral-wound stems rising from {@code bx,baseY,bz}, with canopies, hanging vines,
     *  and moss/mud scattered around the base. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Set whenever any block is written, so the method returns true only if at least one block
        // changed.
        boolean placed = false;

        int stems = 3 + rand.m_188503_(5);
        for (int s = 0; s < stems; s++) {
            // Stems are spread evenly round the root before jitter: with 4 stems the bases sit at
            // 0, π/2, π and 3π/2 rad, each pushed on by up to 0.8 rad.
            double baseAngle = (s * 2 * Math.PI / stems) + rand.m_188501_() * 0.8;
            double spiralRate = (rand.m_188499_() ? 1 : -1) * (0.07 + rand.m_188501_() * 0.18);
            float maxLean  = 2.0f + rand.m_188501_() * 4.0f;
            int stemH = 8 + rand.m_188503_(15);

            // Each stem winds upward in a spiral from a common root → a single, gnarled thicket.
            for (int dy = 0; dy < stemH; dy++) {
                float t = (float) dy / stemH;
                // Sampling the half-row as well draws each stem twice per row, which fills gaps
                // where the lean jumps between rows.
                float tMid = (dy + 0.5f) / stemH;
                for (int sub = 0; sub <= 1; sub++) {            // two segments per block for a smooth curve
                    float ts = sub == 0 ? t : tMid;
                    // Over the full stem height the angle turns by spiralRate × 4π, and
                    // spiralRate's sign sets the winding direction.
                    double angle = baseAngle + ts * spiralRate * Math.PI * 4.0;
                    // Lean grows with ts squared, so halfway up the offset is a quarter of
                    // maxLean.
                    double lean = maxLean * ts * ts;   // gently arced, not straight
                    int cx = bx + (int) Math.round(lean * Math.cos(angle));
                    int cz = bz + (int) Math.round(lean * Math.sin(angle));
                    int wy = baseY + dy;
                    // Rows at y 319 and above are never written. The break leaves only the sub
                    // loop, so later rows of this stem skip too while the next stem still runs.
                    if (wy >= 319) break;
                    // stemH / 4 is integer division, so a stem 8 tall gets the 3×3 flare on rows 0
                    // and 1 only.
                    int r = dy < stemH / 4 ? 1 : 0;             // flared base
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                        mp.m_122178_(cx + dx, wy, cz + dz);
                        BlockState cur = level.m_8055_(mp);
                        // Air is always replaced. In the bottom three rows, blocks passing
                        // m_280296_ are overwritten too, except f_50752_.
                        if (cur.m_60795_() || (dy < 3 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                            BlockState bs = rand.m_188503_(6) == 0 ? ROOT
                                          : (rand.m_188503_(8) == 0 ? MUD : WOOD);
                            level.m_7731_(mp, bs, 2);
                            placed = true;
                        }
                    }
                    // Upper stem gives off an open canopy of moss and root tufts, not a solid ball.
                    if (sub == 0 && t > 0.65f) {
                        // t stays below 1, so canR is at most 3. For example, t = 0.8 gives 1 +
                        // (int) 1.05 = 2.
                        int canR = 1 + (int) ((t - 0.65f) * 7.0f);     // 1..~3
                        for (int dx = -canR; dx <= canR; dx++) for (int dz = -canR; dz <= canR; dz++) {
                            // With canR 1 the +1 slack admits the whole 3×3 square; larger radii
                            // lose their corners.
                            if (dx * dx + dz * dz > canR * canR + 1) continue;
                            if (rand.m_188503_(3) == 0) continue;       // sparse — leaves holes so it reads as a crown
                            mp.m_122178_(cx + dx, wy, cz + dz);
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, rand.m_188503_(3) == 0 ? ROOT : MOSS, 2);
                                placed = true;
                            }
                        }
                        // Hanging vines dripping from the crown.
                        if (rand.m_188503_(4) == 0) {
                            int vhx = cx + rand.m_216332_(-canR, canR), vhz = cz + rand.m_216332_(-canR, canR);
                            int hangLen = 1 + rand.m_188503_(5);
                            for (int h = 1; h <= hangLen; h++) {
                                mp.m_122178_(vhx, wy - h, vhz);
                                if (!level.m_8055_(mp).m_60795_()) break;
                                // Only the last block of a full-length hang is VINE_T. A vine
                                // stopped early by a non-air block ends on VINE_B.
                                level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }

        // Moss/mud scattered on the ground near the thicket.
        int spots = 12 + rand.m_188503_(10);
        for (int i = 0; i < spots; i++) {
            // The spot count is drawn once above, so it is fixed before the loop starts.
            double a = rand.m_188500_() * 2 * Math.PI;
            int d = 1 + rand.m_188503_(7);
            // The (int) cast truncates toward zero, so a short offset such as d 1 at 45° lands
            // back on the centre column.
            int rx = bx + (int) (d * Math.cos(a)), rz = bz + (int) (d * Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            // Only air at the heightmap height is filled; an occupied spot is skipped, not moved.
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188499_() ? MOSS : PMUD, 2);
                placed = true;
            }
        }
        return placed;
    }
}
