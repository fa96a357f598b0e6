package com.alvidor.block.power;

/**
 * Fluorescent Light Poster — one cell, against the wall behind it.
 */
public final class FluorescentLightGeometry {
    private FluorescentLightGeometry() {}

    /**
     * A single entry, so the footprint is the master's own cell.
     */
    public static final int[][] CELLS = {
            {0, 0, 0},
    };
}
