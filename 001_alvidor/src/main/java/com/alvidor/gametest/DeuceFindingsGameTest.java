/*
 * Runs three game tests on worker behaviour and container reading, two of which pair their main
 * check with a control that must come out the other way. Helpers find the standing cell in a
 * column, spawn a player-faction worker there and drop an item stack beside it. Stacks are tagged
 * with an owner through HarvestClaim, and the tests then either ask mayTakeFromGround directly or
 * wait for the worker's own goals to act. The chest test fills both halves of a double chest and
 * reads them through Containers.at from each half. It then checks a lone chest to show the reader
 * does not simply report 54 slots everywhere.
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
 * Проверки подбора собственного урожая и чтения двойного сундука целиком,
 * обе с обратной проверкой.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DeuceFindingsGameTest {

    /**
     * Structure template shared by all three tests, loaded as each test's arena.
     */
    private static final String PLATFORM = "gametest_platform";

    // ── Подбор урожая ───────────────────────────────────────────────────────

    private static BlockPos feet(GameTestHelper helper, int x, int z) {
        ServerLevel level = helper.m_177100_();
        // Starts at relative height 3 in column (x, z). It sinks while the block below is air and
        // the world's minimum build height is not reached, then rises while the current block is
        // solid, so the result is an air cell resting on ground; starting inside a block, it
        // climbs out instead.
        BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
        while (pos.m_123342_() > level.m_141937_()
                && level.m_8055_(pos.m_7495_()).m_60795_()) {
            pos = pos.m_7495_();
        }
        while (!level.m_8055_(pos).m_60795_()) {
            pos = pos.m_7494_();
        }
        return pos;
    }

    private static KenshiMobBase worker(GameTestHelper helper, int x, int z) {
        ServerLevel level = helper.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        // The assertion throws when creation returned null, so mob is never null past this line.
        helper.m_246336_(mob != null, "не удалось создать моба");
        BlockPos pos = feet(helper, x, z);
        // Adding 0.5 centres the mob on the block; yaw and pitch are both zero.
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(pos),
                MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        // Faction and owner are set last, after spawn finalisation and insertion into the level;
        // the random owner only has to differ from every other worker's.
        mob.setFactionId(FactionId.PLAYER);
        mob.setOwnerUUID(UUID.randomUUID());
        return mob;
    }

    private static ItemEntity drop(GameTestHelper helper, int x, int z, ItemStack stack) {
        BlockPos pos = feet(helper, x, z);
        ItemEntity item = new ItemEntity(helper.m_177100_(),
                pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, stack);
        // Zero pickup delay, so the stack can be taken as soon as it exists.
        item.m_32010_(0);
        helper.m_177100_().m_7967_(item);
        return item;
    }

    /**
     * Timeout of 40 ticks; the checks run synchronously and succeed in the same call unless an
     * assertion throws.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "deuce", m_177042_ = 40)
    public static void ownHarvestMayBeTakenForeignMayNot(GameTestHelper helper) {
        KenshiMobBase farmer = worker(helper, 2, 2);
        KenshiMobBase neighbour = worker(helper, 7, 7);

        // Two identical three-wheat stacks one block apart whose claim owner is the only
        // difference, so any difference in the answer comes from HarvestClaim.
        ItemEntity mine = drop(helper, 3, 2, new ItemStack(Items.f_42405_, 3));
        ItemEntity foreign = drop(helper, 4, 2, new ItemStack(Items.f_42405_, 3));
        HarvestClaim.claim(mine, farmer.m_20148_());
        HarvestClaim.claim(foreign, neighbour.m_20148_());

        helper.m_246336_(farmer.mayTakeFromGround(mine),
                "собственный урожай запрещён к подбору — работник встанет над ним");
        // без обратной проверки этот тест ничего не ловит: разрешать можно всё
        helper.m_277053_(farmer.mayTakeFromGround(foreign),
                "контроль: чужой урожай разрешён — защита сборщика сломана");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "deuce", m_177042_ = 200)
    public static void farmerWalksToOwnHarvestAndTakesIt(GameTestHelper helper) {
        KenshiMobBase farmer = worker(helper, 2, 2);
        // The stack sits diagonally away from the worker at (2, 2), so the check covers the worker
        // reaching it under its own goals.
        ItemEntity mine = drop(helper, 6, 6, new ItemStack(Items.f_42405_, 3));
        HarvestClaim.claim(mine, farmer.m_20148_());

        // The verdict runs once after 180 ticks, which is 9 seconds at 20 ticks per second,
        // leaving 20 ticks before the 200-tick timeout.
        helper.m_177306_(180L, () -> {
            // урожай взят, если предмет исчез или стопка уменьшилась
            boolean took = !mine.m_6084_() || mine.m_32055_().m_41613_() < 3;
            if (!took) {
                // при провале выводим состояние работника и его целей
                Logger log = LoggerFactory.getLogger("alvidor");
                // The dump shows distance to one decimal, the permission answer, the current
                // target, the item's pickup delay state and whether the worker would accept the
                // stack.
                log.warn("[СТЕНД урожай] работник {} урожай {} дист={} допуск={}"
                                + " цель-враг={} задержка={} карман-свободен={}",
                        farmer.m_20183_(), mine.m_20183_(),
                        String.format("%.1f", farmer.m_20270_(mine)),
                        farmer.mayTakeFromGround(mine),
                        farmer.m_5448_(),
                        mine.m_32063_(),
                        farmer.m_7243_(mine.m_32055_()));
                log.warn("[СТЕНД урожай] работает: {}", farmer.debugRunningGoals());
                for (String g : farmer.debugGoals()) {
                    log.warn("[СТЕНД урожай]   {}", g);
                }
            }
            helper.m_246336_(took,
                    "работник не забрал собственный урожай за 9 секунд — он снова стоит над ним");
            helper.m_177412_();
        });
    }

    // ── Двойной сундук ──────────────────────────────────────────────────────

    /**
     * Ставит двойной сундук, обращённый на север; возвращает позицию левой половины.
     */
    private static BlockPos doubleChest(GameTestHelper helper, int x, int z) {
        // The right half is one block east, which is where a north-facing LEFT chest looks for its
        // partner, so the two states form one double chest.
        BlockPos left = helper.m_177449_(new BlockPos(x, 2, z));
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

        // A missing block entity gives null, which casts without error; the assertion below then
        // stops the test before any use.
        Container fromLeft = (Container) level.m_7702_(left);
        Container fromRight = (Container) level.m_7702_(right);
        helper.m_246336_(fromLeft != null && fromRight != null,
                "двойной сундук не поставился");

        // пшеница разнесена по обеим половинам: сумму 157 видно только
        // при чтении обеих половин сразу
        fromLeft.m_6836_(0, new ItemStack(Items.f_42405_, 1));
        // The total is 1 + 64 + 64 + 28 = 157, so reading only the left half yields 1 and only the
        // right half yields 156.
        fromRight.m_6836_(0, new ItemStack(Items.f_42405_, 64));
        fromRight.m_6836_(1, new ItemStack(Items.f_42405_, 64));
        fromRight.m_6836_(2, new ItemStack(Items.f_42405_, 28));

        // Both halves are checked because a reader that merges correctly from only one side would
        // pass for that half alone.
        for (BlockPos half : new BlockPos[] {left, right}) {
            Container whole = Containers.at(level, half);
            helper.m_246336_(whole != null,
                    "контейнер не найден в клетке сундука");
            // 54 is 2 × 27, the size of two single chests.
            helper.m_246336_(whole.m_6643_() == 54,
                    "из половины " + half + " видно только " + whole.m_6643_()
                            + " слотов вместо 54 — читается одна половина");

            int wheat = 0;
            for (int i = 0; i < whole.m_6643_(); i++) {
                // Empty slots hold empty stacks whose item is air, so they add nothing to the
                // count.
                if (whole.m_8020_(i).m_41720_() == Items.f_42405_) {
                    wheat += whole.m_8020_(i).m_41613_();
                }
            }
            helper.m_246336_(wheat == 157,
                    "из половины " + half + " видно " + wheat
                            + " пшеницы вместо 157 — работник объявит нехватку сырья");
        }

        // контроль: одиночный сундук отдаёт только свои 27 слотов
        BlockPos single = helper.m_177449_(new BlockPos(6, 2, 2));
        // Placed away from the double chest at x 2–3, z 6, with no neighbour to pair with, and its
        // default state is a single chest.
        level.m_46597_(single, Blocks.f_50087_.m_49966_());
        Container one = Containers.at(level, single);
        helper.m_246336_(one != null, "одиночный сундук не найден");
        helper.m_246336_(one.m_6643_() == 27,
                "контроль: одиночный сундук отдал " + one.m_6643_() + " слотов вместо 27");

        helper.m_177412_();
    }
}
