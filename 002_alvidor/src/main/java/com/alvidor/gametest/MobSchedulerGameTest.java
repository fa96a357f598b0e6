/*
 * Game tests that place mobs on a shared platform and check the mob scheduler. They cover a world
 * snapshot with its grid search and crowd count, a guard that stops system-pool threads from
 * reading blocks, crowd pushing, perception of allies and enemies, and a resting body that must
 * still move when pushed or left without support. Each test builds its mobs through GameTestMobs
 * at fixed fractional coordinates, so distances are known in advance. Results are checked either
 * at once or from a delayed callback. The two body-rest tests share afterSleep, which owns the
 * setup and its order and takes only the poke and the final check.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.BodyRest;
import com.alvidor.mob.CrowdPush;
import com.alvidor.mob.CrowdSystem;
import com.alvidor.mob.Near;
import com.alvidor.mob.Perception;
import com.alvidor.mob.SystemThreads;
import com.alvidor.mob.WorldSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты шедулера мобов: слепок мира, страж потоков системы, толкотня,
 * восприятие и сон тела.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MobSchedulerGameTest {

    /**
     * Template name shared by every test in the class; the hard-coded coordinates below assume its
     * layout.
     */
    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void snapshotFindsAndCountsCrowd(GameTestHelper helper) {
        // Пятёрка впритирку и одиночка в стороне.
        List<KenshiMobBase> pack = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Mobs sit 0.1 apart along x, from 2.5 to 2.9, so the whole pack spans 0.4 and fits
            // inside the 1.0 search radius used below.
            pack.add(GameTestMobs.human(helper, 2.5 + i * 0.1, 2, 2.5));
        }
        // At (6.5, 6.5) the loner is about 5.66 blocks from the pack's first mob, far outside that
        // radius.
        KenshiMobBase far = GameTestMobs.human(helper, 6.5, 2, 6.5);

        WorldSnapshot s = new WorldSnapshot();
        // The snapshot is built once here and every later query reads it, so mobs moving
        // afterwards cannot change the counts.
        s.build(helper.m_177100_());

        int idx = s.indexOf(pack.get(0).m_19879_());
        helper.m_246336_(idx >= 0, "снимок не нашёл бойца");

        // Поиск по сетке рядом с первым бойцом находит всех пятерых.
        int[] found = {0};
        // The search may return other entries too; only ids that belong to the pack are counted,
        // so the expected total is exactly 5.
        s.forEachNear(pack.get(0).m_20185_(), pack.get(0).m_20189_(), 1.0, j -> {
            for (KenshiMobBase m : pack) {
                if (s.id[j] == m.m_19879_()) found[0]++;
            }
        });
        helper.m_246336_(found[0] == 5,
                "сетка нашла из пятёрки " + found[0] + " (ждали 5)");

        // Теснота: у бойца пятёрки четверо соседей, у одиночки — никого.
        int c = CrowdSystem.count(s, idx);
        // The count excludes the mob itself, hence 4 for a pack of 5.
        helper.m_246336_(c == 4,
                "теснота у бойца пятёрки " + c + " (ждали 4)");
        int farIdx = s.indexOf(far.m_19879_());
        // The short-circuit keeps count from being called with a negative index when the loner is
        // missing from the snapshot.
        helper.m_246336_(farIdx >= 0 && CrowdSystem.count(s, farIdx) == 0,
                "у одиночки в стороне теснота не 0");

        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void systemThreadCannotReadWorld(GameTestHelper helper) {
        // Без включённого стража тест не имеет смысла.
        helper.m_246336_(SystemThreads.GUARD,
                "страж выключен — стенд запускают в разработке");

        // The relative position is turned into an absolute one before the pool task captures it.
        BlockPos p = helper.m_177449_(new BlockPos(1, 1, 1));
        AtomicReference<Throwable> caught = new AtomicReference<>();
        ForkJoinPool pool = SystemThreads.pool();
        // Чтение блока с потока системы должно упасть на страже.
        pool.submit(() -> {
            // The join below blocks until this task ends, so caught is settled before the check
            // reads it.
            try {
                helper.m_177100_().m_8055_(p);
            } catch (Throwable t) {
                caught.set(t);
            }
        }).join();

        // A null in caught fails instanceof, so a read that silently succeeds fails the test just
        // as a wrong exception type does.
        helper.m_246336_(caught.get() instanceof IllegalStateException,
                "поток системы прочитал блок, страж промолчал: " + caught.get());

        // Чтение с главного потока проходит.
        helper.m_177100_().m_8055_(p);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void crowdPushPushesNeighbour(GameTestHelper helper) {
        // Сосед стоит вплотную справа от толкающего.
        KenshiMobBase a = GameTestMobs.human(helper, 3.5, 2, 3.5);
        // b stands 0.3 blocks to the positive-x side of a, so a correct push must give b a
        // positive x velocity.
        KenshiMobBase b = GameTestMobs.human(helper, 3.8, 2, 3.5);

        // Ждём пару тиков, чтобы появился снимок тика.
        helper.m_177306_(2L, () -> {
            // Velocity is zeroed first so that any positive vx read below can only come from the
            // push; the 0.001 threshold ignores tiny values.
            b.m_20256_(Vec3.f_82478_);
            boolean ours = CrowdPush.push(a);
            helper.m_246336_(ours, "снимка нет — сработала бы ваниль");
            double vx = b.m_20184_().f_82479_;
            helper.m_246336_(vx > 0.001, String.format(Locale.ROOT,
                    "сосед справа не получил толчка от толкающего: vx=%.4f", vx));
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void perceptionCountsSides(GameTestHelper helper) {
        // Трое синих, двое красных рядом и синий одиночка далеко.
        List<KenshiMobBase> blue = new ArrayList<>();
        List<KenshiMobBase> red = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Blue mobs stand at x 2.5, 3.5 and 4.5 on z 2.5, and red ones at x 2.5 and 3.5 on z
            // 5.5. From blue.get(0), the blues are 1 and 2 blocks away and the reds 3 and about
            // 3.16, all within 8.
            blue.add(GameTestMobs.human(helper, 2.5 + i, 2, 2.5));
        }
        for (int i = 0; i < 2; i++) {
            red.add(GameTestMobs.human(helper, 2.5 + i, 2, 5.5));
        }
        // The loner is 40 blocks away along z. That puts it outside both the 8-block queries and
        // the 16-block perception radius, even though it gets the blue team id.
        KenshiMobBase loner = GameTestMobs.human(helper, 2.5, 2, 42.5);
        helper.m_177423_(() -> {
            // Снимаем у всех мобов задачи и цели, чтобы они стояли на месте.
            for (KenshiMobBase m : helper.m_177100_().m_45976_(
                    KenshiMobBase.class,
                    new AABB(helper.m_177449_(BlockPos.f_121853_)).m_82400_(64.0))) {
                // The predicate accepts every goal, so none is kept.
                m.f_21345_.m_262460_(g -> true);
                m.f_21346_.m_262460_(g -> true);
            }
            for (KenshiMobBase m : blue) m.setTeamId(9101);
            for (KenshiMobBase m : red) m.setTeamId(9102);
            loner.setTeamId(9101);
        });
        // Проверяем через 25 тиков, когда восприятие уже посчитано.
        helper.m_177306_(25L, () -> {
            int[] mates = {0};
            int[] any = {0};
            // team should see the two other blues, with the loner dropped by distance; each counts
            // all four nearby mobs regardless of team.
            Near.team(blue.get(0), 8.0, 9101, m -> { mates[0]++; return true; });
            Near.each(blue.get(0), 8.0, m -> { any[0]++; return true; });
            helper.m_246336_(mates[0] == 2,
                    "Near.team нашёл своих " + mates[0] + " (ждали 2: одиночка далеко)");
            helper.m_246336_(any[0] == 4,
                    "Near.each нашёл " + any[0] + " (ждали 4)");

            Perception p = blue.get(0).perception;
            helper.m_246336_(p.surroundAt >= 0,
                    "восприятие не посчитало окружение");
            // Чужие: живые мобы не синей команды в радиусе 16 блоков.
            KenshiMobBase me = blue.get(0);
            // The box is inflated by 17 so it fully covers the 16-block sphere; 256 is 16 squared,
            // compared against squared distance, and the mob itself is excluded.
            int foes = helper.m_177100_().m_6443_(KenshiMobBase.class,
                    me.m_20191_().m_82400_(17.0),
                    m -> m != me && m.getTeamId() != 9101
                         && !m.isKnockedOut()
                         && m.m_20280_(me) <= 256.0).size();
            // foes >= 2 stops the check from passing when both counts are zero, since the two reds
            // stand within about 3.2 blocks.
            helper.m_246336_(p.allies == 2 && p.enemies == foes && foes >= 2,
                    "окружение свои/чужие " + p.allies + "/" + p.enemies
                            + " (ждали 2/" + foes + ")");
            helper.m_177412_();
        });
    }

    // =========================================================================
    // Спящее тело: пробуждение от толчка и падение без опоры.
    // =========================================================================

    /**
     * Ставит моба без задач, ждёт, пока тело уснёт, затем применяет
     * {@code poke} и через {@code wait} тиков проверяет {@code check}.
     * При ванильной механике тест сразу успешен.
     */
    private static void afterSleep(GameTestHelper helper, Consumer<KenshiMobBase> poke,
            int wait, Consumer<KenshiMobBase> check) {
        // With the vanilla mechanism there is no rest state to test, so the test passes before
        // anything is spawned.
        if (BodyRest.VANILLA) {
            helper.m_177412_();
            return;
        }
        KenshiMobBase m = GameTestMobs.human(helper, 3.5, 2, 3.5);
        helper.m_177423_(() -> {
            m.f_21345_.m_262460_(g -> true);
            m.f_21346_.m_262460_(g -> true);
        });
        helper.m_177306_(40L, () -> {
            // An assertion failure here comes before poke runs, so the poke and the check only act
            // on a body that really went to rest.
            helper.m_246336_(m.bodyRest.armed(),
                    "стоящее тело не уснуло за 40 тиков");
            poke.accept(m);
            // This wait is scheduled from inside the 40-tick callback, so it counts from the poke,
            // not from spawn.
            helper.m_177306_(wait, () -> {
                check.accept(m);
                helper.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 80)
    public static void bodyRestSleepsAndWakesOnPush(GameTestHelper helper) {
        // Толчок по x должен сдвинуть спящее тело.
        double[] x0 = {0};
        afterSleep(helper, m -> {
            x0[0] = m.m_20185_();
            // The body gets 0.4 per tick in x, and after 3 ticks it must be more than 0.2 from
            // where it started, which a body that stayed frozen cannot satisfy.
            m.m_20334_(0.4, 0.0, 0.0);
        }, 3, m -> helper.m_246336_(m.m_20185_() > x0[0] + 0.2,
                String.format(Locale.ROOT,
                        "толчок не сдвинул спящее тело: dx=%.3f", m.m_20185_() - x0[0])));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 80)
    public static void bodyRestFallsWhenSupportRemoved(GameTestHelper helper) {
        // Убрали блок под спящим телом — оно должно упасть, а не висеть.
        double[] y0 = {0};
        afterSleep(helper, m -> {
            y0[0] = m.m_20186_();
            // (3,1,3) is the block directly under the mob spawned at (3.5, 2, 3.5); 6 ticks later
            // its y must have dropped by more than 0.3.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50016_);
        }, 6, m -> helper.m_246336_(m.m_20186_() < y0[0] - 0.3,
                String.format(Locale.ROOT,
                        "опору убрали, а тело висит: dy=%.3f", m.m_20186_() - y0[0])));
    }

}
