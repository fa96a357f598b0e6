package com.alvidor.client.ui.hud;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.Ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * HUD drawing primitives: per-pixel slanted bars, mirrored via {@code dir}.
 * Text goes through {@link Ui#textLit}.
 */
@OnlyIn(Dist.CLIENT)
public final class HudArt {

    /** Slant width in px across the bar's height. */
    public static final int SLANT = 4;

    private HudArt() {}

    /**
     * Slanted pill bar. {@code dir} >= 0 slants the left edge and grows the
     * fill left-to-right; negative slants the right edge and grows it
     * right-to-left. {@code ghost} is a trail drawn behind the fill;
     * {@code fill} is the accent color.
     */
    public static void gauge(GuiGraphics g, int x, int y, int w, int h,
                             int dir, float frac, float ghost, int fill, int empty) {
        // Clamped to 0..1 so a fill can never spill past either end of the bar.
        frac = Math.max(0f, Math.min(1f, frac));
        // The ghost is clamped to at least frac, so the trail only reaches beyond the fill. For
        // example, frac 0.6 with ghost 0.3 becomes ghost 0.6, and no trail is drawn.
        ghost = Math.max(frac, Math.min(1f, ghost));
        final int hi = TabStyle.mixColor(fill, 0xFFFFFFFF, 0.28f);
        final int lo = TabStyle.mixColor(fill, 0xFF000000, 0.32f);
        for (int r = 0; r < h; r++) {
            // The slant offset grows from 0 on the top row to SLANT on the bottom row. Math.max(1,
            // h - 1) avoids dividing by zero when h is 1. With h 9, row 4 gives round(4*4/8) = 2.
            int cut = Math.round((float) SLANT * r / Math.max(1, h - 1));
            int x0 = dir < 0 ? x : x + cut;
            int x1 = dir < 0 ? x + w - cut : x + w;
            // The top two rows lose 2 px and 1 px on the end opposite the slant, which rounds that
            // corner.
            int cham = r == 0 ? 2 : r == 1 ? 1 : 0;
            if (dir < 0) x0 += cham; else x1 -= cham;
            // The first and last rows get only the rim, so fill and edges occupy the h - 2 rows
            // between them.
            if (r == 0 || r == h - 1) {
                // outer rim only on the frame rows
                g.m_280509_(x0, y + r, x1, y + r + 1, 0xFF3E240C);
                continue;
            }
            // dark outer edge + 1px light inner edge
            int outer = dir < 0 ? x0 : x1 - 1;
            int inner = dir < 0 ? x1 - 1 : x0;
            g.m_280509_(outer, y + r, outer + 1, y + r + 1, 0xFF3E240C);
            g.m_280509_(inner, y + r, inner + 1, y + r + 1, 0xFFB8923E);
            int ix0 = x0 + 1, ix1 = x1 - 1;
            int len = ix1 - ix0;
            // Rows too narrow for an interior still keep their edge pixels drawn above.
            if (len <= 0) continue;
            // Lengths come from each row's own interior, so the slant shifts the fill start row by
            // row. With len 40 and frac 0.25, the fill is 10 px.
            int fl = Math.round(len * frac);
            int gl = Math.round(len * ghost);
            // The top interior row is lightened and the bottom one darkened. When h is 3 the
            // single interior row takes hi.
            int base = r == 1 ? hi : (r == h - 2) ? lo : fill;
            // Drawn in order: empty, then ghost, then fill, each painted over the previous.
            g.m_280509_(ix0, y + r, ix1, y + r + 1, empty);
            if (dir < 0) {
                if (gl > fl) g.m_280509_(ix1 - gl, y + r, ix1 - fl, y + r + 1, 0xFFE8D8B0);
                if (fl > 0) g.m_280509_(ix1 - fl, y + r, ix1, y + r + 1, base);
            } else {
                if (gl > fl) g.m_280509_(ix0 + fl, y + r, ix0 + gl, y + r + 1, 0xFFE8D8B0);
                if (fl > 0) g.m_280509_(ix0, y + r, ix0 + fl, y + r + 1, base);
            }
            // quarter ticks on the bottom inner row
            if (r == h - 2) {
                for (int k = 1; k <= 3; k++) {
                    // Ticks sit at 1/4, 2/4 and 3/4 of len, measured from the end the fill grows
                    // from, and are drawn over the fill. With len 40 the offsets are 10, 20 and
                    // 30.
                    int tx = dir < 0 ? ix1 - len * k / 4 : ix0 + len * k / 4;
                    g.m_280509_(tx, y + r, tx + 1, y + r + 1, 0xFF5E3111);
                }
            }
        }
    }

    /**
     * The same pill gauge with its left end clamped to the hull of a circle of
     * radius {@code radius} centered at ({@code cx},{@code cy}).
     */
    public static void gaugeHug(GuiGraphics g, int x1, int y, int h,
                                int cx, int cy, int radius,
                                float frac, float ghost, int fill, int empty) {
        frac = Math.max(0f, Math.min(1f, frac));
        ghost = Math.max(frac, Math.min(1f, ghost));
        final int hi = TabStyle.mixColor(fill, 0xFFFFFFFF, 0.28f);
        final int lo = TabStyle.mixColor(fill, 0xFF000000, 0.32f);
        // Every row measures fill from the circle edge at the middle row, so fill and ghost end at
        // the same x on all rows.
        int mid = hugStart(cx, cy, radius, y + h / 2);
        int len = x1 - mid;
        for (int r = 0; r < h; r++) {
            int xs = hugStart(cx, cy, radius, y + r);
            int xe = x1 - (r == 0 ? 2 : r == 1 ? 1 : 0);
            // Skips rows with at most one pixel between the circle edge and the right end.
            if (xe <= xs + 1) continue;
            if (r == 0 || r == h - 1) {
                g.m_280509_(xs, y + r, xe, y + r + 1, 0xFF3E240C);
                continue;
            }
            g.m_280509_(xs, y + r, xs + 1, y + r + 1, 0xFFB8923E);
            g.m_280509_(xe - 1, y + r, xe, y + r + 1, 0xFF3E240C);
            int ix0 = xs + 1, ix1 = xe - 1;
            int fx = mid + Math.round(len * frac);
            int gx = mid + Math.round(len * ghost);
            int base = r == 1 ? hi : (r == h - 2) ? lo : fill;
            g.m_280509_(ix0, y + r, ix1, y + r + 1, empty);
            // Clamped to the row's interior. Rows the circle cuts deeper start further right and
            // show less fill.
            if (gx > ix0) g.m_280509_(ix0, y + r, Math.min(ix1, gx), y + r + 1, 0xFFE8D8B0);
            if (fx > ix0) g.m_280509_(ix0, y + r, Math.min(ix1, fx), y + r + 1, base);
            if (r == h - 2) {
                for (int k = 1; k <= 3; k++) {
                    int tx = mid + len * k / 4;
                    // Unlike gauge, ticks appear only on the unfilled part and inside the row.
                    if (tx > fx && tx < ix1) g.m_280509_(tx, y + r, tx + 1, y + r + 1, 0xFF5E3111);
                }
            }
        }
    }

    /** First x right of circle (cx,cy,radius) on pixel row {@code row}. */
    private static int hugStart(int cx, int cy, int radius, int row) {
        // Samples the pixel row's centre. ceil puts the result just outside the circle, and rows
        // beyond the radius return cx. With radius 10, cy 0 and row 5: dy = 5.5, d2 = 69.75, sqrt
        // ≈ 8.35, giving cx + 9.
        double dy = (row + 0.5) - cy;
        double d2 = (double) radius * radius - dy * dy;
        return cx + (int) Math.ceil(d2 > 0 ? Math.sqrt(d2) : 0);
    }

    /** Left boundary for a bar row that must clear circle (cx,cy,radius). */
    public static int hugEdge(int cx, int cy, int radius, int row) {
        return hugStart(cx, cy, radius, row);
    }

    /** One corner L-bracket with a dark 1px inner line. */
    private static void bracket(GuiGraphics g, int cx, int cy, int len,
                                int sx, int sy, int c) {
        // The signs of sx and sy pick which way each arm runs from the corner. Each arm is len px,
        // including the corner pixel.
        int hx0 = sx > 0 ? cx : cx - len + 1;
        int vy0 = sy > 0 ? cy : cy - len + 1;
        g.m_280509_(hx0, cy, hx0 + len, cy + 1, c);
        g.m_280509_(cx, vy0, cx + 1, vy0 + len, c);
        // The dark line is shifted one pixel toward the inside and is len - 1 long on each arm.
        int ix = cx + sx, iy = cy + sy;
        g.m_280509_(sx > 0 ? ix : ix - len + 2, iy, sx > 0 ? ix + len - 1 : ix + 1, iy + 1, 0xFF3E240C);
        g.m_280509_(ix, sy > 0 ? iy : iy - len + 2, ix + 1, sy > 0 ? iy + len - 1 : iy + 1, 0xFF3E240C);
    }

    /** Dark gradient scrim fading away from one edge. */
    public static void scrim(GuiGraphics g, int x, int y, int w, int h, boolean fromRight) {
        // Columns are 2 px wide. Alpha falls quadratically from 0xB0 at the starting edge. With w
        // 20, column 5 has t 0.5 and alpha round(176*0.75) = 132.
        int steps = Math.max(1, w / 2);
        for (int i = 0; i < steps; i++) {
            float t = (float) i / steps;
            int a = Math.round(0xB0 * (1f - t * t));
            int x0 = fromRight ? x + w - (i + 1) * 2 : x + i * 2;
            g.m_280509_(x0, y, x0 + 2, y + h, (a << 24) | 0x100804);
        }
    }

    /** Center-weighted dark wash with optional tick marks at both ends. */
    public static void scrimCenter(GuiGraphics g, int x, int y, int w, int h, int tick) {
        int steps = Math.max(1, w / 4);
        for (int i = 0; i < steps; i++) {
            // Cubic falloff keeps the centre near full darkness longer than the quadratic in
            // scrim.
            float t = Math.abs((i + 0.5f) / steps * 2f - 1f);   // 0 center, 1 edge
            int a = Math.round(0xB8 * (1f - t * t * t));
            // Edges come from i*w/steps, so the columns tile exactly w even when w is not a
            // multiple of 4.
            int x0 = x + i * w / steps;
            int x1 = x + (i + 1) * w / steps;
            g.m_280509_(x0, y, x1, y + h, (a << 24) | 0x100804);
        }
        // A tick of 0 means no ticks. Ticks are 2 px wide, inset 6 px from each end, and leave the
        // top and bottom rows clear.
        if (tick != 0) {
            g.m_280509_(x + 6, y + 1, x + 8, y + h - 1, tick);
            g.m_280509_(x + w - 8, y + 1, x + w - 6, y + h - 1, tick);
        }
    }

    /** key → {display value, last sample time} for smooth(). */
    private static final Map<String, float[]> SMOOTH = new HashMap<>();

    /** Clock origin so smooth() timestamps stay small enough for float precision. */
    private static final long T0 = System.nanoTime();

    /**
     * Time-smoothed value with an ease-out toward {@code target}, so a change
     * animates the bar instead of snapping.
     */
    public static float smooth(String key, float target) {
        // A new key starts at its target, so the first call returns it unchanged.
        float[] s = SMOOTH.computeIfAbsent(key, k -> new float[]{target, (System.nanoTime() - T0) / 1e9f});
        float now = (System.nanoTime() - T0) / 1e9f;
        // dt is capped at 0.1 s, so after a stall one call closes at most 90% of the gap.
        float dt = Math.min(0.1f, now - s[1]);
        s[1] = now;
        s[0] += (target - s[0]) * Math.min(1f, dt * 9f);
        // The threshold is absolute, in the same units as target.
        if (Math.abs(target - s[0]) < 0.4f) s[0] = target;  // snap tiny deltas
        return s[0];
    }

    /** Drop gauge memory. */
    public static void clear() { SMOOTH.clear(); }

    /** Left-aligned text. */
    public static void text(GuiGraphics g, String s, int x, int y, int color) {
        Ui.textLit(g, s, x, y, color);
    }

}
