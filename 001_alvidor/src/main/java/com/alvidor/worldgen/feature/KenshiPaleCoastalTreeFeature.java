/*
 * Grows one to three leaning trunks near a shared base, hangs arcing branches with foliage and
 * vines off their upper halves, then scatters stones around the foot. m_142674_ hands spawnAt to
 * SafeGen.surfacePlace. spawnAt works through one mutable position and joins consecutive trunk and
 * branch points with fillLine, so large jumps between levels still produce connected runs. The
 * result says whether any block was set.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Pale Coastal — wide twisting tree.
 *
 * 1–3 trunks lean in random directions.
 * Main branches sweep wide horizontally with a slight arc.
 * Clusters of foliage, some calcite, grow along living branches.
 * Trunk mixes log with stripped log.
 * Moss blocks cling to the lower trunk.
 */
public final class KenshiPaleCoastalTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState LOG  = Blocks.f_50001_.m_49966_();
    private static final BlockState STRIPPED = Blocks.f_50006_.m_49966_();
    private static final BlockState LEAF = Blocks.f_50052_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState CALC     = Blocks.f_152497_.m_49966_();
    private static final BlockState DIORI    = Blocks.f_50228_.m_49966_();
    private static final BlockState MOSS     = Blocks.f_152544_.m_49966_();
    private static final BlockState VINE_B   = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T   = Blocks.f_152538_.m_49966_();
    public KenshiPaleCoastalTreeFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiPaleCoastalTreeFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── 1. Twisting trunks (1–3) ─────────────────────────────────────
        int numTrunks = 1 + rand.m_188503_(3);
        for (int ti = 0; ti < numTrunks; ti++) {
            // Each trunk leans in a random direction with a random intensity
            double leanDir  = rand.m_188500_() * 2 * Math.PI; // direction of lean
            // totalLean is 15 plus up to 20 blocks, and trunkH ranges from 18 to 31. The base
            // offsets shift each trunk by -1, 0 or 1 on x and z, so several trunks need not share
            // one column.
            double totalLean = 15f + rand.m_188501_() * 20f;   // total horizontal lean
            int trunkH      = 18 + rand.m_188503_(14);
            int baseOffX    = rand.m_188503_(3) - 1;
            int baseOffZ    = rand.m_188503_(3) - 1;

            int px = bx + baseOffX, py = baseY, pz = bz + baseOffZ;
            for (int dy = 0; dy < trunkH; dy++) {
                // Lean grows with the square of the height fraction, so the trunk starts nearly
                // upright and bends harder higher up. For example, totalLean 20 with trunkH 20
                // puts the centre 5 blocks out at dy 10 and round(18.05) = 18 blocks out at dy 19.
                double lean = totalLean * ((double) dy / trunkH) * (dy / (double) trunkH);
                int cx2 = bx + baseOffX + (int) Math.round(lean * Math.cos(leanDir));
                int cz2 = bz + baseOffZ + (int) Math.round(lean * Math.sin(leanDir));
                // The trunk stops at row 319. Below that, fillLine joins the previous point (px,
                // py, pz) to this level's centre, using one material per segment: STRIPPED one
                // time in four, else LOG.
                int wy  = baseY + dy; if (wy >= 319) break;
                // Mostly log, some stripped
                placed |= fillLine(level, mp, px, py, pz, cx2, wy, cz2,
                        rand.m_188503_(4) == 0 ? STRIPPED : LOG);
                px = cx2; py = wy; pz = cz2;
                // Thicker base for the first two layers
                int r = dy <= 1 ? 1 : 0;
                // At dy 0 and 1, r is 1 and the circle test leaves a plus of five cells. Above
                // that only the centre is placed. For dy below 3, solid ground other than f_50752_
                // is replaced, which beds the trunk in.
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx*dx + dz*dz > r*r) continue;
                        mp.m_122178_(cx2 + dx, wy, cz2 + dz);
                        BlockState cur = level.m_8055_(mp);
                        if (cur.m_60795_() || (dy < 3 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_))) {
                            level.m_7731_(mp, rand.m_188503_(4)==0 ? STRIPPED : LOG, 2); placed = true;
                        }
                    }
                // Moss on lower trunk
                if (dy < trunkH/2 && rand.m_188503_(8) == 0) {
                    // Rounding cos and sin gives offsets of -1, 0 or 1, so moss can land on a
                    // diagonal neighbour. It is tried on one level in eight in the lower half.
                    double ma = rand.m_188500_() * 2 * Math.PI;
                    int mx = cx2 + (int) Math.round(Math.cos(ma));
                    int mz = cz2 + (int) Math.round(Math.sin(ma));
                    mp.m_122178_(mx, wy, mz);
                    if (level.m_8055_(mp).m_60795_()) {
                        level.m_7731_(mp, MOSS, 2); placed = true;
                    }
                }

                // ── Major horizontal branches up the trunk ────────────────
                if (dy > trunkH/2 && rand.m_188503_(4) == 0) {
                    // Adding a full random turn to leanDir makes the branch direction independent
                    // of the lean. Branches start only above mid-trunk, on one level in four. bLen
                    // ranges from 8 to 21, and one branch in three is dead and gets no foliage or
                    // vines.
                    double bDir = leanDir + rand.m_188500_() * Math.PI * 2;
                    int bLen = 8 + rand.m_188503_(14);
                    boolean isDeadBranch = rand.m_188503_(3) == 0;

                    int pbx = cx2, pby = wy, pbz = cz2;
                    for (int step = 1; step <= bLen; step++) {
                        float t = (float) step / bLen;
                        // Primarily horizontal with a gentle arc
                        int brx = cx2 + (int) Math.round(step * Math.cos(bDir) * 1.1);
                        // Each step covers 1.1 blocks horizontally, and the height follows
                        // 3·sin(0.8πt). With bLen 10, step 5 rises round(2.85) = 3 and the tip
                        // settles at round(1.76) = 2 above the trunk point.
                        int bry = wy  + (int) Math.round(3 * Math.sin(t * Math.PI * 0.8));
                        int brz = cz2 + (int) Math.round(step * Math.sin(bDir) * 1.1);
                        if (bry >= 319) break;
                        // The outer quarter (t > 0.75) uses CALC or DIORI evenly. The rest is
                        // STRIPPED one time in four, else LOG. fillLine from the previous node
                        // bridges steps that jump more than one block.
                        BlockState tipBs = t > 0.75f ? (rand.m_188499_() ? CALC : DIORI)
                                : (rand.m_188503_(4)==0 ? STRIPPED : LOG);
                        placed |= fillLine(level, mp, pbx, pby, pbz, brx, bry, brz, tipBs);
                        pbx = brx; pby = bry; pbz = brz;

                        mp.m_122178_(brx, bry, brz);
                        if (level.m_8055_(mp).m_60795_()) { }
                        // Foliage cluster around some nodes of living branches
                        if (!isDeadBranch && rand.m_188503_(3) == 0) {
                            // Foliage fills a 3×4×3 box reaching from one below the node to two
                            // above it. It skips the node itself and about a third of the cells at
                            // random. Empty cells get CALC one time in eight, else LEAF.
                            for (int ldy = -1; ldy <= 2; ldy++)
                                for (int ldx = -1; ldx <= 1; ldx++)
                                    for (int ldz = -1; ldz <= 1; ldz++) {
                                        if (ldx == 0 && ldy == 0 && ldz == 0) continue;
                                        if (rand.m_188503_(3) == 0) continue;
                                        mp.m_122178_(brx+ldx, bry+ldy, brz+ldz);
                                        if (level.m_8055_(mp).m_60795_()) {
                                            level.m_7731_(mp,
                                                    rand.m_188503_(8)==0 ? CALC : LEAF, 2); placed = true;
                                        }
                                    }
                        }
                        // Hanging vines from branch undersides
                        if (!isDeadBranch && rand.m_188503_(8) == 0) {
                            mp.m_122178_(brx, bry, brz);
                            // Vines hang only under a node whose cell is solid. Of the 1 to 5
                            // cells below it, each one gets VINE_B except the last, which gets
                            // VINE_T. The run stops at the first cell that m_60795_ rejects.
                            if (level.m_8055_(mp).m_280296_()) {
                                // Hang below
                                int hangLen = 1 + rand.m_188503_(5);
                                for (int h = 1; h <= hangLen; h++) {
                                    mp.m_122178_(brx, bry-h, brz);
                                    if (level.m_8055_(mp).m_60795_()) {
                                        level.m_7731_(mp,
                                                h < hangLen ? VINE_B : VINE_T, 2); placed = true;
                                    } else break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── 2. Scattered calcite/diorite stones ──────────────────────────
        for (int i = 0, n = 8 + rand.m_188503_(8); i < n; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            // Between 8 and 15 stones land 1 to 5 blocks out. The (int) casts truncate toward zero
            // rather than round, which pulls the points slightly toward the centre column. Each
            // stone goes into its column's WORLD_SURFACE_WG cell only if m_60795_ accepts it.
            int d = 1 + rand.m_188503_(5);
            int rx = bx + (int)(d*Math.cos(a)), rz = bz + (int)(d*Math.sin(a));
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188499_() ? CALC : DIORI, 2); placed = true;
            }
        }
        return placed;
    }

    /**
     * Draws a straight run of bs between two points. steps is the largest distance along any one
     * axis, so each step moves at most one block per axis and the run has no gaps. Equal endpoints
     * give steps 0, which places a single cell and avoids division by zero.
     */
    private static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                    int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs) {
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            float t = steps==0 ? 0 : (float) s / steps;
            // For example, (0,0,0) to (3,1,-2) takes 3 steps and yields (0,0,0), (1,0,-1),
            // (2,1,-1) and (3,1,-2).
            int wx = Math.round(x0+(x1-x0)*t);
            int wy = Math.round(y0+(y1-y0)*t);
            int wz = Math.round(z0+(z1-z0)*t);
            // Rows out of range are skipped one cell at a time rather than ending the line, so the
            // remaining cells still draw.
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx, wy, wz);
            BlockState cur = level.m_8055_(mp);
            // Cells that m_60795_ accepts are filled. Solid cells other than f_50752_ are replaced
            // only up to two rows above the start, so a line can dig into the ground near its
            // origin but does not overwrite terrain higher along its path.
            if (cur.m_60795_() || (cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_) && wy <= y0+2)) {
                level.m_7731_(mp, bs, 2); placed = true;
            }
        }
        return placed;
    }
}
