package com.alvidor.client.anim;

import net.minecraft.util.RandomSource;

public final class IdleVariants {
    /**
     * Slots 5 to 7 name no clip (a blank name plays no scene). The dances follow from DANCE_FIRST,
     * under the clip names Emotes matches.
     */
    public static final String[] NAMES = {"idle_variant_0", "idle_variant_1", "idle_variant_2", "magic",
            "stand_idle", "", "", "",
            "dance_gangnam", "dance_samba", "dance_hiphop_a", "dance_maraschino", "dance_northern",
            "dance_swing_a"};

    /** For a dance, the length of one loop. */
    public static final int[] TICKS = {79, 55, 55, 55, 55, 40, 40, 40,
            100, 100, 100, 100, 100, 100};

    /**
     * A weight of 0 means stand_idle is never rolled. Dances are never rolled either: DanceGoal
     * picks them.
     */
    public static final int[] WEIGHTS = {33, 33, 33, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int STAND_IDLE = 4;

    /** Index of the first dance clip; the dances run to the end of the list. */
    public static final int DANCE_FIRST = 8;

    private IdleVariants() {
    }

    public static int count() {
        return NAMES.length;
    }

    public static int danceCount() {
        return NAMES.length - DANCE_FIRST;
    }

    /**
     * Walks the cumulative weights. With a total of 100, a draw of 66 gives index 2. Returns -1
     * when all weights are zero.
     */
    public static int roll(RandomSource random) {
        int total = 0;
        for (int w : WEIGHTS)
            total += w;
        if (total <= 0)
            return -1;

        int r = random.m_188503_(total);
        for (int i = 0; i < WEIGHTS.length; i++) {
            r -= WEIGHTS[i];
            if (r < 0)
                return i;
        }
        return 0;
    }

    /**
     * An out-of-range index, including -1 from roll, gives "" here and 40 from ticks.
     */
    public static String name(int i) {
        return i >= 0 && i < NAMES.length ? NAMES[i] : "";
    }

    public static int ticks(int i) {
        return i >= 0 && i < TICKS.length ? TICKS[i] : 40;
    }
}
