/*
 * Generates terrain-pathfinding game tests from LocomotionScenarios, one per scenario and per
 * mode. "intent" mode re-issues a MoveIntent through the mob's locomotion every tick. "nav" mode
 * drives vanilla navigation directly. Each run builds an arena 80 blocks above the test origin,
 * spawns a human at the arena start s() with only swim and door goals, and passes once the mob is
 * near target t(). Mobs and arenas are kept in static lists and removed at the start of the next
 * run, so a run's arena stays in the world until another run begins.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiDoorOpenGoal;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.locomotion.LocomotionScenarios;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.util.TerrainArena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder("alvidor")
public class LocomotionGameTest {

  private static final int ARENA_Y = 80;
  private static final List<Entity> LEFT_MOBS = new ArrayList<>();
  private static final List<TerrainArena.Built> LEFT_ARENAS = new ArrayList<>();

  /**
   * Discards each still-alive mob from earlier runs, clears their arenas, and empties both lists.
   */
  private static void sweep(ServerLevel level) {
    for (var e : LEFT_MOBS) if (e.m_6084_()) e.m_146870_();
    LEFT_MOBS.clear();
    for (var a : LEFT_ARENAS) a.clear(level);
    LEFT_ARENAS.clear();
  }

  @GameTestGenerator
  public static Collection<TestFunction> scenarios() {
    var out = new ArrayList<TestFunction>();
    // Without -Dalvidor.terrainTests=true no terrain tests are registered at all.
    if (!Boolean.getBoolean("alvidor.terrainTests")) return out;
    String only = System.getProperty("alvidor.terrainOnly", "");
    for (LocomotionScenarios.Scenario sc : LocomotionScenarios.all()) {
      for (String mode : new String[]{"intent", "nav"}) {
        // alvidor.terrainOnly is a comma list of exact scenario names. For example, "a,b" keeps
        // only scenarios a and b, each still in both modes. An empty value keeps everything.
        if (!only.isEmpty() && !Arrays.asList(only.split(",")).contains(sc.name())) continue;
        // 20 ticks per second. A 30-second scenario gets 600 ticks, and its timeout is 600 + 40 =
        // 640. There are no setup ticks, and the test is marked required.
        int ticks = sc.seconds() * 20;
        var tf = new TestFunction(
            "terrain_" + sc.name() + "_" + mode, "locomotiongametest." + sc.name() + "_" + mode,
            "alvidor:gametest_platform", ticks + 40, 0L, true,
            h -> run(h, sc, mode, ticks));
        out.add(tf);
      }
    }
    return out;
  }

  private static void run(GameTestHelper h, LocomotionScenarios.Scenario sc, String mode, int ticks) {
    ServerLevel level = h.m_177100_();
    // Sweeping first matters because every run builds at the same relative origin, and leftovers
    // would block or alter the new arena.
    sweep(level);
    BlockPos origin = h.m_177449_(new BlockPos(0, ARENA_Y, 0));
    var a = TerrainArena.build(level, origin, sc.layers());
    LEFT_ARENAS.add(a);

    KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
    h.m_246336_(mob != null, "не удалось создать бойца");
    mob.m_7678_(a.s().m_123341_() + 0.5, a.s().m_123342_(), a.s().m_123343_() + 0.5, 0f, 0f);
    mob.m_6518_(level, level.m_6436_(a.s()), MobSpawnType.COMMAND, null, null);
    level.m_7967_(mob);
    LEFT_MOBS.add(mob);
    mob.setOwnerUUID(UUID.randomUUID());
    mob.m_21530_();
    // Removes every goal from both selectors. Movement then comes only from this test's driver,
    // plus the swim goal at priority 1 and the door goal at priority 2.
    mob.f_21345_.m_262460_(g -> true);
    mob.f_21346_.m_262460_(g -> true);
    mob.f_21345_.m_25352_(1, new KenshiSwimGoal(mob));
    mob.f_21345_.m_25352_(2, new KenshiDoorOpenGoal(mob));

    Vec3 goal = new Vec3(a.t().m_123341_() + 0.5, a.t().m_123342_(), a.t().m_123343_() + 0.5);
    long start = level.m_46467_();

    // A one-element array, so the tick lambda can count down between calls.
    int[] navCd = {0};
    // The lambda runs every tick and throws until the mob arrives. The last thrown message is what
    // is reported if the timeout hits.
    h.m_177361_(() -> {
      if (mode.equals("intent")) mob.locomotion.request(new MoveIntent(goal, Urgency.PATROL, 1.0));
      else if (--navCd[0] <= 0 || mob.m_21573_().m_26571_()) {
        navCd[0] = 20;
        mob.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.0);
      }
      double dx = mob.m_20185_() - goal.f_82479_, dz = mob.m_20189_() - goal.f_82481_;
      // 2.25 is 1.5 squared. Arrival means within 1.5 blocks horizontally and within 1.2 blocks
      // vertically. For example, dx = 1, dz = 1 gives 2 < 2.25.
      var s = (dx * dx + dz * dz) < 2.25 && Math.abs(mob.m_20186_() - goal.f_82480_) < 1.2;
      if (!s) {
        var path = mob.m_21573_().m_26570_();
        // The failure text gives the mob and target positions relative to the arena origin,
        // whether the current path is complete or partial and where it ends, and whether the mob
        // is in water.
        throw new GameTestAssertException(sc.name() + "/" + mode + ": не дошёл, стоит у "
            + mob.m_20183_().m_121996_(origin).m_123344_() + " (цель " + a.t().m_121996_(origin).m_123344_()
            + "), путь=" + (path == null ? "нет" : (path.m_77403_() ? "полный" : "частичный") + " до "
              + (path.m_77395_() == null ? "?" : path.m_77395_().m_77288_().m_121996_(origin).m_123344_()))
            + ", в воде=" + mob.m_20069_());
      }
      // Elapsed time is logged in whole seconds, since integer division truncates.
      AlviDor.LOGGER.warn(
          "[TERRAIN-TEST] {}/{}: дошёл за {} с", sc.name(), mode, (level.m_46467_() - start) / 20L);
      mob.m_146870_();
    });
  }
}
