package com.alvidor.block.turret;

/**
 * Single-shot harpoon barrel assembly geometry in model-space pixels.
 *
 * <p>Pivot at y=20 px, muzzle at z=15. RECOIL_PX 3. The reload slide is 3 px of
 * travel. No bow string.
 */
public final class HarpoonTurretGeometry {
    private HarpoonTurretGeometry() {}

    // --- Rotation ---
    public static final float PITCH_MIN_DEG = -45.0F;
    /**
     * The range is ±45°. An empty string array means no bow string, and a single zero barrelX
     * entry gives one barrel on the centreline.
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
        new float[]{0f},
        new float[]{0f},
        new float[]{-3.5f, 0f, -10f},
        15f,
        new float[0]
    );
}
