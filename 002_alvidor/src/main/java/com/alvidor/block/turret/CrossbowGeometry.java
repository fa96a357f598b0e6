package com.alvidor.block.turret;

/**
 * Crossbow barrel assembly geometry in model-space pixels.
 *
 * <p>RECOIL 0: the crossbow fires from a set bow, with no mechanical recoil.
 */
public final class CrossbowGeometry {
    private CrossbowGeometry() {}

    // --- Rotation ---
    /** Crossbow elevates from -35° (down) to +35° (up from horizontal). */
    public static final float PITCH_MIN_DEG = -35.0F;
    /**
     * The elevation range is symmetric, 70° in all. GEOMETRY reads these constants, so edits here
     * reach the record.
     */
    public static final float PITCH_MAX_DEG = 35.0F;

    // --- Linear travel ---
    /** No recoil. */
    public static final float RECOIL_PX = 0f;

    // --- Key coordinates ---
    /** Rotation axle height, in pixels. */
    public static final float PIVOT_Y_PX = 18f;
    /** Front of the barrel, past the pivot. */
    public static final float MUZZLE_Z_PX = 11f;
    /** Position of the loaded bolt along the barrel. */
    public static final float LOADED_Z_PX = 13f;
    /** No reload slide. */
    public static final float RELOAD_SLIDE_PX = 0f;

    // --- Bow-string geometry ---
    public static final float STRING_TIP_X_PX = 11.063f;
    /**
     * The four string values fill GEOMETRY's string array in the order tip X, tip Z, drawn nock Z,
     * length. GEOMETRY's seat distance is MUZZLE_Z_PX + 3.5 = 14.5 px, so moving the muzzle moves
     * the gunner with it.
     */
    public static final float STRING_TIP_Z_PX = 5.274f;
    /** Z of the nock when the string is drawn. */
    public static final float NOCK_DRAWN_Z_PX = -5f;
    /** String length, in pixels. */
    public static final float STRING_LEN_PX = 14f;

    /** Consolidated geometry record for this tier. */
    public static final TurretGeometry GEOMETRY = new TurretGeometry(
        PIVOT_Y_PX, MUZZLE_Z_PX, LOADED_Z_PX, RECOIL_PX,
        PITCH_MIN_DEG, PITCH_MAX_DEG,
        RELOAD_SLIDE_PX,
        new float[]{0f},
        new float[]{1.5f},
        new float[]{-2.5f, 0f, -10.5f},
        MUZZLE_Z_PX + 3.5f,
        new float[]{STRING_TIP_X_PX, STRING_TIP_Z_PX, NOCK_DRAWN_Z_PX, STRING_LEN_PX}
    );
}
