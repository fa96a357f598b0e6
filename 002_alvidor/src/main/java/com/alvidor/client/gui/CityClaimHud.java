package com.alvidor.client.gui;

import com.alvidor.city.CaptureWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.CompassHud;
import com.alvidor.client.ui.hud.HudArt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Centred banner under the compass for the city capture (claim) state: free to claim, yours, or
 * waiting — plus the city name and the time left. 도시 점령 배너
 */
@OnlyIn(Dist.CLIENT)
public final class CityClaimHud {
    private CityClaimHud() {}

    private static final int W = 184, H = 24;
    /** Right under the compass so the two banners don't overlap. */
    private static int top() { return CompassHud.bottom(); }

    private static int state = -1;       // ordinal of CaptureWindow.State, or -1 = hide
    private static int ticksLeft = 0;
    private static String cityName = "";
    private static boolean shown;

    /** Update the banner (state −1 = hide). */
    public static void set(int claimState, int claimTicks, String city) {
        state = claimState;
        ticksLeft = claimTicks;
        cityName = city == null ? "" : city;
    }

    /** Hide and clear the banner. */
    public static void reset() { state = -1; ticksLeft = 0; cityName = ""; }

    public static void render(GuiGraphics g, int screenW) {
        // Reset each frame so bottom() collapses to top() whenever the banner is not drawn.
        shown = false;
        if (state < 0) return;
        // An ordinal past the end is treated as the last state instead of throwing; negatives
        // already returned above.
        CaptureWindow.State st = CaptureWindow.State.values()[Math.min(state, CaptureWindow.State.values().length - 1)];
        String head = switch (st) {
            case FREE -> I18n.m_118938_("alvidor.hud.claim.free");
            case YOURS -> I18n.m_118938_("alvidor.hud.claim.yours");
            case WAIT -> I18n.m_118938_("alvidor.hud.claim.wait");
            default -> null;          // other states show nothing
        };
        if (head == null) return;

        // Only FREE, YOURS and WAIT reach here, so default means WAIT.
        int col = switch (st) {
            case FREE -> 0xFFBEB840;    // gold — open for the taking
            case YOURS -> 0xFFA8B774;   // green — yours
            default -> 0xFFD9CCB4;      // pale — waiting
        };
        int x = (screenW - W) / 2, y = top();
        shown = true;
        HudArt.scrimCenter(g, x, y, W, H, col);
        bannerIcon(g, x + 14, y + 4, col);
        Ui.textLit(g, head, x + 24, y + 3, col);

        // second line: city name (if known) + the countdown
        String sub = cityName.isEmpty() ? timeLeft() : cityName + (timeLeft().isEmpty() ? "" : " · " + timeLeft());
        Ui.textLit(g, sub, x + 24, y + 13, 0xFFD9CCB4);
    }

    /** Bottom edge (incl. a gap) for the layout stack, when shown, else the top edge. */
    public static int bottom() { return shown ? top() + H + 2 : top(); }

    private static String timeLeft() {
        if (ticksLeft <= 0) return "";
        // E.g. 30000 ticks is 30 h, shown as 1 day by integer division. Anything under 1000 ticks
        // still shows 1 hour.
        long h = ticksLeft / 1000;                       // MC day = 24000 ticks → 1 hour = 1000 ticks
        return h >= 24 ? (h / 24) + I18n.m_118938_("alvidor.hud.claim.days")
                : Math.max(1, h) + I18n.m_118938_("alvidor.hud.claim.hours");
    }

    /** A little hoisted banner pennant glyph. */
    private static void bannerIcon(GuiGraphics g, int x, int y, int col) {
        g.m_280509_(x + 1, y, x + 2, y + 8, col);           // pole
        g.m_280509_(x + 2, y + 1, x + 7, y + 5, col);       // flag
        g.m_280509_(x + 6, y + 3, x + 7, y + 6, col);       // tail
    }
}
