package com.alvidor.mob.overmind;

/**
 * Расчёты построения группы: чистые функции на массивах снимка.
 */
public final class GroupPlan {
    private GroupPlan() {}

    /**
     * Наибольший период дежурства: {@code onWatch} берёт {@code min(n, WATCH_EVERY)}.
     */
    static final int WATCH_EVERY = 4;

    /**
     * Дежурит ли боец {@code index} в цикле {@code epoch}: период — меньшее из размера группы и
     * {@link #WATCH_EVERY}.
     */
    public static boolean onWatch(int index, int n, long epoch) {
        // The group size n must be at least 1, because n = 0 makes step 0 and the modulo throws
        // ArithmeticException. For example, with n = 3 and epoch = 5, index 1 watches because (1 +
        // 5) % 3 == 0.
        int step = Math.min(n, WATCH_EVERY);
        return (index + epoch) % step == 0;
    }

    /**
     * Колонна: для каждого бойца среди стоящих раньше него в пределах {@code range} ищутся
     * ведущий и предшественник.
     *
     * @param leader индекс бойца с наименьшим id среди соседей и самого бойца; сам боец, если
     *               соседа с меньшим id нет
     * @param pred   индекс соседа с наибольшим id; {@code -1}, если соседей нет
     */
    public static void column(int[] id, double[] x, double[] z, int n, double range,
                              int[] leader, int[] pred) {
        // Squared distances are compared so no square root is needed.
        double r2 = range * range;
        for (int i = 0; i < n; i++) {
            leader[i] = i;
            pred[i] = -1;
            // Only fighters placed earlier are scanned, so index 0 always leads itself and has
            // pred -1.
            for (int j = 0; j < i; j++) {
                double dx = x[j] - x[i];
                double dz = z[j] - z[i];
                if (dx * dx + dz * dz > r2) continue;
                // The leader starts as the fighter itself, so it only moves to a neighbour with a
                // strictly smaller id. On equal ids the earlier choice stays.
                if (id[j] < id[leader[i]]) leader[i] = j;
                // предшественник — сосед в радиусе с наибольшим id
                if (pred[i] < 0 || id[j] > id[pred[i]]) pred[i] = j;
            }
        }
    }

    /** Есть ли в группе ведущего боец дальше {@code gap} от него. */
    public static boolean straggling(int leaderIndex, int[] leader, double[] x, double[] z,
                                     int n, double gap) {
        for (int i = 0; i < n; i++) {
            if (leader[i] != leaderIndex) continue;
            double dx = x[i] - x[leaderIndex];
            double dz = z[i] - z[leaderIndex];
            // The leader is measured against its own position, so it never counts as a straggler
            // of itself.
            if (dx * dx + dz * dz > gap * gap) return true;
        }
        return false;
    }
}
