package com.alvidor.city;

/**
 * Pure numbers for settlement supply: a settlement is supplied when a
 * populated neighbour lies within range; an unsupplied settlement without
 * guards or patrols is ruined.
 */
public final class Supply {
    private Supply() {}

    /** Supply reach, straight-line blocks. */
    public static final double RANGE = 1500.0;

    /** Is any populated neighbour close enough to supply this settlement?
     *  The arrays are parallel; extra entries in the longer one are ignored. */
    public static boolean supplied(int[] neighbourPops, double[] neighbourDistSq, double rangeSq) {
        // Missing neighbour data counts as unsupplied.
        if (neighbourPops == null || neighbourDistSq == null) return false;
        for (int i = 0, n = Math.min(neighbourPops.length, neighbourDistSq.length); i < n; i++) {
            // Distances are compared squared. At the full range the caller passes 1500² =
            // 2,250,000.
            if (neighbourPops[i] > 0 && neighbourDistSq[i] <= rangeSq) return true;
        }
        return false;
    }

    /** Ruined: no guards, no patrols and no supply. */
    public static boolean ruined(int guard, int patrol, boolean supplied) {
        // Any guard or patrol alone keeps a settlement from ruin, even without supply.
        return guard <= 0 && patrol <= 0 && !supplied;
    }

    /** Recruiting needs supply, and neither ruin nor exhaustion. */
    public static boolean mayRecruit(boolean supplied, boolean ruined, boolean exhausted) {
        return supplied && !ruined && !exhausted;
    }
}
