package com.alvidor.client.gui;

import com.alvidor.city.CaptureWindow;
import com.alvidor.client.gui.tabs.TabStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Top-centre claim banner. The colour carries the capture state
 * (YOURS, FREE or WAIT), and the border pulses so it stands out; below the
 * heading it shows the city name and the time left.
 */
@OnlyIn(Dist.CLIENT)
public final class CityClaimHud {

    private static final int W = 168;
    private static final int H = 30;
    private static final int TOP = 22;

    private CityClaimHud() {}

    private static int state = -1;       // CaptureWindow.State ordinal; -1 = none
    private static int ticksLeft = 0;
    private static String cityName = "";

    public static void set(int claimState, int claimTicks, String city) {
        state = claimState;
        ticksLeft = claimTicks;
        cityName = city == null ? "" : city;
    }

    public static void reset() {
        state = -1;
        ticksLeft = 0;
        cityName = "";
    }

    public static void render(GuiGraphics g, int screenW) {
        if (state < 0) return;
        // Ordinals above the range map to the last state; negative values already returned above.
        CaptureWindow.State st = CaptureWindow.State.values()[
                Math.min(state, CaptureWindow.State.values().length - 1)];

        String head;
        switch (st) {
            case YOURS -> head = I18n.m_118938_("alvidor.hud.claim.yours");
            case FREE  -> head = I18n.m_118938_("alvidor.hud.claim.free");
            case WAIT  -> head = I18n.m_118938_("alvidor.hud.claim.wait");
            // Any other state draws no banner.
            default    -> { return; }
        }

        Minecraft mc = Minecraft.m_91087_();
        int col = switch (st) {
            case YOURS -> -12176;
            case FREE  -> -6307974;
            default    -> -7701928;
        };

        int x = (screenW - W) / 2;
        int y = TOP;

        // a slow pulse of the border, so the banner is alive without flashing
        float pulse = 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 420.0);
        // This keeps border alpha between about 151 and 255, so the border never vanishes.
        int border = TabStyle.alpha(col, (int) (140 + 115 * pulse));
        TabStyle.drawBox(g, x, y, W, H, -938472442, border);

        // icon - drawn, not a glyph
        claimIcon(g, x + 7, y + 8, col);

        g.m_280056_(mc.f_91062_, head, x + 18, y + 6, col, false);
        // Gives either the name alone, name · time, time alone, or an empty line.
        String sub = cityName.isEmpty() ? timeLeft() : cityName +
                (timeLeft().isEmpty() ? "" : " \u00b7 " + timeLeft());
        g.m_280056_(mc.f_91062_, sub, x + 18, y + 18, -7701928, false);
    }

    private static String timeLeft() {
        // Zero or negative ticks show no time at all.
        if (ticksLeft <= 0) return "";
        long h = ticksLeft / 1000L;          // 1000 ticks ~ 1 mc-hour
        // 24 000 ticks or more show whole days (50 000 gives 50 h, so 2 days). Less shows hours,
        // never below 1, so 500 ticks reads as 1 hour.
        if (h >= 24) return (h / 24) + I18n.m_118938_("alvidor.hud.claim.days");
        return Math.max(1, h) + I18n.m_118938_("alvidor.hud.claim.hours");
    }

    /** A small 6x8 pennant in {@code c}. */
    private static void claimIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x + 1, y, x + 2, y + 8, c);               // staff
        g.m_280509_(x + 2, y + 1, x + 7, y + 5, c);           // flag
        g.m_280509_(x + 6, y + 3, x + 7, y + 6, c);           // fly tip
    }
}
