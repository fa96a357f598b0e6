/*
 * Game test that cages a human the way gameplay does, then makes the cage forget the prisoner and
 * removes the cage block. The mob is left flagged as imprisoned with its AI suspended. After
 * WAIT_TICKS the mob must have cleared both the imprisoned flag and the AI-off state on its own.
 * Each setup step fails the test at once with its own message, so a red result names the step
 * where the scene broke.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Сценарий: пленник сидит в клетке, клетка пропала. Без клетки пленник
 * обязан освободиться и снова получить ИИ, иначе он неподвижен навсегда.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CagedMobLostGameTest {

  private static final String PLATFORM = "gametest_platform";
  /**
   * Ticks the mob gets to free itself, well within the 400-tick timeout.
   */
  private static final int WAIT_TICKS = 120;

  @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
  public static void prisonerFreesItselfWhenCageIsGone(GameTestHelper helper) {
    ServerLevel level = helper.m_177100_();
    BlockPos cagePos = helper.m_177449_(new BlockPos(2, 2, 2));

    // Пленника сажают тем же путём, что и в игре: через CageBlockEntity.imprison().
    level.m_46597_(cagePos, KenshiBlocks.CAGE.get().m_49966_());
    // The pattern match both checks the block entity type and binds cage for imprison().
    if (!(level.m_7702_(cagePos) instanceof CageBlockEntity cage)) {
      helper.m_177284_("клетка не поставилась — стенд не про то");
      return;
    }

    KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
    if (mob == null) { helper.m_177284_("боец не создался"); return; }
    // Placed at the cage block's centre and added to the level before imprison() is called.
    mob.m_7678_(cagePos.m_123341_() + 0.5, cagePos.m_123342_(), cagePos.m_123343_() + 0.5, 0f, 0f);
    level.m_7967_(mob);

    if (!cage.imprison(mob)) { helper.m_177284_("посадить не удалось"); return; }
    if (!mob.isImprisoned()) {
      helper.m_177284_("боец не считает себя пленником — цепочка оборвалась раньше");
      return;
    }

    // Клетка забывает пленника, затем исчезает сама.
    cage.forgetPrisonerForTest();

    // Overwrites the cage position, so the cage itself no longer exists.
    level.m_46597_(cagePos, Blocks.f_50016_.m_49966_());

    // Боец остаётся в состоянии пленника с выключенным ИИ.
    mob.setImprisoned(true);
    mob.suspendAi(AiSuspension.Reason.CAGED);
    // The AI-off flag must be set here, or the later AI check would pass without proving anything.
    if (!mob.m_21525_()) { helper.m_177284_("ИИ не выключился — стенд не собрал нужное состояние"); return; }

    helper.m_177306_(WAIT_TICKS, () -> {
      if (mob.isImprisoned()) {
        helper.m_177284_("боец остался пленником без клетки — он потерян для игрока насовсем");
        return;
      }
      if (mob.m_21525_()) {
        helper.m_177284_("клетки нет, флаг снят, а ИИ так и не вернулся — боец всё равно неподвижен");
        return;
      }

      // The freed mob is removed before success, so it does not stay in the level.
      mob.m_146870_();
      helper.m_177412_();
    });
  }
}
