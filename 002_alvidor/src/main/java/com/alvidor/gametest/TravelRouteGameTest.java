/*
 * Benchmarks pathfinding over the terrain grid from Routes and fails if the expanded-cell figure
 * or the mean search time goes over fixed ceilings. The report string is produced once and kept in
 * a one-element array, so any later run of the lambda only parses it again. The numbers are read
 * from the report text by regex, so the checks depend on its wording.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Routes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Замер поиска пути по сетке местности: число раскрытых клеток и среднее
 * время одного поиска не должны превышать потолков.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TravelRouteGameTest {

    /**
     * The check is strictly greater-than, so a count equal to this ceiling still passes.
     */
    private static final long MAX_EXPANDED = 45_000;
    private static final double MAX_MEAN_MS = 5.0;

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 6000)
    public static void travelRoutes(GameTestHelper helper) {
        // Замер выполняется один раз; на следующих тиках проверяется сохранённый итог.
        final String[] result = {null};
        helper.m_177361_(() -> {
            ServerLevel level = helper.m_177100_();
            if (result[0] == null) {
                // The grid must be buildable before benchmarking; otherwise the test fails with an
                // assertion rather than inside bench.
                if (Routes.grid(level) == null) {
                    throw new GameTestAssertException("сетка местности собирается");
                }
                // Прогрев: результат первого прогона отбрасывается.
                Routes.bench(level, 50, 1L);
                // Only this second run's report is stored, parsed and checked.
                result[0] = Routes.bench(level, 200, 20261020L);
                List<String> report = new ArrayList<>(Routes.summary(level));
                report.add(result[0]);
                // The file path is relative to the working directory, and write failures are
                // swallowed so they never fail the test.
                try { Files.write(Path.of("travel_routes.txt"), report); } catch (IOException ignored) { }
            }
            // Извлечение чисел из текстового итога замера.
            long expanded = Long.parseLong(result[0].replaceAll(
                    "(?s).*раскрыто до ([0-9]+) клеток.*", "$1"));
            // If either pattern fails to match, replaceAll returns the whole report and parsing
            // throws NumberFormatException, failing the test.
            double mean = Double.parseDouble(result[0].replaceAll(
                    "(?s).*среднее ([0-9.]+) мс.*", "$1"));
            if (expanded > MAX_EXPANDED) {
                throw new GameTestAssertException("поиск пути раскрывает " + expanded
                        + " клеток (потолок " + MAX_EXPANDED + "): " + result[0]);
            }
            if (mean > MAX_MEAN_MS) {
                throw new GameTestAssertException("средний поиск пути "
                        + mean + " мс (потолок " + MAX_MEAN_MS + "): " + result[0]);
            }
        });
    }
}
