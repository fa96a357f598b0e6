package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Slate fin: sharp, narrow blades of rock on steep banks and high peaks.
 *
 * <p>Ambient: caches the ground height over a 24×24 area around the chunk and
 * plants fin-shaped formations where the terrain drops away.
 *
 * <h3>Design</h3>
 * <ul>
 *   <li>Fin is built as a single-width wall in direction φ that is
 *       <em>tallest at its centre</em> and tapers at both ends.</li>
 *   <li>Planted on banks (a drop of at least {@code BANK_SLOPE} three blocks
 *       away) and on peaks at or above {@code PEAK_Y}. 8 tries per chunk.</li>
 *   <li>Wall height: 9–18 on peaks, scaled to the drop on banks, capped at 24.</li>
 *   <li>Wall length: 5–11 blocks along the perpendicular axis.</li>
 *   <li>Height decays linearly from the peak to 0 at ±halfLen.</li>
 * </ul>
 */
public final class ArachSlateFinFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState DEEPSLATE = Blocks.f_152550_.m_49966_();
    private static final BlockState NETHERRACK = Blocks.f_50134_.m_49966_(); // top cap

    private static final int BANK_SLOPE = 6;
    private static final int PEAK_Y     = 85; // crown starts only near the plateau summit

    public ArachSlateFinFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource  rand  = ctx.m_225041_();
        int bx = ctx.m_159777_().m_123341_();
        int bz = ctx.m_159777_().m_123343_();

        // ── Cache height field for the 24×24 area (PAD=4, INTERIOR=16) ──
        final int PAD = 4, SIZE = 24;
        // Index i is the X offset and j the Z offset from (bx-4, bz-4), so the cache covers
        // bx-4..bx+19 on both axes.
        int[] hs = new int[SIZE * SIZE];
        for (int i = 0; i < SIZE; i++)
            for (int j = 0; j < SIZE; j++)
                hs[i * SIZE + j] = SafeGen.groundY(level, bx - PAD + i, bz - PAD + j);

        // local[lx][lz] = hs[(lx+PAD)*SIZE + (lz+PAD)]
        int ax0 = PAD, az0 = PAD; // offset for 16-block interior

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // 8 attempts per chunk
        for (int attempt = 0; attempt < 8; attempt++) {
            // lx and lz stay in 4..11, so hi and hj stay in 8..15 and the ±3 probes below land in
            // 5..18, always inside the 24-wide cache.
            int lx = 4 + rand.m_188503_(8);
            int lz = 4 + rand.m_188503_(8);
            int hi = lx + ax0, hj = lz + az0;
            int cy = hs[hi * SIZE + hj];

            int yXm = hs[(hi - 3) * SIZE + hj];
            int yXp = hs[(hi + 3) * SIZE + hj];
            int yZm = hs[hi * SIZE + (hj - 3)];
            int yZp = hs[hi * SIZE + (hj + 3)];

            // A positive difference means the neighbour three blocks away sits lower than the
            // centre.
            int dXm = cy - yXm, dXp = cy - yXp;
            int dZm = cy - yZm, dZp = cy - yZp;
            int maxDrop = max4(dXm, dXp, dZm, dZp);

            boolean isBank = maxDrop >= BANK_SLOPE;
            // A peak also needs the bank drop, so every peak is a bank too; the peak branch below
            // takes precedence.
            boolean isPeak = cy >= PEAK_Y && maxDrop >= BANK_SLOPE;
            if (!isBank && !isPeak) continue;

            int wx = bx + lx, wz = bz + lz;

            // Wall height: top perched on a peak is taller; on a bank, scaled to drop
            int finH = isPeak
                ? 9 + rand.m_188503_(10)        // 9–18: crown blade
                : 5 + (maxDrop / 3);             // bank shoulder, grows with the drop
            // Only the bank formula can pass 24, once maxDrop reaches 57 (5 + 57/3 = 24). For
            // example, a drop of 12 gives 5 + 4 = 9.
            if (finH > 24) finH = 24;

            // Wall length along the perpendicular axis.
            int halfLen = 2 + rand.m_188503_(4);   // half-length, so total = 2×halfLen+1: 5–11 blocks

            if (isPeak) {
                // Crown: 2-3 fins at angles
                int numFins = 2 + rand.m_188503_(2);
                for (int f = 0; f < numFins; f++) {
                    // Base angles split a half turn evenly (three fins give 0°, 60° and 120°),
                    // plus up to 0.4 rad of jitter. A half turn is enough because walls at φ and
                    // φ+π cover the same line.
                    double angle = Math.PI / numFins * f + rand.m_188500_() * 0.4;
                    placed |= buildFin(level, bx, bz, wx, wz, finH, halfLen,
                                       (float)Math.cos(angle), (float)Math.sin(angle), mp);
                }
            } else {
                // Bank: one fin facing the steepest drop (face toward the dip)
                int dropOnX = Math.max(dXm, dXp);
                int dropOnZ = Math.max(dZm, dZp);
                float px, pz;
                // Ties go to the X drop.
                if (dropOnX >= dropOnZ) { px = 0; pz = 1; } // wall spans Z, facing X
                else                    { px = 1; pz = 0; } // wall spans X, facing Z
                placed |= buildFin(level, bx, bz, wx, wz, finH, halfLen, px, pz, mp);
            }
        }
        return placed;
    }

    /**
     * Build one fin wall centred at world (cx,cz) extending along the
     * perpendicular axis (px,pz) for ±halfLen blocks.
     * Height of each column falls linearly: max at centre, zero at ends.
     *
     * @param cx  world X of fin centre
     * @param cz  world Z of fin centre
     * @param px  X of the direction the wall spans
     * @param pz  Z of the direction the wall spans
     */
    private static boolean buildFin(WorldGenLevel level, int originX, int originZ,
                                    int cx, int cz, int finH, int halfLen,
                                    float px, float pz, BlockPos.MutableBlockPos mp) {
        // Ground heights for every column are read before any block is set, so blocks this fin
        // places cannot raise the base of a later column.
        int len = halfLen * 2 + 1;
        int[] colY = new int[len];
        for (int i = 0; i < len; i++) {
            int e = i - halfLen;
            colY[i] = SafeGen.groundY(level,
                cx + Math.round(px * e),
                cz + Math.round(pz * e));
        }

        boolean placed = false;
        for (int i = 0; i < len; i++) {
            int e = i - halfLen; // signed offset from centre
            // Offsets round to whole blocks. With a centre at 4..11 and halfLen up to 5, columns
            // can reach bx-1..bx+16.
            int wx = cx + Math.round(px * e);
            int wz = cz + Math.round(pz * e);

            // Linear taper: height = finH * (1 - |e|/halfLen)
            int t    = Math.abs(e);
            // The end columns (t = halfLen) always get 0 and are skipped, so the visible wall is
            // 2×halfLen-1 long. For example, finH 12 with halfLen 4 gives 12, 9, 6, 3 from the
            // centre out.
            int colH = (int)(finH * (1.0 - (double)t / halfLen));
            if (colH <= 0) continue;

            for (int dy = 0; dy < colH; dy++) {
                // A column only one or two blocks high is all cap.
                BlockState bs = dy >= colH - 2 ? NETHERRACK : DEEPSLATE; // top two blocks are the cap
                placed |= SafeGen.setBlock(level, originX, originZ, mp, wx, colY[i] + dy, wz, bs);
            }
        }
        return placed;
    }

    /** No per-instance placement for the ambient variant. */
    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                   int bx, int baseY, int bz) {
        return false; // ambient-only; no scattered placement needed
    }

    private static int max4(int a, int b, int c, int d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }
}
