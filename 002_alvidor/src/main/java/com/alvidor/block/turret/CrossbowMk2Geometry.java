package com.alvidor.block.turret;

/**
 * Crossbow Mk II barrel assembly geometry in model-space pixels.
 *
 * <p>Muzzle at z=12, 1 px further out than the Mk I. RECOIL 0: no recoil.
 */
public final class CrossbowMk2Geometry {
    private CrossbowMk2Geometry() {}

    // --- Rotation ---
    public static final float PITCH_MIN_DEG = -35.0F;
    /**
     * The same symmetric ±35° range as the Mk I.
     */
    public static final float PITCH_MAX_DEG = 35.0F;

    // --- Linear travel ---
    public static final float RECOIL_PX = 0f;

    // --- Key coordinates ---
    /** Rotation axle height, in pixels. */
    public static final float PIVOT_Y_PX = 18f;
    /** Front of the barrel, 1 px further out than the Mk I. */
    public static final float MUZZLE_Z_PX = 12f;
    /** Position of the loaded bolt along the barrel. */
    public static final float LOADED_Z_PX = 14f;
    /** No reload slide. */
    public static final float RELOAD_SLIDE_PX = 0f;

    // --- Bow-string geometry ---
    public static final float STRING_TIP_X_PX = 12.876f;
    /**
     * With STRING_TIP_X_PX, this sits further out than on the Mk I.
     */
    public static final float STRING_TIP_Z_PX = 5.429f;
    public static final float NOCK_DRAWN_Z_PX = -5f;
    public static final float STRING_LEN_PX = 15f;

    /** Consolidated geometry record for this tier. */
    public static final TurretGeometry GEOMETRY = new TurretGeometry(
        PIVOT_Y_PX, MUZZLE_Z_PX, LOADED_Z_PX, RECOIL_PX,
        PITCH_MIN_DEG, PITCH_MAX_DEG,
        RELOAD_SLIDE_PX,
        new float[]{0f},
        new float[]{1.5f},
        new float[]{-2.5f, 0f, -11.5f},
        MUZZLE_Z_PX + 3.5f,
        new float[]{STRING_TIP_X_PX, STRING_TIP_Z_PX, NOCK_DRAWN_Z_PX, STRING_LEN_PX}
    );
}
