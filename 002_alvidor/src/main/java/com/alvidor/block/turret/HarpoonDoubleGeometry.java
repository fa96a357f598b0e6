package com.alvidor.block.turret;

/**
 * Harpoon Double-Shot (twin-tube) barrel assembly geometry in model-space pixels.
 *
 * <p>Two tubes side by side, pivoting at y=20 px with the muzzle at z=15.
 * RECOIL_PX 3, and a 3 px reload slide.
 */
public final class HarpoonDoubleGeometry {
    private HarpoonDoubleGeometry() {}

    // --- Rotation ---
    public static final float PITCH_MIN_DEG = -45.0F;
    /**
     * Harpoons get a wider ±45° range. barrelX has two entries, so barrels() is 2, and barrelY has
     * two entries to match. The seat is a literal 15 px rather than being derived from the muzzle.
     */
    public static final float PITCH_MAX_DEG = 45.0F;

    // --- Linear travel ---
    /** Recoil on firing. */
    public static final float RECOIL_PX = 3f;

    // --- Key coordinates ---
    /** Rotation axle height, in pixels. */
    public static final float PIVOT_Y_PX = 20f;
    /** Front of the barrel, past the pivot. */
    public static final float MUZZLE_Z_PX = 15f;
    /** Position of the loaded harpoon along the barrel. */
    public static final float LOADED_Z_PX = 16f;
    /** Reload slide travel. */
    public static final float RELOAD_SLIDE_PX = 3f;

    /** Consolidated geometry record for this tier. */
    public static final TurretGeometry GEOMETRY = new TurretGeometry(
        PIVOT_Y_PX, MUZZLE_Z_PX, LOADED_Z_PX, RECOIL_PX,
        PITCH_MIN_DEG, PITCH_MAX_DEG,
        RELOAD_SLIDE_PX,
        new float[]{-1.5f, 1.5f},   // two muzzle barrels symmetric in X
        new float[]{0f, 0f},
        new float[]{-4.5f, 0f, -10f},
        15f,
        new float[0]   // no bow string for harpoons
    );
}
