/*
 * Draws the loading screen over vanilla LoadingOverlay by overriding its render method. Each frame
 * it works out fade-in and fade-out times, picks an alpha, and eases the reload progress through a
 * Smoothed. It then paints the logo, the bar and the text with depth testing off. Once m_7746_
 * reports true, and any fade-in has run a second, it starts the fade-out, calls onFinish, and
 * passes null to m_91150_ two seconds later. paint and blockBottom are static so other screens can
 * draw or align to the same layout; both must compute the same geometry.
 */
package com.alvidor.client.menu;

import com.alvidor.client.gui.tabs.TabStyle;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * The loading screen drawn in place of vanilla's LoadingOverlay.
 */
@OnlyIn(Dist.CLIENT)
public class KenshiLoadingOverlay extends LoadingOverlay {

    public static final String KEY_RESOURCES = "alvidor.menu.loading.resources";
    public static final String KEY_READY = "alvidor.menu.loading.ready";
    public static final String KEY_PERCENT = "alvidor.menu.loading.percent";

    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private final boolean fadeIn;

    /**
     * Creation time, passed to paint as the animation start.
     */
    private final long born = MenuStyle.now();
    private final Smoothed progress = new Smoothed();

    /**
     * -1 means not started; fadeOutStart is set only once, which keeps the finish step from
     * running twice.
     */
    private long fadeOutStart = -1L;
    private long fadeInStart = -1L;

    public KenshiLoadingOverlay(Minecraft minecraft, ReloadInstance reload,
                                Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        super(minecraft, reload, onFinish, fadeIn);
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
        this.fadeIn = fadeIn;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = MenuStyle.now();
        if (this.fadeIn && this.fadeInStart == -1L) this.fadeInStart = now;
        // Elapsed times in units of 1 s and 0.5 s, or -1 before that phase starts; for example,
        // 1500 ms into the fade-out gives out = 1.5.
        float out = this.fadeOutStart > -1L ? (now - this.fadeOutStart) / 1000.0f : -1.0f;
        float in = this.fadeInStart > -1L ? (now - this.fadeInStart) / 500.0f : -1.0f;
        float alpha;
        // During the second second of the fade-out, the screen beneath is drawn and alpha falls
        // from 1 to 0; out = 1.5 gives alpha 0.5.
        if (out >= 1.0f) {
            if (this.minecraft.f_91080_ != null) {
                this.minecraft.f_91080_.m_88315_(g, 0, 0, partialTick);
            }
            alpha = 1.0f - Mth.m_14036_(out - 1.0f, 0.0f, 1.0f);
        } else if (this.fadeIn) {
            // The screen beneath shows through only during the first 500 ms of the fade-in.
            if (this.minecraft.f_91080_ != null && in < 1.0f) {
                this.minecraft.f_91080_.m_88315_(g, mouseX, mouseY, partialTick);
            }
            // On the first frame in = 0, which gives alpha 0.15; at 200 ms, in = 0.4 gives 0.4.
            alpha = Mth.m_14036_(in, 0.15f, 1.0f);
        } else {
            // Without fade-in and before the second fade-out second, the frame is cleared to
            // opaque near-black and drawn at full alpha.
            clearTo(0xFF0B0906);
            alpha = 1.0f;
        }

        // Once m_7746_ is true the target is forced to 1, so the bar ends at 100% whatever m_7750_
        // last reported.
        float frac = this.progress.approach(
                this.reload.m_7746_()
                        ? 1.0f
                        : Mth.m_14036_(this.reload.m_7750_(), 0.0f, 1.0f));

        // Draw on top of everything without touching the depth buffer.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        try {
            paint(g, this.born, alpha, frac, false, status());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }

        // Reached two seconds after the fade-out began.
        if (out >= 2.0f) {
            this.minecraft.m_91150_(null);
        }
        // With fade-in, the finish step waits until in >= 2, one second after fade-in began, even
        // if the reload ended earlier.
        if (this.fadeOutStart == -1L && this.reload.m_7746_() && (!this.fadeIn || in >= 2.0f)) {
            // Set before the callbacks, so one that throws does not re-enter this block on the
            // next frame.
            this.fadeOutStart = MenuStyle.now();
            try {
                // If m_7748_ throws, onFinish receives the error; if onFinish itself throws on the
                // empty call, it is called a second time with that error.
                this.reload.m_7748_();
                this.onFinish.accept(Optional.empty());
            } catch (Throwable t) {
                this.onFinish.accept(Optional.of(t));
            }
            // Lay out the screen underneath for the current window size.
            if (this.minecraft.f_91080_ != null) {
                this.minecraft.f_91080_.m_6575_(this.minecraft, g.m_280182_(), g.m_280206_());
            }
        }
    }

    private Component status() {
        return Component.m_237115_(this.reload.m_7746_() ? KEY_READY : KEY_RESOURCES);
    }

    /**
     * Draws the loading screen: logo, progress bar, percentage and status line.
     * When {@code busy} is set the bar is indeterminate and the percentage is
     * not shown.
     */
    public static void paint(GuiGraphics g, long born, float alpha, float frac,
                             boolean busy, Component status) {
        float a = MenuStyle.clamp01(alpha);
        // Below 0.004, alpha is treated as invisible and nothing is drawn.
        if (a <= 0.004f) return;

        int w = g.m_280182_();
        int h = g.m_280206_();
        int cx = w / 2;
        MenuStyle.scrim(g, w, h, a);

        int lw = MenuStyle.logoW(w);
        int lh = MenuStyle.logoH(lw);
        // Centres the logo on 42% of the height, never above 8 px; for example, h = 480 and lh =
        // 100 give 202 - 50 = 152.
        int top = Math.max(8, Math.round(h * 0.42f) - lh / 2);
        float shown = MenuStyle.clamp01(frac);
        MenuStyle.drawLogo(g, cx, top, lw, a);
        // The bar is 12 px below the logo and 60% of the logo's width; busy passes -1 as its
        // fraction.
        MenuStyle.bloodBar(g, cx, top + lh + 12, Math.round(lw * 0.6f), busy ? -1.0f : shown, a);

        // Overlay text keeps its own translucency through the scrim.
        RenderSystem.enableBlend();

        Font font = Minecraft.m_91087_().f_91062_;
        int y = top + lh + 22;
        if (!busy) {
            // Rounded to a whole percent; shown = 0.456 gives 46.
            Component pct = Component.m_237110_(KEY_PERCENT, Math.round(shown * 100.0f));
            if (sayable(pct, font)) {
                text(g, font, pct, cx - font.m_92852_(pct) / 2, y, 0xFFC8B478, a);
            }
        }
        // Advances one row even when no percentage is drawn, so the status line stays in the same
        // place.
        y += font.f_92715_ + 4;
        if (sayable(status, font)) {
            text(g, font, status, cx - font.m_92852_(status) / 2, y, 0xFFB0A088, a);
        }
    }

    /** Bottom edge of the block drawn by {@link #paint}, for an outside caller. */
    public static int blockBottom(int w, int h) {
        int lw = MenuStyle.logoW(w);
        int lh = MenuStyle.logoH(lw);
        int top = Math.max(8, Math.round(h * 0.42f) - lh / 2);
        Font font = Minecraft.m_91087_().f_91062_;
        // Repeats paint's geometry: the status row top plus one more row of lineHeight + 4.
        return top + lh + 22 + 2 * (font.f_92715_ + 4);
    }

    /**
     * Whether the text can be shown: not while the font has no real glyphs yet
     * ({@code i} and {@code W} equally wide), and for translatable text only
     * when the current language has the key.
     */
    private static boolean sayable(Component text, Font font) {
        if (text == null || font == null) return false;
        if (font.m_92895_("i") == font.m_92895_("W")) return false;
        if (text.m_214077_() instanceof TranslatableContents t) {
            return Language.m_128107_().m_6722_(t.m_237508_());
        }
        return true;
    }

    private static void text(GuiGraphics g, Font font, Component c, int x, int y, int color, float alpha) {
        // Alpha is mapped to 0-255; under 8 (alpha below about 0.03) the text is skipped.
        int a = Math.round(MenuStyle.clamp01(alpha) * 255.0f);
        if (a < 8) return;
        g.m_280614_(font, c, x, y, TabStyle.alpha(color, a), false);
    }

    private static void clearTo(int argb) {
        // Only the RGB bytes are used; the clear is always opaque.
        GlStateManager._clearColor(
                ((argb >> 16) & 0xFF) / 255.0f,
                ((argb >> 8) & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f,
                1.0f);
        // Only the colour buffer is cleared.
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
    }

    /**
     * Frame-rate independent exponential approach to the progress; the first
     * frame assumes a 16 ms step and longer gaps are capped so the value does
     * not jump straight to the target.
     */
    public static final class Smoothed {
        /**
         * Time constant: over 130 ms of steady frames, the remaining gap shrinks to about 37%.
         */
        private static final double TAU_MS = 130.0;
        private static final long DT_CAP_MS = 200L;

        private float value;
        private long last;

        public float approach(float target) {
            long now = MenuStyle.now();
            // The first call (last == 0) assumes 16 ms, a clock that moved backwards gives 0, and
            // gaps over 200 ms count as 200.
            long dt = this.last == 0L ? 16L : Math.max(0L, Math.min(DT_CAP_MS, now - this.last));
            this.last = now;
            // dt = 16 gives k ≈ 0.116, so from 0 toward 1 the first value is about 0.116; dt = 200
            // gives k ≈ 0.785.
            float k = 1.0f - (float) Math.exp(-dt / TAU_MS);
            this.value = Mth.m_14036_(this.value + (MenuStyle.clamp01(target) - this.value) * k, 0.0f, 1.0f);
            return this.value;
        }

        /**
         * Restores the first-call state, so the next approach starts from 0 with a 16 ms step.
         */
        public void reset() {
            this.value = 0.0f;
            this.last = 0L;
        }
    }
}
