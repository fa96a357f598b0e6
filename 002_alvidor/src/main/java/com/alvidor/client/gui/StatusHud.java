/*
 * Draws the status panel in the lower-left corner above the stamina dial: a state line, recently
 * seen debuff rows and, when bar numbers are on, up to three injured body parts. Each render
 * builds a body view from PlayerLimbHud's last limb data and stamps every debuff into a text-keyed
 * map with the current time. Entries older than the linger window are dropped, so a debuff that
 * pulses on and off keeps its row. The panel height is stored in lastH for top(), so callers see
 * the height from the most recent render.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.body.Debuffs;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.config.KenshiClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Status panel above the stamina dial: the current state, lingering debuff rows
 * (so a pulsing trigger doesn't flicker), and the most-hurt body parts, worst first.
 */
public final class StatusHud {

    private StatusHud() {}

    // Corner lane above the stamina dial; lastH feeds top().
    private static final int W = 124;
    private static final int ROW = 10;
    /**
     * Caps only the debuff rows; injury rows have their own limit of three in worstParts.
     */
    private static final int MAX_ROWS = 4;
    private static final int MARGIN = StaminaHud.MARGIN; // shared corner lane

    /**
     * last is the wall-clock time in milliseconds when this debuff text was most recently seen.
     */
    private record Entry(Debuffs.Debuff d, long last) {}
    /** Text → entry; linger so rows don't flicker as triggers pulse. */
    private static final Map<String, Entry> SEEN = new LinkedHashMap<>();
    private static final long LINGER_MS = 2500;
    /**
     * Zero whenever the panel is hidden, so top() collapses onto the dial.
     */
    private static int lastH;

    /** Top of the status panel, for stacking other HUDs above it. */
    public static int top(int sh) {
        // Sits 4 px above the dial's top; lastH counts only while the status HUD is enabled in
        // config.
        return StaminaHud.ringTop(sh) - 4 - (KenshiClientConfig.hudStatus ? lastH : 0);
    }

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        // Outside the editor preview, any of these conditions hides the panel; the preview skips
        // them so the panel can be placed.
        if (mc.f_91074_ == null || (!preview && (mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || !KenshiClientConfig.hudStatus || mc.f_91074_.m_7500_()
                || mc.f_91074_.m_5833_()))) { lastH = 0; return; }

        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        // With no limb data yet, the preview falls back to standard data and live play hides the
        // panel.
        if (limbs == null) { if (preview) limbs = LimbHealthData.standard(); else { lastH = 0; return; } }
        long now = System.currentTimeMillis();
        BodyView v = PlayerLimbHud.buildView(mc, limbs, now);
        for (Debuffs.Debuff d : v.debuffs) {
            // Putting an existing key only refreshes its time; LinkedHashMap keeps the first-seen
            // order.
            SEEN.put(d.text().getString(), new Entry(d, now));
        }
        SEEN.values().removeIf(e -> now - e.last() > LINGER_MS);

        // Rows: lingering debuffs, then the most-hurt parts when bar numbers are on.
        int rows = Math.min(MAX_ROWS, SEEN.size());
        List<String> partLines = new ArrayList<>();
        List<Integer> partCols = new ArrayList<>();
        if (KenshiClientConfig.hudBarNumbers) worstParts(limbs, partLines, partCols);
        int extra = partLines.size();
        // One state row plus the detail rows, 6 px padding and 2 px for the hairline; e.g. 2
        // debuffs and 1 part give 10*4+6+2 = 48.
        int h = ROW * (1 + rows + extra) + 6 + (rows + extra > 0 ? 2 : 0);
        lastH = h;
        int x = MARGIN;
        int y = StaminaHud.ringTop(sh) - 4 - h;
        // Reports the drawn rectangle under the key "status_hud", before anything is painted.
        HudPos.reportRect("status_hud", x, y, W, h);
        HudArt.scrim(g, x, y, W, h, false);

        int ty = y + 3;
        // State: a small diamond bullet beside the state word.
        diamond(g, x + 5, ty + 4, v.stateColor);
        Ui.textLit(g, Ui.fit(Component.m_237113_(v.state != null && !v.state.isEmpty()
                        ? v.state : I18n.m_118938_("alvidor.hud.status.ok", new Object[0])), W - 16),
                x + 12, ty, v.stateColor);
        ty += ROW;
        // A hairline splits state from detail.
        if (rows + extra > 0) {
            g.m_280509_(x + 3, ty, x + W - 24, ty + 1, 0xFF3E240C);
            g.m_280509_(x + 3, ty - 1, x + W - 25, ty, 0xFFB8923E);
            ty += 3;
        }
        for (Entry e : SEEN.values()) {
            // rows counts down, so at most MAX_ROWS map entries are drawn, oldest first.
            if (rows-- <= 0) break;
            // Rows not refreshed for over 600 ms switch to a muted colour while they linger.
            boolean fading = now - e.last() > 600;
            row(g, x, ty, fading ? 0xFFD9CCB4 : e.d().color(), e.d().text());
            ty += ROW;
        }
        for (int k = 0; k < extra; k++) {
            row(g, x, ty, partCols.get(k), Component.m_237113_(partLines.get(k)));
            ty += ROW;
        }
    }

    private static void row(GuiGraphics g, int x, int ty, int col, Component text) {
        // Bullet: a dark 3×5 block under a 2×3 block in the row colour.
        g.m_280509_(x + 3, ty + 2, x + 6, ty + 7, 0xFF3E240C);
        g.m_280509_(x + 3, ty + 3, x + 5, ty + 6, col);
        Ui.textLit(g, Ui.fit(text, W - 16), x + 12, ty, col);
    }

    /** Body parts checked for the injury rows; worst first, at most 3. */
    private static final LimbType[] PARTS = {
            LimbType.HEAD,
            LimbType.CHEST,
            LimbType.STOMACH,
            LimbType.RIGHT_ARM,
            LimbType.LEFT_ARM,
            LimbType.RIGHT_LEG,
            LimbType.LEFT_LEG };

    private static void worstParts(LimbHealthData l,
                                   List<String> lines, List<Integer> cols) {
        // Sort indices into PARTS; the seven values must match its length.
        Integer[] idx = {0, 1, 2, 3, 4, 5, 6};
        float[] frac = new float[PARTS.length];
        for (int i = 0; i < PARTS.length; i++) {
            LimbType lt = PARTS[i];
            // A bare stump sorts last and never shows as an injury row.
            frac[i] = (l.isAmputated(lt) && !l.isProsthetic(lt)) ? 9f
                    : l.getNaturalHp(lt) / Math.max(1f, l.getMaxHp(lt));
        }
        Arrays.sort(idx, (a, b) -> Float.compare(frac[a], frac[b]));
        for (int i : idx) {
            // Sorted ascending, so the first near-full part ends the loop.
            if (lines.size() >= 3 || frac[i] >= 0.995f) break;
            LimbType lt = PARTS[i];
            lines.add(I18n.m_118938_("alvidor.body.part."
                    + lt.name().toLowerCase(Locale.ROOT), new Object[0])
                    + " " + Math.round(l.getNaturalHp(lt))
                    + "/" + Math.round(l.getMaxHp(lt)));
            // Below a third is red, below two thirds yellow, else light.
            cols.add(frac[i] < 0.34f ? 0xFFE06A52
                    : frac[i] < 0.67f ? 0xFFBEB840 : 0xFFF0E4D4);
        }
    }

    /** Small filled diamond — the state bullet. */
    private static void diamond(GuiGraphics g, int cx, int cy, int col) {
        // Row r is 2*(2-|r|)+1 pixels wide, giving widths 1,3,5,3,1; the shadow is offset one
        // pixel down-right.
        for (int r = -2; r <= 2; r++) {
            int half = 2 - Math.abs(r);
            g.m_280509_(cx - half + 1, cy + r + 1, cx + half + 2, cy + r + 2, 0xFF3E240C);
            g.m_280509_(cx - half, cy + r, cx + half + 1, cy + r + 1, col);
        }
    }
}
