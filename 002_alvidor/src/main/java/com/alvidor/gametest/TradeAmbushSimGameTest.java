package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.factions.FactionId;
import com.alvidor.trade.AmbushSim;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Таблица баланса засад на торговом пути.
 *
 * Батч гоняет {@link AmbushSim} по сетке «опасность × свита» для двух фракций
 * нападающих; строки уходят в лог сервера.
 *
 * Проверяется, что при той же опасности шанс засады не растёт, когда людей
 * в свите больше.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TradeAmbushSimGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 3000)
    public static void tradeAmbushBalanceTable(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        double[] dangers = {0.4, 0.8};
        int[] people = {1, 3, 6};
        // Свои — рядовые класса DUST_BANDITS; нападающие перебираются.
        FactionId grade = FactionId.DUST_BANDITS;
        for (FactionId raiders : new FactionId[]{FactionId.DUST_BANDITS, FactionId.HOLY_NATION}) {
            AlviDor.LOGGER.warn("[tradesim] ===== свои - рядовые класса {}, нападающие - {} =====", grade, raiders);
            for (double d : dangers) {
                // Reset for each danger level, so escort sizes are compared only within one danger
                // value. 2.0 lets the first row pass as long as its chance is at most 2.
                double prev = 2.0;
                for (int p : people) {
                    // The seed depends only on escort size (778, 780, 783), so each size reuses
                    // its seed across dangers and raider factions.
                    AmbushSim.Row row = AmbushSim.run(level, d, p, 24, 777 + p, grade, raiders);
                    AlviDor.LOGGER.warn("[tradesim] " + row.line());
                    // The 1e-9 margin lets equal chances pass despite floating-point rounding.
                    // Chances must not rise across 1, 3, 6 people.
                    h.m_246336_(row.chance() <= prev + 1e-9,
                            "больше людей, а шанс засады вырос: опасность " + d + ", людей " + p);
                    prev = row.chance();
                }
            }
        }
        h.m_177412_();
    }
}
