/*
 * Measures an NPC's steady walking or running speed on a straight stone track and compares it with
 * a player's speed for the same athletics and agility levels. The generator creates one test per
 * skill pair and gait, but only when a system property is set. Each test builds a track and spawns
 * a goal-less NPC. It then drives the NPC each tick with a move request and times a 20-tick
 * window. The player figure is not measured by movement: it is computed from the speed attribute
 * that the skill handler sets on a fake player.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.SkillXpHandler;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;

/** Паритет скорости НПС и игрока по сетке навыков (атлетика x ловкость), шагом и бегом.
 *   Прогоны долгие, поэтому гейт выключен по умолчанию:
 *   включить -Dalvidor.terrainTests=true. */
@GameTestHolder("alvidor")
public class SpeedParityGameTest {
    /**
     * Each pair is {athletics, agility}; with two gaits this yields 10 tests.
     */
    private static final int[][] SKILLS = {{0, 0}, {50, 0}, {100, 0}, {50, 50}, {100, 100}};

    @GameTestGenerator
    public static Collection<TestFunction> cases() {
        List<TestFunction> out = new ArrayList<>();
        // Without -Dalvidor.terrainTests=true the list is empty and no speed tests are registered.
        if (!Boolean.getBoolean("alvidor." + "terrainTests")) return out;
        for (int[] sk : SKILLS) {
            for (boolean run : new boolean[]{false, true}) {
                String name = "speedparity.a" + sk[0] + "g" + sk[1] + (run ? "_run" : "_walk");
                // The batch name includes the gait flag, so each case gets its own batch; the
                // cases use a 200-tick limit.
                out.add(new TestFunction("speedparity_" + sk[0] + "_" + sk[1] + "_" + run, name,
                        "alvidor:gametest_arena64", 200, 0L, true, h -> run(h, sk[0], sk[1], run)));
            }
        }
        return out;
    }

    /** 40 тиков разгон, дальше 20 тиков установившегося хода, считаем среднюю скорость НПС за тик, сравниваем с игроком. */
    private static void run(GameTestHelper h, int ath, int agi, boolean running) {
        ServerLevel level = h.m_177100_();
        BlockPos o = h.m_177449_(new BlockPos(2, 4, 30));
        // Lays a 60-block-long, 3-wide stone strip one block below the start, running along +X.
        for (int x = 0; x < 60; x++) for (int z = -1; z <= 1; z++)
            level.m_7731_(o.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
        PathAgilityGameTest.keepLoaded(level, o, 60, 2);

        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "нет моба");
        // Yaw -90 faces the body along +X, down the track.
        mob.m_7678_(o.m_123341_() + 0.5, o.m_123342_(), o.m_123343_() + 0.5, -90f, 0f);
        mob.m_6518_(level, level.m_6436_(o), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        mob.m_21530_();

        mob.setOwnerUUID(UUID.randomUUID());
        // All goals and targets are cleared so nothing but the explicit move request steers the
        // body.
        mob.f_21345_.m_262460_(g -> true);
        mob.f_21346_.m_262460_(g -> true);
        mob.setSkillLevel(KenshiSkill.ATHLETICS, ath);
        mob.setSkillLevel(KenshiSkill.AGILITY, agi);

        double player = playerStride(level, ath, agi, running); // блоки за тик

        // The goal is 58 blocks down the track, beyond what the body can cover in 60 ticks at
        // these speeds, so it never stops early.
        Vec3 goal = new Vec3(o.m_123341_() + 58.5, o.m_123342_(), o.m_123343_() + 0.5);
        int[] t = {0};
        double[] x0 = {0};
        h.m_177423_(() -> {
            t[0]++;
            PathAgilityGameTest.keepLoaded(level, o, 60, 2); // удержание чанков трека загруженными
            if (running) mob.m_6858_(true);
            // The request is re-sent every tick; running uses combat urgency with a 1.30 factor,
            // walking uses patrol urgency with 1.00.
            mob.locomotion.request(new MoveIntent(goal, running ? Urgency.COMBAT : Urgency.PATROL, running ? 1.30 : 1.00));
            if (t[0] == 40) x0[0] = mob.m_20185_();
            if (t[0] < 60) return;
            // Example: X of 10.0 at tick 40 and 16.0 at tick 60 gives 6/20 = 0.300 blocks per
            // tick.
            double npc = (mob.m_20185_() - x0[0]) / 20.0;
            double ratio = npc / player;
            String line = String.format(Locale.ROOT,
                    "Атлетика %d, Ловкость %d, %s: НПС %.3f бл/тик (%.1f м/с), игрок %.3f (%.1f м/с) — НПС/игрок %.2f",
                    ath, agi, running ? "бег" : "шаг", npc, npc * 20, player, player * 20, ratio);
            AlviDor.LOGGER.warn("[SPEED-PARITY] {}", line);
            mob.m_146870_();
            // Допуск ±3%.
            if (Math.abs(ratio - 1.0) > 0.03) h.m_177284_(line);
            else h.m_177412_();
        });
    }

    /** Фейк-игроку те же навыки, скорость выставляет приватный SkillXpHandler.applySprintSpeed (вызов через рефлексию).
     *  Итог: скорость FakePlayer * 0.98/(1-f) блоков в тик. */
    private static double playerStride(ServerLevel level, int ath, int agi, boolean running) {
        FakePlayer fp =
                new FakePlayer(level,
                        new GameProfile(UUID.randomUUID(), "speedprobe"));
        PlayerSkillState.setLevel(fp, KenshiSkill.ATHLETICS, ath);
        PlayerSkillState.setLevel(fp, KenshiSkill.AGILITY, agi);
        // The sprint flag is set before the handler runs, so the run/walk choice feeds into the
        // speed attribute it sets.
        fp.m_6858_(running);
        try {
            Method m = SkillXpHandler.class.getDeclaredMethod("applySprintSpeed", ServerPlayer.class);
            m.setAccessible(true);
            // A null receiver requires applySprintSpeed to be static; any reflection failure
            // becomes an IllegalStateException.
            m.invoke(null, fp);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        double attr = fp.m_21133_(Attributes.f_22279_);
        float f = 0.54600006F; // 0.546 под ногами (стоун)
        // Steady state of v = v·f + 0.98·attr. Example: attr 0.1 gives 0.098 / 0.454 ≈ 0.216
        // blocks per tick, about 4.3 m/s.
        return 0.98 * attr / (1.0 - f);
    }
}
