/*
 * Keeps the local player's latest limb snapshot and recent hit in shared static fields, and draws
 * the HUD pieces built from them. applySync stores each server sync and stamps hit times, and
 * clearLocalState resets the same fields. render, renderBars and renderScreen read that state each
 * frame: the body ring goes through buildView and BodyPanel, the blood and food belts through
 * StaminaHud.belt, and the full-screen tints and KO text are drawn directly. Until the first sync,
 * lastLimbs is null and only the editor preview (using a standard body) or the head-hit tint can
 * draw anything.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ui.Hud;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** Renderers for the player's own HUD: body ring, blood/food belts and
 *  full-screen overlays (head hit, low blood, KO). */
public final class PlayerLimbHud {
    private PlayerLimbHud() {}
    /**
     * Screen-edge inset in pixels; bodyX adds 2 more, so the body block starts at x = 8 whatever
     * the screen width.
     */
    private static final int MARGIN = 6;

    /** How long the hit limb stays highlighted on the doll. */
    private static final long HIT_FLASH_MS = 700L;

    /**
     * Latest synced snapshot, replaced whole by applySync and nulled by clearLocalState; renderers
     * copy it into a local first, so a sync arriving mid-frame cannot swap the object partway
     * through a draw.
     */
    private static volatile LimbHealthData lastLimbs = null;
    /** Last hit limb (ordinal, -1 - none) and hit time (ms). */
    private static volatile int lastHitOrdinal = -1;
    /**
     * buildView needs both a non-negative ordinal and a positive time here before it flashes a
     * limb.
     */
    private static volatile long lastHitMs = 0L;

    /** Head-hit flash time (ms, 0 - none) - red vignette. */
    private static volatile long headHitMs = 0L;
    /**
     * Length of the head-hit tint's fade; at 450 ms elapsed the alpha is round(0.5 * 90) = 45.
     */
    private static final long HEAD_VIGNETTE_MS = 900L;

    public static LimbHealthData getLastLimbs() { return lastLimbs; }

    /** Clear the client's local limb/combat HUD state. */
    public static void clearLocalState() {
        lastLimbs = null;
        lastHitOrdinal = -1;
        lastHitMs = 0L;
        headHitMs = 0L;
        // Hud holds its own reference to the limbs, so it is cleared too, mirroring applySync,
        // which pushes each new snapshot there.
        Hud.limbs(null);
    }

    /** Stores the synced limbs and records the hit (for the doll). */
    public static void applySync(net.minecraft.nbt.CompoundTag tag, int hitLimb) {
        lastLimbs = LimbHealthData.fromNbt(tag);
        Hud.limbs(lastLimbs);
        // A negative hitLimb means the sync carries no hit: the limbs update but the flash and
        // tint timers keep their old values.
        if (hitLimb >= 0) {
            long now = System.currentTimeMillis();
            lastHitOrdinal = hitLimb;
            lastHitMs = now;
            Hud.combat();
            // Only a head hit starts the full-screen tint; other limbs just flash on the doll.
            if (hitLimb == LimbType.HEAD.ordinal()) headHitMs = now;
        }
    }

    /** True when there is nothing worth showing on the body ring. */
    private static boolean healthy(com.alvidor.client.ui.body.BodyView v) {
        if (v.limbs == null) return true;
        // A negative hunger is treated as unknown and never shows the ring; 0 to 54 does, the same
        // threshold that shows the food belt.
        if (v.hunger >= 0 && v.hunger < 55) return false;
        // The 0.5 slack counts near-full values as full, e.g. blood 99.6 of 100 is still healthy.
        if (v.limbs.getBlood() < v.limbs.getMaxBlood() - 0.5f) return false;
        for (LimbType lt : LimbType.values()) {
            if (v.limbs.getNaturalHp(lt) < v.limbs.getMaxHp(lt) - 0.5f
                    || v.limbs.isAmputated(lt)) return false;
        }
        return v.debuffs.isEmpty();
    }

    /** Bottom edge of the body block. */
    public static int top(int sh) { return sh - MARGIN; }

    /** Left edge of the body block in the stats-zone. */
    public static int bodyX(int sw) { return MARGIN + 2; }
    /** Top edge of the body-status ring in the stats-zone. */
    public static int bodyTop(int sh) { return StaminaHud.ringTop(sh); }

    /** Body ring: shown when always on or in the editor, while unhealthy,
     *  or while the territory key is held. */
    public static void render(ForgeGui gui, GuiGraphics g, float pt,
                              int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // editor preview shows the doll even with the debug screen open or in creative/spectator.
        boolean preview = com.alvidor.client.gui.HudEditContext.active();
        // The editor preview skips these hide checks so the ring can be positioned in any game
        // state.
        if (!preview) {
            if (mc.f_91066_.f_92063_) return;
            if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        }
        LimbHealthData limbs = lastLimbs;
        if (limbs == null) {
            if (!preview) return;             // editor: preview with a standard body
            limbs = LimbHealthData.standard();
        }
        int mode = com.alvidor.config.KenshiClientConfig.hudBody;
        // hudBody 0 forces the ring on and 2 turns it off; any other value shows it only while
        // unhealthy or while the territory key is held.
        if (mode == 2 && !preview) return;    // OFF
        long now = System.currentTimeMillis();
        var v = buildView(mc, limbs, now);
        boolean alt = com.alvidor.client.input.KenshiKeyBindings.territoryShown();
        boolean always = mode == 0 || preview;// SHOW (editor shows it so you can place it)
        // HudHold.keep gets the wish to show under the "ring" key plus the current time, and
        // drawing goes on only when it returns true.
        if (!com.alvidor.client.ui.hud.HudHold.keep("ring", always || !healthy(v) || alt, now)) return;
        int x = bodyX(sw), y = bodyTop(sh);
        // The ring is centered 24 px right of and below the block corner; the flag passed is false
        // whenever the ring is forced on.
        BodyPanel.ring(g, x + 24, y + 24, v, !always, now);
        // Reports the block's 149 by 48 area under the "player_limb_hud" id, from the same corner.
        HudPos.reportRect("player_limb_hud", x, y, 149, 48);
    }

    /** Blood and food belts in the stats-zone. */
    public static void renderBars(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = com.alvidor.client.gui.HudEditContext.active();
        // Unlike render, this f_92062_ check also hides the belts during the editor preview.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!preview && (mc.f_91066_.f_92063_ || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_())) return;
        int mode = com.alvidor.config.KenshiClientConfig.hudBars;
        if (mode == 2 && !preview) return;
        // Outside the preview nothing is drawn before the first sync; the preview falls back to a
        // standard body.
        var l = lastLimbs != null ? lastLimbs
                : (preview ? com.alvidor.combat.limb.LimbHealthData.standard() : null);
        if (l == null) return;
        var race = com.alvidor.client.limbo.LocalRaceCache.current();
        var v = new com.alvidor.client.ui.body.BodyView();
        v.robot = race != null && race.profile().isRobot();
        v.hive = race != null && race.profile().isHive();
        boolean always = mode == 0 || preview;
        boolean nums = com.alvidor.config.KenshiClientConfig.hudBarNumbers;
        long now = System.currentTimeMillis();
        // The maximum is floored at 1 so a zero maximum cannot divide by zero; 60 of 120 gives
        // 0.5.
        float blood = l.getBlood() / Math.max(1f, l.getMaxBlood());
        int hunger = Math.round(com.alvidor.character.PlayerHunger.clientValue());
        // Ghost trail: each bar's faded remainder of a recent loss.
        float bloodGhost = com.alvidor.client.ui.hud.BarGhost.BLOOD.of(blood, now);
        float fedGhost = com.alvidor.client.ui.hud.BarGhost.FED.of(hunger / 100f, now);
        // The blood belt stays while forced on, below 99.5 %, bleeding, or while the ghost trail
        // still reaches above the current fill.
        if (com.alvidor.client.ui.hud.HudHold.keep("blood", always
                || blood < 0.995f || l.getTotalBleedRate() > 0f || bloodGhost > blood, now)) {
            float rate = l.getTotalBleedRate();
            // Trend is -1 while bleeding, 1 while below full but not bleeding, and 0 at full.
            int trend = rate > 0 ? -1 : (blood < 0.995f ? 1 : 0);
            // The number lerps like the fill bar instead of snapping each tick.
            String num = nums ? String.valueOf(Math.round(
                    com.alvidor.client.ui.hud.HudArt.smooth("blood", l.getBlood()))) : "";
            // bleeding blinks red; low blood reads red
            int numCol = rate > 0 && (now / 300) % 2 == 0 ? 0xFFCB4D4E
                       : (blood < 0.5f ? 0xFFCB4D4E : 0xFFF0E4D4);
            // Robot wins over hive when both flags are set.
            int fill = v.robot ? Tok.HUD_FILL_OIL : (v.hive ? Tok.HUD_FILL_ICHOR : Tok.HUD_FILL_BLOOD);
            StaminaHud.belt(g, sw, sh, 0, blood, bloodGhost, fill, num,
                    nums ? trend : 0, numCol, 2, v);
        }
        // The food belt uses the same 55 threshold as healthy, turns its number red below 15, and
        // gets a downward trend there only when numbers are shown.
        if (com.alvidor.client.ui.hud.HudHold.keep("food", always || hunger < 55, now)) {
        // food belt; robots show a percentage
        StaminaHud.belt(g, sw, sh, 1, hunger / 100f, fedGhost, v.robot ? Tok.HUD_FILL_CHARGE : Tok.HUD_FILL_FED,
                nums ? (Math.round(com.alvidor.client.ui.hud.HudArt.smooth("food", hunger))
                        + (v.robot ? "%" : "")) : "",
                nums && hunger < 15 ? -1 : 0,
                hunger >= 15 ? 0xFFF0E4D4 : 0xFFCB4D4E, v.robot ? 4 : 3, v);
        }
    }

    /** Full-screen overlays: head-hit flash, low-blood film, KO darkening. */
    public static void renderScreen(ForgeGui gui, GuiGraphics g, float pt,
                                    int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92063_) return;
        var limbs = lastLimbs;
        boolean edges = com.alvidor.config.KenshiClientConfig.hudEdges;

        // (a) red flash after a head hit.
        if (headHitMs > 0 && edges) {
            // Alpha falls linearly from 90 to 0 across the window; once it has passed, headHitMs
            // is reset to 0 so the check is skipped until the next head hit.
            long elapsed = System.currentTimeMillis() - headHitMs;
            if (elapsed < HEAD_VIGNETTE_MS) {
                int a = Math.round((1f - elapsed / (float) HEAD_VIGNETTE_MS) * 90f);
                g.m_280509_(0, 0, sw, sh, (a << 24) | 0xCC2020);
            } else {
                headHitMs = 0L;
            }
        }
        // The head tint needs no limbs and can draw before the first sync; the blood film and KO
        // parts need them.
        if (limbs == null) return;

        // (b) below half blood: a flat grey film that deepens as blood drops.
        float blood = limbs.getBlood() / Math.max(1f, limbs.getMaxBlood());
        if (blood < 0.5f && edges) {
            float t = Math.min(1f, (0.5f - blood) * 2f);   // 50%->0, 0%->1
            // Worked value: blood 0.25 gives t = 0.5 and alpha 56.
            int a = Math.round(t * 112f);
            g.m_280509_(0, 0, sw, sh, (a << 24) | 0x302820);    // dead-grey
        }

        // (c,d) knocked down: darken and show the wake bar; playing dead: get-up hint.
        var playerUUID = mc.f_91074_.m_20148_();
        // Being down takes priority over playing dead, and the darkening at alpha 0x99 ignores the
        // hudEdges option.
        if (ClientKoPoseTracker.isDown(playerUUID)) {
            g.m_280509_(0, 0, sw, sh, 0x99000000);   // darkening
            koBar(g, sw, sh, limbs);
        } else if (ClientKoPoseTracker.isPlayingDead(playerUUID)) {
            com.alvidor.client.ui.KeyHint.drawCentered(g, sw / 2, sh / 2 + 24,
                java.util.List.of(
                    new com.alvidor.client.ui.KeyHint.Pair(null,
                        net.minecraft.network.chat.Component.m_237115_(
                            "alvidor.hud.ko.pretend")),
                    com.alvidor.client.ui.KeyHint.p(
                        com.alvidor.client.ui.KeyHint.forward(),
                        net.minecraft.network.chat.Component.m_237115_(
                            "alvidor.hud.ko.get_up"))),
                0xFFF0E4D4, true);
        }
    }

    /** Wake countdown below the screen center, with a progress bar and the
     *  reason when waking is blocked. */
    private static void koBar(GuiGraphics g, int sw, int sh, LimbHealthData limbs) {
        var race = com.alvidor.client.limbo.LocalRaceCache.current();
        boolean robot = race != null && race.profile().isRobot();
        boolean hive = race != null && race.profile().isHive();
        // Floored at 1 so the clock never shows 0 while still down.
        int eta = Math.max(1, limbs.getWakeSec());
        // Counts as bleeding only when under the KO blood threshold and losing more than 0.001, so
        // a trickle above the threshold leaves the countdown cream.
        boolean bleeding = limbs.getBlood() < limbs.bloodKoThreshold()
                && limbs.getTotalBleedRate() > 0.001f;
        java.util.List<LimbType> unhealed = limbs.vitalsNeedingDressing();

        Component msg = Component.m_237110_("alvidor.hud.ko.wake", new Object[]{clock(eta)});
        // The bar fills over a 120 s scale: eta 30 gives 0.75, and eta 120 or more gives an empty
        // bar.
        float frac = 1f - Math.min(1f, eta / 120f);
        int col = !bleeding && unhealed.isEmpty() ? 0xFFF0E4D4 : 0xFFE06A52;

        Component sub = null;
        // Bleeding outranks the dressing list, so only one reason line is shown.
        if (bleeding) {
            sub = Component.m_237115_(com.alvidor.client.ui.RaceText.key(
                    "alvidor.hud.ko.bleeding", robot, hive));
        } else if (!unhealed.isEmpty()) {
            StringBuilder parts = new StringBuilder();
            for (LimbType lt : unhealed) {
                if (parts.length() > 0) parts.append(", ");
                parts.append(net.minecraft.client.resources.language.I18n
                        .m_118938_("alvidor.limb." + lt.name().toLowerCase(java.util.Locale.ROOT), new Object[0]));
            }
            sub = Component.m_237110_(robot ? "alvidor.hud.ko.need_repair"
                    : "alvidor.hud.ko.need_dressing", new Object[]{parts.toString()});
        }

        // Layout below center: the countdown at y, the bar at y + 11, the reason at y + 18.
        int y = sh / 2 + 20;
        com.alvidor.client.ui.Ui.textCenter(g, msg, sw / 2, y, col, true);
        if (sub != null) {
            com.alvidor.client.ui.Ui.textCenter(g, sub, sw / 2, y + 18, 0xFFF0E4D4, true);
        }
        com.alvidor.client.ui.Ui.bar(g, sw / 2 - 70, y + 11, 140, 5,
                frac, col == 0xFFE06A52 ? 0xFFE06A52 : 0xFFF0E4D4);
    }

    /**
     * Collects everything the body ring shows for the local player; it dereferences mc.f_91074_,
     * so callers must check it is non-null first.
     */
    public static com.alvidor.client.ui.body.BodyView buildView(
            Minecraft mc, LimbHealthData limbs, long now) {
        var v = new com.alvidor.client.ui.body.BodyView();
        java.util.UUID uid = mc.f_91074_.m_20148_();
        var race = com.alvidor.client.limbo.LocalRaceCache.current();
        v.limbs = limbs;
        v.robot = race != null && race.profile().isRobot();
        v.hive = race != null && race.profile().isHive();
        v.name = mc.f_91074_.m_7755_().getString();
        v.faction = com.alvidor.client.gui.PlayerFactionNamesState.nameOf(uid,
                com.alvidor.factions.FactionId.PLAYER.displayName());
        v.race = race != null
                ? net.minecraft.client.resources.language.I18n.m_118938_(race.profile().nameKey(), new Object[0])
                : net.minecraft.client.resources.language.I18n.m_118938_("alvidor.hud.body.race_unknown", new Object[0]);
        boolean ko = ClientKoPoseTracker.isKo(uid), shock = ClientKoPoseTracker.isShock(uid);
        boolean crawl = ClientKoPoseTracker.isCrawl(uid), pd = ClientKoPoseTracker.isPlayingDead(uid);
        v.down = ko || shock;
        v.bleedLevel = bleedLevel(limbs.getTotalBleedRate());
        String suf = v.robot ? ".robot" : "";          // robots use their own wording
        // fillBodyState sets the default state text first; the branches below then overwrite it
        // for shock, KO or playing dead, in that priority.
        NpcInfoHud.fillBodyState(v, limbs, ko || shock, crawl, false);
        // shock/KO/coma/playing dead override the state text
        if (shock) {
            v.state = net.minecraft.client.resources.language.I18n.m_118938_(
                    "alvidor.hud.limb.shock" + suf, new Object[]{limbs.getShockTimer()});
        } else if (ko) {
            int kt = limbs.getKoTimerSec();
            // A positive KO timer gives a countdown; zero or less switches to the coma text.
            v.state = kt > 0 ? net.minecraft.client.resources.language.I18n.m_118938_(
                            "alvidor.hud.limb.ko" + suf, new Object[]{kt})
                    : net.minecraft.client.resources.language.I18n.m_118938_(
                            "alvidor.hud.limb.coma" + suf, new Object[0]);
        } else if (pd) {
            v.state = net.minecraft.client.resources.language.I18n.m_118938_("alvidor.hud.limb.playdead", new Object[0]);
            v.stateColor = 0xFFBEB840;
        }
        // core and full skill levels
        for (int i = 0; i < com.alvidor.client.ui.body.BodyView.CORE.length; i++) v.coreSkills[i] = SkillXpHud.getLevel(com.alvidor.client.ui.body.BodyView.CORE[i]);
        for (int i = 0; i < com.alvidor.client.ui.body.BodyView.FULL.length; i++) v.fullSkills[i] = SkillXpHud.getLevel(com.alvidor.client.ui.body.BodyView.FULL[i]);
        v.hunger = Math.round(com.alvidor.character.PlayerHunger.clientValue());
        v.fillInjury(mc.f_91074_);
        // melee attack/defence: base level and effective skill
        v.atk = SkillXpHud.getLevel(com.alvidor.skills.KenshiSkill.MELEE_ATTACK);
        v.atkEff = com.alvidor.combat.BodyRules.skill(mc.f_91074_, com.alvidor.skills.KenshiSkill.MELEE_ATTACK);
        v.def = SkillXpHud.getLevel(com.alvidor.skills.KenshiSkill.MELEE_DEFENCE);
        v.defEff = com.alvidor.combat.BodyRules.skill(mc.f_91074_, com.alvidor.skills.KenshiSkill.MELEE_DEFENCE);
        v.tough = SkillXpHud.getLevel(com.alvidor.skills.KenshiSkill.TOUGHNESS);
        // encumbrance and the debuff summary
        v.load = com.alvidor.client.ui.ClientBurden.load();
        v.capacity = com.alvidor.client.ui.ClientBurden.capacity();
        // creative/spectator: no burden.
        v.debuffs = com.alvidor.client.ui.body.Debuffs.of(mc.f_91074_, limbs, v.hunger,
                (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) ? 0f : v.load / Math.max(1f, v.capacity));
        if (lastHitOrdinal >= 0 && lastHitMs > 0L) {
            long age = now - lastHitMs;
            if (age < HIT_FLASH_MS) {
                v.hitLimb = LimbType.values()[lastHitOrdinal];
                // The flash fades linearly: 350 ms into the 700 ms window gives 0.5, and past it
                // no limb is marked.
                v.hitFlash = 1f - age / (float) HIT_FLASH_MS;
            }
        }
        return v;
    }

    /**
     * Below a minute only seconds with a suffix are shown; 125 s becomes "2:05".
     */
    private static String clock(int sec) {
        return sec < 60 ? sec + " с" : sec / 60 + ":" + String.format("%02d", sec % 60);
    }

    /**
     * Maps a bleed rate to a level: up to 0.1 is 0, up to 1.5 is 1, up to 3 is 2, and above 3 is
     * 3; a rate of 2.0 gives 2.
     */
    public static int bleedLevel(float rate) {
        if (rate <= 0.1f) return 0;
        return rate > 3f ? 3 : rate > 1.5f ? 2 : 1;
    }

}
