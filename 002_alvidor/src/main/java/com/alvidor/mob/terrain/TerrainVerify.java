/*
 * Loads a 7×7 chunk area around the point into the snapshot, then runs three checks in order and
 * gathers the tallies into a Result. First it compares every cell of the central 3×3 chunks over
 * the level's full height with the live world. Next it collides seeded random boxes against the
 * snapshot on the shared pool and checks each answer against vanilla on the calling thread. Last
 * it swaps up to 300 blocks one at a time, reads the snapshot straight after each swap, and puts
 * the old block back.
 */
package com.alvidor.mob.terrain;

import com.alvidor.mob.SystemThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * In-world check of the terrain snapshot and its collision against vanilla Entity#collide:
 * compares the snapshot cells around a point with the world, runs random boxes and velocities
 * through the snapshot collision in parallel and checks each answer against vanilla's, then
 * swaps random blocks on the server and checks that the snapshot follows.
 */
public final class TerrainVerify {

    private TerrainVerify() {}

    /**
     * A radius of 3 ensures 49 chunks, but the cell comparison reads only the inner 3×3, so the
     * probes and swaps also land on prepared chunks.
     */
    private static final int RADIUS_CHUNKS = 3;

    public record Result(int columns, int cellsChecked, int cellMismatch,
                         long probes, long answered, long fallback, long mismatches,
                         int blockSwaps, int swapMismatch,
                         int shapes, List<String> samples) {
        /**
         * A run where every probe fell back, or no columns were loaded, counts as failed even with
         * zero mismatches.
         */
        public boolean ok() {
            return cellMismatch == 0 && mismatches == 0 && swapMismatch == 0
                    && answered > 0 && columns > 0;
        }

        @Override
        public String toString() {
            // The share is integer percent, so 750 answered out of 1000 probes gives 75; zero
            // probes gives 0 instead of dividing by zero.
            StringBuilder sb = new StringBuilder()
                    .append("колонок ").append(columns)
                    .append(", клеток сверено ").append(cellsChecked).append(" (не совпало ").append(cellMismatch).append(")")
                    .append("; проб ").append(probes).append(": по снимку ").append(answered)
                    .append(" (").append(probes == 0 ? 0 : 100 * answered / probes).append("%), ")
                    .append("ванили отдано ").append(fallback).append(", РАСХОЖДЕНИЙ ").append(mismatches)
                    .append("; замен блоков ").append(blockSwaps).append(" (снимок не поправился ").append(swapMismatch).append(")")
                    .append("; форм в таблице ").append(shapes);
            sb.append(ok() ? " - РАСХОЖДЕНИЙ НЕТ" : " - РАСХОЖДЕНИЯ: " + String.join("; ", samples));
            return sb.toString();
        }
    }

    public static Result run(ServerLevel level, Vec3 at, int probes) {
        List<String> samples = new ArrayList<>();

        // Floor before the shift keeps negative coordinates correct: x = -0.5 floors to -1 and
        // maps to chunk -1, while a plain cast would give 0.
        int cx0 = (int) Math.floor(at.f_82479_) >> 4;
        int cz0 = (int) Math.floor(at.f_82481_) >> 4;
        for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++)
            for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++)
                TerrainService.ensure(level, cx0 + dx, cz0 + dz);
        // The snapshot is fetched only after the ensure loop, so it already covers the area.
        Terrain t = TerrainService.of(level);

        int cells = 0, cellBad = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                int bx = (cx0 + dx) << 4, bz = (cz0 + dz) << 4;
                // Covers every y from the lower level bound up to, but not including, the upper
                // bound.
                for (int y = level.m_141937_(); y < level.m_151558_(); y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            short want = TerrainService.SHAPES.codeOf(
                                    level.m_8055_(p.m_122178_(bx + x, y, bz + z)));
                            cells++;
                            if (t.cell(bx + x, y, bz + z) != want) {
                                cellBad++;
                                note(samples, "клетка " + p + " снимок " + t.cell(bx + x, y, bz + z)
                                        + " мир " + want);
                            }
                        }
            }

        // The fixed seed makes every run with the same probe count and start point produce the
        // same probes and swap positions, because the swaps draw from the same Random after the
        // probes.
        Random r = new Random(20261113);
        double[] bx = new double[probes], by = new double[probes], bz = new double[probes];
        double[] bw = new double[probes], bh = new double[probes];
        double[] mx = new double[probes], my = new double[probes], mz = new double[probes];
        double[] vy = {-2.0 * 0.0392, -4 * 0.02, 0.42, -2.0, 0, -0.6, 0.6};
        for (int i = 0; i < probes; i++) {
            bx[i] = at.f_82479_ + (r.nextDouble() * 2 - 1) * 40;
            bz[i] = at.f_82481_ + (r.nextDouble() * 2 - 1) * 40;
            by[i] = at.f_82480_ + (r.nextDouble() * 2 - 1) * 20;
            // Widths run from 0.3 to 1.2 and heights from 0.5 to 2.5, within ±40 blocks
            // horizontally and ±20 vertically of the point.
            bw[i] = 0.3 + r.nextDouble() * 0.9;
            bh[i] = 0.5 + r.nextDouble() * 2.0;
            // Roughly one horizontal axis in four is exactly zero, and one vertical move in three
            // is taken from the vy table.
            mx[i] = r.nextInt(4) == 0 ? 0 : (r.nextDouble() * 2 - 1) * 0.9; // zero axes happen
            mz[i] = r.nextInt(4) == 0 ? 0 : (r.nextDouble() * 2 - 1) * 0.9;
            my[i] = r.nextInt(3) == 0 ? vy[r.nextInt(vy.length)]            // gravity/step/jump-physics
                    : (r.nextDouble() * 2 - 1) * 0.9;
        }
        // Each task writes only its own index range, and join() before reading makes those writes
        // visible here.
        Vec3[] ours = new Vec3[probes];
        List<ForkJoinTask<?>> tasks = new ArrayList<>();
        // Batches of 2048: for 5000 probes the tasks cover [0,2048), [2048,4096) and [4096,5000).
        for (int from = 0; from < probes; from += 2048) {
            final int f = from, to = Math.min(probes, from + 2048);
            RecursiveAction a = new RecursiveAction() {
                @Override
                protected void compute() {
                    for (int i = f; i < to; i++) {
                        AABB box = boxOf(bx[i], by[i], bz[i], bw[i], bh[i]);
                        ours[i] = TerrainCollide.collide(t, box,
                                new Vec3(mx[i], my[i], mz[i]));
                    }
                }
            };
            tasks.add(a);
            SystemThreads.pool().execute(a);
        }
        for (ForkJoinTask<?> a : tasks) a.join();

        // Reference answer: vanilla collision against the live level
        long answered = 0, fallback = 0, bad = 0;
        for (int i = 0; i < probes; i++) {
            // A null means the snapshot declined to answer; such probes are counted as fallback
            // and never compared.
            if (ours[i] == null) { fallback++; continue; }
            answered++;
            AABB box = boxOf(bx[i], by[i], bz[i], bw[i], bh[i]);
            Vec3 ref = net.minecraft.world.entity.Entity.m_198894_(null,
                    new Vec3(mx[i], my[i], mz[i]), box, level, java.util.List.of());
            // Vec3 equality is exact, so even the smallest floating-point difference from vanilla
            // counts as a mismatch.
            if (!ref.equals(ours[i])) {
                bad++;
                note(samples, box + " ход " + new Vec3(mx[i], my[i], mz[i])
                        + ": ваниль " + ref + " снимок " + ours[i]);
            }
        }

        // Block swap on server — the snapshot must follow each change
        BlockState[] swaps = {Blocks.f_50069_.m_49966_(), Blocks.f_50086_.m_49966_(),
                Blocks.f_50132_.m_49966_(), Blocks.f_50016_.m_49966_(),
                Blocks.f_50398_.m_49966_()};
        int swapped = 0, swapBad = 0;
        for (int i = 0; i < 300; i++) {
            BlockPos pos = new BlockPos((int) (at.f_82479_ + (r.nextDouble() * 2 - 1) * 30),
                    (int) at.f_82480_ + r.nextInt(7) - 3,
                    (int) (at.f_82481_ + (r.nextDouble() * 2 - 1) * 30));
            BlockState old = level.m_8055_(pos);
            if (old.m_155947_()) continue;
            BlockState now = swaps[r.nextInt(swaps.length)];
            level.m_7731_(pos, now, 2 | 16);
            swapped++;
            // The expected code is read back from the world right after setting it, so the
            // snapshot must already reflect the change when this check runs.
            short want = TerrainService.SHAPES.codeOf(level.m_8055_(pos));
            if (t.cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) != want) {
                swapBad++;
                note(samples, "замена " + pos + " " + now + ": снимок "
                        + t.cell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) + " мир " + want);
            }
            // Restores the previous state, so each swapped position ends as it started.
            level.m_7731_(pos, old, 2 | 16);
        }

        return new Result(t.columns(), cells, cellBad, probes, answered, fallback,
                bad, swapped, swapBad, TerrainService.SHAPES.size(), samples);
    }

    /**
     * The box is centred on x and z with its base at y.
     */
    private static AABB boxOf(double x, double y, double z, double w, double h) {
        return new AABB(x - w / 2, y, z - w / 2, x + w / 2, y + h, z + w / 2);
    }

    private static void note(List<String> out, String s) {
        // At most five samples are kept across all three checks, and they are the earliest
        // failures.
        if (out.size() < 5) out.add(s);
    }
}
