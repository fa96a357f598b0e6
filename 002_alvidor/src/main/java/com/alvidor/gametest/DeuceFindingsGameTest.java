/*
 * Builds throwaway workers and dropped wheat on the test platform, then checks two things: a
 * worker may pick up harvest claimed for it but not harvest claimed for another worker, and a
 * double chest reads as one 54-slot store from either half. Shared helpers place each entity
 * standing on the floor at a test-local column, so the tests give only x and z. Every test ends by
 * calling the helper's success method once all asserts pass.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HarvestClaim;
import com.alvidor.factions.FactionId;
import com.alvidor.util.Containers;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Стенды: подбор собственного и чужого урожая работником и чтение
 * двойного сундука целиком из любой из его половин.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DeuceFindingsGameTest {

  private static final String PLATFORM = "gametest_platform";

  /**
   * Finds standing height in column (x, z), starting from local y=3. It first walks down while the
   * block below is air, stopping at the world's minimum height. It then walks up while the current
   * block is not air, so the result is the first air block above ground. Example: with the floor
   * at local y=1, it steps from 3 to 2, sees solid ground below, and returns 2.
   */
  private static BlockPos feet(GameTestHelper helper, int x, int z) {
    ServerLevel level = helper.m_177100_();
    BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
    while (pos.m_123342_() > level.m_141937_()
        && level.m_8055_(pos.m_7495_()).m_60795_()) {
      pos = pos.m_7495_();
    }
    while (!level.m_8055_(pos).m_60795_()) pos = pos.m_7494_();
    return pos;
  }

  /**
   * The worker is centred on the block so it does not start clipped into a neighbour. It runs
   * spawn setup and is added to the level before its faction and owner are set. Each call draws a
   * new random owner UUID, so two workers never share an owner.
   */
  private static KenshiMobBase worker(GameTestHelper helper, int x, int z) {
    ServerLevel level = helper.m_177100_();
    KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
    helper.m_246336_(mob != null, "не удалось создать моба");
    BlockPos pos = feet(helper, x, z);
    mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
    mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.COMMAND, null, null);
    level.m_7967_(mob);
    mob.setFactionId(FactionId.PLAYER);
    mob.setOwnerUUID(UUID.randomUUID());
    return mob;
  }

  /**
   * The item is centred like a worker. Its delay value is set to 0, the same value the walk test
   * logs as "задержка".
   */
  private static ItemEntity drop(GameTestHelper helper, int x, int z, ItemStack stack) {
    BlockPos pos = feet(helper, x, z);
    ItemEntity item = new ItemEntity(helper.m_177100_(),
        pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, stack);
    item.m_32010_(0);
    helper.m_177100_().m_7967_(item);
    return item;
  }

  // --- 1. Свой урожай можно подобрать, чужой — нельзя --------------------

  /**
   * Проверяются оба направления: правило «свой можно» само по себе не
   * доказывает, что чужой нельзя.
   */
  @GameTest(m_177046_ = PLATFORM, m_177043_ = "deuce", m_177042_ = 40)
  public static void ownHarvestMayBeTakenForeignMayNot(GameTestHelper helper) {
    // The neighbour stands well away at (7,7). It exists only to own the foreign claim.
    KenshiMobBase farmer = worker(helper, 2, 2);
    KenshiMobBase neighbour = worker(helper, 7, 7);

    // Both stacks are the same item and count, so only the claim can explain a different answer.
    ItemEntity mine = drop(helper, 3, 2, new ItemStack(Items.f_42405_, 3));
    ItemEntity foreign = drop(helper, 4, 2, new ItemStack(Items.f_42405_, 3));
    HarvestClaim.claim(mine, farmer.m_20148_());
    HarvestClaim.claim(foreign, neighbour.m_20148_());

    helper.m_246336_(farmer.mayTakeFromGround(mine),
        "собственный урожай запрещён к подбору — работник встанет над ним");
    // This is the negative check: the foreign stack must be refused.
    helper.m_277053_(farmer.mayTakeFromGround(foreign),
        "контроль: чужой урожай разрешён — защита сборщика сломана");
    helper.m_177412_();
  }

  // --- 2. Работник доходит до своего урожая и забирает его ---------------

  /**
   * Проверяется исходом: урожай должен исчезнуть или уменьшиться. При сбое
   * печатается состояние работника и его целей.
   */
  @GameTest(m_177046_ = PLATFORM, m_177043_ = "deuce", m_177042_ = 200)
  public static void farmerWalksToOwnHarvestAndTakesIt(GameTestHelper helper) {
    KenshiMobBase farmer = worker(helper, 2, 2);
    ItemEntity mine = drop(helper, 6, 6, new ItemStack(Items.f_42405_, 3));
    HarvestClaim.claim(mine, farmer.m_20148_());

    // The check runs at tick 180, inside the 200-tick limit. At 20 ticks per second that is the 9
    // seconds named in the failure message.
    helper.m_177306_(180L, () -> {
      // The worker has taken the harvest if the item entity is gone or its count has dropped below
      // the starting 3. A partial pickup also counts.
      boolean took = !mine.m_6084_() || mine.m_32055_().m_41613_() < 3;
      if (!took) {
        Logger log = LoggerFactory.getLogger("alvidor");
        // This logs only on failure: positions, distance, the pickup verdict, the current target,
        // the item's delay and whether the item fits the worker's inventory. The goal lists
        // follow.
        log.warn("[СТЕНД урожай] работник {} урожай {} дист={} допуск={} цель-враг={} задержка={} карман-свободен={}",
            farmer.m_20183_(), mine.m_20183_(),
            String.format("%.1f", farmer.m_20270_(mine)),
            farmer.mayTakeFromGround(mine), farmer.m_5448_(),
            mine.m_32063_(), farmer.m_7243_(mine.m_32055_()));
        log.warn("[СТЕНД урожай] работает: {}", farmer.debugRunningGoals());
        for (String g : farmer.debugGoals()) log.warn("[СТЕНД урожай]   {}", g);
      }
      helper.m_246336_(took,
          "работник не забрал собственный урожай за 9 секунд — он снова стоит над ним");
      helper.m_177412_();
    });
  }

  // --- 3. Двойной сундук читается целиком из любой половины --------------

  private static BlockPos doubleChest(GameTestHelper helper, int x, int z) {
    BlockPos left = helper.m_177449_(new BlockPos(x, 2, z));
    // The right half is the eastern neighbour of the left half. Both face north, which makes LEFT
    // and RIGHT a matching pair.
    BlockPos right = left.m_122029_();
    ServerLevel level = helper.m_177100_();
    level.m_46597_(left, Blocks.f_50087_.m_49966_()
        .m_61124_(ChestBlock.f_51478_, Direction.NORTH)
        .m_61124_(ChestBlock.f_51479_, ChestType.LEFT));
    level.m_46597_(right, Blocks.f_50087_.m_49966_()
        .m_61124_(ChestBlock.f_51478_, Direction.NORTH)
        .m_61124_(ChestBlock.f_51479_, ChestType.RIGHT));
    return left;
  }

  @GameTest(m_177046_ = PLATFORM, m_177043_ = "deuce", m_177042_ = 40)
  public static void doubleChestIsReadWholeFromEitherHalf(GameTestHelper helper) {
    BlockPos left = doubleChest(helper, 2, 6);
    BlockPos right = left.m_122029_();
    ServerLevel level = helper.m_177100_();

    // Each half's block entity is cast to a single-chest Container, so the items can be split
    // between the halves.
    Container leftHalf = (Container) level.m_7702_(left);
    Container rightHalf = (Container) level.m_7702_(right);
    helper.m_246336_(leftHalf != null && rightHalf != null, "двойной сундук не поставился");

    // 157 шт., разложены так, чтобы ни одна половина не содержала их все
    leftHalf.m_6836_(0, new ItemStack(Items.f_42405_, 1));
    rightHalf.m_6836_(0, new ItemStack(Items.f_42405_, 64));
    rightHalf.m_6836_(1, new ItemStack(Items.f_42405_, 64));
    rightHalf.m_6836_(2, new ItemStack(Items.f_42405_, 28));

    for (BlockPos p : new BlockPos[] {left, right}) {
      // Containers.at must return the combined 54-slot view whichever half's position it gets.
      Container c = Containers.at(level, p);
      helper.m_246336_(c != null, "контейнер не найден в клетке сундука");
      helper.m_246336_(c.m_6643_() == 54, "из половины " + p + " видно только "
          + c.m_6643_() + " слотов вместо 54 — читается одна половина");
      int wheat = 0;
      // Only the wheat count across all slots is summed, so empty slots add nothing.
      for (int i = 0; i < c.m_6643_(); i++) {
        if (c.m_8020_(i).m_41720_() == Items.f_42405_) wheat += c.m_8020_(i).m_41613_();
      }
      helper.m_246336_(wheat == 157, "из половины " + p + " видно " + wheat
          + " пшеницы вместо 157 — работник объявит нехватку сырья");
    }

    // контроль: одиночный сундук отдаёт ровно 27 слотов
    BlockPos single = helper.m_177449_(new BlockPos(6, 2, 2));
    // A chest in its default state is a single chest. It checks that Containers.at does not widen
    // lone chests to 54.
    level.m_46597_(single, Blocks.f_50087_.m_49966_());
    Container one = Containers.at(level, single);
    helper.m_246336_(one != null, "одиночный сундук не найден");
    helper.m_246336_(one.m_6643_() == 27,
        "контроль: одиночный сундук отдал " + one.m_6643_() + " слотов вместо 27");

    helper.m_177412_();
  }
}
