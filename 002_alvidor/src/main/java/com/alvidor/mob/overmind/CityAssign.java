package com.alvidor.mob.overmind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Городской надмозг: раскладка жителей по местам работы и подбор пар
 *  жителей с близкими местами. */
public final class CityAssign {

    /** Вес загрузки вида работы против расстояния. */
    private static final double LOAD_WEIGHT = 96.0;

    private CityAssign() {}

    /** Житель для посадки: позиция, удерживаемое и назначенное место. */
    public static final class Citizen {
        public int id;
        public double x, z;
        /** Место, в котором уже стоит, или -1. */
        public int held = -1;
        public int place = -1;
    }

    /** Работа чанка. */
    public record Place(double x, double z, int kind) {}

    /** Сначала каждый сохраняет своё место, затем остальные по порядку id
     *  берут свободное место с наименьшей ценой: расстояние плюс загрузка
     *  его вида. */
    public static void solve(Citizen[] citizens, int nc, Place[] places, int np, int kinds) {
        // Only the array is copied. The Citizen objects are shared, so place is written back to
        // the caller's citizens.
        Citizen[] order = Arrays.copyOf(citizens, nc);
        Arrays.sort(order, Comparator.comparingInt(c -> c.id));
        boolean[] taken = new boolean[np];
        int[] cap = new int[kinds], load = new int[kinds];
        // Every place kind must be below kinds. A kind that has a place has cap of at least 1, so
        // the cost never divides by zero.
        for (int p = 0; p < np; p++) cap[places[p].kind()]++;

        // --- Удержанные места остаются за своими.
        for (Citizen c : order) {
            c.place = -1;
            // Since order is by id, a contested held place goes to the lower id. Out-of-range or
            // already taken held places are ignored.
            if (c.held >= 0 && c.held < np && !taken[c.held]) {
                taken[c.held] = true;
                load[places[c.held].kind()]++;
                c.place = c.held;
            }
        }
        // --- Остальные — к самой дешёвой свободной работе.
        for (Citizen c : order) {
            if (c.place >= 0) continue;
            int best = -1; double bestCost = Double.MAX_VALUE;
            for (int p = 0; p < np; p++) {
                if (taken[p]) continue;
                Place pl = places[p];
                double cost = Math.hypot(pl.x() - c.x, pl.z() - c.z)
                    + LOAD_WEIGHT * load[pl.kind()] / cap[pl.kind()];
                // Strict comparison, so ties go to the lower place index. With no free place,
                // place stays -1.
                if (cost < bestCost) { bestCost = cost; best = p; }
            }
            if (best >= 0) { taken[best] = true; load[places[best].kind()]++; c.place = best; }
        }
    }

    /** Пары индексов жителей {@code [i, j]}, чьи места не дальше
     *  {@code radius}: жадно, по порядку id, не больше {@code limit} пар. */
    public static List<int[]> pairs(Citizen[] citizens, int nc,
            Place[] places, double radius, int limit) {
        List<int[]> out = new ArrayList<>();
        boolean[] used = new boolean[nc];
        // --- Порядок — по id.
        Integer[] order = new Integer[nc];
        for (int i = 0; i < nc; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingInt(i -> citizens[i].id));
        for (int a = 0; a < nc && out.size() < limit; a++) {
            int i = order[a];
            if (used[i] || citizens[i].place < 0) continue;
            // Each citizen pairs with the first later citizen by id within radius. Pairs hold
            // array indices, not ids, and a limit of 0 gives no pairs.
            for (int b = a + 1; b < nc; b++) {
                int j = order[b];
                if (used[j] || citizens[j].place < 0) continue;
                Place pi = places[citizens[i].place], pj = places[citizens[j].place];
                if (Math.hypot(pi.x() - pj.x(), pi.z() - pj.z()) > radius) continue;
                used[j] = used[i] = true;
                out.add(new int[]{i, j});
                break;
            }
        }
        return out;
    }
}
