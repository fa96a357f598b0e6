package com.alvidor.client.gui;

import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Stealth overlay while sneaking: a cool screen dim and edge vignette, threat
 * ticks on a ring around the crosshair, and a small eye with a caption above it
 * showing the stealth state.
 */
public final class StealthEyeHud {

    private StealthEyeHud() {}

    /** Cross-thread slot, written from the network side. */
    private static volatile byte state = 0;
    /**
     * The whole list is swapped at once; readers copy the reference first to work on one snapshot.
     */
    private static volatile List<int[]> threats = List.of();

    /**
     * The two fields are written separately, so a reader can briefly pair a new state with old
     * threats.
     */
    public static void accept(byte s, List<int[]> t) { state = s; threats = t; }

    /** Live threat rows (entityId, attitudeCode, level). */
    public static List<int[]> threats() { return threats; }

    /** 0 hidden .. 1 fully shown, eased in and out with sneaking. */
    public static float ease() { return ease; }

    /**
     * Both layers advance this each frame; the second call in a frame sees a near-zero dt, so ease
     * doesn't double-step.
     */
    private static float ease = 0f;
    private static long lastFrameMs = 0;
    private static final float EASE_IN_MS = 420f;
    private static final float EASE_OUT_MS = 260f;

    private static final int C_ALARM = 0xFFBE404A;
    private static final int C_GOLD = 0xFFBEB840;
    private static final int C_MUTE = 0x000E1418; // cool near-black, alpha applied per pass

    /** Screen layer: the dim, the edge vignette and the threat ring. */
    public static void renderScreen(ForgeGui gui,
                                    GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        boolean sneaking = HudEditContext.active() || mc.f_91074_.m_6144_();
        advanceEase(sneaking);
        if (ease <= 0.001f) return;

        drawMute(g, sw, sh);
        drawVignette(g, sw, sh);
        drawThreatRing(g, mc, sw, sh);
    }

    /** Eye layer: the state eye and its caption; the editor preview shows state 1. */
    public static void renderEye(ForgeGui gui,
                                 GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        boolean preview = HudEditContext.active();
        advanceEase(preview || mc.f_91074_.m_6144_());
        if (ease <= 0.001f) return;
        drawEye(g, preview ? 1 : state, sw, sh);
        drawCaption(g, mc, sw, sh);
    }

    private static void advanceEase(boolean sneaking) {
        long now = Util.m_137550_();
        // The first frame assumes 16 ms; gaps are capped at 120 ms so a stall can't jump the fade.
        // A 16 ms frame eases in by 16/420, about 0.038.
        float dt = lastFrameMs == 0 ? 16f
                : Math.min(120f, now - lastFrameMs);
        lastFrameMs = now;
        float step = dt / (sneaking ? EASE_IN_MS : EASE_OUT_MS);
        ease = Math.max(0f, Math.min(1f, ease + (sneaking ? step : -step)));
    }

    /** Pass 1: a cool dim over the whole screen. */
    private static void drawMute(GuiGraphics g, int sw, int sh) {
        // Full ease gives alpha 58, half gives 29.
        int a = (int) (58f * ease);
        if (a <= 0) return;
        // C_MUTE carries zero alpha, so the computed alpha is ORed into the top byte.
        g.m_280509_(0, 0, sw, sh, (a << 24) | C_MUTE);
    }

    /** Pass 2: a darkening edge — gradient bands top and bottom, and a
     *  column-by-column fade in from the left and right edges. */
    private static void drawVignette(GuiGraphics g, int sw, int sh) {
        int a = (int) (120f * ease);
        if (a <= 0) return;

        int edge = (a << 24) | C_MUTE;
        // Zero-alpha same hue, so the gradient fades to nothing rather than to black.
        int clear = C_MUTE;
        // Bands are at least 24 px or a quarter of the screen.
        int bandY = Math.max(24, sh / 4);
        int bandX = Math.max(24, sw / 4);
        g.m_280024_(0, 0, sw, bandY, edge, clear);
        g.m_280024_(0, sh - bandY, sw, sh, clear, edge);
        for (int i = 0; i < bandX; i++) {
            // Alpha falls linearly from the edge inward, e.g. a = 120 and bandX = 80 give 60 at
            // column 40.
            int k = (int) (a * (1f - i / (float) bandX));
            if (k > 0) {
                int col = (k << 24) | C_MUTE;
                g.m_280509_(i, 0, i + 1, sh, col);
                g.m_280509_(sw - i - 1, 0, sw - i, sh, col);
            }
        }
    }

    /** Pass 3: per-threat direction ticks on a ring around the screen centre;
     *  straight ahead is the top of the ring. */
    private static void drawThreatRing(GuiGraphics g, Minecraft mc, int sw, int sh) {
        List<int[]> list = threats;
        if (list.isEmpty()) return;
        int cx = sw / 2, cy = sh / 2;
        // The radius is 30% of the shorter screen side.
        int radius = (int) (Math.min(sw, sh) * 0.3);
        // Yaw + 90° turns Minecraft's yaw into the facing angle in the x/z plane.
        double camera = Math.toRadians(mc.f_91074_.m_146908_() + 90.0);
        for (int[] t : list) {
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(t[0]);
            if (e == null) continue;
            double world = Math.atan2(e.m_20189_() - mc.f_91074_.m_20189_(),
                                      e.m_20185_() - mc.f_91074_.m_20185_());
            // rel 0 is straight ahead; since y subtracts the cosine, that lands at the top of the
            // ring.
            double rel = world - camera;
            int lvl = t[2];
            if (lvl <= 0) continue;
            int col = lvl >= 2 ? C_ALARM : C_GOLD;
            // Alpha is 90, 160 or 215 by level, scaled by ease; very faint ticks are skipped.
            int alpha = (int) ((lvl == 1 ? 90 : lvl == 2 ? 160 : 215) * ease);
            if (alpha <= 4) continue;
            int span = lvl == 1 ? 5 : lvl == 2 ? 9 : 12;
            int thick = lvl >= 3 ? 3 : 2;
            // One dot per degree on each side, e.g. level 1 draws 11 dots across ±5°.
            for (int d = -span; d <= span; d++) {
                double a = rel + Math.toRadians(d);
                int x = cx + (int) Math.round(Math.sin(a) * radius);
                int y = cy - (int) Math.round(Math.cos(a) * radius);
                g.m_280509_(x, y, x + thick, y + thick, (alpha << 24) | (col & 0xFFFFFF));
            }
        }
    }

    /** Caption above the crosshair naming the worst threat level. */
    private static void drawCaption(GuiGraphics g, Minecraft mc, int sw, int sh) {
        int worst = 0;
        // Counts every threat row, even those whose entity isn't loaded on this client.
        for (int[] t : threats) worst = Math.max(worst, t[2]);
        String text;
        int col;
        if (worst >= 2) { text = I18n.m_118938_("alvidor.hud.stealth.seen", new Object[0]); col = C_ALARM; }
        else if (worst == 1) { text = I18n.m_118938_("alvidor.hud.stealth.risky", new Object[0]); col = C_GOLD; }
        else { text = I18n.m_118938_("alvidor.hud.stealth.clear", new Object[0]); col = Tok.EYE_HIDDEN; }
        int a = (int) (215f * ease);
        if (a <= 6) return;
        int w = mc.f_91062_.m_92895_(text);
        Ui.textLit(g, text, sw / 2 - w / 2, sh / 2 - 28, (a << 24) | (col & 0xFFFFFF));
    }

    /** The eye: a 16×8 oval above the crosshair. State 0 is a thin slit, 1 a
     *  half-open lid, 2 wide open; the lid is tinted by state and an iris shows
     *  from state 1 up. */
    private static void drawEye(GuiGraphics g, int s, int sw, int sh) {
        int cx = sw / 2, cy = sh / 2 - 18;
        HudPos.reportRect("stealth_eye", cx - 8, cy - 4, 16, 8);
        // Alpha scales with ease; lid and iris colours keep only their RGB.
        int alpha = (int) (255f * ease) << 24;
        int stateCol = s == 2 ? C_ALARM : (s == 1 ? C_GOLD : Tok.EYE_HIDDEN);
        int lid = alpha | (stateCol & 0xFFFFFF);
        int iris = alpha | 0xF2E8CC;
        final int w = 16;

        // Lid: one column per pixel, height from a half-ellipse profile.
        for (int i = 0; i < w; i++) {
            // t runs -1 to 1 across the 16 columns; half = round(sqrt(1 - t²)*4), 0 at the ends
            // and 4 in the middle.
            double t = (i / (double) (w - 1)) * 2 - 1;
            int half = (int) Math.round(Math.sqrt(Math.max(0, 1 - t * t)) * 4);
            int x = cx - w / 2 + i;
            if (s == 0) { // thin slit
                g.m_280509_(x, cy, x + 1, cy + 1, lid);
            } else if (s == 1) { // half open
                // The half-open lid uses half the profile height.
                g.m_280509_(x, cy - half / 2, x + 1, cy + half / 2 + 1, lid);
            } else { // wide open
                g.m_280509_(x, cy - half, x + 1, cy + half + 1, lid);
            }
        }
        // iris
        if (s >= 1) {
            // The iris is a 2×2 square at state 1 and 4×4 at state 2.
            int r = s == 2 ? 2 : 1;
            g.m_280509_(cx - r, cy - r, cx + r, cy + r, iris);
        }
    }

}
