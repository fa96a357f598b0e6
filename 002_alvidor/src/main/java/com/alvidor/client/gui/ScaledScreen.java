package com.alvidor.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A screen that is laid out, drawn and hit-tested in a design space.
 *
 * <p>{@link #fit} is the smaller of the width and height fits of the window
 * against {@code designWidth/Height}, never below {@link #MIN_FIT}. Layout,
 * drawing and every input event run with {@link UiScale} set to that fit, and
 * it is reset to 1 afterwards so it never leaks into other screens.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ScaledScreen extends Screen {
    protected ScaledScreen(Component title) { super(title); }

    /** The size this screen is designed at; 0 by default. */
    protected int designWidth()  { return 0; }
    protected int designHeight() { return 0; }

    /** Lowest fit allowed. */
    private static final float MIN_FIT = 0.55f;

    /** Scale used while laying out, drawing and handling input; set in init. */
    private float fit = 1f;

    /** Position every element for the current width and height. Called from
     *  init with {@link #fit} applied. */
    protected abstract void layout();

    @Override
    protected final void m_7856_() {
        // Measure at scale 1 from the real size.
        int realW = f_96543_, realH = f_96544_;
        // The window size is measured with scale 1 so the fit is based on the real size.
        UiScale.fit(1f);
        int w0 = UiScale.width(realW), h0 = UiScale.height(realH);
        // After init, the width and height fields hold the scaled size. realW and realH are kept
        // because the second pass must start from the real size again.
        f_96543_ = w0; f_96544_ = h0;
        int dw = designWidth(), dh = designHeight();
        // Width and height share one fit so the panel keeps its aspect.
        fit = Math.min(UiScaleMath.fit(w0, dw, MIN_FIT), UiScaleMath.fit(h0, dh, MIN_FIT));
        UiScale.fit(fit);
        try {
            // Size in the fitted design space.
            f_96543_ = UiScale.width(realW); f_96544_ = UiScale.height(realH);
            layout();
        } finally {
            UiScale.fit(1f);                     // never leak into other screens
        }
    }

    /** Draw the content. The mouse position is already in design space, so
     *  hit-tests match the drawn geometry. */
    protected abstract void renderContent(GuiGraphics g, int mx, int my, float pt);

    @Override
    public final void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiScale.fit(fit);
        try {
            UiScale.push(g);
            // The mouse is converted before it is passed on, so hit-tests in renderContent use the
            // drawn coordinates.
            renderContent(g, (int) UiScale.mouse(mx), (int) UiScale.mouse(my), pt);
            UiScale.pop(g);
        } finally {
            UiScale.fit(1f);
        }
    }

    /** Vanilla screen rendering (widgets). */
    protected final void renderVanilla(GuiGraphics g, int mx, int my, float pt) {
        // Subclasses call this from inside renderContent, so widgets are drawn under the same fit
        // and transform.
        super.m_88315_(g, mx, my, pt);
    }

    // -- input: the design-space click that matches the design-space draw -----

    @Override
    public final boolean m_6375_(double mx, double my, int btn) {
        UiScale.fit(fit);
        // Every input handler sets the same fit as drawing and resets it to 1 in finally, even
        // when the handler throws.
        try { return onClick(UiScale.mouse(mx), UiScale.mouse(my), btn); }
        finally { UiScale.fit(1f); }
    }

    /** Vanilla click and scroll handling, for subclasses that override onClick/onScroll. */
    protected final boolean clickVanilla(double m, double mm, int btn) { return super.m_6375_(m, mm, btn); }

    protected final boolean scrollVanilla(double m, double mm, double d) { return super.m_6050_(m, mm, d); }

    /** Design-space input. Defaults to vanilla handling; override to do your
     *  own hit-tests in design coordinates. */
    protected boolean onClick(double mx, double my, int btn) { return super.m_6375_(mx, my, btn); }
    protected boolean onRelease(double mx, double my, int btn) { return super.m_6348_(mx, my, btn); }
    protected boolean onDrag(double mx, double my, int btn, double dx, double dy) { return super.m_7979_(mx, my, btn, dx, dy); }
    protected boolean onScroll(double mx, double my, double delta) { return super.m_6050_(mx, my, delta); }

    @Override
    public final boolean m_6348_(double mx, double my, int btn) {
        UiScale.fit(fit);
        try { return onRelease(UiScale.mouse(mx), UiScale.mouse(my), btn); }
        finally { UiScale.fit(1f); }
    }

    @Override
    public final boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        UiScale.fit(fit);
        try {
            float f = UiScale.factor();
            // Drag deltas are divided by the factor so they are in design units. For example, a
            // factor of 2 turns a 10-pixel drag into 5.
            return onDrag(UiScale.mouse(mx), UiScale.mouse(my), btn, dx / f, dy / f);
        } finally { UiScale.fit(1f); }
    }

    @Override
    public final boolean m_6050_(double mx, double my, double delta) {
        UiScale.fit(fit);
        // Only the position is converted. The wheel delta is not a distance and passes through
        // unchanged.
        try { return onScroll(UiScale.mouse(mx), UiScale.mouse(my), delta); }
        finally { UiScale.fit(1f); }
    }

    // -- scissor --------------------------------------------------------------

    // Design-space scissor rectangle; UiScale converts it for Minecraft's
    // real-pixel scissor stack.
    protected static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Coordinates are given in design space, and UiScale maps them to the real-pixel scissor.
        UiScale.scissor(g, x1, y1, x2, y2);
    }
}
