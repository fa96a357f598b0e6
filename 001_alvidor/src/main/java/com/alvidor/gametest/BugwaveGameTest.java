/*
 * Game tests that spawn human mobs on the shared platform and check three cases where mechanics
 * meet. A knocked-out body carried on a shoulder must ignore ordinary damage yet still die to
 * kill-type damage. A body that falls prone beside a two-block wall must end up with a box free of
 * blocks. isLitter must separate untagged items from freshly and long-ago tagged ones. Each test
 * builds its scene with human and knockOut, then checks state in later delayed steps and passes
 * only in the last one. Preconditions are asserted next to the real checks, so a green run cannot
 * come from a scene that never reproduced the case.
 */
package com.alvidor.gametest;

import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Сценарии, в которых сходятся сразу несколько механик: защита тела на плече,
 * лежачее тело у стены и отличие мусора от положенных вещей.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class BugwaveGameTest {

  private static final String PLATFORM = "gametest_platform";
  /**
   * Relative height used for every spawn and every wall block, so mobs and blocks share one layer.
   */
  private static final int FLOOR = 2;

  /**
   * Spawns a human at a test-relative block, centred on it, after asserting it was created; the
   * returned mob is already added to the level.
   */
  private static KenshiMobBase human(GameTestHelper helper, int x, int y, int z) {
    ServerLevel level = helper.m_177100_();
    KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
    helper.m_246336_(mob != null, "не удалось создать бойца — стенд не собрался");
    BlockPos abs = helper.m_177449_(new BlockPos(x, y, z));
    mob.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0f, 0f);
    // Runs spawn setup as a command spawn with no group data or tag, before the mob joins the
    // level.
    mob.m_6518_(level, level.m_6436_(abs), MobSpawnType.COMMAND,
        null, null);
    level.m_7967_(mob);
    return mob;
  }

  /** Опрокинуть тело: кровь опускается ниже порога нокаута. */
  private static void knockOut(KenshiMobBase mob) {
    LimbHealthData l = mob.getLimbs();
    // Blood is set 30 below the threshold, so it is clearly past it: a threshold of 100 leaves
    // blood at 70.
    l.setBlood(l.bloodKoThreshold() - 30);
    mob.setLimbs(l);
  }

  /**
   * Sums natural HP over every LimbType into one number, so a loss on any single limb lowers it.
   */
  private static float bodyHp(KenshiMobBase mob) {
    LimbHealthData l = mob.getLimbs();
    float total = 0;
    for (LimbType t : LimbType.values()) {
      total += l.getNaturalHp(t);
    }
    return total;
  }

  // ── Тело заносят на плечо. Потом его бьют. ────────────────────────────────
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
  public static void carriedIsProtectedButKillStillWorks(GameTestHelper helper) {
    KenshiMobBase carrier = human(helper, 2, FLOOR, 2);
    KenshiMobBase body = human(helper, 3, FLOOR, 2);
    KenshiMobBase control = human(helper, 5, FLOOR, 2);
    // Only the middle mob is knocked out; the carrier and the control stay conscious.
    knockOut(body);

    helper.m_177306_(30, () -> helper.m_246336_(
        CarrySystem.pickUp(carrier, body),
        "ПРЕДУСЛОВИЕ: тело обязано лечь на плечо"));

    helper.m_177306_(45, () -> {
      // Any non-negative carrier id is taken as proof that the body is on a shoulder.
      helper.m_246336_(body.getCarrierId() >= 0,
          "ПРЕДУСЛОВИЕ: тело на плече");

      // Обычный удар по телу на плече не должен снимать здоровье.
      float bodyBefore = bodyHp(body);
      body.m_6469_(body.m_269291_().m_269264_(), 20f);
      // The 0.01 margin absorbs float rounding in the summed HP, so only a real loss fails the
      // check.
      helper.m_246336_(bodyHp(body) >= bodyBefore - 0.01f,
          "обычный урон прошёл по ноше — защита не работает вовсе");

      // Тот же удар по свободному бойцу обязан пройти, иначе стенд ничего не мерит.
      float controlBefore = bodyHp(control);
      control.m_6469_(control.m_269291_().m_269264_(), 20f);
      // Without this control, a no-op damage call would also pass the protection check above.
      helper.m_246336_(bodyHp(control) < controlBefore - 0.01f,
          "ПРЕДУСЛОВИЕ: по обычному бойцу урон не прошёл — стенд мерит не то");
    });

    // Урон как от /kill обязан убить даже тело на плече.
    helper.m_177306_(80, () -> body.m_6469_(body.m_269291_().m_269341_(), Float.MAX_VALUE));

    helper.m_177306_(100, () -> {
      helper.m_277053_(body.m_6084_(),
          "ноша пережила /kill — тело на плече невозможно убрать ничем");
      helper.m_177412_();
    });
  }

  // ── Лежачее тело не остаётся внутри стены. ────────────────────────────────
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 300)
  public static void proneBodyDoesNotStayInsideWall(GameTestHelper helper) {
    ServerLevel level = helper.m_177100_();
    // Стена в два блока высотой; боец ставится вплотную к ней.
    BlockPos wall = helper.m_177449_(new BlockPos(4, FLOOR, 4));
    level.m_7731_(wall, Blocks.f_50470_.m_49966_(), 3);
    level.m_7731_(wall.m_7494_(), Blocks.f_50470_.m_49966_(), 3);

    KenshiMobBase mob = human(helper, 4, FLOOR, 2);
    // ИИ выключен, чтобы боец не ушёл от стены сам.
    mob.suspendAi(AiSuspension.Reason.DEBUG);
    helper.m_177306_(10, () -> {
      // Стоящий боец ставится так, что его коробка почти касается стены.
      double standHalf = mob.m_20205_() / 2.0;
      // The wall block spans z from wall.z to wall.z+1, so with centre z = wall.z - half - 0.02
      // the box ends at wall.z - 0.02, leaving a 0.02 gap before the wall face.
      mob.m_6034_(wall.m_123341_() + 0.5, mob.m_20186_(), wall.m_123343_() - standHalf - 0.02);
      helper.m_246336_(level.m_45756_(mob, mob.m_20191_()),
          "ПРЕДУСЛОВИЕ: стоя боец обязан быть свободен, ширина "
              + mob.m_20205_() + ", мешает: " + blocking(helper, mob));

      // Лежачая коробка шириной 1.2 на этом месте обязана задевать стену.
      AABB proneBox = mob.m_20191_().m_82377_((1.2 - mob.m_20205_()) / 2.0, 0, (1.2 - mob.m_20205_()) / 2.0);
      helper.m_277053_(level.m_45756_(mob, proneBox),
          "ПРЕДУСЛОВИЕ: лежачая коробка на этом месте не задевает стену — сцена "
              + "не воспроизводит баг, зелёный результат ничего не значил бы");
      // Knockout happens only after both preconditions hold, so the later check starts from a
      // prone box that overlapped the wall.
      knockOut(mob);
    });

    helper.m_177306_(40, () -> {
      helper.m_246336_(mob.isKnockedOut(),
          "ПРЕДУСЛОВИЕ: боец обязан лежать");
      // A width above 1.0 confirms the prone box replaced the standing one before collision is
      // checked.
      helper.m_246336_(mob.m_20205_() > 1.0F,
          "ПРЕДУСЛОВИЕ: лежачая коробка обязана быть широкой, факт "
              + mob.m_20205_());
      // The prone box overlapped the wall at knockout, so passing means the body moved clear of
      // it.
      helper.m_246336_(level.m_45756_(mob, mob.m_20191_()),
          "лежачее тело осталось внутри стены — " + blocking(helper, mob));
      helper.m_177412_();
    });
  }

  /** Перечисляет непустые блоки внутри коробки моба. */
  private static String blocking(GameTestHelper helper, KenshiMobBase mob) {
    // Builds a diagnostic string for failure messages.
    AABB box = mob.m_20191_();
    StringBuilder sb = new StringBuilder();
    // Corners are floored to block positions and both ends are included, so a box from x 3.4 to
    // 4.6 covers blocks 3 and 4.
    for (BlockPos pos : BlockPos.m_121940_(
        BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
        BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
      BlockState state = helper.m_177100_().m_8055_(pos);
      if (!state.m_60795_()) {
        sb.append(pos.m_123344_()).append('=').append(state.m_60734_()).append(' ');
      }
    }
    // An empty scan is reported as an entity collision, since the box was found blocked while no
    // block was listed.
    return sb.length() == 0 ? "блоков нет (значит мешает сущность)" : sb.toString();
  }

  // ── Мусор: выпавшее само против положенного. ──────────────────────────────
  /**
   * Предмет без метки времени считается мусором; свежеположенный — нет;
   * положенный давно — снова мусор.
   */
  @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
  public static void litterConceptDistinguishesDroppedFromPlaced(GameTestHelper helper) {
    KenshiMobBase citizen = human(helper, 2, FLOOR, 2);
    ServerLevel level = helper.m_177100_();
    BlockPos p1 = helper.m_177449_(new BlockPos(4, FLOOR, 2));
    // No KenshiDroppedAt tag is written, as for an item that fell on its own.
    ItemEntity fell =
        new ItemEntity(level, p1.m_123341_() + 0.5,
            p1.m_123342_(), p1.m_123343_() + 0.5, new ItemStack(Items.f_42416_));
    level.m_7967_(fell);

    BlockPos p2 = helper.m_177449_(new BlockPos(6, FLOOR, 2));
    ItemEntity placed =
        new ItemEntity(level, p2.m_123341_() + 0.5,
            p2.m_123342_(), p2.m_123343_() + 0.5, new ItemStack(Items.f_42416_));
    level.m_7967_(placed);
    // Tagged with the current game time, so it is only about 40 ticks old when checked.
    placed.getPersistentData().m_128356_("KenshiDroppedAt", level.m_46467_());

    // Метка поставлена 3000 тиков назад.
    BlockPos p3 = helper.m_177449_(new BlockPos(8, FLOOR, 2));
    ItemEntity forgotten =
        new ItemEntity(level, p3.m_123341_() + 0.5,
            p3.m_123342_(), p3.m_123343_() + 0.5, new ItemStack(Items.f_42416_));
    level.m_7967_(forgotten);
    // The test expects 3000 ticks to exceed the age that isLitter still treats as fresh.
    forgotten.getPersistentData().m_128356_("KenshiDroppedAt", level.m_46467_() - 3000);

    helper.m_177306_(40, () -> {
      helper.m_246336_(citizen.isLitter(fell),
          "выпавшее само не считается мусором — город перестанет убираться вовсе");
      helper.m_277053_(citizen.isLitter(placed),
          "свежеположенное игроком считается мусором — горожане будут растаскивать вещи прямо из-под рук");
      helper.m_246336_(citizen.isLitter(forgotten),
          "давно положенное не становится мусором — город зарастёт хламом навсегда");
      helper.m_177412_();
    });
  }
}
