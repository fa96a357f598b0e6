package com.alvidor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Converts between window coordinates and the virtual coordinates the UI lays out and
 * hit-tests in. Scissors are given in virtual pixels and converted through {@link #scissor}.
 */
@OnlyIn(Dist.CLIENT)
public final class UiScale {

    private UiScale() {}

    /** Current virtual scale: the factor for the GUI scale times the fit factor. */
    public static float factor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) {
            // With no window, only the fit factor applies.
            return fit;
        }
        // UiScaleMath.factor returns 1 for every GUI scale, so this equals fit.
        return UiScaleMath.factor(mc.m_91268_().m_85449_()) * fit;
    }

    /** The fit factor (see {@link UiScaleMath#fit}); 1 when content fits. */
    private static float fit = 1.0f;

    /** Set the fit factor. */
    public static void fit(float f) {
        // Not range-checked. For a non-positive or NaN factor, virtual and toVirtual fall back to
        // window units.
        fit = f;
    }

    /** The window's width in virtual units. */
    public static int width(int screenW) {
        return UiScaleMath.virtual(screenW, factor());
    }

    /** The window's height in virtual units. */
    public static int height(int screenH) {
        return UiScaleMath.virtual(screenH, factor());
    }

    /** A window-pixel coordinate converted to virtual units (mouse feed for hovers/hit tests). */
    public static double mouse(double windowCoord) {
        return UiScaleMath.toVirtual(windowCoord, factor());
    }

    /**
     * Push a pose scaled by the current factor; no scaling at factor 1.
     * Pair with {@link #pop}.
     */
    public static void push(GuiGraphics g) {
        float f = factor();
        // The pose is pushed even at factor 1, so every push needs its pop regardless of scale.
        g.m_280168_().m_85836_();
        if (!UiScaleMath.identity(f)) {
            g.m_280168_().m_85841_(f, f, 1.0f);
        }
    }

    /** Leave the virtual space (pair of {@link #push}). */
    public static void pop(GuiGraphics g) {
        g.m_280168_().m_85849_();
    }

    /** Enable a scissor given virtual pixel bounds, converted to window pixels. */
    public static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        float f = factor();
        // Each corner is rounded separately, so the clip can differ from the exactly scaled rect
        // by a pixel per edge.
        g.m_280588_(UiScaleMath.toWindow(x1, f), UiScaleMath.toWindow(y1, f),
                UiScaleMath.toWindow(x2, f), UiScaleMath.toWindow(y2, f));
    }
}
