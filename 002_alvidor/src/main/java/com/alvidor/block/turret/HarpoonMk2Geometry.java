package com.alvidor.block.turret;

/**
 * Harpoon Mk II barrel assembly geometry in model-space pixels.
 *
 * <p>Pivot at y=20 px, muzzle at z=16, 1 px forward of the single Mk I harpoon tube.
 * RECOIL_PX 3, and a 3 px reload slide.
 */
public final class HarpoonMk2Geometry {
    private HarpoonMk2Geometry() {}

    // --- Rotation ---
    public static final float PITCH_MIN_DEG = -45.0F;
    /**
     * The seat stays at the literal 15 px, so moving MUZZLE_Z_PX does not move the gunner. The
     * empty string array marks this tier as having no bow string.
     */
    public static final float PITCH_MAX_DEG = 45.0F;

    // --- Linear travel ---
    public static final float RECOIL_PX = 3f;

    // --- Key coordinates ---
    /** Rotation axle height, in pixels. */
    public static final float PIVOT_Y_PX = 20f;
    /** Front of the barrel, past the pivot. One pixel forward of the single Mk I harpoon tube. */
    public static final float MUZZLE_Z_PX = 16f;
    /** Position of the loaded harpoon along the barrel. */
    public static final float LOADED_Z_PX = 17f;
    /** Reload slide travel. */
    public static final float RELOAD_SLIDE_PX = 3f;

    /** Consolidated geometry record for this tier. */
    public static final TurretGeometry GEOMETRY = new TurretGeometry(
        PIVOT_Y_PX, MUZZLE_Z_PX, LOADED_Z_PX, RECOIL_PX,
        PITCH_MIN_DEG, PITCH_MAX_DEG,
        RELOAD_SLIDE_PX,
        new float[]{0f},
        new float[]{0f},
        new float[]{-3.5f, 0f, -10f},
        15f,
        new float[0]
    );
}
