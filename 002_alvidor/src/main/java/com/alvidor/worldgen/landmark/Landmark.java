package com.alvidor.worldgen.landmark;

import com.alvidor.worldgen.KenshiBiomeType;

/**
 * A landmark: a structure drawn into the terrain chunk by chunk during
 * world generation.
 */
public abstract class Landmark {
    public abstract String id();
    public abstract String title();
    public abstract KenshiBiomeType biome();
    /** Maximum distance from the centre that the structure reaches. */
    public abstract int reach();
    /** Radius of the core footprint; defaults to reach(). */
    public int core() { return reach(); }
    /**
     * Draws the share of the structure in the chunk at c.x0, c.z0. The result must not depend on
     * which chunks were drawn before.
     */
    public abstract void draw(LandmarkCtx c);
}
