package com.alvidor.client.gui;

import com.alvidor.animal.AnimalBody;
import com.alvidor.animal.AnimalCorpse;
import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientPlayerCards;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.ui.Hud;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.RaceText;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.client.ui.hud.HudScale;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.limbo.LimboCast;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;
import com.alvidor.skills.SkillPanels;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** The target card: a looked-at NPC, animal or other player drawn as a body ring with
 *  its name, faction, state and fact rows; in the race limbo it shows the review cards. */
public final class NpcInfoHud {
  private static final int MARGIN        = 6;
  private static final int CARD_W        = 160;
  /**
   * Reach of the aim scout in blocks; crouching raises it to SCOUT_DIST_CROUCH. The cones below
   * are cosines: 0.9985 is about 3.1 degrees off the look line, and 0.995 is about 5.7 degrees.
   */
  private static final double SCOUT_DIST = 48;
  private static final double SCOUT_DIST_CROUCH = 128;
  /** Aim cone cosine for the standing scout. */
  private static final double AIM_CONE   = 0.9985;
  /** Wider aim cone used while crouching, together with the longer reach. */
  private static final double AIM_CONE_CROUCH = 0.995;
  /** The brief grace (ms) the card keeps a target that slipped out of the aim cone,
   *  measured in wall-clock time rather than ticks. */
  private static final long SCOUT_HOLD_MS = 400;
  /**
   * Hold state for the scout: the last in-cone target and the wall-clock moment its grace ends.
   * Only an in-cone sighting sets the deadline, so a held target is not renewed and the grace runs
   * SCOUT_HOLD_MS from the last in-cone sighting.
   */
  private static java.util.UUID lastScoutId = null;
  private static long scoutHoldUntilMs = 0;

  // one aim scan per ~100 ms, not every frame — the entity search is too costly per frame
  private static final long SCOUT_REFRESH_MS = 100;
  /**
   * The last scan result and when it ran. A null result is cached too, so a miss is not retried
   * for up to SCOUT_REFRESH_MS.
   */
  private static KenshiMobBase scoutCache = null;
  private static long scoutCacheAtMs = 0;

  private NpcInfoHud() {}

  /**
   * Pick order: a Kenshi body under the crosshair, then the scouted body, then an animal, then
   * another player, then the editor preview. A body is checked for a limbo cast card first, then
   * for a race stand, and only then gets the body card.
   */
  public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
    Minecraft mc = Minecraft.m_91087_();
    boolean preview = HudEditContext.active();
    // The HUD editor preview draws even when the options flag checked here would hide the card.
    if (mc.f_91074_ == null || (!preview && mc.f_91066_.f_92063_)) return;
    // With the fight setting off, the card only shows in the calm HUD state.
    if (!preview && !KenshiClientConfig.hudTargetInFight
        && Hud.state() != Hud.State.CALM) return;

    // The crosshair mob counts while alive, or while dead once its corpse has settled. The scout
    // below only finds living bodies, so a corpse is only carded from the crosshair.
    KenshiMobBase mob = mc.f_91076_ instanceof KenshiMobBase m
        && (m.m_6084_() || (m.m_21224_() && m.corpseSettled())) ? m : null;
    if (mob == null) mob = scoutTarget(mc);
    boolean alt = KenshiKeyBindings.territoryShown();
    if (mob == null) {
      // no Kenshi body in the crosshair or the scouted aim: an animal still gets a body card
      Mob beast = animalTarget(mc);
      if (beast != null) {
        BodyView bv = buildAnimalView(mc, beast);
        List<KeyHint.Pair> hintsA = new java.util.ArrayList<>();
        // contextual interact hint: butcher a carcass, search a downed animal
        if (beast.m_21224_()) {
          hintsA.add(KeyHint.p(KeyHint.interact(), "alvidor.hint.butcher"));
        } else if (bv.down) {
          hintsA.add(KeyHint.p(KeyHint.interact(), "alvidor.hint.search_kills"));
        }
        drawCard(g, sh, bv, hintsA, alt);
        return;
      }
      // no Kenshi body, no animal: steady-aim any other player
      Player other = playerTarget(mc);
      if (other != null) {
        // Asks for a fresh synced card while drawing; until it lands, the card shows dashes.
        ClientPlayerCards.requestIfStale(other.m_20148_());
        drawCard(g, sh, buildPlayerView(mc, other), java.util.List.of(), alt);
        return;
      }
      // the HUD editor keeps the card on screen so its place can be dragged
      if (preview) renderPreview(mc, g, sh);
      return;
    }

    // a limbo review subject shows its cast card instead of the body card
    LimboCast.Card card = castCard(mc, mob);
    if (card != null) {
      renderCastCard(mc, g, card);
      return;
    }
    // a race stand in the limbo shows its race card
    if (isRaceStand(mc, mob)) { renderRaceCard(mc, g, sh, mob); return; }

    BodyView v = buildView(mc, mob);
    // Mob cards always carry a threat row, corpses and downed bodies included.
    v.threat = threatLabel(mob);
    v.threatColor = threatColor(mob);

    List<KeyHint.Pair> hints = new java.util.ArrayList<>();
    // Search and shoulder-carry are offered for dead and downed bodies alike.
    if (mob.m_21224_() || mob.isDown()) {
      hints.add(KeyHint.p(KeyHint.interact(), "alvidor.hint.search"));
      // shoulder-carry a downed or dead body
      hints.add(KeyHint.p(KeyHint.of(KenshiKeyBindings.CARRY), "alvidor.hint.shoulder"));
    }
    drawCard(g, sh, v, hints, alt);
  }

  /** The skill a mob is using, for the used-skill row — or null when it is doing
   *  nothing notable. Read client-side from its synced state. */
  private static KenshiSkill usedSkill(KenshiMobBase mob) {
    // Either engaged or combat mode counts as fighting. A crossbow is checked before the weapon
    // class lookup, and a held item with no weapon class counts as melee attack.
    if (mob.isEngaged() || mob.isCombatMode()) {
      ItemStack main = mob.m_21205_();
      if (main.m_41720_() instanceof CrossbowItem)
        return KenshiSkill.CROSSBOWS;
      KenshiSkill w = SkillXpHandler.weaponClassOf(main);
      return w != null ? w : KenshiSkill.MELEE_ATTACK; // fist fighting is real melee work
    }
    // Work animation codes 1 to 4 read as labouring; any other code, 0 included, gives no row.
    byte wa = mob.getWorkAnim();
    if (wa == 1 || wa == 2 || wa == 3 || wa == 4)
      return KenshiSkill.LABOURING;
    return null;
  }

  /** Fill a {@link BodyView} from one mob. */
  private static BodyView buildView(Minecraft mc, KenshiMobBase mob) {
    BodyView v = new BodyView();
    RaceProfile profile = mob.displayProfile();
    LimbHealthData l = mob.getLimbs();
    // the card opens at once with what the synced snapshot already holds; a dash
    // stands in for the state until the limb and skill data have arrived
    v.dataPending = !mob.hasClientLimbData() || !mob.hasClientSkillData();
    v.limbs = mob.hasClientLimbData() ? l : null;
    v.robot = profile != null && profile.isRobot();
    v.hive = profile != null && profile.isHive();
    v.name = mob.m_7755_().getString();
    // a player-faction mob shows its owner's faction name and colour
    FactionId fid = mob.getFactionId();
    String factionName = Names.of(fid.displayName());
    v.factionColor = factionRgb(fid);
    // Only player-faction mobs look up a name and colour by allegiance; without an allegiance they
    // keep the faction's own name and colour.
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
    if (v.dataPending) {
      v.state = "-"; v.stateColor = 0xFF8A7A62;
    } else {
      // whether the body can still crawl depends on its toughness
      v.bleedLevel = PlayerLimbHud.bleedLevel(l.getTotalBleedRate());
      fillBodyState(v, l, mob.isDown(),
          l.isCrawling(mob.clientSkillLevel(KenshiSkill.TOUGHNESS)), mob.m_5803_());
    }
    v.activity = mob.isEngaged()
        ? I18n.m_118938_("alvidor.hud.npc.combat") : taskLabel(mob.clientRole());
    v.activityColor = mob.isEngaged() ? 0xFFE06A52 : 0xFFD9CCB4;
    // Death overrides both the pending dash and fillBodyState's word, and it clears the activity.
    if (mob.m_21224_()) {
      v.state = I18n.m_118938_("alvidor.hud.body.state.dead");
      v.stateColor = 0xFFE06A52;
      v.activity = null;
    }
    if (!v.dataPending) {
      v.hunger = mob.clientHunger();
      v.fillInjury(mob);
    }
    // The skill slots are filled even while the skill snapshot is pending, from whatever
    // clientSkillLevel holds at that point.
    for (int i = 0; i < BodyView.CORE.length; i++)
      v.coreSkills[i] = mob.clientSkillLevel(BodyView.CORE[i]);

    for (int i = 0; i < BodyView.FULL.length; i++)
      v.fullSkills[i] = mob.clientSkillLevel(BodyView.FULL[i]);

    // a capturable foe shows its captive stage out of three
    int cap = mob.clientCaptiveStage();
    // A negative stage means the mob is not capturable and adds no line. Colours: 3 and up is
    // ready, 1 or 2 is partway, 0 is neutral.
    if (cap >= 0) {
      v.extraLine = I18n.m_118938_("alvidor.hud.npc.captive") + " " + cap + "/3";
      v.extraColor = cap >= 3 ? 0xFFA8B774 : cap >= 1 ? 0xFFBEB840 : 0xFFD9CCB4;
    }

    // a corpse reads DEAD and nothing else — no used-skill row, no loyalty row
    if (mob.m_21224_()) return v;

    // one fact per row: race, what they're doing, the skill in use
    if (v.race != null && !v.race.isEmpty()) v.rows.add(new Object[]{v.race, 0xFFD9CCB4});
    if (v.activity != null && !v.activity.isEmpty())
      v.rows.add(new Object[]{v.activity, v.activityColor});
    KenshiSkill used = usedSkill(mob);
    // the used-skill row only shows once the skill snapshot has arrived
    if (used != null && mob.hasClientSkillData())
      v.rows.add(new Object[]{I18n.m_118938_(used.shortKey()) + " "
          + mob.clientSkillLevel(used), 0xFFA8B774});
    // a captive's remaining loyalty, or that it is ready
    int loy = mob.clientLoyalty();
    // The loyalty row needs both a capture stage and a loyalty of zero or more; at stage 3 it
    // reads ready instead of the count.
    if (cap >= 0 && loy >= 0) v.rows.add(new Object[]{
        cap >= 3 ? I18n.m_118938_("alvidor.hud.npc.captive_ready")
            : I18n.m_118938_("alvidor.hud.npc.captive_left", loy),
        cap >= 3 ? 0xFFA8B774 : 0xFFBEB840});
    // a mob owned by the local player says so
    if (mob.getOwnerUUID().isPresent() && mc.f_91074_ != null
        && mob.getOwnerUUID().get().equals(mc.f_91074_.m_20148_()))
      v.rows.add(new Object[]{I18n.m_118938_("alvidor.hud.npc.yours"), 0xFFA8B774});
    return v;
  }

  // =============================================================== animals

  /** The looked-at Kenshi animal: the crosshair entity if it is one (alive or a
   *  corpse), otherwise the nearest living one along the view ray within 32 blocks. */
  @org.jetbrains.annotations.Nullable
  private static Mob animalTarget(Minecraft mc) {
    // Crosshair animals count alive or as corpses; the ray scan below only considers living ones.
    if (mc.f_91076_ instanceof KenshiAnimalEntity
        && mc.f_91076_ instanceof Mob me
        && (me.m_6084_()
            || AnimalCorpse.isCorpse(me)))
      return me;
    LocalPlayer p = mc.f_91074_;
    Vec3 eye = p.m_146892_();
    // The ray ends 32 blocks out along the look vector, and only animals inside a 32-block box
    // around the player are tested.
    Vec3 end = eye.m_82549_(p.m_20252_(1f).m_82490_(32));
    Mob best = null;
    double bd = Double.MAX_VALUE;
    for (Mob e : mc.f_91073_.m_6443_(Mob.class,
        p.m_20191_().m_82400_(32),
        e1 -> e1 instanceof KenshiAnimalEntity && e1.m_6084_())) {
      // Each box is grown by 0.3 so a near miss still counts; the nearest hit along the ray wins,
      // compared by squared distance.
      Optional<Vec3> hit =
          e.m_20191_().m_82400_(0.3).m_82371_(eye, end);
      if (hit.isPresent() && eye.m_82557_(hit.get()) < bd) { bd = eye.m_82557_(hit.get()); best = e; }
    }
    return best;
  }

  private static BodyView buildAnimalView(Minecraft mc, Mob mob) {
    // The cast holds for animalTarget's result, which is always a KenshiAnimalEntity. The later
    // cast to CombatMobEntity also needs the animal to be one.
    KenshiAnimalEntity a = (KenshiAnimalEntity) mob;
    AnimalBody body = a.body();
    BodyView v = new BodyView();
    LimbHealthData l = body.get();
    v.dataPending = !body.hasClientData();
    v.limbs = v.dataPending ? null : l;
    v.robot = a.species() == AnimalSpecies.ROBOT_SPIDER
        || a.species() == AnimalSpecies.SECURITY_SPIDER;
    v.name = mob.m_7755_().getString();
    boolean wild = a.species().kind == AnimalSpecies.Kind.BEAST;
    v.faction = I18n.m_118938_(wild ? "alvidor.hud.animal.wild" : "alvidor.hud.animal.herd");
    v.factionColor = wild ? 0xFFE06A52 : 0xFFA8B774;
    // the herd care line: an owned animal shows its owner, where it is kept,
    // its pedigree and pregnancy; an unowned one its trust
    AnimalKeep.ClientView keep = body.clientKeep();
    String keepNote = null;
    // An owner wins over trust. An unowned animal with zero trust gets no note, and its activity
    // line is then empty.
    if (keep != null && keep.owner() != null) {
      boolean mine = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(keep.owner());
      v.faction = mine ? I18n.m_118938_("alvidor.hud.animal.mine")
          : I18n.m_118938_("alvidor.hud.animal.owned", keep.ownerName());
      v.factionColor = mine ? 0xFFA8B774 : 0xFFE6DCC3;
      keepNote = I18n.m_118938_(keep.sitting() ? "alvidor.hud.animal.sitting"
          : keep.squad() ? "alvidor.hud.animal.in_squad" : "alvidor.hud.animal.at_home");
      // A negative pedigree means none and is left off.
      if (keep.pedigree() >= 0)
        keepNote += " · " + I18n.m_118938_("alvidor.hud.animal.pedigree", keep.pedigree());
      if (keep.pregnant()) keepNote += " · " + I18n.m_118938_("alvidor.hud.animal.pregnant");
    } else if (keep != null && keep.trust() > 0) {
      keepNote = I18n.m_118938_("alvidor.hud.animal.trust", keep.trust());
    }
    // growth stage and age in days
    String[] stages = {"young", "adolescent", "grown", "adult", "old"};
    // body.stage() must be 0 to 4 to index the stage names. Age is rounded to whole days and
    // floored at 0: 2.6 days shows 3.
    v.race = I18n.m_118938_("alvidor.hud.animal." + stages[body.stage()])
        + " · " + I18n.m_118938_("alvidor.hud.animal.days",
            java.lang.Math.max(0, java.lang.Math.round(body.ageDays())));
    int tgh = body.skill(KenshiSkill.TOUGHNESS);
    v.down = ((CombatMobEntity) mob).isDown();
    if (v.dataPending) {
      v.state = "-"; v.stateColor = 0xFF8A7A62;
    } else {
      v.bleedLevel = PlayerLimbHud.bleedLevel(l.getTotalBleedRate());
      fillBodyState(v, l, v.down, l.isCrawling(tgh), a.isResting());
    }
    // organics eat; robots and the dead do not
    if (!v.robot && !mob.m_21224_()) v.hunger = body.clientHunger();
    v.activity = mob.m_5448_() != null ? I18n.m_118938_("alvidor.hud.npc.combat")
        : (keepNote != null ? keepNote : "");
    v.activityColor = mob.m_5448_() != null ? 0xFFE06A52 : 0xFFE6DCC3;
    if (mob.m_21224_()) {
      v.state = I18n.m_118938_("alvidor.hud.body.state.dead");
      v.stateColor = 0xFFE06A52;
      v.activity = null;
    }
    if (!v.dataPending) {
      v.fillInjury(mob);
    }
    // an animal shows only the skills it actually has: 0 hides the slot
    for (int i = 0; i < BodyView.CORE.length; i++) {
      v.coreSkills[i] = body.skill(BodyView.CORE[i]);
    }
    // Unlike the mob and player cards, the animal view sets fullShown, so full skills at level
    // zero are hidden.
    v.fullShown = new boolean[BodyView.FULL.length];
    for (int i = 0; i < BodyView.FULL.length; i++) {
      v.fullSkills[i] = body.skill(BodyView.FULL[i]);
      v.fullShown[i] = v.fullSkills[i] > 0;
    }
    return v;
  }

  /** The shared state line over a limb read: down (or shocked), crawling, asleep,
   *  bleeding, wounded or stable; robots get their own shock wording. */
  static void fillBodyState(BodyView v, LimbHealthData l,
      boolean down, boolean crawling, boolean sleeping) {
    // Branch order sets priority: down (or shock with its timer), then crawling, then asleep, then
    // bleeding, then wounded, then stable. It reads v.robot, v.hive and v.bleedLevel, so those
    // must be set before the call to affect the wording.
    String suffix = v.robot ? ".robot" : "";
    if (down) {
      v.state = l.isShocked()
          ? I18n.m_118938_("alvidor.hud.limb.shock" + suffix, l.getShockTimer())
          : I18n.m_118938_("alvidor.hud.body.state.down");
      v.stateColor = 0xFFE06A52;
    } else if (crawling) {
      v.state = I18n.m_118938_("alvidor.hud.body.state.crawl");
      v.stateColor = 0xFFBEB840;
    } else if (sleeping) {
      v.state = I18n.m_118938_("alvidor.hud.body.state.asleep");
      v.stateColor = 0xFFD9CCB4;
    } else if (v.bleedLevel > 0) {
      // the bleeding word depends on the body: robots and hives have their own
      v.state = I18n.m_118938_(RaceText.key("alvidor.hud.body.state.bleeding",
          v.robot, v.hive));
      v.stateColor = 0xFFE06A52;
    } else if (worstLimb(l) < 60) {
      v.state = I18n.m_118938_("alvidor.hud.body.state.wounded");
      v.stateColor = 0xFFBEB840;
    } else {
      v.state = I18n.m_118938_("alvidor.hud.body.state.stable");
      v.stateColor = 0xFFA8B774;
    }
  }

  /** The lowest natural-hp share across all limbs, in 0..100; an amputated
   *  limb reads zero. */
  private static int worstLimb(LimbHealthData l) {
    int worst = 100;
    for (LimbType lt : LimbType.values()) {
      // An amputated limb ends the scan at once with 0.
      if (l.isAmputated(lt)) return 0;
      // Max hp is floored at 1 to keep the division defined, and the share is clamped to 0..1.
      // Example: 18 of 30 hp gives 60.
      float max = Math.max(1f, l.getMaxHp(lt));
      int pct = Math.round(Math.max(0f, Math.min(1f, l.getNaturalHp(lt) / max)) * 100f);
      worst = Math.min(worst, pct);
    }
    return worst;
  }

  /** The faction line's colour from the faction's formatting code (0xFFRRGGBB). */
  private static int factionRgb(FactionId fid) {
    String code = fid.color();
    // The code's second character is the formatting letter; a null or too-short code falls back to
    // 'f'. An unknown letter, or a formatting code with no colour, falls back to 0xD8C070. The
    // result is forced opaque.
    char c = (code != null && code.length() >= 2) ? code.charAt(1) : 'f';
    ChatFormatting fmt = ChatFormatting.m_126645_(c);
    Integer rgb = fmt != null ? fmt.m_126665_() : null;
    return 0xFF000000 | (rgb != null ? rgb : 0xD8C070);
  }

  // ========================================================== race stand

  /** Is this a race stand in the race limbo? The M3098 is never one. */
  private static boolean isRaceStand(Minecraft mc, KenshiMobBase mob) {
    // This only applies inside the race limbo dimension. castCard is checked first, so a named
    // cast subject never reaches the race card.
    return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)
        && !(mob instanceof M3098Entity)
        && KenshiRace.of(mob.displayProfile()) != null;
  }

  /** The limbo cast card for a custom-named mob in the race limbo, or null when
   *  there is none. The M3098 never gets one. */
  private static LimboCast.Card castCard(Minecraft mc, KenshiMobBase mob) {
    if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)) return null;
    if (mob instanceof M3098Entity) return null;
    // Only custom-named mobs can have a cast card, and the lookup uses that name's text.
    if (!mob.m_8077_()) return null;
    return LimboCast.cardOf(mob.m_7770_().getString());
  }

  // ======================================================== cast card

  /** The cast card: the creator's name, title and roles, or the sub-source's name
   *  and tier, in a framed box at the top left. */
  private static void renderCastCard(Minecraft mc, GuiGraphics g,
      LimboCast.Card card) {
    List<Component> rows = new java.util.ArrayList<>();
    // The card is at least 200 wide and grows to the widest row plus 10.
    int textW = 200;
    Component title;
    if (card.creator() != null) {
      var c = card.creator();
      title = Component.m_237113_(c.name());
      rows.add(Component.m_237113_(c.title())
          .m_130938_(s -> s.m_178520_(0xFFB8923E)));
      rows.add(Component.m_237115_("alvidor.limbo.card.role")
          .m_130946_(":"));
      for (String r : c.role())
        rows.add(Component.m_237113_("• " + r));
    } else {
      title = Component.m_237113_(card.sub().name());
      rows.add(Component.m_237110_(
          "alvidor.limbo.card.tier", card.sub().tier()).m_130938_(s -> s.m_178520_(0xFFB8923E)));
      rows.add(Component.m_237115_("alvidor.limbo.card.sub"));
    }
    int w = textW;
    for (Component r : rows) w = Math.max(w, mc.f_91062_.m_92852_(r) + 10);
    // 4 padding, then 10 each for the title and every row, then 4 padding; three rows give 48.
    int h = 4 + (rows.size() + 1) * 10 + 4;
    // top-left corner
    int x = MARGIN, y = MARGIN;
    // Reported on every draw so the HUD editor knows the card's bounds; all layouts share this id.
    HudPos.reportRect("npc_info_hud", x, y, w, h);
    HudArt.scrim(g, x, y, w, h, false);
    g.m_280509_(x, y + 1, x + 2, y + h - 1, 0xFFB8923E); // the frame bar
    Ui.textLit(g, title, x + MARGIN - 1, y + MARGIN - 3, 0xFFF0E4D4);
    int ty = y + MARGIN - 3 + 10;
    for (var r : rows) {
      Ui.textLit(g, r, x + MARGIN - 1, ty, 0xFFF0E4D4);
      ty += 10;
    }
  }

  private static void renderRaceCard(Minecraft mc, GuiGraphics g, int sh,
      KenshiMobBase mob) {
    KenshiRace race = KenshiRace.of(mob.displayProfile());
    RaceProfile profile = mob.displayProfile();
    List<Component> rows = new java.util.ArrayList<>();
    // the body: chest and arm hp, and armour
    LimbHealthData limbs = race != null ? race.defaultLimbs() : null;
    // Chest and right-arm max hp from the race defaults, truncated to whole numbers.
    if (limbs != null) rows.add(Component.m_237110_(
        "alvidor.card.race_body",
        (int) limbs.getMaxHp(LimbType.CHEST),
        (int) limbs.getMaxHp(LimbType.RIGHT_ARM),
        (int) profile.armor()));
    // what it learns faster or slower, and which slots it can wear
    MutableComponent up = Component
        .m_237115_("alvidor.card.race_xp").m_130946_(" ");
    boolean any = false;
    for (KenshiSkill sk : KenshiSkill.values()) {
      float m = profile.xpMult(sk);
      // Multipliers within 0.001 of 1 are left out. If every one is, a single "none" row replaces
      // the list.
      if (Math.abs(m - 1f) < 0.001f) continue;
      if (any) up.m_130946_("  ");
      any = true;
      int mark = m > 1f ? 0xFFA8B774 : 0xFFE06A52;
      // Green above 1, red below. Whatever the locale gives, the decimal point becomes a comma:
      // 1.25 shows as ×1,25.
      up.m_7220_(Component
          .m_237113_(I18n.m_118938_(sk.abbrKey()) + " ×" + String.format("%.2f", m).replace('.', ','))
          .m_130938_(s -> s.m_178520_(mark)));
    }
    rows.add(any ? up : Component.m_237115_("alvidor.hud.race.xp_none"));
    MutableComponent wear = Component
        .m_237115_("alvidor.card.race_wear").m_130946_(" ");
    for (EquipmentSlot e : new EquipmentSlot[] {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST,
        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
      // a slot the race cannot wear is greyed and struck through
      boolean ok = profile.allowsSlot(e);
      wear.m_7220_(Component
          .m_237115_("alvidor.hud.race.slot." + e.m_20751_())
          .m_130938_(s -> s.m_178520_(ok ? 0xFFF0E4D4 : 0xFF8A7A62).m_178522_(!ok)))
          .m_130946_(" ");
    }
    rows.add(wear);
    // its traits, read off the profile's own flags
    for (String t : raceTraits(profile))
      rows.add(Component.m_237113_("• " + t));
    // The player's current race, if the cache holds one, for comparison.
    KenshiRace cur = LocalRaceCache.current();
    if (cur != null) rows.add(Component.m_237110_(
        "alvidor.card.race_now", I18n.m_118938_(cur.profile().nameKey())));

    Component title = race != null
        ? Component.m_237115_(profile.nameKey())
        : mob.m_7755_();
    int w = CARD_W;
    for (Component r : rows) w = Math.max(w, mc.f_91062_.m_92852_(r) + 10);
    // 16 more than the cast card, to leave room for the key-hint line under the rows.
    int h = 4 + (rows.size() + 1) * 10 + 16;
    int x = MARGIN, y = MARGIN;
    HudPos.reportRect("npc_info_hud", x, y, w, h);
    HudArt.scrim(g, x, y, w, h, false);
    g.m_280509_(x, y + 1, x + 2, y + h - 1, 0xFFB8923E);
    Ui.textLit(g, title, x + MARGIN - 1, y + MARGIN - 3, 0xFFF0E4D4);
    int ty = y + MARGIN - 3 + 10;
    for (var r : rows) { Ui.textLit(g, r, x + MARGIN - 1, ty, 0xFFF0E4D4); ty += 10; }
    // the prompt to try this body
    KeyHint.draw(g, x + MARGIN - 1, ty + 2,
        java.util.List.of(KeyHint.p(KeyHint.interact(), "alvidor.hint.try_body")),
        0xFFF0E4D4, true);
  }

  /** A race card's trait rows, read off the profile: robot and hive traits and a
   *  bleed multiplier that differs from 1. */
  private static List<String> raceTraits(RaceProfile profile) {
    List<String> out = new java.util.ArrayList<>();
    if (profile.isRobot()) {
      out.add(I18n.m_118938_("alvidor.hud.race.trait.repair_only"));
      out.add(I18n.m_118938_("alvidor.hud.race.trait.sinks"));
      out.add(I18n.m_118938_("alvidor.hud.race.trait.no_fire"));
    }
    if (profile.isHive()) {
      out.add(I18n.m_118938_("alvidor.hud.race.trait.no_acid"));
      out.add(I18n.m_118938_("alvidor.hud.race.trait.food_safe"));
    }
    float bm = profile.bleedMult();
    // Same 0.001 tolerance as the xp row; 1.5 shows as 1,50.
    if (Math.abs(bm - 1f) > 0.001f)
      out.add(I18n.m_118938_("alvidor.hud.race.trait.bleed",
          I18n.m_118938_(fluidKey(profile)), String.format("%.2f", bm).replace(".", ",")));
    return out;
  }

  /** Which fluid leaks out of this body. */
  private static String fluidKey(RaceProfile profile) {
    if (profile.isRobot()) return "alvidor.hud.race.fluid.oil";
    if (profile.isHive()) return "alvidor.hud.race.fluid.ichor";
    return "alvidor.hud.race.fluid.blood";
  }

  /** A placeholder card for the HUD editor, shown when nothing is targeted so the
   *  card can still be placed. */
  private static void renderPreview(Minecraft mc, GuiGraphics g, int sh) {
    // Only reached while the editor is active, so drawCard always draws the full layout for it.
    BodyView v = new BodyView();
    v.limbs = LimbHealthData.standard();
    v.name = I18n.m_118938_("alvidor.hud.npc.preview_name");
    v.faction = I18n.m_118938_("alvidor.hud.body.preview_faction");
    v.factionColor = 0xFFDFDFDF;
    v.activity = I18n.m_118938_("alvidor.role.patrol");
    v.state = I18n.m_118938_("alvidor.hud.body.state.stable");
    v.stateColor = 0xFFA8B774;
    v.threat = I18n.m_118938_("alvidor.hud.npc.threat.even");
    v.threatColor = 0xFFBEB840;
    drawCard(g, sh, v, java.util.List.of(), false);
  }

  /** Draws the target card: the body ring on the left, the text rows to its right.
   *  With the minimal setting only the name and faction are drawn. */
  private static void drawCard(GuiGraphics g, int sh, BodyView v,
      List<KeyHint.Pair> hints, boolean alt) {
    Minecraft mc = Minecraft.m_91087_();
    // The width is recomputed from the window in HUD-scaled units; only sh comes from the caller.
    // The left edge sits at the centre plus a sixth: on a 480-wide HUD, x is 320.
    int sw = Math.round(mc.m_91268_().m_85445_() / HudScale.f());
    Font font = mc.f_91062_;
    // Setting 1 is minimal, except in the HUD editor, which always gets the full card.
    if (KenshiClientConfig.hudTarget == 1 && !HudEditContext.active()) {
      // minimal: just the name and the faction
      int x = sw / 2 + sw / 6, y = sh / 2 - 9;
      Ui.textLit(g, v.name, x, y, 0xFFF0E4D4);
      if (v.faction != null) Ui.textLit(g, v.faction, x, y + 10, v.factionColor);
      HudPos.reportRect("npc_info_hud", x, y,
          Math.max(font.m_92895_(v.name), v.faction == null ? 0 : font.m_92895_(v.faction)), 20);
      return;
    }
    int m = 48; // the body ring's square edge, and the inset of the text block
    // One line for the name, plus one each for the faction, a non-empty state and the threat, plus
    // the extra rows.
    int rows = 1 + (v.faction != null ? 1 : 0) + (v.state != null && !v.state.isEmpty() ? 1 : 0)
        + (v.threat != null ? 1 : 0) + v.rows.size();
    // The faction width gets 9 extra for the sigil drawn before it.
    int tw = Math.max(font.m_92895_(v.name),
        Math.max(font.m_92895_(v.faction == null ? "" : v.faction) + 9,
        Math.max(v.threat == null ? 0 : font.m_92895_(v.threat),
        v.state == null ? 0 : font.m_92895_(v.state))));
    for (Object[] r : v.rows) tw = Math.max(tw, font.m_92895_((String) r[0]));
    int h = m;
    int x = sw / 2 + sw / 6, y = sh / 2 - h / 2;
    // Ring edge, a 6 gap, the widest text, then 8 padding.
    int w = m + 6 + tw + 8;
    HudPos.reportRect("npc_info_hud", x, y, w, h);
    // the scrim sits behind the text block, starting under the ring's centre
    int th = rows * 10 + 6, tyTop = y + (h - th) / 2;
    HudArt.scrim(g, x + m / 2, tyTop, w - m / 2, th, false);
    BodyPanel.ring(g, x + m / 2, y + m / 2, v, false, System.currentTimeMillis());
    int tx = x + m + 4, ty = tyTop + 3;
    Ui.textLit(g, v.name, tx, ty, 0xFFF0E4D4);
    // The dark fill, one pixel lower and to the right, is the shadow under the gold rule.
    g.m_280509_(tx, ty + 9, tx + 26, ty + 10, 0xFF3E240C);
    g.m_280509_(tx - 1, ty + 8, tx + 25, ty + 9, 0xFFB8923E); // the rule under the name
    if (v.faction != null) {
      ty += 10;
      // Rows r from -2 to 2 are 1, 3, 5, 3 and 1 pixels wide, centred on tx + 2, which makes a
      // 5-pixel diamond.
      for (int r = -2; r <= 2; r++) // diamond sigil in the faction colour
        g.m_280509_(tx - (2 - Math.abs(r)) + 2, ty + 3 + r,
               tx + (2 - Math.abs(r)) + 3, ty + 4 + r, v.factionColor);
      Ui.textLit(g, v.faction, tx + 9, ty, v.factionColor);
    }
    if (v.state != null && !v.state.isEmpty()) { ty += 10; Ui.textLit(g, v.state, tx, ty, v.stateColor); }
    if (v.threat != null) { ty += 10; Ui.textLit(g, v.threat, tx, ty, v.threatColor); }
    // Each extra row must hold a String and an Integer colour; anything else fails the casts here
    // and in the width loop.
    for (Object[] r : v.rows) { ty += 10; Ui.textLit(g, (String) r[0], tx, ty, (Integer) r[1]); }
  }

  // ====================================================== player pane

  /** Another player's card, drawn from the synced {@link ClientPlayerCards} data;
   *  the pose tracker decides down and crawling. */
  private static BodyView buildPlayerView(Minecraft mc, Player p) {
    ClientPlayerCards.Card c =
        ClientPlayerCards.get(p.m_20148_());
    BodyView v = new BodyView();
    // Pending until both the card and its limbs have arrived; state and bleed are only read from a
    // complete card.
    v.dataPending = c == null || c.limbs() == null;
    v.limbs = v.dataPending ? null : c.limbs();
    v.robot = c != null && c.robot();
    v.hive = c != null && c.hive();
    v.name = p.m_7755_().getString();
    v.faction = PlayerFactionNamesState.nameOf(p.m_20148_(), "-");
    // The card's colour is masked to RGB and forced opaque; without a card, a neutral colour is
    // used.
    v.factionColor = c != null ? (0xFF000000 | (c.factionColor() & 0xFFFFFF)) : 0xFFD9CCB4;
    // raceKey is only read when there is a card, and it must not be null; an empty key reads as
    // unknown.
    v.race = c != null && !c.raceKey().isEmpty()
        ? I18n.m_118938_(c.raceKey())
        : I18n.m_118938_("alvidor.hud.body.race_unknown");
    UUID id = p.m_20148_();
    boolean down = ClientKoPoseTracker.isDown(id);
    v.down = down;
    if (v.dataPending) {
      v.state = "-"; v.stateColor = 0xFF8A7A62; // arriving — a dash holds the space
    } else {
      v.bleedLevel = PlayerLimbHud.bleedLevel(c.limbs().getTotalBleedRate());
      fillBodyState(v, c.limbs(), down,
          ClientKoPoseTracker.isCrawl(id), p.m_5803_());
    }
    if (!v.dataPending) {
      v.hunger = c.hunger();
    }
    // the threat read over melee attack, melee defence and toughness
    if (c != null) {
      // Integer average, truncated: 11, 12 and 12 give 11, which is weak. Same cut-offs as
      // threatLabel: below 12 weak, below 28 even, below 50 strong, otherwise deadly.
      int avg = (skillOf(c, KenshiSkill.MELEE_ATTACK)
          + skillOf(c, KenshiSkill.MELEE_DEFENCE)
          + skillOf(c, KenshiSkill.TOUGHNESS)) / 3;
      v.threat = I18n.m_118938_(avg < 12 ? "alvidor.hud.npc.threat.weak"
          : avg < 28 ? "alvidor.hud.npc.threat.even"
          : avg < 50 ? "alvidor.hud.npc.threat.strong"
          : "alvidor.hud.npc.threat.deadly");
      v.threatColor = avg < 12 ? 0xFFA8B774 : avg < 28 ? 0xFFBEB840 : avg < 50 ? 0xFFBEB840 : 0xFFE06A52;
    }
    if (c != null) {
      for (int i = 0; i < BodyView.CORE.length; i++)
        v.coreSkills[i] = skillOf(c, BodyView.CORE[i]);

      // Copies index for index, so the card's skill array must follow BodyView.FULL order and be
      // at least that long.
      for (int i = 0; i < BodyView.FULL.length; i++)
        v.fullSkills[i] = c.skills()[i];

    }
    return v;
  }

  private static int skillOf(ClientPlayerCards.Card c, KenshiSkill s) {
    // An unknown skill or a missing card reads 0.
    if (c == null) return 0;
    for (int i = 0; i < BodyView.FULL.length; i++)
      if (BodyView.FULL[i] == s) return c.skills()[i];
    return 0;
  }

  /** The steady-aim player scout (mirrors {@link #scoutTarget}): a looked-at other
   *  player inside the aim cone, gated on line of sight. Crouching extends the
   *  reach and widens the cone. */
  @Nullable
  private static Player playerTarget(Minecraft mc) {
    LocalPlayer self = mc.f_91074_;
    if (self == null || mc.f_91073_ == null) return null;
    // a player directly under the crosshair needs no cone or line-of-sight check
    if (mc.f_91076_ instanceof Player h
        && h != self && h.m_6084_() && !h.m_5833_()) return h;
    boolean crouch = self.m_6047_();
    double dist = crouch ? SCOUT_DIST_CROUCH : SCOUT_DIST;
    double cone = crouch ? AIM_CONE_CROUCH : AIM_CONE;
    Vec3 eye = self.m_146892_();
    Vec3 look = self.m_20154_();
    Player best = null;
    double bestScore = -1;
    // only the players the client level knows, no entity search needed
    for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
      if (p == self || !p.m_6084_() || p.m_5833_()) continue;
      Vec3 to =
          p.m_20191_().m_82399_().m_82546_(eye);
      double len = to.m_82553_();
      if (len < 1e-3 || len > dist) continue;
      double dot = to.m_82490_(1.0 / len).m_82526_(look);
      if (dot < cone) continue;
      // Same score as the mob scout: standing, a player 24 blocks out loses 24 / 1920 = 0.0125.
      double score = dot - len / (dist * 40.0);
      if (score > bestScore) { bestScore = score; best = p; }
    }
    return (best != null && hasLineOfSight(mc, self, eye, best)) ? best : null;
  }

  /** The steady-aim scout: a looked-at Kenshi body inside the aim cone, gated on line
   *  of sight (no reading through walls). Crouching extends the reach and widens the
   *  cone. The result is cached for {@link #SCOUT_REFRESH_MS}. */
  private static KenshiMobBase scoutTarget(Minecraft mc) {
    long now = System.currentTimeMillis();
    // Within the window, a cached null or a cached living mob is returned as is.
    if (now - scoutCacheAtMs < SCOUT_REFRESH_MS) {
      KenshiMobBase c = scoutCache;
      // a dead or removed cached mob triggers a fresh scan instead
      if (c == null || (c.m_6084_() && !c.m_213877_())) return c;
    }
    scoutCacheAtMs = now;
    scoutCache = scoutTargetUncached(mc);
    return scoutCache;
  }

  private static KenshiMobBase scoutTargetUncached(Minecraft mc) {
    LocalPlayer p = mc.f_91074_;
    if (p == null || mc.f_91073_ == null) return null;
    boolean crouch = p.m_6047_();
    double dist = crouch ? SCOUT_DIST_CROUCH : SCOUT_DIST;
    double cone = crouch ? AIM_CONE_CROUCH : AIM_CONE;
    Vec3 eye = p.m_146892_();
    Vec3 look = p.m_20154_();
    KenshiMobBase best = null;
    double bestScore = -1;
    // Only living mobs inside a box of reach radius are scanned. Reach and cone are cheap checks,
    // so line of sight is only traced after both pass.
    for (KenshiMobBase km : mc.f_91073_.m_6443_(KenshiMobBase.class,
        p.m_20191_().m_82400_(dist), LivingEntity::m_6084_)) {
      Vec3 to = km.m_20191_().m_82399_().m_82546_(eye);
      double len = to.m_82553_();
      if (len < 1e-3 || len > dist) continue;
      double dot = to.m_82490_(1.0 / len).m_82526_(look);
      if (dot < cone) continue;
      if (!hasLineOfSight(mc, p, eye, km)) continue;
      // Standing, the distance term runs from 0 to 48 / 1920 = 0.025, wider than the cone's 0.0015
      // spread of dot.
      double score = dot - len / (dist * 40.0); // prefer well-aimed, then near
      if (score > bestScore) { bestScore = score; best = km; }
    }
    // hysteresis: the cone is narrow, so a target that just slipped out of it is
    // held for a moment instead of blinking
    if (best != null) {
      lastScoutId = best.m_20148_();
      scoutHoldUntilMs = System.currentTimeMillis() + SCOUT_HOLD_MS;
    } else if (lastScoutId != null && System.currentTimeMillis() < scoutHoldUntilMs) {
      // The held target is looked up by UUID among living mobs within reach. It must still be in
      // line of sight, but it need not be in the cone.
      for (KenshiMobBase km : mc.f_91073_.m_6443_(KenshiMobBase.class,
          p.m_20191_().m_82400_(dist), LivingEntity::m_6084_)) {
        if (!km.m_20148_().equals(lastScoutId)) continue;
        if (hasLineOfSight(mc, p, eye, km)) best = km;
        break;
      }
      if (best == null) lastScoutId = null; // gone or covered: the grace ends
    } else {
      lastScoutId = null;
    }
    return best;
  }

  /** A ray from the eye to the target's centre, stopping on blocks — no reading
   *  through walls. */
  private static boolean hasLineOfSight(Minecraft mc, Player p,
      Vec3 eye, Entity km) {
    // Collision shapes stop the ray, fluids do not. The client level must be set, as both callers
    // check.
    BlockHitResult clip = mc.f_91073_.m_45547_(new ClipContext(eye,
        km.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, p));
    return clip.m_6662_() != HitResult.Type.BLOCK;
  }

  /** The assassination chance hint for sneaking up on a mob, as a percentage, or
   *  null when none applies: only while sneaking, not in creative or spectator, and
   *  only against a mob that is not down, asleep, engaged or facing and seeing you. */
  public static String koHint(Minecraft mc, KenshiMobBase mob) {
    // Creative and spectator strikers get no hint, and neither does one who is not sneaking.
    if (mc.f_91074_ == null || mc.f_91074_.m_7500_()
        || mc.f_91074_.m_5833_()) return null;
    if (!mc.f_91074_.m_6144_()) return null;
    if (mob.isDown() || mob.m_5803_() || mob.isEngaged()) return null;
    Vec3 toPlayer = mc.f_91074_.m_20182_().m_82546_(mob.m_20182_());
    // A zero offset cannot be normalised, so a player standing at the mob's position gets no hint.
    if (toPlayer.m_82556_() < 0.0001) return null;
    // a mob facing the player and able to see them shows no chance
    boolean seen = mob.m_20156_().m_82526_(toPlayer.m_82541_()) > 0.3
        && mob.m_142582_(mc.f_91074_);
    if (seen) return null;
    int as = Skills.get(mc.f_91074_, KenshiSkill.ASSASSINATION);
    int perc = mob.clientSkillLevel(KenshiSkill.PERCEPTION);
    float chance = SkillFacts.assassinationChance(as, perc);
    // Rounded to a whole percent: 0.456 shows as 46%.
    return Math.round(chance * 100f) + "%";
  }

  /** The same hint against another player: the chance uses the target's Perception
   *  from its synced card, and null is returned until that card has arrived. */
  public static String koHint(Minecraft mc, Player target) {
    // Self, and creative or spectator on either side, get no hint; a sleeping target gets none
    // either.
    if (mc.f_91074_ == null || target == mc.f_91074_
        || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()
        || target.m_7500_() || target.m_5833_()) return null;
    if (!mc.f_91074_.m_6144_() || target.m_5803_()) return null;
    Vec3 toStriker =
        mc.f_91074_.m_20182_().m_82546_(target.m_20182_());
    Vec3 flat =
        new Vec3(toStriker.f_82479_, 0, toStriker.f_82481_);
    if (flat.m_82556_() < 0.0001) return null;
    // Facing comes from yaw alone and is flattened, so pitch does not matter. Seen means within
    // about 56.6 degrees (cosine 0.55), narrower than the mob check.
    double yaw = Math.toRadians(target.m_146908_());
    Vec3 facing =
        new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    boolean seen = facing.m_82526_(flat.m_82541_()) > 0.55
        && target.m_142582_(mc.f_91074_);
    if (seen) return null;
    // Requests a refresh on every call; the result is null until the card arrives.
    ClientPlayerCards.requestIfStale(target.m_20148_());
    ClientPlayerCards.Card c =
        ClientPlayerCards.get(target.m_20148_());
    if (c == null) return null;
    int perc = 0;
    // Perception is found by its place in SkillPanels.FULL, bounded by the card's array length; if
    // it is missing, it reads 0.
    for (int i = 0; i < SkillPanels.FULL.length
        && i < c.skills().length; i++)
      if (SkillPanels.FULL[i]
          == KenshiSkill.PERCEPTION) perc = c.skills()[i];
    int as = Skills.get(mc.f_91074_, KenshiSkill.ASSASSINATION);
    float chance = SkillFacts.assassinationChance(as, perc);
    return Math.round(chance * 100f) + "%";
  }

  /** The threat read: the average of melee attack, melee defence and toughness,
   *  bucketed into four words. */
  private static int threatAvg(KenshiMobBase mob) {
    // Integer division truncates: 10, 20 and 31 give 20.
    return (mob.clientSkillLevel(KenshiSkill.MELEE_ATTACK)
        + mob.clientSkillLevel(KenshiSkill.MELEE_DEFENCE)
        + mob.clientSkillLevel(KenshiSkill.TOUGHNESS)) / 3;
  }

  private static String threatLabel(KenshiMobBase mob) {
    int avg = threatAvg(mob);
    return I18n.m_118938_(avg < 12 ? "alvidor.hud.npc.threat.weak"
        : avg < 28 ? "alvidor.hud.npc.threat.even"
        : avg < 50 ? "alvidor.hud.npc.threat.strong"
        : "alvidor.hud.npc.threat.deadly");
  }

  private static int threatColor(KenshiMobBase mob) {
    int avg = threatAvg(mob);
    // Strong and even share the same yellow.
    return avg < 12 ? 0xFFA8B774 : avg < 28 ? 0xFFBEB840 : avg < 50 ? 0xFFBEB840 : 0xFFE06A52;
  }

  private static String taskLabel(BehaviorRole role) {
    return switch (role) {
      case PATROL   -> I18n.m_118938_("alvidor.role.patrol");
      case GUARD    -> I18n.m_118938_("alvidor.role.guard");
      case CITIZEN  -> I18n.m_118938_("alvidor.role.citizen");
      case TRADER   -> I18n.m_118938_("alvidor.role.trader");
      case WANDERER -> I18n.m_118938_("alvidor.role.wanderer");
      case BANDIT   -> I18n.m_118938_("alvidor.role.bandit");
      case RECRUIT  -> I18n.m_118938_("alvidor.role.recruit");
      case SOLDIER  -> I18n.m_118938_("alvidor.role.soldier");
      // Any role not listed reads as a dash.
      default       -> "-";
    };
  }
}
