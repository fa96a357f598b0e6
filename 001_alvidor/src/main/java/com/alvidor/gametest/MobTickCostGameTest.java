/*
 * Measures how much server tick time a crowd of fighters from one faction costs. It spawns up to
 * 120 Holy Nation mobs in a grid and lets them run through a warm-up. It then reads AiTimer's
 * figures every tick for a fixed window, logs the averages and finishes with the GoalProfiler
 * report. AiTimer is reset after every read, so each sample covers one tick, and GoalProfiler is
 * enabled only for the measured window. The test fails if too few mobs spawn or if no mob ticked
 * while it was measuring.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.diag.AiTimer;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Стенд цены толпы: спавнит толпу бойцов одной фракции, после прогрева замеряет
 * время тика по AiTimer и печатает отчёт GoalProfiler в лог.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MobTickCostGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Сколько бойцов спавнить. */
    private static final int MOBS = 120;
    /** Сколько тиков мерить после прогрева. */
    private static final int MEASURE_TICKS = 200;
    /** Сколько тиков дать на прогрев до начала замера. */
    private static final int WARMUP_TICKS = 40;

    /**
     * The 1200-tick limit leaves room for the 40 warm-up ticks plus the 200 measured ticks.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 1200)
    public static void crowdTickCost(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Фиксированный сид, чтобы прогоны были повторяемыми.
        java.util.Random seed = new java.util.Random(20260917L);
        List<KenshiMobBase> spawned = new ArrayList<>();
        // Бойцы встают сеткой по 12 в ряд.
        BlockPos at = helper.m_177449_(new BlockPos(1, 2, 1));
        for (int i = 0; i < MOBS; i++) {
            KenshiMobBase mob = com.alvidor.command.MobTypes.createForFaction(
                    level, com.alvidor.factions.FactionId.HOLY_NATION, seed);
            // createForFaction may return null; that index is skipped but still uses up its grid
            // cell, so the grid can have gaps.
            if (mob == null) continue;
            // Grid example: i = 25 gives column 25 % 12 = 1 and row 25 / 12 = 2, which places the
            // mob 1.2 blocks along x and 2.4 blocks along z from the corner.
            double x = at.m_123341_() + (i % 12) * 1.2;
            double z = at.m_123343_() + (i / 12) * 1.2;
            mob.m_7678_(x, at.m_123342_(), z, seed.nextFloat() * 360F, 0F);
            level.m_7967_(mob);
            spawned.add(mob);
        }
        // With MOBS = 120, fewer than 60 spawned fails the test instead of measuring a much
        // thinner crowd.
        if (spawned.size() < MOBS / 2) {
            helper.m_177284_("заспавнилось слишком мало бойцов: " + spawned.size());
            return;
        }

        // Single-element arrays let the per-tick lambda update these counters, because captured
        // locals must be effectively final.
        int[] ticks = {0};
        long[] tickNanos = {0};
        long[] aiNanos = {0};
        long[] pushNanos = {0};
        long[] ourNanos = {0};
        int[] counted = {0};
        // Runs every game tick. Ticks 1 to 40 are warm-up, ticks 41 to 240 are each sampled, and
        // tick 240 also produces the report, so exactly MEASURE_TICKS samples are summed.
        helper.m_177423_(() -> {
            ticks[0]++;
            if (ticks[0] == WARMUP_TICKS) {
                // Конец прогрева: сбросить счётчики и включить профилировщик целей.
                AiTimer.reset();
                com.alvidor.diag.GoalProfiler.reset();
                com.alvidor.diag.GoalProfiler.enabled = true;
                return;
            }
            if (ticks[0] <= WARMUP_TICKS) return;
            // AiTimer gives milliseconds as doubles; they are summed as nanoseconds in longs,
            // dropping any fraction below one nanosecond.
            tickNanos[0] += (long) (AiTimer.tickMs() * 1e6);
            aiNanos[0]   += (long) (AiTimer.aiMs() * 1e6);
            pushNanos[0] += (long) (AiTimer.pushMs() * 1e6);
            ourNanos[0]  += (long) (AiTimer.ourMs() * 1e6);
            counted[0]   += AiTimer.mobs();
            // Clearing after each read means the next tick's sample starts from zero.
            AiTimer.reset();
            if (ticks[0] < WARMUP_TICKS + MEASURE_TICKS) return;

            com.alvidor.diag.GoalProfiler.enabled = false;
            double avgTickMs = tickNanos[0] / 1e6 / MEASURE_TICKS;
            // counted holds mob-ticks, not mobs: 120 mobs ticking for all 200 ticks give 24000, so
            // the per-mob figure is the total tick time divided by 24000. The guard yields 0 when
            // nothing ticked.
            double avgPerMobMs = counted[0] == 0 ? 0 : tickNanos[0] / 1e6 / counted[0];
            AlviDor.LOGGER.warn("[стенд толпы] {} бойцов, {} тиков: тик {} мс (ИИ {} | расталкивание {} | наш код {}), на бойца {} мс",
                    spawned.size(), MEASURE_TICKS, ms(avgTickMs), ms(aiNanos[0] / 1e6 / MEASURE_TICKS),
                    ms(pushNanos[0] / 1e6 / MEASURE_TICKS), ms(ourNanos[0] / 1e6 / MEASURE_TICKS), ms(avgPerMobMs));
            for (String line : com.alvidor.diag.GoalProfiler.report(15)) {
                AlviDor.LOGGER.warn("[стенд толпы] {}", line);
            }

            if (counted[0] == 0) {
                helper.m_177284_("ни один боец не оттикал — стенд ничего не измерил");
                return;
            }
            // Mobs are discarded before success so they do not stay in the level after the
            // measurement.
            for (KenshiMobBase m : spawned) m.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the JVM's default locale is.
     */
    private static String ms(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
