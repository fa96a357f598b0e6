package com.alvidor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The HUD/GUI virtual resolution.
 *
 * <p>The factor is <b>proportional to the reported Minecraft GUI scale</b>:
 * {@code factor = 2 / guiScale}, times an extra fit shrink. GUI scale 2 is
 * full size; 4 is half; 6 is a third. The math lives in {@link UiScaleMath}.
 */
@OnlyIn(Dist.CLIENT)
public final class UiScale {
    private UiScale() {}

    /**
     * Current scale factor: {@code 2 / guiScale} times the fit shrink, or the
     * fit shrink alone while there is no window. Computed live so a scale
     * change is reflected immediately.
     */
    public static float factor() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client or window, the GUI-scale part counts as 1 and only fit applies.
        if (mc == null || mc.m_91268_() == null) return fit;
        // GUI scale 4 with fit 0.8 gives 0.5 * 0.8 = 0.4.
        return UiScaleMath.factor(mc.m_91268_().m_85449_()) * fit;
    }

    // ---------- fit shrink ----------

    /** Extra shrink applied on top of the GUI-scale factor (1 = none). */
    private static float fit = 1.0f;

    public static void fit(float f) {
        // The value is stored unclamped and applies to every later factor() call until it is set
        // again.
        fit = f;
    }

    // ---------- coordinate conversion ----------

    /** A screen extent divided by the factor, rounded, at least 1. */
    public static int width(int screenW) {
        return UiScaleMath.virtual(screenW, factor());
    }

    /** Same on the height axis. */
    public static int height(int screenH) {
        return UiScaleMath.virtual(screenH, factor());
    }

    /** A window-space mouse coordinate into virtual space. */
    public static double mouse(double windowCoord) {
        return UiScaleMath.toVirtual(windowCoord, factor());
    }

    /**
     * Pushes the pose and scales everything drawn from {@code g} by the factor
     * until the matching {@link #pop}; the scale is skipped at identity.
     */
    public static void push(GuiGraphics g) {
        float f = factor();
        // The pose is pushed even at identity, so each pop always matches exactly one push.
        g.m_280168_().m_85836_();
        if (!UiScaleMath.identity(f)) {
            g.m_280168_().m_85841_(f, f, 1f);
        }
    }

    /** Closes the frame opened by {@link #push}. */
    public static void pop(GuiGraphics g) {
        g.m_280168_().m_85849_();
    }

    /**
     * A scissor rect in VIRTUAL coordinates, converted to the unscaled
     * coordinates the scissor expects, so it lines up with the scaled content
     * it clips.
     */
    public static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        float f = factor();
        // Multiplying by the same factor that push scales by keeps the clip edges on the drawn
        // content. At factor 0.5, virtual 200 becomes 100.
        g.m_280588_(UiScaleMath.toWindow(x1, f), UiScaleMath.toWindow(y1, f),
                UiScaleMath.toWindow(x2, f), UiScaleMath.toWindow(y2, f));
    }
}
