/*
 * Builds a swamp tangle around (bx, baseY, bz). Several round cables arch from near the centre to
 * end points clamped inside a three-chunk square, and the block at each arch's midpoint sample is
 * recorded. Those recorded peaks then drive two later passes: some neighbouring peaks are linked
 * by sagging cross cables, and vines hang from solid blocks found near each peak. Finally, mud and
 * moss piles are scattered on the ground within 8 blocks. The method returns true if any block was
 * placed.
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
 * Entangled Roots — the Swamp's signature: a dense network of cables that
 * arch up from the centre and come down elsewhere, some linked to
 * neighbouring cables, with hanging vines from the arch peaks.
 */
public final class KenshiSwampEntangledRootsFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * One cable or link block in three uses MROOT instead of ROOT.
     */
    private static final BlockState ROOT = Blocks.f_220833_.m_49966_();
    private static final BlockState MROOT = Blocks.f_220834_.m_49966_();
    /**
     * WOOD fills the middle of each arch, where |t − 0.5| < 0.15.
     */
    private static final BlockState WOOD = Blocks.f_220837_.m_49966_();
    /**
     * MOSS caps some cable centres and forms half of the ground piles.
     */
    private static final BlockState MOSS = Blocks.f_152544_.m_49966_();
    private static final BlockState MUD = Blocks.f_220864_.m_49966_();
    private static final BlockState VINE_B = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T = Blocks.f_152538_.m_49966_();

    public KenshiSwampEntangledRootsFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // spawnAt is passed as the generator; SafeGen.surfacePlace supplies its arguments.
        return SafeGen.surfacePlace(ctx, KenshiSwampEntangledRootsFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // There are 8..14 cables, and every array below is indexed by cable.
        int numCables = 8 + rand.m_188503_(7); // dense tangle
        int[] endX = new int[numCables];
        int[] endY = new int[numCables];
        int[] endZ = new int[numCables];
        // The peak arrays are written during the arch pass and read by the cross-cable and vine
        // passes.
        int[] peakX = new int[numCables];
        int[] peakY = new int[numCables];
        int[] peakZ = new int[numCables];

        // Writable area: the origin's chunk plus one chunk on every side.
        int minX = ((bx >> 4) - 1) << 4, minZ = ((bz >> 4) - 1) << 4;
        // --- Arch cables: vary arch height and span so the weave is irregular. ---
        for (int ci = 0; ci < numCables; ci++) {
            // Cables are spaced evenly plus up to 0.5 rad of jitter.
            double angle = (ci * 2 * Math.PI / numCables) + rand.m_188501_() * 0.5;
            // Span is 18..31 and peakH is 6..21. Span is measured from the base, but clamping may
            // shorten it.
            int span = 18 + rand.m_188503_(14);   // horizontal reach
            int peakH = 6 + rand.m_188503_(16);   // arch height above the higher end
            // Each cable starts within ±2 blocks of the base on x and z.
            int sx = bx + rand.m_188503_(5) - 2, sz = bz + rand.m_188503_(5) - 2;
            int sy = baseY;
            int ex = bx + (int)(span * Math.cos(angle)), ez = bz + (int)(span * Math.sin(angle));
            // Keep the end, and so the whole cable of radius up to 2, inside the writable area.
            ex = Math.max(minX + 2, Math.min(minX + 45, ex));
            ez = Math.max(minZ + 2, Math.min(minZ + 45, ez));
            int ey = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ex, ez);
            double ctrlX = (sx + ex) * 0.5 + Math.cos(angle) * 4;
            // The curve reaches only about halfway to the control height. With both ends at 64 and
            // peakH 10, ctrlY is 74 and the midpoint is 0.25·64 + 0.5·74 + 0.25·64 = 69.
            double ctrlY = Math.max(sy, ey) + peakH;
            double ctrlZ = (sz + ez) * 0.5 + Math.sin(angle) * 4;
            endX[ci] = ex; endY[ci] = ey; endZ[ci] = ez;

            // The cable gets at least 40 samples; span 20 gives 60.
            int steps = Math.max(span * 3, 40);
            // Some cables are thicker trunks (radius 2); the rest have radius 1.
            int cableR = 1 + ((rand.m_188503_(3) == 0) ? 1 : 0);
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps;
                float u = 1f - t;
                int wx = (int)Math.round(u * u * sx + 2 * t * u * ctrlX + t * t * ex);
                int wy = (int)Math.round(u * u * sy + 2 * t * u * ctrlY + t * t * ey);
                int wz = (int)Math.round(u * u * sz + 2 * t * u * ctrlZ + t * t * ez);
                // The peak is recorded before the height check, so it is set even when that sample
                // is out of range. For example, steps 45 gives the peak at step 22.
                if (step == steps / 2) { peakX[ci] = wx; peakY[ci] = wy; peakZ[ci] = wz; }
                if (wy < level.m_141937_() || wy >= 319) continue;
                for (int dx = -cableR; dx <= cableR; dx++)
                    for (int dz = -cableR; dz <= cableR; dz++) {
                        // The disc test gives 5 cells at radius 1 and 13 at radius 2.
                        if (dx * dx + dz * dz > cableR * cableR) continue;
                        mp.m_122178_(wx + dx, wy, wz + dz);
                        var ccur = level.m_8055_(mp);
                        // Only air or the one other listed block is replaced.
                        if (ccur.m_60795_() || ccur.m_60713_(Blocks.f_49990_)) {
                            float mid = Math.abs(t - 0.5f);
                            // The middle of every span is solid wood; the rest
                            // is a mix of roots.
                            boolean woodRoot = mid < 0.15f;
                            BlockState bs = woodRoot ? WOOD
                                    : rand.m_188503_(3) == 0 ? MROOT : ROOT;
                            level.m_7731_(mp, bs, 2);
                            placed = true;
                        }
                        // The cable centre gets a moss block on top now and then.
                        if (dx == 0 && dz == 0 && rand.m_188503_(5) == 0) {
                            mp.m_122178_(wx, wy + 1, wz);
                            if (level.m_8055_(mp).m_60795_()) {
                                level.m_7731_(mp, MOSS, 2); placed = true;
                            }
                        }
                    }
            }
        }

        // --- Cross cables: connect nearby arch peaks so the network forms a web,
        //     not just independent arches. ---
        for (int ci = 0; ci < numCables; ci++) {
            // Each cable links to the next with a one-in-three chance, and the last cable wraps to
            // the first.
            if (rand.m_188503_(3) != 0) continue;
            int next = (ci + 1) % numCables;        // only link neighbouring peaks
            // Links hang 2 below the recorded peaks, so they sit under the arch tops.
            int lx1 = peakX[ci], ly1 = peakY[ci] - 2, lz1 = peakZ[ci];
            int lx2 = peakX[next], ly2 = peakY[next] - 2, lz2 = peakZ[next];
            // Peaks more than 25 blocks apart horizontally are not linked. The distance is
            // truncated to an int.
            int lDist = (int)Math.sqrt(((lx2 - lx1) * (lx2 - lx1)) + ((lz2 - lz1) * (lz2 - lz1)));
            if (lDist > 25) continue;
            int steps = Math.max(lDist * 2, 10);
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps;
                int wx = Math.round(lx1 + (lx2 - lx1) * t);
                // The link sags by 1.5·sin(πt). With both ends at 70, the midpoint value 68.5
                // rounds to 69, so the sag is one block.
                int wy = (int) Math.round(ly1 + (ly2 - ly1) * t - 1.5 * Math.sin(t * Math.PI));
                int wz = Math.round(lz1 + (lz2 - lz1) * t);
                if (wy >= 319 || wy < level.m_141937_()) continue;
                mp.m_122178_(wx, wy, wz);
                var lcur = level.m_8055_(mp);
                if (lcur.m_60795_() || lcur.m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(mp, rand.m_188503_(3) == 0 ? MROOT : ROOT, 2);
                    placed = true;
                }
            }
        }

        // --- Hanging vines: curtains from around the arch peaks. ---
        for (int ci = 0; ci < numCables; ci++) {
            int hx = peakX[ci], hy = peakY[ci], hz = peakZ[ci];
            // Each peak gets 3..6 vines.
            int vines = 3 + rand.m_188503_(4);
            for (int v = 0; v < vines; v++) {
                // Each vine is offset up to ±3 blocks from the peak on x and z.
                int vx = hx + rand.m_216332_(-3, 3);
                int vz = hz + rand.m_216332_(-3, 3);
                int solidY = -1;
                // This scan runs downward from 2 above the peak to 8 below it, so the anchor is
                // the highest solid block in that range.
                for (int sy = hy + 2; sy >= hy - 8; sy--) {
                    if (sy < 0 || sy >= 319) continue;
                    if (level.m_8055_(mp.m_122178_(vx, sy, vz)).m_280296_()) {
                        solidY = sy;
                        break;
                    }
                }
                if (solidY < 0) continue;
                // Vines are 3..11 long. A vine stops at the first non-air block below its anchor.
                int hangLen = 3 + rand.m_188503_(9);
                for (int h = 1; h <= hangLen; h++) {
                    mp.m_122178_(vx, solidY - h, vz);
                    if (!level.m_8055_(mp).m_60795_()) break;
                    level.m_7731_(mp, h < hangLen ? VINE_B : VINE_T, 2);
                    placed = true;
                }
            }
        }

        // --- Root piles: mud/moss scattered on the ground around the base. ---
        int piles = 20 + rand.m_188503_(15);
        // There are 20..34 piles, each at a truncated distance of 0..7 from the base.
        for (int i = 0; i < piles; i++) {
            double a = rand.m_188500_() * 2 * Math.PI;
            int d = rand.m_188503_(8);
            int rx = bx + (int)(d * Math.cos(a)), rz = bz + (int)(d * Math.sin(a));
            // A pile is placed at the heightmap height of its column if that block is air. It is
            // mud or moss with equal odds.
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_()) {
                level.m_7731_(mp, rand.m_188499_() ? MUD : MOSS, 2);
                placed = true;
            }
        }

        // This is true if any pass wrote at least one block.
        return placed;
    }
}
