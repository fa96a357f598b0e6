package com.alvidor.client.gui;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The sneak indicator: a screen mute, a vignette, a threat ring, a caption,
 * and the eye itself. Rendered on two layers — the screen effects in
 * {@link #renderScreen}, the eye and its caption in {@link #renderEye}.
 */
public final class StealthEyeHud {

    private StealthEyeHud() {}

    /** 0 = closed (safe), 1 = half (eyes on you), 2 = open (seen). */
    private static volatile byte state = 0;
    /** Who the server says is watching, for the ring and the caption. */
    private static volatile List<int[]> threats = List.of();

    public static void accept(byte s, List<int[]> t) {
        state = s;
        threats = t;
    }

    /**
     * Clears the watcher list along with setting the state.
     */
    public static void setState(byte s) {
        accept(s, List.of());
    }

    /** The watchers the server last reported, paired with {@link #state}. */
    public static List<int[]> threats() {
        return threats;
    }

    /** The current eased presence, 0..1. */
    public static float ease() {
        return ease;
    }

    /** 0 while the player is out, 1 while fully sneaking — eased both ways. */
    private static float ease = 0f;
    private static long lastFrameMs = 0;

    /** How fast the warning fades in. */
    private static final float EASE_IN_MS = 420f;
    /** How fast it fades out — quicker, so standing back up never drags. */
    private static final float EASE_OUT_MS = 260f;

    private static final int C_LID = 0xFFC8B478;   // eyelid — warm bone
    private static final int C_IRIS = 0xFFF0E0A0; // pale gold: watched, not yet caught
    private static final int C_ALARM = 0xFFE04430; // seen
    private static final int C_GOLD = 0xFFE7A83C;
    private static final int C_MUTE = 0x000E1418;  // the vignette's tint (no alpha)

    /**
     * Screen effects only — the mute, the vignette and the threat ring.
     * The eye and its caption are {@link #renderEye}.
     */
    public static void renderScreen(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The layout editor always previews it
        boolean sneaking = HudEditContext.active() || mc.f_91074_.m_6144_();
        // Both render methods call advanceEase each frame. The second call sees only the small
        // time since the first, so together they advance the fade by roughly the frame's real
        // elapsed time, not double.
        advanceEase(sneaking);
        // A fade below 0.001 counts as gone and draws nothing.
        if (ease <= 0.001f) return;

        drawMute(g, sw, sh);
        drawVignette(g, sw, sh);
        drawThreatRing(g, mc, sw, sh);
    }

    /** The eye itself and its caption. */
    public static void renderEye(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        boolean preview = HudEditContext.active();
        advanceEase(preview || mc.f_91074_.m_6144_());
        if (ease <= 0.001f) return;

        // The layout preview always shows the half-open eye, whatever the server state is.
        drawEye(g, preview ? 1 : state, sw, sh);
        drawCaption(g, mc, sw, sh);
    }

    private static void advanceEase(boolean sneaking) {
        // Wall-clock time, so the fade does not depend on partialTick
        long now = Util.m_137550_();
        // The first call assumes 16 ms. Longer gaps are capped at 120 ms so a pause cannot jump
        // the fade. A full fade-in takes 420 ms and a full fade-out 260 ms.
        float dt = lastFrameMs == 0L ? 16f : Math.min(120f, now - lastFrameMs);
        lastFrameMs = now;
        float step = dt / (sneaking ? EASE_IN_MS : EASE_OUT_MS);
        ease = Math.max(0f, Math.min(1f, ease + (sneaking ? step : -step)));
    }

    /** The whole screen goes slightly mute while sneaking. */
    private static void drawMute(GuiGraphics g, int sw, int sh) {
        int a = (int) (58f * ease);
        if (a <= 0) return;
        // C_MUTE carries zero alpha, so OR-ing in a << 24 sets the alpha. At full ease that is 58
        // of 255.
        g.m_280509_(0, 0, sw, sh, (a << 24) | C_MUTE);
    }

    /** A static dark frame around the screen edges. */
    private static void drawVignette(GuiGraphics g, int sw, int sh) {
        int a = (int) (120f * ease);
        if (a <= 0) return;
        int strong = (a << 24) | C_MUTE;

        // Each band is a quarter of the screen, but never under 24 px.
        int bandY = Math.max(24, sh / 4);
        int bandX = Math.max(24, sw / 4);
        // top + bottom: the centre row stays clear
        g.m_280024_(0, 0, sw, bandY, strong, C_MUTE);
        g.m_280024_(0, sh - bandY, sw, sh, C_MUTE, strong);
        // left + right
        for (int i = 0; i < bandX; i++) {
            // Alpha falls linearly from a at the edge to 0 at bandX. For example, a 120 and bandX
            // 100 give 60 at column 50. The loop stops once it reaches 0.
            int k = (int) (a * (1f - (float) i / bandX));
            if (k <= 0) break;
            int col = (k << 24) | C_MUTE;
            g.m_280509_(i, 0, i + 1, sh, col);
            g.m_280509_(sw - i - 1, 0, sw - i, sh, col);
        }
    }

    /**
     * The threat ring: one arc per watcher, placed by where they stand relative to
     * the player's facing, wider and thicker as their awareness grows.
     */
    private static void drawThreatRing(GuiGraphics g, Minecraft mc, int sw, int sh) {
        List<int[]> list = threats;
        if (list.isEmpty()) return;
        int cx = sw / 2, cy = sh / 2;
        // The radius is 30% of the shorter screen side.
        int radius = (int) (Math.min(sw, sh) * 0.30);
        // bearing of each watcher is measured relative to the player's yaw
        double camera = Math.toRadians(mc.f_91074_.m_146908_() + 90.0);

        for (int[] t : list) {
            // Watchers the client world cannot resolve are skipped.
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(t[0]);
            if (e == null) continue;
            double world = Math.atan2(e.m_20189_() - mc.f_91074_.m_20189_(),
                                      e.m_20185_() - mc.f_91074_.m_20185_());
            double rel = world - camera;
            int lvl = t[2];
            // Level 0 draws nothing; 1 is faint gold; 2 and up are red; 3 and up are thicker.
            if (lvl <= 0) continue;
            int col = lvl >= 2 ? C_ALARM : C_GOLD;
            int alpha = (int) ((lvl == 1 ? 90 : lvl == 2 ? 160 : 215) * ease);
            if (alpha <= 4) continue;
            int span = lvl == 1 ? 5 : lvl == 2 ? 9 : 12;   // degrees each side of the bearing
            int thick = lvl >= 3 ? 3 : 2;
            // One square per degree: 11, 19 or 25 squares per arc.
            for (int d = -span; d <= span; d++) {
                double a = rel + Math.toRadians(d);
                int x = cx + (int) Math.round(Math.sin(a) * radius);
                int y = cy - (int) Math.round(Math.cos(a) * radius);
                g.m_280509_(x, y, x + thick, y + thick, (alpha << 24) | (col & 0xFFFFFF));
            }
        }
    }

    /** The stealth state text, above the eye. Colour tracks the worst watcher. */
    private static void drawCaption(GuiGraphics g, Minecraft mc, int sw, int sh) {
        int worst = 0;
        // The caption follows the worst level in threats, not the state field; an empty list reads
        // as clear.
        for (int[] t : threats) worst = Math.max(worst, t[2]);
        String text;
        int col;
        if (worst >= 2) {
            text = I18n.m_118938_("alvidor.hud.stealth.seen");
            col = C_ALARM;
        } else if (worst == 1) {
            text = I18n.m_118938_("alvidor.hud.stealth.risky");
            col = C_GOLD;
        } else {
            text = I18n.m_118938_("alvidor.hud.stealth.clear");
            col = 0xFF8A7A58;
        }
        int a = (int) (215f * ease);
        if (a <= 6) return;
        int w = mc.f_91062_.m_92895_(text);
        g.m_280056_(mc.f_91062_, text, sw / 2 - w / 2, sh / 2 - 28,
                (a << 24) | (col & 0xFFFFFF), true);
    }

    /**
     * The eye: a one-pixel line when closed, a narrow almond when half open, and
     * a full almond with a larger red iris when seen.
     */
    private static void drawEye(GuiGraphics g, int s, int sw, int sh) {
        int cx = sw / 2;
        int cy = sh / 2 - 16;
        // report the eye's bounds for the HUD layout editor
        HudPos.reportRect("stealth_eye", cx - 8, cy - 4, 16, 8);
        int alpha = (int) (255f * ease);
        int lid = (alpha << 24) | (C_LID & 0xFFFFFF);
        int iris = (alpha << 24) | ((s == 2 ? C_ALARM : C_IRIS) & 0xFFFFFF);
        int w = 16; // full width
        for (int i = 0; i < w; i++) {
            // t runs from -1 to 1 across the 16 columns, so half is 0 at the ends and 4 in the
            // middle. The open eye is 9 px tall at its centre and the half-open eye is 5 px.
            double t = (double) i / (w - 1) * 2.0 - 1.0;
            int half = (int) Math.round(Math.sqrt(Math.max(0.0, 1.0 - t * t)) * 4.0);
            int x = cx - w / 2 + i;
            if (s == 0) g.m_280509_(x, cy, x + 1, cy + 1, lid); // closed: a pixel line, never invisible
            else if (s == 1) g.m_280509_(x, cy - half / 2, x + 1, cy + half / 2 + 1, lid);
            else g.m_280509_(x, cy - half, x + 1, cy + half + 1, lid);
        }
        if (s >= 1) {
            // The iris square is 2 px wide when half open and 4 px when seen.
            int pr = s == 2 ? 2 : 1;
            g.m_280509_(cx - pr, cy - pr, cx + pr, cy + pr, iris);
        }
    }
}
