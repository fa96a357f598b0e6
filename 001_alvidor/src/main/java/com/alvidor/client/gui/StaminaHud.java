package com.alvidor.client.gui;

import com.alvidor.client.ClientStamina;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Stamina shown as ten lightning bolts above the hotbar, each worth 10%.
 * A partial bolt fills from the foot upward.
 *
 * State readable at a glance:
 *  - filled      → gold, brighter toward the top of each bolt
 *  - empty       → a dark row, never the fill colour
 *  - at or below 30 % → the filled bolts turn amber as a warning
 *  - at 0        → they go red and pulse
 *  - a spend     → the filled bolts flash bright for a beat, then settle
 */
public final class StaminaHud {

    private static final int BOLTS = 10;       // 10 bolts = 10% each
    private static final int BOLT_W = 7, BOLT_H = 11;
    private static final int GAP = 3;
    // Lift of the row above the bottom of the window, clearing the hotbar.
    private static final int BOTTOM_ABOVE_VANILLA = 39;

    private static final int C_FULL  = 0xFFE7A83C; // filled: gold
    private static final int C_HI    = 0xFFFFD070; // highlight blended into filled rows
    private static final int C_EMPTY = 0xFF191309; // empty rows: dark
    private static final int C_OUTLINE = 0xFF0A0704;
    private static final int C_LOW   = 0xFFE0A800; // <= 30 %: warning amber
    private static final int C_SPENT = 0xFFFF3030; // at 0: red

    private StaminaHud() {}

    /** A 7×11 lightning bolt as {leftOffset, width} per row. */
    private static final int[][] BOLT = {
        {4,2},{3,3},{2,3},{1,3},{0,6},{2,4},{3,3},{2,3},{1,3},{1,2},{1,1}
    };

    private static final float LOW_FRAC = 0.30f;

    /**
     * Starts at -1 so the first frame never counts as a drop and never flashes.
     */
    private static float lastSeen = -1f;
    private static long flashAt;
    private static final long FLASH_MS = 400;

    public static void render(GuiGraphics g, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        if (mc.f_91066_.f_92062_) return;

        float frac = ClientStamina.frac();
        long now = System.currentTimeMillis();
        // any drop in stamina starts a brief flash
        if (lastSeen >= 0f && frac < lastSeen - 0.001f) flashAt = now;
        lastSeen = frac;

        // 10 * (7 + 3) - 3 = 97 px. The gap after the last bolt is dropped.
        int rowW = BOLTS * (BOLT_W + GAP) - GAP;
        int x = (screenW - rowW) / 2;                   // centred
        float s = HudScale.totalScale();
        int realH = mc.m_91268_().m_85446_();
        // Subtracts the lift in window pixels, divides by the HUD scale, then moves up one bolt
        // height so the row's foot sits on that line. For example, realH 480 and s 2 give
        // round(220.5) - 11 = 210.
        int y = Math.round((realH - BOTTOM_ABOVE_VANILLA) / s) - BOLT_H;
        HudPos.reportRect("stamina_hud", x, y, rowW, BOLT_H);

        boolean flashing = now - flashAt < FLASH_MS;
        // Exactly 0.30 already counts as low; only 0 or less counts as spent.
        int base = frac <= 0f ? C_SPENT
                : frac <= LOW_FRAC ? C_LOW
                : C_FULL;
        if (frac <= 0f) {
            // |sin(now / 220)| repeats about every 691 ms. At the trough the red is blended 45%
            // toward the empty colour; at the peak it is pure red.
            float pulse = (float) Math.abs(Math.sin(now / 220.0));
            base = blend(C_SPENT, C_EMPTY, 0.45f * (1f - pulse));
        } else if (flashing) {
            // The flash starts 35% toward white and fades linearly to nothing over FLASH_MS; 200
            // ms in, it is 17.5%.
            base = blend(base, 0xFFFFFFFF, 0.35f * (1f - (now - flashAt) / (float) FLASH_MS));
        }

        // For example, frac 0.45 gives 4.5: bolts 0..3 are full, bolt 4 is half full and the rest
        // are empty.
        final float filled = frac * BOLTS;
        final int col = base;
        final int bx0 = x, by = y;
        // The lambda can capture only effectively final locals, hence the copies above.
        g.m_286007_(() -> {
            for (int i = 0; i < BOLTS; i++) {
                int bx = bx0 + i * (BOLT_W + GAP);
                float part = Math.max(0f, Math.min(1f, filled - i));
                drawBolt(g, bx, by, part, col);
            }
        });
    }

    /** One bolt, filled from the FOOT up by {@code part} (0..1). */
    private static void drawBolt(GuiGraphics g, int x, int y, float part, int color) {
        int n = BOLT.length;
        // Rows at or past litFrom are lit, counted from the foot. For example, part 0.5 gives 11 -
        // round(5.5) = 5, so rows 5..10 (six of eleven) are lit. Part 0 lights none and part 1
        // lights all.
        int litFrom = n - Math.round(part * n);      // rows ≥ litFrom are charged
        // dark 1px outline around the whole bolt
        for (int r = -1; r <= n; r++) {
            // Rows -1 and n reuse the first and last row shapes, so the outline also reaches one
            // pixel above and one pixel below the bolt.
            int i = Math.max(0, Math.min(n - 1, r));
            int ox = BOLT[i][0], w = BOLT[i][1];
            g.m_280509_(x + ox - 1, y + r, x + ox + w + 1, y + r + 1, C_OUTLINE);
        }
        // fill
        for (int r = 0; r < n; r++) {
            int ox = BOLT[r][0], w = BOLT[r][1];
            int rx = x + ox, ry = y + r;
            if (r < litFrom) {
                g.m_280509_(rx, ry, rx + w, ry + 1, C_EMPTY);
            } else {
                // charged, brighter toward the top of the bolt
                int c = blend(blend(color, C_HI, 0.45f), color, (float) r / (n - 1));
                g.m_280509_(rx, ry, rx + w, ry + 1, c);
                if (w > 1) g.m_280509_(rx, ry, rx + 1, ry + 1, blend(c, C_HI, 0.55f));
            }
        }
    }

    private static int blend(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0xFF000000;
        // Blends R, G and B separately. Input alpha is ignored and the result is always opaque.
        for (int sh = 16; sh >= 0; sh -= 8) {
            int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << sh;
        }
        return out;
    }
}
