/*
 * Runs two siege-staff game tests on a flat platform. In the first, an onager crew has to shoot a
 * way through a stone wall, and then the staff has to switch to assaulting through the gap. In the
 * second, fighters are provoked by a fake player who then walks away, and the test checks how far
 * and how many give chase. Each test drives a Staff built from a Campaign and a CityAnalysis by
 * calling live once per step, with a tick counter the test keeps itself. Each exit path pairs
 * AiLodBudget.testNearHold with testNearRelease through a cleanup helper.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.block.turret.TurretType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.item.KenshiItems;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import com.alvidor.war.siege.Camp;
import com.alvidor.war.siege.CityAnalysis;
import com.alvidor.war.siege.Staff;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Испытания штаба осады: пролом стены онагром и вылазка лагеря против игрока.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarStaffGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * The wall's front face is 24 blocks along +z from the camp point, so it spans z0+24 to z0+26.
     */
    private static final int WALL_AT = 24;  // от точки лагеря

    /**
     * The wall runs from -6 to +6 around x0, so it is 13 blocks wide and 195 blocks in all with
     * the depth and height below.
     */
    private static final int WALL_HALF = 6;   // полстены

    private static final int WALL_DEPTH = 3;

    private static final int WALL_H = 5;

    @GameTest(template = PLATFORM, timeoutTicks = 6000, batch = "war_artillery_breach")
    public static void warStaffBreach(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Все координаты ниже считаются от поверхности площадки.
        BlockPos base = WarStands.ground(h);
        int y = base.m_123342_();
        int flatY = y - 1;                           // пол под поверхностью
        int x0 = base.m_123341_();
        int z0 = base.m_123343_();

        // Paired with testNearRelease below, on success and on failure.
        AiLodBudget.testNearHold();

        // Глухая стена перед лагерем: артиллерия должна сначала пробить
        // в ней проход.
        for (int dx = -WALL_HALF; dx <= WALL_HALF; dx++) {
            for (int dz = 0; dz < WALL_DEPTH; dz++) {
                for (int dy = 0; dy < WALL_H; dy++) {
                    BlockPos p = new BlockPos(x0 + dx, y + dy, z0 + WALL_AT + dz);
                    level.m_7731_(p, Blocks.f_50652_.m_49966_(), 3);
                }
            }
        }

        // The turret stands at z0+34, behind the wall, and is outside the box that clearBreach
        // sweeps, so it is removed separately.
        BlockPos marked = new BlockPos(x0, y, z0 + WALL_AT + 10);
        level.m_7731_(marked, KenshiItems.TURRETS.get(TurretType.HARPOON).get()
                .m_40614_().m_49966_(), 3);
        // The entry points lie at z0+20 and z0+24, that is 4 blocks in front of the wall and on
        // its front face.
        CityAnalysis.Entry entry = new CityAnalysis.Entry(x0, z0 + WALL_AT - 4, false,
                x0, z0 + WALL_AT);
        // Город за стеной: один вход у стены и склад как цель.
        CityAnalysis city = CityAnalysis.manual(x0, z0 + WALL_AT + 12,
                flatY, flatY + WALL_H, 12, 3,
                List.<CityAnalysis.Entry>of(entry),
                List.of(new CityAnalysis.Goal(x0, z0 + WALL_AT + 12, "store")),
                List.of());
        // This precondition needs the intact wall to block the entry. If it did not, the breach
        // phase would end on its first step and the t == 1 check would never run.
        h.m_277053_(city.passable(level, entry),
                "у целой стены разбор видит проход");

        // Two stacks of 64 give 128 shots, which is the baseline subtracted from ammo() to count
        // the shots fired.
        Cargo cargo = new Cargo();
        cargo.train().add(new ItemStack(KenshiItems.ONAGER_SHOT.get(), 64));
        cargo.train().add(new ItemStack(KenshiItems.ONAGER_SHOT.get(), 64));
        // The raid targets z0+40 with radius 12, an empty key and no player.
        Campaign c = WarStands.raid(x0, z0, x0, y, z0 + 40, 12, "", null, cargo);
        c.camp = new Camp(x0, y, z0, 0, 1.0, entry);
        BlockPos machine = new BlockPos(x0, y, z0);
        WarStands.onager(h, machine);
        // The crew is tied to this machine only through the camp's machine list and the campaign's
        // bodies map.
        c.camp.machines.add(machine);

        KenshiMobBase crew = WarStands.body(level, x0 - 3, y, z0);
        c.bodies.put(crew.m_20148_(), crew);

        Staff staff = Staff.of(c, city);
        // Single-element arrays let the step lambda and the late check scheduled at tick 5900
        // share mutable state, because captured locals must be effectively final.
        final long[] tick = {0};
        final long[] openAt = {-1};
        final int[] shotsToOpen = {-1};
        final boolean[] firstBreach = {false};
        Runnable step = () -> {
            // The first step sees t = 0, and t advances by one per step, independent of the
            // level's game time.
            long t = tick[0]++;
            if (openAt[0] < 0) {
                // До пролома штаб получает каждый тик.
                staff.live(level, level.m_46467_(), t);
                // By t == 1 the staff has run twice, which is enough for it to have assigned the
                // machine a first target, and that target must be a breach.
                if (t == 1) {
                    Staff.Target first = staff.targetOf(machine);
                    h.m_246336_(first != null && first.aim() == Staff.Aim.BREACH,
                            "прохода нет, а первая цель машины - "
                                    + (first == null ? "никакой" : first.aim()));
                    firstBreach[0] = true;
                }
                if (city.passable(level, entry)) {
                    openAt[0] = t;
                    // For example, if 98 shots remain, the gap opened after 128 - 98 = 30 shots.
                    // The log divides t by 20 because there are 20 ticks per second.
                    shotsToOpen[0] = 128 - ammo(cargo);
                    AlviDor.LOGGER.warn("[war-staff] проход в стене {} блока открыт "
                            + "за {} выстрелов онагра, {} с",
                            WALL_DEPTH, shotsToOpen[0], t / 20);
                }
                // The step that detects the gap does no post-breach work, so the first post-breach
                // step has after = 1.
                return;
            }
            long after = t - openAt[0];
            // После пролома время для штаба идёт шагами по 10 тиков.
            staff.live(level, level.m_46467_(), 10 * (t / 10));
            // Цель машины проверяем через 120 тиков после пролома.
            if (after == 120) {
                Staff.Target next = staff.targetOf(machine);
                // FORCE is expected because the marked turret is still standing in the city behind
                // the wall.
                h.m_246336_(next != null && next.aim() == Staff.Aim.FORCE,
                        "проход есть, а цель машины - "
                                + (next == null ? "никакой" : next.aim())
                                + " (ждали турель города)");
                // При открытом проходе штаб должен перейти к штурму через пролом.
                String why = staff.live(level, level.m_46467_() + 10, 400);
                h.m_246336_(why != null && why.contains("пролом"),
                        "проход есть и 4 минуты прошли, а штурма нет: " + why);
                h.m_246336_(firstBreach[0], "первую цель не проверили");
                Staff.release(crew);
                h.m_277053_(crew.m_20159_() || crew.m_21525_(),
                        "расчёт не отпущен с машины");
                // Cleanup runs before the success call. The exception wrapper and the tick-5900
                // check call the same helper on their paths.
                clearBreach(level, crew, machine, marked, x0, y, z0);
                h.m_177412_();
            }
        };
        h.m_177423_(() -> {
            try {
                // Any runtime exception from the step first removes the wall, crew, machine and
                // turret and releases the budget hold, then is rethrown so the test still fails.
                step.run();
            } catch (RuntimeException e) {
                clearBreach(level, crew, machine, marked, x0, y, z0);
                throw e;
            }
        });
        // Если проход так и не открылся – тест провален.
        h.m_177306_(5900, () -> {
            // This check only fails the test if no gap ever opened. A run that already reached
            // success is left alone.
            if (openAt[0] < 0) {
                String why = "проход в стене не открыт за 5 минут: выстрелов "
                        + (128 - ammo(cargo)) + ", цель машины "
                        + staff.targetOf(machine);
                clearBreach(level, crew, machine, marked, x0, y, z0);
                h.m_177284_(why);
            }
        });
    }

    /**
     * Игрок задевает бойца у лагеря и уходит прочь: на вылазку выходят не все,
     * погоня держится у лагеря, а потом бойцы возвращаются на свои места.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 1400)
    public static void warSortieKite(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos base = WarStands.ground(h);
        int y = base.m_123342_();
        int x0 = base.m_123341_();
        int z0 = base.m_123343_();
        // The hold is released only in releaseSortie, which runs on success and on an exception
        // from the step.
        AiLodBudget.testNearHold();

        // Город и вход далеко от лагеря: проверяется только вылазка.
        CityAnalysis.Entry entry = new CityAnalysis.Entry(x0 + 300, z0, true,
                x0 + 300, z0);
        CityAnalysis city = CityAnalysis.manual(x0 + 400, z0, y - 1, y + 8,
                40, 3, List.<CityAnalysis.Entry>of(entry),
                List.of(new CityAnalysis.Goal(x0 + 400, z0, "store")),
                List.of());
        Campaign c = WarStands.raid(x0, z0, x0, y, z0 + 40, 12, "", null,
                new Cargo());
        c.camp = new Camp(x0, y, z0, 1, 0, entry);
        List<KenshiMobBase> bodies = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Six fighters stand on a 3 by 2 grid with 2-block spacing, from (x0, z0) to (x0+4,
            // z0+2). Each cell is also registered as a cover position, which is what the final
            // return check compares against.
            KenshiMobBase m = WarStands.body(level, x0 + (i % 3) * 2, y, z0 + (i / 3) * 2);
            c.camp.cover.add(new BlockPos(x0 + (i % 3) * 2, y, z0 + (i / 3) * 2));
            c.bodies.put(m.m_20148_(), m);
            bodies.add(m);
        }
        Staff staff = Staff.of(c, city);

        ServerPlayer p = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "kite_test"));
        // The player starts 10 blocks west of the camp, at the block centre.
        p.m_6034_(x0 - 10.5, y, z0 + 0.5);
        final long[] tick = {0};
        // These counters are kept in arrays so the step lambda can update them.
        final int[] maxOut = {0};   // больше всего бойцов на вылазке разом
        final int[] chasers = {0};  // сколько на вылазке к тику 280
        final double[] worst = {0};
        Runnable step = () -> {
            long t = tick[0]++;
            // Первые 300 тиков первый боец целится в игрока, потом игрок
            // уходит от лагеря.
            if (t < 300) {
                bodies.get(0).m_6710_(p);
            } else {
                // The player moves 0.3 blocks per step, capped at 70. At t = 400 it is 30 blocks
                // out, and from t = 534 on it stays at x0 - 80.5.
                double run = Math.min(70.0, (t - 300) * 0.3);
                p.m_6034_(x0 - 10.5 - run, y, z0 + 0.5);
            }
            staff.live(level, level.m_46467_(), 10 * (t / 10));
            int out = 0;
            for (KenshiMobBase m : bodies) {
                if (m.siege().role() == SiegeRole.SORTIE) out++;
                // This records the largest horizontal distance from the camp point reached by any
                // fighter at any step so far.
                worst[0] = Math.max(worst[0], Math.hypot(
                        m.m_20185_() - x0, m.m_20189_() - z0));
            }
            maxOut[0] = Math.max(maxOut[0], out);
            // The sample at t = 280 is taken while the first fighter is still targeting the
            // player, before the player starts walking away.
            if (t == 280) chasers[0] = out;
            // The final checks run at t = 1300, within the 1400-tick timeout, leaving about 770
            // steps after the player stops for the fighters to return.
            if (t == 1300) {
                h.m_246336_(chasers[0] > 0,
                        "игрок бьёт бойца у лагеря - на вылазку не вышел никто");
                // На одного игрока выходят не все, и погоня держится у лагеря.
                h.m_246336_(maxOut[0] < bodies.size(),
                        "на одного игрока вышли все " + maxOut[0]);
                // The limit of 38 allows 6 blocks beyond the 32 quoted in the failure message.
                h.m_246336_(worst[0] <= 38.0,
                        "погоня ушла от лагеря на " + Math.round(worst[0])
                                + " при поводке 32");
                for (int i1 = 0; i1 < bodies.size(); i1++) {
                    KenshiMobBase m = bodies.get(i1);
                    // A fighter counts as returned only when it has left the sortie role and its
                    // hold position is one of the camp's cover positions.
                    h.m_246336_(m.siege().role() != SiegeRole.SORTIE
                            && c.camp.cover.contains(m.siege().holdPos()),
                            "после кайта боец " + i1 + " не вернулся на место: роль "
                                    + m.siege().role() + ", место " + m.siege().holdPos());
                }
                AlviDor.LOGGER.warn("[war-staff] вылазка: вышло {} из {}, "
                                + "дальше всех от лагеря {} блоков",
                        maxOut[0], bodies.size(), Math.round(worst[0]));
                releaseSortie(bodies);
                h.m_177412_();
            }
        };
        h.m_177423_(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                releaseSortie(bodies);
                throw e;
            }
        });
    }

    /** Сколько снарядов онагра осталось в обозе. */
    private static int ammo(Cargo cargo) {
        // Only stacks matching the onager shot are counted, so an empty train gives 0.
        int n = 0;
        for (ItemStack s : cargo.train()) {
            if (s.m_150930_(KenshiItems.ONAGER_SHOT.get())) {
                n += s.m_41613_();
            }
        }
        return n;
    }

    /** Отпускает и убирает бойцов вылазки и снимает удержание бюджета. */
    private static void releaseSortie(List<KenshiMobBase> bodies) {
        // Each fighter is released by the staff before it is removed from the level.
        for (KenshiMobBase m1 : bodies) {
            Staff.release(m1);
            m1.m_146870_();
        }
        AiLodBudget.testNearRelease();
    }

    /** Отпускает расчёт, убирает машину, стену и турель и снимает удержание бюджета. */
    private static void clearBreach(ServerLevel level, KenshiMobBase crew, BlockPos machine,
            BlockPos marked, int x0, int y, int z0) {
        Staff.release(crew);
        crew.m_146870_();
        level.m_7471_(machine, false);
        // Убираем остатки стены и всё, что вокруг неё осталось.
        int r = WALL_HALF + 6;
        for (BlockPos p : BlockPos.m_121976_(x0 - r, y, z0 + WALL_AT - 6,
                x0 + r, y + WALL_H + 2, z0 + WALL_AT + WALL_DEPTH + 6)) {
            if (!level.m_8055_(p).m_60795_()) {
                level.m_7471_(p, false);
            }
        }
        level.m_7471_(marked, false);
        AiLodBudget.testNearRelease();
    }

}
