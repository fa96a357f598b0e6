package com.alvidor.client.gui;

import com.alvidor.client.ClientStamina;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.hud.BarGhost;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.client.ui.hud.HudHold;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.race.KenshiRace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Stamina and air belt bars, hugging the vitals dial in the lower-left corner. */
public final class StaminaHud {

    private StaminaHud() {}

    private static final int HOTBAR_H = 22; // vanilla hotbar height
    private static final int W = 182;       // vanilla hotbar width
    // How long the spend arrow stays after stamina drops.
    private static final long FLASH_MS = 400;

    /** Last-rendered stamina fraction, to spot the moment it drops (sprint, etc.). */
    private static float lastSeen = -1f;
    /**
     * Time of the last detected stamina drop; the trend arrow points left for FLASH_MS after it.
     */
    private static long flashAt;

    public static final int RING_X = 8;
    /** Column margin from the screen edge. */
    public static final int MARGIN = 6;
    // The belt: title-style bars in a vertical stack, hugging the dial.
    public static final int BAR_GAP  = 5;      // column → bar gap
    public static final int BAR_W    = 96;     // bar width
    public static final int BAR_H    = 10;     // bar height
    public static final int BAR_STEP = 12;     // slot pitch (bar + air between)
    public static final int HUG_GAP  = 2;      // bar → dial gap

    /**
     * The dial is 48 px tall and sits MARGIN above the bottom edge, e.g. sh = 240 gives a top of
     * 186.
     */
    public static int ringTop(int sh)  { return sh - MARGIN - 48; }
    public static int ringCx(int sw)   { return 32; }
    /**
     * Dial centre is half its 48 px height below the top, e.g. sh = 240 gives 210.
     */
    public static int ringCy(int sh)   { return ringTop(sh) + 24; }
    /** Where the belt bars end, hugging the dial. */
    public static int barRight()       { return 157; }
    public static int barX()           { return 61; }
    /** Title-bar top for a belt slot, stepping down from the dial's top
     *  (2=stamina, 3=air). */
    public static int barY(int sh, int slot) {
        // The first row sits 1 px below the dial top, and each slot steps down BAR_STEP (bar 10
        // plus 2 px of air). With sh = 240, slot 2 gives 211 and slot 3 gives 223.
        return ringTop(sh) + 1 + slot * BAR_STEP;
    }
    /** Top of the hotbar area, for stacking other HUDs above it. */
    public static int top(int sh)      { return sh - HOTBAR_H - HUG_GAP; }

    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()
                || mc.f_91066_.f_92062_) return;
        // The editor preview draws the bars even when the config turns them off.
        if (!KenshiClientConfig.hudStamina && !HudEditContext.active()) return;
        long now = System.currentTimeMillis();
        boolean preview = HudEditContext.active();
        stamina(g, sw, sh, now, preview);
        air(g, sw, sh, mc, now, preview);
    }

    /** Stamina, or CPU load on robots (inverted: higher = worse). */
    private static void stamina(GuiGraphics g, int sw, int sh, long now,
                                boolean preview) {
        float frac = ClientStamina.frac();
        // A drop needs an earlier sample, and lastSeen starts at -1, so the first frame never
        // counts. The 0.001 margin ignores float noise between frames.
        boolean spending = lastSeen >= 0f && frac < lastSeen - 0.001f;
        if (spending) flashAt = now;
        // Updated every rendered frame, so a drop is measured against the previous frame only.
        lastSeen = frac;
        float ghost = BarGhost.STAMINA.of(frac, now);
        // Asks to show while stamina or its ghost is below full, or in preview; HudHold.keep
        // decides whether the bar stays.
        if (!HudHold.keep("stamina",
                frac < 0.999f || ghost < 0.999f || preview, now)) return;

        if (robot()) {
            // Robots read the bar inverted: frac 0.25 becomes load 0.75, which is past 0.7 and so
            // colours the number red.
            float load = 1f - frac;          // CPU/battery load: higher = worse
            float loadGhost = 1f - ghost;
            int pct = Math.round(HudArt.smooth("cpu", load * 100));
            boolean over = load >= 0.999f;   // at full load
            int col = over ? (now / 220 % 2 == 0 ? 0xFFCB4D4E : 0xFFF0E4D4)
                    : load >= 0.7f ? 0xFFCB4D4E : 0xFFF0E4D4;
            // The ghost is kept at or above the load so the trail never sits below the fill.
            belt(g, sw, sh, 2, load, Math.max(load, Math.min(1f, loadGhost)),
                    Tok.HUD_FILL_CPU, pct + "%", !spending && now - flashAt >= FLASH_MS ? -1 : 1,
                    col, 5, null);
            return;
        }
        // The arrow reads "< " for 400 ms after the last drop, then "> ".
        int trend = (now - flashAt < FLASH_MS) ? -1 : 1;
        // At zero the number blinks red and cream every 220 ms; at or below 30% it stays red.
        int numCol = frac <= 0f
                ? (now / 220 % 2 == 0 ? 0xFFCB4D4E : 0xFFF0E4D4)
                : frac <= 0.30f ? 0xFFCB4D4E : 0xFFF0E4D4;
        belt(g, sw, sh, 2, frac, ghost, Tok.HUD_FILL_STAMINA,
                "" + Math.round(HudArt.smooth("stamina", ClientStamina.current())),
                trend, numCol, 0, null);
    }

    private static void air(GuiGraphics g, int sw, int sh, Minecraft mc, long now,
                            boolean preview) {
        // Max is floored at 1 so the division never hits zero; air is floored at 0 so frac never
        // goes negative.
        int max = Math.max(1, mc.f_91074_.m_6062_());
        int air = Math.max(0, mc.f_91074_.m_20146_());
        // In preview with full air, a fake 60% is shown so the bar is visible to position.
        float frac = (preview && air >= max) ? 0.6f : air / (float) max;
        float ghost = BarGhost.AIR.of(frac, now);
        // The bar lingers while the ghost trail catches up.
        if (!HudHold.keep("air",
                frac < 0.999f || ghost < 0.999f, now)) return;
        // Air is divided by 20 as ticks per second, e.g. 300 gives 15. In preview with max 300,
        // 180 gives 9.
        int sec = Math.round((preview && air >= max ? max * 0.6f : air) / 20f);
        boolean low = frac < 0.30f;
        // Below 30% the number blinks red every 250 ms.
        int numCol = low && (now / 250 % 2 == 0) ? 0xFFCB4D4E : 0xFFF0E4D4;
        belt(g, sw, sh, 3, frac, ghost, Tok.HUD_FILL_AIR,
                sec + " \u0441",
                mc.f_91074_.m_5842_() ? -1 : 1, numCol, 1, null);
    }

    /** Shared belt renderer — unified design for every vitals bar. */
    public static void belt(GuiGraphics g, int sw, int sh, int slot, float frac, float ghost,
                            int fill, String value, int trend, int numCol,
                            int icon, BodyView view) {
        int y = barY(sh, slot);
        // The gauge hugs the dial's arc (concave right edge); the icon and
        // number stack in the leftover left panel.
        int cx = ringCx(0), cy = ringCy(sh), ir = 26;
        HudArt.gaugeHug(g, barRight(), y, BAR_H, cx, cy, ir, frac, ghost, fill,
                0xFF1C140D);
        // Panel left edge = the furthest arc crossing over the gauge's rows; the
        // icon sits a touch right of it.
        int x = 0;
        // Every one of the BAR_H rows is checked and the rightmost arc crossing kept, so the icon
        // clears the dial on all rows.
        for (int k = 0; k < BAR_H; k++) {
            x = Math.max(x, HudArt.hugEdge(
                    cx, cy, ir, y + k));
        }
        x += 5;
        int iy = y + 1;
        // Icon codes: 0 bolt, 1 bubble, 4 battery, 5 chip. Any other code goes to BodyPanel only
        // with a view, 2 as "drop" and the rest as "bowl"; with no view, no icon is drawn.
        if (icon == 0) {
            bolt(g, x + 1, iy);
        } else if (icon == 1) {
            bubble(g, x, iy + 1);
        } else if (icon == 4) {
            battery(g, x, iy + 1);
        } else if (icon == 5) {
            chip(g, x, iy);
        } else if (view != null) {
            BodyPanel.icon(g,
                    icon == 2 ? "drop" : "bowl", x, iy, view);
        }
        // Trend arrow prefixes the value.
        String v = (trend < 0 ? "< " : trend > 0 ? "> " : "") + value;
        // Text starts 12 px right of the icon edge and 2 px below the bar top.
        HudArt.text(g, v, x + 12, y + 1 + 1, numCol);
    }

    public static boolean robot() {
        KenshiRace race = LocalRaceCache.current();
        // With no cached race, the player counts as not a robot.
        return race != null && race.profile().isRobot();
    }

    /** Battery icon with a dark shadow offset. */
    static void battery(GuiGraphics g, int x, int y) {
        int c = 0xFFF0E4D4;
        int s = 0xFF3E240C;
        g.m_280509_(x + 3, y - 1, x + 6, y, c);                     // terminal nub
        // The shadow pass (k = 1, offset one px) draws first so the face pass covers it.
        for (int k = 1; k >= 0; k--) {
            int col = k == 1 ? s : c;
            int o = k;
            g.m_280509_(x + o, y + o, x + 8 + o, y + 1 + o, col);   // top
            g.m_280509_(x + o, y + 8 + o - 1, x + 8 + o, y + 8 + o, col); // bottom
            g.m_280509_(x + o, y + o, x + 1 + o, y + 8 + o, col);   // left wall
            g.m_280509_(x + 7 + o, y + o, x + 8 + o, y + 8 + o, col); // right wall
        }
        g.m_280509_(x + 2, y + 3, x + 6, y + 6, Tok.HUD_FILL_CHARGE);        // charge
    }

    /** Chip icon — a square body with pins top and bottom. */
    static void chip(GuiGraphics g, int x, int y) {
        int c = 0xFFF0E4D4;
        int s = 0xFF3E240C;
        g.m_280509_(x + 2, y + 2, x + 9, y + 9, s);   // shadow, shifted down-right
        g.m_280509_(x + 1, y + 1, x + 8, y + 8, c);   // main body
        g.m_280509_(x + 3, y + 3, x + 6, y + 6, Tok.HUD_FILL_CPU); // core
        for (int i = 0; i < 3; i++) {            // pins
            g.m_280509_(x + 2 + i * 2, y - 1, x + 3 + i * 2, y + 1, c);
            g.m_280509_(x + 2 + i * 2, y + 8, x + 3 + i * 2, y + 10, c);
        }
    }

    /** Lightning bolt with a dark shadow offset. */
    private static void bolt(GuiGraphics g, int x, int y) {
        int c = 0xFFF0E4D4;
        int s = 0xFF3E240C;
        // Each row is {dx, dy, width} of a one-pixel-tall run.
        int[][] px = { {3,0,3},{2,1,3},{1,2,3},{0,3,2},{0,4,6},
                       {3,5,2},{2,6,2},{1,7,2},{1,8,1} };
        // Shadow runs go first, offset one px down-right, then the face on top.
        for (int[] r : px) g.m_280509_(x + r[0] + 1, y + r[1] + 1,
                x + r[0] + r[2] + 1, y + r[1] + 2, s);
        for (int[] r : px) g.m_280509_(x + r[0], y + r[1], x + r[0] + r[2], y + r[1] + 1, c);
    }

    /** Pixel-rendered air bubble (dark offset + light face). */
    private static void bubble(GuiGraphics g, int x, int y) {
        int c = 0xFFF0E4D4;
        int s = 0xFF3E240C;
        // Ring outline with cut corners, shadow offset down-right.
        for (int k = 1; k >= 0; k--) {
            int col = k == 1 ? s : c;
            int ox = x + k, oy = y + k;
            g.m_280509_(ox + 2, oy, ox + 6, oy + 1, col);          // top
            g.m_280509_(ox + 2, oy + 7, ox + 6, oy + 8, col);      // bottom
            g.m_280509_(ox, oy + 2, ox + 1, oy + 6, col);          // left
            g.m_280509_(ox + 7, oy + 2, ox + 8, oy + 6, col);      // right
            g.m_280509_(ox + 1, oy + 1, ox + 2, oy + 2, col);
            g.m_280509_(ox + 6, oy + 1, ox + 7, oy + 2, col);
            g.m_280509_(ox + 1, oy + 6, ox + 2, oy + 7, col);
            g.m_280509_(ox + 6, oy + 6, ox + 7, oy + 7, col);
            if (k == 0) {
                g.m_280509_(ox + 2, oy + 2, ox + 4, oy + 3, col);  // gloss
            }
        }
    }
}
