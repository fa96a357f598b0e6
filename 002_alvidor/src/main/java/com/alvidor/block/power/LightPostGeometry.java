package com.alvidor.block.power;

/**
 * Sodium Lamp Post — a 3-tall multiblock; the three cells stack vertically.
 */
public final class LightPostGeometry {
    private LightPostGeometry() {}

    /**
     * dy runs 0..2. The master is the base, with the two other cells stacked straight above it.
     */
    public static final int[][] CELLS = {
            {0, 0, 0}, {0, 1, 0}, {0, 2, 0},
    };
}
