package com.alvidor.worldgen;

/**
 * Единый источник мировой вертикали: нижняя граница, высота мира, верхний блок и потолок поверхности.
 */
public final class WorldHeight {
    private WorldHeight() {}

    public static final int MIN_Y   = -64;
    /**
     * The world spans 512 blocks from -64, so TOP is 447 and MAX_SURFACE leaves 27 blocks of
     * headroom.
     */
    public static final int HEIGHT  = 512;
    /** Верхний блок мира. */
    public static final int TOP     = MIN_Y + HEIGHT - 1; // 447
    /** Потолок поверхности рельефа. */
    public static final int MAX_SURFACE = 420;
}
