package com.alvidor.client.menu;

import com.alvidor.client.gui.tabs.TabStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Style partag&#233; du menu principal : palette, logo, animations
 * d'apparition et primitives de rendu (fond, voile, barre, r&#232;gle).
 */
public final class MenuStyle {

    private MenuStyle() {
    }

    // ---- rendu du logo (assets/alvidor/textures/gui/menu/logo.png) ----
    public static final ResourceLocation LOGO =
            new ResourceLocation("alvidor", "textures/gui/menu/logo.png");
    public static final int LOGO_W = 360;
    public static final int LOGO_H = 124;

    // ---- animation d'apparition -----------------------------------------
    public static final int FADE_MS = 320;
    public static final int STAGGER_MS = 55;

    public static long now() {
        // Wall-clock time, so the animations follow real milliseconds and not ticks or frame
        // count.
        return System.currentTimeMillis();
    }

    /** Temps &#233;coul&#233; depuis {@code since} (ms). */
    public static long since(long since) {
        return now() - since;
    }

    /** Progression lin&#233;aire 0..1 sur {@code dur} ms &#224; partir de {@code since}+{@code delay}. */
    public static float phase(long since, int delay, int dur) {
        // For example, phase(born, 110, 320) gives 0 until 110 ms, 0.5 at 270 ms and 1 from 430 ms
        // on.
        long e = since(since) - delay;
        if (e <= 0) return 0f;
        if (e >= dur) return 1f;
        return (float) e / dur;
    }

    /** Interpolation ease-out cubique. */
    public static float easeOut(float t) {
        float p = 1f - clamp01(t);
        // Fast start, slow finish: t = 0.5 gives p = 0.5 and a result of 1 - 0.125 = 0.875.
        return 1f - p * p * p;
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ---- palette ---------------------------------------------------------
    /** Encre de fond opaque. */
    public static final int INK = 0xFF0B0906;
    private static final int BLOOD_BAR = 0xFF8E1A14;

    // ---- primitives de rendu --------------------------------------------

    /**
     * Fond plein encre + vignette d&#233;grad&#233;e en haut et en bas.
     */
    public static void backdrop(GuiGraphics g, int w, int h) {
        g.m_280509_(0, 0, w, h, INK);
        vignette(g, w, h);
    }

    /**
     * Voile encre d'opacit&#233; {@code strength} (0..1) + vignette.
     */
    public static void scrim(GuiGraphics g, int w, int h, float strength) {
        // Strength 0.5 gives a = 128 and the colour 0x800B0906, which has the same RGB as INK.
        int a = Math.round(clamp01(strength) * 0xFF);
        g.m_280509_(0, 0, w, h, (a << 24) | 0x0B0906);
        vignette(g, w, h);
    }

    private static void vignette(GuiGraphics g, int w, int h) {
        // d&#233;grad&#233;s sombres en haut et en bas
        int band = Math.max(24, h / 6);
        g.m_280024_(0, 0, w, band, 0xB0000000, 0x00000000);
        g.m_280024_(0, h - band, w, h, 0x00000000, 0xC0000000);
    }

    public static int logoW(int screenW) {
        // ~50 % de la largeur d'&#233;cran, arrondi &#224; un multiple entier de la
        // texture en pixels physiques
        double gs = net.minecraft.client.Minecraft.m_91087_()
                .m_91268_().m_85449_();
        // k is a whole number of texture widths in physical pixels, at least 1. With screenW 854
        // and scale 2: 854 * 2 * 0.5 / 360 = 2.37, so k = 2 and the logo is 360 GUI px wide.
        int k = Math.max(1, (int) (screenW * gs * 0.50 / LOGO_W));
        return (int) Math.round(LOGO_W * k / gs);
    }

    /** Hauteur proportionnelle du logo pour une largeur donn&#233;e. */
    public static int logoH(int logoW) {
        // Keeps the 360:124 ratio; width 180 gives 62. Never below 1.
        return Math.max(1, Math.round(logoW * (float) LOGO_H / LOGO_W));
    }

    /**
     * Dessine le logo centr&#233; horizontalement, son coin haut &#224; {@code y}.
     * @return hauteur r&#233;elle dessin&#233;e (pour positionner le contenu dessous).
     */
    public static int drawLogo(GuiGraphics g, int cx, int y, int w, float alpha) {
        int h = logoH(w);
        float a = clamp01(alpha);
        // The height is returned even while invisible, so content laid out below does not jump
        // during the fade.
        if (a <= 0.001f) return h;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, a);
        // The whole 360x124 texture is scaled to w x h.
        g.m_280411_(LOGO, cx - w / 2, y, w, h, 0, 0, LOGO_W, LOGO_H, LOGO_W, LOGO_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        return h;
    }

    /**
     * Barre de progression : piste sombre + remplissage sang proportionnel
     * &#224; {@code progress}, fondue dans {@code a}.
     */
    public static void bloodBar(GuiGraphics g, int cx, int y, int w,
                                float progress, float a) {
        int aa = Math.round(clamp01(a) * 255f);
        // Below alpha 8 the bar is skipped entirely.
        if (aa < 8) return;
        int x0 = cx - w / 2, x1 = x0 + w;
        g.m_280509_(x0, y, x1, y + 3, TabStyle.alpha(0xFF0E0A04, aa));
        if (progress <= 0f) return;
        // With w = 200 and progress 0.25 the fill is 50 px; progress above 1 fills only w.
        int fw = Math.round(w * clamp01(progress));
        g.m_280509_(x0, y, x0 + fw, y + 3, TabStyle.alpha(BLOOD_BAR, aa));
    }

    /** R&#232;gle de cuivre &#233;vanescente centr&#233;e sur {@code cx} (fondu aux bouts). */
    public static void rule(GuiGraphics g, int cx, int y, int halfW, float a) {
        int w = halfW;
        if (w <= 1) return;
        // Alpha is capped at 200, so the rule is never fully opaque.
        int aa = Math.round(clamp01(a) * 200f);
        int col = TabStyle.alpha(0xFF7A6448, aa);
        // The same colour at alpha 0 at each end fades the rule out toward its tips.
        for (int i = 0; i < w; i++) {
            int c = (Math.round(aa * (float) i / w) << 24) | (col & 0x00FFFFFF);
            g.m_280509_(cx - w + i, y, cx - w + i + 1, y + 1, c);
            g.m_280509_(cx + w - i - 1, y, cx + w - i, y + 1, c);
        }
    }
}
