/*
 * Shows a bottom-right panel with one row per skill whose XP recently changed: the skill name, its
 * level and an XP bar whose fill eases toward the new value. applyUpdate adds or refreshes rows in
 * ENTRIES, and render advances each row's fade-in, 5-second hold and fade-out, removing rows once
 * they are invisible. syncPlayerSkillState is a separate path that records levels in LEVELS and
 * writes level and XP points into PlayerSkillState. All state is static and shared between these
 * calls.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class SkillXpHud {

    private static final int MARGIN = 6;

    /**
     * Uses the same height formula as render, so callers get the panel height for the rows
     * currently held; e.g. 2 rows give 5 + 44 + 3 + 5 = 57, and no rows give 0.
     */
    public static int currentPanelHeight() {
        int n = ENTRIES.size();
        return n == 0 ? 0 : PAD + n * ENTRY_H + (n - 1) * SEP + PAD;
    }

    private static final long FADE_IN_MS  = 300L;
    /** Длительность ease-out анимации заполнения бара XP. */
    private static final long FILL_ANIM_MS = 800L;
    private static final long VISIBLE_MS  = 5_000L;
    private static final long FADE_OUT_MS = 500L;

    private static final int PANEL_W = 160;
    private static final int ENTRY_H = 22;
    private static final int BAR_H = 4;
    private static final int PAD = 5;
    private static final int SEP = 3;

    private static final int C_BG = 0xC0100C06;
    private static final int C_BORDER = 0xFF4A3820;
    private static final int C_SKILL_NAME = 0xFFD4C09A;
    private static final int C_LEVEL = 0xFFD4A840;
    private static final int C_BAR_BG = 0xFF1C1208;
    private static final int C_BAR_GREEN = 0xFF3A8A3A;
    private static final int C_BAR_WHITE = 0xFFE8E8CC;

    /**
     * Per-skill display state. The fill animation runs from baseXpFrac to targetXpFrac starting at
     * animStartMs, and fadeAlpha is recomputed by render every frame.
     */
    private static final class SkillEntry {
        int   level;
        /** Стартовая точка анимации заполнения. */
        float baseXpFrac;
        /** Текущая цель заполнения. */
        float targetXpFrac;
        long  animStartMs;
        long  lastGainMs;
        long  fadeInStartMs;
        boolean fadingOut;
        long  fadeOutStartMs;
        float fadeAlpha;

        SkillEntry(int level, float xpFrac, long now) {
            this.level = level;
            this.baseXpFrac = xpFrac;
            this.targetXpFrac = xpFrac;
            // Backdating the start by a full animation length makes the fill read as finished, so
            // a new row shows its fraction at once with no white segment; only the fade-in runs.
            this.animStartMs = now - FILL_ANIM_MS;
            this.lastGainMs = now;
            this.fadeInStartMs = now;
            this.fadingOut = false;
            this.fadeAlpha = 0f;
        }
    }

    private static final Map<KenshiSkill, SkillEntry> ENTRIES = new LinkedHashMap<>();
    private static final int[] LEVELS = new int[KenshiSkill.COUNT];

    private SkillXpHud() {}

    public static int getLevel(KenshiSkill s) { return LEVELS[s.ordinal()]; }

    /**
     * LEVELS is written before the null check, so getLevel reflects the sync even when
     * PlayerSkillState is not updated.
     */
    public static void syncPlayerSkillState(KenshiSkill skill, int level, float xpFraction) {
        LEVELS[skill.ordinal()] = level;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        PlayerSkillState.setLevel(mc.f_91074_, skill, level);
        // Turns the fraction back into points against a requirement of 20 × (level + 1); e.g.
        // level 4 with fraction 0.5 needs 100 and stores 50.
        float needed = 20f * (level + 1);
        float xpPoints = xpFraction * needed;
        PlayerSkillState.setXp(mc.f_91074_, skill, xpPoints);
    }

    /**
     * Анимация XP идёт от текущего отображаемого значения к новому;
     * при смене уровня она начинается с пустого бара.
     */
    public static void applyUpdate(KenshiSkill skill, int level, float xpFraction) {
        long now = System.currentTimeMillis();
        SkillEntry e = ENTRIES.get(skill);
        if (e == null) {
            ENTRIES.put(skill, new SkillEntry(level, xpFraction, now));
            return;
        }
        // Reviving a fading row backdates fadeInStartMs so render's fade-in resumes from the
        // current alpha; alpha 0.4 puts the start 120 ms back, giving 120 / 300 = 0.4 on the next
        // frame.
        if (e.fadingOut) {
            e.fadingOut = false;
            e.fadeInStartMs = now - (long) (e.fadeAlpha * FADE_IN_MS);
        }
        if (e.level != level) {
            e.level = level;
            // новый уровень: анимация начинается с 0
            e.baseXpFrac = 0f;
        } else {
            // прогресс анимации к текущей цели (если хотя бы частично)
            float t = Math.min(1f, (now - e.animStartMs) / (float) FILL_ANIM_MS);
            // Uses the same eased progress as render. Once 800 ms have passed, t caps at 1 and the base
            // equals the old target.
            e.baseXpFrac = lerp(e.baseXpFrac, e.targetXpFrac, easeOut(t));
        }
        e.targetXpFrac = xpFraction;
        e.animStartMs = now;
        // Refreshing lastGainMs restarts the 5-second hold before fade-out.
        e.lastGainMs = now;
    }

    /** Clears entries and levels. */
    public static void clearLocalState() {
        ENTRIES.clear();
        Arrays.fill(LEVELS, 0);
    }

    // ── Рендер ───────────────────────────────────────────────────────────────

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        if (!preview && mc.f_91066_.f_92063_) {
            return;
        }
        if (mc.f_91074_ == null) {
            return;
        }
        if (!preview && (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_())) {
            return;
        }
        if (ENTRIES.isEmpty()) {
            if (preview) {
                renderPreview(mc, g, sw, sh);
            }
            return;
        }

        long now = System.currentTimeMillis();

        // The explicit iterator allows rows to be removed while the map is being walked.
        Iterator<Map.Entry<KenshiSkill, SkillEntry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            SkillEntry e = it.next().getValue();
            // проверка на переход в fadeOut
            if (!e.fadingOut) {
                long since = now - e.lastGainMs;
                float animT = (now - e.animStartMs) / (float) FILL_ANIM_MS;
                // A row starts fading only after it has gone 5 s without an update and its fill
                // animation has finished, so a bar is never hidden mid-fill.
                if (since > VISIBLE_MS && animT >= 1f) {
                    e.fadingOut = true;
                    e.fadeOutStartMs = now;
                }
            }
            if (e.fadingOut) {
                float t = (now - e.fadeOutStartMs) / (float) FADE_OUT_MS;
                e.fadeAlpha = Math.max(0f, 1f - t);
                if (e.fadeAlpha <= 0f) it.remove();
            } else {
                e.fadeAlpha = Math.min(1f, (now - e.fadeInStartMs) / (float) FADE_IN_MS);
            }
        }
        // Every row may have been removed in the loop above, so this is checked again before any
        // layout work.
        if (ENTRIES.isEmpty()) {
            return;
        }

        Font font = mc.f_91062_;
        int n = ENTRIES.size();
        int panelH = PAD + n * ENTRY_H + (n - 1) * SEP + PAD;
        int px = sw - MARGIN - PANEL_W;
        // The panel is anchored to the right edge, and its bottom stays at a fixed distance above
        // the screen bottom, so extra rows make it grow upward.
        int py = sh - 26 - 172 - MARGIN - panelH;
        HudPos.reportRect("skill_xp_hud", px, py, PANEL_W, panelH);

        // фон — alpha берётся от самой яркой записи
        float maxAlpha = 0f;
        for (SkillEntry e : ENTRIES.values()) maxAlpha = Math.max(maxAlpha, e.fadeAlpha);
        // The box alpha follows the brightest row; e.g. maxAlpha 0.5 gives 0xC0 × 0.5 = 0x60,
        // combined with C_BG's colour channels.
        int bgAlpha = (int)(0xC0 * maxAlpha);
        TabStyle.drawBox(g, px, py, PANEL_W, panelH,
                (bgAlpha << 24) | 0x00100C06,
                applyAlpha(C_BORDER, maxAlpha));

        int ry = py + PAD;
        for (var me : ENTRIES.entrySet()) {
            KenshiSkill skill = me.getKey();
            SkillEntry e = me.getValue();
            float a = e.fadeAlpha;

            String name = skillName(skill);
            g.m_280056_(font, name, px + PAD, ry + 1, applyAlpha(C_SKILL_NAME, a), false);

            String lvlTxt = "Lv." + e.level;
            g.m_280056_(font, lvlTxt, px + PANEL_W - PAD - font.m_92895_(lvlTxt), ry + 1, applyAlpha(C_LEVEL, a), false);

            int barX = px + PAD;
            int barW = PANEL_W - PAD * 2;
            int barY = ry + 9 + 3;
            g.m_280509_(barX, barY, barX + barW, barY + BAR_H, applyAlpha(C_BAR_BG, a));

            // Uses the same eased progress that applyUpdate uses when it rebases, so an update
            // arriving mid-animation does not make the bar jump.
            float animT = Math.min(1f, (now - e.animStartMs) / (float) FILL_ANIM_MS);
            float animFrac = lerp(e.baseXpFrac, e.targetXpFrac, easeOut(animT));

            // Базовая зелёная часть — до e.baseXpFrac (до начала анимации — там уже сидит)
            if (e.baseXpFrac > 0f) {
                int gw = (int)(barW * e.baseXpFrac);
                if (gw > 0) g.m_280509_(barX, barY, barX + gw, barY + BAR_H, applyAlpha(C_BAR_GREEN, a));
            }
            // Белая (анимируемая) часть — между baseXpFrac и animFrac
            if (animFrac > e.baseXpFrac) {
                int gw = (int)(barW * e.baseXpFrac);
                int tw = (int)(barW * animFrac);
                if (tw > gw) g.m_280509_(barX + gw, barY, barX + tw, barY + BAR_H, applyAlpha(C_BAR_WHITE, a));
            }

            ry += ENTRY_H + SEP;
        }
    }

    /**
     * Draws one fixed sample row at full alpha (level 5, a 55% green bar) so the panel's rectangle
     * can still be reported and seen while no skill rows exist.
     */
    private static void renderPreview(Minecraft mc, GuiGraphics g, int sw, int sh) {
        Font font = mc.f_91062_;
        int panelH = PAD + ENTRY_H + PAD;
        int px = sw - MARGIN - PANEL_W;
        int py = sh - 26 - 172 - MARGIN - panelH;
        HudPos.reportRect("skill_xp_hud", px, py, PANEL_W, panelH);
        TabStyle.drawBox(g, px, py, PANEL_W, panelH, C_BG, C_BORDER);
        int ry = py + PAD;
        String name = I18n.m_118938_("alvidor.hud.skill_xp.preview_name");
        g.m_280056_(font, name, px + PAD, ry + 1, C_SKILL_NAME, false);
        String lvlTxt = "Lv.5";
        g.m_280056_(font, lvlTxt, px + PANEL_W - PAD - font.m_92895_(lvlTxt), ry + 1, C_LEVEL, false);
        int barX = px + PAD;
        int barW = PANEL_W - PAD * 2;
        int barY = ry + 9 + 3;
        g.m_280509_(barX, barY, barX + barW, barY + BAR_H, C_BAR_BG);
        g.m_280509_(barX, barY, barX + (int)(barW * 0.55f), barY + BAR_H, C_BAR_GREEN);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Quadratic ease-out: fast at first and slowing near the end; e.g. t = 0.5 gives 0.75, and t =
     * 1 gives 1.
     */
    private static float easeOut(float t) { return 1f - (1f - t) * (1f - t); }

    /**
     * Scales the colour's existing alpha rather than replacing it, and keeps RGB unchanged; e.g.
     * alpha 0xFF at 0.5 becomes 127.
     */
    private static int applyAlpha(int argb, float alpha) {
        int a = (int)(((argb >>> 24) & 0xFF) * alpha);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    private static String skillName(KenshiSkill s) {
        return I18n.m_118938_(s.shortKey());
    }
}
