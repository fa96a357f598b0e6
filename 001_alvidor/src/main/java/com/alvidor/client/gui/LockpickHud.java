package com.alvidor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Centre-screen lockpick progress bar with the current success chance and an optional label.
 *
 * Fed through {@link #update}; if no update arrives within 700 ms the bar hides itself.
 */
public final class LockpickHud {

    private LockpickHud() {}

    /**
     * Each field is volatile, so writes made in update from any thread become visible to render.
     */
    private static volatile float   progress     = 0f;
    private static volatile int     chancePct    = 0;
    private static volatile String  label        = "";
    private static volatile boolean active       = false;
    private static volatile long    lastUpdateMs = 0L;

    public static void update(float newProgress, int newChance, String newLabel, boolean newActive) {
        progress     = newProgress;
        chancePct    = newChance;
        label        = newLabel;
        active       = newActive;
        // Refreshed on every call, including calls with newActive false.
        lastUpdateMs = System.currentTimeMillis();
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenW, int screenH) {
        // Editor preview shows the bar even while idle; otherwise it only appears during an actual pick.
        boolean preview = HudEditContext.active();
        if (!active && !preview) return;
        // Auto-fade: if updates stopped, hide after 700 ms.
        if (!preview && System.currentTimeMillis() - lastUpdateMs > 700L) {
            active = false;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player.
        if (mc.f_91074_ == null) return;

        int cx = screenW / 2;
        int cy = screenH / 2;

        final int barW = 60;
        final int barH = 4;
        int x0 = cx - barW / 2;
        // A 60x4 bar centred horizontally and 12 px below the screen centre. On a 480 px wide
        // screen x0 is 210.
        int y0 = cy + 12;

        // Covers the 1 px frame and the text line below: 62 px wide, barH + 12 = 16 px tall.
        HudPos.reportRect("lockpick_hud", x0 - 1, y0 - 1, barW + 2, barH + 12);

        // Translucent background + frame.
        g.m_280509_(x0 - 1, y0 - 1, x0 + barW + 1, y0 + barH + 1, 0xC0100C06);
        g.m_280637_(x0 - 1, y0 - 1, barW + 2, barH + 2, 0xFF4A3820);

        float fraction = preview ? 0.55f : progress;
        // Capped at full width. Negative progress gives a negative width, which the check below
        // skips. The preview fills (int) (60 * 0.55) = 33 px.
        int fillW = (int) (barW * Math.min(1f, fraction));
        if (fillW > 0) {
            g.m_280509_(x0, y0, x0 + fillW, y0 + barH, 0xFFE7A83C);
        }

        int chance = preview ? 42 : chancePct;
        // The label is a lang key. If it is empty, no bracketed suffix is added, and the preview
        // never shows one.
        String labelKey = preview ? "" : label;
        String text = I18n.m_118938_("alvidor.hud.lockpick.chance", chance)
                + (labelKey.isEmpty() ? "" : " (" + I18n.m_118938_(labelKey) + ")");
        g.m_280137_(mc.f_91062_, text, cx, y0 + barH + 4, 0xFFE8DFC8);
    }
}
