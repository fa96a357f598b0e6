package com.alvidor.client.gui.tabs;

import com.alvidor.client.gui.UiLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * Shared GUI building blocks so every tab uses the same palette and the same primitive pixel fills.
 */
public final class TabStyle {
    /**
     * This class has only static members and is never instantiated.
     */
    private TabStyle() {}

    // Height of the top strip above the content panel.
    public static final int TOP = 30;

    /**
     * Content-panel width: 70% of the screen, capped by the caller's natural width and a 12 px edge margin on each side, floored at 300 px.
     */
    public static int panelW(int screenW, int maxW) {
        // The 300 px floor beats the other limits, so below 428 px of screen width the panel is
        // wider than 70%, and below 300 px it is wider than the screen. Example: screenW 1000 and
        // maxW 900 give min(700, 976) = 700; screenW 400 gives 280, which is raised to 300.
        return Math.max(300, Math.min(maxW, Math.min(screenW * 7 / 10, screenW - 24)));
    }

    /**
     * Panel height: screen height minus the top strip and an 8 px bottom margin.
     */
    public static int panelH(int screenH) {
        // Nothing clamps this, so a screen shorter than 38 px gives zero or a negative height.
        return screenH - TOP - 8;
    }

    /** Left edge of a panel of width {@code w} centered on the screen. */
    public static int panelX(int screenW, int w) {
        // Integer division puts an odd leftover pixel on the right. Example: screenW 801 and w 300
        // give x 250, leaving 251 px on the right.
        return (screenW - w) / 2;
    }

    /** Near-opaque panel plate with a thin frame outline. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, BG);
        g.m_280637_(x, y, w, h, FRAME);
    }

    // One palette for the whole mod, as ARGB.
    public static final int BG = 0xE0141210; // near-opaque panel plate
    public static final int FRAME = 0xFFE7A83C; // gold panel frame / corner teeth
    public static final int TITLE = 0xFFFFE0A0; // selected tab / strong labels
    public static final int TEXT = 0xFFE8DFC8; // primary text
    public static final int DIM = 0xFF8A7A58; // secondary / dimmed
    public static final int CARD_BG = 0xFF140E06; // card base
    public static final int CARD_BD = 0xFF3A2A14; // card + button border
    public static final int CARD_HOV = 0xFF8A6030; // hovered border
    public static final int SLOT_BG = 0xFF0E0904; // slot well / section strip
    public static final int ACCENT_BD = 0xFFD4A840; // gold hairline
    public static final int ACCENT_T = 0xFFFFD070; // gold value text
    public static final int SEP = 0xFF3D2A14; // separator line / disabled border
    public static final int PANEL_BG = 0xC8100C06; // translucent card plate
    public static final int PANEL_BD = 0xFF4A3820; // card plate border
    public static final int CARD_HOV_BG = 0xFF2A1C08; // hovered card fill
    public static final int LABEL = 0xFFC8B478; // warm label text
    public static final int FAINT = 0xFF5A5040; // faintest / disabled text
    public static final int BAR_BG = 0xFF0E0A04; // bar / slider trough
    public static final int SHADE = 0x88000000; // dark backdrop shade
    public static final int TAKE_BUY = 0x66204060; // translucent buy-pick fill
    public static final int TAKE_SELL = 0x66204020; // translucent sell-pick fill

    public static final int OK = 0xFF3DB85A; // good / on
    public static final int WARN = 0xFFE0A800; // warning
    public static final int BAD = 0xFFCC4444; // danger / off

    // ---- world map ----
    public static final int MAP_SEAM = 0xB0100C06; // region-seam grid lines
    public static final int MAP_OWN_TINT = 0x9046D05F; // player-owned region cell tint
    public static final int MAP_FILL_ALPHA = 0x72000000; // 0x72 alpha for the fill colors
    // ---- steel veneer ----
    public static final int STEEL_VOID = 0xC0101012; // deep void panel plate
    public static final int STEEL_GREY_A = 0xB0000000; // translucent plate shade
    public static final int STEEL_RED = 0xD0E3122B; // accent plating
    public static final int STEEL_LABEL = 0xFFE3122B; // data label
    // ---- world news events ----
    public static final int EV_CAPTURE = 0xFFFFD070; // capture
    public static final int EV_WAR = 0xFFCC5555; // war declared
    public static final int EV_PEACE = 0xFF55CC55; // peace
    public static final int EV_RAID = 0xFFCC9955; // raid
    public static final int EV_REPELLED = 0xFF4A90C8; // repelled
    public static final int EV_DEATH = 0xFF8A2E2E;         // death
    public static final int EV_RUIN = 0xFF2A1C08;         // ruin
    public static final int CLAIM_YOURS = 0xFFFFD070;        // your claim
    public static final int CLAIM_FREE = 0xFF9FBF7A;        // free area
    public static final int CLAIM_WAIT = 0xFF8A7A58;        // waiting
    /** Craft tier label colours, indexed by tier 0..4 (production/CraftTier). */
    public static final int[] TIER = { DIM, TEXT, OK, EV_REPELLED, ACCENT_T };

    public static final int SECT_H = 13; // section-heading strip height
    public static final int TOGGLE_W = 50; // on/off pill width
    public static final int TOGGLE_H = 15; // on/off pill height

    /**
     * Pixel corner teeth: an L-shaped 5 px bracket inset 2 px into each corner; the first 3 px are {@code gold}, the tips blend toward {@code bg}.
     */
    public static void corners(GuiGraphics g, int px, int py, int w, int h, int gold, int bg) {
        // Each entry holds a start pixel and x/y step directions, so every bracket grows inward
        // from its corner. The value w - 3 sits 2 px inside the rightmost column, w - 1.
        int[][] c = {{px + 2, py + 2, 1, 1}, {px + w - 3, py + 2, -1, 1}, {px + 2, py + h - 3, 1, -1},
                {px + w - 3, py + h - 3, -1, -1}};
        for (int[] p : c) {
            for (int i = 0; i < 5; i++) {
                // Pixels 0..2 are pure gold; pixels 3..4 are blended 55% toward bg.
                int col = i < 3 ? gold : mixColor(gold, bg, 0.55F);
                // Each step draws one pixel on the horizontal arm and one on the vertical arm, so
                // step 0 draws the shared corner pixel twice.
                g.m_280509_(p[0] + p[2] * i, p[1], p[0] + p[2] * i + 1, p[1] + 1, col);
                g.m_280509_(p[0], p[1] + p[3] * i, p[0] + 1, p[1] + p[3] * i + 1, col);
            }
        }
    }

    /**
     * Per-channel linear blend of two ARGB colors; {@code f} is clamped to 0..1 (0 = {@code a}, 1 = {@code b}).
     */
    public static int mixColor(int a, int b, float f) {
        float t = f < 0.0F ? 0.0F : f > 1.0F ? 1.0F : f;
        // Alpha is read with >>> so that alpha values of 0x80 and above are not sign-extended. The
        // other channels are masked to 8 bits.
        int aa = a >>> 24;
        int ar = a >> 16 & 0xff;
        int ag = a >> 8 & 0xff;
        int ab = a & 0xff;
        int ba = b >>> 24;
        int br = b >> 16 & 0xff;
        int bg2 = b >> 8 & 0xff;
        int bb = b & 0xff;
        // Each rounded channel stays within 0..255 because it lies between two byte values, so the
        // shifts below never overlap. Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give 0xFF808080,
        // since 127.5 rounds to 128.
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg2 - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return ra << 24 | rr << 16 | rg << 8 | rb;
    }

    /**
     * Replace a color's alpha byte with {@code a} (low 8 bits used).
     */
    public static int alpha(int argb, int a) {
        return (a & 0xff) << 24 | argb & 0xffffff;
    }

    /**
     * Force a color fully opaque.
     */
    public static int opaque(int argb) {
        return 0xFF000000 | (argb & 0x00FFFFFF);
    }

    /**
     * Brightness pulse with a 40-tick period over the RGB of {@code base}; the result is opaque.
     */
    public static int pulse(long tick, int base) {
        // The scale swings from 0.24 to 1.0. At tick 10 it is 1.0 (full brightness) and at tick 30
        // it is 0.24. The alpha byte of base is discarded, and taking tick % 40 keeps the sine
        // argument small.
        float s = 0.62f + 0.38f * (float) Math.sin((tick % 40L) / 40f * Math.PI * 2);
        int r = Math.min(255, (int) (((base >> 16) & 0xFF) * s));
        int gr = Math.min(255, (int) (((base >> 8) & 0xFF) * s));
        int b = Math.min(255, (int) ((base & 0xFF) * s));
        return opaque((r << 16) | (gr << 8) | b);
    }

    /**
     * Text drawn at z + 200 so it lands above previously drawn widgets.
     */
    public static void overText(GuiGraphics g, Font font, String text, int x, int y, int color, boolean shadow) {
        // Push and pop must stay paired so that the +200 z offset does not leak into later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280056_(font, text, x, y, color, shadow);
        g.m_280168_().m_85849_();
    }

    /**
     * Fill drawn at z + 200 so it lands above previously drawn widgets (same pattern as overText).
     */
    public static void overFill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(x0, y0, x1, y1, color);
        g.m_280168_().m_85849_();
    }

    // Small resource pixel icons so resources read at a glance, not by text alone.
    public static void coinIcon(GuiGraphics g, int x, int y, int col) { // coin
        g.m_280509_(x + 1, y, x + 5, y + 1, col);
        g.m_280509_(x, y + 1, x + 6, y + 5, col);
        g.m_280509_(x + 1, y + 5, x + 5, y + 6, col);
        // The darker 2×2 centre gives the 6×6 coin, with its corners clipped, a visible rim.
        g.m_280509_(x + 2, y + 2, x + 4, y + 4, mixColor(col, SLOT_BG, 0.75F)); // dark center
    }

    public static void crateIcon(GuiGraphics g, int x, int y, int col) { // supply crate
        g.m_280509_(x, y, x + 7, y + 2, col);
        g.m_280509_(x, y + 2, x + 1, y + 7, col);
        g.m_280509_(x + 6, y + 2, x + 7, y + 7, col);
        g.m_280509_(x, y + 6, x + 7, y + 7, col);
        g.m_280509_(x + 2, y + 3, x + 5, y + 4, mixColor(col, SLOT_BG, 0.45F)); // crosspiece
    }

    /**
     * Tier severity color (0 green / 1 warn / 2 red / else muted).
     */
    public static int tierColor(int tier) {
        return switch (tier) {
            case 0 -> OK;
            case 1 -> WARN;
            case 2 -> BAD;
            default -> FAINT;
        };
    }

    /**
     * Box with a 1 px border whose corner pixels are left out, filled inside.
     */
    public static void drawBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The four edges stop 1 px short of each end, which leaves the corner pixels undrawn. The
        // fill then covers only the interior. Widths or heights below 2 give inverted rectangles.
        g.m_280509_(x + 1, y, x + w - 1, y + 1, border);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, border);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, border);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** Opaque crest color from an RGB value. */
    public static int crest(int rgb) {
        return 0xff000000 | rgb & 0xffffff;
    }

    public static boolean in(int mx, int my, int x, int y, int w, int h) {
        return UiLayout.in(mx, my, x, y, w, h);
    }

    /**
     * Content card: translucent plate with a border and gold corner teeth. Callers draw text AFTER it.
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, PANEL_BG, PANEL_BD);
        corners(g, x, y, w, h, FRAME, PANEL_BG);
    }

    /**
     * Selectable row card: bg/border blend toward hover, plus ACCENT_BD when {@code selected}; corner teeth appear once the row is hovered/selected ({@code hov} is eased 0..1, like {@link #button}). Callers draw text AFTER it.
     */
    public static void cardRow(GuiGraphics g, int x, int y, int w, int h, float hov, boolean selected) {
        int bg = mixColor(CARD_BG, CARD_HOV_BG, hov);
        int bd = selected ? ACCENT_BD : mixColor(CARD_BD, CARD_HOV, hov);
        drawBox(g, x, y, w, h, bg, bd);
        // The 0.02 threshold keeps near-zero eased hover values from drawing faint teeth. A
        // selected row always gets full ACCENT_T teeth.
        if (hov > 0.02f || selected) {
            corners(g, x, y, w, h,
                    mixColor(bg, selected ? ACCENT_T : FRAME, selected ? 1f : hov), bg);
        }
    }

    /**
     * Section-heading strip: title on the left with a separator line below; optional {@code right} text hugs the right edge. Content begins at {@code y + SECT_H}.
     */
    public static void section(GuiGraphics g, Font font, int x, int y, int w, String label, String right) {
        g.m_280509_(x, y, x + w, y + SECT_H, SLOT_BG);
        g.m_280509_(x, y + SECT_H - 1, x + w, y + SECT_H, SEP);
        // The label is centred vertically within the 13 px strip using the font line height.
        int ty = y + (SECT_H - font.f_92960_) / 2;
        g.m_280056_(font, label, x + 4, ty, TITLE, false);
        // A null or empty right label is skipped.
        if (right != null && !right.isEmpty()) {
            g.m_280056_(font, right, x + w - 4 - font.m_92895_(right), ty, DIM, false);
        }
    }

    /**
     * Two-sided status row: {@code label} dimmed on the left (truncated to fit), {@code value} right-aligned.
     */
    public static void row(GuiGraphics g, Font font, int x, int y, int w, String label, String value, int valueColor) {
        // A null value is treated as empty, so it measures and draws as zero width.
        String v = value == null ? "" : value;
        int room = UiLayout.labelRoom(w, font.m_92895_(v), 0, 6);
        g.m_280056_(font, UiLayout.truncate(label, room, font::m_92895_), x, y, DIM, false);
        // The value ends flush with x + w.
        g.m_280056_(font, v, x + w - font.m_92895_(v), y, valueColor, false);
    }

    /**
     * Horizontal meter: dark trough with a border, {@code frac} of the interior filled with {@code color} from the left.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        float f = frac < 0 ? 0 : (frac > 1 ? 1 : frac);
        drawBox(g, x, y, w, h, BAR_BG, SEP);
        // The fill spans only the interior, w - 2. Example: w 52 at frac 0.5 gives 25 px.
        int fill = Math.round((w - 2) * f);
        if (fill > 0) {
            g.m_280509_(x + 1, y + 1, x + 1 + fill, y + h - 1, color);
        }
    }

    /**
     * Signed zero-centred bar: {@code value} is clamped to -100..100; negative fills red to the left of centre, positive green to the right.
     */
    public static void barSigned(GuiGraphics g, int x, int y, int w, int h, int value) {
        drawBox(g, x, y, w, h, BAR_BG, SEP);
        int mid = x + w / 2;
        int v = Math.max(-100, Math.min(100, value));
        // Each half spans w/2 - 1 px, minus the border. Example: w 102 and value 50 give round(50
        // × 0.5) = 25 px.
        int len = Math.round((w / 2f - 1) * (Math.abs(v) / 100f));
        if (len > 0) {
            if (v < 0) {
                g.m_280509_(mid - len, y + 1, mid, y + h - 1, BAD);
            } else {
                g.m_280509_(mid, y + 1, mid + len, y + h - 1, OK);
            }
        }
        // The centre tick is drawn after the fill so that it stays visible over either colour.
        g.m_280509_(mid, y, mid + 1, y + h, SEP); // centre tick
    }

    /**
     * Centred text button: bordered box with a centred label. {@code hov} is the eased hover fraction 0..1; {@code enabled}=false renders it greyed out.
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, String label, float hov,
                              boolean enabled) {
        int bg = enabled ? mixColor(CARD_BG, CARD_HOV_BG, hov) : SLOT_BG;
        int bd = enabled ? mixColor(CARD_BD, ACCENT_BD, hov) : SEP;
        drawBox(g, x, y, w, h, bg, bd);
        int tc = enabled ? mixColor(TEXT, ACCENT_T, hov) : FAINT;
        g.m_280137_(font, label, x + w / 2, y + (h - font.f_92960_) / 2 + 1, tc);
    }

    /**
     * On/off toggle row: full-width box carrying {@code label} left and a {@link #TOGGLE_W}x{@link #TOGGLE_H} pill at the right edge (green ON / red OFF). {@code hov} is the eased hover fraction 0..1; {@code enabled}=false dims it, like {@link #button}.
     */
    public static void toggleRow(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean on,
                                 float hov, boolean enabled) {
        int bg = enabled ? mixColor(CARD_BG, CARD_HOV_BG, hov) : SLOT_BG;
        int bd = enabled ? mixColor(CARD_BD, CARD_HOV, hov) : SEP;
        drawBox(g, x, y, w, h, bg, bd);
        // The label gives up room for the pill, its 5 px right gap, the 6 px left inset and a few
        // pixels of spacing.
        int labelMax = w - TOGGLE_W - 18;
        g.m_280056_(font, UiLayout.truncate(label, labelMax, font::m_92895_), x + 6, y + (h - 8) / 2,
                enabled ? TEXT : FAINT, false);
        int bx = x + w - TOGGLE_W - 5, by = y + (h - TOGGLE_H) / 2;
        int col = !enabled ? FAINT : (on ? OK : BAD);
        drawBox(g, bx, by, TOGGLE_W, TOGGLE_H, CARD_BG, col);
        g.m_280137_(font, I18n.m_118938_(on ? "alvidor.gui.on" : "alvidor.gui.off_lc"),
                bx + TOGGLE_W / 2, by + 4, col);
    }

    /**
     * Slider row: full-width box with {@code label} left and {@code value} right on one line, then a trough filled to {@code frac} (0..1) with a knob. {@link #sliderTrackX}/{@link #sliderTrackW} let a caller map a mouse-x back to the same fraction.
     */
    public static void slider(GuiGraphics g, Font font, int x, int y, int w, int h, String label, String value,
                              float frac, float hov, boolean enabled) {
        int bg = enabled ? mixColor(CARD_BG, CARD_HOV_BG, hov) : SLOT_BG;
        int bd = enabled ? mixColor(CARD_BD, CARD_HOV, hov) : SEP;
        drawBox(g, x, y, w, h, bg, bd);
        int tx = sliderTrackX(x), tw = sliderTrackW(w);
        // The label gets the track width minus the value's width and an 8 px gap.
        g.m_280056_(font, UiLayout.truncate(label, tw - font.m_92895_(value) - 8, font::m_92895_), tx, y + 3,
                enabled ? TEXT : FAINT, false);
        g.m_280056_(font, value, tx + tw - font.m_92895_(value), y + 3,
                enabled ? mixColor(ACCENT_T, TITLE, hov) : FAINT, false);
        // The 4 px trough sits 3 px above the bottom. Its 8 px knob rises 2 px above the trough
        // and stops 1 px above the bottom.
        int ty = y + h - 7;
        float f = frac < 0 ? 0 : (frac > 1 ? 1 : frac);
        drawBox(g, tx, ty, tw, 4, BAR_BG, SEP);
        // The fill runs over the track interior, tw - 2. The knob moves over tw - 4 so that the 4
        // px knob ends exactly at the track's right edge when frac is 1.
        int fill = Math.round((tw - 2) * f);
        if (fill > 0) g.m_280509_(tx + 1, ty + 1, tx + 1 + fill, ty + 3, enabled ? CARD_HOV : SEP);
        int kx = tx + Math.round((tw - 4) * f);
        drawBox(g, kx, ty - 2, 4, 8, enabled ? mixColor(ACCENT_BD, ACCENT_T, hov) : FAINT, CARD_BG);
    }

    /**
     * Track geometry of {@link #slider}: inset 6 px on each side, identical to the drawn track.
     */
    public static int sliderTrackX(int x) {
        // Mouse mapping depends on these matching slider's drawing, so change both together.
        return x + 6;
    }

    public static int sliderTrackW(int w) {
        return w - 12;
    }

    /**
     * One cell in the tab strip: bordered box, centered tab label, 1 px gold underline on the active tab. {@code hov} is the eased hover fraction 0..1 (active tab stays TITLE).
     */
    public static void tab(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean active,
                           float hov) {
        int bg = active ? CARD_HOV_BG : mixColor(SLOT_BG, CARD_HOV_BG, hov);
        int bd = active ? ACCENT_BD : mixColor(CARD_BD, CARD_HOV, hov);
        drawBox(g, x, y, w, h, bg, bd);
        String fit = UiLayout.truncate(label, UiLayout.tabLabelRoom(w), font::m_92895_);
        g.m_280137_(font, fit, x + w / 2, y + (h - font.f_92960_) / 2 + 1,
                active ? TITLE : mixColor(TEXT, TITLE, hov));
        // The underline sits on the row just inside the bottom border.
        if (active) g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, ACCENT_BD);
    }
}
