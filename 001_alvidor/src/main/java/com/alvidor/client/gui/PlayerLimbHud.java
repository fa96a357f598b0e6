/*
 * Holds the latest synced limb data and hit times in static volatile fields that applySync writes
 * and the two render methods read. render builds a BodyView from limbs, race, KO pose, skills and
 * hunger, then hands it to BodyPanel in the bottom-left corner. renderScreen draws a fading red
 * fill after a head hit and a centred knockout or coma message. clearLocalState empties the
 * fields, so render draws nothing outside editor preview until the next sync. Flash and vignette
 * strength come from wall-clock milliseconds since the hit.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.gui.body.BodyPanel;
import com.alvidor.client.gui.body.BodyView;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.factions.FactionId;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** HUD конечностей и статов игрока (тело + скиллы, как NpcInfoHud). */
public final class PlayerLimbHud {

    public static final int PANEL_W = 176;
    public static final int PANEL_H = 96;

    /**
     * Uses the same territory toggle as render, so it returns the height the panel is actually
     * drawn at.
     */
    public static int panelHeight() { return BodyPanel.height(KenshiKeyBindings.territoryShown()); }

    private static final int MARGIN = 5;

    // подсветка пострадавшей конечности
    private static final long HIT_FLASH_MS = 700L;
    private static final long HEAD_VIGNETTE_MS = 900L;

    private static final int C_KO_MSG_BG = 0xB0000000;
    private static final int C_KO_MSG_TEXT = 0xFFFF7733;

    /**
     * Each render method reads this once into a local, so one frame works from a single snapshot.
     */
    private static volatile LimbHealthData lastLimbs = null;
    /**
     * -1 means no hit is recorded; any other value is a LimbType ordinal and is used to index
     * LimbType.values().
     */
    private static volatile int lastHitOrdinal = -1;
    private static volatile long lastHitMs = 0L;
    /**
     * Zero means no vignette is pending; renderScreen sets it back to zero once the vignette has
     * run out.
     */
    private static volatile long headHitMs = 0L;

    private PlayerLimbHud() {}

    public static LimbHealthData getLastLimbs() { return lastLimbs; }

    /** Сброс локального состояния HUD. */
    public static void clearLocalState() {
        lastLimbs = null;
        lastHitOrdinal = -1;
        lastHitMs = 0L;
        headHitMs = 0L;
    }

    /** Применяет синхронизированное состояние и отмечает попадание. */
    public static void applySync(CompoundTag tag, int hitLimb) {
        lastLimbs = LimbHealthData.fromNbt(tag);
        if (hitLimb >= 0) {
            long now = System.currentTimeMillis();
            lastHitOrdinal = hitLimb;
            lastHitMs = now;
            if (hitLimb == LimbType.HEAD.ordinal()) headHitMs = now;
        }
    }

    // ── рендер ───────────────────────────────────────────────────────────────

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();

        // в режиме редактора HUD рисуется превью
        boolean preview = HudEditContext.active();
        // при скрытом интерфейсе панель не рисуется
        if (!preview && mc.f_91066_.f_92063_) return;
        if (mc.f_91074_ == null) return;
        if (!preview && (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_())) return;

        LimbHealthData limbs = lastLimbs;
        if (limbs == null) {
            if (!preview) return;          // до первых данных рисовать нечего
            // In the editor preview with no data yet, a standard limb set gives the panel
            // something to show while it is positioned.
            limbs = LimbHealthData.standard();
        }

        long now = System.currentTimeMillis();
        boolean alt = KenshiKeyBindings.territoryShown();
        BodyView view = buildView(mc, limbs, now);

        // The panel's bottom edge sits 26 pixels above the screen bottom. The rect reported under
        // the fixed id uses the same width and height that BodyPanel gets.
        int px = MARGIN, py = sh - 26 - BodyPanel.height(alt);
        HudPos.reportRect("player_limb_hud", px, py, BodyPanel.width(alt), BodyPanel.height(alt));
        BodyPanel.render(g, mc.f_91062_, px, py, view, alt, now);
    }

    // ── экранный слой: виньетка при попадании в голову + сообщение о нокауте ──

    public static void renderScreen(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (!HudEditContext.active() && mc.f_91066_.f_92063_) return;

        if (headHitMs > 0L) {
            long f = System.currentTimeMillis() - headHitMs;
            if (f < HEAD_VIGNETTE_MS) {
                // Example: 450 ms after a head hit, k = 1 - 450/900 = 0.5 and alpha = 45, so the
                // fill colour is 0x2DCC0000. At 900 ms or later the timestamp is cleared instead.
                float k = 1f - (float) f / HEAD_VIGNETTE_MS;
                int alpha = (int) (k * 90);
                g.m_280509_(0, 0, sw, sh, (alpha << 24) | 0x00CC0000);
            } else headHitMs = 0L;
        }

        LimbHealthData limbs = lastLimbs;
        if (limbs != null) drawKoMessage(mc, g, sw, sh, limbs);
    }

    // ── сборка BodyView ──────────────────────────────────────────────────────

    private static BodyView buildView(Minecraft mc, LimbHealthData limbs, long now) {
        BodyView v = new BodyView();
        UUID uid = mc.f_91074_.m_20148_();
        KenshiRace race = LocalRaceCache.current();

        v.limbs = limbs;
        v.robot = race != null && race.profile().isRobot();
        v.hive  = race != null && race.profile().isHive();
        v.name = mc.f_91074_.m_7755_().getString();
        v.faction = PlayerFactionNamesState.nameOf(uid, FactionId.PLAYER.displayName());
        v.factionColor = 0xFFD8C070;
        v.race = race != null ? I18n.m_118938_(race.profile().nameKey()) : I18n.m_118938_("alvidor.hud.body.race_unknown");

        // Knockout and shock both mark the body as down. Shock text wins over KO text, and the
        // play-dead text appears only when neither is set.
        boolean ko = ClientKoPoseTracker.isKo(uid);
        boolean shk = ClientKoPoseTracker.isShock(uid);
        boolean cr = ClientKoPoseTracker.isCrawl(uid);
        boolean ando = ClientKoPoseTracker.isPlayingDead(uid);

        v.down = ko || shk;
        v.bleedLevel = bleedLevel(limbs.getTotalBleedRate());

        // то же состояние, что на карточке NPC
        NpcInfoHud.fillBodyState(v, limbs, ko || shk, cr, false);

        if (shk) {
            v.state = I18n.m_118938_("alvidor.hud.limb.shock" + (v.robot ? ".robot" : ""), limbs.getShockTimer());
        } else if (ko) {
            int kc = limbs.getKoTimerSec();
            v.state = kc > 0
                    ? I18n.m_118938_("alvidor.hud.limb.ko" + (v.robot ? ".robot" : ""), kc)
                    : I18n.m_118938_("alvidor.hud.limb.coma" + (v.robot ? ".robot" : ""));
        } else if (ando) {
            v.state = I18n.m_118938_("alvidor.hud.limb.playdead");
            v.stateColor = 0xFFFF7733;
        }

        // боль — шкала по Toughness
        int tough = SkillXpHud.getLevel(KenshiSkill.TOUGHNESS);
        float painCap = LimbHealthData.painCapacity(tough);
        // Pain is scaled to 0..1 against a capacity taken from the Toughness level. A capacity of
        // zero or less gives 0 rather than dividing.
        v.pain = painCap > 0 ? Math.min(1f, limbs.getPain() / painCap) : 0f;

        // уровни навыков из кеша
        for (int i = 0; i < BodyView.CORE.length; i++) v.coreSkills[i] = SkillXpHud.getLevel(BodyView.CORE[i]);
        for (int i = 0; i < BodyView.FULL.length; i++) v.fullSkills[i] = SkillXpHud.getLevel(BodyView.FULL[i]);

        // голод: ванильное foodLevel (0..20) → 0..100 для нашей шкалы
        v.hunger = mc.f_91074_.m_36324_().m_38702_() * 5;

        // вспышка последней пострадавшей части
        if (lastHitOrdinal >= 0 && lastHitMs > 0L) {
            long f = now - lastHitMs;
            if (f < HIT_FLASH_MS) {
                v.hitLimb = LimbType.values()[lastHitOrdinal];
                v.hitFlash = 1f - (float) f / HIT_FLASH_MS;
            }
        }
        return v;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static String clock(int totalSec) {
        // Under a minute, only seconds are shown with the "с" suffix; otherwise it shows minutes
        // and zero-padded seconds, e.g. 125 gives 2:05.
        if (totalSec < 60) return totalSec + "с";
        return (totalSec / 60) + ":" + String.format("%02d", totalSec % 60);
    }

    /** Уровень кровотечения 0..3. */
    public static int bleedLevel(float rate) {
        if (rate <= 0.1f) return 0;
        if (rate > 3.0f) return 3;
        if (rate > 1.5f) return 2;
        return 1;
    }

    private static void drawKoMessage(Minecraft mc, GuiGraphics g, int sw, int sh, LimbHealthData limbs) {
        // Only knockout shows a message; shock alone does not. A running KO timer shows a
        // countdown. A timer at zero is treated as coma, and the message is chosen by blood state.
        if (!ClientKoPoseTracker.isKo(mc.f_91074_.m_20148_())) return;
        KenshiRace race = LocalRaceCache.current();
        boolean robot = race != null && race.profile().isRobot();

        String msg;
        int msgColor;
        int timerSec = limbs.getKoTimerSec();
        if (timerSec > 0) {
            msg = I18n.m_118938_("alvidor.hud.limb.knockout", clock(timerSec));
            msgColor = 0xFFFF7733;
        } else {
            // A positive value means blood is still below the KO threshold.
            float bloodNeeded = limbs.bloodKoThreshold() - limbs.getBlood();
            boolean bleeding = limbs.getTotalBleedRate() > 0.05F;
            // While short of blood and bleeding faster than 0.05, no time estimate is given, only
            // a bleeding warning.
            if (bloodNeeded > 0f && bleeding) {
                msg = I18n.m_118938_("alvidor.hud.limb.coma_bleeding");
                msgColor = 0xFFFF4444;
            } else if (bloodNeeded > 0f) {
                // The shortfall is treated as seconds, one blood unit per second. For example, 7.2
                // missing gives ceil 8, shown as "8с".
                int eta = (int) Math.ceil(bloodNeeded / 1.0F);
                msg = I18n.m_118938_("alvidor.hud.limb.coma_eta", clock(eta));
                msgColor = 0xFFFF7733;
            } else {
                // This branch covers blood at or above the threshold, so the message asks for
                // help, with separate wording for robots.
                String key = robot ? "alvidor.hud.limb.coma_help.robot" : "alvidor.hud.limb.coma_help";
                msg = I18n.m_118938_(key);
                msgColor = 0xFFFF4444;
            }
        }

        int mw = mc.f_91062_.m_92895_(msg);
        int mx = sw / 2 - mw / 2;
        // The text is centred horizontally 52 pixels above the bottom. Its background extends 5 px
        // left and right and 3 px above and below the text line.
        int my = sh - 52;
        // 9 — высота строки шрифта
        g.m_280509_(mx - 5, my - 3, mx + mw + 5, my + 9 + 3, C_KO_MSG_BG);
        g.m_280056_(mc.f_91062_, msg, mx, my, msgColor, false);
    }
}
