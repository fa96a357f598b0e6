package com.alvidor.client.anim;

import net.minecraft.util.RandomSource;

public final class IdleVariants {
    public static final String[] NAMES = {"idle_variant_0", "idle_variant_1", "idle_variant_2", "magic",
            "stand_idle"};

    public static final int[] TICKS = {79, 55, 55, 55, 55};

    /**
     * A weight of 0 means stand_idle is never rolled.
     */
    public static final int[] WEIGHTS = {33, 33, 33, 1, 0};

    public static final int STAND_IDLE = 4;

    private IdleVariants() {
    }

    public static int count() {
        return NAMES.length;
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
