package com.alvidor.client.ui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.hud.HudScale;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Shared drawing primitives for the screens and the HUD. Everything is drawn in the caller's
 * coordinates, so any transform already on the pose stack applies to it.
 */
public final class Ui {

    private Ui() {}

    /** True while an entity is being rendered into the GUI by one of the calls below. */
    public static boolean guiEntity;

    /** Draws an entity that looks toward the given point. */
    public static void entity(GuiGraphics g, int x, int y, int scale, float lookX, float lookY, LivingEntity who) {
        guiEntity = true;
        try {
            // The flag is cleared in finally so a failed render cannot leave it set for later
            // frames.
            InventoryScreen.m_274545_(g, x, y, scale, lookX, lookY, who);
        } finally {
            guiEntity = false;
        }
    }

    /** Draws an entity turned by the given yaw, restoring its rotations afterwards. */
    public static void entityTurned(GuiGraphics g, int x, int y, int scale, float degrees, LivingEntity who) {
        // The five values saved here are restored in the finally block, so the entity's real
        // rotations survive even if rendering throws.
        float body = who.f_20883_, yaw = who.m_146908_(), pitch = who.m_146909_();
        float headO = who.f_20886_, head = who.f_20885_;
        // Body, yaw and both head values are all set to the same angle so head and body face one
        // way. A degrees of 0 gives 180, which faces the viewer.
        who.f_20883_ = 180f + degrees;
        who.m_146922_(180f + degrees);
        who.m_146926_(0f);
        who.f_20885_ = who.m_146908_();
        who.f_20886_ = who.m_146908_();
        guiEntity = true;
        try {
            // The PI turn about Z stands the model upright in the GUI's y-down space.
            InventoryScreen.m_280432_(g, x, y, scale, new Quaternionf().rotateZ((float) Math.PI), null, who);
        } finally {
            guiEntity = false;
            who.f_20883_ = body;
            who.m_146922_(yaw);
            who.m_146926_(pitch);
            who.f_20886_ = headO;
            who.f_20885_ = head;
        }
    }

    public static Font font() { return Minecraft.m_91087_().f_91062_; }

    // Windows ──────────────────────────────────────────────────

    /** A window: outer border, face and bevel. */
    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        // The border is drawn one pixel outside the given box on every side.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF120A05);
        g.m_280509_(x, y, x + w, y + h, 0xFF2F241A);
        g.m_280509_(x, y, x + w - 1, y + 1, 0xFF7A6448);
        g.m_280509_(x, y, x + 1, y + h - 1, 0xFF7A6448);
        g.m_280509_(x + 1, y + h - 1, x + w, y + h, 0xFF140D08);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h, 0xFF140D08);
    }

    public static void title(GuiGraphics g, int x, int y, Component t) {
        g.m_280614_(font(), t, x + 7, y + 5, 0xFFF2E8CC, false);
    }

    /** A second label on the title line, right-aligned. */
    public static void titleRight(GuiGraphics g, int x, int y, int w, Component t) {
        // The 7-pixel inset mirrors the left inset used by title.
        g.m_280614_(font(), t, x + w - 7 - font().m_92852_(t), y + 5, 0xFFC4B698, false);
    }

    public static void dark(GuiGraphics g, int x, int y, int w, int h) { inset(g, x, y, w, h, 0xFF17100A, 0xFF0B0704, 0xFF7A6448); }

    public static void well(GuiGraphics g, int x, int y, int w, int h) { inset(g, x, y, w, h, 0xFF3C2E21, 0xFF140D08, 0xFF7A6448); }

    /** A recessed face: shaded top and left edges, lit bottom and right edges. */
    private static void inset(GuiGraphics g, int x, int y, int w, int h, int face, int shadow, int light) {
        g.m_280509_(x, y, x + w, y + h, face);
        g.m_280509_(x, y, x + w - 1, y + 1, shadow);
        g.m_280509_(x, y, x + 1, y + h - 1, shadow);
        g.m_280509_(x + 1, y + h - 1, x + w, y + h, light);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h, light);
    }

    public static void slot(GuiGraphics g, int x, int y, boolean hover) {
        // Slots are a fixed 18x18, whatever the caller's grid.
        g.m_280509_(x, y, x + 18, y + 18, hover ? 0xFF3A2C1F : 0xFF1C140D);
        g.m_280509_(x, y, x + 17, y + 1, 0xFF0B0704);
        g.m_280509_(x, y, x + 1, y + 17, 0xFF0B0704);
        g.m_280509_(x + 1, y + 17, x + 18, y + 18, 0xFF7A6448);
        g.m_280509_(x + 17, y + 1, x + 18, y + 18, 0xFF7A6448);
    }

    public static void sep(GuiGraphics g, int x, int y, int w) { g.m_280509_(x, y, x + w, y + 1, 0xFF0B0704); }

    /** The backing plate behind HUD elements. */
    public static void hudPlate(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF3E240C);
        // The gradient face is inset 2 pixels, so the solid plate shows as a frame.
        g.m_280024_(x + 2, y + 2, x + w - 2, y + h - 2, 0xF02F241A, 0xF0221A12);
    }

    /** A HUD bar without a ghost segment. */
    public static void hudBar(GuiGraphics g, int x, int y, int w, int h, Component label, String value,
            float frac, int full, int empty, int trend, int valueColor) {
        hudBar(g, x, y, w, h, label, value, frac, frac, full, empty, trend, valueColor);
    }

    /**
     * A HUD bar with a label on the left and a value on the right.
     * {@code ghost} marks a previous fill level drawn behind the current one; {@code trend}
     * below zero prefixes the value with "&lt; ", above zero with "&gt; ".
     */
    public static void hudBar(GuiGraphics g, int x, int y, int w, int h, Component label, String value,
            float frac, float ghost, int full, int empty, int trend, int valueColor) {
        g.m_280509_(x, y, x + w, y + h, 0xFF3E240C);

        int ix = x + 2, iw = w - 4;
        // Fill and ghost are clamped to 0..1. With iw 96, frac 0.5 and ghost 0.75, the fill covers
        // 48 pixels and the pale ghost covers pixels 48 to 72.
        int fw = Math.round(iw * Math.max(0f, Math.min(1f, frac)));
        int gw = Math.round(iw * Math.max(0f, Math.min(1f, ghost)));

        g.m_280509_(ix, y + 2, ix + iw, y + h - 2, empty);
        // The ghost only shows where it reaches past the fill. A ghost below the fill draws
        // nothing.
        if (gw > fw) g.m_280509_(ix + fw, y + 2, ix + gw, y + h - 2, 0xFFE8D8B0);
        if (fw > 0) g.m_280509_(ix, y + 2, ix + fw, y + h - 2, full);
        g.m_280509_(ix, y + 2, ix + iw, y + 3, 0x22000000);
        g.m_280509_(ix, y + h - 3, ix + iw, y + h - 2, 0x22000000);

        // This centres 8-pixel text, dropped one pixel. An h of 12 gives ty = y + 3.
        int ty = y + (h - 8) / 2 + 1;
        if (label != null) textLit(g, label, ix + 4, ty, 0xFFF0E4D4);
        String v = (trend < 0 ? "< " : trend > 0 ? "> " : "") + value;
        textRight(g, Component.m_237113_(v), ix + iw - 4, ty, valueColor, true);
    }

    // The pulse ─────────────────────────────────────────────────

    // One heartbeat blip; PULSE_MID is the sample that sits on the spike's position.
    private static final int[] PULSE_SHAPE =
        {0, 1, 2, 2, 1, 0, 0, -2, 3, 8, 11, 6, -4, -5, -2, 0, 0, 1, 2, 3, 3, 2, 1, 0};
    private static final int PULSE_MID = 10;

    private static final int PULSE_PAPER      = 0xFF14100A; // the monitor
    private static final int PULSE_GRID_MAJOR = 0xFF3A2416;
    private static final int PULSE_LINE       = 0xFF8FA86A; // the trace
    private static final int PULSE_LINE_HOT   = 0xFFE8F0C0; // the trace, near the mark
    private static final int PULSE_HIT        = 0xFFB4D86A;
    private static final int PULSE_MISS       = 0xFFE0503C;

    /**
     * A heart icon beside a scrolling trace with a hit window around a mark.
     *
     * @param markX      x of the mark, relative to the start of the trace
     * @param spikeX     per spike, its offset from the mark
     * @param state      per spike: 1 hit, 2 miss, 3 spent, anything else live
     * @param n          number of spikes in use
     * @param flash      {@code > 0} a hit, {@code < 0} a miss, 0 none
     * @param flashAge   how long ago the flash happened
     */
    public static void pulse(GuiGraphics g, int x, int y, int w, int h,
                             int markX, int windowHalf, int[] spikeX, int[] state, int n,
                             int flash, int flashAge,
                             float beat, int scroll, int streak) {
        // A short sideways shake after a miss, decaying to nothing.
        int shake = flash < 0 && flashAge < 220
            ? ((flashAge / 40) % 2 == 0 ? 2 : -2) * (220 - flashAge) / 220 : 0;
        // Everything drawn after this, heart and trace included, moves with the shake.
        x += shake;

        g.m_280509_(x, y, x + w, y + h, 0xFF3E240C);

        int ix = x + 2, iy = y + 2, ih = h - 4;

        // The heart sits in a square cell at the left.
        int cell = ih;
        g.m_280509_(ix, iy, ix + cell, iy + ih, PULSE_PAPER);

        if (beat > 0f) {
            int hot = flash < 0 && flashAge < 400
                ? PULSE_MISS : 0xFFCB4D4E;
            // A beat of 1 gives alpha 96. The tint keeps the hot colour's RGB and replaces its
            // alpha.
            int a = Math.round(beat * 96);
            g.m_280509_(ix, iy, ix + cell, iy + ih, (a << 24) | (hot & 0xFFFFFF));
        }

        int hcx = ix + cell / 2, hcy = iy + ih / 2;
        if (beat > 0.45f) {
            // The offsets centre the 10x8 big heart and the 7x6 small heart on the cell.
            heartBig(g, hcx - 5, hcy - 4, 0xFFCB4D4E);
        } else {
            heart(g, hcx - 3, hcy - 3, 1, flash < 0 && flashAge < 400 ? 0xFF7A1E1E : 0xFFCB4D4E);
        }

        // The trace width runs to the inner right edge, 2 pixels inside the plate.
        int tx = ix + cell + 2, tw = x + w - 2 - tx;
        int mx = tx + markX;
        // The baseline sits 2 pixels below the middle. Positive shape values rise above it,
        // because top = base - b.
        int base = iy + ih / 2 + 2;

        // Divider between the heart cell and the trace.
        g.m_280509_(tx - 2, iy, tx, iy + ih, 0xFF3E240C);

        // Every draw from here to the call after the sparks is clipped to the trace area. The
        // streak label comes after that call.
        HudScale.scissor(g, tx, iy, tx + tw, iy + ih);
        g.m_280509_(tx, iy, tx + tw, iy + ih, flash < 0 && flashAge < 300
            ? mix(PULSE_PAPER, PULSE_MISS, 0.25f * (300 - flashAge) / 300f) : PULSE_PAPER);
        // Grid ticks that scroll with the trace.
        for (int gx = -(scroll % 16); gx < tw; gx += 16) {
            g.m_280509_(tx + gx, iy + ih - 3, tx + gx + 1, iy + ih, PULSE_GRID_MAJOR);
        }

        // The hit window, tinted by the last flash.
        int winCol = flash > 0 && flashAge < 300
            ? mix(0x70B4D86A, 0x30B4D86A, flashAge / 300f)
            : flash < 0 && flashAge < 300 ? 0x60E0503C : 0x30E8F0C0;
        // The window is 2*windowHalf+1 columns wide, centred on the mark column.
        g.m_280509_(mx - windowHalf, iy, mx + windowHalf + 1, iy + ih, winCol);
        // The mark line and corner brackets of the window.
        int acc = 0xAAE8F0C0;
        g.m_280509_(mx, iy, mx + 1, iy + ih, acc);
        g.m_280509_(mx - windowHalf, iy, mx - windowHalf + 1, iy + 2, acc);
        g.m_280509_(mx + windowHalf, iy, mx + windowHalf + 1, iy + 2, acc);
        g.m_280509_(mx - windowHalf, iy + ih - 2, mx - windowHalf + 1, iy + ih, acc);
        g.m_280509_(mx + windowHalf, iy + ih - 2, mx + windowHalf + 1, iy + ih, acc);

        // The trace: each column takes its height and colour from the last spike covering it,
        // and is joined vertically to the previous column.
        int prev = 0;
        // Only the first n entries of spikeX and state are read, so both arrays need at least n
        // entries.
        for (int c = 0; c < tw; c++) {
            int v = 0, col = PULSE_LINE;
            for (int k = 0; k < n; k++) {
                // Sample PULSE_MID lands on column markX + spikeX[k]. With markX 40 and spikeX 0,
                // column 40 gets PULSE_SHAPE[10] = 11, the peak, and the blip covers columns 30 to
                // 53. Where spikes overlap, the higher k wins.
                int i = c - markX - spikeX[k] + PULSE_MID;
                if (i < 0 || i >= PULSE_SHAPE.length) continue;
                v = PULSE_SHAPE[i];
                // A live spike warms toward the hot colour as it nears the mark.
                col = state[k] == 1 ? PULSE_HIT
                    : state[k] == 2 ? PULSE_MISS
                    : state[k] == 3 ? PULSE_GRID_MAJOR
                    : mix(PULSE_LINE, PULSE_LINE_HOT, Math.max(0, 1 - Math.abs(spikeX[k]) / 60f));
            }
            // Each column spans from the previous sample to this one, so steep jumps stay joined.
            // Column 0 has no predecessor and spans only itself.
            int a = Math.min(v, c == 0 ? v : prev), b = Math.max(v, c == 0 ? v : prev);
            // The +1 makes a flat stretch a one-pixel line rather than nothing.
            int top = base - b, bot = base - a + 1;
            // Drop shadow one pixel below, then the line itself.
            g.m_280509_(tx + c, top + 1, tx + c + 1, bot + 1, 0xFF0A0704);
            g.m_280509_(tx + c, top, tx + c + 1, bot, col);
            prev = v;
        }

        // A ring of sparks expanding from the mark after a hit.
        if (flash > 0 && flashAge < 300) {
            float f = flashAge / 300f;
            // The radius grows from 2 at flashAge 0 to 11 at flashAge 300.
            int r = 2 + Math.round(f * 9);
            int col = mix(PULSE_LINE_HOT, PULSE_HIT, f);
            for (int k = 0; k < 8; k++) {
                int dx = Math.round(SPARK_X[k] * r), dy = Math.round(SPARK_Y[k] * r);
                g.m_280509_(mx + dx, base - 4 + dy, mx + dx + 1, base - 3 + dy, col);
            }
        }
        g.m_280618_();

        // A streak shows from 2 upward and switches to the hot colour at 5.
        if (streak >= 2) {
            String s = "\u00d7" + streak;
            textRight(g, Component.m_237113_(s), tx + tw - 2, iy + 1, streak >= 5 ? PULSE_LINE_HOT : PULSE_HIT, true);
        }
    }

    private static int mix(int a, int b, float f) {
        return TabStyle.mixColor(a, b, f);
    }

    // Eight directions on a ring, for the hit sparks.
    private static final float[] SPARK_X = {1, .71f, 0, -.71f, -1, -.71f, 0, .71f};
    private static final float[] SPARK_Y = {0, .71f, 1, .71f, 0, -.71f, -1, -.71f};

    /** The large heart, with a highlight on its upper left. */
    private static void heartBig(GuiGraphics g, int x, int y, int color) {
        String[] rows = {
            ".XXX.XXX..","XXXXXXXXX.","XXXXXXXXX.","XXXXXXXXX.",
            ".XXXXXXX..","..XXXXX...","...XXX....","....X....."
        };
        int light = mix(color, 0xFFFFFFFF, 0.35f);
        for (int r = 0; r < rows.length; r++) for (int c = 0; c < rows[r].length(); c++) {
            if (rows[r].charAt(c) == 'X')
                g.m_280509_(x + c, y + r, x + c + 1, y + r + 1, r == 1 && c >= 1 && c <= 2 ? light : color);
        }
    }

    private static void heart(GuiGraphics g, int x, int y, int s, int color) {
        String[] h = {".XX.XX.","XXXXXXX","XXXXXXX",".XXXXX.","..XXX..","...X..."};
        for (int r = 0; r < h.length; r++) for (int c = 0; c < 7; c++)
            if (h[r].charAt(c) == 'X') g.m_280509_(x + c*s, y + r*s, x + c*s + s, y + r*s + s, color);
    }

    // Scrim ─────────────────────────────────────────────────────

    /** Darkens the whole screen behind a window. */
    public static void scrim(GuiGraphics g, int w, int h) { g.m_280509_(0, 0, w, h, 0x9E100804); }

    // Buttons ──────────────────────────────────────────────────

    public enum Kind { NORMAL, PRIMARY, DANGER }

    public static void button(GuiGraphics g, int x, int y, int w, int h, Kind kind, boolean hover, boolean down, boolean off) {
        int face, hi, lo;
        // A disabled button ignores its kind.
        if (off) { face = 0xFF3A2E22; hi = 0xFF4A3D2E; lo = 0xFF241B12; }
        else switch (kind) {
            case PRIMARY -> { face = 0xFF4F6A22; hi = 0xFF8AA250; lo = 0xFF2F4010; }
            case DANGER  -> { face = 0xFF8A2A1A; hi = 0xFFC45A40; lo = 0xFF4A120A; }
            default      -> { face = 0xFF7A6A50; hi = 0xFFB8A684; lo = 0xFF4A3A28; }
        }
        // A pressed button swaps its bevel.
        if (down) { int t = hi; hi = lo; lo = t; }
        // The hover outline is only shown on enabled buttons.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, hover && !off ? 0xFF7A6448 : 0xFF120A05);
        g.m_280509_(x, y, x + w, y + h, face);
        g.m_280509_(x, y, x + w - 1, y + 1, hi);
        g.m_280509_(x, y, x + 1, y + h - 1, hi);
        g.m_280509_(x + 1, y + h - 1, x + w, y + h, lo);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h, lo);
    }

    public static void buttonLabel(GuiGraphics g, int x, int y, int w, int h, Component label, boolean down, boolean off) {
        Font f = font();
        // Fitting to w - 8 leaves at least 4 pixels each side.
        Component t = fit(label, w - 8);
        int tx = x + (w - f.m_92852_(t)) / 2;
        // The label drops one pixel when pressed, matching the swapped bevel.
        int ty = y + (h - 8) / 2 + (down ? 1 : 0);
        // Disabled labels get no shadow.
        if (off) g.m_280614_(f, t, tx, ty, 0xFF8A7A62, false);
        else {
            g.m_280614_(f, t, tx + 1, ty + 1, 0xFF2A1D12, false);
            g.m_280614_(f, t, tx, ty, 0xFFFFFFFF, false);
        }
    }

    /** A dotted focus ring three pixels outside the given box. */
    public static void focus(GuiGraphics g, int x, int y, int w, int h) {
        for (int i = x - 3; i < x + w + 3; i += 2) {
            g.m_280509_(i, y - 3, i + 1, y - 2, 0xFF7A6448);
            g.m_280509_(i, y + h + 2, i + 1, y + h + 3, 0xFF7A6448);
        }
        for (int i = y - 3; i < y + h + 3; i += 2) {
            g.m_280509_(x - 3, i, x - 2, i + 1, 0xFF7A6448);
            g.m_280509_(x + w + 2, i, x + w + 3, i + 1, 0xFF7A6448);
        }
    }

    // Chrome ───────────────────────────────────────────────────

    /** A window tab. The selected one is taller and runs into the window face below it. */
    public static void tab(GuiGraphics g, int x, int windowTop, int w, Component label, boolean sel, boolean hover) {
        int h = sel ? 18 : 15;
        // The selected tab starts one pixel lower and reaches one pixel past windowTop, covering
        // the window's top border so the two faces join. For example, a windowTop of 50 gives y =
        // 33.
        int y = windowTop - h + (sel ? 1 : 0);
        g.m_280509_(x - 1, y - 1, x + w + 1, windowTop + (sel ? 1 : 0),
            hover && !sel ? 0xFF7A6448 : 0xFF120A05);
        // This resolves to windowTop + 1 when selected and windowTop otherwise.
        g.m_280509_(x, y, x + w, windowTop + (sel ? 1 : -1) + (sel ? 0 : 1),
            sel ? 0xFF2F241A : 0xFF4A3D2E);
        g.m_280509_(x, y, x + w - 1, y + 1, 0xFF7A6448);
        g.m_280509_(x, y, x + 1, windowTop, 0xFF7A6448);
        g.m_280509_(x + w - 1, y + 1, x + w, windowTop, 0xFF140D08);
        g.m_280614_(font(), label, x + (w - font().m_92852_(label)) / 2, y + (sel ? 6 : 4),
            sel ? 0xFFF2E8CC : 0xFFC4B698, false);
    }

    public static void toggle(GuiGraphics g, int x, int y, boolean on, boolean off) {
        g.m_280509_(x - 1, y - 1, x + 19, y + 10, 0xFF120A05);
        g.m_280509_(x, y, x + 18, y + 9, off ? 0xFF3A2E22 : on ? 0xFF4F6A22 : 0xFF0B0704);
        // The 9-pixel knob covers the left half of the 18-pixel track when off and the right half
        // when on.
        int kx = on ? x + 9 : x;
        g.m_280509_(kx, y, kx + 9, y + 9, off ? 0xFF4A3D2E : 0xFF7A6A50);
        g.m_280509_(kx, y, kx + 8, y + 1, 0xFFB8A684);
        g.m_280509_(kx, y, kx + 1, y + 8, 0xFFB8A684);
        g.m_280509_(kx + 1, y + 8, kx + 9, y + 9, 0xFF4A3A28);
        g.m_280509_(kx + 8, y + 1, kx + 9, y + 9, 0xFF4A3A28);
    }

    // Bars ─────────────────────────────────────────────────────

    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        g.m_280509_(x, y, x + w, y + h, 0xFF0C0704);
        g.m_280509_(x, y, x + w, y + 1, 0xFF0B0704);
        // The fill spans at most w - 2 and starts 1 pixel in. A w of 50 and frac of 0.5 give 24.
        int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) g.m_280509_(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
    }

    /** A progress arrow at the default 24x15 size. */
    public static void arrow(GuiGraphics g, int x, int y, float frac, int color) { arrow(g, x, y, 24, 15, frac, color); }

    /**
     * A right-pointing arrow, a shaft then a triangular head, filled from the left up to
     * {@code frac} of its width.
     */
    public static void arrow(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        // Worked example for h 15 and w 24: head 8, shaft 16, shaft height max(3, 5) = 5 at sy 5.
        // The head narrows by one pixel per side each column, down to a one-pixel tip at column
        // 23.
        int head = (h + 1) / 2;
        int shaft = w - head;
        int sh = Math.max(3, h / 3);
        int sy = (h - sh) / 2;
        // The fill is measured over the whole width, head included.
        int filled = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        for (int c = 0; c < w; c++) {
            int y0, y1;
            if (c < shaft) { y0 = sy; y1 = sy + sh; }
            else { int k = c - shaft; y0 = k; y1 = h - k; }
            // Columns past the tip, where y1 <= y0, are skipped.
            if (y1 > y0) g.m_280509_(x + c, y + y0, x + c + 1, y + y1, c < filled ? color : 0xFF0B0704);
        }
    }

    /** Signed, from the centre. */
    public static void barSigned(GuiGraphics g, int x, int y, int w, int h, float v) {
        g.m_280509_(x, y, x + w, y + h, 0xFF0C0704);
        int mid = x + w / 2;
        // Values beyond ±1 are clamped, so the fill never exceeds w/2 - 1 on either side.
        int len = Math.round((w / 2f - 1) * Math.min(1f, Math.abs(v)));
        if (v > 0) g.m_280509_(mid, y + 1, mid + len, y + h - 1, 0xFFA8B774);
        else if (v < 0) g.m_280509_(mid - len, y + 1, mid, y + h - 1, 0xFFE06A52);
        // The centre tick is drawn last and stands one pixel above and below the bar.
        g.m_280509_(mid, y - 1, mid + 1, y + h + 1, 0xFF7A6448);
    }

    // Lists ────────────────────────────────────────────────────

    public static void row(GuiGraphics g, int x, int y, int w, int h, boolean hover, boolean sel) {
        if (sel) { g.m_280509_(x, y, x + w, y + h, 0xFF5A3A26); g.m_280509_(x, y, x + 1, y + h, 0xFF7A6448); }
        else if (hover) g.m_280509_(x, y, x + w, y + h, 0xFF3E2A1D);
    }

    public static void swatch(GuiGraphics g, int x, int y, int argb) {
        g.m_280509_(x, y, x + 9, y + 9, 0xFF120A05);
        g.m_280509_(x + 1, y + 1, x + 8, y + 8, argb);
    }

    public static void dot(GuiGraphics g, int x, int y, int color) { g.m_280509_(x, y, x + 3, y + 3, color); }

    public static void scrollbar(GuiGraphics g, int x, int y, int h, float pos, float visibleFrac) {
        g.m_280509_(x, y, x + 6, y + h, 0xFF0C0704);
        // The thumb is at least 8 pixels tall. A visibleFrac above 1 is clamped to a full-height
        // thumb.
        int th = Math.max(8, Math.round(h * Math.min(1f, visibleFrac)));
        int ty = y + Math.round((h - th) * Math.max(0f, Math.min(1f, pos)));
        button(g, x, ty, 6, th, Kind.NORMAL, false, false, false);
    }

    // Keys and text ────────────────────────────────────────────

    /** A key cap with its name on it. Returns the width it took. */
    public static int key(GuiGraphics g, int x, int y, Component name) {
        Font f = font();
        // This must stay equal to keyWidth, which callers use to lay out keys before drawing.
        int w = f.m_92852_(name) + 6;
        button(g, x, y, w, 11, Kind.NORMAL, false, false, false);
        g.m_280614_(f, name, x + 3 + 1, y + 2 + 1, 0xFF2A1D12, false);
        g.m_280614_(f, name, x + 3, y + 2, 0xFFFFFFFF, false);
        return w;
    }

    public static int keyWidth(Component name) { return font().m_92852_(name) + 6; }

    public static void text(GuiGraphics g, Component t, int x, int y, int color) {
        g.m_280614_(font(), t, x, y, color, false);
    }

    public static void text(GuiGraphics g, String t, int x, int y, int color) {
        g.m_280056_(font(), t, x, y, color, false);
    }

    /** Text with a dark shadow one pixel down and right. */
    public static void textLit(GuiGraphics g, Component t, int x, int y, int color) {
        // The shadow is drawn from the plain string, so the component's colour style never tints
        // it.
        g.m_280056_(font(), shadowOf(t.getString()), x + 1, y + 1, 0xFF3E240C, false);
        g.m_280614_(font(), t, x, y, color, false);
    }

    public static void textLit(GuiGraphics g, String t, int x, int y, int color) {
        g.m_280056_(font(), shadowOf(t), x + 1, y + 1, 0xFF3E240C, false);
        g.m_280056_(font(), t, x, y, color, false);
    }

    /**
     * The shadow pass's text: formatting codes are stripped so the shadow keeps its own colour.
     * Strings without a section sign are returned as they are.
     */
    private static String shadowOf(String s) {
        // ChatFormatting.m_126649_ is only called when the string contains a section sign.
        return s.indexOf('§') < 0 ? s : ChatFormatting.m_126649_(s);
    }

    public static void textRight(GuiGraphics g, Component t, int right, int y, int color, boolean shadow) {
        if (shadow) textLit(g, t, right - font().m_92852_(t), y, color);
        else g.m_280614_(font(), t, right - font().m_92852_(t), y, color, false);
    }

    public static void textCenter(GuiGraphics g, Component t, int cx, int y, int color, boolean shadow) {
        if (shadow) textLit(g, t, cx - font().m_92852_(t) / 2, y, color);
        else g.m_280614_(font(), t, cx - font().m_92852_(t) / 2, y, color, false);
    }

    public static void kv(GuiGraphics g, int x, int y, int w, Component k, Component v, int kc, int vc, boolean shadow) {
        g.m_280614_(font(), k, x, y, kc, shadow);
        g.m_280614_(font(), v, x + w - font().m_92852_(v), y, vc, shadow);
    }

    /** Text wrapped to the given width. Returns the height it took. */
    public static int para(GuiGraphics g, Component t, int x, int y, int w, int color, boolean shadow) {
        List<FormattedCharSequence> lines = font().m_92923_(t, w);
        // Lines are 10 pixels apart, and paraHeight uses the same spacing so the two agree.
        for (int i = 0; i < lines.size(); i++)
            g.m_280649_(font(), lines.get(i), x, y + i * 10, color, shadow);
        return lines.size() * 10;
    }

    public static int paraHeight(Component t, int w) { return font().m_92923_(t, w).size() * 10; }

    /** Shortens the text with an ellipsis until it fits the width, keeping its style. */
    public static Component fit(Component t, int w) {
        Font f = font();
        if (f.m_92852_(t) <= w) return t;
        String s = t.getString();
        while (!s.isEmpty() && f.m_92895_(s + "…") > w) s = s.substring(0, s.length() - 1);
        // Only the root style of t is kept. getString flattens any child components and their own
        // styles.
        return Component.m_237113_(s + "…").m_130948_(t.m_7383_());
    }

    /** The hit test. */
    public static boolean in(double mx, double my, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive, matching fills that end at x + w and y + h.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
