/*
 * Runs two game tests of a city garrison defending against a raid. The line test stages eight
 * defenders once for a city held by guard home and once for a player-owned city. Each side runs
 * through a bombard tick and then an assault tick of Garrison, and the sorted pre-breach positions
 * of the two sides must be identical. The sortie test places an onager near a small city and ticks
 * the garrison every game tick. Once the engine is gone it checks that at least two defenders went
 * out, that all returned to hold positions, and that none strayed more than 56 blocks past the
 * city edge.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import com.alvidor.war.Stage;
import com.alvidor.war.siege.Camp;
import com.alvidor.war.siege.CityAnalysis;
import com.alvidor.war.siege.Garrison;
import com.alvidor.war.siege.Staff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarDefenseGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * City key used as the guard home of NPC defenders and as the raid's key in the NPC case.
     */
    private static final String KEY = "стенд-город";
    /**
     * The same value goes to WarStands.pen at the start and to Arenas.arena at cleanup, so the
     * area that is set up is the one that gets restored.
     */
    private static final int PEN = 44;

    /**
     * Расстановка обороны у города НПС и у города игрока должна совпадать.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200, m_177043_ = "war_defense_lines")
    public static void warDefenseLines(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos o = WarStands.pen(helper, PEN);
        BlockPos at = anchor(o, 1);
        int y = at.m_123342_(), x0 = at.m_123341_(), z0 = at.m_123343_();

        // Only the player-side run gets an owner; the NPC run passes null to both spawn and scene.
        var ownerB = UUID.randomUUID();
        List<KenshiMobBase> npcSide = spawn(level, x0, y, z0, null);
        List<KenshiMobBase> playerSide = new ArrayList<>();

        List<List<BlockPos>> got = new ArrayList<>();
        // The order matters: player bodies are spawned only after the NPC scene has discarded its
        // defenders and attackers, so both sides reuse the same coordinates without colliding.
        helper.m_177425_().m_177552_(() -> visible(helper, npcSide))
            .m_177562_(() -> got.add(scene(helper, level, x0, y, z0, npcSide, null)))
            .m_177562_(() -> playerSide.addAll(spawn(level, x0, y, z0, ownerB)))
            .m_177552_(() -> visible(helper, playerSide))
            .m_177562_(() -> got.add(scene(helper, level, x0, y, z0, playerSide, ownerB)))
            .m_177562_(() -> helper.m_246336_(got.size() == 2 && got.get(0).equals(got.get(1)),
                "расстановка у города НПС и у города игрока разная: " + got))
            .m_177562_(() -> Arenas.arena(level, o, PEN, 0, false))
            .m_177543_();
    }

    /**
     * Spawns eight bodies in a row from x0-4 to x0+3 at z0+30, the city centre; a non-null owner
     * marks them as player-owned, otherwise they get guard home KEY, slot 0.
     */
    private static List<KenshiMobBase> spawn(ServerLevel level, int x0, int y, int z0, UUID owner) {
        List<KenshiMobBase> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            var m = WarStands.body(level, x0 - 4 + i, y, z0 + 30);
            if (owner != null) {
                m.setOwnerUUID(owner);
            } else {
                m.brain().setGuardHome(KEY);
                m.brain().setGuardSlot(0);
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Ждёт, пока все тела стенда станут видны миру.
     */
    private static void visible(GameTestHelper helper, List<KenshiMobBase> ms) {
        // A failed assertion here makes the surrounding wait step retry on the next tick rather
        // than fail the test.
        for (var m : ms) {
            helper.m_246336_(helper.m_177100_().m_8791_(m.m_20148_()) != null,
                "тело стенда ещё не видно миру");
        }
    }

    /**
     * Ставит оборону, проверяет места до и после прорыва и отпуск гарнизона;
     * возвращает места защитников до прорыва.
     */
    private static List<BlockPos> scene(GameTestHelper helper, ServerLevel level, int x0, int y, int z0,
                                        List<KenshiMobBase> defenders, UUID owner) {
        var ofPlayer = owner != null;
        var city = city(x0, y, z0, 20);
        // The NPC raid targets KEY; the player raid passes the owner instead of the key.
        var c = WarStands.raid(x0, z0 - 60, x0, y, z0 + 30, 20,
            ofPlayer ? "" : KEY, owner, new Cargo());
        // The camp stands 20 blocks south of the anchor and uses the city's only entry.
        c.camp = new Camp(x0, y, z0 - 20, 0, 1, city.entries.get(0));
        Staff.of(c, city);

        var g = Garrison.of(level, c);
        // Time 0 with Stage.BOMBARD should place defenders at the narrow spot before any attacker
        // exists.
        g.tick(level, 0, Stage.BOMBARD);

        var before = places(defenders);
        var choke = new BlockPos(x0, y, z0 + 16);
        // distSqr of at most 36 means within 6 blocks; for example, (x0+3, y, z0+20) gives 9+16=25
        // and counts. Six of the eight defenders are expected there.
        long atChoke = before.stream().filter(p -> p != null && p.m_123331_(choke) <= 36).count();
        helper.m_246336_(atChoke == 6,
            (ofPlayer ? "игрок" : "НПС") + ": в узком месте за стеной " + atChoke + " из 6, места " + before
                + ", защитников по штабу " + g.defenders(level, false).size()
                + ", дом первого '" + defenders.get(0).brain().guardHome()
                + "', узкие места " + g.slots().subList(0, 3));
        for (var m : defenders) {
            helper.m_246336_(c.id.equals(m.siege().clash()) && m.siege().side() == 1,
                "защитник не помечен стороной боя");
        }

        // четверо нападающих уже за линией обороны
        var far = new ArrayList<KenshiMobBase>();
        // Attackers at z0+25 are already past the choke at z0+16, and registering them in c.bodies
        // makes the garrison see them.
        for (int i = 0; i < 4; i++) {
            var a = WarStands.body(level, x0 - 2 + i, y, z0 + 25);
            c.bodies.put(a.m_20148_(), a);
            far.add(a);
        }
        // After the breach the line must drop to 1 and every defender must move more than 6 blocks
        // away from the choke.
        g.tick(level, 10, Stage.ASSAULT);

        helper.m_246336_(g.line() == 1,
            (ofPlayer ? "игрок" : "НПС") + ": четверо за линией, а оборона на линии " + g.line());
        for (var p : places(defenders)) {
            helper.m_246336_(p != null && p.m_123331_(choke) > 36,
                "после прорыва защитник остался у входа: " + p);
        }

        // Release must clear both the clash mark and the hold position, which the following loop
        // asserts.
        Garrison.release(level, c);
        for (var m : defenders) {
            helper.m_246336_(m.siege().clash() == null && m.siege().holdPos() == null,
                "отпуск не снял метку боя или место");
            // Discarding bodies here keeps them out of the next scene, which spawns at the same
            // place.
            m.m_146870_();
        }
        for (var a : far) {
            a.m_146870_();
        }
        return before;
    }

    /**
     * Места защитников, отсортированные по X, затем по Z; пустые в конце.
     */
    private static List<BlockPos> places(List<KenshiMobBase> ms) {
        List<BlockPos> out = new ArrayList<>();
        for (var m : ms) {
            out.add(m.siege().holdPos());
        }
        // Null positions go last, and the rest sort by X and then by Z.
        out.sort(Comparator.nullsLast(Comparator
            .<BlockPos>comparingInt(p -> p.m_123341_()).thenComparingInt(p -> p.m_123343_())));
        return out;
    }

    /**
     * Вылазка: защитники выходят ломать осадную машину и возвращаются на свои места.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 2400, m_177043_ = "war_defense_sortie")
    public static void warDefenseSortie(GameTestHelper helper) {
        BlockPos o = WarStands.pen(helper, PEN);
        BlockPos at = anchor(o, 3);
        int y = at.m_123342_(), x0 = at.m_123341_(), z0 = at.m_123343_();
        ServerLevel level = helper.m_177100_();

        // Paired with testNearRelease on both exit paths of this test.
        AiLodBudget.testNearHold();

        var city = city(x0, y, z0, 16);
        var c = WarStands.raid(x0, z0 - 60, x0, y, z0 + 30, 20,
            KEY, null, new Cargo());
        // The camp is only 6 blocks south of the onager here, closer than in the line test.
        c.camp = new Camp(x0, y, z0 - 6, 0, 1, city.entries.get(0));

        var machine = new BlockPos(x0, y, z0);
        WarStands.onager(helper, machine);
        // The machine is registered in the camp before Staff.of is called.
        c.camp.machines.add(machine);
        Staff.of(c, city);

        var defenders = new ArrayList<KenshiMobBase>();
        for (int i = 0; i < 4; i++) {
            var m = WarStands.body(level, x0 - 2 + i, y, z0 + 24);
            m.brain().setGuardHome(KEY);
            m.brain().setGuardSlot(0);
            defenders.add(m);
        }
        var g = Garrison.of(level, c);

        // Single-element arrays let the per-tick lambda update counters that outlive each call.
        long[] tick = {0};
        long[] brokeAt = {-1};
        int[] went = {0};      // больше всех на вылазке разом
        double[] far = {0};    // дальше всех от края территории
        helper.m_177423_(() -> {
            long t = tick[0]++;
            // Time passed to the garrison advances in steps of 10; ticks 20 to 29 all pass 20.
            g.tick(level, 10 * (t / 10), Stage.BOMBARD);

            int out = 0;
            for (var m : defenders) {
                if (g.onSortie(m.m_20148_())) {
                    out++;
                }
                // расстояние от края территории, а не от центра
                far[0] = Math.max(far[0], Math.hypot(m.m_20185_() - city.cx, m.m_20189_() - city.cz) - city.radius);
            }
            went[0] = Math.max(went[0], out);

            // Records the first tick on which no engine is found at the machine position.
            if (brokeAt[0] < 0 && SiegeEngines.engineAt(level, machine) == null) {
                brokeAt[0] = t;
            }
            // Checks run once, exactly 40 ticks after the break.
            if (brokeAt[0] >= 0 && t == brokeAt[0] + 40) {  // 2 сек после разлома
                // The finally block cleans up even when an assertion throws, and succeed is
                // reached only if all assertions passed.
                try {
                    helper.m_246336_(went[0] >= 2,
                        "на вылазку вышло " + went[0]);
                    for (var m : defenders) {
                        helper.m_246336_(!g.onSortie(m.m_20148_()) && m.siege().role() != SiegeRole.SORTIE
                                && m.siege().holdPos() != null,
                            "после вылазки боец не вернулся на место: роль " + m.siege().role()
                                + ", место " + m.siege().holdPos());
                    }
                    helper.m_246336_(far[0] <= 56,
                        "вылазка ушла от края территории на " + Math.round(far[0]));
                    AlviDor.LOGGER.warn("[war-defense] вылазка: {} бойцов, машина сломана за {} с, дальше всех {} от края",
                        went[0], brokeAt[0] / 20, Math.round(far[0]));
                } finally {
                    Garrison.release(level, c);
                    for (var m : defenders) {
                        m.m_146870_();
                    }
                    Arenas.arena(level, o, PEN, 0, false);
                    AiLodBudget.testNearRelease();
                }
                helper.m_177412_();
            }
        });

        // Fires shortly before the 2400-tick limit; if the machine never broke, the test builds a
        // per-defender report of role, target, give-up window, distance, goals and path, cleans
        // up, and fails with that report.
        helper.m_177127_(2350L, () -> {
            if (brokeAt[0] < 0) {
                // разбор, почему машина так и не сломана
                var sb = new StringBuilder("машина не сломана за 2 минуты, вышло " + went[0] + ":");
                for (var m : defenders) {
                    sb.append(String.format(" [%s роль %s к машине %d (сдался %d до %d, тик %d) d=%.1f goals=%s]",
                            m.m_7755_().getString(), m.siege().role(), m.siege().moveToId(),
                            m.siege().failId(), m.siege().failUntil(), m.f_19797_,
                            Math.sqrt(m.m_20238_(machine.m_252807_())),
                            m.f_21345_.m_25386_().map(x -> x.m_26015_().getClass().getSimpleName()).toList())
                        + " ход: " + m.locomotion.describe()
                        + " путь " + (m.m_21573_().m_26570_() == null ? "нет"
                            : m.m_21573_().m_26570_().m_77398_() + " узлов, конец "
                                + m.m_21573_().m_26570_().m_77406_()));
                }
                Garrison.release(level, c);
                for (var m : defenders) {
                    m.m_146870_();
                }
                Arenas.arena(level, o, PEN, 0, false);
                AiLodBudget.testNearRelease();
                helper.m_177284_(sb.toString());
            }
        });
    }

    private static BlockPos anchor(BlockPos pen, int dz) {
        // Offsets from the pen by 22 in X, 1 in Y and dz in Z; the line test uses dz=1 and the
        // sortie test uses dz=3.
        return pen.m_7918_(22, 1, dz);
    }

    private static CityAnalysis city(int x0, int y, int z0, int radius) {
        var entry = new CityAnalysis.Entry(x0, z0 + 6, false, x0, z0 + 10);
        var goals = List.of(new CityAnalysis.Goal(x0 + 6, z0 + 34, "store"),
            new CityAnalysis.Goal(x0 - 6, z0 + 40, "store"));
        // The city is centred at (x0, z0+30) and spans heights y-1 to y+6, with one entry near
        // z0+6 and two store goals.
        return CityAnalysis.manual(x0, z0 + 30, y - 1, y + 6, radius, 3,
            List.of(entry), goals, List.of());
    }
}
