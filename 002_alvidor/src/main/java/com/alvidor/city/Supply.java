package com.alvidor.city;

/** Снабжение города соседями и пополнение гарнизона. */
public final class Supply {
    private Supply() {}

    /** Радиус, в котором населённый сосед снабжает город. */
    public static final double RANGE = 1500;

    /** За сколько дней снабжаемый город набирает полный гарнизон. */
    public static final int SUPPLIED_DAYS = 10;
    /** Отрезанный город получает одного рекрута раз в столько дней. */
    public static final int CUT_OFF_EVERY = 2;
    /** Разорённый — раз в столько дней. */
    public static final int RUINED_EVERY = 4;

    /**
     * Снабжается ли город: есть хотя бы один населённый сосед в пределах
     * {@code rangeSq} (квадрат расстояния).
     */
    public static boolean supplied(int[] neighbourPops, double[] neighbourDistSq, double rangeSq) {
        if (neighbourPops == null || neighbourDistSq == null) return false;
        // With arrays of different lengths, the extra entries of the longer one are ignored.
        int n = Math.min(neighbourPops.length, neighbourDistSq.length);
        for (int i = 0; i < n; i++) {
            // The range is inclusive. Squared values are compared, so no square root is needed.
            if (neighbourPops[i] > 0 && neighbourDistSq[i] <= rangeSq) return true;
        }
        return false;
    }

    /**
     * Разорён: нет ни охраны, ни патруля, и снабжения тоже нет.
     */
    public static boolean ruined(int guard, int patrol, boolean supplied) {
        return guard <= 0 && patrol <= 0 && !supplied;
    }

    /**
     * Сколько рекрутов добавить сегодня.
     *
     * <p>Снабжаемый — десятую часть гарнизона, но не меньше одного. Отрезанный — одного
     * раз в два дня, разорённый — раз в четыре.
     *
     * @param day игровой день
     */
    public static int recruitsToday(boolean supplied, boolean ruined, int guardMax, long day) {
        if (supplied) {
            // Integer division: guardMax 25 gives 2, and anything under 20 gives the minimum of 1.
            // The ruined flag is not looked at here.
            return Math.max(1, guardMax / 10);
        }
        int everyDays = ruined ? RUINED_EVERY : CUT_OFF_EVERY;
        // floorMod keeps negative days in range. Day 0 and every multiple of the period get a
        // recruit.
        return Math.floorMod(day, everyDays) == 0 ? 1 : 0;
    }
}
