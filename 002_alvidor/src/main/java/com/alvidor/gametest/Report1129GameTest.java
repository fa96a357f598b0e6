/*
 * Runs in-world game tests on crime handling, cage and pole imprisonment, speech timing,
 * remembered talk, treaty checks and the back slot after a player clone. The crime tests build a
 * rig through LawBaseGameTest with one statute from LawTemplates, run one hurt or death event, and
 * assert whether the rig reports wanted. Each victim case has a control case with the guard as
 * victim, so a failing pair points at the rig rather than at the victim check. The other tests
 * place a cage or pole block, spawn mobs or fake players, act, then remove what they made before
 * asserting.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.BoundHands;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.Shackles;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobSpeech;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.law.LawTemplates;
import com.alvidor.law.Statute;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;
import com.alvidor.production.BackSlot;
import com.alvidor.production.BackpackEvents;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.talk.TalkEars;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Случаи из отчёта 1129.
 *
 * <p>Контрольные тесты проверяют, что стенд вообще воспроизводит закон:
 * если контроль падает вместе со случаем - ломается стенд, а не фикс.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class Report1129GameTest {
  /**
   * Structure template name passed to every test annotation in this class.
   */
  private static final String PLATFORM = "gametest_platform";
  /**
   * Y coordinate shared by cow and place, so spawned cows and cage blocks sit on the same floor
   * level.
   */
  private static final int FLOOR = 2;

  /**
   * Keeps the base rig together with the statute enacted on it, so cleanup can hand both back to
   * LawBaseGameTest.
   */
  private record Rig(LawBaseGameTest.Rig r, Statute st) {}

  /**
   * The base rig is built first, in OPEN PvP mode, because enacting template t needs that rig as
   * an argument.
   */
  private static Rig rig(GameTestHelper h, LawTemplates t) {
    LawBaseGameTest.Rig r = LawBaseGameTest.rig(h, PvpConfig.Mode.OPEN);
    return new Rig(r, LawBaseGameTest.law(h, r, t));
  }

  /**
   * Discards each extra entity, skipping nulls, then tears down the base rig and its statute.
   */
  private static void cleanup(GameTestHelper h, Rig r, Entity... extra) {
    for (Entity e : extra) {
      if (e != null) {
        e.m_146870_();
      }
    }
    LawBaseGameTest.cleanup(h, r.r, r.st);
  }

  /**
   * Spawns a cow at column (x, z) on the floor; the +0.5 offsets centre it in the block, so x=7,
   * z=5 puts it at the middle of that cell.
   */
  private static Cow cow(GameTestHelper h, int x, int z) {
    Cow c = EntityType.f_20557_.m_20615_(h.m_177100_());
    BlockPos p = h.m_177449_(new BlockPos(x, FLOOR, z));
    c.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
    h.m_177100_().m_7967_(c);
    return c;
  }

  /**
   * Wanted status comes entirely from the base rig; this wrapper only unpacks the pair.
   */
  private static boolean wanted(ServerLevel level, Rig r) {
    return LawBaseGameTest.wanted(level, r.r);
  }

  /**
   * Runs act, asserts that the wanted state equals expectWanted with message why, and cleans up in
   * finally. If the assertion throws, the helper call after finally is skipped, but the rig and
   * the extras are still removed.
   */
  private static void later(GameTestHelper h, Rig r,
                            Runnable act, boolean expectWanted,
                            String why, Entity... extra) {
    h.m_177306_(10L, () -> {
      try {
        act.run();
        h.m_246336_(
          wanted(h.m_177100_(), r) == expectWanted, why);
      } finally {
        cleanup(h, r, extra);
      }
      h.m_177412_();
    });
  }

  // ═══ Правонарушения ═══

  /** Контроль: удар по стражнику — нападение. Без него случай ниже бессмыслен. */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129ControlHitGuardIsAssault(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    Rig r = rig(h, LawTemplates.ASSAULT);
    // Victim is the guard, and the damage source is built from the rig's stranger with amount 1;
    // the test expects the stranger to become wanted.
    later(h, r, () -> com.alvidor.crime.CrimeHandler.onHurt(
        new LivingHurtEvent(r.r.guard(), level.m_269111_().m_269075_(
          r.r.stranger()), 1f)), true,
      "контроль: удар по стражнику не дал розыска - стенд "
        + "не воспроизводит закон");
  }

  /** Удар по корове — не нападение. */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129HitCowIsNotAssault(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    Rig r = rig(h, LawTemplates.ASSAULT);
    // The cow goes in as an extra, so later discards it whether the assertion passes or fails.
    Cow c = cow(h, 7, 5);
    later(h, r, () -> com.alvidor.crime.CrimeHandler.onHurt(
        new LivingHurtEvent(c, level.m_269111_().m_269075_(
          r.r.stranger()), 1f)), false,
      "удар по корове засчитан нападением: чужак в розыске",
      c);
  }

  /** Убитая корова — не убийство. */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129KillCowIsNotMurder(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    Rig r = rig(h, LawTemplates.MURDER);
    Cow c = cow(h, 7, 5);
    // Same death path and source as the guard control below; only the victim differs, so the two
    // tests isolate the victim check.
    later(h, r, () -> com.alvidor.crime.CrimeHandler.onDeath(
        new LivingDeathEvent(c, level.m_269111_().m_269075_(
          r.r.stranger()))), false,
      "убитая корова засчитана убийством: чужак в розыске",
      c);
  }

  /** Контроль: убийство стражника — убийство. */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129ControlKillGuardIsMurder(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    Rig r = rig(h, LawTemplates.MURDER);
    later(h, r, () -> com.alvidor.crime.CrimeHandler.onDeath(
        new LivingDeathEvent(r.r.guard(), level.m_269111_().m_269075_(
          r.r.stranger()))), true,
      "контроль: убийство стражника не дало розыска - стенд "
        + "не воспроизводит закон");
  }

  // ═══ Клетка ═══

  private static CageBlockEntity place(GameTestHelper h, net.minecraft.world.level.block.Block block) {
    // Sets the block's default state at (2, FLOOR, 2) and requires a CageBlockEntity there; the
    // pole test relies on PRISONER_POLE also producing one.
    BlockPos pos = h.m_177449_(new BlockPos(2, FLOOR, 2));
    h.m_177100_().m_46597_(pos, block.m_49966_());
    h.m_246336_(h.m_177100_().m_7702_(pos) instanceof CageBlockEntity,
      "клетка не поставилась");
    return (CageBlockEntity) h.m_177100_().m_7702_(pos);
  }

  /**
   * Срок истёк, пока игрок не в сети: клетка должна по-прежнему держать его,
   * а не забыть, никого не выпустив наружу.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129CageKeepsOfflinePlayerPastSentence(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    CageBlockEntity cage = place(h, KenshiBlocks.CAGE.get());
    BlockPos cagePos = cage.m_58899_();
    // A fake player with a random UUID, so repeated runs never find an earlier prisoner entry.
    ServerPlayer p = net.minecraftforge.common.util.FakePlayerFactory.get(level,
      new com.mojang.authlib.GameProfile(UUID.randomUUID(), "r1129_cage"));
    p.m_6034_(cagePos.m_123341_() + 0.5, cagePos.m_123342_(),
      cagePos.m_123343_() + 0.5);
    // imprison must succeed before the cage is locked and the term is set.
    h.m_246336_(cage.imprison(p), "посадить не удалось");
    // Срок истекает сразу.
    cage.npcLock();
    cage.setJailUntil(level.m_46467_());
    // Shackle state is captured before the wait, so the failure message can show it before and
    // after.
    boolean shackled = Shackles.worn(p);
    h.m_177306_(30L, () -> {
      // Only the stored prisoner UUID decides the result; shackles and the imprisoned mark appear
      // in the message only.
      boolean kept = p.m_20148_().equals(cage.prisonerUuid());
      h.m_246336_(kept,
        "срок вышел, пока игрок не в сети: клетка забыла его, "
          + "а наружу никто не вывел (в кандалах " + shackled + " -> "
          + Shackles.worn(p) + ", метка плена "
          + CageBlockEntity.isImprisoned(p) + ")");
      h.m_177412_();
    });
  }

  /**
   * НПС в нокауте, посаженный в запертую клетку, не числится свободным телом,
   * и стражник не может его поднять.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129CagedDownedBodyIsNotFreeToLift(GameTestHelper h) {
    h.m_177100_();
    CageBlockEntity cage = place(h, KenshiBlocks.CAGE.get());
    var body = SettlementJailGameTest.human(h, 2, 2,
      FactionId.DUST_BANDITS);
    var guard = SettlementJailGameTest.human(h, 4, 2,
      FactionId.HOLY_NATION);
    var l = body.getLimbs();
    // Blood set 30 below the knockout threshold, so BodyRules should report the body as down.
    l.setBlood(l.bloodKoThreshold() - 30f);
    body.setLimbs(l);
    h.m_246336_(cage.imprison(body), "посадить не удалось");
    cage.npcLock();
    h.m_177306_(10L, () -> {
      boolean down = BodyRules.isDown(body);
      boolean free = CarrySystem.lyingFree(body);
      // lift is tried whatever lyingFree returned, so either result alone is enough to fail.
      boolean lifted = CarrySystem.lift(guard, body);
      // Both mobs are discarded before any assertion, so a failure leaves nothing in the world.
      body.m_146870_();
      guard.m_146870_();
      // The setup check is reported apart from the main check, so a body that is not down is not
      // read as a cage result.
      h.m_246336_(down, "обвязка: тело не в нокауте");
      h.m_277053_(free || lifted,
        "посаженный в запертую клетку числится свободным телом "
          + "(свободен: " + free + ", стражник поднял: " + lifted + ")");
      h.m_177412_();
    });
  }

  /**
   * Игрок, привязанный к столбу и в кандалах, может начать их взлом.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
  public static void report1129TiedPlayerCanStartPickingShackles(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    CageBlockEntity pole = place(h, KenshiBlocks.PRISONER_POLE.get());
    BlockPos polePos = pole.m_58899_();
    // This player is built directly rather than through the factory, passed to the level, set to
    // GameType.SURVIVAL, then moved 0.1 above the pole's base.
    ServerPlayer p = new net.minecraftforge.common.util.FakePlayer(level,
      new com.mojang.authlib.GameProfile(UUID.randomUUID(), "r1129_pole"));
    level.m_8834_(p);
    p.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
    p.m_6027_(polePos.m_123341_() + 0.5, polePos.m_123342_() + 0.1,
      polePos.m_123343_() + 0.5);
    // The pole is a CageBlockEntity, so the same imprison and npcLock sequence as the cage
    // applies.
    h.m_246336_(pole.imprison(p), "привязать не удалось");
    pole.npcLock();
    // Bound hands and shackles are read before the click, so the setup assertion reflects the
    // state the click met.
    boolean tied = BoundHands.bound(p);
    boolean shackled = GearEffects.shackled(p);
    // A main-hand right-click item event is posted on the Forge bus; the result is judged only by
    // a lockpick session keyed by the player's UUID.
    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
      new net.minecraftforge.event.entity.player.PlayerInteractEvent
        .RightClickItem(p, net.minecraft.world.InteractionHand.MAIN_HAND));
    boolean session;
    // Сессии взлома закрыты в LockpickHandler, читаем их через рефлексию.
    try {
      java.lang.reflect.Field f = com.alvidor.lock.LockpickHandler.class
          .getDeclaredField("SESSIONS");
      // SESSIONS is read as a static field, hence get(null); a missing field or failed access
      // fails the test through the RuntimeException.
      f.setAccessible(true);
      session = ((java.util.Map<?, ?>) f.get(null)).containsKey(p.m_20148_());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    // Release and removal come before the assertions, so a failing check still frees the pole and
    // drops the player.
    pole.release(null);
    level.m_143261_(p, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    h.m_246336_(tied && shackled, "обвязка: не привязан (" + tied
      + ") или без кандалов (" + shackled + ")");
    h.m_246336_(session, "привязанный к столбу не может начать взлом "
      + "кандалов: клик гасит BoundHands раньше взлома");
    h.m_177412_();
  }

  // ═══ Общее ═══

  /** Реплика пропадает и у моба с приостановленным ИИ. */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void report1129SpeechFadesWithoutAi(GameTestHelper h) {
    var m = SettlementJailGameTest.human(h, 3, 3, FactionId.HOLY_NATION);
    // AI is suspended with reason CAGED before speaking, so the line's expiry is tested for a mob
    // with suspended AI.
    m.suspendAi(AiSuspension.Reason.CAGED);
    m.sayFor(Component.m_237113_("r1129"), KenshiMobSpeech.Mood.NORMAL, 20);
    // Read at once, to prove the line appeared at all before judging its expiry.
    boolean shown = m.getSpeechText() != null;
    // The check comes after 40, double the 20 passed to sayFor, leaving slack for timing.
    h.m_177306_(40L, () -> {
      boolean still = m.getSpeechText() != null;
      m.m_146870_();
      h.m_246336_(shown, "обвязка: реплика не показалась");
      h.m_277053_(still,
        "у моба без ИИ реплика висит дольше своего срока");
      h.m_177412_();
    });
  }

  /**
   * Услышанные тема и фраза помнятся, лежат в переносимых данных игрока
   * и забываются по истечении срока.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
  public static void report1129TalkEarsRememberAndForget(GameTestHelper h) {
    var p = net.minecraftforge.common.util.FakePlayerFactory.get(h.m_177100_(),
      new com.mojang.authlib.GameProfile(UUID.randomUUID(), "r1129_ears"));
    long now = 1_000_000L;
    TalkEars.noteTopic(p, "k_test_topic", now);
    TalkEars.noteLine(p, 12345, now);
    h.m_246336_(TalkEars.heardTopic(p, "k_test_topic", now + 1000L),
      "тему забыли сразу");
    h.m_246336_(TalkEars.heardLine(p, 12345, now + 1000L),
      "фразу забыли сразу");
    // Сначала сохранность: если уши потеряются вовсе, тема тоже
    // «завянет», и проверка забывания пройдёт сама собой.
    h.m_246336_(p.getPersistentData().m_128469_("PlayerPersisted")
        .m_128441_("alvidor_talk_ears"), "уши не в переносимых данных игрока");
    h.m_277053_(TalkEars.heardTopic(p, "k_test_topic",
        now + 72000L),
      "тема не забылась через свой срок");
    h.m_177412_();
  }

  /**
   * Мир с Пыльными бандитами запрещён проверкой «ceiling», а со Святой
   * Нацией эта проверка его пропускает.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
  public static void report1129NoPeaceWithRaiders(GameTestHelper h) {
    var p = net.minecraftforge.common.util.FakePlayerFactory.get(h.m_177100_(),
      new com.mojang.authlib.GameProfile(UUID.randomUUID(), "r1129_peace"));
    // The proposing side in both peace checks is resolved from the fake player's UUID.
    PolityRef me = Polity.of(h.m_177100_(), p.m_20148_());
    List<Treaties.Check> bandits = Treaties.check(h.m_177100_(), me,
      PolityRef.npc(FactionId.DUST_BANDITS), Treaty.Type.PEACE);
    List<Treaties.Check> nation = Treaties.check(h.m_177100_(), me,
      PolityRef.npc(FactionId.HOLY_NATION), Treaty.Type.PEACE);
    // У бандитов проверка ceiling должна не пройти.
    boolean banditCeiling = bandits.stream().anyMatch(c ->
      c.key().equals("ceiling") && !c.ok());
    // У обычной державы та же проверка должна пройти.
    boolean nationCeiling = nation.stream().anyMatch(c ->
      c.key().equals("ceiling") && c.ok());
    // Each flag needs a check keyed ceiling with the required result; a list with no ceiling entry
    // fails both assertions.
    h.m_246336_(banditCeiling,
      "мир с Пыльными бандитами разрешён условием «готовы к договору»");
    h.m_246336_(nationCeiling,
      "мир со Святой Нацией запрещён условием «готовы к договору» - "
        + "сломали обычную державу");
    h.m_177412_();
  }

  /**
   * После клонирования игрока слот спины в окне инвентаря и «надетое» —
   * один и тот же контейнер.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
  public static void report1129BackSlotSameContainerAfterRespawn(GameTestHelper h) {
    var level = h.m_177100_();
    var prof = new com.mojang.authlib.GameProfile(UUID.randomUUID(), "r1129_pack");
    // Both fake players share one profile and fill the old and new sides of the clone event; true
    // is passed as the death flag.
    ServerPlayer old = new net.minecraftforge.common.util.FakePlayer(level, prof);
    ServerPlayer neu = new net.minecraftforge.common.util.FakePlayer(level, prof);
    BackpackEvents.onClone(new net.minecraftforge.event.entity.player
      .PlayerEvent.Clone(neu, old, true));
    // The last entry of the new player's slot list is taken as the back slot.
    var back = neu.f_36095_.f_38839_.get(neu.f_36095_.f_38839_.size() - 1);
    // Reference comparison: the slot's container must be the very object BackSlot.container
    // returns, not an equal one.
    boolean same = back.f_40218_ == BackSlot.container(neu);
    // Положенное через слот окна должно читаться как надетое.
    back.m_5852_(new net.minecraft.world.item.ItemStack(
      KenshiItems.BACKPACKS.get(BackpackType.SMALL).get()));
    // Putting a small backpack through the slot must make Backpacks.worn return a non-empty stack.
    boolean wornAfterPut = !Backpacks.worn(neu).m_41619_();
    back.m_5852_(net.minecraft.world.item.ItemStack.f_41583_);
    // После того как вещь вынули, «надетое» тоже должно пропасть.
    boolean wornAfterTake = !Backpacks.worn(neu).m_41619_();
    // Both players are forgotten before asserting, so a failure leaves no back slot entry for
    // either profile.
    BackSlot.forget(neu);
    BackSlot.forget(old);
    // One combined assertion; the message lists all three flags, so a failure shows which step
    // broke.
    h.m_246336_(same && wornAfterPut && !wornAfterTake,
      "после смерти слот спины в окне и «надетое» - разные "
        + "контейнеры (один: " + same + "; надел через окно - "
        + "надет: " + wornAfterPut + "; снял через окно - всё ещё "
        + "надет: " + wornAfterTake + ")");
    h.m_177412_();
  }
}
