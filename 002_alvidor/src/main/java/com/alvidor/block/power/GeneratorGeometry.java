package com.alvidor.block.power;

/**
 * Generator geometry.
 *
 * <p>Footprint two cells deep, facing south by default.</p>
 */
public final class GeneratorGeometry {
    /**
     * Static tables only. EXHAUST_Y_PX of 19 px puts the chimney cap 3 px above the top of the
     * block.
     */
    private GeneratorGeometry() {}

    /** Local {dx, dy, dz} cells in facing-south space; [0] is the master. */
    public static final int[][] CELLS = {
            {0, 0, 0}, {0, 0, 1},
    };

    /** Chimney cap position in pre-flip render-local space (16 = 1 block). */
    public static final float EXHAUST_X_PX = 6f, EXHAUST_Y_PX = 19f, EXHAUST_Z_PX = 14f;
}
