package com.alvidor.block.power;

/**
 * Compact Generator — one cell, facing south.
 */
public final class GeneratorSmallGeometry {
    private GeneratorSmallGeometry() {}

    /**
     * Its EXHAUST_Z_PX of -2 px puts the cap 2 px outside the cell's z range of 0..16.
     */
    public static final int[][] CELLS = {
            {0, 0, 0},
    };

    /** Chimney cap position in pre-flip render-local space (16 = 1 block). */
    public static final float EXHAUST_X_PX = 3f, EXHAUST_Y_PX = 16f, EXHAUST_Z_PX = -2f;
}
