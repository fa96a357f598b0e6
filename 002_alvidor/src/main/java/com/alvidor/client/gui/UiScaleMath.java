package com.alvidor.client.gui;

/**
 * The window / virtual arithmetic behind {@link UiScale}, with no Minecraft dependency.
 * {@link #factor(double)} is currently the identity, so virtual units equal window units.
 */
public final class UiScaleMath {

    private UiScaleMath() {}

    /** Reference design factor. */
    public static final float REFERENCE = 2.0f;

    /** The factor for a vanilla GUI scale: constant 1. */
    public static float factor(double vanillaGuiScale) {
        return 1.0f;
    }

    /** A window dimension rescaled into virtual units, at least 1. */
    public static int virtual(int screenPx, float factor) {
        // The negated form also sends NaN to the unscaled fallback.
        if (!(factor > 0f)) {
            return screenPx;
        }
        // Example: 854 px at factor 2 gives 427. The floor of 1 keeps a tiny window from
        // collapsing to zero.
        return Math.max(1, Math.round(screenPx / factor));
    }

    /** Virtual units back to window pixels. */
    public static int toWindow(int virtualPx, float factor) {
        // Rounding makes toWindow(toVirtual(x)) differ from x by up to one pixel for fractional
        // values.
        return Math.round(virtualPx * factor);
    }

    /** Inverse of {@link #toWindow}, without rounding. */
    public static double toVirtual(double windowPx, float factor) {
        if (!(factor > 0f)) {
            return windowPx;
        }
        return windowPx / factor;
    }

    /**
     * Fit factor for a block needing {@code need} pixels in {@code have}: {@code 1.0} when it
     * fits, else {@code have / need}, floored at {@code min}.
     */
    public static float fit(int have, int need, float min) {
        // need <= 0 means there is nothing to fit, and it also avoids dividing by zero.
        if (need <= 0 || have >= need) {
            return 1.0f;
        }
        float f = (float) have / (float) need;
        // Example: have 300, need 400, min 0.5 gives 0.75. With need 1000, 0.3 is raised to 0.5.
        return f < min ? min : f;
    }

    /** True when {@code factor} is (within float noise of) 1. */
    public static boolean identity(float factor) {
        // Uses a tolerance because fit factors come from float division and are rarely exactly 1.
        return Math.abs(factor - 1.0f) < 1.0E-4f;
    }
}
