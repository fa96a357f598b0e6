/*
 * Builds a short tree: a log trunk with a wider foot and occasional MOSS beside its lower layers,
 * then forks that rise from just above the trunk top. Each fork climbs one block per step while
 * drifting outward and grows sub-branches every third step. Forks marked alive also get LEAF
 * clusters near their sub-branch tips and flat LEAF caps near their own ends. fillLine joins
 * sub-branch points into a continuous line and shares the caller's MutableBlockPos. Blocks go only
 * onto cells passing m_60795_, except the low trunk layers, and spawnAt reports whether anything
 * was set.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiHalfDeadTreeFeature extends Feature<NoneFeatureConfiguration>
{
    private static final BlockState LOG    = Blocks.f_50004_.m_49966_();
    private static final BlockState LEAF   = Blocks.f_50050_.m_49966_()
        .m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState MOSS   = Blocks.f_152544_.m_49966_();

    public KenshiHalfDeadTreeFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx)
    {
        return SafeGen.surfacePlace(ctx, KenshiHalfDeadTreeFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz)
    {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Short thick trunk, 6-11 blocks
        int trunkH = 6 + rand.m_188503_(6);
        for (int dy = 0; dy < trunkH; dy++)
        {
            int wy = baseY + dy;
            if (wy >= 319) break;
            // Only dy 0 and 1 use radius 1, which the circle test turns into a plus of five logs;
            // each higher layer is a single log on the axis.
            int r = (dy <= 1) ? 1 : 0; // cross-shaped, 3 wide at base
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                {
                    if (dx * dx + dz * dz > r * r) continue;
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // In the lowest three layers, a cell that passes m_280296_ and is not
                    // Blocks.f_50752_ is replaced as well.
                    if (cur.m_60795_() || (dy < 3 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_)))
                    { level.m_7731_(mp, LOG, 2); placed = true; }
                }
            // Moss on lower trunk
            if (dy < 4 && rand.m_188503_(5) == 0)
            {
                double a = rand.m_188500_() * 2 * Math.PI;
                // Rounded cos and sin of one angle are never both 0, so moss lands on one of the
                // eight cells around the axis. In layers 0 and 1 the four side cells normally
                // already hold logs, so only diagonal picks pass the m_60795_ check there.
                mp.m_122178_(bx + (int) Math.round(Math.cos(a)), wy, bz + (int) Math.round(Math.sin(a)));
                if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, MOSS, 2); placed = true; }
            }
        }

        // Forks start on the layer right above the trunk's top log.
        int forkY = baseY + trunkH;

        // 2-3 forking branches — some alive, some dead
        int numForks = 2 + rand.m_188503_(2);
        int aliveFork = rand.m_188503_(numForks);

        for (int fi = 0; fi < numForks; fi++)
        {
            // One random fork is always alive; others by chance, except the last
            boolean isAlive = (fi == aliveFork) || (rand.m_188503_(3) == 0 && fi != numForks - 1);
            // Forks are spaced evenly around the axis, and each is shifted by a random offset
            // scaled by 0.5.
            double angle = fi * 2 * Math.PI / numForks + rand.m_188501_() * 0.5;
            double lean = 0.35 + rand.m_188501_() * 0.4; // horizontal lean
            int forkLen = 10 + rand.m_188503_(10);

            for (int step = 0; step <= forkLen; step++)
            {
                float t = (float) step / forkLen;
                // Each step rises one block and moves step * lean outward, so lean sets the slope.
                // With lean 0.5 and angle 0, step 10 is 5 blocks along +x and 10 above forkY.
                int wx = bx + (int) Math.round(step * lean * Math.cos(angle));
                int wy = forkY + step; // rises one block per step
                int wz = bz + (int) Math.round(step * lean * Math.sin(angle));

                if (wy >= 319) break;
                mp.m_122178_(wx, wy, wz);
                BlockState cur = level.m_8055_(mp);
                if (cur.m_60795_()) { level.m_7731_(mp, LOG, 2); placed = true; }

                // Sub-branches every 3 blocks
                if (step > 2 && step % 3 == 0)
                {
                    // Sub-branches sprout at steps 3, 6, 9 and so on, so none start at the fork's
                    // base.
                    int numSub = 2 + rand.m_188503_(3);
                    for (int si = 0; si < numSub; si++)
                    {
                        // The angles fan around the fork's heading. With numSub 3 the offsets are
                        // -1.5, -0.5 and 0.5 times 0.6, so -0.9, -0.3 and 0.3 radians, plus a
                        // little jitter.
                        double sAngle = angle + (si - numSub / 2.0) * 0.6 + rand.m_188501_() * 0.2;
                        int subLen = 3 + rand.m_188503_(6);
                        int px = wx, py = wy, pz = wz;
                        for (int ss = 1; ss <= subLen; ss++)
                        {
                            int ssx = wx + (int) Math.round(ss * Math.cos(sAngle));
                            // Integer division of ss makes a sub-branch rise one block for every
                            // two steps outward.
                            int ssy = wy + ss / 2;
                            int ssz = wz + (int) Math.round(ss * Math.sin(sAngle));
                            if (ssy >= 319) break;
                            // Successive points can be more than one block apart, so fillLine
                            // links each one to the last, starting from the fork cell. The OR
                            // keeps an earlier true, and mp is reset before its next use.
                            placed |= fillLine(level, mp, px, py, pz, ssx, ssy, ssz, LOG);
                            px = ssx; py = ssy; pz = ssz;

                            // Alive branches get leaf clusters
                            if (isAlive && ss >= subLen - 2)
                            {
                                // Clusters go on the last three points of an alive sub-branch.
                                // Each is a rough ball with squared radius up to 5, reaching two
                                // above the point and one below, thinned by a random skip.
                                for (int lx = -2; lx <= 2; lx++)
                                    for (int ly = -1; ly <= 2; ly++)
                                        for (int lz = -2; lz <= 2; lz++)
                                        {
                                            if (lx * lx + ly * ly + lz * lz > 5) continue;
                                            if (rand.m_188503_(3) == 0) continue;
                                            mp.m_122178_(ssx + lx, ssy + ly, ssz + lz);
                                            if (level.m_8055_(mp).m_60795_())
                                            { level.m_7731_(mp, LEAF, 2); placed = true; }
                                        }
                            }
                        }
                    }
                }

                // Leaf cluster at fork tips for alive forks
                if (isAlive && t > 0.6f && rand.m_188503_(3) == 0)
                {
                    // Caps sit one layer above the fork block, and only past 60 percent of its
                    // length. The limit capR * capR + 1 rounds the disc edge outward slightly.
                    int capR = 2 + rand.m_188503_(3);
                    for (int ldx = -capR; ldx <= capR; ldx++)
                        for (int ldz = -capR; ldz <= capR; ldz++)
                        {
                            if (ldx * ldx + ldz * ldz > capR * capR + 1) continue;
                            if (rand.m_188503_(4) == 0) continue;
                            mp.m_122178_(wx + ldx, wy + 1, wz + ldz);
                            if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, LEAF, 2); placed = true; }
                        }
                }
            }
        }

        return placed;
    }

    private static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
        int x0, int y0, int z0, int x1, int y1, int z1, BlockState bs)
    {
        // The step count is the largest single-axis distance, so each step moves at most one block
        // per axis and leaves no gaps. Equal endpoints give steps 0 and a single cell.
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean p = false;
        for (int s = 0; s <= steps; s++)
        {
            float t = steps == 0 ? 0 : (float) s / steps;
            // For example, from (0,0,0) to (3,1,0) steps is 3; y values of 0, 0.33, 0.67 and 1
            // round to 0, 0, 1 and 1. That gives (0,0,0), (1,0,0), (2,1,0) and (3,1,0).
            int wx = Math.round(x0 + (x1-x0)*t), wy = Math.round(y0 + (y1-y0)*t), wz = Math.round(z0 + (z1-z0)*t);
            // A cell below y 0, or at y 319 and above, is skipped on its own rather than ending
            // the line.
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx, wy, wz);
            if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, bs, 2); p = true; }
        }
        // This is true if any cell of the line was set. mp is left at the last in-range point, so
        // callers move it before reusing it.
        return p;
    }
}
