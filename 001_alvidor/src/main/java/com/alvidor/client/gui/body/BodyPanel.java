package com.alvidor.client.gui.body;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * The injury diagram panel, in two sizes.
 *
 * COMPACT (176x96, {@link #W}x{@link #H}): one panel = body diagram (left)
 * + status column (right).
 *
 * FULL (300x182, {@link #W_ALT}x{@link #H_ALT}) = compact + a skill sheet
 * on the right and a vitals + limb list footer below.
 *
 * Diagram layers, drawn bottom->top:
 *   1. fluid ring       — fill = blood volume; shimmers while bleeding.
 *   2. pain ring        — fill = pain, blinks when pain is high.
 *   3. hex limb cells   — banded fill: natural HP / splint / regen / cut / empty;
 *                         mechanical parts use steel colours.
 *   4. drips + glyphs   — falling drops under bleeding limbs, bleed-level drop,
 *                         pain bolt and knocked-down skull.
 */
public final class BodyPanel {

    private BodyPanel() {}

    /** Compact size. */
    public static final int W = 176;
    public static final int H = 96;
    /** Full width with both panels. */
    public static final int W_ALT = 300;
    private static final int LINE = 10;

    /** Footer rows added below the compact panel in full mode. */
    private static final int ALT_FOOTER_LINES = 8;

    /**
     * 96 + 8 * 10 + 6 = 182, the full-size height given in the class comment.
     */
    public static final int H_ALT = H + ALT_FOOTER_LINES * LINE + 6;

    public static int width(boolean alt) { return alt ? W_ALT : W; }
    public static int height(boolean alt) { return alt ? H_ALT : H; }

    // ---- left-panel geometry (panel-local) ----
    private static final int PAD = 6;
    private static final int MAP_W = 96;
    private static final int COL_X = PAD + MAP_W + 2;          // status column left (104)
    private static final int COL_R = W - PAD;                   // status column right (170)

    // ---- diagram: figure spans the whole map area ----
    private static final int CX0 = 48;   // figure center x
    /**
     * Both centre coordinates are half the 96px map, so the figure is centred in the compact
     * panel's left square.
     */
    private static final int CY0 = 48;   // figure center y
    private static final int HEX_R = 14;
    private static final int HEX_HH = 12;
    private static final int HEX_GAP = 1;

    // ---- the 7 limbs, in fixed display order, as a mini figure ----
    private static final LimbType[] CELL_LIMB = {
            LimbType.HEAD,
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG, LimbType.LEFT_LEG,
            LimbType.STOMACH, LimbType.CHEST};
    /**
     * Parallel to CELL_LIMB: entry i is the centre of limb i, so both arrays must keep the same
     * order and length. Side cells sit 21px out and 12px (one HEX_HH) up or down, so they
     * interlock with the centre column instead of stacking.
     */
    private static final int[][] CELL_POS = {
            {CX0, CY0 - 24},
            {CX0 - 21, CY0 - 12}, {CX0 + 21, CY0 - 12},
            {CX0 - 21, CY0 + 12}, {CX0 + 21, CY0 + 12},
            {CX0, CY0 + 24},
            {CX0, CY0}};

    // ---- ring geometry (figure center) ----
    private static final int R_ENSO = 45;   // fluid ring
    /**
     * The cells reach 36px from the centre (24 + HEX_HH), so a pain ring at 42 clears them. The
     * fluid ring is drawn at 45 and 44, which makes a 2px band outside it.
     */
    private static final int R_PAIN = 42;   // pain ring, inside the fluid ring

    private static final int[] RING_ENSO_A = ring(R_ENSO);
    private static final int[] RING_ENSO_B = ring(R_ENSO - 1);
    private static final int[] RING_PAIN = ring(R_PAIN);

    // ---- palette ----
    private static final int C_BG         = 0xC8100C06;
    private static final int C_BG_ROBOT   = 0xC80A0C10;
    private static final int C_FRAME        = 0xFF4A3820;
    private static final int C_FRAME_ROBOT  = 0xFF3A5068;
    private static final int C_GOLD       = 0xFFE7A83C;
    private static final int C_TITLE      = 0xFFFFE0A0;
    private static final int C_TEXT       = 0xFFE8DFC8;
    private static final int C_DIM        = 0xFF8A7A58;
    private static final int C_FAINT      = 0xFF5A5040;
    private static final int C_SEP        = 0xFF3D2A14;   // divider lines
    private static final int C_OUTLINE    = 0xFF0A0704;
    private static final int C_EMPTY      = 0xFF191309;

    // cell fills: organic colours, then the mechanical ones
    private static final int C_GREEN     = 0xFF3DB85A;
    private static final int C_SPLINT    = 0xFFBBBBBB;
    private static final int C_AMBER     = 0xFFE0A800;
    private static final int C_CUT       = 0xFF993322;
    private static final int C_DARK      = 0xFF252525;
    private static final int C_STEEL     = 0xFF3DB8B0;
    private static final int C_RUST      = 0xFF8A5A28;
    private static final int C_DARK_ROBOT= 0xFF2A3238;
    private static final int C_HIVE      = 0xFF6FC06A;
    private static final int C_BLOOD     = 0xFFCC2020;
    private static final int C_OIL       = 0xFF9C6B30;   // robot fluid
    private static final int C_ICHOR     = 0xFF9AC83C;   // hive fluid
    private static final int C_PAIN      = 0xFFE08000;
    private static final int C_PAIN_HI   = 0xFFFF3030;
    private static final int C_KO        = 0xFFFF7733;   // knocked-down warning
    private static final int C_AMPUT     = 0xFF5A0808;
    private static final int C_BAR_BG    = 0xFF0E0A04;

    /**
     * Render the panel (both panels when {@code alt}) with its top-left at
     * {@code (px,py)}.
     * {@code v.hidden} blanks the diagram readouts and skills; the column still
     * draws the identity block (name/faction/state) and a threat line.
     */
    public static void render(GuiGraphics g, Font font, int px, int py,
                              BodyView v, boolean alt, long now) {
        final int w = width(alt);
        final int h = height(alt);
        // Milliseconds to seconds; every pulse and blink speed below is per second of this value.
        final float t = now / 1000f;
        final int bg = v.robot ? C_BG_ROBOT : C_BG;
        int frame = v.robot ? C_FRAME_ROBOT : C_FRAME;
        if (v.down && blink(t, 3f)) {
            // Each blink-on phase pushes the frame 60% toward the warning colour; off phases show
            // the normal frame.
            frame = mix(frame, C_KO, 0.60f);    // "this pawn is down"
        }

        TabStyle.drawBox(g, px, py, w, h, bg, frame);
        corners(g, px, py, w, h);

        drawBody(g, font, px, py, v, alt, t);

        // thin divider between map and column
        g.m_280509_(px + MAP_W + 2, py + 6, px + MAP_W + 3, py + H - 6, C_SEP);
        drawColumn(g, font, px, py, v);

        if (alt) drawAlt(g, font, px, py, v);
    }

    // ===== diagram: layered =====
    private static void drawBody(GuiGraphics g, Font font, int px, int py,
                                 BodyView v, boolean alt, float t) {
        g.m_286007_(() -> drawBodyShapes(g, px, py, v, t));

        // ---- HP numbers over the cells, with a 1px dark shadow ----
        if (!v.hidden && v.limbs != null) {
            for (int i = 0; i < CELL_LIMB.length; i++) {
                LimbType lt = CELL_LIMB[i];
                boolean amp = v.limbs.isAmputated(lt);
                String s = amp ? "\u00D7" : String.valueOf(Math.round(v.limbs.getNaturalHp(lt)));
                int col = amp ? 0xFFFF6060 : limbNumColor(v.limbs, lt);
                int cx = px + CELL_POS[i][0] - font.m_92895_(s) / 2;
                int cy = py + CELL_POS[i][1] - 3;
                // The shadow goes first, 1px down-right, so the coloured text covers it except
                // along that edge.
                g.m_280056_(font, s, cx + 1, cy + 1, C_OUTLINE, false);
                g.m_280056_(font, s,cx,     cy,     col, false);
            }
        }
    }

    /** Everything under the HP numbers: rings, cells, drips and glyphs. */
    private static void drawBodyShapes(GuiGraphics g, int px, int py,
                                       BodyView v, float t) {
        final int fluid = fluid(v);

        // ring track (empty), then the fluid fill
        drawRing(g, px, py, RING_ENSO_A, 1f, 0xFF1B1409);
        drawRing(g, px, py, RING_ENSO_B, 1f, 0xFF1B1409);
        if (!v.hidden && v.limbs != null) {
            // The max is kept at least 1, so a zero max fluid still gives a fraction.
            float frac = clamp01(v.limbs.getBlood() / Math.max(1f, v.limbs.getMaxBlood()));
            int col = fluid;
            if (v.bleedLevel > 0) {
                // while bleeding the fill pulses toward the background, faster with severity
                float speed = v.bleedLevel >= 3 ? 2.4f : (v.bleedLevel == 2 ? 1.5f : 0.85f);
                // The sin helper scales by pi, so |sin(t*speed)| repeats every 1/speed seconds
                // (about 0.42 s at level 3). The mix factor swings between 0.4 and 0, so the fill
                // never fades more than 40% toward the background.
                col = mix(fluid, C_BG, 1f - (0.6f + 0.4f * Math.abs(sin(t * speed))));
            }
            drawRing(g, px, py, RING_ENSO_A, frac, col);
            drawRing(g, px, py, RING_ENSO_B, frac, col);
        }

        // pain ring: blinks when pain is high
        if (!v.hidden && v.pain > 0.01f) {
            // Above 85% pain the ring alternates between the two colours. The same limit gates the
            // bolt glyph and the red percentage in full mode.
            int pc = v.pain > 0.85f ? (blink(t, 7f) ? C_PAIN_HI : C_PAIN) : C_PAIN;
            drawRing(g, px, py, RING_PAIN, v.pain, pc);
        }

        for (int i = 0; i < CELL_LIMB.length; i++) {
            drawCell(g, px, py, CELL_POS[i], CELL_LIMB[i], v, t);
        }

        // falling drops under each limb that is bleeding
        if (!v.hidden && v.limbs != null && v.bleedLevel > 0) {
            int idx = 0;
            for (int i = 0; i < CELL_LIMB.length; i++) {
                if (v.limbs.getBleedRate(CELL_LIMB[i]) <= 0f) continue; // not dripping
                int cx = px + CELL_POS[i][0];
                // Drops start 2px below the cell's outline.
                int cy = py + CELL_POS[i][1] + HEX_HH + 2;
                for (int d = 0; d < 2; d++) {
                    // phase-offset drops falling 8px, fading out near the end
                    float phase = frac(t * 0.75f + idx * 0.33f + d * 0.5f);
                    int dy = Math.round(phase * 8f);
                    int yy = cy + dy;
                    // Bounded by the compact height H even in full mode, so drops never reach the
                    // footer.
                    if (yy >= py + H - 3) continue;                 // keep inside the panel
                    // Fades over the last 30% of the fall; at phase 1 the factor is about 0.99,
                    // almost background.
                    int col = mix(fluid, C_BG, phase > 0.7f ? (phase - 0.7f) * 3.3f : 0f);
                    g.m_280509_(cx, yy, cx + 1, yy + 2, col);
                }
                idx++;
            }
        }
        // bleed-level marker: drop + severity pips
        if (!v.hidden && v.bleedLevel > 0) {
            dropMark(g, px + 3, py + H - 13, v.bleedLevel, fluid, t);
        }
        if (!v.hidden && v.pain > 0.85f) {
            shockMark(g, px + MAP_W - 12, py + H - 13, t);    // high pain only
        }
        // the pawn is down
        if (v.down) skullMark(g, px + 3, py + 3, t);
    }

    private static int limbNumColor(LimbHealthData limbs, LimbType lt) {
        float frac = limbs.getNaturalHp(lt) / Math.max(1f, limbs.getMaxHp(lt));
        // Limits on the natural HP share: 75% and up, 40% and up, anything above zero, then zero
        // or less.
        return frac >= 0.75f ? 0xFFD8FFE2 : frac >= 0.4f ? 0xFFFFE8A8
                : frac > 0f ? 0xFFFF9090 : 0xFFFF6060;
    }

    /** One limb cell: outline hex coloured by condition, then the banded fill. */
    private static void drawCell(GuiGraphics g, int px, int py, int[] pos,
                                 LimbType lt, BodyView v, float t) {
        int cx = px + pos[0];
        int cy = py + pos[1];
        final int r = HEX_R - 1;
        final int hh = HEX_HH - 1;

        // outline colour = bleeding pulse, overridden by the degrade level
        int outline = C_OUTLINE;
        if (!v.hidden && v.limbs != null) {
            float bled = v.limbs.getBleedRate(lt);
            if (bled > 0f) {
                outline = mix(fluid(v), C_OUTLINE, 1f - (0.55f + 0.45f * Math.abs(sin(t * 2.4f))));
            }
            // This is set after the bleed pulse, so any degrade level replaces it. Level 1 stays a
            // steady half mix; levels 2 and 3 blink, and 3 blinks faster.
            int deg = v.limbs.getDegradeLevel(lt);
            if (deg > 0) {
                int dc = deg >= 3 ? C_PAIN_HI : (deg == 2 ? 0xFFE06010 : C_AMBER);
                outline = deg == 1 ? mix(dc, C_OUTLINE, 0.5f)
                        : (blink(t, deg >= 3 ? 3.2f : 1.9f)
                            ? dc : mix(dc, C_OUTLINE, 0.6f));
            }
        }
        // The outline uses the full HEX_R/HEX_HH hex and the fill is one pixel smaller, so only a
        // 1px rim of this colour stays visible. It must be drawn before the fill.
        hexFill(g, cx, cy, r + 1, hh + 1, outline);

        if (v.hidden || v.limbs == null) {
            hexFill(g, cx, cy, r, hh, 0xFF2E2A22);   // unknown condition
            return;
        }
        if (v.limbs.isAmputated(lt)) {
            hexFill(g, cx, cy, r, hh, C_AMPUT);
            // cross-hatch = gone
            for (int k = -r + 4; k <= r - 4; k += 3) {
                int dy = Math.round(k * 0.5f);
                g.m_280509_(cx + k, cy + dy, cx + k + 1, cy + dy + 1, 0xFFCC3333);
                g.m_280509_(cx + k, cy - dy, cx + k + 1, cy - dy + 1, 0xFFCC3333);
            }
            return;
        }

        // mechanical fills for robot or prosthetic parts
        boolean mech = v.robot || v.limbs.isProsthetic(lt);
        // Kept at least 1 so a zero max HP cannot divide by zero; below 1, HP is measured against
        // 1.
        float max = Math.max(1f, v.limbs.getMaxHp(lt));
        float nat = v.limbs.getNaturalHp(lt);
        float spl = v.limbs.getSplintHp(lt);
        float heal = v.limbs.getYellowHp(lt);
        float cut = v.limbs.getCutDamage(lt);

        final float g1 = clamp01(nat / max);                       // natural HP
        final float g2 = clamp01((nat + spl) / max);               // + splint
        final float g3 = clamp01((nat + heal) / max);              // + healing
        final float g4 = clamp01((nat + heal + cut) / max);        // + cut damage
        final int cGreen = mech ? C_STEEL : (v.hive ? C_HIVE : C_GREEN);
        final int cCut   = mech ? C_RUST : C_CUT;
        final int cDark  = mech ? C_DARK_ROBOT : C_DARK;
        // bands fill from the bottom; a recent hit washes the cell toward white
        for (int dy = -hh; dy <= hh; dy++) {
            // The top row (dy = -hh) gives 1 and the bottom row (dy = hh) gives 0.
            float rel = (float) (hh - dy) / (2 * hh);   // 0 at bottom, 1 at top
            // The first threshold above rel wins, so the bands stack upward in this order. With
            // max 100, nat 40, no splint, yellow 20 and cut 10: g1 = g2 = 0.4, g3 = 0.6 and g4 =
            // 0.7. That gives green to 40%, amber to 60%, the cut colour to 70% and the dark
            // colour above. Splint is tested before amber, so where g2 exceeds g3 the amber band
            // is covered.
            int col = rel < g1 ? cGreen : (rel < g2 ? C_SPLINT : (rel < g3 ? C_AMBER : (rel < g4 ? cCut : cDark)));
            // A recent hit blends each row up to 70% toward white; flash values at or below 0.02
            // are ignored.
            if (v.hitLimb == lt) {
                float flash = clamp01(v.hitFlash);
                if (flash > 0.02f) col = mix(col, 0xFFFFFFFF, flash * 0.7f);
            }
            g.m_280509_(cx - hexHalf(r, hh, dy), cy + dy,
                    cx + hexHalf(r, hh, dy) + 1, cy + dy + 1, col);
        }
        // faint highlight along the upper-left edge
        for (int dy = -hh + 1; dy <= -2; dy++) {
            int half = hexHalf(r, hh, dy);
            g.m_280509_(cx - half + 1, cy + dy, cx - half + 2, cy + dy + 1, 0x28FFFFFF);
        }
    }

    // ===== left panel: status column =====

    /**
     * Status column: name, faction, state chip, optional activity line, then
     * either the core skills and a fluid summary, or (when {@code v.hidden})
     * only a threat line.
     */
    private static void drawColumn(GuiGraphics g, Font font, int px, int py, BodyView v) {
        final int x = px + COL_X;
        final int cw = COL_R - COL_X;     // content width

        // identity: name, faction with colour mark, state on its own chip
        g.m_280056_(font, fit(font, v.name, cw), x, py + 8, C_TITLE, true);
        g.m_280509_(x, py + 20, x + 3, py + 23, v.factionColor);
        g.m_280056_(font, fit(font, v.faction, cw - 6), x + 6, py + 19, v.factionColor, false);
        String st = fit(font, v.state, cw - 8);
        // 8px wider than the text for 4px padding on each side, capped at the column width.
        int stw = Math.min(cw, font.m_92895_(st) + 8);
        TabStyle.drawBox(g, x, py + 29, stw, 12, 0xFF180F06, v.stateColor);
        g.m_280056_(font, st, x + 4, py + 31, v.stateColor, false);

        // optional line under the state chip: what the pawn is doing
        if (v.activity != null) {
            g.m_280056_(font, fit(font, v.activity, cw), x, py + 44, v.activityColor, false);
        }
        g.m_280509_(x, py + 54, x + cw, py + 55, C_SEP);

        if (v.hidden) {
            // hidden: threat label and value only
            g.m_280056_(font, fit(font, I18n.m_118938_("alvidor.hud.body.threat"), cw),
                    x, py + 61, C_FAINT, false);
            g.m_280056_(font, fit(font, v.threat == null ? "" : v.threat, cw),
                    x, py + 74, v.threatColor, true);
            return;
        }

        // core skills as bars
        int ry = py + 60;
        for (int i = 0; i < BodyView.CORE.length; i++) {
            skillRow(g, font, x, ry, cw, I18n.m_118938_(BodyView.CORE[i].abbrKey()),
                    v.dataPending ? -1 : v.coreSkills[i]);
            ry += LINE - 2;
        }

        // bottom line: the supplied extra line, otherwise the fluid level
        if (v.extraLine != null) {
            g.m_280056_(font, fit(font, v.extraLine, cw), x, py + 84, v.extraColor, false);
        } else if (!v.dataPending && v.limbs != null) {
            String val = Math.round(v.limbs.getBlood()) + "/" + Math.round(v.limbs.getMaxBlood());
            int vw = font.m_92895_(val);
            g.m_280056_(font, fit(font, I18n.m_118938_(fluidKey(v)), cw - vw - 4),
                    x, py + 84, C_DIM, false);
            g.m_280056_(font, val, x + cw - vw, py + 84, fluid(v), false);
        }
    }

    /**
     * One skill row: label in a fixed 20px slot, thin bar, right-aligned number.
     * {@code lvl < 0} draws a dash placeholder.
     */
    private static void skillRow(GuiGraphics g, Font font, int x, int y, int cw,
                                 String label, int lvl) {
        if (lvl < 0) {
            int dashW = font.m_92895_("\u2014");
            g.m_280056_(font, fit(font, label, 20), x, y, C_FAINT, false);
            bar(g, x + 22, y + 2, Math.max(10, cw - 22 - dashW - 3), 4, 0f, C_FAINT);
            g.m_280056_(font, "\u2014", x + cw - dashW, y, C_FAINT, false);
            return;
        }
        // Red from 60, amber from 25, green below; the full sheet uses the same limits.
        int col = lvl >= 60 ? 0xFFCC4433 : (lvl >= 25 ? C_AMBER : 0xFF7A9A4A);
        String num = String.valueOf(lvl);
        int numW = font.m_92895_(num);
        int barX = x + 22;
        // The bar gets what is left after the 20px label slot, a 2px gap, the number and a 3px
        // gap, but never less than 10px. For example, cw 66 with a 12px number leaves 66 - 22 - 12
        // - 3 = 29.
        int barW = Math.max(10, cw - 22 - numW - 3);
        g.m_280056_(font, fit(font, label, 20), x, y, C_DIM, false);
        bar(g, barX, y + 2, barW, 4, lvl / 100f, col);
        g.m_280056_(font, num, x + cw - numW, y, C_TEXT, false);
    }

    // ===== full mode: skill sheet + vitals + full limb list ====

    private static void drawAlt(GuiGraphics g, Font font, int px, int py, BodyView v) {
        g.m_280509_(px + W, py + 6, px + W + 1, py + H_ALT - 6, C_SEP);
        // With px at 0 the sheet runs from x 185 to 291, a 106px content width.
        final int ax = px + W + PAD + 3;
        final int right = px + W_ALT - PAD - 3;
        final int cw = right - ax;

        // ---- skill sheet: name + bar + right-aligned number ----
        g.m_280056_(font, fit(font, I18n.m_118938_("alvidor.hud.body.skill_sheet"), cw), ax, py + PAD + 2, C_GOLD, false);
        for (int i = 0; i < BodyView.FULL.length; i++) {
            int y = py + 21 + i * LINE;
            int lvl = v.dataPending ? -1 : v.fullSkills[i];
            int col = lvl >= 60 ? 0xFFCC4433 : (lvl >= 25 ? C_AMBER : 0xFF7A9A4A);
            String num = lvl < 0 ? "\u2014" : String.valueOf(lvl);
            g.m_280056_(font, fit(font, I18n.m_118938_(BodyView.FULL[i].nameKey()), 52), ax, y, lvl >= 25 ? C_TEXT : C_DIM, false);
            // max(0, lvl) keeps a pending -1 from giving a negative fill.
            bar(g, ax + 56, y + 2, 30, 4, Math.max(0, lvl) / 100f, lvl < 0 ? C_FAINT : col);
            g.m_280056_(font, num, right - font.m_92895_(num), y, lvl < 0 ? C_FAINT : C_TEXT, false);
        }

        // ---- footer: divider -> vitals + limb list, two columns ----
        g.m_280509_(px + PAD, py + H + 1, px + W - PAD, py + H + 2, C_SEP);
        int fy = py + H + PAD + 2;

        if (!v.hidden && v.limbs != null) {
            // Two 82px columns fill the 164px between the paddings (176 - 2 * 6); the 164 used
            // below is that same full width.
            int half = 82;   // column width

            // row: race . hunger
            g.m_280056_(font, fit(font, v.race, half - 4), px + PAD, fy, C_DIM, false);
            // A negative hunger hides the value, leaving only the race on this row.
            if (v.hunger >= 0) {
                // robots show charge, organics show fed
                String hs = (v.robot ? I18n.m_118938_("alvidor.hud.body.charge")
                                     : I18n.m_118938_("alvidor.hud.body.fed")) + " " + v.hunger + "%";
                int hc = v.hunger >= 55 ? C_GREEN : (v.hunger >= 15 ? C_AMBER : 0xFFCC4444);
                g.m_280056_(font, hs, px + W - PAD - font.m_92895_(hs), fy, hc, false);
            }
            fy += LINE;

            // row: fluid . pain
            g.m_280056_(font, fit(font, I18n.m_118938_(fluidKey(v)), half - 4), px + PAD, fy, C_DIM, false);
            String bl = Math.round(v.limbs.getBlood()) + "/" + Math.round(v.limbs.getMaxBlood());
            g.m_280056_(font, bl, px + PAD + half - font.m_92895_(bl) - 2, fy, fluid(v), false);
            g.m_280056_(font, fit(font, I18n.m_118938_("alvidor.hud.body.pain"), half - 24), px + PAD + half + 2, fy, C_DIM, false);
            String pn = Math.round(v.pain * 100f) + "%";
            g.m_280056_(font, pn, px + W - PAD - font.m_92895_(pn), fy, v.pain > 0.85f ? C_PAIN_HI : C_PAIN, false);
            fy += LINE;

            // row: bleeding (label left, severity right)
            String lvlKey = v.bleedLevel >= 3 ? "heavy"
                    : (v.bleedLevel == 2 ? "medium" : (v.bleedLevel == 1 ? "light" : "none"));
            String bs = I18n.m_118938_("alvidor.hud.body.bleed." + lvlKey);
            g.m_280056_(font, fit(font, I18n.m_118938_("alvidor.hud.body.bleeding"), 164 - font.m_92895_(bs) - 6), px + PAD, fy, C_DIM, false);
            g.m_280056_(font, bs, px + W - PAD - font.m_92895_(bs), fy, v.bleedLevel > 0 ? fluid(v) : C_FAINT, false);
            // A short step, so the hairline sits 6px under the bleeding row and the list starts
            // 7px lower.
            fy += LINE - 4;

            // hairline before the limb block
            g.m_280509_(px + PAD, fy, px + W - PAD, fy + 1, C_SEP);
            fy += 7;

            // two-column limb list
            for (int i = 0; i < CELL_LIMB.length; i++) {
                LimbType lt = CELL_LIMB[i];
                // Seven limbs fill four rows of two, and CHEST sits alone on the last row. The
                // list starts at py + 137, so its rows end by py + 177, inside the 182px height.
                int col = i % 2, row = i / 2;
                int lx = px + PAD + col * half;
                int ly = fy + row * LINE;
                boolean amp = v.limbs.isAmputated(lt);
                int base = amp ? 0xFFFF6060 : limbNumColor(v.limbs, lt);
                String val = amp ? I18n.m_118938_("alvidor.hud.body.gone")
                        : Math.round(v.limbs.getNaturalHp(lt)) + "/" + Math.round(v.limbs.getMaxHp(lt));
                g.m_280056_(font, fit(font, I18n.m_118938_(limbKey(lt)), half - font.m_92895_(val) - 8), lx, ly, C_DIM, false);
                g.m_280056_(font, val, lx + half - font.m_92895_(val) - 6, ly, base, false);
            }
        } else {
            g.m_280056_(font, v.dataPending ? "\u2014"
                    : fit(font, I18n.m_118938_("alvidor.hud.body.no_wounds"), 164), px + PAD, fy, C_FAINT, false);
        }
    }

    /** Fluid label key by pawn kind: oil for robots, ichor for hive, blood otherwise. */
    private static String fluidKey(BodyView v) {
        return v.robot ? "alvidor.hud.body.oil"
                : (v.hive ? "alvidor.hud.body.ichor" : "alvidor.hud.body.blood");
    }

    /** Localized limb label key ({@code alvidor.limb.<type>}). */
    private static String limbKey(LimbType lt) {
        // This is a switch expression over the enum with no default, so a new LimbType without a
        // case here fails to compile.
        return switch (lt) {
            case HEAD -> "alvidor.limb.head";
            case CHEST -> "alvidor.limb.chest";
            case STOMACH -> "alvidor.limb.stomach";
            case RIGHT_ARM -> "alvidor.limb.right_arm";
            case LEFT_ARM -> "alvidor.limb.left_arm";
            case RIGHT_LEG -> "alvidor.limb.right_leg";
            case LEFT_LEG -> "alvidor.limb.left_leg";
        };
    }

    // ===== drawing primitives =====

    /** Half-width of a flat-top hex at scanline dy (from center) — -1 outside. */
    private static int hexHalf(int r, int hh, int dy) {
        int ay = Math.abs(dy);
        if (ay > hh) return -1;
        // Width shrinks linearly from r on the centre row to half of r on the top and bottom rows.
        // With r = 13 and hh = 11 that is 13 at dy 0 and round(6.5) = 7 at dy ±11.
        return Math.round(r * (1f - ay / (2f * hh)));
    }

    /** Fill a flat-top hex at (cx,cy), one scanline at a time. */
    private static void hexFill(GuiGraphics g, int cx, int cy, int r, int hh, int col) {
        for (int dy = -hh; dy <= hh; dy++) {
            int hw = hexHalf(r, hh, dy);
            if (hw < 0) continue;
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    /** Pixel offsets of a circle of radius r, starting at 12 o'clock. */
    private static int[] ring(int r) {
        // About one point per pixel of circumference: radius 45 gives ceil(282.7) = 283 points.
        // Rounding can put neighbouring points on the same pixel, which only draws that pixel
        // twice.
        int n = (int) Math.ceil(2 * Math.PI * r);
        int[] out = new int[n * 2];
        for (int i = 0; i < n; i++) {
            double a = -Math.PI / 2 + (i / (double) n) * Math.PI * 2;   // 12 o'clock start
            out[i * 2] = (int) Math.round(Math.cos(a) * r);
            out[i * 2 + 1] = (int) Math.round(Math.sin(a) * r);
        }
        return out;
    }

    /** Draw the first {@code frac} of a ring (clockwise from 12 o'clock). */
    private static void drawRing(GuiGraphics g, int px, int py, int[] pts, float frac, int col) {
        int n = pts.length / 2;
        // The fraction becomes a point count, e.g. half of 283 rounds to 142. Screen y grows
        // downward, so the points run clockwise from 12 o'clock.
        int upto = Math.round(n * clamp01(frac));
        for (int i = 0; i < upto; i++) {
            int x = px + CX0 + pts[i * 2];
            int y = py + CY0 + pts[i * 2 + 1];
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    /** Tiny progress bar: trough + filled span. */
    private static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int col) {
        g.m_280509_(x, y, x + w, y + h, C_BAR_BG);
        int f = Math.round(w * clamp01(frac));
        if (f > 0) g.m_280509_(x, y, x + Math.max(1, f), y + h, col);
    }

    /** Corner marks via the shared tab style. */
    private static void corners(GuiGraphics g, int px, int py, int w, int h) {
        TabStyle.corners(g, px, py, w, h, C_GOLD, C_BG);
    }

    // ---- overlays: tiny pixel glyphs ----

    /** Pulsing drop plus three pips; lit pips = bleed level. */
    private static void dropMark(GuiGraphics g, int x, int y, int level, int fluid, float t) {
        float speed = level >= 3 ? 3.4f : (level == 2 ? 2.2f : 1.3f);
        // The same pulse as the fluid ring, but faster at each level.
        int c = mix(fluid, C_BG, 1f - (0.6f + 0.4f * Math.abs(sin(t * speed))));
        g.m_280509_(x + 3, y,     x + 5, y + 1, c);
        g.m_280509_(x + 2, y + 1, x + 6, y + 2, c);
        g.m_280509_(x + 1, y + 2, x + 7, y + 3, c);
        g.m_280509_(x,     y + 3, x + 8, y + 6, c);
        g.m_280509_(x + 1, y + 6, x + 7, y + 7, c);
        g.m_280509_(x + 2, y + 7, x + 6, y + 8, c);
        // the three severity pips
        for (int i = 0; i < 3; i++) {
            // Pip i lights when i < level, so any level above 3 lights all three.
            g.m_280509_(x + 10, y + 1 + i * 3, x + 14, y + 3 + i * 3,
                    i < level ? mix(c, 0xFFFFB090, 0.25f) : 0xFF2A1D10);
        }
    }

    /** Blinking pain bolt, drawn for high pain only. */
    private static void shockMark(GuiGraphics g, int x, int y, float t) {
        int c = blink(t, 8f) ? 0xFFFFD050 : 0xFFA06010;
        g.m_280509_(x + 3, y,     x + 6, y + 2, c);
        g.m_280509_(x + 2, y + 2, x + 5, y + 4, c);
        g.m_280509_(x + 1, y + 4, x + 7, y + 6, c);
        g.m_280509_(x + 2, y + 6, x + 5, y + 8, c);
        g.m_280509_(x + 1, y + 8, x + 4, y + 10, c);
    }

    /** Blinking skull mark (top-left) for a downed pawn. */
    private static void skullMark(GuiGraphics g, int x, int y, float t) {
        int c = blink(t, 3f) ? C_KO : mix(C_KO, C_BG, 0.45f);
        g.m_280509_(x + 1, y,     x + 7, y + 1, c);   // cranium
        g.m_280509_(x,     y + 1, x + 8, y + 5, c);
        g.m_280509_(x + 1, y + 2, x + 3, y + 4, 0xFF160D06);   // eye sockets
        g.m_280509_(x + 5, y + 2, x + 7, y + 4, 0xFF160D06);
        g.m_280509_(x + 1, y + 5, x + 7, y + 6, c);   // jaw
        g.m_280509_(x + 2, y + 6, x + 3, y + 8, c);
        g.m_280509_(x + 5, y + 6, x + 6, y + 8, c);
    }

    /** The pawn's fluid colour (blood / hive ichor / robot oil). */
    private static int fluid(BodyView v) {
        return v.robot ? C_OIL : (v.hive ? C_ICHOR : C_BLOOD);
    }

    /** Truncate with an ellipsis so text never spills past the panel. */
    static String fit(Font font, String s, int maxW) {
        if (s == null) return "";
        if (font.m_92895_(s) <= maxW) return s;
        String out = s;
        // Trims one char at a time until text plus ellipsis fits, but keeps at least one char, so
        // a very small maxW can still return wider text. Null becomes "", and text that already
        // fits comes back with no ellipsis.
        while (out.length() > 1 && font.m_92895_(out + "\u2026") > maxW) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "\u2026";
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    /**
     * Unlike sin below, this uses radians directly. It is on for half of every 2*pi/speed seconds,
     * e.g. a 2.1 s cycle at speed 3.
     */
    private static boolean blink(float t, float speed) { return Math.sin(t * speed) > 0.0; }
    private static float sin(float v) { return (float) Math.sin(v * Math.PI); }
    private static float frac(float v) { return v - (float) Math.floor(v); }

    /** Linear ARGB mix by f in [0,1]. */
    private static int mix(int a, int b, float f) {
        f = clamp01(f);
        // The unsigned shift keeps a set alpha high bit from sign-extending. All four channels
        // blend, so mixing toward C_BG also lowers alpha toward its 0xC8.
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int ra = Math.round(aa + (ba - aa) * f);
        int rr = Math.round(ar + (br - ar) * f);
        int rg = Math.round(ag + (bg - ag) * f);
        int rb = Math.round(ab + (bb - ab) * f);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
