package com.alvidor.block.turret;

/**
 * Harpoon Multi-Shot barrel assembly geometry in model-space pixels.
 *
 * <p>Pivot at y=20 px, muzzle at z=17, 2 px forward of the single Mk I harpoon tube.
 * RECOIL_PX 2, slightly less than the single Mk I. The reload slide is 3 px of travel,
 * same as the single Mk I.
 */
public final class HarpoonMultiGeometry {
    private HarpoonMultiGeometry() {}

    // --- Rotation ---
    public static final float PITCH_MIN_DEG = -45.0F;
    /**
     * barrelX holds a single entry, so barrels() is 1 on this tier. The barrel sits 2.5 px up, and
     * the seat is a literal 15 px that does not follow the muzzle.
     */
    public static final float PITCH_MAX_DEG = 45.0F;

    // --- Linear travel ---
    /** Recoil on firing. */
    public static final float RECOIL_PX = 2f;

    // --- Key coordinates ---
    /** Rotation axle height, in pixels. */
    public static final float PIVOT_Y_PX = 20f;
    /** Front of the barrel, past the pivot. Two pixels forward of the single Mk I harpoon tube. */
    public static final float MUZZLE_Z_PX = 17f;
    /** Position of the loaded harpoon along the barrel. */
    public static final float LOADED_Z_PX = 18f;
    /** Reload slide travel, same as the single Mk I. */
    public static final float RELOAD_SLIDE_PX = 3f;

    /** Consolidated geometry record for this tier. */
    public static final TurretGeometry GEOMETRY = new TurretGeometry(
        PIVOT_Y_PX, MUZZLE_Z_PX, LOADED_Z_PX, RECOIL_PX,
        PITCH_MIN_DEG, PITCH_MAX_DEG,
        RELOAD_SLIDE_PX,
        new float[]{0f},
        new float[]{2.5f},
        new float[]{-3.5f, 0f, -10f},
        15f,
        new float[0]
    );
}
