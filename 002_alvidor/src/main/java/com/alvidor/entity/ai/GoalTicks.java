package com.alvidor.entity.ai;

import net.minecraft.world.entity.Entity;

/**
 * Tick cadence helper for goals.
 */
public final class GoalTicks {
    private GoalTicks() {}

    /**
     * True about once every {@code n} ticks, counted in two-tick steps of the
     * entity's tick count.
     */
    public static boolean every(Entity e, int n) {
        // With n = 10 this is true on ticks 0, 1, 10, 11. With n below 2 it is always true.
        return (e.f_19797_ >> 1) % Math.max(1, n / 2) == 0;
    }
}
