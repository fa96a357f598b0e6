/*
 * Spawns a melee cavalry mob on the test platform, equips it, gives it a horse, and then for 880
 * ticks keeps re-forcing chunks and re-sending a combat move intent toward a point 30 blocks along
 * Z. One callback records the horse's ride speed and a diagnostic string at the horse's 10th tick.
 * A final check, held back until the horse reaches 110 ticks, asserts that this speed lies in a
 * narrow band, that the horse covered more than 10 blocks and that the rider is still mounted. The
 * per-tick callbacks, the tick-899 release and the final check all share the forced chunk list.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mount.CavalryKit;
import com.alvidor.mount.RiddenHorse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CavalryRideGameTest {

    /**
     * Всадник ближнего боя на своём коне гонит к цели в 30 блоках на COMBAT=2.0:
     * скорость на 10-м тике коня должна быть в разумных пределах (разгон постепенный),
     * конь должен проехать больше 10 блоков, а всадник — остаться в седле.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 900)
    public static void cavalryRideAccelerates(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        @SuppressWarnings("unchecked")
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "моб не создался");
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        // держим загруженными чанки вокруг старта и вдоль маршрута на 40 блоков по Z
        List<ChunkPos> forced = new ArrayList<>();
        // Chunk indices come from block coordinates shifted right by 4, and since + binds tighter
        // than >>, the Z bound is (z + 40) >> 4. For a start at x=35, z=10 this forces X chunks
        // 1..3 and Z chunks -1..3, a strip one chunk wide on each side of the route.
        for (int cx = (at.m_123341_() >> 4) - 1; cx <= (at.m_123341_() >> 4) + 1; cx++) {
            for (int cz = (at.m_123343_() >> 4) - 1; cz <= (at.m_123343_() + 40 >> 4); cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
            }
        }
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        // The seeded Random makes equip pick the same kit on every run.
        CavalryKit.equip(mob, CavalryKit.Kind.MELEE, new Random(1L));
        level.m_7967_(mob);
        AbstractHorse horse = CavalryKit.giveHorse(mob, level);
        h.m_246336_(horse != null && mob.m_20202_() == horse, "не сел на коня");
        h.m_246336_(mob.mount.horse() == horse && mob.mount.cavalry(),
                "конь не стал своим");
        Vec3 start = horse.m_20182_();
        Vec3 goal = start.m_82520_(0.0, 0.0, 30.0); // 30 блоков прямо
        // One-element arrays let the scheduled lambdas write results back, because captured locals
        // must be effectively final.
        float[] at10 = new float[1];
        String[] state = new String[1];
        for (int t = 1; t <= 880; t++) {
            final int tick = t;
            h.m_177306_(t, () -> {
                for (ChunkPos cp : forced) {
                    level.m_8602_(cp.f_45578_, cp.f_45579_, true);
                }
                // The same intent is sent on every scheduled tick from 1 to 880.
                mob.locomotion.request(new MoveIntent(goal, Urgency.COMBAT, 2.0));
                // The snapshot fires when the horse's own tick counter equals 10, which need not
                // match the test tick t. The tick-880 fallback runs only if no snapshot was taken,
                // so the final check always has a value and a diagnostic string.
                if (horse.f_19797_ == 10 || (tick == 880 && state[0] == null)) {
                    // снимок на 10-м тике коня, либо в конце, если 10-й тик так и не наступил
                    at10[0] = ((RiddenHorse) horse).alvidor$rideSpeed();
                    MoveControl mc = horse.m_21566_();
                    state[0] = "тиков_коня=" + horse.f_19797_ + " тиков_седока=" + mob.f_19797_
                            + " ai_седока=" + mob.m_21525_() + " удалён=" + horse.m_213877_()
                            + " в_мире=" + (level.m_6815_(horse.m_19879_()) == horse)
                            + " noAi=" + horse.m_21525_()
                            + String.format(" правит=%s курс=%s zza=%.2f хочет=%s цель=(%.1f,%.1f) скорость_нав=%.2f конь_двинулся=%.2f",
                            horse.m_6688_() == mob,
                            ((RiddenHorse) horse).alvidor$aiYaw(),
                            horse.f_20902_, mc.m_24995_(), mc.m_25000_() - horse.m_20185_(),
                            mc.m_25002_() - horse.m_20189_(), mc.m_24999_(),
                            horse.m_20182_().m_82546_(start).m_165924_());
                }
            });
        }
        // If the final check is still failing just before the 900-tick limit, release the route
        // here so the chunks do not stay forced after the timeout.
        h.m_177306_(899, () -> {
            for (ChunkPos cp : forced) {
                level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            }
        });
        // A failing assertion here makes the block run again on a later tick until every check
        // passes or the 900-tick limit is hit. The first check holds the rest back until the horse
        // has ticked 110 times.
        h.m_177361_(() -> {
            h.m_246336_(horse.f_19797_ >= 110, "конь ещё не набрал 110 тиков (чанки прогружаются)");
            float v10 = at10[0];
            double moved = horse.m_20182_().m_82546_(start).m_165924_();
            // Both bounds are exclusive: a snapshot speed of 0.3 or below, or 6.0 or above, fails
            // and appends the tick-10 diagnostics.
            h.m_246336_(v10 > 0.3F && v10 < 6.0F, "скорость через полсекунды "
                    + v10 + " м/с — разгон не постепенный; " + state[0]);
            MoveControl mc = horse.m_21566_();
            String end = String.format("v=%.2f тиков=%d zza=%.2f хочет=%s цель=(%.1f,%.1f) нав=%.2f курс=%.0f поворот=%.0f путь=%s",
                    ((RiddenHorse) horse).alvidor$rideSpeed(),
                    horse.f_19797_, horse.f_20902_, mc.m_24995_(),
                    mc.m_25000_() - horse.m_20185_(), mc.m_25002_() - horse.m_20189_(),
                    mc.m_24999_(),
                    ((RiddenHorse) horse).alvidor$aiYaw(), horse.m_146908_(),
                    horse.m_21573_().m_26570_() != null);
            h.m_246336_(moved > 10.0, "конь проехал всего "
                    + String.format("%.1f", moved) + " блоков к цели в 30; " + end
                    + " | на 10-м: " + state[0]);
            // Chunks are released just before the mounted check, so they are freed once speed and
            // distance pass even if that last assertion fails. The tick-899 release covers runs
            // that never get this far.
            for (ChunkPos cp : forced) {
                level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            }
            h.m_246336_(mob.m_20202_() == horse, "всадник слетел: " + end
                    + " стоит_на_дыбах=" + horse.m_30622_() + " под_крышей=" + mob.mount.indoors()
                    + " хочет_ехать=" + mob.mount.wantsToRide() + " конь_жив=" + horse.m_6084_()
                    + " мы_в=" + mob.m_20183_() + " конь_в=" + horse.m_20183_());
        });
    }

}
