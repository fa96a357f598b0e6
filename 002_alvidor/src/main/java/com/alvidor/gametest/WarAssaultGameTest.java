/*
 * Game tests for the siege code: a full looting assault run tick by tick, a raid-style choice that
 * differs only by faction, and a storm stage that must withdraw after losses. The loot test builds
 * a pen, chests, a hand-made city layout, a campaign and its Staff, then polls the Assault each
 * tick until it returns a verdict. A shared cleanup runs on both the verdict path and the timeout
 * path, so the AI near hold taken at the start is always released.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.item.KenshiItems;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import com.alvidor.war.Fighter;
import com.alvidor.war.Stage;
import com.alvidor.war.StageHandler;
import com.alvidor.war.siege.Assault;
import com.alvidor.war.siege.CityAnalysis;
import com.alvidor.war.siege.Siege;
import com.alvidor.war.siege.SiegeStages;
import com.alvidor.war.siege.Staff;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты штурма: грабёж сундуков, выбор стиля набега, отход при потерях.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarAssaultGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Pen size passed both to WarStands.pen and to Arenas.arena during cleanup, so the area built
     * and the area reset match.
     */
    private static final int PEN = 40;

    /**
     * Грабёж: четверо налётчиков выносят железо из четырёх сундуков города
     * в обоз; после итога все сундуки пусты, а в обозе ровно всё, что было.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000, m_177043_ = "war_assault_loot")
    public static void warAssaultLoot(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos o = WarStands.pen(h, PEN);
        // All later coordinates derive from this point, offset 20, 1, 2 from the pen origin.
        BlockPos at = o.m_7918_(20, 1, 2);
        final int y = at.m_123342_(), x0 = at.m_123341_(), z0 = at.m_123343_();

        // На время теста ИИ бойцов держится рядом; отпускается в конце
        AiLodBudget.testNearHold();

        // Город с одним входом и двумя складами
        CityAnalysis.Entry bank = new CityAnalysis.Entry(x0, z0, true, x0, z0 + 4);
        // One entry at (x0, z0) with an inner point four blocks in, and two goals tagged "store";
        // the chests below sit on and beside these goal points.
        CityAnalysis city = CityAnalysis.manual(x0, z0 + 20, y - 1, y + 4, 16, 1, List.of(bank),
                List.of(
                        new CityAnalysis.Goal(x0 + 8, z0 + 24, "store"),
                        new CityAnalysis.Goal(x0 - 8, z0 + 30, "store")),
                List.of());

        // По два сундука у каждого склада, в каждом 9 стопок по 16 слитков
        var chests = List.of(new BlockPos(x0 + 8, y, z0 + 24), new BlockPos(x0 + 10, y, z0 + 24),
                new BlockPos(x0 - 8, y, z0 + 30), new BlockPos(x0 - 10, y, z0 + 30));
        // Only chests that really produced a chest block entity add to put, so 4 chests by 9
        // stacks by 16 gives 576, and any chest that failed to place lowers the expected total
        // instead of breaking it.
        int put = 0;
        for (BlockPos p : chests) {
            level.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
            if (level.m_7702_(p) instanceof ChestBlockEntity be) {
                for (int i = 0; i < 9; i++) { be.m_6836_(i, new ItemStack(Items.f_42416_, 16)); put += 16; }
            }
        }

        Campaign c = WarStands.raid(x0, z0 - 40, x0, y, z0 + 20, 16, "", null, new Cargo());
        // The camp is cleared before Staff.of builds the staff from this campaign.
        c.camp = null;
        Staff staff = Staff.of(c, city);

        List<KenshiMobBase> raiders = new ArrayList<>();
        // Four raiders stand in a row at x0-2..x0+1 just past the entry; registering them in
        // c.bodies by UUID is what puts them under the assault.
        for (int i = 0; i < 4; i++) {
            KenshiMobBase m = WarStands.body(level, x0 - 2 + i, y, z0 + 1);
            c.bodies.put(m.m_20148_(), m);
            raiders.add(m);
        }

        Assault a = staff.assault();
        // The tick counter sits in an array so the repeated lambda can update it.
        long[] tick = {0};
        final int total = put;
        // Уборка и снятие удержания - и при итоге, и без него
        Runnable clear = () -> {
            a.stop(level);
            for (KenshiMobBase m : raiders) { Staff.release(m); m.m_146870_(); }
            for (BlockPos p : chests) level.m_7471_(p, false);
            Arenas.arena(level, o, PEN, 0, false);
            AiLodBudget.testNearRelease();
        };
        h.m_177423_(() -> {
            long t = tick[0]++;
            // The third argument steps every 10 ticks: t 0..9 gives 0, and t 23 gives 20.
            Assault.Verdict v = a.live(level, level.m_46467_(), 10 * (t / 10));
            // A null verdict means the assault is still running; the lambda returns and is called
            // again.
            if (v == null) return;

            // В обозе должно оказаться ровно всё железо из сундуков
            int inCargo = 0;
            // Only stacks of the same item that was put in the chests count toward the cargo
            // total.
            for (ItemStack s : c.cargo.loot()) if (s.m_150930_(Items.f_42416_)) inCargo += s.m_41613_();

            // Сундуки проверяются до уборки, пока они ещё стоят
            BlockPos notEmptied = null;
            for (BlockPos p : chests) {
                BlockEntity blockEntity = level.m_7702_(p);
                if (blockEntity instanceof ChestBlockEntity be && !be.m_7983_()) notEmptied = p;
            }

            // Время грабежа в секундах
            AlviDor.LOGGER.warn("[war-assault] грабёж: {} за {} с, в обозе {} стопок",
                    v.why(), t / 20, c.cargo.loot().size());

            // Cleanup runs before the assertions, so the near hold is released even on failure.
            clear.run();

            h.m_246336_(notEmptied == null, "сундук не опустел: " + notEmptied);
            h.m_246336_(v.end() == Assault.End.LOOTED, "итог грабежа не тот: " + v);
            h.m_246336_(inCargo == total, "в обозе " + inCargo + " слитков из " + total);
            h.m_177412_();
        });
        // Если итога нет к концу срока, всё равно убираем и снимаем удержание.
        h.m_177306_(5990L, () -> {
            clear.run();
            h.m_177284_("грабёж не дал итога за 5 минут");
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void warDoctrineRaid(GameTestHelper h) {
        BlockPos at = WarStands.ground(h);
        CityAnalysis city = CityAnalysis.manual(at.m_123341_(), at.m_123343_() + 40, at.m_123342_() - 1,
                at.m_123342_() + 6, 16, 3,
                List.of(new CityAnalysis.Entry(at.m_123341_(), at.m_123343_(), false,
                        at.m_123341_(), at.m_123343_() + 20)),
                List.of(), List.of());

        // Один и тот же обоз с катапультой у обеих сторон; различается только фракция
        Cargo cargo = new Cargo();
        // One catapult in the train; both campaigns share this same Cargo instance.
        cargo.train().add(new ItemStack(KenshiItems.CATAPULT.get(), 1));
        Campaign cannibals = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, null, "CANNIBALS",
                Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE,
                new Campaign.Origin("стенд", at.m_123341_(), at.m_123342_(), at.m_123343_() - 60),
                new Campaign.Target("стенд", "", at.m_123341_(), at.m_123342_(), at.m_123343_() + 40, 16, null, null),
                cargo, 1);
        Campaign nation = WarStands.raid(at.m_123341_(), at.m_123343_() - 60,
                at.m_123341_(), at.m_123342_(), at.m_123343_() + 40, 16, "", null, cargo);

        // raidStyle must be true for the cannibal campaign and false for the WarStands.raid one,
        // with the same city and cargo.
        h.m_246336_(Siege.raidStyle(cannibals, city),
                "каннибалы с машиной в обозе ставят лагерь");
        h.m_277053_(Siege.raidStyle(nation, city),
                "Святая Нация с машиной идёт налётом");
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void warBreak(GameTestHelper h) {
        // Из отряда на четверых жив один: штурм должен перейти в отход
        BlockPos at = WarStands.ground(h);
        Campaign c = WarStands.raid(at.m_123341_(), at.m_123343_() - 60,
                at.m_123341_(), at.m_123342_(), at.m_123343_() + 40, 16, "", null, new Cargo());
        // Origin and target are reused from c; the test expects 4 against the one enlisted fighter
        // to count as three quarters lost.
        Campaign full = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, null, "HOLY_NATION",
                Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, c.origin, c.target,
                new Cargo(), 4);
        full.enlist(new Fighter(UUID.randomUUID(), null, "стенд",
                new CompoundTag()));
        // One Storm tick at the current game time; a null step or any next stage other than
        // WITHDRAW fails.
        StageHandler.Step s =
                new SiegeStages.Storm()
                        .tick(h.m_177100_(), full, h.m_177100_().m_46467_(), 0);
        h.m_246336_(s != null && s.next() == Stage.WITHDRAW,
                "три четверти полегли, а штурм идёт: " + s);
        h.m_177412_();
    }
}
