package com.alvidor.client.gui;

/**
 * Pure arithmetic behind {@link UiScale}: derive the virtual-resolution scale
 * factor from the Minecraft GUI scale, and convert lengths between screen and
 * virtual space. No Minecraft dependency.
 *
 * <p>The factor is a straight proportion of the GUI scale,
 * <pre>factor = REFERENCE / guiScale</pre>
 * so GUI scale 2 is full size, 4 is half and 6 is a third.
 */
public final class UiScaleMath {
    /** The GUI scale at which the factor equals 1. */
    public static final float REFERENCE = 2f;

    private UiScaleMath() {}

    /**
     * Shrink needed to fit {@code need} pixels into {@code have}: 1 when it fits
     * or {@code need} is non-positive, otherwise {@code have / need}, but never
     * below {@code min}.
     */
    public static float fit(int have, int need, float min) {
        // For have 300 and need 400 the shrink is 0.75. With min 0.8 it returns 0.8, and the
        // content still exceeds have.
        if (need <= 0 || have >= need) return 1f;
        float f = (float) have / need;
        return f < min ? min : f;
    }

    /**
     * The scale factor for a reported Minecraft GUI scale:
     * <pre>factor = REFERENCE / guiScale</pre>
     * so a larger GUI scale gives a smaller factor.
     */
    public static float factor(double guiScale) {
        // Non-positive or NaN scale (e.g. during startup) falls back to 1.
        if (guiScale <= 0d || Double.isNaN(guiScale)) return 1f;
        // GUI scale 3 gives about 0.667, so each virtual pixel spans 1.5 screen pixels.
        return (float) (REFERENCE / guiScale);
    }

    /**
     * A screen length divided by the factor and rounded to the nearest integer,
     * never below 1. Returns {@code screenPx} unchanged for a non-positive
     * factor so a degenerate value can never divide by zero or go negative.
     */
    public static int virtual(int screenPx, float factor) {
        // !(factor > 0) also catches NaN, which a plain <= 0 test would let through.
        if (!(factor > 0f)) return screenPx;
        // The result is rounded to the nearest integer, not truncated: 854 / 0.5 is 1708.
        return Math.max(1, Math.round(screenPx / factor));
    }

    /** A virtual coordinate back to a window-space coordinate (multiply by factor). */
    public static int toWindow(int virtualPx, float factor) {
        return Math.round(virtualPx * factor);
    }

    /**
     * A window-space mouse coordinate into virtual space (divide by the factor);
     * unchanged for a non-positive factor.
     */
    public static double toVirtual(double windowPx, float factor) {
        if (!(factor > 0f)) return windowPx;
        return windowPx / factor;
    }

    /**
     * True when the factor is effectively 1, so callers can skip the scaling.
     */
    public static boolean identity(float factor) {
        // The tolerance absorbs float error from products such as factor times fit.
        return Math.abs(factor - 1f) < 0.0001f;
    }
}
