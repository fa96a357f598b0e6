package com.alvidor.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base screen that lays its content out on a fixed logical ("design") canvas and
 * scales it as a whole to fit the real screen (see {@link UiScaleMath}), without
 * touching the global Minecraft GUI scale.
 *
 * <p>Subclasses place their widgets in {@link #layout()} and draw in
 * {@link #renderContent}. The fit factor is chosen against both axes, taking the
 * smaller one and clamping it to {@link #MIN_FIT}.
 *
 * <p><b>Input:</b> mouse coordinates are converted into design-space units via
 * {@link UiScale#mouse} before every one of the {@code on*} callbacks is called.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ScaledScreen extends Screen {

    protected ScaledScreen(Component title) {
        super(title);
    }

    /** The logical-canvas width this screen is designed against, in design (unscaled) units. */
    protected int designWidth() { return 0; }

    /** The logical-canvas height this screen is designed against, in design (unscaled) units. */
    protected int designHeight() { return 0; }

    /**
     * Place this screen's widgets in design units. While this runs, {@code width}/{@code height}
     * hold the screen size already scaled by the current fit factor.
     */
    protected abstract void layout();

    protected final void m_7856_() {
        // Keep the real size: both fields are overwritten below and must be recomputed from it,
        // not from an already-scaled value.
        int realW = this.f_96543_, realH = this.f_96544_;
        // Measure at fit 1 so the budget does not depend on whatever fit a previous screen or call
        // left in the shared UiScale state.
        UiScale.fit(1f);
        int w0 = UiScale.width(realW), h0 = UiScale.height(realH);
        // While designWidth() and designHeight() are queried just below, the fields hold the
        // unit-fit size.
        f_96543_ = w0;
        f_96544_ = h0;
        // Budget both axes and take the binding (smaller) fit factor, so the design fits
        // on either a wide or a tall/narrow screen.
        fit = Math.min(UiScaleMath.fit(w0, designWidth(), MIN_FIT),
                       UiScaleMath.fit(h0, designHeight(), MIN_FIT));
        // The fit is applied only for the duration of layout(); the finally resets it to 1 even if
        // layout() throws, so no other screen draws with this screen's fit.
        UiScale.fit(fit);
        try {
            f_96543_ = UiScale.width(realW); // the width the design is laid out against under this fit
            f_96544_ = UiScale.height(realH);
            layout();
        } finally {
            UiScale.fit(1f);
        }
    }

    /**
     * Stays 1 until init has run; every render and input callback re-applies it and then restores
     * 1.
     */
    private float fit = 1f;
    /** "Not too small to read" floor for the design-to-screen fit factor — see {@link #m_7856_()}. */
    private static final float MIN_FIT = 0.55f;

    @Override
    public final void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        UiScale.fit(fit);
        try {
            UiScale.push(g);
            // The int cast truncates the design-space mouse position toward zero.
            renderContent(g, (int) UiScale.mouse(mx), (int) UiScale.mouse(my), partialTick);
            UiScale.pop(g);
        } finally {
            UiScale.fit(1f);
        }
    }

    /**
     * Replaces {@code m_88315_} — draw this screen's content in the same design units {@link #layout()}
     * placed everything in. Mouse coordinates arrive already converted into design-space units.
     */
    protected abstract void renderContent(GuiGraphics g, int mx, int my, float partialTick);

    @Override
    public final boolean m_6375_(double mx, double my, int btn) {
        UiScale.fit(fit);
        try {
            return onClick(UiScale.mouse(mx), UiScale.mouse(my), btn);
        } finally {
            UiScale.fit(1f);
        }
    }

    @Override
    public final boolean m_6348_(double mx, double my, int btn) {
        UiScale.fit(fit);
        try {
            return onRelease(UiScale.mouse(mx), UiScale.mouse(my), btn);
        } finally {
            UiScale.fit(1f);
        }
    }

    @Override
    public final boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        UiScale.fit(fit);
        try {
            // Deltas are converted too, so a drag of 10 real units at factor 2 arrives as 5 design
            // units.
            float f = UiScale.factor();
            return onDrag(UiScale.mouse(mx), UiScale.mouse(my), btn, dx / f, dy / f);
        } finally {
            UiScale.fit(1f);
        }
    }

    @Override
    public final boolean m_6050_(double mx, double my, double delta) {
        UiScale.fit(fit);
        try {
            return onScroll(UiScale.mouse(mx), UiScale.mouse(my), delta);
        } finally {
            UiScale.fit(1f);
        }
    }

    /** Calls the vanilla {@code m_88315_} directly, without the design-space scaling. */
    protected final void renderVanilla(GuiGraphics g, int mx, int my, float partialTick) {
        // Mouse values pass through unchanged, and any fit active at the call site stays in
        // effect.
        super.m_88315_(g, mx, my, partialTick);
    }

    /** {@link #renderVanilla}'s counterpart for {@code m_6375_}. */
    protected final boolean clickVanilla(double mx, double my, int btn) {
        return super.m_6375_(mx, my, btn);
    }

    /** {@link #renderVanilla}'s counterpart for {@code m_6348_}. */
    protected final boolean releaseVanilla(double mx, double my, int btn) {
        return super.m_6348_(mx, my, btn);
    }

    /** {@link #renderVanilla}'s counterpart for {@code m_7979_}. */
    protected final boolean dragVanilla(double mx, double my, int btn, double dx, double dy) {
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    /** {@link #renderVanilla}'s counterpart for {@code m_6050_}. */
    protected final boolean scrollVanilla(double mx, double my, double delta) {
        return super.m_6050_(mx, my, delta);
    }

    /** Replaces {@code m_6375_} with mouse already converted into design-space units. */
    protected boolean onClick(double mx, double my, int btn) { return super.m_6375_(mx, my, btn); }

    /** Replaces {@code m_6348_} with mouse already converted into design-space units. */
    protected boolean onRelease(double mx, double my, int btn) { return super.m_6348_(mx, my, btn); }

    /**
     * Replaces {@code m_7979_} — receives mouse already converted into design-space units, and
     * {@code dx}/{@code dy} already divided by {@link UiScale#factor()}.
     */
    protected boolean onDrag(double mx, double my, int btn, double dx, double dy) {
        // Vanilla handlers receive design-space values, which match where layout() placed the
        // widgets.
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    /** Replaces {@code m_6050_} with mouse already converted into design-space units. */
    protected boolean onScroll(double mx, double my, double delta) { return super.m_6050_(mx, my, delta); }

    /** Scissor for a design-space rectangle — see {@link UiScale#scissor}. */
    protected static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        UiScale.scissor(g, x1, y1, x2, y2);
    }
}
