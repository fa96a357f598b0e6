/*
 * Draws a body-status panel for a BodyView in three sizes. SOTY shows only the ring diagram. HUD
 * adds a text column with vitals and a short debuff list. FULL adds skills, load, a per-part
 * health table and a two-column debuff grid. The ring is a donut of seven body parts: the static
 * initializer computes its pixel layout once from ringPixel and stores it in parallel byte arrays,
 * and each ring call only colours those pixels from current limb data through partColors and
 * layerColor, drawing same-coloured horizontal runs together. render lays everything out relative
 * to px, py, returns early per mode, and picks colours from the robot, hive, prosthetic and down
 * flags.
 */
package com.alvidor.client.ui.body;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Ui;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class BodyPanel {
    private BodyPanel() {}

    /**
     * SOTY is the ring alone, HUD adds the text column, and FULL adds skills, the parts table and
     * the debuff grid.
     */
    public enum Mode { SOTY, HUD, FULL }

    /**
     * Widths in pixels: 96 is the ring square alone, HUD reaches 206 with the text column, and
     * FULL reaches 386 to fit the parts table at offset 237. Only FULL grows in height, to 152, to
     * hold the debuff grid below y 97.
     */
    public static int width(Mode m) { return m == Mode.SOTY ? 96 : m == Mode.HUD ? 206 : 386; }
    public static int height(Mode m) { return m == Mode.FULL ? 152 : 96; }

    /**
     * Row order of the parts table; it is independent of RING_LIMB, which orders parts by ring
     * segment.
     */
    private static final LimbType[] TABLE = {LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
            LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG};

    /**
     * Background colours use alpha 0xC8 for the full panel and 0x58 for HUD, each with a cooler
     * robot variant.
     */
    private static final int C_BG = 0xC8100C06, C_BG_ROBOT = 0xC80A0C10;
    private static final int C_BG_HUD = 0x58100C06, C_BG_HUD_ROBOT = 0x580A0C10;
    private static final int C_FRAME = 0xFF4A3820, C_FRAME_ROBOT = 0xFF3A5068;
    private static final int C_OUTLINE = 0xFF0A0704;
    private static final int C_GREEN = 0xFF3DB85A, C_SPLINT = 0xFFBBBBBB, C_AMBER = 0xFFE0A800;
    private static final int C_CUT = 0xFF993322, C_DARK = 0xFF252525;
    private static final int C_STEEL = 0xFF3DB8B0, C_RUST = 0xFF8A5A28, C_DARK_ROBOT = 0xFF2A3238;
    private static final int C_HIVE = 0xFF6FC06A;
    private static final int C_BLOOD = 0xFFCC2020, C_OIL = 0xFF9C6B30, C_ICHOR = 0xFF9AC83C;
    private static final int C_FED = 0xFFD8B040, C_KO = 0xFFFF7733, C_AMPUT = 0xFF5A0808;

    public static void render(GuiGraphics g, int px, int py, BodyView v, Mode mode,
                              boolean numbers, long now) {
        int w = width(mode), h = height(mode);
        float t = now / 1000f;
        int frame = v.robot ? C_FRAME_ROBOT : C_FRAME;
        if (v.down && blink(t, 3f)) frame = mix(frame, C_KO, 0.6f);
        // SOTY gets no backing or frame, only the ring.
        if (mode != Mode.SOTY) {
            // A dark rectangle one pixel larger on each side goes under the background, then four
            // frame strips run along the inner edges.
            g.m_280509_(px - 1, py - 1, px + w + 1, py + h + 1, 0xFF120A05);
            boolean hud = mode != Mode.FULL;
            g.m_280509_(px, py, px + w, py + h, v.robot
                    ? (hud ? C_BG_HUD_ROBOT : C_BG_ROBOT) : (hud ? C_BG_HUD : C_BG));
            g.m_280509_(px, py, px + w, py + 1, frame);
            g.m_280509_(px, py + h - 1, px + w, py + h, frame);
            g.m_280509_(px, py, px + 1, py + h, frame);
            g.m_280509_(px + w - 1, py, px + w, py + h, frame);
        }

        // The ring is drawn around origin 0,0 inside a transform built from cx, cy and factor 2.
        // Its 24-unit radius (RING_BACK) doubles to 48, which is MINI, so the ring exactly fills
        // the 96-pixel square at the panel's left.
        int cx = px + MINI, cy = py + MINI;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        ring(g, 0, 0, v, false, now);
        g.m_280168_().m_85849_();

        if (mode == Mode.SOTY) return;

        // Vertical divider between the ring and the text column; the column starts 4 pixels later,
        // at 101.
        g.m_280509_(px + 97, py + 3, px + 98, py + 93, frame);
        // Column width: HUD runs to the panel edge, 206 − 105 = 101. FULL stops at 230, ending
        // before the second divider at 233, which gives 125.
        int x = px + 101, cw = (mode == Mode.HUD ? w : 230) - 101 - 4;
        int y = py + 3;
        Ui.textLit(g, Ui.fit(Component.m_237113_(v.name), cw), x, y, 0xFFF2E8CC);
        y += 10;
        // The state badge is 11 pixels tall, so the cursor advances 14 to leave a gap.
        state(g, x, y, cw, v);
        y += 14;

        // When v.other is set, faction, race, role, threat and an extra line replace the vitals.
        // The method returns here, so even FULL draws no parts table or debuff grid for these
        // creatures.
        if (v.other) {
            g.m_280509_(x, y + 2, x + 4, y + 6, v.factionColor);
            Ui.textLit(g, Ui.fit(Component.m_237113_(v.faction), cw - 6), x + 6, y, v.factionColor);
            y += 10;
            if (v.race != null && !v.race.isEmpty()) {
                Ui.textLit(g, Ui.fit(Component.m_237113_(v.race), cw), x, y, 0xFFB0A088);
                y += 10;
            }
            if (v.activity != null && !v.activity.isEmpty()) {
                Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.card.role"),
                        Ui.fit(Component.m_237113_(v.activity), cw - 40), 0xFFB0A088, 0xFFE6DCC3, true);
                y += 10;
            }
            if (v.threat != null) {
                Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.body.strength"),
                        Component.m_237113_(v.threat), 0xFFB0A088, v.threatColor, true);
                y += 10;
            }
            if (v.extraLine != null)
                Ui.textLit(g, Ui.fit(Component.m_237113_(v.extraLine), cw), x, y, v.extraColor);
            return;
        }

        // The fluid line turns reddish below three quarters of maximum; for example, 60/100 turns
        // red because 60 < 75.
        if (v.limbs != null) {
            Ui.kv(g, x, y, cw, Component.m_237115_(fluidKey(v)),
                    Component.m_237113_(Math.round(v.limbs.getBlood()) + "/" + Math.round(v.limbs.getMaxBlood())),
                    0xFFB0A088, v.limbs.getBlood() < v.limbs.getMaxBlood() * 0.75f ? 0xFFE06A52 : 0xFFE6DCC3, true);
            y += 10;
        }
        // A negative hunger hides the line. 55 and above is plain, 15–54 is yellow, and below 15
        // is red; in that last range the ring also shows a blinking bowl.
        if (v.hunger >= 0) {
            int hc = v.hunger >= 55 ? 0xFFE6DCC3 : v.hunger >= 15 ? 0xFFBEB840 : 0xFFE06A52;
            Ui.kv(g, x, y, cw, Component.m_237115_(v.robot ? "alvidor.body.charge" : "alvidor.body.fed"),
                    Component.m_237113_(v.hunger + " %"), 0xFFB0A088, hc, true);
            y += 10;
        }
        // Thin separator; the 4-pixel step keeps the next row clear of it.
        g.m_280509_(x, y + 1, x + cw, y + 2, frame);
        y += 4;

        // HUD stops after at most three debuff rows, or four when exactly four exist.
        if (mode == Mode.HUD) { debuffList(g, x, y, cw, v, 3); return; }

        y = skillLine(g, x, y, cw, "alvidor.body.attack", v.atk, v.atkEff);
        y = skillLine(g, x, y, cw, "alvidor.body.defence", v.def, v.defEff);
        // Toughness passes the same value as both level and effective level, so it never shows an
        // arrow.
        y = skillLine(g, x, y, cw, "alvidor.body.toughness", v.tough, v.tough);
        // Load ratio: above 1 is red and above 0.75 is yellow. Zero capacity skips the line, so
        // there is no division by zero. 30 of 40 kg gives 0.75, which stays plain.
        if (v.capacity > 0) {
            float r = v.load / v.capacity;
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.body.load"),
                    Component.m_237110_("alvidor.body.load_value", Fmt.kg(v.load), Fmt.kg(v.capacity)),
                    0xFFB0A088, r > 1.0f ? 0xFFE06A52 : r > 0.75f ? 0xFFBEB840 : 0xFFE6DCC3, true);
        }

        // FULL only: a second divider, then the parts table in the remaining 386 − 241 = 145
        // pixels, then a full-width divider at y 97 with the debuff grid below it.
        g.m_280509_(px + 233, py + 3, px + 234, py + 93, frame);
        partsTable(g, px + 237, py + 3, w - 237 - 4, v);
        g.m_280509_(px + 3, py + 97, px + w - 3, py + 98, frame);
        debuffGrid(g, px + 4, py + 101, w - 8, v);
    }

    /**
     * The badge is sized to the fitted text plus 6 pixels of padding, capped at the column width.
     */
    private static void state(GuiGraphics g, int x, int y, int cw, BodyView v) {
        Component st = Ui.fit(Component.m_237113_(v.state), cw - 6);
        int sw = Math.min(cw, Ui.font().m_92852_(st) + 6);
        g.m_280509_(x, y, x + sw, y + 11, 0xFF180F06);
        g.m_280509_(x, y, x + sw, y + 1, v.stateColor);
        g.m_280509_(x, y + 10, x + sw, y + 11, v.stateColor);
        g.m_280509_(x, y, x + 1, y + 11, v.stateColor);
        g.m_280509_(x + sw - 1, y, x + sw, y + 11, v.stateColor);
        Ui.textLit(g, st, x + 3, y + 2, v.stateColor);
    }

    /**
     * The effective level shows only when it is known (≥ 0) and below lvl: lvl 5 with eff 3 gives
     * "5 → 3" in red, while eff ≥ lvl shows just "5". A negative lvl shows a dash. Returns the
     * next row's y.
     */
    private static int skillLine(GuiGraphics g, int x, int y, int cw, String key, int lvl, int eff) {
        Component v = lvl < 0 ? Component.m_237113_("-")
                : eff >= 0 && eff < lvl ? Component.m_237113_(lvl + " → " + eff)
                : Component.m_237113_(String.valueOf(lvl));
        Ui.kv(g, x, y, cw, Component.m_237115_(key), v, 0xFFB0A088,
                eff >= 0 && eff < lvl ? 0xFFE06A52 : 0xFFE6DCC3, true);
        return y + 10;
    }

    /**
     * With more than max+1 debuffs, max rows are drawn plus a "more" row; with exactly max+1, all
     * are drawn, because the summary would take the same row. With max 3: 4 debuffs show 4, and 5
     * show 3 plus "more 2".
     */
    private static void debuffList(GuiGraphics g, int x, int y, int cw, BodyView v, int max) {
        int n = v.debuffs.size(), shown = n > max + 1 ? max : n;
        for (int i = 0; i < shown; i++) {
            Debuffs.Debuff d = v.debuffs.get(i);
            g.m_280509_(x, y + 3, x + 4, y + 7, d.color());
            Ui.textLit(g, Ui.fit(d.text(), cw - 6), x + 6, y, d.color());
            y += 10;
        }
        if (shown < n) {
            g.m_280509_(x, y + 3, x + 4, y + 7, 0xFFB0A088);
            Ui.textLit(g, Component.m_237110_("alvidor.body.more", n - shown), x + 6, y, 0xFFB0A088);
        }
    }

    /**
     * Two columns of five rows each, 10 pixels apart, filled down then across: i / 5 picks the
     * column and i % 5 the row. Up to 10 entries fit. Beyond that only 9 are drawn, and the tenth
     * slot (column 2, row 5) holds the count of the rest; 12 debuffs show 9 plus "more 3".
     */
    private static void debuffGrid(GuiGraphics g, int x, int y, int w, BodyView v) {
        int colW = w / 2, n = v.debuffs.size(), cap = n > 10 ? 9 : 10;
        if (n == 0) { Ui.textLit(g, Component.m_237115_("alvidor.body.no_debuffs"), x, y, 0xFFB0A088); return; }
        for (int i = 0; i < Math.min(n, cap); i++) {
            Debuffs.Debuff d = v.debuffs.get(i);
            int cx = x + (i / 5) * colW, cy = y + (i % 5) * 10;
            g.m_280509_(cx, cy + 3, cx + 4, cy + 7, d.color());
            Ui.textLit(g, Ui.fit(d.line(), colW - 10), cx + 6, cy, d.color());
        }
        if (n > cap) Ui.textLit(g, Component.m_237110_("alvidor.body.more_alt", n - cap),
                x + colW + 6, y + 4 * 10, 0xFFB0A088);
    }

    /**
     * One header, then seven rows in TABLE order. HP numbers sit at x+52, and the state text is
     * right-aligned to the column end and fitted to w − 100.
     */
    private static void partsTable(GuiGraphics g, int x, int y, int w, BodyView v) {
        Ui.textLit(g, Component.m_237115_("alvidor.body.parts"), x, y, 0xFFF2E8CC);
        if (v.limbs == null) return;
        for (int i = 0; i < TABLE.length; i++) {
            LimbType lt = TABLE[i];
            int ry = y + 12 + i * 10;
            LimbHealthData l = v.limbs;
            Ui.textLit(g, Debuffs.part(lt), x, ry, 0xFFB0A088);
            // A lost limb without a prosthesis shows a dash; otherwise natural HP over base
            // maximum, both rounded.
            String hp = l.isAmputated(lt) && !l.isProsthetic(lt) ? "-"
                    : Math.round(l.getNaturalHp(lt)) + "/" + Math.round(l.getBaseMaxHp(lt));
            g.m_280056_(Ui.font(), hp, x + 52, ry, numColor(l, lt), true);
            Component st = partState(l, lt);
            Ui.textRight(g, Ui.fit(st, w - 100), x + w, ry,
                    partStateColor(l, lt), true);
        }
    }

    /**
     * Picks one label in fixed priority: amputation, bleeding with rot, bleeding, rot, cut,
     * splint, healing, bruise, wear, then OK. A prosthetic part reads as prosthetic whatever its
     * other values. The 0.5 thresholds ignore tiny remainders.
     */
    private static Component partState(LimbHealthData l, LimbType lt) {
        if (l.isAmputated(lt)) return Component.m_237115_(l.isProsthetic(lt)
                ? "alvidor.body.st.prosthetic" : "alvidor.body.st.lost");
        int d = l.getDegradeLevel(lt);
        boolean bleed = l.getBleedRate(lt) > 0;
        if (bleed && d > 0) return Component.m_237110_("alvidor.body.st.bleed_rot", d);
        if (bleed) return Component.m_237115_("alvidor.body.st.bleed");
        if (d > 0) return Component.m_237110_("alvidor.body.st.rot", d);
        if (l.getCutDamage(lt) > 0.5f) return wornSuffix(l, lt, Component.m_237115_("alvidor.body.st.wound"));
        if (l.getSplintHp(lt) > 0.5f) return Component.m_237115_("alvidor.body.st.splint");
        if (l.getYellowHp(lt) > 0.5f) return Component.m_237115_("alvidor.body.st.healing");
        if (l.getBluntDamage(lt) > 0.5f) return wornSuffix(l, lt, Component.m_237115_("alvidor.body.st.bruise"));
        if (l.getWear(lt) > 0.5f) return Component.m_237110_("alvidor.body.st.wear", wearPct(l, lt));
        return Component.m_237115_("alvidor.body.st.ok");
    }

    /**
     * Cut and bruise labels get the wear percentage appended after " · " when wear exceeds 0.5,
     * because the earlier label would otherwise hide the wear.
     */
    private static Component wornSuffix(LimbHealthData l, LimbType lt, Component st) {
        return l.getWear(lt) > 0.5f
                ? Component.m_237119_().m_7220_(st).m_130946_(" · ")
                .m_7220_(Component.m_237110_("alvidor.body.st.wear", wearPct(l, lt)))
                : st;
    }

    /**
     * Wear as a percentage of base maximum, with the divisor floored at 1: wear 3 of base 20 gives
     * 15.
     */
    static int wearPct(LimbHealthData l, LimbType lt) {
        return Math.round(100f * l.getWear(lt) / Math.max(1f, l.getBaseMaxHp(lt)));
    }

    /**
     * Groups the partState checks into three colours: red for lost, bleeding, rot or cut; yellow
     * for splint, healing, bruise or wear; green otherwise.
     */
    private static int partStateColor(LimbHealthData l, LimbType lt) {
        if (l.isAmputated(lt) && !l.isProsthetic(lt)) return 0xFFE06A52;
        if (l.getBleedRate(lt) > 0 || l.getDegradeLevel(lt) > 0 || l.getCutDamage(lt) > 0.5f)
            return 0xFFE06A52;
        if (l.getSplintHp(lt) > 0.5f || l.getYellowHp(lt) > 0.5f || l.getBluntDamage(lt) > 0.5f
                || l.getWear(lt) > 0.5f) return 0xFFBEB840;
        return 0xFFA8B774;
    }

    /**
     * Natural HP fraction: 12 of 20 is 0.6, which falls in the second band. Exactly 0 or below
     * takes the last colour.
     */
    private static int numColor(LimbHealthData l, LimbType lt) {
        float f = l.getNaturalHp(lt) / Math.max(1f, l.getBaseMaxHp(lt));
        return f >= 0.75f ? 0xFFD8FFE2 : f >= 0.4f ? 0xFFFFE8A8 : f > 0 ? 0xFFFF9090 : 0xFFFF6060;
    }

    /**
     * "drop" gives a 9×8 droplet in the creature's fluid colour; any other kind falls back to the
     * bowl.
     */
    public static void icon(GuiGraphics g, String kind, int x, int y, BodyView v) {
        if (kind.equals("drop")) {
            int c = fluid(v);
            g.m_280509_(x + 4, y, x + 5, y + 1, c);
            g.m_280509_(x + 3, y + 1, x + 6, y + 3, c);
            g.m_280509_(x + 2, y + 3, x + 7, y + 4, c);
            g.m_280509_(x + 1, y + 4, x + 8, y + 7, c);
            g.m_280509_(x + 2, y + 7, x + 7, y + 8, c);
        } else {
            bowlMark(g, x, y, C_FED);
        }
    }

    // ── Пончик: геометрия формы пикселя ──────────────────────────────────────

    public static final int MINI = 48;
    private static final int BIG = 2;
    public static final int RING_CORE = 12, RING_IN = 15, RING_OUT = 23, RING_BACK = 24;

    /**
     * Part index p is used by every ring array: 0–4 are the outer segments matching
     * RING_FROM/RING_TO, and 5 and 6 are the upper and lower halves of the core.
     */
    private static final LimbType[] RING_LIMB = { LimbType.RIGHT_LEG, LimbType.RIGHT_ARM,
            LimbType.HEAD, LimbType.LEFT_ARM, LimbType.LEFT_LEG, LimbType.CHEST, LimbType.STOMACH };
    /**
     * Segment angles are in degrees, running clockwise from the right because screen y grows
     * downward; 270 is straight up, the head. Segment 3 runs past 360 to 6. The 2-degree spaces
     * separate segments, and the wide 68–112 space at the bottom is where the status icon sits.
     */
    private static final float[] RING_FROM = { 112, 176, 234, 306, 8 };
    private static final float[] RING_TO   = { 174, 232, 304, 366, 68 };

    /**
     * Classifies one sample point as {part, kind, t}. It returns null outside radius 24 and part
     * −1 for background. Kind 1 marks a rim pixel and kind 2 the core divider. t, in 0..1, is the
     * fill position that layerColor compares against the HP thresholds.
     */
    private static float[] ringPixel(double x, double y) {
        double d = Math.sqrt(x * x + y * y);
        if (d > RING_BACK) return null;
        // Core disc: the upper half is part 5 and the lower half part 6. Samples sit at
        // half-integers, so only y = −0.5 meets |y| < 0.6, giving a single divider row.
        if (d <= RING_CORE) {
            boolean chest = y < 0;
            if (Math.abs(y) < 0.6) return new float[]{ 5, 2, 0 };
            // t runs upward: for the chest it goes from 0 at the divider to 1 at y = −11.5; for
            // the stomach it goes from 1 near the divider down to about 0.04 at y = 11.5.
            float tt = chest ? (float)((-y - 0.5) / (RING_CORE - 0.5))
                             : (float)((RING_CORE - y) / (RING_CORE - 0.5));
            return new float[]{ chest ? 5 : 6, d > RING_CORE - 1 ? 1 : 0, clamp01(tt) };
        }
        // The gap between core and ring (radius 12–15) and the outer band (23–24) are background.
        if (d < RING_IN || d > RING_OUT)
            return new float[]{ -1, 0, 0 };
        double a = Math.toDegrees(Math.atan2(y, x));
        if (a < 0) a += 360;
        for (int i = 0; i < 5; i++) {
            // Adding 360 to angles below the start lets segment 3 (306–366) catch angles past
            // zero: a = 2 becomes 362.
            double aa = a < RING_FROM[i] ? a + 360 : a;
            if (aa >= RING_FROM[i] && aa < RING_TO[i]) {
                float tt = (float)((aa - RING_FROM[i]) / (RING_TO[i] - RING_FROM[i]));
                // Reversing t for segments 3 and 4 mirrors segments 1 and 0, so each side fills
                // from its lower end. The head ignores the angle and uses height instead: t is 0
                // at y = −8.25 and 1 at y = −23.
                if (i >= 3) tt = 1 - tt;
                if (i == 2) tt = clamp01((float)((-y - 8.25) / 14.75));
                // The angular distance to the nearer segment end is turned into arc length in
                // pixels at this radius. Under 1 pixel, or within 1 of either radius, counts as
                // rim.
                double edge = Math.min(aa - RING_FROM[i], RING_TO[i] - aa)
                        * Math.PI / 180 * d;
                boolean rim = edge < 1.0 || d < RING_IN + 1 || d > RING_OUT - 1;
                return new float[]{ i, rim ? 1 : 0, tt };
            }
        }
        return new float[]{ -1, 0, 0 };
    }

    private static final int RING_N;
    private static final byte[] RP_Y, RP_X, RP_PART, RP_KIND;
    private static final float[] RP_T;

    static {
        // Scans the 48×48 grid at pixel centres in row-major order; ring depends on that order to
        // merge neighbours into runs. Coordinates −24..23, parts −1..6 and kinds 0..2 all fit in
        // bytes.
        List<float[]> px = new ArrayList<>();
        for (int y = -RING_BACK; y < RING_BACK; y++)
            for (int x = -RING_BACK; x < RING_BACK; x++) {
                float[] c = ringPixel(x + 0.5, y + 0.5);
                if (c != null) px.add(new float[]{ y, x, c[0], c[1], c[2] });
            }
        RING_N = px.size();
        RP_Y = new byte[RING_N]; RP_X = new byte[RING_N];
        RP_PART = new byte[RING_N]; RP_KIND = new byte[RING_N]; RP_T = new float[RING_N];
        for (int i = 0; i < RING_N; i++) {
            float[] c = px.get(i);
            RP_Y[i] = (byte) c[0]; RP_X[i] = (byte) c[1];
            RP_PART[i] = (byte) c[2]; RP_KIND[i] = (byte) c[3]; RP_T[i] = c[4];
        }
    }

    /**
     * Colours are recomputed per call into fresh arrays: fill holds five layer colours per part,
     * lay holds four ascending thresholds, edge holds an optional rim colour (0 means derive it
     * from the fill), and amp holds the stripe flag. quiet draws fully intact parts in a pale
     * translucent tone.
     */
    public static void ring(GuiGraphics g, int cx, int cy, BodyView v, boolean quiet, long now) {
        float t = now / 1000f;
        int[] fill = new int[7 * 5];
        int[] edge = new int[7];
        float[] lay = new float[7 * 4];
        boolean[] amp = new boolean[7];
        for (int p = 0; p < 7; p++) partColors(v, RING_LIMB[p], quiet, t, p, fill, edge, lay, amp);
        int back = v.robot ? 0xB00A0C10 : 0xB0100C06;
        int backEdge = v.down && blink(t, 3f) ? C_KO : (v.robot ? C_FRAME_ROBOT : 0xFF3E240C);
        g.m_286007_(() -> {
            int runY = Integer.MIN_VALUE, runX0 = 0, runX1 = 0, runC = 0;
            for (int i = 0; i < RING_N; i++) {
                int y = RP_Y[i], x = RP_X[i], c;
                int p = RP_PART[i];
                // Background pixels beyond radius 23 form the outer rim, which blinks the
                // knocked-out colour when down.
                if (p < 0) {
                    double d = Math.sqrt((x + 0.5) * (x + 0.5) + (y + 0.5) * (y + 0.5));
                    c = d > RING_OUT ? backEdge : back;
                } else if (RP_KIND[i] == 2) c = C_OUTLINE;
                else if (RP_KIND[i] == 1) c = edge[p] != 0 ? edge[p] : mix(layerColor(fill, lay, amp, p, RP_T[i], y), 0xFF000000, 0.6f);
                else c = layerColor(fill, lay, amp, p, RP_T[i], y);
                // Run-length merging: a pixel extends the current run when it is on the same row,
                // directly to the right and the same colour; otherwise the pending run is drawn as
                // a one-pixel-high strip. Five matching pixels become one strip of width 5. runY
                // at MIN_VALUE means nothing is pending, and the last run is flushed after the
                // loop.
                if (y == runY && x == runX1 && c == runC) runX1++;
                else { if (runY != Integer.MIN_VALUE) g.m_280509_(cx + runX0, cy + runY, cx + runX1, cy + runY + 1, runC);
                    runY = y; runX0 = x; runX1 = x + 1; runC = c; }
            }
            if (runY != Integer.MIN_VALUE) g.m_280509_(cx + runX0, cy + runY, cx + runX1, cy + runY + 1, runC);
            // The 8×8 icon sits centred at y 14..22 in ring units, inside the bottom gap. Only one
            // icon shows: the skull when down, else the drop when bleeding (level 0, so no bars),
            // else the blinking bowl when hunger is below 15.
            int ix = cx - 8 / 2, iy = cy + RING_OUT - 9;
            if (v.down) skullMark(g, ix, iy, t);
            else if (v.bleedLevel > 0) dropMark(g, ix, iy, 0, fluid(v), t);
            else if (v.hunger >= 0 && v.hunger < 15) bowlMark(g, ix, iy, blink(t, 2f) ? 0xFFCC4444 : C_FED);
        });
    }

    /**
     * Amputated parts are striped, with every third row in the first colour; floorMod keeps
     * negative rows in step, so y = −3 gives 0. Otherwise the index is the first threshold that t
     * lies under: with lay 0.5, 0.5, 0.7, 0.8, t = 0.3 is natural green, 0.6 healing amber, 0.75
     * cut and 0.9 dark.
     */
    private static int layerColor(int[] fill, float[] lay, boolean[] amp, int p, float tt, int y) {
        if (amp[p]) return Math.floorMod(y, 3) == 0 ? fill[p * 5] : fill[p * 5 + 1];
        int k = p * 4;
        int idx = tt < lay[k] ? 0 : tt < lay[k + 1] ? 1 : tt < lay[k + 2] ? 2 : tt < lay[k + 3] ? 3 : 4;
        return fill[p * 5 + idx];
    }

    /**
     * Writes slot p of the shared arrays. Missing limb data paints all layers grey with thresholds
     * of 1 and leaves amp and edge at zero.
     */
    private static void partColors(BodyView v, LimbType lt, boolean quiet, float t,
                                   int p, int[] fill, int[] edge, float[] lay, boolean[] amp) {
        int f = p * 5, k = p * 4;
        LimbHealthData l = v.limbs;
        if (l == null) { for (int i = 0; i < 5; i++) fill[f + i] = 0xFF2E2A22;
            lay[k + 3] = lay[k + 2] = lay[k + 1] = lay[k] = 1f; return; }
        // Robots and prosthetic parts use the mechanical palette of steel, rust and dark steel;
        // v.hive takes its own green.
        boolean mech = v.robot || l.isProsthetic(lt);
        int cGreen = mech ? C_STEEL : v.hive ? C_HIVE : C_GREEN;
        int cCut = mech ? C_RUST : C_CUT;
        int cDark = mech ? C_DARK_ROBOT : C_DARK;
        if (l.isAmputated(lt) && !l.isProsthetic(lt)) {
            amp[p] = true;
            fill[f] = 0xFF7A2020; fill[f + 1] = C_AMPUT; edge[p] = C_OUTLINE;
            return;
        }
        float max = Math.max(1f, l.getBaseMaxHp(lt)), nat = l.getNaturalHp(lt);
        float spl = l.getSplintHp(lt), heal = l.getYellowHp(lt), cut = l.getCutDamage(lt);
        // The thresholds, as fractions of base max, are: natural HP, natural plus splint, natural
        // plus healing, and natural plus healing plus cut. Max 20, nat 10, heal 4 and cut 2 give
        // 0.5, 0.5, 0.7, 0.8.
        lay[k] = clamp01(nat / max);
        lay[k + 1] = clamp01((nat + spl) / max);
        lay[k + 2] = clamp01((nat + heal) / max);
        lay[k + 3] = clamp01((nat + heal + cut) / max);
        // Forcing the thresholds to be non-decreasing keeps layerColor's chain of < comparisons
        // valid when healing is smaller than splint.
        lay[k + 2] = Math.max(lay[k + 2], lay[k + 1]);
        lay[k + 3] = Math.max(lay[k + 3], lay[k + 2]);
        int[] c = { cGreen, C_SPLINT, C_AMBER, cCut, cDark };
        if (quiet && intact(v, lt)) for (int i = 0; i < 5; i++) c[i] = 0x55F0E4D4;
        // The limb last hit is mixed with white at weight flash × 0.7; flashes of 0.02 or less are
        // ignored.
        float flash = v.hitLimb == lt ? clamp01(v.hitFlash) : 0f;
        for (int i = 0; i < 5; i++) fill[f + i] = flash > 0.02f ? mix(c[i], 0xFFFFFFFF, flash * 0.7f) : c[i];
        int deg = l.getDegradeLevel(lt);
        // Rot edges: level 1 is steady amber, level 2 is orange blinking at 1.9, and level 3 and
        // above is red blinking at 3.2. Bleeding shows only without rot, as the fluid colour
        // pulsing with a mix weight between 0 and 0.45.
        if (deg > 0) {
            int dc = deg >= 3 ? 0xFFFF3030 : deg == 2 ? 0xFFE06010 : C_AMBER;
            edge[p] = deg == 1 ? mix(dc, C_OUTLINE, 0.5f)
                    : blink(t, deg >= 3 ? 3.2f : 1.9f) ? dc : mix(dc, C_OUTLINE, 0.6f);
        } else if (l.getBleedRate(lt) > 0) edge[p] = mix(fluid(v), C_OUTLINE, 1f - (0.55f + 0.45f * Math.abs(sin(t * 2.4f))));
    }

    /**
     * Intact means not amputated, not bleeding, no rot, wear of at most 0.5, and natural HP within
     * 0.5 of getMaxHp; null data is never intact.
     */
    private static boolean intact(BodyView v, LimbType lt) {
        LimbHealthData l = v.limbs;
        return l != null && !l.isAmputated(lt) && l.getBleedRate(lt) <= 0
                && l.getDegradeLevel(lt) == 0 && l.getWear(lt) <= 0.5f
                && l.getNaturalHp(lt) >= l.getMaxHp(lt) - 0.5f;
    }

    private static void bowlMark(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x, y + 3, x + 9, y + 4, c);
        g.m_280509_(x + 1, y + 4, x + 8, y + 6, c);
        g.m_280509_(x + 2, y + 6, x + 7, y + 7, c);
        g.m_280509_(x + 3, y + 7, x + 6, y + 8, c);
        g.m_280509_(x + 3, y, x + 4, y + 2, c);
        g.m_280509_(x + 5, y + 1, x + 6, y + 3, c);
    }

    private static String fluidKey(BodyView v) {
        return v.robot ? "alvidor.body.oil"
                : v.hive ? "alvidor.body.ichor" : "alvidor.body.blood";
    }

    /**
     * The drop pulses with a mix weight between 0 and 0.4 against the background, faster at higher
     * levels. Up to three 4×2 bars at x+10 light for i < level, so level 0 draws none.
     */
    private static void dropMark(GuiGraphics g, int x, int y, int level, int fill, float t) {
        float speed = level >= 3 ? 3.4f : level == 2 ? 2.2f : 1.3f;
        int c = mix(fill, C_BG, 1f - (0.6f + 0.4f * Math.abs(sin(t * speed))));
        g.m_280509_(x + 3, y, x + 5, y + 1, c);
        g.m_280509_(x + 2, y + 1, x + 6, y + 2, c);
        g.m_280509_(x + 1, y + 2, x + 7, y + 3, c);
        g.m_280509_(x, y + 3, x + 8, y + 6, c);
        g.m_280509_(x + 1, y + 6, x + 7, y + 7, c);
        g.m_280509_(x + 2, y + 7, x + 6, y + 8, c);
        for (int i = 0; level > 0 && i < 3; i++) {
            g.m_280509_(x + 10, y + 1 + i * 3, x + 14, y + 3 + i * 3,
                    i < level ? mix(c, 0xFFFFB090, 0.25f) : 0xFF2A1D10);
        }
    }

    /**
     * Blinks between the full knocked-out colour and a mix with the background; the two dark
     * squares are drawn over it.
     */
    private static void skullMark(GuiGraphics g, int x, int y, float t) {
        int c = blink(t, 3f) ? C_KO : mix(C_KO, C_BG, 0.45f);
        g.m_280509_(x + 1, y, x + 7, y + 1, c);
        g.m_280509_(x, y + 1, x + 8, y + 5, c);
        g.m_280509_(x + 1, y + 2, x + 3, y + 4, 0xFF160D06);
        g.m_280509_(x + 5, y + 2, x + 7, y + 4, 0xFF160D06);
        g.m_280509_(x + 1, y + 5, x + 7, y + 6, c);
        g.m_280509_(x + 2, y + 6, x + 3, y + 8, c);
        g.m_280509_(x + 5, y + 6, x + 6, y + 8, c);
    }

    private static int fluid(BodyView v) { return v.robot ? C_OIL : v.hive ? C_ICHOR : C_BLOOD; }

    private static float clamp01(float v) { return v < 0 ? 0 : (Math.min(v, 1)); }

    /**
     * Works in half-turns: sin(1) is Math.sin(π) = 0, so abs(sin(t × 2.4)) repeats every 1/2.4 s.
     */
    private static float sin(float v) { return (float) Math.sin(v * Math.PI); }

    /**
     * Unlike sin above, this uses radians directly: speed 3 toggles about every 1.05 s, half of
     * 2π/3.
     */
    private static boolean blink(float t, float speed) { return Math.sin(t * speed) > 0; }

    private static int mix(int a, int b, float f) { return TabStyle.mixColor(a, b, f); }
}
