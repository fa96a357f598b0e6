/*
 * Builds the on-screen info panel for whatever the local player is aiming at: a KenshiMobBase
 * first, otherwise another player, otherwise a sample view while the HUD editor is active. render
 * picks the target and asks isScoutDetail whether it is far (scouted) or near. It then fills a
 * BodyView through buildView or buildPlayerView and hands it to drawPanel, or draws a text race
 * card when the target is in the race-selection dimension. Target search and the scout decision
 * keep static state between frames: a 100 ms target cache, a 400 ms hold on the last picked mob,
 * and a two-threshold distance hysteresis. The two koHint methods are separate entry points that
 * compute a sneak knockout chance as a percent string.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientPlayerCards;
import com.alvidor.client.gui.body.BodyPanel;
import com.alvidor.client.gui.body.BodyView;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;
import com.alvidor.skills.SkillPanels;
import com.alvidor.skills.Skills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Панель цели под прицелом — НПС или другого игрока. Два уровня разведки:</br>
 * – <b>издалека</b> (скаут): имя/фракция/раса/состояние/роль видны, уровни навыков скрыты — вместо них
 *   грозность;</br>
 * – <b>вблизи</b>: кровотечение, боль и голод.
 */
public final class NpcInfoHud {

    private NpcInfoHud() {}

    /**
     * Left screen offset shared by the body panel and the race card, so both appear in the same
     * spot.
     */
    private static final int MARGIN = 5;
    /**
     * Inner padding of the text card; it is added on both sides of every measured text width.
     */
    private static final int PAD = 4;

    private static final int ROW = 10;                    // шаг строк

    /**
     * The alpha byte 0xC8 is 200 of 255, so the plate is roughly 78% opaque.
     */
    private static final int C_PANEL_BG = 0xC8_100C06;    // полупрозрачная тёмная плашка поверх мира
    private static final int C_BORDER = 0xFF_4A3820;      //   тонкая тёмная окантовка
    /**
     * C_NAME colours the card title, C_DIM normal card rows, and C_HINT rows prefixed with §8 as
     * well as the dash state shown while data is pending.
     */
    private static final int C_NAME = 0xFF_F0C860;
    private static final int C_DIM = 0xFF_8A7A58;
    private static final int C_HINT = 0xFF_5A5040;

    /** Дальность поиска цели взглядом стоя. */
    private static final double SCOUT_DIST = 48.0;
    /** Косинус конуса прицела стоя (≈ ±3°): цель должна быть почти в центре. */
    private static final double AIM_CONE = 0.9985;

    /** Последнее решение гистерезиса: цель далеко (скаут). */
    private static boolean lastScouted = true;
    /** Цель, для которой держим гистерезис скаута. */
    private static UUID lastDetailId;


    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active(); // редактор HUD — рисуем образец даже без цели и при скрытом GUI
        // Bails out when there is no local player. Outside the editor it also bails out when the
        // hidden-GUI setting is on.
        if (mc.f_91074_ == null || (!preview && mc.f_91066_.f_92063_)) return;

        // The entity in mc.f_91076_ wins when it is a KenshiMobBase passing m_6084_; otherwise the
        // cached cone scan picks one. Players are considered only when no mob is found, so a mob
        // in the cone takes precedence over an aimed-at player.
        KenshiMobBase mob = mc.f_91076_ instanceof KenshiMobBase m && m.m_6084_()
                ? m : scoutTarget(mc);
        if (mob == null) {
            Player pt = playerTarget(mc); // цель — другой игрок
            if (pt != null) {
                // isScoutDetail keeps one hysteresis slot keyed by UUID for mobs and players
                // alike, so switching between them resets the decision.
                boolean pScouted = isScoutDetail(mc, pt);
                // A fresh card is requested before the view is built; while no card is present,
                // buildPlayerView shows the pending state.
                ClientPlayerCards.requestIfStale(pt.m_20148_());
                drawPanel(mc, g, sh, buildPlayerView(mc, pt, pScouted), KenshiKeyBindings.territoryShown());
                return;
            }
            // With no target at all, only the editor preview is drawn.
            if (preview) renderPreview(mc, g, sh);
            return;
        }
        // This is computed before the race-stand check, so the hysteresis state also follows stand
        // mobs.
        boolean scouted = isScoutDetail(mc, mob);

        // Стенд выбора рас — карточка расы вместо панели тела.
        if (isRaceStand(mc, mob)) {
            renderRaceCard(mc, g, sh, mob);
            return;
        }

        boolean alt = KenshiKeyBindings.territoryShown();
        BodyView v = buildView(mc, mob, scouted);
        drawPanel(mc, g, sh, v, alt);
    }

    /** Общая отрисовка плашки (id {@code npc_info_hud}) над панелью конечностей игрока. */
    private static void drawPanel(Minecraft mc, GuiGraphics g, int sh, BodyView v, boolean alt) {
        // alt feeds width, height and render alike, so the reported rectangle matches what is
        // drawn.
        int w = BodyPanel.width(alt);
        int h = BodyPanel.height(alt);
        // Stacks the panel above the player's own limb panel: 26 px from the bottom, then that
        // panel's height, a 6 px gap, then this panel's height. For sh = 240, a limb panel 60 high
        // and h = 80, the top lands at 240 - 26 - 60 - 6 - 80 = 68.
        int px = MARGIN, py = sh - 26 - PlayerLimbHud.panelHeight() - 6 - h;
        // The rectangle is reported every frame under id npc_info_hud; drawTextCard reports under
        // the same id.
        HudPos.reportRect("npc_info_hud", px, py, w, h);
        BodyPanel.render(g, mc.f_91062_, px, py, v, alt, System.currentTimeMillis());
    }

    /** Снимок цели-НПС в {@link BodyView}. */
    private static BodyView buildView(Minecraft mc, KenshiMobBase mob, boolean scouted) {
        BodyView v = new BodyView();
        RaceProfile profile = mob.displayProfile();
        LimbHealthData l = mob.getLimbs();
        // Пока с сервера не пришли конечности и навыки — «данные в пути».
        v.dataPending = !mob.hasClientLimbData() || !mob.hasClientSkillData();
        v.limbs = mob.hasClientLimbData() ? l : null;
        // The scout flag is stored as hidden; the threat fields are filled only in that case
        // further down.
        v.hidden = scouted;
        v.robot = profile != null && profile.isRobot();
        v.hive = profile != null && profile.isHive();
        // Знак ⚖ перед именем срезаем.
        String name = mob.m_7755_().getString();
        // substring(2) drops both the sign and the space after it.
        if (name.startsWith("⚖ ")) name = name.substring(2);
        v.name = name;
        // Фракция игрока: имя и цвет — из настроек владельца.
        FactionId fid = mob.getFactionId();
        // The name and colour come from the faction itself. They are replaced only for player
        // factions with a known owner, and the lookups receive these defaults as fallbacks.
        String factionName = fid.displayName();
        v.factionColor = factionRgb(fid);
        if (fid == FactionId.PLAYER) {
            Optional<UUID> owner = mob.displayAllegiance();
            if (owner.isPresent()) {
                factionName = PlayerFactionNamesState.nameOf(owner.get(), factionName);
                v.factionColor = PlayerFactionNamesState.colorOf(owner.get(), v.factionColor);
            }
        }
        v.faction = factionName;

        v.race = profile != null
                ? I18n.m_118938_(profile.nameKey())
                : I18n.m_118938_("alvidor.hud.body.race_unknown");
        v.down = mob.isDown();
        // While data is pending, the state shows a dash in the hint colour and fillBodyState is
        // skipped, because the limb data has not arrived.
        if (v.dataPending) {
            v.state = "—";
            v.stateColor = C_HINT;
        } else {
            // The bleed level has to be set before fillBodyState, whose bleeding branch reads
            // v.bleedLevel; for a scouted target it is not set here.
            if (!scouted) v.bleedLevel = PlayerLimbHud.bleedLevel(l.getTotalBleedRate());
            // Crawling is decided by the limb data, given the mob's toughness level.
            fillBodyState(v, l, mob.isDown(), l.isCrawling(mob.clientSkillLevel(KenshiSkill.TOUGHNESS)),
                    mob.m_5803_());
        }
        // Роль или бой: бой — красным, иначе приглушённо.
        v.activity = mob.isEngaged()
                ? I18n.m_118938_("alvidor.hud.npc.combat")
                : taskLabel(mob.clientRole());
        v.activityColor = mob.isEngaged() ? 0xFF_CC4444 : 0xFF_8A7A58;

        // The detail branch needs received data, so a near target whose data is still pending gets
        // neither detail nor threat.
        if (!scouted && !v.dataPending) {
            // Вблизи — кровотечение, боль и голод.
            v.bleedLevel = PlayerLimbHud.bleedLevel(l.getTotalBleedRate());
            int tgh = mob.clientSkillLevel(KenshiSkill.TOUGHNESS);
            float painCap = LimbHealthData.painCapacity(tgh);
            // Pain is a fraction of the toughness-based capacity, clamped to 1; a zero capacity
            // yields 0 instead of dividing by it. For example, pain 30 with capacity 60 gives 0.5.
            v.pain = painCap > 0 ? Math.min(1f, l.getPain() / painCap) : 0f;
            v.hunger = mob.clientHunger();
        } else if (scouted) {
            // Издалека — грозность вместо точных уровней.
            v.threat = threatLabel(mob);
            v.threatColor = threatColor(mob);
        }

        // Skill levels are copied whatever the distance.
        for (int i = 0; i < BodyView.CORE.length; i++)
            v.coreSkills[i] = mob.clientSkillLevel(BodyView.CORE[i]);
        for (int i = 0; i < BodyView.FULL.length; i++)
            v.fullSkills[i] = mob.clientSkillLevel(BodyView.FULL[i]);

        // Стадия захвата (до 3).
        int cap = mob.clientCaptiveStage();
        // A negative stage adds no line. Stage 0 is dim, 1 or 2 amber, and 3 or more green, so
        // stage 2 reads as the localized captive label followed by 2/3 in amber.
        if (cap >= 0) {
            v.extraLine = I18n.m_118938_("alvidor.hud.npc.captive") + " " + cap + "/3";
            v.extraColor = cap >= 3 ? 0xFF_55CC55 : (cap >= 1 ? 0xFF_E0A800 : 0xFF_8A7A58);
        }
        return v;
    }

    /** Строка состояния по приоритету: лежит, ползёт, спит, кровоточит, ранен, стабилен. */
    static void fillBodyState(BodyView v, LimbHealthData l, boolean down, boolean crawling,
                              boolean sleeping) {
        // Only the shock message has a robot-specific key, made by appending .robot; the shock
        // timer is its format argument.
        String suffix = v.robot ? ".robot" : "";
        // The first matching branch wins, so a downed target that is also bleeding shows down or
        // shock, never bleeding.
        if (down) {
            v.state = l.isShocked()
                    ? I18n.m_118938_("alvidor.hud.limb.shock" + suffix, l.getShockTimer())
                    : I18n.m_118938_("alvidor.hud.body.state.down");
            v.stateColor = 0xFF_FF7733;
        } else if (crawling) {
            v.state = I18n.m_118938_("alvidor.hud.body.state.crawl");
            v.stateColor = 0xFF_E0A800;
        } else if (sleeping) {
            v.state = I18n.m_118938_("alvidor.hud.body.state.asleep");
            v.stateColor = C_DIM;
        } else if (v.bleedLevel > 0) {
            v.state = I18n.m_118938_("alvidor.hud.body.state.bleeding");
            v.stateColor = 0xFF_CC4444;
        } else if (worstLimb(l) < 60) {
            v.state = I18n.m_118938_("alvidor.hud.body.state.wounded");
            v.stateColor = 0xFF_E0A800;
        } else {
            v.state = I18n.m_118938_("alvidor.hud.body.state.stable");
            v.stateColor = 0xFF_3DB85A;
        }
    }

    /** Худший процент здоровья среди конечностей; отрубленная даёт 0. */
    private static int worstLimb(LimbHealthData l) {
        int worst = 100;
        for (LimbType lt : LimbType.values()) {
            // An amputation returns 0 at once, without checking the remaining limbs.
            if (l.isAmputated(lt)) return 0;
            // Max is floored at 1 so that a zero max cannot divide by zero; the ratio is clamped
            // to 0..1 before it is rounded to a percent.
            float max = Math.max(1f, l.getMaxHp(lt));
            int pct = Math.round(Math.max(0f, Math.min(1f, l.getNaturalHp(lt) / max)) * 100f);
            worst = Math.min(worst, pct);
        }
        return worst;
    }

    // ─────────────────────────  стенд рас · карточка расы  ──────────────────────────

    /** Цвет фракции как ARGB по её коду форматирования. */
    private static int factionRgb(FactionId fid) {
        String code = fid.color();
        // The faction colour is a formatting code such as §c; the character after the prefix is
        // looked up in ChatFormatting. A null or too-short code falls back to 'f'.
        char c = code != null && code.length() >= 2 ? code.charAt(1) : 'f';
        ChatFormatting fmt = ChatFormatting.m_126645_(c);
        Integer rgb = fmt != null ? fmt.m_126665_() : null;
        // Style codes have no colour and fall back to 0xD8C070; alpha is always forced to opaque.
        return 0xFF_000000 | (rgb != null ? rgb : 0xD8C070);
    }

    /** Моб в измерении выбора рас (кроме {@link M3098Entity}) с известной расой — образ расы. */
    private static boolean isRaceStand(Minecraft mc, KenshiMobBase mob) {
        // Requires a loaded level. M3098Entity is excluded even in the race dimension, and a mob
        // whose profile maps to no KenshiRace gets the normal panel.
        return mc.f_91073_ != null
                && mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)
                && !(mob instanceof M3098Entity)
                && KenshiRace.of(mob.displayProfile()) != null;
    }

    /** Компактная карточка расы вместо панели тела. Строки: HP конечностей и броня · множители XP ·
     *  слоты брони (зелёный = можно, тёмный = нельзя) · особенности · подсказка. */
    private static void renderRaceCard(Minecraft mc, GuiGraphics g, int sh, KenshiMobBase mob) {
        // Reached from render only after isRaceStand has found a race for this same profile.
        KenshiRace race = KenshiRace.of(mob.displayProfile());
        RaceProfile profile = mob.displayProfile();
        List<String> rows = new ArrayList<>();

        // Базовые HP груди и правой руки, броня расы.
        LimbHealthData limbs = race != null ? race.defaultLimbs() : null;
        // Max HP and armour are truncated to int for the format arguments.
        if (limbs != null) rows.add(I18n.m_118938_("alvidor.hud.race.limbs",
                (int) limbs.getMaxHp(LimbType.CHEST),
                (int) limbs.getMaxHp(LimbType.RIGHT_ARM),
                (int) profile.armor()));

        // XP-множители (×1.00 скрыты): зелёный > 1, красный < 1.
        StringBuilder up = new StringBuilder();
        for (KenshiSkill sk : KenshiSkill.values()) {
            float m = profile.xpMult(sk);
            // Multipliers within 0.001 of 1 are skipped. If every multiplier is skipped, a grey
            // no-change row replaces the XP line.
            if (Math.abs(m - 1f) < 0.001f) continue;
            if (up.length() > 0) up.append("  ");
            up.append(m > 1f ? "§a" : "§c").append(I18n.m_118938_(sk.abbrKey())).append(' ')
                    .append(String.format("%.2f", m).replace(",", ".")).append("§r");
        }
        rows.add(up.length() > 0
                ? I18n.m_118938_("alvidor.hud.race.xp") + " " + up
                : "§7" + I18n.m_118938_("alvidor.hud.race.xp_none"));

        // Слоты брони: можно ли надеть.
        StringBuilder slots = new StringBuilder();
        // Only the four armour slots are listed, head to feet: green (§a) when the profile allows
        // the slot, dark grey (§8) when it does not.
        for (EquipmentSlot e : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (slots.length() > 0) slots.append(' ');
            slots.append(profile.allowsSlot(e) ? "§a" : "§8")
                    .append(I18n.m_118938_("alvidor.hud.race.slot." + e.m_20751_())).append("§r");
        }
        rows.add(I18n.m_118938_("alvidor.hud.race.armor") + " " + slots);

        // Trait rows are grey bullets. The pick hint starts with §8, which drawTextCard turns into
        // the hint colour.
        for (String t : raceTraits(profile)) rows.add("§7• " + t);

        rows.add("§8" + I18n.m_118938_("alvidor.hud.race.pick_hint"));

        // The title is the localized race name, with the mob's display name used when no race is
        // found.
        String title = race != null ? I18n.m_118938_(profile.nameKey()) : mob.m_7755_().getString();
        drawTextCard(mc, g, sh, title, rows);
    }

    /** Особенности расы (только то, что отличается от базы). */
    private static List<String> raceTraits(RaceProfile profile) {
        List<String> out = new ArrayList<>();
        // The robot and hive groups are independent, so a profile flagged as both lists both.
        if (profile.isRobot()) {
            out.add(I18n.m_118938_("alvidor.hud.race.trait.repair_only"));
            out.add(I18n.m_118938_("alvidor.hud.race.trait.sinks"));
            out.add(I18n.m_118938_("alvidor.hud.race.trait.no_fire"));
            out.add(I18n.m_118938_("alvidor.hud.race.trait.ore_sense"));
        }
        if (profile.isHive()) {
            out.add(I18n.m_118938_("alvidor.hud.race.trait.night_vision"));
            out.add(I18n.m_118938_("alvidor.hud.race.trait.no_acid"));
            out.add(I18n.m_118938_("alvidor.hud.race.trait.food_safe"));
        }
        float bm = profile.bleedMult();
        // A bleed row appears only when the multiplier differs from 1 by more than 0.001. fluidKey
        // checks robot first, so a profile that is both robot and hive reads as oil.
        if (Math.abs(bm - 1f) > 0.001f) out.add(I18n.m_118938_("alvidor.hud.race.trait.bleed",
                I18n.m_118938_(fluidKey(profile)), String.format("%.2f", bm).replace(",", ".")));
        return out;
    }

    private static String fluidKey(RaceProfile profile) {
        if (profile.isRobot()) return "alvidor.hud.race.fluid.oil";
        return profile.isHive() ? "alvidor.hud.race.fluid.ichor" : "alvidor.hud.race.fluid.blood";
    }

    /** Текстовая карточка в стиле панели: заголовок + строки. Строка с префиксом §8 — приглушённая
     *  (подсказка), остальные — обычные. Позиция та же, что у панели тела. */
    private static void drawTextCard(Minecraft mc, GuiGraphics g, int sh, String title, List<String> rows) {
        // Width starts at 176 and grows to the widest title or row plus padding on both sides.
        int panelW = 176;
        panelW = Math.max(panelW, mc.f_91062_.m_92895_(title) + PAD * 2);
        for (String row : rows) panelW = Math.max(panelW, mc.f_91062_.m_92895_(row) + PAD * 2);
        // Height is one title row, plus one row per entry, plus top and bottom padding; five rows
        // give 4 + 10 + 50 + 4 = 68.
        int panelH = PAD + ROW + rows.size() * ROW + PAD;

        // Same vertical anchor as drawPanel, so the card takes the body panel's place.
        int px = MARGIN, py = sh - 26 - PlayerLimbHud.panelHeight() - 6 - panelH;
        HudPos.reportRect("npc_info_hud", px, py, panelW, panelH);
        TabStyle.drawBox(g, px, py, panelW, panelH, C_PANEL_BG, C_BORDER);

        int ty = py + PAD;
        g.m_280056_(mc.f_91062_, title, px + PAD, ty, C_NAME, true);
        ty += ROW;
        for (String row : rows) {
            g.m_280056_(mc.f_91062_, row, px + PAD, ty, row.startsWith("§8") ? C_HINT : C_DIM, true);
            ty += ROW;
        }
    }

    /** Образец панели для редактора HUD, когда цели нет. */
    private static void renderPreview(Minecraft mc, GuiGraphics g, int sh) {
        BodyView v = new BodyView();
        // Fixed sample values: standard limbs, hunger 70, core skills 20, 27, 34 and so on, and
        // full skills 8, 11, 14 and so on, rising by index.
        v.limbs = LimbHealthData.standard();
        v.name = I18n.m_118938_("alvidor.hud.npc.preview_name");
        v.faction = I18n.m_118938_("alvidor.hud.body.preview_faction");
        v.factionColor = 0xFF_D8C070;
        v.race = I18n.m_118938_("alvidor.hud.body.race_unknown");
        // The state line reuses the patrol role label as sample text.
        v.state = I18n.m_118938_("alvidor.role.patrol");
        v.stateColor = 0xFF_8A7A58;
        v.hunger = 70;
        for (int i = 0; i < BodyView.CORE.length; i++) v.coreSkills[i] = 20 + i * 7;
        for (int i = 0; i < BodyView.FULL.length; i++) v.fullSkills[i] = 8 + i * 3;
        drawPanel(mc, g, sh, v, KenshiKeyBindings.territoryShown());
    }

    // ─────────────────────────────────────────  прицеленный ИГРОК  ─────────────────────────────────────────

    /** Дальность поиска цели взглядом присев. */
    private static final double SCOUT_DIST_CROUCH = 128.0;
    /** Конус прицела присев — шире (≈ ±6°). */
    private static final double AIM_CONE_CROUCH = 0.995;
    /** Сколько держим прежнюю цель, когда взгляд с неё соскользнул. */
    private static final long SCOUT_HOLD_MS = 400L;

    /** Гистерезис дистанции: ближе {@link #NEAR_IN} — подробности, дальше {@link #NEAR_OUT} — снова скаут. */
    private static final double NEAR_IN = 6.0, NEAR_OUT = 7.0;

    /** Другой игрок под прицелом или в конусе взгляда, в прямой видимости. */
    @Nullable
    private static Player playerTarget(Minecraft mc) {
        LocalPlayer self = mc.f_91074_;
        if (self == null || mc.f_91073_ == null) return null;
        // A player found in mc.f_91076_ is returned without a line-of-sight test, provided it is
        // not the local player, passes m_6084_ and fails m_5833_.
        if (mc.f_91076_ instanceof Player hit && hit != self && hit.m_6084_() && !hit.m_5833_())
            return hit;
        // Crouching widens both the range (128 instead of 48) and the cone (0.995 instead of
        // 0.9985).
        boolean crouch = self.m_6047_();
        double dist = crouch ? SCOUT_DIST_CROUCH : SCOUT_DIST;
        double cone = crouch ? AIM_CONE_CROUCH : AIM_CONE;
        Vec3 eye = self.m_146892_(), look = self.m_20154_();
        Player best = null;
        double bestScore = -1;
        for (AbstractClientPlayer other : mc.f_91073_.m_6907_()) {
            if (other == self || !other.m_6084_() || other.m_5833_()) continue;
            Vec3 to = other.m_20191_().m_82399_().m_82546_(eye);
            double len = to.m_82553_();
            // Candidates closer than 0.001 are skipped so that normalising by len cannot blow up;
            // candidates beyond the range are dropped too.
            if (len < 1e-3 || len > dist) continue;
            double dot = to.m_82490_(1.0 / len).m_82526_(look);
            if (dot < cone) continue;
            // The score is the cosine minus a distance penalty of len/(dist*40). Standing, the
            // cone spans only 0.0015 of cosine while each block costs 1/1920, so the nearer target
            // wins unless the two are within about 2.9 blocks of each other. Crouched, the span is
            // 0.005 against 1/5120 per block, about 25.6 blocks.
            double score = dot - len / (dist * 40.0);
            if (score > bestScore) { bestScore = score; best = other; }
        }
        // Line of sight is tested only for the top-scoring player, so a blocked winner gives null
        // even when another candidate is visible.
        return best != null && hasLineOfSight(mc, self, eye, best) ? best : null;
    }

    /** Карточка другого игрока в {@link BodyView}: данные — из {@link ClientPlayerCards}. */
    private static BodyView buildPlayerView(Minecraft mc, Player p, boolean scouted) {
        ClientPlayerCards.Card card = ClientPlayerCards.get(p.m_20148_());
        BodyView v = new BodyView();
        // Те же правила, что у НПС: ещё не прислали → «в пути».
        v.dataPending = card == null || card.limbs() == null;
        v.limbs = v.dataPending ? null : card.limbs();
        v.hidden = scouted;
        v.robot = card != null && card.robot();
        v.hive = card != null && card.hive();
        v.name = p.m_7755_().getString();
        // The faction name is looked up by the player's own UUID, with a dash when unknown. The
        // colour takes the card's low 24 bits forced opaque, or the dim colour without a card.
        v.faction = PlayerFactionNamesState.nameOf(p.m_20148_(), "—");
        v.factionColor = card != null ? 0xFF_000000 | (card.factionColor() & 0xFFFFFF) : C_DIM;
        // An empty race key counts as unknown.
        v.race = card != null && !card.raceKey().isEmpty() ? I18n.m_118938_(card.raceKey())
                : I18n.m_118938_("alvidor.hud.body.race_unknown");
        // Поза «лежит/ползёт» — из ClientKoPoseTracker.
        UUID id = p.m_20148_();
        // Down comes from the pose tracker rather than the card, so it is set even while card data
        // is pending.
        boolean down = ClientKoPoseTracker.isDown(id);
        v.down = down;
        if (v.dataPending) {
            v.state = "—";
            v.stateColor = C_HINT;
        } else {
            if (!scouted) v.bleedLevel = PlayerLimbHud.bleedLevel(card.limbs().getTotalBleedRate());
            fillBodyState(v, card.limbs(), down, ClientKoPoseTracker.isCrawl(id), p.m_5803_());
        }

        if (!scouted && !v.dataPending) {
            v.bleedLevel = PlayerLimbHud.bleedLevel(card.limbs().getTotalBleedRate());
            // Toughness is read from the card through skillOf.
            int tgh = skillOf(card, KenshiSkill.TOUGHNESS);
            float painCap = LimbHealthData.painCapacity(tgh);
            v.pain = painCap > 0 ? Math.min(1f, card.limbs().getPain() / painCap) : 0f;
            v.hunger = card.hunger();
        } else if (scouted && card != null) {
            // Грозность взамен сырых уровней (как у НПС).
            int avg = (skillOf(card, KenshiSkill.MELEE_ATTACK) + skillOf(card, KenshiSkill.MELEE_DEFENCE)
                    + skillOf(card, KenshiSkill.TOUGHNESS)) / 3;
            v.threat = I18n.m_118938_("alvidor.hud.npc.threat." + (
                    avg < 12 ? "weak" : avg < 28 ? "even" : avg < 50 ? "strong" : "deadly"));
            v.threatColor = avg < 12 ? 0xFF_55CC55 : avg < 28 ? 0xFF_E0A800
                    : avg < 50 ? 0xFF_E7A83C : 0xFF_CC4444;
        }
        // Core skills are looked up per skill through skillOf. The full array is copied by index,
        // which requires card.skills() to follow BodyView.FULL order.
        if (card != null)
            for (int i = 0; i < BodyView.CORE.length; i++) v.coreSkills[i] = skillOf(card, BodyView.CORE[i]);
        if (card != null)
            for (int i = 0; i < BodyView.FULL.length; i++) v.fullSkills[i] = card.skills()[i];
        return v;
    }

    /** Уровень навыка из карточки (по индексу в {@link BodyView#FULL}); 0 без карточки. */
    private static int skillOf(ClientPlayerCards.Card card, KenshiSkill skill) {
        if (card == null) return 0;
        // Linear search for the skill's position in BodyView.FULL; a skill absent from FULL also
        // yields 0.
        for (int i = 0; i < BodyView.FULL.length; i++)
            if (BodyView.FULL[i] == skill) return card.skills()[i];
        return 0;
    }

    // ──────────────────────────────────  гистерезис «отсюда читается»  ──────────────────────────────────

    /** Прежняя цель скаута, удерживаемая до {@link #scoutHoldUntilMs}. */
    private static UUID lastScoutId;
    /**
     * Wall-clock deadline until which scoutTargetUncached may fall back to lastScoutId.
     */
    private static long scoutHoldUntilMs;

    @Nullable
    private static final long SCOUT_REFRESH_MS = 100L;
    /** Кэш поиска цели взглядом. */
    private static KenshiMobBase scoutCache;
    /**
     * Time of the last uncached scan; scoutCache holds that scan's result, which may be null.
     */
    private static long scoutCacheAtMs;

    /** Цель далеко (скаут)? Со сменой цели решаем по {@link #NEAR_IN}, дальше — с гистерезисом. */
    private static boolean isScoutDetail(Minecraft mc, LivingEntity mob) {
        // Without a local player the distance is treated as infinite, so the target counts as
        // scouted.
        double d = mc.f_91074_ == null ? Double.MAX_VALUE : mc.f_91074_.m_20270_(mob);
        // A new UUID decides by NEAR_IN alone, so a new target at 6.5 blocks starts out scouted.
        if (!mob.m_20148_().equals(lastDetailId)) {
            lastDetailId = mob.m_20148_();
            lastScouted = d > NEAR_IN;
            return lastScouted;
        }
        // For the same target, the view flips to detail only at 6 or closer and back to scouted
        // only beyond 7; in between the previous answer holds. Walking in to 5.9 gives detail,
        // backing off to 6.8 keeps it, and 7.1 returns to scouted.
        if (lastScouted && d <= NEAR_IN) {
            lastScouted = false;
        } else if (!lastScouted && d > NEAR_OUT) {
            lastScouted = true;
        }
        return lastScouted;
    }

    /** Поиск цели взглядом не чаще раза в {@link #SCOUT_REFRESH_MS}; мёртвая закэшированная цель сбрасывает кэш. */
    private static KenshiMobBase scoutTarget(Minecraft mc) {
        long now = System.currentTimeMillis();
        // Within 100 ms of the last scan the cached result is reused, even a cached null. A cached
        // mob that fails m_6084_ or passes m_213877_ forces an immediate rescan.
        if (now - scoutCacheAtMs < SCOUT_REFRESH_MS) {
            KenshiMobBase c = scoutCache;
            if (c == null || c.m_6084_() && !c.m_213877_()) return c;
        }
        // The timestamp is set before scanning, so the following 100 ms reuse whatever this scan
        // returns.
        scoutCacheAtMs = now;
        scoutCache = scoutTargetUncached(mc);
        return scoutCache;
    }

    /** НПС в конусе взгляда и в прямой видимости; без нового кандидата прежняя цель держится
     *  {@link #SCOUT_HOLD_MS}. */
    private static KenshiMobBase scoutTargetUncached(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) return null;
        boolean crouch = p.m_6047_();
        double dist = crouch ? SCOUT_DIST_CROUCH : SCOUT_DIST;
        double cone = crouch ? AIM_CONE_CROUCH : AIM_CONE;
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        KenshiMobBase best = null;
        double bestScore = -1;
        // Candidates come from a box query around the player sized by dist; the exact range and
        // cone are then checked per candidate.
        for (KenshiMobBase km : mc.f_91073_.m_6443_(KenshiMobBase.class, p.m_20191_().m_82400_(dist),
                LivingEntity::m_6084_)) {
            Vec3 to = km.m_20191_().m_82399_().m_82546_(eye);
            double len = to.m_82553_();
            if (len < 1e-3 || len > dist) continue;
            double dot = to.m_82490_(1.0 / len).m_82526_(look);
            // Unlike playerTarget, line of sight is checked for every candidate, so a hidden mob
            // can never outscore a visible one.
            if (dot < cone || !hasLineOfSight(mc, p, eye, km)) continue;
            double score = dot - len / (dist * 40.0);
            if (score > bestScore) { bestScore = score; best = km; }
        }
        if (best != null) {
            // Each successful pick remembers the mob and pushes the hold deadline to 400 ms from
            // now.
            lastScoutId = best.m_20148_();
            scoutHoldUntilMs = System.currentTimeMillis() + SCOUT_HOLD_MS;
            return best;
        }
        // With no candidate in the cone, the last picked mob is kept while the hold lasts,
        // provided it is still in the query box and visible. This bridges short glances off the
        // target.
        if (lastScoutId != null && System.currentTimeMillis() < scoutHoldUntilMs) {
            for (KenshiMobBase km : mc.f_91073_.m_6443_(KenshiMobBase.class, p.m_20191_().m_82400_(dist),
                    LivingEntity::m_6084_)) {
                if (!km.m_20148_().equals(lastScoutId)) continue;
                if (hasLineOfSight(mc, p, eye, km)) return km;
                // Only the matching UUID matters, so the loop stops at it whether or not it is
                // visible.
                break;
            }
        }
        // Clearing the id ends the hold, so a later miss cannot bring the old mob back.
        lastScoutId = null;
        return null;
    }

    /** Прямая видимость от глаза до центра сущности: коллайдеры блоков заслоняют, жидкости — нет. */
    private static boolean hasLineOfSight(Minecraft mc, Player p, Vec3 eye, Entity km) {
        // Clips from the eye to the centre of the target's box against block colliders, ignoring
        // fluids. Any result other than a block hit, including a miss, counts as visible.
        BlockHitResult clip = mc.f_91073_.m_45547_(new ClipContext(eye,
                km.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return clip.m_6662_() != HitResult.Type.BLOCK;
    }

    /** Шанс оглушения НПС со спины в процентах, или {@code null}, если игрок не крадётся или его видят. */
    public static String koHint(Minecraft mc, KenshiMobBase mob) {
        // Returns null when any of these local-player checks match, when the player is not
        // sneaking, or when the mob is down, passes m_5803_ or is engaged.
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return null;
        if (!mc.f_91074_.m_6144_()) return null;
        if (mob.isDown() || mob.m_5803_() || mob.isEngaged()) return null;
        Vec3 toPlayer = mc.f_91074_.m_20182_().m_82546_(mob.m_20182_());
        // A player standing exactly at the mob's position has no direction, so no chance is shown.
        if (toPlayer.m_82556_() < 0.0001) return null;
        // The mob counts as facing the player only when both hold: its look vector is within about
        // 72.5 degrees (cosine above 0.3), and m_142582_ is true for the player.
        boolean facing = mob.m_20156_().m_82526_(toPlayer.m_82541_()) > 0.3 && mob.m_142582_(mc.f_91074_);
        if (facing) return null;
        int as = Skills.get(mc.f_91074_, KenshiSkill.ASSASSINATION);
        int perc = mob.clientSkillLevel(KenshiSkill.PERCEPTION);
        float chance = SkillFacts.assassinationChance(as, perc);
        // The chance is rounded to a whole percent, so 0.374 becomes 37%.
        return Math.round(chance * 100f) + "%";
    }

    /** Шанс оглушения другого игрока со спины в процентах, или {@code null}, если удар невозможен
     *  или карточки цели ещё нет. */
    public static String koHint(Minecraft mc, Player target) {
        if (mc.f_91074_ == null || target == mc.f_91074_) return null;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_() || target.m_7500_() || target.m_5833_()) return null;
        if (!mc.f_91074_.m_6144_() || target.m_5803_()) return null;
        Vec3 toStriker = mc.f_91074_.m_20182_().m_82546_(target.m_20182_());
        // Only the horizontal offset is used, so a striker straight above or below the target gets
        // null.
        Vec3 flat = new Vec3(toStriker.f_82479_, 0.0, toStriker.f_82481_);
        if (flat.m_82556_() < 0.0001) return null;
        double yaw = Math.toRadians(target.m_146908_());
        // The facing vector is built from the yaw alone, so pitch is ignored. Seen means within
        // about 56.6 degrees (cosine above 0.55) and m_142582_ true.
        Vec3 facing = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        boolean seen = facing.m_82526_(flat.m_82541_()) > 0.55 && target.m_142582_(mc.f_91074_);
        if (seen) return null;
        // requestIfStale runs before get, so a missing card is asked for and this call returns
        // null.
        ClientPlayerCards.requestIfStale(target.m_20148_());
        ClientPlayerCards.Card card = ClientPlayerCards.get(target.m_20148_());
        if (card == null) return null;
        int perc = 0;
        // Perception is located through SkillPanels.FULL, bounded by the card's array length, and
        // counts as 0 when not found.
        for (int i = 0; i < SkillPanels.FULL.length && i < card.skills().length; i++)
            if (SkillPanels.FULL[i] == KenshiSkill.PERCEPTION) perc = card.skills()[i];
        int as = Skills.get(mc.f_91074_, KenshiSkill.ASSASSINATION);
        return Math.round(SkillFacts.assassinationChance(as, perc) * 100f) + "%";
    }

    /** Средний уровень атаки, защиты и стойкости — основа грозности. */
    private static int threatAvg(KenshiMobBase mob) {
        // Integer division truncates, so 20 + 30 + 11 = 61 averages 20.
        return (mob.clientSkillLevel(KenshiSkill.MELEE_ATTACK) + mob.clientSkillLevel(KenshiSkill.MELEE_DEFENCE)
                + mob.clientSkillLevel(KenshiSkill.TOUGHNESS)) / 3;
    }

    private static String threatLabel(KenshiMobBase mob) {
        int avg = threatAvg(mob);
        // The bands are: below 12 weak, 12 to 27 even, 28 to 49 strong, 50 and up deadly.
        String key = avg < 12 ? "weak" : avg < 28 ? "even" : avg < 50 ? "strong" : "deadly";
        return I18n.m_118938_("alvidor.hud.npc.threat." + key);
    }

    private static int threatColor(KenshiMobBase mob) {
        int avg = threatAvg(mob);
        // Uses the same bands as threatLabel, one colour per band.
        return avg < 12 ? 0xFF_55CC55 : avg < 28 ? 0xFF_E0A800 : avg < 50 ? 0xFF_E7A83C : 0xFF_CC4444;
    }

    private static String taskLabel(BehaviorRole role) {
        // Roles not listed here map to a dash.
        return switch (role) {
            case PATROL -> I18n.m_118938_("alvidor.role.patrol");
            case GUARD -> I18n.m_118938_("alvidor.role.guard");
            case CITIZEN -> I18n.m_118938_("alvidor.role.citizen");
            case TRADER -> I18n.m_118938_("alvidor.role.trader");
            case WANDERER -> I18n.m_118938_("alvidor.role.wanderer");
            case BANDIT -> I18n.m_118938_("alvidor.role.bandit");
            case RECRUIT -> I18n.m_118938_("alvidor.role.recruit");
            case SOLDIER -> I18n.m_118938_("alvidor.role.soldier");
            default -> "—";
        };
    }
}
