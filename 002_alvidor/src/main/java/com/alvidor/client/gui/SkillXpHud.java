package com.alvidor.client.gui;

import com.alvidor.AlviDor;
import com.alvidor.client.ui.Hud;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Индикаторы прокачки навыков — стопка бирок над WantedHud у правого края экрана.
 *
 * Бирка появляется при получении опыта, анимирует заполнение шкалы и гаснет,
 * если новых приростов не было несколько секунд.
 */
public final class SkillXpHud {

    private SkillXpHud() {}

    private static final long FADE_IN_MS = 300L;
    private static final long FILL_ANIM_MS = 800L;
    private static final long VISIBLE_MS = 5000L;
    private static final long FADE_OUT_MS = 500L;

    private static final class SkillEntry {
        int level;
        float baseXpFrac;     // XP на момент начала текущей анимации
        float targetXpFrac;
        long animStartMs;
        long lastGainMs;
        long fadeInStartMs;
        boolean fadingOut;
        long fadeOutStartMs;
        float fadeAlpha;

        SkillEntry(int level, float xpFrac, long now) {
            this.level = level;
            this.baseXpFrac = xpFrac;
            this.targetXpFrac = xpFrac;
            // The start is backdated by a full animation, so a new plate shows its value already
            // filled and can start fading without waiting for an animation.
            this.animStartMs = now - FILL_ANIM_MS;
            this.lastGainMs = now;
            this.fadeInStartMs = now;
            this.fadingOut = false;
            this.fadeAlpha = 0f;
        }
    }

    /**
     * Insertion order sets the stacking order: the first skill sits lowest, and a skill removed
     * and gained again goes on top.
     */
    private static final Map<KenshiSkill, SkillEntry> ENTRIES = new LinkedHashMap<>();

    /** Уровни навыков, индексируемые через KenshiSkill.ordinal(). */
    private static final int[] LEVELS = new int[KenshiSkill.COUNT];

    public static int getLevel(KenshiSkill skill) {
        return LEVELS[skill.ordinal()];
    }

    /** Записывает уровень и XP навыка в локальное состояние игрока. */
    public static void syncPlayerSkillState(KenshiSkill skill, int level, float xpFraction) {
        // Stored before the player check, so getLevel reflects the sync even while there is no
        // player.
        LEVELS[skill.ordinal()] = level;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        PlayerSkillState.setLevel(mc.f_91074_, skill, level);
        // Level 4 needs 20 * 5 = 100 XP, so a fraction of 0.3 is stored as 30 XP.
        float needed = 20 * (float) (level + 1); // 20 XP за каждый следующий уровень
        PlayerSkillState.setXp(mc.f_91074_, skill, xpFraction * needed);
    }

    /** Сброс клиентского состояния: бирок и уровней. */
    public static void clearLocalState() {
        ENTRIES.clear();
        Arrays.fill(LEVELS, 0);
    }

    /**
     * Обновляет бирку навыка или заводит новую. При смене уровня шкала анимируется от нуля,
     * иначе — от текущего промежуточного значения.
     */
    public static void applyUpdate(KenshiSkill skill, int level, float xpFraction) {
        long now = System.currentTimeMillis();
        SkillEntry e = ENTRIES.get(skill);
        if (e == null) {
            // A new plate shows at once, with no fill animation.
            ENTRIES.put(skill, new SkillEntry(level, xpFraction, now));
            return;
        }
        if (e.fadingOut) {
            // A fresh gain revives a fading plate instead of letting it be removed.
            e.fadingOut = false;
            e.fadeInStartMs = now - (long) (e.fadeAlpha * FADE_IN_MS);
        }
        if (e.level != level) {
            e.level = level;
            // After a level change the bar restarts from empty, so it never sweeps back from the
            // old, higher fraction.
            e.baseXpFrac = 0f;
        } else {
            // The new start is where the bar is drawn now, eased as in render: base 0.2, target 0.6,
            // 400 ms in gives t 0.5, eased 0.75, and base 0.5.
            float t = Math.min(1f, (now - e.animStartMs) / (float) FILL_ANIM_MS);
            e.baseXpFrac = lerp(e.baseXpFrac, e.targetXpFrac, easeOut(t));
        }
        e.targetXpFrac = xpFraction;
        e.animStartMs = now;
        e.lastGainMs = now;
    }

    /** Верхний край стопки бирок. */
    public static int top(int sh) {
        int n = ENTRIES.size();
        // Each plate takes 18 px, plus one extra gap: three plates reach 56 px above
        // WantedHud.top.
        return WantedHud.top(sh) - (n == 0 ? 0 : (PLATE_H + PLATE_GAP) * n + PLATE_GAP);
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        if (mc.f_91074_ == null
                || (!preview && (mc.f_91066_.f_92063_ || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()))) return;

        long now = System.currentTimeMillis();

        // Бирки без новых приростов гаснут и затем удаляются
        Iterator<Map.Entry<KenshiSkill, SkillEntry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            SkillEntry e = it.next().getValue();
            // Fading starts only after 5 s without a gain and once the fill has finished; the
            // plate is removed 500 ms later.
            if (!e.fadingOut && now - e.lastGainMs > VISIBLE_MS
                    && now - e.animStartMs >= FILL_ANIM_MS) {
                e.fadingOut = true;
                e.fadeOutStartMs = now;
            }
            if (e.fadingOut && now - e.fadeOutStartMs > FADE_OUT_MS) {
                // Removing through the iterator is what allows deletion during the loop.
                it.remove();
            }
        }

        // Вне режима правки бирки видны только в спокойном состоянии HUD
        if (!preview && Hud.state() != Hud.State.CALM) {
            // Диагностика скрытых бирок, не чаще раза в 5 секунд
            if (!ENTRIES.isEmpty() && now - hiddenLogMs > 5_000L) {
                // hiddenLogMs starts at 0, so the first hidden frame logs at once.
                hiddenLogMs = now;
                AlviDor.LOGGER.warn("[skill-hud] плашки скрыты: HUD {} (замах {}, ранен {},"
                        + " блок {}, верхом {})", Hud.state(), mc.f_91074_.f_20913_,
                        mc.f_91074_.f_20916_, mc.f_91074_.m_21254_(), mc.f_91074_.m_20159_());
            }
            return;
        }

        // Стопка растёт вверх от WantedHud
        int x = sw - PAD - PLATE_W + 1;
        int y = WantedHud.top(sh) - PLATE_GAP;
        if (ENTRIES.isEmpty() && preview) {
            // Превью для режима правки, пока нет настоящих бирок
            y -= PLATE_H;
            plate(g, x, y, I18n.m_118938_("alvidor.hud.skill_xp.preview_name") + " 5", 0.55F);
            HudPos.reportRect("skill_xp_hud", x, y, PLATE_W, PLATE_H);
            return;
        }
        for (Map.Entry<KenshiSkill, SkillEntry> me : ENTRIES.entrySet()) {
            SkillEntry e = me.getValue();
            // y moves up before each plate, so the first plate ends one gap above WantedHud.top.
            y -= PLATE_H + PLATE_GAP;
            // The base is kept on the linear t; easing is applied only to what is drawn.
            float t = Math.min(1f, (now - e.animStartMs) / (float) FILL_ANIM_MS);
            plate(g, x, y, I18n.m_118938_(me.getKey().shortKey()) + " " + e.level,
                    lerp(e.baseXpFrac, e.targetXpFrac, easeOut(t)));
        }
        // The reported height runs from the top plate down to WantedHud.top.
        HudPos.reportRect("skill_xp_hud", x, y, PLATE_W, WantedHud.top(sh) - y);
    }

    private static long hiddenLogMs;

    private static final int PLATE_W = 106;
    private static final int PLATE_H = 16;
    private static final int PLATE_GAP = 2;

    /** Бирка: имя навыка с уровнем и шкала прогресса уровня. */
    private static void plate(GuiGraphics g, int x, int y, String text, float frac) {
        int right = x + PLATE_W - 1;
        int ink = 0xFF3E240C;
        int good = 0xFFA8B774;
        HudArt.scrim(g, x, y, PLATE_W, PLATE_H, true);
        Ui.textLit(g, text, right - 1 - Minecraft.m_91087_().f_91062_.m_92895_(text), y + 1, good);
        // Шкала прогресса внизу справа
        int bw = 56;
        // The bar is right-aligned, and the fill grows leftward from the right edge.
        int bx = right - bw;
        g.m_280509_(bx - 1, y + PLATE_H - 4, right + 1, y + PLATE_H - 1, ink);
        g.m_280509_(bx, y + PLATE_H - 3, right, y + PLATE_H - 2, 0xFF1C140D);
        // The fraction is clamped to 0..1: 0.5 fills 28 of 56 px.
        int fw = Math.round(bw * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) g.m_280509_(right - fw, y + PLATE_H - 3, right, y + PLATE_H - 2, good);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float easeOut(float t) {
        // A quadratic ease-out: t 0.5 gives 0.75.
        return 1f - (1f - t) * (1f - t);
    }

    private static final int PAD = 7;
}
