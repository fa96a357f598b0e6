package com.alvidor.block.power;

/**
 * Multiblock geometry for the Battery Bank.
 * <p>Footprint 2 cells: the master owns the front cell, the frame the back.</p>
 */
public final class BatteryBankGeometry {
    /**
     * Static table only. Cell [1] lies one block along +z from the master, in facing-south space.
     */
    private BatteryBankGeometry() {}

    /** Local {dx, dy, dz} cells in facing-south space; [0] is the master. */
    public static final int[][] CELLS = {
            {0, 0, 0}, {0, 0, 1},
    };
}
